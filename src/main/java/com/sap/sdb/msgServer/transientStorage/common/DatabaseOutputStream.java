/*
 * Writes values in a binary layout on top of DataOutputStream, where each value carries a prefix
 * so that null can be told from empty and the reader knows how much data follows. Each array
 * method writes a four-byte count, or -1 for a null array, followed by its elements. A single
 * object starts with a one-byte tag that selects null, a modified-UTF-8 string, or a
 * Java-serialized blob prefixed by its length. A plain string uses a boolean presence flag instead
 * of a tag. Decoding depends on reading the fields back in the same order with the same prefix
 * rules.
 */
package com.sap.sdb.msgServer.transientStorage.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 *   This class extends <code>java.io.DataOutputStream</code>. It provides
 *   methods to write data for database communication.
 */

public class DatabaseOutputStream
    extends DataOutputStream {

    /**
     * This count replaces the array length for a null array, which keeps it distinct from the
     * count 0 written for an empty array.
     */
    private static final int NULL_LENGTH       = -1;
    /**
     * The tags are written with writeByte, so only the low byte of each constant reaches the
     * stream.
     */
    private static final int NULL_OBJECT       = 0; // object != String, object == null
    private static final int STRING_OBJECT     = 1; // object instanceof String, so it is not null
    private static final int ANY_OBJECT        = 2; // object != String, object != null

    public DatabaseOutputStream(OutputStream out)
        throws IOException {
        super(out);
    }

    /**
     * The object is first serialized into a memory buffer because its byte length must be written
     * before the bytes themselves. For example, a 40-byte serial form produces the int 40 followed
     * by those 40 bytes. Each call starts a fresh ObjectOutputStream, so every blob carries its
     * own stream header and shares no back-references with other blobs.
     */
    private void serializeObject(Object obj)
        throws IOException {

        ByteArrayOutputStream serialOut = new ByteArrayOutputStream();
        ObjectOutputStream objectOut    = new ObjectOutputStream(serialOut);

        objectOut.writeObject(obj);
        objectOut.flush();

        // The flush above must come before size(). Without it, object data still buffered inside
        // the ObjectOutputStream would be missing from both the length and the copied bytes.
        this.writeInt(serialOut.size());
        serialOut.writeTo(this);
        objectOut.close();
    }

    public void writeBooleanArray(boolean[] booleanArray)
        throws IOException {

        // An empty array writes the count 0 and nothing more. For example, {true, false} writes
        // the int 2 and then one byte per element, six bytes in all.
        if (booleanArray == null) {
            this.writeInt(NULL_LENGTH);
            return;
        }

        this.writeInt(booleanArray.length);
        for (int i=0; i < booleanArray.length; i++) {
            this.writeBoolean(booleanArray[i]);
        }
    }

    public void writeByteArray(byte[] byteArray)
        throws IOException {

        if (byteArray == null)  {
            this.writeInt(NULL_LENGTH);
            return;
        }

        // The bytes follow their count as one block write, so the payload takes exactly length
        // bytes.
        this.writeInt(byteArray.length);
        this.write(byteArray, 0, byteArray.length);
    }

    public void writeIntArray(int[] intArray)
        throws IOException {

        if (intArray == null) {
            this.writeInt(NULL_LENGTH);
            return;
        }

        // For example, {5, 7} produces three ints (2, 5, 7), twelve bytes in all.
        this.writeInt(intArray.length);
        for (int i=0; i < intArray.length; i++) {
            this.writeInt(intArray[i]);
        }
    }

    public void writeLongArray(long[] longArray)
        throws IOException {

        if (longArray == null) {
            this.writeInt(NULL_LENGTH);
            return;
        }

        // Each element takes eight bytes after the four-byte count.
        this.writeInt(longArray.length);
        for (int i=0; i < longArray.length; i++) {
            this.writeLong(longArray[i]);
        }
    }

    public void writeObj(Object obj)
        throws IOException {

        if (obj == null) {
            this.writeByte(NULL_OBJECT);
            return;
        }

        // writeUTF throws UTFDataFormatException when the modified-UTF-8 form of the string
        // exceeds 65535 bytes.
        if (obj instanceof String) {
            this.writeByte(STRING_OBJECT);
            this.writeUTF((String)obj);
        } else {
            this.writeByte(ANY_OBJECT);
            this.serializeObject(obj);
        }
    }

    public void writeObjArray(Object[] objArray)
        throws IOException {

        if (objArray == null) {
            this.writeInt(NULL_LENGTH);
            return;
        }

        // Each element carries its own tag byte, so one array may mix null, String and other
        // entries.
        this.writeInt(objArray.length);
        for (int i=0; i < objArray.length; i++) {
            this.writeObj(objArray[i]);
        }
    }

    public void writeString(String myString)
        throws IOException {

        // Unlike writeObj, this writes a boolean flag before the text, and a null string writes
        // only the single false byte.
        this.writeBoolean(myString != null);
        if (myString != null) {
            this.writeUTF(myString);
        }
    }

    public void writeStringArray(String[] stringArray)
        throws IOException {

        if (stringArray == null) {
            this.writeInt(NULL_LENGTH);
            return;
        }

        // Each element goes through writeString, so a null element costs one byte and does not
        // affect the array's count.
        this.writeInt(stringArray.length);
        for (int i=0; i < stringArray.length; i++) {
            this.writeString(stringArray[i]);
        }
    }
}
