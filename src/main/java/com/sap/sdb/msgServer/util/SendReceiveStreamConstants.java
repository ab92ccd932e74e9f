/*
 * Shared wire-format values of SendStream and ReceiveStream: type markers written as a single byte
 * before a value, the null length marker, and the byte sizes of encoded primitives used to compute
 * message lengths.
 */
package com.sap.sdb.msgServer.util;

public interface SendReceiveStreamConstants {
	
	// length marker of a null array
	
	public static final int NULL_LENGTH             = -1;

	// special object
	
	public static final int NULL_OBJECT             = 0;
	/**
	 * Markers are written with writeByte and read back with readByte, which is signed, so codes
	 * must stay between 0 and 127 to compare equal on both sides.
	 */
	public static final int SERIALIZABLE_OBJECT     = 1;
	public static final int BOOLEAN_TYPE            = 2;
	public static final int BYTE_TYPE               = 3;
	public static final int CHAR_TYPE               = 4;
	public static final int DOUBLE_TYPE             = 5;
	public static final int FLOAT_TYPE              = 6;
	public static final int INT_TYPE                = 7;
	public static final int LONG_TYPE               = 8;
	public static final int SHORT_TYPE              = 9;
	public static final int STRING_TYPE             = 10;
	public static final int BYTE_ARRAY_TYPE         = 11;
	public static final int STREAM_STRING           = 12;
	public static final int ANY_DATA                = 100;
	
	// stream buffer size

	public static final int STREAM_BUFFER_SIZE      = 2048;

	// lengths

	public static final int BOOLEAN_SIZE             = 1;
	public static final int BYTE_SIZE                = 1;
	public static final int CHAR_SIZE                = 2;
	public static final int DOUBLE_SIZE              = 8;
	public static final int FLOAT_SIZE               = 4;
	public static final int INT_SIZE                 = 4;
	public static final int LONG_SIZE                = 8;
	public static final int SHORT_SIZE               = 2;
	public static final int BYTE_ARRAY_PREFIX_SIZE   = 4;
	public static final int OBJECT_TYPE_SIZE         = 1;

}
