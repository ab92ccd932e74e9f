package com.sap.sdb.msgServer.transientStorage.common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
	* DatabaseInputStream extends DataInputStream by methods reading
	* an array of boolean, byte, int, long, Object and String.
	*/
public class DatabaseInputStream extends DataInputStream {

static private final int NULL_LENGTH  = -1;
static private final int NULL_OBJECT  = 0;
static private final int STRING_OBJECT= 1;
static private final int ANY_OBJECT   = 2;
/**
 * Create a DatabaseInputStream wrapping a InputStream.
 * <p>
 * @param inStream
 */
public DatabaseInputStream(InputStream inStream) throws IOException {
	super(inStream);
}

/**
 * Read a byte array and deserialize an object from it.
 */
private Object deserializeObject() throws IOException {
	try {
		byte[]                  byteArray = readByteArray();
		ByteArrayInputStream     byteStream = new ByteArrayInputStream( byteArray);
		ObjectInputStream        objStream  = new ObjectInputStream( byteStream);
		Object                   obj        = objStream.readObject();
		objStream.close();
		return obj;
	} catch( ClassNotFoundException ex) {
		throw new IOException( ex.toString());
	}
}

/**
 * Read a boolean array
 */
public boolean[] readBooleanArray() throws IOException {
	int length = super.readInt();
	if( length == NULL_LENGTH) {
		return null;
	} else {
		boolean[] boolArray = new boolean[length];
		for( int i = 0; i < length; i++) {
			boolArray[i] = super.readBoolean();
		}
		return boolArray;
	}
}
/**
 * Read a byte array
 */
public byte[] readByteArray() throws IOException {
	int length = super.readInt();
	if( length == NULL_LENGTH) {
		return null;
	} else {
		byte[] byteArray = new byte[length];
		super.readFully( byteArray, 0, length);
		return byteArray;
	}
}
/**
 * Read a int array
 */
public int[] readIntArray() throws IOException {
	int length = super.readInt();
	if( length == NULL_LENGTH) {
		return null;
	} else {
		int[] intArray = new int[length];
		for( int i = 0; i < length; i++) {
			intArray[i] = super.readInt();
		}
		return intArray;
	}
}
/**
 * Read a long array
 */
public long[] readLongArray() throws IOException {
	int length = super.readInt();
	if( length == NULL_LENGTH) {
		return null;
	} else {
		long[] longArray = new long[length];
		for( int i = 0; i < length; i++) {
			longArray[i] = super.readLong();
		}
		return longArray;
	}
}
/**
 * Read an  object
 */
public Object readObj() throws IOException {
	int objType = super.readByte();
	switch( objType) {
		case NULL_OBJECT:
			return null;
		case STRING_OBJECT:
			return super.readUTF();
		case ANY_OBJECT:
			return deserializeObject();
		default:
			throw new IOException( "unknown object type: " + objType);
	}
}
/**
 * Read an object array
 */
public Object[] readObjArray() throws IOException {
	int length = super.readInt();
	if( length == NULL_LENGTH) {
		return null;
	} else {
		Object[] objArray = new Object[length];
		for( int i = 0; i < length; i++) {
			objArray[i] = readObj();
		}
		return objArray;
	}
}
/**
 * Read a string
 */
public String readString() throws IOException {
	if( super.readBoolean()) {
		return readUTF();
	} else {
		return null;
	}
}
/**
 * Read a string array
 */
public String[] readStringArray() throws IOException {
	int length = super.readInt();
	if( length == NULL_LENGTH) {
		return null;
	} else {
		String[] stringArray = new String[length];
		for( int i = 0; i < length; i++) {
			stringArray[i] = readString();
		}
		return stringArray;
	}
}
}
