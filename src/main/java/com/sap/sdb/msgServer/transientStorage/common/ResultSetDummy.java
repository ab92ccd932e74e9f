/*
 * Gives the transient storage a read-only JDBC ResultSet skeleton. Subclasses supply cursor
 * movement, closing, column lookup and a small set of raw getters (string, long, double, bytes and
 * object). Every other typed getter here is built on those. Name-based getters turn the name into
 * an index through findColumn and then call the index-based form, so subclasses only ever have to
 * handle indexes. Numeric getters narrow what getLong or getDouble return, while the BigDecimal,
 * Date, Time and Timestamp getters parse the text from getString and report parse failures as
 * conversion errors. Updates, inserts, deletes, relative or absolute positioning, fetch tuning,
 * warnings, streams, LOBs and the JDBC 4 extras all throw the not-supported exception built by
 * ErrorMsg.
 */
package com.sap.sdb.msgServer.transientStorage.common;

import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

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
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Dummy implementation of java.sql.ResultSet interface.
 */
public abstract class ResultSetDummy implements ResultSet {

    /**
     * Positioning by row number is refused for any argument, including 0 and negative values. Only
     * the abstract moves below change the cursor, so a subclass that needs absolute positioning
     * must override this method.
     */
    public boolean absolute(int row) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.absolute");
    }

    /**
     * Jumping past the end is refused. Callers that want to finish iterating must keep calling
     * next until it returns false.
     */
    public void afterLast() throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.afterLast");
    }

    /**
     * One of the cursor moves a subclass must implement, together with first, last and next. All
     * positioning this base class supports comes from these four.
     */
    public abstract void beforeFirst()
        throws SQLException;

    /**
     * Every update method throws, so no row change can ever be pending. Cancelling such changes is
     * refused as well, rather than silently doing nothing.
     */
    public void cancelRowUpdates() throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.cancelRowUpdates");
    }

    /**
     * Warnings are not tracked. Both clearWarnings and getWarnings throw instead of doing nothing
     * or returning null, so any caller that clears or reads warnings must be ready for an
     * exception.
     */
    public void clearWarnings()
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.clearWarnings");
    }

    /**
     * Releasing resources is left entirely to the subclass. The base class holds no fields, so it
     * has nothing of its own to release.
     */
    public abstract void close()
        throws SQLException;

    /**
     * Deleting the current row is refused. Nothing in this base class changes stored data.
     */
    public void deleteRow() throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.deleteRow");
    }

    /**
     * Every name-based getter funnels through this lookup and then calls its index-based twin. The
     * name-to-index rule, and what happens for an unknown or duplicate name, are therefore set
     * entirely by the subclass.
     */
    public abstract int findColumn(String columnName)
        throws SQLException;

    public abstract boolean first()
        throws SQLException;

    /**
     * Array, stream, LOB, Ref and URL values have no conversion path from the raw getters. They
     * are refused for both index and name access.
     */
    public Array getArray(int columnIndex) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getArray");
    }

    public Array getArray(String columnName) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getArray");
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getAsciiStream");
    }

    public InputStream getAsciiStream(String columnName) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getAsciiStream");
    }

    /**
     * Parses the column's text rather than a numeric form, so the result keeps whatever digits and
     * scale the text carries. For example, "12.50" gives 12.50 with scale 2, and "1e3" gives 1E+3.
     */
    public BigDecimal getBigDecimal(int columnIndex)
        throws SQLException
    {
        try {
            // If getString yields null or text such as "abc", the BigDecimal constructor throws
            // and the general catch below turns that into a conversion error. A null string
            // therefore never comes back as a null BigDecimal.
            return new BigDecimal(getString(columnIndex));
        }
        catch (SQLException ex) {
            // A SQLException raised by getString itself, for example for a bad column index,
            // passes through unchanged. Without this clause the general catch below would relabel
            // it as a conversion error.
            throw ex;
        }
        catch (Exception ex) {
            // Any other failure, such as NumberFormatException or NullPointerException from the
            // constructor, goes to ErrorMsg.newSQLException together with the RC_CONVERSION_ERROR
            // code.
            throw ErrorMsg.newSQLException(ex, ErrorMsg.RC_CONVERSION_ERROR);
        }
    }

    public BigDecimal getBigDecimal(String columnName)
        throws SQLException
    {
        return getBigDecimal(findColumn(columnName));
    }

    /**
     * The scale argument is ignored. "12.345" with scale 2 still returns 12.345, with no rounding
     * or rescaling, and the name-based overload below behaves the same way.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        return getBigDecimal(columnIndex);
    }

    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        return getBigDecimal(columnName);
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getBinaryStream");
    }

    public InputStream getBinaryStream(String columnName) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getBinaryStream");
    }

    public Blob getBlob(int columnIndex) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getBlob");
    }

    public Blob getBlob(String columnName) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getBlob");
    }

    /**
     * Reads the column through getLong and treats only exactly 1 as true. Stored values 0, 2 and
     * -1 all give false.
     */
    public boolean getBoolean(int columnIndex)
        throws SQLException
    {
        return (getLong(columnIndex) == 1);
    }

    public boolean getBoolean(String columnName)
        throws SQLException
    {
        return getBoolean(findColumn(columnName));
    }

    /**
     * A plain narrowing cast with no range check, so only the low 8 bits of getLong survive. A
     * stored 300 comes back as 44, and 200 comes back as -56.
     */
    public byte getByte(int columnIndex)
        throws SQLException
    {
        return (byte)getLong(columnIndex);
    }

    public byte getByte(String columnName)
        throws SQLException
    {
        return (byte)getLong(findColumn(columnName));
    }

    /**
     * Raw byte access is one of the primitives a subclass must provide. The name form below only
     * adds the findColumn lookup.
     */
    public abstract byte[] getBytes(int columnIndex)
        throws SQLException;

    public byte[] getBytes(String columnName)
        throws SQLException
    {
        return getBytes(findColumn(columnName));
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getCharacterStream");
    }

    public Reader getCharacterStream(String columnName) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getCharacterStream");
    }

    public Clob getClob(int columnIndex) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getClob");
    }

    public Clob getClob(String columnName) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getClob");
    }

    /**
     * The concurrency mode, like the result set type further down, is not reported. Callers that
     * query it to learn the cursor's capabilities get an exception instead of a constant.
     */
    public int getConcurrency() throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getConcurrency");
    }

    public String getCursorName() throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getCursorName");
    }

    /**
     * Parses getString's text with Date.valueOf, which accepts only the yyyy-[m]m-[d]d form. Text
     * in any other layout, or a null string, makes it throw.
     */
    public Date getDate(int columnIndex)
        throws SQLException
    {
        try {
            return Date.valueOf(getString(columnIndex));
        }
        catch (SQLException ex) {
            // As in getBigDecimal, getString's own SQLException is kept as it is, and every other
            // failure is mapped to RC_CONVERSION_ERROR.
            throw ex;
        }
        catch (Exception ex) {
            throw ErrorMsg.newSQLException(ex, ErrorMsg.RC_CONVERSION_ERROR);
        }
    }

    /**
     * The Calendar is ignored. The date is built in the JVM's default time zone, as Date.valueOf
     * does, whatever zone the caller passes.
     */
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        return getDate(columnIndex);
    }

    public Date getDate(String columnName)
        throws SQLException
    {
        return getDate(findColumn(columnName));
    }

    public Date getDate(String columnName, Calendar cal) throws SQLException {
        return getDate(columnName);
    }

    /**
     * Floating-point primitive supplied by the subclass. getFloat narrows its result.
     */
    public abstract double getDouble(int columnIndex)
        throws SQLException;

    public double getDouble(String columnName)
        throws SQLException
    {
        return getDouble(findColumn(columnName));
    }

    /**
     * Fetch direction and size can be neither read nor set. Even a harmless hint such as
     * setFetchSize throws rather than being ignored.
     */
    public int getFetchDirection() throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getFetchDirection");
    }

    public int getFetchSize() throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getFetchSize");
    }

    /**
     * Narrows the double from getDouble to float. Precision beyond about seven significant digits
     * is lost, and magnitudes above Float.MAX_VALUE become infinity.
     */
    public float getFloat(int columnIndex)
        throws SQLException
    {
        return (float)getDouble(columnIndex);
    }

    public float getFloat(String columnName)
        throws SQLException
    {
        return (float)getDouble(findColumn(columnName));
    }

    /**
     * Truncating cast of getLong that keeps only the low 32 bits. 4294967297 (2^32 + 1) reads as
     * 1, and 2147483648 reads as -2147483648.
     */
    public int getInt(int columnIndex)
        throws SQLException
    {
        return (int)getLong(columnIndex);
    }

    public int getInt(String columnName)
        throws SQLException
    {
        return (int)getLong(findColumn(columnName));
    }

    /**
     * The integer primitive behind getBoolean, getByte, getShort and getInt. Changing what a
     * subclass returns here changes all four of them.
     */
    public abstract long getLong(int columnIndex)
        throws SQLException;

    public long getLong(String columnName)
        throws SQLException
    {
        return getLong(findColumn(columnName));
    }

    public abstract ResultSetMetaData getMetaData()
        throws SQLException;

    /**
     * Returns whatever representation the subclass chooses. The Map and Class variants, which
     * would convert types, are refused.
     */
    public abstract Object getObject(int columnIndex)
        throws SQLException;

    public Object getObject(String columnName)
        throws SQLException
    {
        return getObject(findColumn(columnName));
    }

    /**
     * Custom type maps are not honoured. The map is never consulted, and the call throws even when
     * the map is empty.
     */
    public Object getObject(int i, Map map) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getObject");
    }

    public Object getObject(String colName, Map map) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getObject");
    }

    public Ref getRef(int i) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getRef");
    }

    public Ref getRef(String colName) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getRef");
    }

    public abstract int getRow()
        throws SQLException;

    /**
     * Same truncation as getByte, at 16 bits: a stored 70000 reads as 4464 (70000 minus 65536).
     */
    public short getShort(int columnIndex)
        throws SQLException
    {
        return (short)getLong(columnIndex);
    }

    public short getShort(String columnName)
        throws SQLException
    {
        return (short)getLong(findColumn(columnName));
    }

    public abstract Statement getStatement()
        throws SQLException;

    /**
     * The text form that every parsed getter depends on. getBigDecimal, getDate, getTime and
     * getTimestamp all start from this value, so its format decides whether those conversions
     * succeed.
     */
    public abstract String getString(int columnIndex)
        throws SQLException;

    public String getString(String columnName)
        throws SQLException
    {
        return getString(findColumn(columnName));
    }

    /**
     * Time.valueOf accepts only hh:mm:ss. Fractional seconds such as "10:00:00.5", or a missing
     * seconds field, make it throw, which the catches below report as a conversion error.
     */
    public Time getTime(int columnIndex) throws SQLException {
        try {
            return Time.valueOf(getString(columnIndex));
        }
        catch (SQLException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw ErrorMsg.newSQLException(ex, ErrorMsg.RC_CONVERSION_ERROR);
        }
    }

    public Time getTime(String columnName) throws SQLException {
        return getTime(findColumn(columnName));
    }

    /**
     * As with getDate, the Calendar is dropped and the default time zone applies.
     */
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        return getTime(columnIndex);
    }

    public Time getTime(String columnName, Calendar cal) throws SQLException {
        return getTime(columnName);
    }

    /**
     * Timestamp.valueOf needs yyyy-[m]m-[d]d hh:mm:ss, optionally followed by up to nine
     * fractional-second digits. A date-only string fails and becomes a conversion error.
     */
    public Timestamp getTimestamp(int columnIndex)
        throws SQLException
    {
        try {
            return Timestamp.valueOf(getString(columnIndex));
        }
        catch (SQLException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw ErrorMsg.newSQLException(ex, ErrorMsg.RC_CONVERSION_ERROR);
        }
    }

    public Timestamp getTimestamp(String columnName)
        throws SQLException
    {
        return getTimestamp(findColumn(columnName));
    }

    /**
     * The Calendar is ignored here too, so the Calendar overloads give exactly the same value as
     * the plain ones.
     */
    public Timestamp getTimestamp(int columnIndex, Calendar cal)
            throws SQLException
    {
        return getTimestamp(columnIndex);
    }

    public Timestamp getTimestamp(String columnName, Calendar cal)
            throws SQLException
    {
        return getTimestamp(columnName);
    }

    public int getType() throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getType");
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getUnicodeStream");
    }

    public InputStream getUnicodeStream(String columnName) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getUnicodeStream");
    }

    /**
     * Unlike the other refusals, the message includes the requested column, for example
     * ResultSet.getURL(3) or ResultSet.getURL(name).
     */
    public URL getURL(int columnIndex) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getURL(" + columnIndex + ")");
    }

    public URL getURL(String columnName) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.getURL(" + columnName + ")");
    }

    public SQLWarning getWarnings()
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.getWarnings");
    }

    /**
     * Insertion, refresh and both row-status queries are refused. rowDeleted, rowInserted and
     * rowUpdated throw instead of returning false.
     */
    public void insertRow() throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.insertRow");
    }

    /**
     * The position queries are abstract and must agree with what next, first, last and beforeFirst
     * do. The base class keeps no cursor state of its own to check them against.
     */
    public abstract boolean isAfterLast()
        throws SQLException;

    public abstract boolean isBeforeFirst()
        throws SQLException;

    public abstract boolean isFirst()
        throws SQLException;

    public abstract boolean isLast()
        throws SQLException;

    public abstract boolean last()
        throws SQLException;

    public void moveToCurrentRow() throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.moveToCurrentRow");
    }

    public void moveToInsertRow() throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.moveToInsertRow");
    }

    /**
     * The only step-by-step move, since previous and relative below throw. Iteration therefore
     * runs forward, one row at a time.
     */
    public abstract boolean next()
        throws SQLException;

    public boolean previous() throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.previous");
    }

    public void refreshRow() throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.refreshRow");
    }

    public boolean relative(int rows) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.relative");
    }

    public boolean rowDeleted() throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.rowDeleted");
    }

    public boolean rowInserted() throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.rowInserted");
    }

    public boolean rowUpdated() throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.rowUpdated");
    }

    public void setFetchDirection(int direction) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.setFetchDirection");
    }

    public void setFetchSize(int rows) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.setFetchSize");
    }

    /**
     * Each updateXxx method, for every value type and for both index and name access, throws
     * without touching its argument. The result set can only be read.
     */
    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.updateArray");
    }

    public void updateArray(String columnName, Array x) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.updateArray");
    }

    public void updateAsciiStream(int columnIndex,
                                  InputStream x,
                                  int length)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateAsciiStream");
    }

    public void updateAsciiStream(String columnName,
                                  InputStream x,
                                  int length)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateAsciiStream");
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateBigDecimal");
    }

    public void updateBigDecimal(String columnName, BigDecimal x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateBigDecimal");
    }

    public void updateBinaryStream(int columnIndex,
                                   InputStream x,
                                   int length)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateBinaryStream");
    }

    public void updateBinaryStream(String columnName,
                                   InputStream x,
                                   int length)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateBinaryStream");
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.updateBlob");
    }

    public void updateBlob(String columnName, Blob x) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.updateBlob");
    }

    public void updateBoolean(int columnIndex, boolean x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateBoolean");
    }

    public void updateBoolean(String columnName, boolean x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateBoolean");
    }

    public void updateByte(int columnIndex, byte x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateByte");
    }

    public void updateByte(String columnName, byte x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateByte");
    }

    public void updateBytes(int columnIndex, byte[] x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateBytes");
    }

    public void updateBytes(String columnName, byte[] x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateBytes");
    }

    public void updateCharacterStream(int columnIndex,
                                      Reader x,
                                      int length)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateCharacterStream");
    }

    public void updateCharacterStream(String columnName,
                                      Reader x,
                                      int length)
        throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.updateCharacterStream");
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.updateClob");
    }

    public void updateClob(String columnName, Clob x) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.updateClob");
    }

    public void updateDate(int columnIndex, Date x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateDate");
    }

    public void updateDate(String columnName, Date x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateDate");
    }

    public void updateDouble(int columnIndex, double x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateDouble");
    }

    public void updateDouble(String columnName, double x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateDouble");
    }

    public void updateFloat(int columnIndex, float x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateFloat");
    }

    public void updateFloat(String columnName, float x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateFloat");
    }

    public void updateInt(int columnIndex, int x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateInt");
    }

    public void updateInt(String columnName, int x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateInt");
    }

    public void updateLong(int columnIndex, long x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateLong");
    }

    public void updateLong(String columnName, long x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateLong");
    }

    public void updateNull(int columnIndex) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.updateNull");
    }

    public void updateNull(String columnName) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.updateNull");
    }

    public void updateObject(int columnIndex, Object x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateObject");
    }

    public void updateObject(String columnName, Object x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateObject");
    }

    public void updateObject(int columnIndex,
                             Object x,
                             int scale)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateObject");
    }

    public void updateObject(String columnName,
                             Object x,
                             int scale)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateObject");
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.updateRef");
    }

    public void updateRef(String columnName, Ref x) throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.updateRef");
    }

    public void updateRow() throws SQLException {
        throw ErrorMsg.notSupported("ResultSet.updateRow");
    }

    public void updateShort(int columnIndex, short x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateShort");
    }

    public void updateShort(String columnName, short x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateShort");
    }

    public void updateString(int columnIndex, String x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateString");
    }

    public void updateString(String columnName, String x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateString");
    }

    public void updateTime(int columnIndex, Time x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateTime");
    }

    public void updateTime(String columnName, Time x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateTime");
    }

    public void updateTimestamp(int columnIndex,
                                Timestamp x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateTimestamp");
    }

    public void updateTimestamp(String columnName,
                                Timestamp x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateTimestamp");
    }

    /**
     * Abstract because only the subclass knows whether the last raw getter hit a null. The derived
     * getters here record nothing themselves, so after getInt or getFloat, wasNull reports on the
     * getLong or getDouble call they delegated to.
     */
    public abstract boolean wasNull()
        throws SQLException;

    // JDBC 4.x methods, not supported

    public int getHoldability()
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.getHoldability");
    }

    public Reader getNCharacterStream(String columnLabel)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.getNCharacterStream");
    }

    public Reader getNCharacterStream(int columnIndex)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.getNCharacterStream");
    }

    public NClob getNClob(String columnLabel)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.getNClob");
    }

    public NClob getNClob(int columnIndex)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.getNClob");
    }

    public String getNString(String columnLabel)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.getNString");
    }

    public String getNString(int columnIndex)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.getNString");
    }

    /**
     * Typed retrieval by Class is refused for every target class. Callers needing a typed value
     * must use the specific getter, such as getString or getLong.
     */
    public <T> T getObject(String columnLabel, Class<T> type)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.getObject");
    }

    public <T> T getObject(int columnIndex, Class<T> type)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.getObject");
    }

    public RowId getRowId(String columnLabel)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.getRowId");
    }

    public RowId getRowId(int columnIndex)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.getRowId");
    }

    public SQLXML getSQLXML(String columnLabel)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.getSQLXML");
    }

    public SQLXML getSQLXML(int columnIndex)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.getSQLXML");
    }

    /**
     * Throws rather than reporting state, so callers cannot use it to check whether close has
     * already run.
     */
    public boolean isClosed()
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.isClosed");
    }

    /**
     * Both wrapper calls throw. isWrapperFor never returns false, and unwrap cannot hand back this
     * object even for ResultSet.class.
     */
    public boolean isWrapperFor(Class<?> iface)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.isWrapperFor");
    }

    public <T> T unwrap(Class<T> iface)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.unwrap");
    }

    /**
     * The JDBC 4 stream and reader updates, with or without a long length, behave like the older
     * int-length ones. Each throws before reading the stream or reader it receives.
     */
    public void updateAsciiStream(String columnLabel, InputStream x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateAsciiStream");
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateAsciiStream");
    }

    public void updateAsciiStream(int columnIndex, InputStream x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateAsciiStream");
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateAsciiStream");
    }

    public void updateBinaryStream(String columnLabel, InputStream x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateBinaryStream");
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateBinaryStream");
    }

    public void updateBinaryStream(int columnIndex, InputStream x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateBinaryStream");
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateBinaryStream");
    }

    public void updateBlob(String columnLabel, InputStream inputStream)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateBlob");
    }

    public void updateBlob(String columnLabel, InputStream inputStream, long length)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateBlob");
    }

    public void updateBlob(int columnIndex, InputStream inputStream)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateBlob");
    }

    public void updateBlob(int columnIndex, InputStream inputStream, long length)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateBlob");
    }

    public void updateCharacterStream(String columnLabel, Reader reader)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateCharacterStream");
    }

    public void updateCharacterStream(String columnLabel, Reader reader, long length)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateCharacterStream");
    }

    public void updateCharacterStream(int columnIndex, Reader x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateCharacterStream");
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateCharacterStream");
    }

    public void updateClob(String columnLabel, Reader reader)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateClob");
    }

    public void updateClob(String columnLabel, Reader reader, long length)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateClob");
    }

    public void updateClob(int columnIndex, Reader reader)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateClob");
    }

    public void updateClob(int columnIndex, Reader reader, long length)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateClob");
    }

    public void updateNCharacterStream(String columnLabel, Reader reader)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateNCharacterStream");
    }

    public void updateNCharacterStream(String columnLabel, Reader reader, long length)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateNCharacterStream");
    }

    public void updateNCharacterStream(int columnIndex, Reader x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateNCharacterStream");
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateNCharacterStream");
    }

    public void updateNClob(String columnLabel, NClob nClob)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateNClob");
    }

    public void updateNClob(String columnLabel, Reader reader)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateNClob");
    }

    public void updateNClob(String columnLabel, Reader reader, long length)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateNClob");
    }

    public void updateNClob(int columnIndex, NClob nClob)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateNClob");
    }

    public void updateNClob(int columnIndex, Reader reader)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateNClob");
    }

    public void updateNClob(int columnIndex, Reader reader, long length)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateNClob");
    }

    public void updateNString(String columnLabel, String nString)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateNString");
    }

    public void updateNString(int columnIndex, String nString)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateNString");
    }

    public void updateRowId(String columnLabel, RowId x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateRowId");
    }

    public void updateRowId(int columnIndex, RowId x)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateRowId");
    }

    public void updateSQLXML(String columnLabel, SQLXML xmlObject)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateSQLXML");
    }

    public void updateSQLXML(int columnIndex, SQLXML xmlObject)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSet.updateSQLXML");
    }
}
