/*
 * Stand-in for the row images the MinDB engine gives a Java trigger, which cannot be had here:
 * the project's triggerInterface.TriggerImageSet over the old and new rows of an H2 trigger.
 * Column types are reported in MinDB's kinds: CHAR, CLOB, BINARY, BLOB, NUMERIC, DOUBLE, else
 * JAVA_OBJECT.
 */
package com.sap.sdb.minDB;

import com.sap.sdb.msgServer.transientStorage.triggerInterface.TriggerImageSet;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Objects;

class MinDBImageSet implements TriggerImageSet
{
    private final String m_schema;
    private final String m_table;
    private final List<String> m_names;
    private final List<int[]> m_types;
    private final Object[] m_old;
    private final Object[] m_new;

    MinDBImageSet(String schema, String table, List<String> names, List<int[]> types, Object[] oldRow, Object[] newRow)
    {
        m_schema = schema;
        m_table = table;
        m_names = names;
        m_types = types;
        m_old = oldRow;
        m_new = newRow;
    }

    public int getColumnCount()
    {
        return m_names.size();
    }

    public int getColumnType(int columnIndex) throws SQLException
    {
        int[] type = m_types.get(index(columnIndex));
        switch (type[0])
        {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
                return Types.CHAR;
            case Types.CLOB: case Types.NCLOB:
                return Types.CLOB;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
                return Types.BINARY;
            case Types.BLOB:
                return Types.BLOB;
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
                return Types.NUMERIC;
            case Types.NUMERIC: case Types.DECIMAL:
                return type[1] > 0 ? Types.DOUBLE : Types.NUMERIC;
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
                return Types.DOUBLE;
            default:
                return Types.JAVA_OBJECT;
        }
    }

    public int findColumn(String columnName) throws SQLException
    {
        for (int i = 0; i < m_names.size(); i++)
            if (m_names.get(i).equalsIgnoreCase(columnName))
                return i + 1;
        throw new SQLException("no column " + columnName + " in " + m_schema + "." + m_table);
    }

    private int index(int columnIndex) throws SQLException
    {
        if (columnIndex < 1 || columnIndex > m_names.size())
            throw new SQLException("column index " + columnIndex + " out of range");
        return columnIndex - 1;
    }

    private Object value(Object[] row, int columnIndex) throws SQLException
    {
        int i = index(columnIndex);
        return row == null ? null : row[i];
    }

    private static String string(Object value) throws SQLException
    {
        if (value instanceof Clob)
            return ((Clob) value).getSubString(1, (int) ((Clob) value).length());
        return value == null ? null : value.toString();
    }

    private static byte[] bytes(Object value) throws SQLException
    {
        if (value instanceof Blob)
            return ((Blob) value).getBytes(1, (int) ((Blob) value).length());
        return (byte[]) value;
    }

    public boolean isNewNull(int columnIndex) throws SQLException
    {
        return value(m_new, columnIndex) == null;
    }

    public byte[] getNewBytes(int columnIndex) throws SQLException
    {
        return bytes(value(m_new, columnIndex));
    }

    public double getNewDouble(int columnIndex) throws SQLException
    {
        return ((Number) value(m_new, columnIndex)).doubleValue();
    }

    public long getNewLong(int columnIndex) throws SQLException
    {
        return ((Number) value(m_new, columnIndex)).longValue();
    }

    public Object getNewObject(int columnIndex) throws SQLException
    {
        return value(m_new, columnIndex);
    }

    public String getNewString(int columnIndex) throws SQLException
    {
        return string(value(m_new, columnIndex));
    }

    public boolean isOldNull(int columnIndex) throws SQLException
    {
        return value(m_old, columnIndex) == null;
    }

    public byte[] getOldBytes(int columnIndex) throws SQLException
    {
        return bytes(value(m_old, columnIndex));
    }

    public double getOldDouble(int columnIndex) throws SQLException
    {
        return ((Number) value(m_old, columnIndex)).doubleValue();
    }

    public long getOldLong(int columnIndex) throws SQLException
    {
        return ((Number) value(m_old, columnIndex)).longValue();
    }

    public Object getOldObject(int columnIndex) throws SQLException
    {
        return value(m_old, columnIndex);
    }

    public String getOldString(int columnIndex) throws SQLException
    {
        return string(value(m_old, columnIndex));
    }

    public boolean isUpdated(int columnIndex) throws SQLException
    {
        return !Objects.deepEquals(value(m_old, columnIndex), value(m_new, columnIndex));
    }

    public String getColumnName(int columnIndex) throws SQLException
    {
        return m_names.get(index(columnIndex));
    }

    public String getSchemaName()
    {
        return m_schema;
    }

    public String getTableName()
    {
        return m_table;
    }

    public boolean isInsert()
    {
        return m_old == null;
    }

    public boolean isDelete()
    {
        return m_new == null;
    }
}
