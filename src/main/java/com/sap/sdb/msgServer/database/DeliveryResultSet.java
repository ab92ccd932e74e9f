/*
 * Wraps a JDBC ResultSet so that reading delivery rows can be counted against a UserConnection.
 * Cursor moves and index-based getters are forwarded to the wrapped result set. Before forwarding
 * beforeFirst, last, next, getBytes(int) and a first close, the wrapper calls the connection's
 * incrAccessCount with the delivery mode fixed at construction. The other forwarded calls pass
 * through without counting. Most remaining ResultSet members throw UnsupportedOperationException,
 * so callers are limited to forward reading by column index. Closing clears the delegate
 * reference, and isClosed reads that cleared state.
 */
package com.sap.sdb.msgServer.database;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLXML;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Implements the full ResultSet interface by holding one delegate. Only a narrow read path works:
 * move with next (or beforeFirst and last), read columns by 1-based index, check wasNull, then
 * close. Every column-label overload throws, so callers must know the column positions of the
 * query that produced the delegate.
 */
public class DeliveryResultSet implements ResultSet {
	/**
	 * Delivery mode handed unchanged to every incrAccessCount call. It is assigned only in the
	 * constructor, so all counts from one wrapper go to the same mode.
	 */
	private int m_deliveryMode;
	/**
	 * Connection that receives the access counts. The wrapper never closes it; closing the wrapper
	 * closes only the delegate.
	 */
	private UserConnection m_connection;
	/**
	 * Delegate that does the real work. A null value means closed: close sets it to null, and
	 * isClosed tests for exactly that.
	 */
	private ResultSet m_result;

	/**
	 * The constructor is package-private, so only classes in this package create wrappers. There
	 * are no null checks. A null result produces a wrapper that reports itself closed from the
	 * start, and whose close returns without counting.
	 */
	DeliveryResultSet(UserConnection dbConnection, int modeDelivery,
			ResultSet result) {
		m_connection = dbConnection;
		m_deliveryMode = modeDelivery;
		m_result = result;
	}

	/**
	 * Absolute and end-relative positioning other than beforeFirst and last throws here. A caller
	 * that needs a given row must step to it with next, and each step is counted.
	 */
	public boolean absolute(int row) throws SQLException {
		throw new UnsupportedOperationException(
				"Method absolute() not yet implemented.");
	}

	public void afterLast() throws SQLException {
		throw new UnsupportedOperationException(
				"Method afterLast() not yet implemented.");
	}

	public void beforeFirst() throws SQLException {
		// The count is raised before the delegate rewinds, so it rises even when the delegate
		// throws. Under JDBC that happens, for example, on a forward-only result set, where
		// beforeFirst raises SQLException.
		m_connection.incrAccessCount(m_deliveryMode);
		m_result.beforeFirst();
	}

	public void cancelRowUpdates() throws SQLException {
		throw new UnsupportedOperationException(
				"Method cancelRowUpdates() not yet implemented.");
	}

	/**
	 * Warnings cannot be cleared or read through the wrapper. Any SQLWarning the delegate collects
	 * stays reachable only through unwrap.
	 */
	public void clearWarnings() throws SQLException {
		throw new UnsupportedOperationException(
				"Method clearWarnings() not yet implemented.");
	}

	public void close() throws SQLException {
		// This check is what lets a second close return without raising the access count again.
		if (m_result == null) {
			return;
		}
		// The count goes up before the delegate closes. If m_result.close() throws, m_result keeps
		// its value. A retried close then counts a second time and calls the delegate's close
		// again.
		m_connection.incrAccessCount(m_deliveryMode);
		m_result.close();
		// Dropping the reference marks the wrapper closed, so a further close does nothing. After
		// it, every other forwarding method fails on the null delegate, so callers must not touch
		// the wrapper again.
		m_result = null;
	}

	public void deleteRow() throws SQLException {
		throw new UnsupportedOperationException(
				"Method deleteRow() not yet implemented.");
	}

	/**
	 * Column lookup by name throws, in line with every label-based getter below. Index constants
	 * must match the select list of the query that built the delegate.
	 */
	public int findColumn(String columnName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method findColumn() not yet implemented.");
	}

