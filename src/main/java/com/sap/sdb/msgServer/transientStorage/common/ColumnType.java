/*
 * Defines byte codes for the column types of the transient store and static helpers that turn a
 * code into its precision, its java.sql.Types constant and a readable name, plus comparisons of
 * column values. Codes outside 0 to 5 fall to each switch's default rather than failing.
 */
package com.sap.sdb.msgServer.transientStorage.common;

import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.sql.SQLException;

public abstract class ColumnType {
	public final static byte IS_NULL = 0;
	public final static byte IS_BINARY = 1;
	public final static byte IS_CHAR = 2;
	public final static byte IS_DOUBLE = 3;
	public final static byte IS_NUMERIC = 4;
	public final static byte IS_OBJECT = 5;

	public final static int DOUBLE_PRECISION = 17;
	public final static int NUMERIC_PRECISION = 18;

	/**
	 * Orders bytes as unsigned values and, on a common prefix, puts the shorter array first,
	 * returning only -1, 0 or 1; e.g. {1, (byte)0xFF} against {1, 0x7F} gives 1 because -1 becomes
	 * 255, and {1, 2} against {1, 2, 3} gives -1.
	 */
	public static int compareByteArray(byte[] leftOperand, byte[] rightOperand) {
		// Compare two lexicographically
		int minLength =
			leftOperand.length < rightOperand.length
				? leftOperand.length
				: rightOperand.length;
		for (int i = 0; i < minLength; i++)
			if (leftOperand[i] != rightOperand[i]) {
				int left = leftOperand[i], right = rightOperand[i];
				// Transform negative values into positive ones greater
				//	127
				if (left < 0)
					left = 256 + left;
				if (right < 0)
					right = 256 + right;
				return left < right ? -1 : 1;
			}
		// In case both arrays are equal with respect to their first minLength elements, 
		//	order them according to their length
		return (leftOperand.length == rightOperand.length)
			? 0
			: ((leftOperand.length < rightOperand.length) ? -1 : 1);
	}
	/**
	 * Byte arrays are checked first since arrays are not Comparable. Other pairs use compareTo,
	 * which throws ClassCastException for unrelated types such as String and Integer. Any
	 * non-comparable operand gives a conversion-error SQLException.
	 */
	public static int compareObject(Object leftOperand, Object rightOperand) throws SQLException {
		// Compare the objects if they can be compared naturally
		if ((leftOperand instanceof byte[])
			&& (rightOperand instanceof byte[]))
			return compareByteArray((byte[]) leftOperand, (byte[]) rightOperand);
		else if ((leftOperand instanceof Comparable)
			&& (rightOperand instanceof Comparable))
			return ((Comparable) leftOperand).compareTo((Comparable) rightOperand);
		else
			throw ErrorMsg.newSQLException(
				"Objects not comparable", ErrorMsg.RC_CONVERSION_ERROR);
	}
	/**
	 * Binary and char count as unbounded, object as -1, and null or unknown codes as 0.
	 */
	public static int getPrecision(byte typeValue) {
		switch (typeValue) {
			case ColumnType.IS_NULL :
				return 0;
			case ColumnType.IS_BINARY :
			case ColumnType.IS_CHAR :
				return Integer.MAX_VALUE;
			case ColumnType.IS_DOUBLE :
				return ColumnType.DOUBLE_PRECISION;
			case ColumnType.IS_NUMERIC :
				return ColumnType.NUMERIC_PRECISION;
			case ColumnType.IS_OBJECT :
				return -1;
			default :
				return 0;
		}
	}
	/**
	 * Unknown codes map to Types.OTHER.
	 */
	public static int getSQLType(byte typeValue) {
		switch (typeValue) {
			case ColumnType.IS_NULL :
				return java.sql.Types.NULL;
			case ColumnType.IS_BINARY :
				return java.sql.Types.BINARY;
			case ColumnType.IS_CHAR :
				return java.sql.Types.CHAR;
			case ColumnType.IS_NUMERIC :
				return java.sql.Types.NUMERIC;
			case ColumnType.IS_DOUBLE :
				return java.sql.Types.DOUBLE;
			case ColumnType.IS_OBJECT :
				return java.sql.Types.JAVA_OBJECT;
			default :
				return java.sql.Types.OTHER;
		}
	}

	/**
	 * Unknown codes yield "undefined".
	 */
	public static String getTypeName(byte typeValue) {
		switch (typeValue) {
			case ColumnType.IS_NULL :
				return "null";
			case ColumnType.IS_BINARY :
				return "binary";
			case ColumnType.IS_CHAR :
				return "char";
			case ColumnType.IS_NUMERIC :
				return "numeric";
			case ColumnType.IS_DOUBLE :
				return "double";
			case ColumnType.IS_OBJECT :
				return "object";
			default :
				return "undefined";
		}
	}
} // ColumnType
