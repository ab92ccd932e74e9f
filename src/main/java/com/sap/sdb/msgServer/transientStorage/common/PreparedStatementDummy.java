/*
 * Provides the convenience setters of a JDBC PreparedStatement on top of a few abstract primitives
 * that a subclass must implement: setLong, setDouble, setString, setBytes, the two-argument
 * setNull and setObject, plus the execute, batch and connection methods. Boolean and integral
 * setters widen into setLong, and float widens into setDouble. BigDecimal, date, time and
 * timestamp values are turned into text with toString and passed to setString, so a subclass
 * handles only a few parameter kinds. The Calendar overloads drop the calendar and delegate to
 * their plain forms. The stream, LOB, array, ref, URL, row id, XML, national-character and
 * typed-object setters, and both metadata getters, throw the exception built by
 * ErrorMsg.notSupported.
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
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public abstract class PreparedStatementDummy
    extends StatementDummy
    implements PreparedStatement {

    /**
     * Every converted value reaches the statement through setLong, setDouble or setString, so a
     * subclass's handling of those three decides how all the setters below behave.
     */
    public abstract void addBatch()
        throws SQLException;

    public abstract void clearParameters()
        throws SQLException;

    public abstract boolean execute()
        throws SQLException;

    public abstract ResultSet executeQuery()
        throws SQLException;

    public abstract int executeUpdate()
        throws SQLException;

    public abstract Connection getConnection()
        throws SQLException;

    /**
     * Result and parameter metadata are not offered here, and both getters throw before doing any
     * work. A subclass that needs them must override these methods.
     */
    public ResultSetMetaData getMetaData()
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.getMetaData");
    }

    public ParameterMetaData getParameterMetaData()
        throws SQLException {
         throw ErrorMsg.notSupported("PreparedStatement.getParameterMetaData");
    }

    public void setArray(int i, Array x)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setArray");
    }

    public void setAsciiStream(int parameterIndex,
                               InputStream x,
                               int length)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setAsciiStream");
    }

    /**
     * The decimal is passed as its toString text, which may use exponent notation: new
     * BigDecimal("1E+3") arrives as "1E+3", not "1000". A null x throws NullPointerException here,
     * before setString is reached.
     */
    public void setBigDecimal(int parameterIndex, BigDecimal x)
        throws SQLException {
        this.setString(parameterIndex, x.toString());
    }

    public void setBinaryStream(int parameterIndex,
                                InputStream x,
                                int length)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setBinaryStream");
    }

    public void setBlob(int i, Blob x)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setBlob");
    }

    /**
     * true becomes setLong(i, 1) and false becomes setLong(i, 0), so the subclass receives no
     * separate boolean kind.
     */
    public void setBoolean(int parameterIndex, boolean x)
        throws SQLException {
        if (x) {
            this.setLong(parameterIndex, 1);
        } else {
            this.setLong(parameterIndex, 0);
        }
    }

    /**
     * Widening to long keeps the sign, so (byte)0xFF arrives as -1, not 255.
     */
    public void setByte(int parameterIndex, byte x)
        throws SQLException {
        this.setLong(parameterIndex, x);
    }

    public abstract void setBytes(int parameterIndex, byte[] x)
        throws SQLException;

    public void setCharacterStream(int parameterIndex,
                                   Reader reader,
                                   int length)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setCharacterStream");
    }

    public void setClob(int i, Clob x)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setClob");
    }

    /**
     * java.sql.Date.toString uses the yyyy-mm-dd form, so the parameter is passed as that
     * ten-character string. A null x throws NullPointerException.
     */
    public void setDate(int parameterIndex, Date x)
        throws SQLException {
        this.setString(parameterIndex, x.toString());
    }

    /**
     * The Calendar is ignored, and the value is formatted exactly as by the two-argument form.
     */
    public void setDate(int parameterIndex, Date x, Calendar cal)
        throws SQLException {
        this.setDate(parameterIndex, x);
    }

    public abstract void setDouble(int parameterIndex, double x)
        throws SQLException;

    /**
     * Float widens exactly to double, so the double keeps the float's rounding: 0.1f arrives as
     * 0.10000000149011612.
     */
    public void setFloat(int parameterIndex, float x)
        throws SQLException {
        this.setDouble(parameterIndex, x);
    }

    /**
     * Like setByte and setShort, this widens into the long primitive without loss.
     */
    public void setInt(int parameterIndex, int x)
        throws SQLException {
        this.setLong(parameterIndex, x);
    }

    public abstract void setLong(int parameterIndex, long x)
        throws SQLException;

    public abstract void setNull(int parameterIndex, int sqlType)
        throws SQLException;

    /**
     * Only the two-argument setNull is left to the subclass; this type-name form always throws.
     */
    public void setNull(int paramIndex, int sqlType, String typeName)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setNull");
    }

    public abstract void setObject(int parameterIndex, Object x)
        throws SQLException;

    /**
     * A request to convert to a target SQL type is refused rather than falling back to
     * setObject(int, Object).
     */
    public void setObject(int parameterIndex,
                          Object x,
                          int targetSqlType)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setObject");
    }

    public void setObject(int parameterIndex,
                          Object x,
                          int targetSqlType,
                          int scale)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setObject");
    }

    public void setRef(int i, Ref x)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setRef");
    }

    public void setShort(int parameterIndex, short x)
        throws SQLException {
        this.setLong(parameterIndex, x);
    }

    public abstract void setString(int parameterIndex, String x)
        throws SQLException;

    /**
     * Time.toString gives hh:mm:ss, so any fractional seconds in the underlying value are not
     * passed on.
     */
    public void setTime(int parameterIndex, Time x)
        throws SQLException {
        this.setString(parameterIndex, x.toString());
    }

    public void setTime(int parameterIndex, Time x, Calendar cal)
        throws SQLException {
        this.setTime(parameterIndex, x);
    }

    /**
     * Timestamp.toString gives yyyy-mm-dd hh:mm:ss.f with up to nine fraction digits and trailing
     * zeros trimmed, so zero nanoseconds still yield ".0".
     */
    public void setTimestamp(int parameterIndex, Timestamp x)
        throws SQLException {
        this.setString(parameterIndex, x.toString());
    }

    /**
     * The Calendar is dropped, so the text is the same as from the two-argument form.
     */
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
        throws SQLException {
        this.setTimestamp(parameterIndex, x);
    }

    public void setUnicodeStream(int parameterIndex,
                                 InputStream x,
                                 int length)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setUnicodeStream");
    }

    public void setURL(int parameterIndex, URL x)
        throws SQLException {
        // The message includes the parameter index and the URL text. With a null x, x.toString()
        // throws NullPointerException before the not-supported exception is built.
        throw ErrorMsg.notSupported(
                    "PreparedStatement.setURL(" +
                    parameterIndex + ", " +
                    x.toString());
    }

    // JDBC 4.x methods, not supported

    public void setAsciiStream(int parameterIndex, InputStream x)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setAsciiStream");
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setAsciiStream");
    }

    public void setBinaryStream(int parameterIndex, InputStream x)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setBinaryStream");
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setBinaryStream");
    }

    public void setBlob(int parameterIndex, InputStream inputStream)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setBlob");
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setBlob");
    }

    public void setCharacterStream(int parameterIndex, Reader reader)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setCharacterStream");
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setCharacterStream");
    }

    public void setClob(int parameterIndex, Reader reader)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setClob");
    }

    public void setClob(int parameterIndex, Reader reader, long length)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setClob");
    }

    public void setNCharacterStream(int parameterIndex, Reader value)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setNCharacterStream");
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setNCharacterStream");
    }

    public void setNClob(int parameterIndex, NClob value)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setNClob");
    }

    public void setNClob(int parameterIndex, Reader reader)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setNClob");
    }

    public void setNClob(int parameterIndex, Reader reader, long length)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setNClob");
    }

    public void setNString(int parameterIndex, String value)
        throws SQLException {
        // National-character strings do not fall back to setString; they are refused like the
        // other JDBC 4 setters.
        throw ErrorMsg.notSupported("PreparedStatement.setNString");
    }

    public void setRowId(int parameterIndex, RowId x)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setRowId");
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject)
        throws SQLException {
        throw ErrorMsg.notSupported("PreparedStatement.setSQLXML");
    }
}
