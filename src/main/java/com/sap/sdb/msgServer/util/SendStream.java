/*
 * Writes the typed wire format that ReceiveStream reads, on top of DataOutputStream's big-endian
 * primitives. Single values go out as a one-byte marker from SendReceiveStreamConstants followed
 * by the value. Byte arrays go out as an int length plus the bytes. Vectors and hashtables go out
 * as an int count followed by elements in the writeSpecialObject encoding. A native stream, chosen
 * in the constructor, rejects Java-serialized objects, and no other method checks this flag.
 */
package com.sap.sdb.msgServer.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.jms.MessageFormatException;

public class SendStream extends DataOutputStream implements SendReceiveStreamConstants {

	// type of stream: true for a native stream, which does not support serializable objects
	
	private boolean m_isNativeStream;
	
	public SendStream (OutputStream out) throws IOException {
		super(out);
		m_isNativeStream = false;
	}
	
	public SendStream (OutputStream out, int bufSize) throws IOException {
		super(new BufferedOutputStream(out, bufSize));
		m_isNativeStream = false;
	}
	
	public SendStream (OutputStream out, int bufSize, boolean isNativeStream) throws IOException {
		super(new BufferedOutputStream(out, bufSize));
		m_isNativeStream = isNativeStream;
	}

	public static int getIntegerLength(Integer intObject) {
		// For example, null writes only NULL_OBJECT (1 byte), while 42 writes INT_TYPE and a
		// four-byte int (5 bytes), matching writeInteger.
		return (intObject == null) ? OBJECT_TYPE_SIZE : OBJECT_TYPE_SIZE + INT_SIZE;
	}
	
	public static int getStreamStringLength(StreamString str) {
		return (str == null) ? OBJECT_TYPE_SIZE : OBJECT_TYPE_SIZE + str.getUTFLength();
	}
	
	// Is this a write of a native stream?
	
	public boolean isNativeStream() {
		return m_isNativeStream;
	}
	
	// writes the null or any-data marker; returns whether the object data has to follow

	public boolean isWriteObject(Object obj) throws IOException {
		if (obj == null) {
			writeByte(NULL_OBJECT);
			return false;
		}
		// The ANY_DATA marker tells the reader that an object body follows, and the caller writes
		// that body; readSpecialObject does not accept this marker.
		writeByte(ANY_DATA);
		return true;
	}
	
	// byte array

	public void writeByteArray(byte[] byteArray) throws IOException {
		if (byteArray == null) {
			writeInt(NULL_LENGTH);			// write null representation
			return;
		}
		writeByteArray(byteArray,0,byteArray.length);
	}

	public void writeByteArray(byte[] byteArray, int off, int len) throws IOException {
		if (byteArray == null) {
			writeInt(NULL_LENGTH);			// write null representation
			return;
		}
		
		// format = [LENGTH] [BYTE] **
		
		if (off < 0 || len < 0 || off + len > byteArray.length) {
			throw new IndexOutOfBoundsException();
		}
		writeInt(len);						// begin length
		write(byteArray, off, len);			// output data
	}

	public void writeByteArray(ByteArrayOutputStream byteArrayStream) throws IOException {
		if (byteArrayStream == null) {
			writeInt(NULL_LENGTH);			// write null representation
			return;
		}
		
		// format = [LENGTH] [BYTE] **
		
		writeInt(byteArrayStream.size());	// begin length
		byteArrayStream.writeTo(this);		// output data
	}

	// vector
	
	public void writeVector(Vector vectab) throws IOException {
		int elementsWritten = 0;
		// A null vector writes NULL_LENGTH and an empty one writes 0; both end after the count,
		// and ReceiveStream returns null for either.
		int elementCount = (vectab == null) ? NULL_LENGTH : vectab.size();
		writeInt(elementCount);
		if (elementCount <= 0) {
			return;
		}
		
		// write the vector entries
		
		for (int i=0; i<elementCount && elementsWritten<=elementCount; i++) {
			try {
				Object data = vectab.get(i);
				// use special objects only
				if (! writeSpecialObject(data)) {
					// writeSpecialObject writes nothing when it returns false, but the count and
					// the earlier elements are already written when this exception is thrown.
					throw new IOException ("Vector object not serializable: " + data.toString());
				}
				elementsWritten++;
			} catch (NoSuchElementException ex) { }	// do nothing
		}
		
		// write the null vector entries when iteration does not deliver all elements
		
		if (elementsWritten < elementCount) {
			for (int i=elementsWritten; i<elementCount; i++) {
				writeSpecialObject(null);
				writeSpecialObject(null);
			}
		}
	}

	// hashtable
	
	public void writeHashtable(Hashtable hashtab) throws IOException {
		int elementsWritten = 0;
		int elementCount = (hashtab == null) ? NULL_LENGTH : hashtab.size();
		writeInt(elementCount);
		if (elementCount <= 0) {
			return;
		}
		
		// write the hashtable entries
		
		Enumeration keyIter = hashtab.keys();	// iterator for this hashtable
		// Null keys are skipped without counting, and each counted entry writes its key and then
		// its value, the order in which readHashtable reads them.
		while (keyIter.hasMoreElements() && elementsWritten<=elementCount) {
			try {
				Object key = keyIter.nextElement();
				if (key != null) {
					Object data = hashtab.get(key);
					// use special objects only
					if (! writeSpecialObject(key)) {
						throw new IOException ("Hashtable key not serializable: " + key.toString());
					}
					if (! writeSpecialObject(data)) {
						throw new IOException ("Hashtable object not serializable: " + data.toString());
					}
					elementsWritten++;
				}
			} catch (NoSuchElementException ex) { }
		}
		
		// write the null hashtable entries when iteration does not deliver all elements
		
		if (elementsWritten < elementCount) {
			// Each missing entry is padded with a null key and a null value, which readHashtable
			// reads as a pair and drops, so the count written up front still matches the entries
			// on the stream.
			for (int i=elementsWritten; i<elementCount; i++) {
				writeSpecialObject(null);
				writeSpecialObject(null);
			}
		}
	}

