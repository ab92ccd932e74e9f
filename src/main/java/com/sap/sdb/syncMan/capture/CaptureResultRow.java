/*
 * Copies every column of the current result-set row into an object array, reading each with the
 * getter that fits its SQL type, so the values stay readable after the cursor moves on. The typed
 * getters convert the stored object when asked. Each read records whether the value was null, so
 * wasNull works as it does on a ResultSet.
 */
package com.sap.sdb.syncMan.capture;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * One captured row, copied from a result set so that it stays readable after the cursor has
 * moved on (an update keeps its after image and its before image). Columns are numbered from 1.
 */
public class CaptureResultRow {
	private Object[] m_values;
	/**
	 * Set by every read through get, so it describes only the most recent column read.
	 */
	private boolean m_wasNull = false;

	/**
	 * Reads the current row of the result; binary, character, decimal and time values are kept
	 * in the form the matching getter of the result set returns.
	 */
	CaptureResultRow(ResultSet result, ResultSetMetaData metaData) throws SQLException {
		m_values = new Object[metaData.getColumnCount()];
		for (int i = 1; i <= m_values.length; i++) {
			Object value;
			switch (metaData.getColumnType(i)) {
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				value = result.getBytes(i);
				break;
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.CLOB:
				value = result.getString(i);
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				value = result.getBigDecimal(i);
				break;
			case Types.DATE:
				value = result.getDate(i);
				break;
			case Types.TIME:
				value = result.getTime(i);
				break;
			case Types.TIMESTAMP:
				value = result.getTimestamp(i);
				break;
			default:
				value = result.getObject(i);
				// A driver may return a Blob or Clob here for other type codes; the value is read
				// again so that the row keeps plain bytes or text instead.
				if (value instanceof Blob) {
					value = result.getBytes(i);
				} else if (value instanceof Clob) {
					value = result.getString(i);
				}
			}
			m_values[i - 1] = value;
		}
	}

	private Object get(int colNo) {
		Object value = m_values[colNo - 1];
		// Getters return 0 for a null number, so callers must check wasNull afterwards to tell SQL
		// NULL from zero.
		m_wasNull = (value == null);
		return value;
	}

	public boolean wasNull() {
		return m_wasNull;
	}

	public Object getObject(int colNo) {
		return get(colNo);
	}

	public String getString(int colNo) {
		Object value = get(colNo);
		if (value == null) return null;
		// toPlainString avoids exponent notation: a value such as 1E+3 becomes "1000".
		if (value instanceof BigDecimal) return ((BigDecimal)value).toPlainString();
		if (value instanceof byte[]) return new String((byte[])value);
		return value.toString();
	}

	public long getLong(int colNo) {
		Object value = get(colNo);
		if (value == null) return 0;
		if (value instanceof Number) return ((Number)value).longValue();
		// A Boolean maps to 1 for true and 0 for false.
		if (value instanceof Boolean) return ((Boolean)value).booleanValue() ? 1 : 0;
		// Text is trimmed and parsed, so " 42.9 " gives 42, because longValue truncates;
		// non-numeric text throws NumberFormatException.
		return new BigDecimal(value.toString().trim()).longValue();
	}

	public double getDouble(int colNo) {
		Object value = get(colNo);
		if (value == null) return 0;
		if (value instanceof Number) return ((Number)value).doubleValue();
		return Double.parseDouble(value.toString().trim());
	}

	public byte[] getBytes(int colNo) {
		Object value = get(colNo);
		if (value == null || value instanceof byte[]) return (byte[])value;
		return value.toString().getBytes();
	}

	public Date getDate(int colNo) {
		Object value = get(colNo);
		if (value == null || value instanceof Date) return (Date)value;
		// Another java.util.Date subclass is rebuilt from its milliseconds; a value of any other
		// class throws ClassCastException.
		return new Date(((java.util.Date)value).getTime());
	}

	public Time getTime(int colNo) {
		Object value = get(colNo);
		if (value == null || value instanceof Time) return (Time)value;
		return new Time(((java.util.Date)value).getTime());
	}

	public Timestamp getTimestamp(int colNo) {
		Object value = get(colNo);
		if (value == null || value instanceof Timestamp) return (Timestamp)value;
		return new Timestamp(((java.util.Date)value).getTime());
	}

}