	/**
	 * To return to the first row, call beforeFirst and then next. That costs two access counts,
	 * one for each forwarded call.
	 */
	public boolean first() throws SQLException {
		throw new UnsupportedOperationException(
				"Method getArray() not yet implemented.");
	}

	public Array getArray(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getArray() not yet implemented.");
	}

	public Array getArray(String colName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getArray() not yet implemented.");
	}

	/**
	 * Stream getters throw. Large binary column data must be read whole through getBytes(int),
	 * which materialises the value as a byte array.
	 */
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getAsciiStream() not yet implemented.");
	}

	public InputStream getAsciiStream(String columnName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getAsciiStream() not yet implemented.");
	}

	/**
	 * No BigDecimal reads are available, with or without scale. Numeric columns can be read
	 * through getLong, getDouble or getObject(int) instead.
	 */
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getBigDecimal() not yet implemented.");
	}

	public BigDecimal getBigDecimal(String columnName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getBigDecimal() not yet implemented.");
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale)
			throws SQLException {
		throw new UnsupportedOperationException(
				"Method getBigDecimal() not yet implemented.");
	}

	public BigDecimal getBigDecimal(String columnName, int scale)
			throws SQLException {
		throw new UnsupportedOperationException(
				"Method getBigDecimal() not yet implemented.");
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getBinaryStream() not yet implemented.");
	}

	public InputStream getBinaryStream(String columnName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getBinaryStream() not yet implemented.");
	}

	/**
	 * LOB locators cannot be obtained. Binary content goes through getBytes(int), and character
	 * content through getString(int).
	 */
	public Blob getBlob(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getBlob() not yet implemented.");
	}

	public Blob getBlob(String colName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getBlob() not yet implemented.");
	}

	/**
	 * Forwarded without a count. Only cursor moves, close and getBytes raise the access counter,
	 * so reading several scalar columns of one row costs nothing extra.
	 */
	public boolean getBoolean(int columnIndex) throws SQLException {
		return m_result.getBoolean(columnIndex);
	}

	public boolean getBoolean(String columnName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getBoolean() not yet implemented.");
	}

	/**
	 * Same pass-through as getBoolean. The label form below throws.
	 */
	public byte getByte(int columnIndex) throws SQLException {
		return m_result.getByte(columnIndex);
	}

	public byte getByte(String columnName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getByte() not yet implemented.");
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		// getBytes is the one column getter that counts. Example: a row read with getInt(1),
		// getString(2) and getBytes(3) adds 1 to the counter from getBytes, on top of the 1 from
		// the next call that reached the row.
		m_connection.incrAccessCount(m_deliveryMode);
		return m_result.getBytes(columnIndex);
	}

	public byte[] getBytes(String columnName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getBytes() not yet implemented.");
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getCharacterStream() not yet implemented.");
	}

	public Reader getCharacterStream(String columnName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getCharacterStream() not yet implemented.");
	}

	public Clob getClob(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getClob() not yet implemented.");
	}

	public Clob getClob(String colName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getClob() not yet implemented.");
	}

	/**
	 * Concurrency and type queries throw. A caller cannot learn through the wrapper whether the
	 * delegate is scrollable, though beforeFirst and last depend on that.
	 */
	public int getConcurrency() throws SQLException {
		throw new UnsupportedOperationException(
				"Method getConcurrency() not yet implemented.");
	}

	/**
	 * The cursor name is not exposed, so positioned updates through the delegate's cursor cannot
	 * be set up via this wrapper.
	 */
	public String getCursorName() throws SQLException {
		throw new UnsupportedOperationException(
				"Method getCursorName() not yet implemented.");
	}

	/**
	 * Every date, time and timestamp getter throws, including the Calendar forms. Temporal columns
	 * have to be read with getObject(int) or getString(int), in whatever type or format the driver
	 * returns.
	 */
	public Date getDate(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getDate() not yet implemented.");
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getDate() not yet implemented.");
	}

	public Date getDate(String columnName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getDate() not yet implemented.");
	}

	public Date getDate(String columnName, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getDate() not yet implemented.");
	}

	/**
	 * Forwarded without counting. Driver conversion rules of the delegate apply unchanged,
	 * including 0.0 for SQL NULL, which wasNull distinguishes.
	 */
	public double getDouble(int columnIndex) throws SQLException {
		return m_result.getDouble(columnIndex);
	}

	public double getDouble(String columnName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getDouble() not yet implemented.");
	}

	/**
	 * Fetch tuning cannot be read or set here. Any fetch size or direction must be applied to the
	 * delegate or its statement before it is wrapped.
	 */
	public int getFetchDirection() throws SQLException {
		throw new UnsupportedOperationException(
				"Method getFetchDirection() not yet implemented.");
	}

	public int getFetchSize() throws SQLException {
		throw new UnsupportedOperationException(
				"Method getFetchSize() not yet implemented.");
	}

	/**
	 * Float reads throw while getDouble works. A REAL column must be read as double and narrowed
	 * by the caller.
	 */
	public float getFloat(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getFloat() not yet implemented.");
	}

	public float getFloat(String columnName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getFloat() not yet implemented.");
	}

	/**
	 * Forwarded without counting. Under JDBC, SQL NULL reads as 0, so check wasNull when the
	 * column is nullable.
	 */
	public int getInt(int columnIndex) throws SQLException {
		return m_result.getInt(columnIndex);
	}

	public int getInt(String columnName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getInt() not yet implemented.");
	}

	/**
	 * Forwarded without counting, like getInt.
	 */
	public long getLong(int columnIndex) throws SQLException {
		return m_result.getLong(columnIndex);
	}

	public long getLong(String columnName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getLong() not yet implemented.");
	}

	/**
	 * Metadata throws, so column counts, names and types cannot be discovered at run time through
	 * the wrapper.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		throw new UnsupportedOperationException(
				"Method getMetaData() not yet implemented.");
	}

	/**
	 * Forwarded without counting. The Java type of the result is chosen by the delegate's driver,
	 * which makes this the fallback for column types that have no working typed getter here.
	 */
	public Object getObject(int columnIndex) throws SQLException {
		return m_result.getObject(columnIndex);
	}

	public Object getObject(String columnName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getObject() not yet implemented.");
	}

	/**
	 * The type-map forms throw, so custom SQL type mapping is not available.
	 */
	public Object getObject(int columnIndex, Map map) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getObject() not yet implemented.");
	}

	public Object getObject(String colName, Map map) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getObject() not yet implemented.");
	}

	public Ref getRef(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getRef() not yet implemented.");
	}

	public Ref getRef(String colName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getRef() not yet implemented.");
	}

	/**
	 * The current row number is not exposed. A caller that needs it must count the true results of
	 * next itself.
	 */
	public int getRow() throws SQLException {
		throw new UnsupportedOperationException(
				"Method getRow() not yet implemented.");
	}

	/**
	 * Forwarded without counting, like the other numeric getters.
	 */
	public short getShort(int columnIndex) throws SQLException {
		return m_result.getShort(columnIndex);
	}

	public short getShort(String columnName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getShort() not yet implemented.");
	}

	/**
	 * The owning statement is not handed out. Whoever created the delegate keeps the statement and
	 * must close it separately if needed.
	 */
	public Statement getStatement() throws SQLException {
		throw new UnsupportedOperationException(
				"Method getStatement() not yet implemented.");
	}

	/**
	 * Forwarded without counting. It returns null for SQL NULL under JDBC, so wasNull is optional
	 * here.
	 */
	public String getString(int columnIndex) throws SQLException {
		return m_result.getString(columnIndex);
	}

	public String getString(String columnName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getString() not yet implemented.");
	}

	public Time getTime(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getTime() not yet implemented.");
	}

	public Time getTime(String columnName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getTime() not yet implemented.");
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getTime() not yet implemented.");
	}

	public Time getTime(String columnName, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getTime() not yet implemented.");
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getTimestamp() not yet implemented.");
	}

	public Timestamp getTimestamp(String columnName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getTimestamp() not yet implemented.");
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal)
			throws SQLException {
		throw new UnsupportedOperationException(
				"Method getTimestamp() not yet implemented.");
	}

	public Timestamp getTimestamp(String columnName, Calendar cal)
			throws SQLException {
		throw new UnsupportedOperationException(
				"Method getTimestamp() not yet implemented.");
	}

	public int getType() throws SQLException {
		throw new UnsupportedOperationException(
				"Method getType() not yet implemented.");
	}

	/**
	 * Unicode stream reads throw, matching the other stream getters above.
	 */
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getUnicodeStream() not yet implemented.");
	}

	public InputStream getUnicodeStream(String columnName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getUnicodeStream() not yet implemented.");
	}

	/**
	 * The exception message embeds the requested column index or name, so a stray call can be
	 * identified from the log.
	 */
	public URL getURL(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("ResultSet.getURL" + columnIndex + ")");
	}

	public URL getURL(String columnName) throws SQLException {
		throw new UnsupportedOperationException("ResultSet.getURL" + columnName + ")");
	}

	public SQLWarning getWarnings() throws SQLException {
		throw new UnsupportedOperationException(
				"Method getWarnings() not yet implemented.");
	}

	/**
	 * Row insertion throws. The wrapper is a read-only view, and no change can be written back
	 * through it.
	 */
	public void insertRow() throws SQLException {
		throw new UnsupportedOperationException(
				"Method insertRow() not yet implemented.");
	}

	/**
	 * The four position tests are forwarded without counting. Under JDBC, isLast may make the
	 * driver fetch ahead, and that extra fetch is not counted here.
	 */
	public boolean isAfterLast() throws SQLException {
		return m_result.isAfterLast();
	}

	public boolean isBeforeFirst() throws SQLException {
		return m_result.isBeforeFirst();
	}

	public boolean isFirst() throws SQLException {
		return m_result.isFirst();
	}

	public boolean isLast() throws SQLException {
		return m_result.isLast();
	}

	public boolean last() throws SQLException {
		// Counted before the delegate moves. With a later beforeFirst and a loop of next calls,
		// each move adds its own count.
		m_connection.incrAccessCount(m_deliveryMode);
		return m_result.last();
	}

	public void moveToCurrentRow() throws SQLException {
		throw new UnsupportedOperationException(
				"Method moveToCurrentRow() not yet implemented.");
	}

	public void moveToInsertRow() throws SQLException {
		throw new UnsupportedOperationException(
				"Method moveToInsertRow() not yet implemented.");
	}

	public boolean next() throws SQLException {
		// One count per call, including the final call that returns false. Example: reading 3 rows
		// takes 4 next calls, then 3 getBytes reads and one close, giving 8 counts in total.
		m_connection.incrAccessCount(m_deliveryMode);
		return m_result.next();
	}

	/**
	 * Backward and relative moves throw. Only next, beforeFirst and last move the cursor.
	 */
	public boolean previous() throws SQLException {
		throw new UnsupportedOperationException(
				"Method previous() not yet implemented.");
	}

	public void refreshRow() throws SQLException {
		throw new UnsupportedOperationException(
				"Method refreshRow() not yet implemented.");
	}

	public boolean relative(int rows) throws SQLException {
		throw new UnsupportedOperationException(
				"Method relative() not yet implemented.");
	}

	public boolean rowDeleted() throws SQLException {
		throw new UnsupportedOperationException(
				"Method rowDeleted() not yet implemented.");
	}

	public boolean rowInserted() throws SQLException {
		throw new UnsupportedOperationException(
				"Method rowInserted() not yet implemented.");
	}

	public boolean rowUpdated() throws SQLException {
		throw new UnsupportedOperationException(
				"Method rowUpdated() not yet implemented.");
	}

	/**
	 * Setting fetch hints throws, like reading them.
	 */
	public void setFetchDirection(int direction) throws SQLException {
		throw new UnsupportedOperationException(
				"Method setFetchDirection() not yet implemented.");
	}

	public void setFetchSize(int rows) throws SQLException {
		throw new UnsupportedOperationException(
				"Method setFetchSize() not yet implemented.");
	}

	/**
	 * The update methods that take an object argument build their exception message from the
	 * column and x.toString().
	 */
	public void updateArray(int columnIndex, java.sql.Array x) throws SQLException {
		throw new UnsupportedOperationException("ResultSet.updateArray" + columnIndex + ", " + x.toString() + ")");
	}

	public void updateArray(String columnName, java.sql.Array x) throws SQLException {
		throw new UnsupportedOperationException("ResultSet.updateArray" + columnName + ", " + x.toString() + ")");
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateAsciiStream() not yet implemented.");
	}

	public void updateAsciiStream(String columnName, InputStream x, int length)
			throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateAsciiStream() not yet implemented.");
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x)
			throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateBigDecimal() not yet implemented.");
	}

	public void updateBigDecimal(String columnName, BigDecimal x)
			throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateBigDecimal() not yet implemented.");
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateBinaryStream() not yet implemented.");
	}

	public void updateBinaryStream(String columnName, InputStream x, int length)
			throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateBinaryStream() not yet implemented.");
	}

	public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException {
		throw new UnsupportedOperationException("ResultSet.updateBlob" + columnIndex + ", " + x.toString() + ")");
	}

	public void updateBlob(String columnName, java.sql.Blob x) throws SQLException {
		throw new UnsupportedOperationException("ResultSet.updateBlob" + columnName + ", " + x.toString() + ")");
	}

	/**
	 * Every scalar update throws. A value changed in the delegate row would only reach the
	 * database through updateRow, which throws as well.
	 */
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateBoolean() not yet implemented.");
	}

	public void updateBoolean(String columnName, boolean x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateBoolean() not yet implemented.");
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateByte() not yet implemented.");
	}

	public void updateByte(String columnName, byte x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateByte() not yet implemented.");
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateBytes() not yet implemented.");
	}

	public void updateBytes(String columnName, byte[] x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateBytes() not yet implemented.");
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length)
			throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateCharacterStream() not yet implemented.");
	}

	public void updateCharacterStream(String columnName, Reader reader,
			int length) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateCharacterStream() not yet implemented.");
	}

	public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException {
		throw new UnsupportedOperationException("ResultSet.updateClob" + columnIndex + ", " + x.toString() + ")");
	}

	public void updateClob(String columnName, java.sql.Clob x) throws SQLException {
		throw new UnsupportedOperationException("ResultSet.updateClob" + columnName + ", " + x.toString() + ")");
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateDate() not yet implemented.");
	}

	public void updateDate(String columnName, Date x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateDate() not yet implemented.");
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateDouble() not yet implemented.");
	}

	public void updateDouble(String columnName, double x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateDouble() not yet implemented.");
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateFloat() not yet implemented.");
	}

	public void updateFloat(String columnName, float x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateFloat() not yet implemented.");
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateInt() not yet implemented.");
	}

	public void updateInt(String columnName, int x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateInt() not yet implemented.");
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateLong() not yet implemented.");
	}

	public void updateLong(String columnName, long x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateLong() not yet implemented.");
	}

	/**
	 * Updating a column to SQL NULL throws, by index and by name.
	 */
	public void updateNull(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateNull() not yet implemented.");
	}

	public void updateNull(String columnName) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateNull() not yet implemented.");
	}

	/**
	 * Object updates throw, with or without a scale.
	 */
	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateObject() not yet implemented.");
	}

	public void updateObject(String columnName, Object x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateObject() not yet implemented.");
	}

	public void updateObject(int columnIndex, Object x, int scale)
			throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateObject() not yet implemented.");
	}

	public void updateObject(String columnName, Object x, int scale)
			throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateObject() not yet implemented.");
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw new UnsupportedOperationException("ResultSet.updateRef" + columnIndex + ", " + x.toString() + ")");
	}

	public void updateRef(String columnName, Ref x) throws SQLException {
		throw new UnsupportedOperationException("ResultSet.updateRef" + columnName + ", " + x.toString() + ")");
	}

	/**
	 * Committing row changes throws. Together with the failing update methods, no write reaches
	 * the delegate through this class.
	 */
	public void updateRow() throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateRow() not yet implemented.");
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateShort() not yet implemented.");
	}

	public void updateShort(String columnName, short x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateShort() not yet implemented.");
	}

	/**
	 * String and temporal updates throw like the rest of the update family.
	 */
	public void updateString(int columnIndex, String x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateString() not yet implemented.");
	}

	public void updateString(String columnName, String x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateString() not yet implemented.");
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateTime() not yet implemented.");
	}

	public void updateTime(String columnName, Time x) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateTime() not yet implemented.");
	}

	public void updateTimestamp(int columnIndex, Timestamp x)
			throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateTimestamp() not yet implemented.");
	}

	public void updateTimestamp(String columnName, Timestamp x)
			throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateTimestamp() not yet implemented.");
	}

	public boolean wasNull() throws SQLException {
		// Reports on the delegate's most recent column read. Every working getter here forwards to
		// that same delegate, so the answer matches them. A getter that throws here never reaches
		// the delegate and leaves the earlier read in effect.
		return m_result.wasNull();
	}

	// JDBC 4 members: none of them is used by the server.

	public int getHoldability() throws SQLException {
		// Forwarded without counting. After close, m_result is null, so this and every other
		// forwarding method fail.
		return m_result.getHoldability();
	}

	/**
	 * National-character getters throw. Text in such columns must be read with getString(int).
	 */
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getNCharacterStream() not yet implemented.");
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getNCharacterStream() not yet implemented.");
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getNClob() not yet implemented.");
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getNClob() not yet implemented.");
	}

	/**
	 * getNString throws for both label and index, so the column-index getString is the only text
	 * path.
	 */
	public String getNString(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getNString() not yet implemented.");
	}

	public String getNString(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getNString() not yet implemented.");
	}

	/**
	 * The typed getObject forms throw. Use getObject(int) and cast, since the runtime type comes
	 * from the driver.
	 */
	public <T> T getObject(String columnLabel, Class<T> x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getObject() not yet implemented.");
	}

	public <T> T getObject(int columnIndex, Class<T> x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getObject() not yet implemented.");
	}

	/**
	 * Row identifiers cannot be read.
	 */
	public RowId getRowId(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getRowId() not yet implemented.");
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getRowId() not yet implemented.");
	}

	/**
	 * XML values cannot be read as SQLXML. The plain getString(int) or getObject(int) paths
	 * remain.
	 */
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getSQLXML() not yet implemented.");
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException(
				"Method getSQLXML() not yet implemented.");
	}

	public boolean isClosed() throws SQLException {
		// Looks only at the wrapper's own state. If the delegate or its statement is closed
		// elsewhere, this still returns false until the wrapper's close runs.
		return m_result == null;
	}

	public boolean isWrapperFor(Class<?> x) throws SQLException {
		// Answered by the delegate alone, so the question is about the wrapped driver object, not
		// about this class.
		return m_result.isWrapperFor(x);
	}

	public <T> T unwrap(Class<T> x) throws SQLException {
		// Returns the driver-level object. Anything called on it skips incrAccessCount and is
		// invisible to the connection's access counting.
		return m_result.unwrap(x);
	}

	/**
	 * Stream update overloads with long or no length throw, the same as the int-length forms
	 * earlier.
	 */
	public void updateAsciiStream(String columnLabel, InputStream x1, long length) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateAsciiStream() not yet implemented.");
	}

	public void updateAsciiStream(int columnIndex, InputStream x1, long length) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateAsciiStream() not yet implemented.");
	}

	public void updateAsciiStream(int columnIndex, InputStream x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateAsciiStream() not yet implemented.");
	}

	public void updateAsciiStream(String columnLabel, InputStream x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateAsciiStream() not yet implemented.");
	}

	public void updateBinaryStream(int columnIndex, InputStream x1, long length) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateBinaryStream() not yet implemented.");
	}

	public void updateBinaryStream(String columnLabel, InputStream x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateBinaryStream() not yet implemented.");
	}

	public void updateBinaryStream(String columnLabel, InputStream x1, long length) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateBinaryStream() not yet implemented.");
	}

	public void updateBinaryStream(int columnIndex, InputStream x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateBinaryStream() not yet implemented.");
	}

	/**
	 * Stream-based Blob updates throw, matching the locator-based updateBlob forms.
	 */
	public void updateBlob(String columnLabel, InputStream x1, long length) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateBlob() not yet implemented.");
	}

	public void updateBlob(String columnLabel, InputStream x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateBlob() not yet implemented.");
	}

	public void updateBlob(int columnIndex, InputStream x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateBlob() not yet implemented.");
	}

	public void updateBlob(int columnIndex, InputStream x1, long length) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateBlob() not yet implemented.");
	}

	public void updateCharacterStream(int columnIndex, Reader x1, long length) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateCharacterStream() not yet implemented.");
	}

	public void updateCharacterStream(String columnLabel, Reader x1, long length) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateCharacterStream() not yet implemented.");
	}

	public void updateCharacterStream(String columnLabel, Reader x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateCharacterStream() not yet implemented.");
	}

	public void updateCharacterStream(int columnIndex, Reader x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateCharacterStream() not yet implemented.");
	}

	/**
	 * Reader-based Clob updates throw in every combination of label, index and length.
	 */
	public void updateClob(int columnIndex, Reader x1, long length) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateClob() not yet implemented.");
	}

	public void updateClob(int columnIndex, Reader x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateClob() not yet implemented.");
	}

	public void updateClob(String columnLabel, Reader x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateClob() not yet implemented.");
	}

	public void updateClob(String columnLabel, Reader x1, long length) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateClob() not yet implemented.");
	}

	/**
	 * National-character stream updates throw.
	 */
	public void updateNCharacterStream(int columnIndex, Reader x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateNCharacterStream() not yet implemented.");
	}

	public void updateNCharacterStream(String columnLabel, Reader x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateNCharacterStream() not yet implemented.");
	}

	public void updateNCharacterStream(String columnLabel, Reader x1, long length) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateNCharacterStream() not yet implemented.");
	}

	public void updateNCharacterStream(int columnIndex, Reader x1, long length) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateNCharacterStream() not yet implemented.");
	}

	/**
	 * NClob updates throw, whether given a Reader or an NClob.
	 */
	public void updateNClob(String columnLabel, Reader x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateNClob() not yet implemented.");
	}

	public void updateNClob(int columnIndex, Reader x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateNClob() not yet implemented.");
	}

	public void updateNClob(int columnIndex, NClob x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateNClob() not yet implemented.");
	}

	public void updateNClob(String columnLabel, Reader x1, long length) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateNClob() not yet implemented.");
	}

	public void updateNClob(String columnLabel, NClob x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateNClob() not yet implemented.");
	}

	public void updateNClob(int columnIndex, Reader x1, long length) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateNClob() not yet implemented.");
	}

	/**
	 * National string updates throw.
	 */
	public void updateNString(String columnLabel, String x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateNString() not yet implemented.");
	}

	public void updateNString(int columnIndex, String x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateNString() not yet implemented.");
	}

	/**
	 * RowId updates throw, as RowId reads do.
	 */
	public void updateRowId(int columnIndex, RowId x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateRowId() not yet implemented.");
	}

	public void updateRowId(String columnLabel, RowId x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateRowId() not yet implemented.");
	}

	public void updateSQLXML(String columnLabel, SQLXML x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateSQLXML() not yet implemented.");
	}

	/**
	 * SQLXML updates throw, which completes the read-only set: no update method in this class
	 * forwards to the delegate.
	 */
	public void updateSQLXML(int columnIndex, SQLXML x1) throws SQLException {
		throw new UnsupportedOperationException(
				"Method updateSQLXML() not yet implemented.");
	}
}
