/*
 * Holds one row of typed column values, with numeric values in a long array, all other values in
 * an object array, and a per-column state byte that says which slot is live. Setters write the
 * value and its state together. Getters switch on the state to convert between types, and throw an
 * SQLException with the conversion error code when the stored type cannot be read as the wanted
 * one. copyCol and copyContents move values between rows, and the stream methods write the three
 * arrays and read them back in the same order.
 */
package com.sap.sdb.msgServer.transientStorage.common;

import com.sap.sdb.msgServer.transientStorage.util.Console;
import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.io.IOException;
import java.sql.SQLException;

/**
 * The row every table row, key and result row builds on.
 * <p>
 * Numeric columns are kept in a long array, all other columns (binary, char,
 * double, object) in an object array; both are indexed by the column number,
 * 0 to the maximum column number. A state byte per column tells which value a
 * column holds (see ColumnType; 0 is the null value).</p>
 */
public class Row implements DatabaseRow {

    /**
     * Indexed by column number like both value arrays, but its length is the larger of the two, so
     * a column past the end of one value array can still have a state.
     */
    private byte[] m_colState;
    private long[] m_numericCols;
    private Object[] m_objectCols;

    /**
     * An empty row; readFromStream fills it.
     */
    public Row() {
        // Gives arrays of length 1 each, so only column 0 exists until readFromStream replaces
        // them.
        this(0, 0);
    }

    public Row(int maxNumericColNo, int maxObjectColNo) {
        // Example: maxNumericColNo 3 and maxObjectColNo 5 give a state array of 6, a numeric array
        // of 4 and an object array of 6, so setNumericCol on column 5 would throw
        // ArrayIndexOutOfBoundsException.
        m_colState = new byte[Math.max(maxNumericColNo, maxObjectColNo) + 1];
        m_numericCols = new long[maxNumericColNo + 1];
        m_objectCols = new Object[maxObjectColNo + 1];
    }

    /**
     * Copy of sourceRow; the objects in the columns are shared.
     */
    public Row(Row sourceRow) {
        copyContents(sourceRow);
    }

    public static Row createFromStream(DatabaseInputStream inStream) throws IOException {
        Row row = new Row();
        row.readFromStream(inStream);
        return row;
    }

    //******** NOT TYPE SPECIFIC ROUTINES********************************************

    public DatabaseRow getNewRowCopy() {
        return new Row(this);
    }

    public int getMaxColNo() {
        // Valid column numbers run from 0 to this value inclusive, following the state array
        // rather than the value arrays.
        return m_colState.length - 1;
    }

    public boolean isNull(int colNo) {
        return m_colState[colNo] == ColumnType.IS_NULL;
    }

    public byte getColumnState(int colNo) {
        return m_colState[colNo];
    }

    /**
     * The state of every column, indexed by the column number.
     */
    public byte[] getColumnTypeList() {
        // Returns the row's own array, so writing into it changes the column states of this row.
        return m_colState;
    }

    /**
     * Copies column rColNo of row r, as it is, into column colNo of this row.
     */
    public void copyCol(int colNo, DatabaseRow r, int rColNo) {
        // The cast throws ClassCastException if the source is some other DatabaseRow
        // implementation.
        Row source = (Row) r;
        byte state = source.m_colState[rColNo];
        if (state == ColumnType.IS_NUMERIC) {
            setNumericCol(colNo, source.m_numericCols[rColNo]);
        } else if (state == ColumnType.IS_NULL) {
            setNull(colNo);
        } else {
            // For binary, char, double and object states the reference and state are copied
            // unchanged, so a byte array ends up shared by both rows.
            m_objectCols[colNo] = source.m_objectCols[rColNo];
            m_colState[colNo] = state;
        }
    }

    /**
     * Copies column rColNo of row r into column colNo of this row, converted to type.
     */
    public void copyCol(int colNo, byte type, DatabaseRow r, int rColNo) throws SQLException {
        // Checking for null first means no getter is asked to convert a null value.
        if (r.isNull(rColNo)) {
            setNull(colNo);
            return;
        }
        switch (type) {
            case ColumnType.IS_BINARY:
                setBinaryCol(colNo, r.getBinaryCol(rColNo));
                break;
            case ColumnType.IS_CHAR:
                setCharCol(colNo, r.getCharCol(rColNo));
                break;
            case ColumnType.IS_DOUBLE:
                setDoubleCol(colNo, r.getDoubleCol(rColNo));
                break;
            case ColumnType.IS_NUMERIC:
                setNumericCol(colNo, r.getNumericCol(rColNo));
                break;
            default:
                // Covers IS_OBJECT and any other type byte, which are all stored as a plain
                // object.
                setObjectCol(colNo, r.getObjectCol(rColNo));
        }
    }

    public void copyContents(DatabaseRow sourceRow) {
        Row source = (Row) sourceRow;
        // clone makes new arrays sized like the source's, but the elements of the object array
        // stay shared.
        m_colState = source.m_colState.clone();
        m_numericCols = source.m_numericCols.clone();
        m_objectCols = source.m_objectCols.clone();
    }

    public void clear() {
        // Includes column 0. setNull skips the object slot for columns beyond the object array.
        for (int colNo = 0; colNo < m_colState.length; colNo++) {
            setNull(colNo);
        }
    }

    //******** TYPE SPECIFIC ROUTINES ************************************************

    public void setBinaryCol(int colNo, byte[] binary) {
        setObjectValue(colNo, binary, ColumnType.IS_BINARY);
    }

    public byte[] getBinaryCol(int colNo) throws SQLException {
        switch (m_colState[colNo]) {
            case ColumnType.IS_NULL:
                return null;
            case ColumnType.IS_BINARY:
                return (byte[]) m_objectCols[colNo];
            default:
                throw conversionError(colNo, ColumnType.IS_BINARY);
        }
    }

