/*
 * Names a table by owner and identifier, and at construction builds the quoted SQL forms of both.
 * The quote character follows the database type that ConnectionPool reports: a backtick for MySQL,
 * and otherwise a double quote. Ordering and equality compare the raw, unquoted owner and then the
 * identifier.
 */
package com.sap.sdb.syncMan.util;

/**
  * Identifies an SQL-table in a database.
 */

public class TableName implements Comparable{

    private String m_owner;
    private String m_identifier;
    private String m_SQLIdentifier;
    private String m_SQLOwner;
    private String m_SQLTableName;
    private static final char SQL_QUOTATION_MARKS_MAXDB = 34;
    private static final char SQL_QUOTATION_MARKS_MYSQL = 96;
    private static final char SQL_NAME_SEPARATOR = 46;

    public TableName(String owner, String identifier) {
        m_owner = owner;
        m_identifier = identifier;
        char quotMark = SQL_QUOTATION_MARKS_MAXDB;
        // The quote character is fixed when the object is built, so a later change in the reported
        // database type does not affect it.
        if(ConnectionPool.isMaxDB() || ConnectionPool.isMinDB())
            quotMark = SQL_QUOTATION_MARKS_MAXDB;
        else if(ConnectionPool.isMySQL())
            quotMark = SQL_QUOTATION_MARKS_MYSQL;
        // A null or empty part becomes "", so a table with no owner gets no owner and no dot. For
        // example, on MaxDB the owner SCOTT and identifier EMP give "SCOTT"."EMP", and no owner
        // gives "EMP".
        m_SQLIdentifier = m_identifier == null || m_identifier.length() == 0 ? "" : (new StringBuffer()).append(quotMark).append(m_identifier).append(quotMark).toString();
        m_SQLOwner = m_owner == null || m_owner.length() == 0 ? "" : (new StringBuffer()).append(quotMark).append(m_owner).append(quotMark).toString();
        m_SQLTableName = (new StringBuffer()).append(m_SQLOwner.length() <= 0 ? "" : (new StringBuffer()).append(m_SQLOwner).append('.').toString()).append(m_SQLIdentifier).toString();
    }

    public int compareTo(Object o) {
        TableName other = (TableName)o;
        // Both owners and identifiers must be non-null, or String.compareTo throws a
        // NullPointerException.
        int result = m_owner.compareTo(other.m_owner);
        return result != 0 ? result : m_identifier.compareTo(other.m_identifier);
    }

    public boolean equals(Object o) {
        TableName other = (TableName)o;
        return m_owner.equals(other.m_owner) && m_identifier.equals(other.m_identifier);
    }

    public String getIdentifier() {
        return m_identifier;
    }

    public String getOwner() {
        return m_owner;
    }

    public String getSQLIdentifier() {
        return m_SQLIdentifier;
    }

    public String getSQLTableName() {
        return m_SQLTableName;
    }

    /**
     * The hash uses only the identifier, which agrees with equals, since equal names always share
     * an identifier.
     */
    public int hashCode() {
        return m_identifier.hashCode();
    }
}
