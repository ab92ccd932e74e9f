package com.sap.sdb.msgServer.transientStorage.triggerInterface;

import java.sql.SQLException;

public interface TriggerImageSet
{
    /**
    * Returns the number of columns in this <code>ImageSet</code> object.
    *
    * @return  the number of columns
    */
    public int getColumnCount();

    /**
    * Gets the type of the column at the given ordinal position.
    *  For data types see <code>java.sql.Types</code>
    *
    * @param  columnIndex
    *            the first column is 1, the second is 2, ...
    * @return the column's type
    * @throws SQLException
    *                paramter is out of range (1 ... ColumnCount).
    **/
    public int getColumnType(int columnIndex) throws SQLException;

    
    /**
    * Gets the column position of a column with the given name.
    *
    * @param columnName the name of the column to get the position for.
    *        Names are case-insensitive.
    *
    * @return  the index of the column
    * @throws SQLException
    *                paramter is out of range (1 ... ColumnCount).
    */
    public int findColumn(String columnName) throws SQLException;

    /**
    * Indicates whether the column at the given index is set to SQL NULL.
    *
    * @param  columnIndex
    *            the first column is 1, the second is 2, ...
    *
    * @return  <code>true</code> if the column's value is SQL NULL
    *            otherwise <code>false</code>
    * @throws SQLException
    *                paramter is out of range (1 ... ColumnCount).
    */
    public boolean isNewNull(int columnIndex) throws SQLException;

    /**
    * Gets the bytes of the column at the given index.
    *
    * @param  columnIndex
    *            the first column is 1, the second is 2, ...
    *
    * @return  the values later inserted/committed in the column
    * @throws SQLException
    *                paramter is out of range (1 ... ColumnCount), or this column is SQL NULL,
    *                or the column is not of class Types.BINARY, Types.VARBINARY or Types.LONGVARBINARY
    */
    public byte[] getNewBytes(int columnIndex) throws SQLException;

    /**
    * Gets the <code>double</code> of the column at the given index.
    *
    * @param  columnIndex
    *            the first column is 1, the second is 2, ...
    *
    * @return  the values later inserted/committed in the column
    * @throws SQLException
    *                paramter is out of range (1 ... ColumnCount), or this column is SQL NULL,
    *                or the column is not of class Types.DOUBLE
    */
    public double getNewDouble(int columnIndex) throws SQLException;

    /**
    * Gets the <code>long</code> of the column at the given index.
    *
    * @param  columnIndex
    *            the first column is 1, the second is 2, ...
    *
    * @return  the values later inserted/committed in the column
    * @throws SQLException
    *                paramter is out of range (1 ... ColumnCount), or this column is SQL NULL,
    *                or the column is not of class Types.INTEGER, Types.BIGINT
    */
    public long getNewLong(int columnIndex) throws SQLException;

    /**
    * Gets the <code>Object</code> of the column at the given index.
    *
    * @param  columnIndex
    *            the first column is 1, the second is 2, ...
    *
    * @return  the values later inserted/committed in the column
    * @throws SQLException
    *                paramter is out of range (1 ... ColumnCount)
    */
    public Object getNewObject(int columnIndex) throws SQLException;

    /**
    * Gets the String of the column at the given index.
    *
    * @param  columnIndex
    *            the first column is 1, the second is 2, ...
    *
    * @return  the char values later inserted/committed in the column
    * @throws SQLException
    *                paramter is out of range (1 ... ColumnCount), or this column is SQL NULL,
    *                or the column is not of class Types.CHAR, Types.VARCHAR or Types.LONGVARCHAR
    */
    public String getNewString(int columnIndex) throws SQLException;

    /**
    * Indicates whether the column at the given index is set to SQL NULL.
    *
    * @param  columnIndex
    *            the first column is 1, the second is 2, ...
    *
    * @return  <code>true</code> if the column's value was SQL NULL before,
    *            otherwise <code>false</code>
    * @throws SQLException
    *                paramter is out of range (1 ... ColumnCount).
    */
    public boolean isOldNull(int columnIndex) throws SQLException;

    /**
    * Gets the bytes of the column at the given index.
    *
    * @param  columnIndex
    *            the first column is 1, the second is 2, ...
    *
    * @return  the value of the column before this transaction started
    * @throws SQLException
    *                paramter is out of range (1 ... ColumnCount), or this column is SQL NULL,
    *                or the column is not of class Types.BINARY, Types.VARBINARY or Types.LONGVARBINARY
    */
    public byte[] getOldBytes(int columnIndex) throws SQLException;

    /**
    * Gets the <code>double</code> of the column at the given index.
    *
    * @param  columnIndex
    *            the first column is 1, the second is 2, ...
    *
    * @return  the value of the column before this transaction started
    * @throws SQLException
    *                paramter is out of range (1 ... ColumnCount), or this column is SQL NULL,
    *                or the column is not of class Types.DOUBLE
    */
    public double getOldDouble(int columnIndex) throws SQLException;

    /**
    * Gets the <code>long</code> of the column at the given index.
    *
    * @param  columnIndex
    *            the first column is 1, the second is 2, ...
    *
    * @return  the value of the column before this transaction started
    * @throws SQLException
    *                paramter is out of range (1 ... ColumnCount), or this column is SQL NULL,
    *                or the column is not of class Types.INTEGER, Types.BIGINT
    */
    public long getOldLong(int columnIndex) throws SQLException;

    /**
    * Gets the <code>Object</code> of the column at the given index.
    *
    * @param  columnIndex
    *            the first column is 1, the second is 2, ...
    *
    * @return  the object, the column had before this transaction started
    * @throws SQLException
    *                paramter is out of range (1 ... ColumnCount)
    */
    public Object getOldObject(int columnIndex) throws SQLException;

    /**
    * Gets the String of the column at the given index.
    *
    * @param  columnIndex
    *            the first column is 1, the second is 2, ...
    *
    * @return  the char values the column had before this transaction started
    * @throws SQLException
    *                paramter is out of range (1 ... ColumnCount), or this column is SQL NULL,
    *                or the column is not of class Types.CHAR, Types.VARCHAR or Types.LONGVARCHAR
    */
    public String getOldString(int columnIndex) throws SQLException;

    /**
    * Returns whether the column at the given index is updated.
    *
    * @param  columnIndex
    *            the first column is 1, the second is 2, ...
    *
    * @return  <code>true</code> if the value has changed
    */
    public boolean isUpdated(int columnIndex) throws SQLException;

    /**
    * Gets the name of the column at the given index.
    *
    * @param  columnIndex
    *            the first column is 1, the second is 2, ...
    *
    * @return  the name of the column
    */
    public String getColumnName(int columnIndex) throws SQLException;

    /**
    * Gets the name of the schema in which the table resides which is
    * affected by this event.
    *
    * @return  the name of the schema
    */
    public String getSchemaName();

    /**
    * Returns the name of the table affected by this event invoking this
    * trigger. Note: this is not necessarily the same table as specified in the
    * CREATE TRIGGER command.
    *
    * @return  the name of the table
    */
    public String getTableName();

    /**
    * Returns <code>true</code> if the event is an INSERT.
    */
    public boolean isInsert();

    /**
    * Returns <code>true</code> if the event is an DELETE.
    */
    public boolean isDelete();
}
