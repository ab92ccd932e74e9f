/*
 * Every ResultSet method here forwards its arguments to the wrapped driver result set and returns
 * that set's answer untouched. The only added behaviour is on the failure path, where the caught
 * SQLException goes through the private helper to the shared client connection before the same
 * instance propagates to the caller. The three fields are set at construction and are the only
 * state, so cursor position, pending row updates and the wasNull flag all live in the wrapped
 * object. getMetaData is the one call that wraps its result, passing along the same connection.
 * getStatement answers from a field without touching the wrapped set.
 */
package com.sap.dbtech.jdbcext;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * <code>ClientResultSetSapDB</code> is a wrapper for <code>java.sql.ResultSet</code>.
 * It reports every <code>SQLException</code> thrown by a call of
 * <code>originalResultSet</code> to the client connection before rethrowing it.
 */
public class ClientResultSetSapDB implements ResultSet {
    /**
     * Target of every delegated call, and the holder of all cursor and update state. The
     * constructor does not check it, so a null here makes each delegating method fail with
     * NullPointerException, which the catch blocks do not intercept because they catch only
     * SQLException.
     */
    private ResultSet originalResultSet;
    /**
     * Receives every SQLException caught here and is also handed to the metadata wrapper, so
     * failures from either object reach one place. It must be non-null whenever an error can
     * occur; otherwise the helper throws NullPointerException inside the catch block, and that
     * replaces the SQLException the caller would have seen.
     */
    private ClientConnectionSapDB clientConnection;
    /**
     * Only read by getStatement; no method here calls anything on it, so it is held purely to be
     * handed back to callers.
     */
    private Statement clientStatement;

    /**
     * Stores the three references as given, without validation, and calls nothing on them, so
     * construction itself cannot fail or report anything.
     */
    public ClientResultSetSapDB(ResultSet originalResultSet,
    							ClientConnectionSapDB clientConnection,
    							Statement clientStatement) {
        this.originalResultSet = originalResultSet;
        this.clientConnection = clientConnection;
        this.clientStatement = clientStatement;
    }

    /**
     * Single funnel for error reporting, so a change in how failures reach the connection is made
     * here once. It only notifies and neither swallows nor wraps the exception, which is why each
     * caller still rethrows afterwards. If the connection's method throws an unchecked exception,
     * that one escapes instead of the original.
     */
    private void exceptionOccurred(SQLException sqlEx){
        clientConnection.exceptionOccurred(sqlEx);
    }
    
    /**
     * The type map is passed through unchanged, so any mapping of SQL user-defined types to Java
     * classes is resolved entirely by the wrapped driver.
     */
    public Object getObject(int columnIndex, Map typeMap) throws SQLException {
        try {
            return originalResultSet.getObject(columnIndex, typeMap);
        } catch (SQLException sqlEx) {
            // Reporting comes before the rethrow so the connection sees the failure even when the
            // caller catches and ignores it; placing it after the throw would make it unreachable.
            exceptionOccurred(sqlEx);
            // Rethrowing the caught instance rather than a new exception keeps its SQLState,
            // vendor code, chained exceptions and stack trace intact for the caller.
            throw sqlEx;
        }
    }

