/*
 * Reads the typed wire format that SendStream writes, on top of DataInputStream's big-endian
 * primitives. Most values start with a one-byte marker from SendReceiveStreamConstants, and that
 * marker picks how the body is read. Byte arrays, vectors and hashtables instead start with an int
 * length or count. Each read method consumes exactly one value, so callers must read values in the
 * order the writer wrote them. A marker that does not fit the method throws an IOException.
 */
package com.sap.sdb.msgServer.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.Hashtable;
import java.util.Vector;

public class ReceiveStream extends DataInputStream implements SendReceiveStreamConstants {

	public ReceiveStream(InputStream in) throws IOException {
		super(in);
	}
	
	public ReceiveStream(InputStream in, int bufSize) throws IOException {
		super(new BufferedInputStream(in, bufSize));
	}

	// null object check
	
	public boolean isNullObject() throws IOException {
		// The marker byte is consumed whether or not it is the null marker, so on false the caller
		// must read the body directly rather than through a method that reads a marker again.
		byte objectType = readByte();
		return objectType == NULL_OBJECT;
	}
	
	
	// byte array
	
	public byte[] readByteArray() throws IOException {
		// Only NULL_LENGTH (-1) stands for null; a length of 0 yields an empty array.
		int arrayLength = readInt();
		if (arrayLength == NULL_LENGTH) {
			return null;
		}
		byte[] byteArray = new byte[arrayLength];
		// readFully blocks until all arrayLength bytes have arrived and throws EOFException if the
		// stream ends first.
		readFully(byteArray, 0, arrayLength);
		return byteArray;
	}

	// vector
	
	public Vector readVector() throws IOException {
		int elementCount = readInt();
		// Both 0 and NULL_LENGTH give null here, so an empty Vector written by SendStream comes
		// back as null; adding at index i keeps the sender's order.
		Vector vectab = (elementCount>0) ? new Vector(elementCount) : null;
		for (int i=0; i<elementCount; i++) {
			Object data = readSpecialObject();
			vectab.add(i, data);
		}
		return vectab;
	}

	// hashtable
	
	public Hashtable readHashtable() throws IOException {
		int elementCount = readInt();
		Hashtable hashtab = (elementCount>0) ? new Hashtable(elementCount) : null;
		for (int i=0; i<elementCount; i++) {
			Object key    = readSpecialObject();
			Object data   = readSpecialObject();
			// The value is read before the null-key check so the stream stays aligned; pairs with
			// a null key, such as the padding SendStream writes for missing entries, are dropped.
			if (key != null) {
				hashtab.put(key, data);
			}
		}
		return hashtab;
	}
	
	// integer
	
	public Integer readInteger() throws IOException {
		int intType = readByte();
		if (intType == NULL_OBJECT) {
			return null;
		}
		if (intType != INT_TYPE) {
			throw new IOException ("invalid integer format");
		}
		return new Integer(readInt());
	}

	// object
	
	public Object readSerializableObject() throws IOException {
		int objectType = readByte();
		if (objectType == NULL_OBJECT) {
			return null;
		}
		if (objectType != SERIALIZABLE_OBJECT) {
			throw new IOException ("invalid object format");
		}
		try {
			byte[] byteArray             = readByteArray();
			ByteArrayInputStream stream  = new ByteArrayInputStream(byteArray);
			ObjectInputStream objStream  = new ObjectInputStream(stream);
			// only classes of the JDK's base module are read, never a class of the class path
			objStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.base/*;!*"));
			Object obj                   = objStream.readObject();
			objStream.close();
			return obj;
		} catch (ClassNotFoundException ex) {
			throw new IOException(ex.toString());
		}
	}
	
	public Object readSpecialObject() throws IOException {
		// Mirrors SendStream.writeSpecialObject; the markers SERIALIZABLE_OBJECT, STREAM_STRING
		// and ANY_DATA have no case here and end in the default branch.
		int objectType = readByte();
		switch (objectType) {
			case NULL_OBJECT:
				return null;
			case BOOLEAN_TYPE:
				return new Boolean(readBoolean());
			case BYTE_TYPE:
				return new Byte(readByte());
			case BYTE_ARRAY_TYPE:
				return readByteArray();
			case CHAR_TYPE:
				return new Character(readChar());
			case DOUBLE_TYPE:
				return new Double(readDouble());
			case FLOAT_TYPE:
				return new Float(readFloat());
			case INT_TYPE:
				return new Integer(readInt());
			case LONG_TYPE:
				return new Long(readLong());
			case SHORT_TYPE:
				return new Short(readShort());
			case STRING_TYPE:
				return readUTF();
			default:
				throw new StreamCorruptedException("unknown object: " + objectType);
		}
	}
	
	// string or stream string
	
	public StreamString readStreamString() throws IOException {
		int stringType = readByte();
		switch (stringType) {
			case NULL_OBJECT:
				return null;
			case STREAM_STRING:
				byte[] bytes = readUTFByteArray();
				return new StreamString(bytes);
			case STRING_TYPE:
				return new StreamString(readUTF());
			default:
				throw new IOException ("invalid StreamString format");
		}
	}
	
	public String readString() throws IOException {
		int stringType = readByte();
		switch (stringType) {
			case NULL_OBJECT:
				return null;
			case STREAM_STRING:
			// Both markers are followed by a body that readUTF decodes, so a stream string can
			// also be read as a plain String.
			case STRING_TYPE:
				return readUTF();
			default:
				throw new IOException ("invalid String format");
		}
	}

	// needed for class StreamString - reads a UTF byte array and keeps its two-byte length prefix
	
	private byte[] readUTFByteArray() throws IOException {
		// The rebuilt array keeps the two-byte length prefix in front of the data; for example, a
		// length of 300 becomes prefix bytes 0x01 and 0x2C, followed by the 300 data bytes read at
		// offset 2, giving a 302-byte array.
		int length = readUnsignedShort();
		byte[] byteArray = new byte[2 + length];
		readFully(byteArray, 2, length);
		byteArray[0] = (byte)((length >>> 8) & 0xFF);
		byteArray[1] = (byte)((length >>> 0) & 0xFF);
		return byteArray;
	}

}
