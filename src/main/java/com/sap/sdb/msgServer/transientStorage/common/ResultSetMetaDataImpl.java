/*
 * Answers JDBC metadata questions by reading per-column arrays from a ResultSetRowHandling passed
 * to the package-private constructor. Column types come from a byte list and are translated
 * through ColumnType into SQL type codes, type names and precision. Column, schema and table names
 * come from string lists through one shared lookup. Every column is reported as read-only with
 * scale 0, and most remaining questions throw ErrorMsg's not-supported exception.
 */
package com.sap.sdb.msgServer.transientStorage.common;

import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Holds only a reference to its source. Every answer reflects the arrays m_result returns at the
 * moment of the call.
 */
public class ResultSetMetaDataImpl implements ResultSetMetaData {

    /**
     * Set once by the constructor and read by every supported method.
     */
    private ResultSetRowHandling m_result;

    /**
     * Not supported.
     */
    public String getCatalogName(int column)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSetMetaData.getCatalogName");
    }

    /**
     * Not supported.
     */
    public String getColumnClassName(int column)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSetMetaData.getColumnClassName");
    }

    public int getColumnCount() throws SQLException {
        return m_result.getColumnCount();
    }

    /**
     * Not supported.
     */
    public int getColumnDisplaySize(int column)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSetMetaData.getColumnDisplaySize");
    }

    /**
     * Not supported.
     */
    public String getColumnLabel(int column)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSetMetaData.getColumnLabel");
    }

    public String getColumnName(int column)
        throws SQLException
    {
        return getName(m_result.getColumnNameList(), column);
    }

    /**
     * A column number outside the type list reaches ColumnType as internal type 0. What such a
     * column reports therefore depends on how ColumnType treats 0.
     */
    public int getColumnType(int column)
        throws SQLException
    {
        return ColumnType.getSQLType(getInternalColType(column));
    }

    public String getColumnTypeName(int column)
        throws SQLException
    {
        return ColumnType.getTypeName(getInternalColType(column));
    }

    public int getPrecision(int column)
        throws SQLException
    {
        byte internalColType = getInternalColType(column);
        return ColumnType.getPrecision(internalColType);
    }

    /**
     * Fixed at 0 for every column, whatever its type or precision.
     */
    public int getScale(int column)
        throws SQLException
    {
        return 0;
    }

    public String getSchemaName(int column)
        throws SQLException
    {
        return getName(m_result.getSchemaList(), column);
    }

    public String getTableName(int column)
        throws SQLException
    {
        return getName(m_result.getTabIdentifierList(), column);
    }

    /**
     * Not supported.
     */
    public boolean isAutoIncrement(int column)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSetMetaData.isAutoIncrement");
    }

    /**
     * Not supported.
     */
    public boolean isCaseSensitive(int column)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSetMetaData.isCaseSensitive");
    }

    /**
     * Not supported.
     */
    public boolean isCurrency(int column)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSetMetaData.isCurrency");
    }

    /**
     * The write-related answers are constants: never writable and always read-only. This matches
     * the result set side, where every update method throws.
     */
    public boolean isDefinitelyWritable(int column)
        throws SQLException
    {
        return false;
    }

    /**
     * Not supported.
     */
    public int isNullable(int column)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSetMetaData.isNullable");
    }

    public boolean isReadOnly(int column)
        throws SQLException
    {
        return true;
    }

    /**
     * Not supported.
     */
    public boolean isSearchable(int column)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSetMetaData.isSearchable");
    }

    /**
     * Not supported.
     */
    public boolean isSigned(int column)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSetMetaData.isSigned");
    }

    public boolean isWritable(int column)
        throws SQLException
    {
        return false;
    }

    ResultSetMetaDataImpl(ResultSetRowHandling result) {
        m_result = result;
    }

    /**
     * Indexes the type list directly with the 1-based JDBC column number and never reads slot 0.
     * For a list of length 4, columns 1 to 3 map to elements 1 to 3, while column 0 or 4 yields 0
     * instead of throwing.
     */
    private byte getInternalColType(int colNo) {

        byte [] colTypeList = m_result.getColumnTypeList();

        return (colNo > 0 && colNo < colTypeList.length)
            ? colTypeList[colNo]
            : 0;
    }

    /**
     * A list with exactly one entry applies to all columns, so a single schema or table name is
     * returned for any column number, even 0 or 99. Otherwise, indexing follows
     * getInternalColType, and an out-of-range column gives null.
     */
    private String getName(String [] nameList, int colNo)
        throws SQLException
    {
        return (nameList.length == 1)
            ? nameList[0]
            : ((colNo > 0 && colNo < nameList.length)
               ? nameList[colNo]
               : null);

    }

    // JDBC 4.x methods, not supported

    public boolean isWrapperFor(Class<?> iface)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSetMetaData.isWrapperFor");
    }

    public <T> T unwrap(Class<T> iface)
        throws SQLException
    {
        throw ErrorMsg.notSupported("ResultSetMetaData.unwrap");
    }
}