    /**
     * Column labels are resolved by the wrapped set; an unknown label raises SQLException there,
     * which is reported and rethrown like any other failure.
     */
    public Object getObject(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getObject(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Column indices are 1-based under JDBC; for example, index 0 on a three-column row is
     * rejected by the driver with SQLException, and that error travels the same
     * report-then-rethrow path.
     */
    public Object getObject(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getObject(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public Object getObject(String columnLabel, Map typeMap) throws SQLException {
        try {
            return originalResultSet.getObject(columnLabel, typeMap);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Under JDBC, primitive getters return false, 0 or 0.0 for SQL NULL. Callers that must tell
     * NULL apart call wasNull afterwards on this same wrapper, which reads the flag from the same
     * wrapped set.
     */
    public boolean getBoolean(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getBoolean(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getBoolean(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Narrowing is left to the driver. For example, a stored value of 300 does not fit a byte, and
     * whether the driver throws or converts it is its own choice; only a thrown SQLException gets
     * reported.
     */
    public byte getByte(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getByte(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public byte getByte(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getByte(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public short getShort(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getShort(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public short getShort(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getShort(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public int getInt(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getInt(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public int getInt(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getInt(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * No conversion or range checking is added here; the value, or the failure, is exactly what
     * the wrapped set's getLong produces.
     */
    public long getLong(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getLong(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public long getLong(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getLong(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public float getFloat(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getFloat(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public float getFloat(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getFloat(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public double getDouble(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getDouble(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public double getDouble(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getDouble(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The array returned is the one the driver produced, neither inspected nor copied here; JDBC
     * defines it as null for SQL NULL.
     */
    public byte[] getBytes(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getBytes(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getBytes(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Moving past the last row is not an error: the wrapped set returns false and nothing is
     * reported, so a loop such as while (rs.next()) ends without any call to the connection. Only
     * driver failures, such as a fetch that fails mid-iteration, reach the helper.
     */
    public boolean next() throws SQLException {
        try {
            return originalResultSet.next();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * A column value that is not a well-formed URL is reported by the driver as SQLException, so
     * it passes through the helper like any other column read.
     */
    public URL getURL(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getURL(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public URL getURL(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getURL(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Returns the scroll type fixed when the wrapped set was created. The scrolling calls further
     * down (previous, first, last, absolute, relative) depend on it: on a forward-only set they
     * fail in the driver and are reported.
     */
    public int getType() throws SQLException {
        try {
            return originalResultSet.getType();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * On a forward-only set JDBC makes this throw SQLException, so each such misuse is reported to
     * the connection as well as raised to the caller.
     */
    public boolean previous() throws SQLException {
        try {
            return originalResultSet.previous();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Closes only the wrapped set; the statement and connection held here stay open. Later calls
     * through this wrapper still reach the closed driver object, and the SQLException it then
     * raises is reported, so use after close becomes visible at the connection.
     */
    public void close() throws SQLException {
        try {
            originalResultSet.close();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public String getString(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getString(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public String getString(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getString(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * SQLFeatureNotSupportedException extends SQLException, so a driver that rejects Ref access
     * this way is caught and reported like any other failure.
     */
    public Ref getRef(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getRef(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public Ref getRef(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getRef(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Calendar overloads pass the caller's Calendar straight through, so time-zone interpretation
     * is the driver's; the overloads without one use the driver's default zone.
     */
    public Time getTime(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getTime(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public Time getTime(int columnIndex, Calendar cal)
            throws SQLException {
        try {
            return originalResultSet.getTime(columnIndex, cal);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public Time getTime(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getTime(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public Time getTime(String columnLabel, Calendar cal)
            throws SQLException {
        try {
            return originalResultSet.getTime(columnLabel, cal);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public Date getDate(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getDate(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        try {
            return originalResultSet.getDate(columnLabel, cal);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public Date getDate(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getDate(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        try {
            return originalResultSet.getDate(columnIndex, cal);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * An empty result makes this return false rather than throw; only driver errors, such as a
     * call on a forward-only set, are reported.
     */
    public boolean first() throws SQLException {
        try {
            return originalResultSet.first();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * A null from the driver stays null and is not wrapped, so callers must still check for null.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        try {
            ResultSetMetaData rsmd = originalResultSet.getMetaData();
            // Passing the same clientConnection routes metadata failures to the connection this
            // result set reports to. A new wrapper is built on every call, so two calls return
            // distinct objects.
            return rsmd == null ? null : new ClientResultSetMetaDataSapDB(rsmd, clientConnection);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Warnings are returned, not thrown, so they never pass through the helper; the connection
     * learns only of SQLException instances that are actually thrown. The chain comes back
     * unwrapped from the driver.
     */
    public SQLWarning getWarnings() throws SQLException {
        try {
            return originalResultSet.getWarnings();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The wrapped set is the only place warnings are kept, so clearing them there is all that is
     * needed; no copy exists here.
     */
    public void clearWarnings() throws SQLException {
        try {
            originalResultSet.clearWarnings();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Under JDBC a forward-only set accepts only FETCH_FORWARD, so asking it for FETCH_REVERSE
     * fails in the driver and is reported.
     */
    public void setFetchDirection(int direction) throws SQLException {
        try {
            originalResultSet.setFetchDirection(direction);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public int getFetchDirection() throws SQLException {
        try {
            return originalResultSet.getFetchDirection();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The row count is a hint the driver may ignore; a negative value is rejected with
     * SQLException under JDBC, and that rejection is reported.
     */
    public void setFetchSize(int rows) throws SQLException {
        try {
            originalResultSet.setFetchSize(rows);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public int getFetchSize() throws SQLException {
        try {
            return originalResultSet.getFetchSize();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Must be called right after the getter it refers to. Every getter here delegates to the same
     * wrapped object with no extra reads in between, so the flag still matches the caller's last
     * read. For example, getInt on a NULL column returns 0, and wasNull then returns true.
     */
    public boolean wasNull() throws SQLException {
        try {
            return originalResultSet.wasNull();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The scale overloads are deprecated in java.sql.ResultSet but still forwarded. The scale, for
     * example 2 for two digits after the decimal point, is applied by the driver, not here.
     */
    public BigDecimal getBigDecimal(String columnLabel, int scale)
            throws SQLException {
        try {
            return originalResultSet.getBigDecimal(columnLabel, scale);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getBigDecimal(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale)
            throws SQLException {
        try {
            return originalResultSet.getBigDecimal(columnIndex, scale);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getBigDecimal(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The no-Calendar timestamp getters rely on the driver's default zone, as with the time and
     * date getters above.
     */
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getTimestamp(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public Timestamp getTimestamp(String columnLabel, Calendar cal)
            throws SQLException {
        try {
            return originalResultSet.getTimestamp(columnLabel, cal);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getTimestamp(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal)
            throws SQLException {
        try {
            return originalResultSet.getTimestamp(columnIndex, cal);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The Blob comes back unwrapped, so SQLExceptions raised later by its own methods, for example
     * while reading bytes, do not pass through this class and are not reported to the connection.
     */
    public Blob getBlob(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getBlob(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public Blob getBlob(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getBlob(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * As with Blob, calls on the returned Clob bypass the reporting done here.
     */
    public Clob getClob(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getClob(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public Clob getClob(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getClob(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The Array is also returned unwrapped, so failures in its own methods are not reported here.
     */
    public Array getArray(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getArray(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public Array getArray(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getArray(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Streams are the driver's own. Reading them throws IOException rather than SQLException, so
     * those errors never reach the helper. Under JDBC the stream must be read before the next
     * getter call on the row, since that call may close it.
     */
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getAsciiStream(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getAsciiStream(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Deprecated in java.sql.ResultSet and forwarded unchanged; a refusal by the driver arrives as
     * SQLException and is reported.
     */
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getUnicodeStream(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getUnicodeStream(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getBinaryStream(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getBinaryStream(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The name comes from the wrapped set, so it identifies the driver's own cursor.
     */
    public String getCursorName() throws SQLException {
        try {
            return originalResultSet.getCursorName();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Maps a label to the 1-based index accepted by the int overloads; an unknown label makes the
     * driver throw, and that is reported.
     */
    public int findColumn(String columnLabel) throws SQLException {
        try {
            return originalResultSet.findColumn(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The Reader is the driver's; read errors surface as IOException and bypass the connection.
     */
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        try {
            return originalResultSet.getCharacterStream(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        try {
            return originalResultSet.getCharacterStream(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * For a result with no rows JDBC makes this return false, so false alone does not show that
     * next has already been called.
     */
    public boolean isBeforeFirst() throws SQLException {
        try {
            return originalResultSet.isBeforeFirst();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public boolean isAfterLast() throws SQLException {
        try {
            return originalResultSet.isAfterLast();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public boolean isFirst() throws SQLException {
        try {
            return originalResultSet.isFirst();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The answer comes from the wrapped set, which may have to read ahead to know whether another
     * row follows; a failure in that read is reported like any other.
     */
    public boolean isLast() throws SQLException {
        try {
            return originalResultSet.isLast();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Leaves no current row, so any getter called before the next successful next() fails in the
     * driver and is reported.
     */
    public void beforeFirst() throws SQLException {
        try {
            originalResultSet.beforeFirst();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void afterLast() throws SQLException {
        try {
            originalResultSet.afterLast();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public boolean last() throws SQLException {
        try {
            return originalResultSet.last();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Row numbers start at 1, and 0 means there is no current row, for example before the first
     * row or after the last; 0 is a normal answer, not an error.
     */
    public int getRow() throws SQLException {
        try {
            return originalResultSet.getRow();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Negative values count from the end under JDBC: absolute(-1) goes to the last row and
     * absolute(-2) to the row before it. A target outside the result returns false and leaves the
     * cursor before first or after last rather than throwing, so nothing is reported.
     */
    public boolean absolute(int row) throws SQLException {
        try {
            return originalResultSet.absolute(row);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * relative(0) is valid and keeps the cursor in place; relative(2) from row 3 targets row 5.
     * Stepping past either end returns false, not an error.
     */
    public boolean relative(int rows) throws SQLException {
        try {
            return originalResultSet.relative(rows);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Tells whether the wrapped set accepts the update methods below; on a read-only set each
     * update call fails in the driver and is reported.
     */
    public int getConcurrency() throws SQLException {
        try {
            return originalResultSet.getConcurrency();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * These three ask the driver whether it detected a change to the current row, and the answer
     * depends on what the driver can detect.
     */
    public boolean rowUpdated() throws SQLException {
        try {
            return originalResultSet.rowUpdated();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public boolean rowInserted() throws SQLException {
        try {
            return originalResultSet.rowInserted();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public boolean rowDeleted() throws SQLException {
        try {
            return originalResultSet.rowDeleted();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Update methods change only the current row, or the insert row, in the wrapped set's buffer.
     * Nothing reaches the database until updateRow or insertRow is called, and under JDBC moving
     * the cursor first discards the pending values.
     */
    public void updateNull(int columnIndex) throws SQLException {
        try {
            originalResultSet.updateNull(columnIndex);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateNull(String columnLabel) throws SQLException {
        try {
            originalResultSet.updateNull(columnLabel);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateBoolean(int columnIndex, boolean value) throws SQLException {
        try {
            originalResultSet.updateBoolean(columnIndex, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateBoolean(String columnLabel, boolean value) throws SQLException {
        try {
            originalResultSet.updateBoolean(columnLabel, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateByte(String columnLabel, byte value) throws SQLException {
        try {
            originalResultSet.updateByte(columnLabel, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateByte(int columnIndex, byte value) throws SQLException {
        try {
            originalResultSet.updateByte(columnIndex, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateShort(String columnLabel, short value) throws SQLException {
        try {
            originalResultSet.updateShort(columnLabel, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateShort(int columnIndex, short value) throws SQLException {
        try {
            originalResultSet.updateShort(columnIndex, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateInt(int columnIndex, int value) throws SQLException {
        try {
            originalResultSet.updateInt(columnIndex, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateInt(String columnLabel, int value) throws SQLException {
        try {
            originalResultSet.updateInt(columnLabel, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateLong(String columnLabel, long value) throws SQLException {
        try {
            originalResultSet.updateLong(columnLabel, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateLong(int columnIndex, long value) throws SQLException {
        try {
            originalResultSet.updateLong(columnIndex, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateFloat(int columnIndex, float value) throws SQLException {
        try {
            originalResultSet.updateFloat(columnIndex, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateFloat(String columnLabel, float value) throws SQLException {
        try {
            originalResultSet.updateFloat(columnLabel, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateDouble(int columnIndex, double value) throws SQLException {
        try {
            originalResultSet.updateDouble(columnIndex, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateDouble(String columnLabel, double value) throws SQLException {
        try {
            originalResultSet.updateDouble(columnLabel, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * A null value is forwarded as is, and its meaning is up to the driver; updateNull is the
     * explicit way to set SQL NULL.
     */
    public void updateBigDecimal(int columnIndex, BigDecimal value)
            throws SQLException {
        try {
            originalResultSet.updateBigDecimal(columnIndex, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateBigDecimal(String columnLabel, BigDecimal value)
            throws SQLException {
        try {
            originalResultSet.updateBigDecimal(columnLabel, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateString(int columnIndex, String value) throws SQLException {
        try {
            originalResultSet.updateString(columnIndex, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateString(String columnLabel, String value)
            throws SQLException {
        try {
            originalResultSet.updateString(columnLabel, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateBytes(int columnIndex, byte[] value) throws SQLException {
        try {
            originalResultSet.updateBytes(columnIndex, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateBytes(String columnLabel, byte[] value)
            throws SQLException {
        try {
            originalResultSet.updateBytes(columnLabel, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateDate(int columnIndex, Date value) throws SQLException {
        try {
            originalResultSet.updateDate(columnIndex, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateDate(String columnLabel, Date value) throws SQLException {
        try {
            originalResultSet.updateDate(columnLabel, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateTime(String columnLabel, Time value) throws SQLException {
        try {
            originalResultSet.updateTime(columnLabel, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateTime(int columnIndex, Time value) throws SQLException {
        try {
            originalResultSet.updateTime(columnIndex, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateTimestamp(String columnLabel, Timestamp value)
            throws SQLException {
        try {
            originalResultSet.updateTimestamp(columnLabel, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateTimestamp(int columnIndex, Timestamp value)
            throws SQLException {
        try {
            originalResultSet.updateTimestamp(columnIndex, value);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The stream is passed on unread; when and how much of it is consumed relative to the given
     * length is up to the driver.
     */
    public void updateAsciiStream(String columnLabel, InputStream stream, int length)
            throws SQLException {
        try {
            originalResultSet.updateAsciiStream(columnLabel, stream, length);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateAsciiStream(int columnIndex, InputStream stream, int length)
            throws SQLException {
        try {
            originalResultSet.updateAsciiStream(columnIndex, stream, length);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateBinaryStream(String columnLabel, InputStream stream,
            int length) throws SQLException {
        try {
            originalResultSet.updateBinaryStream(columnLabel, stream, length);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateBinaryStream(int columnIndex, InputStream stream,
            int length) throws SQLException {
        try {
            originalResultSet.updateBinaryStream(columnIndex, stream, length);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateCharacterStream(String columnLabel, Reader reader,
            int length) throws SQLException {
        try {
            originalResultSet.updateCharacterStream(columnLabel, reader, length);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateCharacterStream(int columnIndex, Reader reader, int length)
            throws SQLException {
        try {
            originalResultSet.updateCharacterStream(columnIndex, reader, length);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Under JDBC, scaleOrLength is the number of digits after the decimal point for a BigDecimal
     * and the data length for an InputStream or Reader, and it is ignored for other types; for
     * example, 2 with a BigDecimal means two decimal places.
     */
    public void updateObject(String columnLabel, Object x, int scaleOrLength)
            throws SQLException {
        try {
            originalResultSet.updateObject(columnLabel, x, scaleOrLength);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateObject(String columnLabel, Object x) throws SQLException {
        try {
            originalResultSet.updateObject(columnLabel, x);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateObject(int columnIndex, Object x, int scaleOrLength)
            throws SQLException {
        try {
            originalResultSet.updateObject(columnIndex, x, scaleOrLength);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        try {
            originalResultSet.updateObject(columnIndex, x);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Valid only while the cursor is on the insert row, after moveToInsertRow and the update calls
     * that fill it; called elsewhere, it makes the driver throw, and that error is reported.
     */
    public void insertRow() throws SQLException {
        try {
            originalResultSet.insertRow();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Writes the pending changes of the current row; JDBC forbids it on the insert row, where
     * insertRow is used instead.
     */
    public void updateRow() throws SQLException {
        try {
            originalResultSet.updateRow();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Removes the current row through the wrapped set; whether the row stays visible afterwards,
     * as rowDeleted reports, is up to the driver.
     */
    public void deleteRow() throws SQLException {
        try {
            originalResultSet.deleteRow();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Rereads the current row from the database, so values set by update methods but not yet
     * written with updateRow are lost; on the insert row the call fails and is reported.
     */
    public void refreshRow() throws SQLException {
        try {
            originalResultSet.refreshRow();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Must come before updateRow to have any effect, since after updateRow the changes are already
     * written.
     */
    public void cancelRowUpdates() throws SQLException {
        try {
            originalResultSet.cancelRowUpdates();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The wrapped set remembers the current position for moveToCurrentRow. The sequence
     * moveToInsertRow, update calls, insertRow, moveToCurrentRow runs inside the driver, and this
     * class only relays each step and reports failures.
     */
    public void moveToInsertRow() throws SQLException {
        try {
            originalResultSet.moveToInsertRow();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Has an effect only while on the insert row; it returns to the row remembered when
     * moveToInsertRow was called.
     */
    public void moveToCurrentRow() throws SQLException {
        try {
            originalResultSet.moveToCurrentRow();
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Unlike every other method, this one neither delegates nor catches. It returns the statement
     * given to the constructor rather than the wrapped set's own statement, and it cannot report
     * anything to the connection.
     */
    public Statement getStatement() throws SQLException {
        return clientStatement;
    }

    /**
     * Ref, Blob, Clob and Array arguments are forwarded unchanged, so the driver receives exactly
     * the object the caller supplied.
     */
    public void updateRef(int columnIndex, Ref ref) throws SQLException {
        try {
            originalResultSet.updateRef(columnIndex, ref);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateRef(String columnLabel, Ref ref) throws SQLException {
        try {
            originalResultSet.updateRef(columnLabel, ref);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateBlob(String columnLabel, Blob blob) throws SQLException {
        try {
            originalResultSet.updateBlob(columnLabel, blob);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateBlob(int columnIndex, Blob blob) throws SQLException {
        try {
            originalResultSet.updateBlob(columnIndex, blob);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateClob(String columnLabel, Clob clob) throws SQLException {
        try {
            originalResultSet.updateClob(columnLabel, clob);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateClob(int columnIndex, Clob clob) throws SQLException {
        try {
            originalResultSet.updateClob(columnIndex, clob);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * If the driver signals an unsupported operation with SQLFeatureNotSupportedException, the
     * catch still applies because that class extends SQLException.
     */
    public void updateArray(String columnLabel, Array array) throws SQLException {
        try {
            originalResultSet.updateArray(columnLabel, array);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public void updateArray(int columnIndex, Array array) throws SQLException {
        try {
            originalResultSet.updateArray(columnIndex, array);
        } catch (SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }
}