    public void setCharCol(int colNo, String myString) {
        setObjectValue(colNo, myString, ColumnType.IS_CHAR);
    }

    public String getCharCol(int colNo) throws SQLException {
        switch (m_colState[colNo]) {
            case ColumnType.IS_NULL:
                return null;
            case ColumnType.IS_NUMERIC:
                // Numeric values become their decimal text, e.g. 42 gives "42".
                return Long.toString(m_numericCols[colNo]);
            case ColumnType.IS_BINARY:
                throw conversionError(colNo, ColumnType.IS_CHAR);
            default:
                // Char, double and object values use toString, so a double 1.5 reads as "1.5".
                return m_objectCols[colNo].toString();
        }
    }

    public void setNumericCol(int colNo, long amount) {
        m_numericCols[colNo] = amount;
        m_colState[colNo] = ColumnType.IS_NUMERIC;
    }

    public long getNumericCol(int colNo) throws SQLException {
        switch (m_colState[colNo]) {
            case ColumnType.IS_NULL:
                // Null reads as 0, which callers can only tell apart from a stored 0 by calling
                // isNull.
                return 0;
            case ColumnType.IS_NUMERIC:
                return m_numericCols[colNo];
            case ColumnType.IS_DOUBLE:
                // longValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
                return ((Double) m_objectCols[colNo]).longValue();
            case ColumnType.IS_CHAR:
                try {
                    // trim lets surrounding blanks through, so " 12 " gives 12, while "1.5" fails
                    // to parse and becomes an SQLException.
                    return Long.parseLong(((String) m_objectCols[colNo]).trim());
                } catch (NumberFormatException ex) {
                    throw ErrorMsg.newSQLException(ex, ErrorMsg.RC_CONVERSION_ERROR);
                }
            default:
                throw conversionError(colNo, ColumnType.IS_NUMERIC);
        }
    }

    public void setDoubleCol(int colNo, double amount) {
        setObjectValue(colNo, new Double(amount), ColumnType.IS_DOUBLE);
    }

    public double getDoubleCol(int colNo) throws SQLException {
        switch (m_colState[colNo]) {
            case ColumnType.IS_DOUBLE:
                return ((Double) m_objectCols[colNo]).doubleValue();
            case ColumnType.IS_CHAR:
                try {
                    return Double.parseDouble(((String) m_objectCols[colNo]).trim());
                } catch (NumberFormatException ex) {
                    throw ErrorMsg.newSQLException(ex, ErrorMsg.RC_CONVERSION_ERROR);
                }
            default:
                // Null and numeric states land here through getNumericCol, so null gives 0.0 and
                // numeric 7 gives 7.0. Binary and object values fail there, and the error names
                // numeric as the wanted type.
                return getNumericCol(colNo);
        }
    }

    public void setObjectCol(int colNo, Object obj) {
        setObjectValue(colNo, obj, ColumnType.IS_OBJECT);
    }

    /**
     * A numeric column is returned as a Long.
     */
    public Object getObjectCol(int colNo) throws SQLException {
        if (m_colState[colNo] == ColumnType.IS_NUMERIC) {
            return new Long(m_numericCols[colNo]);
        }
        // The state array can be longer than the object array, so a column with no object slot
        // reads as null instead of throwing.
        return (colNo < m_objectCols.length) ? m_objectCols[colNo] : null;
    }

    public void setNull(int colNo) {
        // Needed because a column can exist in the state array without having an object slot.
        if (colNo < m_objectCols.length) {
            m_objectCols[colNo] = null;
        }
        m_colState[colNo] = ColumnType.IS_NULL;
    }

    /**
     * A null value sets the column to the null value.
     */
    private void setObjectValue(int colNo, Object value, byte state) {
        m_objectCols[colNo] = value;
        // Storing null also marks the column null, so isNull and the getters agree.
        m_colState[colNo] = (value == null) ? ColumnType.IS_NULL : state;
    }

    private SQLException conversionError(int colNo, byte wantedType) {
        return ErrorMsg.newSQLException("Column " + colNo + " of type "
                                        + ColumnType.getTypeName(m_colState[colNo])
                                        + " cannot be read as "
                                        + ColumnType.getTypeName(wantedType),
                                        ErrorMsg.RC_CONVERSION_ERROR);
    }

    //******** STREAM AND CONSOLE ****************************************************

    public void readFromStream(DatabaseInputStream inStream) throws IOException {
        // Replaces all three arrays with whatever lengths the stream holds, so the row's size
        // follows the writer, not the constructor.
        m_colState = inStream.readByteArray();
        m_numericCols = inStream.readLongArray();
        m_objectCols = inStream.readObjArray();
    }

    public void writeToStream(DatabaseOutputStream outStream) throws IOException {
        // The order of state bytes, then longs, then objects must match readFromStream.
        outStream.writeByteArray(m_colState);
        outStream.writeLongArray(m_numericCols);
        outStream.writeObjArray(m_objectCols);
    }

    public void printContents() {
        // Starts at 1, so column 0 is never printed.
        for (int colNo = 1; colNo < m_colState.length; colNo++) {
            String value;
            try {
                value = isNull(colNo) ? "NULL" : getCharCol(colNo);
            } catch (SQLException ex) {
                // Only a binary state makes getCharCol throw here, so the cast holds and the
                // length is printed instead, e.g. "binary[16]".
                value = "binary[" + ((byte[]) m_objectCols[colNo]).length + "]";
            }
            Console.println("      col" + colNo + " ("
                            + ColumnType.getTypeName(m_colState[colNo]) + "): " + value);
        }
    }
}