	// integer
	
	public void writeInteger(Integer intObj) throws IOException {
		if (intObj == null) {
			writeByte(NULL_OBJECT);
			return;
		}
		writeTypeInt(intObj.intValue());
	}
	
	// object
	
	public void writeSerializableObject(Object obj) throws IOException {
	
		// The native check comes before any byte is written, so a rejected call leaves the stream
		// unchanged.
		if (m_isNativeStream) {
			throw new IOException("write serializable object not supported for native stream");
		}
		
		if (obj == null) {
			writeByte(NULL_OBJECT);						// no object
			return;
		}

		// serialize the object
		
		writeByte(SERIALIZABLE_OBJECT);					// serializable object

		// The object is serialized into memory first so its length is known for the int prefix;
		// flush pushes ObjectOutputStream's buffered block data into byteStream before that size
		// is taken.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1024);
		ObjectOutputStream objStream     = new ObjectOutputStream(byteStream);
		objStream.writeObject(obj);
		objStream.flush();
		writeByteArray(byteStream);
		objStream.close();
	}

	public boolean writeSpecialObject(Object obj) throws IOException {		// needed for hashtable or vector
		if (obj == null) {
			writeByte(NULL_OBJECT);
			return true;
		}
		
		// Each supported type writes its marker and value and returns true, while an unsupported
		// type falls through and writes nothing. Strings go through writeUTF, which throws
		// UTFDataFormatException when their modified UTF-8 form exceeds 65535 bytes.
		if (obj instanceof String) {
			writeString((String)obj);
			return true;
		}

		if (obj instanceof Boolean) {
			writeTypeBoolean(((Boolean)obj).booleanValue());
			return true;
		}
		
		if (obj instanceof Byte) {
			writeTypeByte(((Byte)obj).byteValue());
			return true;
		}
		
		if (obj instanceof byte[]) {
			writeTypeByteArray((byte[])obj);
			return true;
		}
		
		if (obj instanceof Character) {
			writeTypeChar(((Character)obj).charValue());
			return true;
		}
		
		if (obj instanceof Double) {
			writeTypeDouble(((Double)obj).doubleValue());
			return true;
		}
		
		if (obj instanceof Float) {
			writeTypeFloat(((Float)obj).floatValue());
			return true;
		}
		
		if (obj instanceof Integer) {
			writeTypeInt(((Integer)obj).intValue());
			return true;
		}
		
		if (obj instanceof Long) {
			writeTypeLong(((Long)obj).longValue());
			return true;
		}
		
		if (obj instanceof Short) {
			writeTypeShort(((Short)obj).shortValue());
			return true;
		}

		// return false for non special objects
		
		return false;
	}
	
	// stream string

	public void writeStreamString(StreamString str) throws IOException {
		if (str == null) {
			writeByte(NULL_OBJECT);				// no string
			return;
		}
		// No length is added here; ReceiveStream reads a two-byte length right after this marker,
		// so the bytes from getUTF must start with it.
		writeByte(STREAM_STRING);				// stream string object
		write(str.getUTF());
	}
	
	// string
	
	public void writeString(String text) throws IOException {
		if (text == null) {
			writeByte(NULL_OBJECT);				// no string
			return;
		}
		writeByte(STRING_TYPE);					// string object
		writeUTF(text);
	}

	// typed values: type marker followed by the value
	
	public void writeTypeBoolean(boolean value) throws IOException {
		writeByte(BOOLEAN_TYPE);
		writeBoolean(value);
	}

	public void writeTypeByte(byte value) throws IOException {
		writeByte(BYTE_TYPE);
		writeByte(value);
	}

	public void writeTypeByteArray(byte[] byteArray) throws IOException {
		writeByte(BYTE_ARRAY_TYPE);
		writeByteArray(byteArray);
	}

	public void writeTypeByteArray(byte[] byteArray, int off, int len) throws IOException {
		// Checked before the marker so an invalid range writes nothing; writeByteArray repeats the
		// same check.
		if (off < 0 || len < 0 || off + len > byteArray.length) {
			throw new IndexOutOfBoundsException();
		}
		writeByte(BYTE_ARRAY_TYPE);
		writeByteArray(byteArray, off, len);
	}

	public void writeTypeChar(char value) throws IOException {
		writeByte(CHAR_TYPE);
		writeChar(value);
	}

	public void writeTypeDouble(double value) throws IOException {
		writeByte(DOUBLE_TYPE);
		writeDouble(value);
	}

	public void writeTypeFloat(float value) throws IOException {
		writeByte(FLOAT_TYPE);
		writeFloat(value);
	}

	public void writeTypeInt(int value) throws IOException {
		writeByte(INT_TYPE);
		writeInt(value);
	}

	public void writeTypeLong(long value) throws IOException {
		writeByte(LONG_TYPE);
		writeLong(value);
	}

	public void writeTypeObject(Object obj) throws IOException, MessageFormatException {
		// Turns an unsupported type into the JMS MessageFormatException instead of returning
		// false.
		if (! writeSpecialObject(obj)) {			// use special objects only
			throw new MessageFormatException("invalid object");
		}
	}
	
	public void writeTypeShort(short value) throws IOException {
		writeByte(SHORT_TYPE);
		writeShort(value);
	}

}
