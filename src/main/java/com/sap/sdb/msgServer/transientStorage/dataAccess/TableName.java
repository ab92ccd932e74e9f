package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.common.DatabaseInputStream;
import com.sap.sdb.msgServer.transientStorage.common.DatabaseOutputStream;
import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Represents a table name (schema name + table identifier)
 */
public class TableName implements Comparable {

    /**
     * The schema name
     */
    private String m_schema;

    /**
     * The table identifier
     */
    private String m_identifier;

    /**
     * The quotation marks character used in SQL for quoted identifiers
     */
    private final static char SQL_QUOTATION_MARKS = '"';

    /**
     * The SQL name separator
     */
    private final static char SQL_NAME_SEPARATOR = '.';

    /**
     * Constructor
     * @param schema
     *            The schema of the table
     * @param identifier
     *            The table identifier
     */
    public TableName(String schema, String identifier) {
        // Neither part is checked for null, while compareTo, equals, hashCode and writeToStream
        // dereference or write both.
        m_schema = schema;
        m_identifier = identifier;
    }

    //Inherited from interface Comparable
    public int compareTo(Object o) {
        // Any object that is not a TableName makes the cast throw ClassCastException.
        TableName other = (TableName) o;
        int result = m_schema.compareTo(other.m_schema);
        // Names order by schema first, then identifier: ("A", "Z") sorts before ("B", "A").
        return result != 0 ? result : m_identifier.compareTo(other.m_identifier);
    }

    /**
     * Create an instance of TableName by reading from input stream.
     * @param inStream
     *            {@link DatabaseInputStream} to create the TableName from
     * @return the {@link TableName} created
     * @throws IOException
     */
    static TableName createFromStream(DatabaseInputStream inStream) throws IOException {
        // Reads the schema first and then the identifier; writeToStream must write in the same
        // order.
        return new TableName(inStream.readString(), inStream.readString());
    }

    //Inherited from Object
    public boolean equals(Object o) {
        TableName other = (TableName) o;
        return m_schema.equals(other.m_schema) && m_identifier.equals(other.m_identifier);
    }


    /**
     * Get the table identifier
     * @return the table identifier component of the name
     */
    public String getIdentifier() {
        return m_identifier;
    }

    /**
     * Get the schema name
     * @return the schema name
     */
    public String getSchema() {
        return m_schema;
    }

    /**
     * Get the SQL table indentifier
     * @return The SQL table identifier as a string
     */
    public String getSQLIdentifier() {
        // For identifier T1 this returns "T1" in double quotes.
        return new StringBuffer().append(SQL_QUOTATION_MARKS).append(m_identifier).append(SQL_QUOTATION_MARKS).toString();
    }

    /**
     * Get the SQL representation of the table name
     * @return The table name as a string, built with the schema, '.' and the
     *         table identifier.
     */
    public String getSQLTableName() {
        // For schema S and identifier T this gives "S"."T", with each part quoted on its own.
        return new StringBuffer().append(SQL_QUOTATION_MARKS).append(m_schema).append(SQL_QUOTATION_MARKS).append(SQL_NAME_SEPARATOR).append(getSQLIdentifier())
                .toString();
    }

    //Inherited from Object
    public int hashCode() {
        // Hashing only the identifier stays consistent with equals, because equal names have equal
        // identifiers. Names that differ only in schema share a hash.
        return m_identifier.hashCode();
    }

    /**
     * Returns an exception saying that an attempt is made to create a duplicate
     * object - typically a table or a column.
     * @return The exception.
     */
    public SQLException getDuplicateException(String nameObject) {
        // For a column this reads "Duplicate column name S.T", with error code -6000.
        return ErrorMsg.newSQLException(new StringBuffer().append("Duplicate ").append(nameObject).append(" name ").append(toString()).toString(),
                ErrorMsg.RC_DUPLICATE_TABLE_NAME);
    }

    /**
     * Equivalent to getNotFoundException("table")
     * 
     * @return The exception
     */
    public SQLException getNotFoundException() {
        return getNotFoundException("table");
    }

    /**
     * Returns an exception saying that an operation is attempted on a
     * non-existent object.
     * 
     * @return The exception.
     */
    public SQLException getNotFoundException(String nameObject) {
        // Uses -4004, the same code getTable reports for a missing identifier.
        return ErrorMsg.newSQLException(new StringBuffer().append("Unknown ").append(nameObject).append(" name ").append(toString()).toString(),
                ErrorMsg.RC_UNKNOWN_TABLE_NAME);
    }

    //inherited from Object
    public String toString() {
        // Unquoted form, e.g. S.T, used in the error messages.
        return new StringBuffer().append(m_schema).append('.').append(m_identifier).toString();
    }

    /**
     * Writes the TableName to an output stream
     * @param outStream
     *            The stream to which the TableName should be written
     * @throws IOException
     *             if problems occur during writing to <b>outStream</b>
     */
    void writeToStream(DatabaseOutputStream outStream) throws IOException {
        // Order must match createFromStream: schema, then identifier.
        outStream.writeString(m_schema);
        outStream.writeString(m_identifier);
    }
}
