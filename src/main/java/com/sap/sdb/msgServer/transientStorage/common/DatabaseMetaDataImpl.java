/*
 * Answers JDBC DatabaseMetaData queries from the AnyConnectionImpl given at construction and
 * inherits every other metadata method from DatabaseMetaDataDummy. Name and version queries go to
 * the connection's driver object, while the URL, user name and batch support come from the
 * connection itself.
 */
package com.sap.sdb.msgServer.transientStorage.common;

import java.sql.Connection;

public abstract class DatabaseMetaDataImpl
    extends DatabaseMetaDataDummy {

    /**
     * This field is set only in the constructor. If it is null, every getter that dereferences it
     * throws NullPointerException, and getConnection returns null.
     */
    private AnyConnectionImpl    m_ownConnection;

    public DatabaseMetaDataImpl(AnyConnectionImpl con) {
        m_ownConnection = con;
    }

    public Connection getConnection() {
        return m_ownConnection;
    }

    /**
     * The database, driver and JDBC major versions all come from the same getMajorVersion call, so
     * the three always agree. The minor-version getters follow the same pattern with
     * getMinorVersion.
     */
    public int getDatabaseMajorVersion() {
        return m_ownConnection.getDriver().getMajorVersion();
    }

    public int getDatabaseMinorVersion() {
        return m_ownConnection.getDriver().getMinorVersion();
    }

    public String getDatabaseProductName() {
        return m_ownConnection.getDriver().getProductName();
    }

    public String getDatabaseProductVersion() {
        return m_ownConnection.getDriver().getProductVersion();
    }

    /**
     * Reports TRANSACTION_NONE whatever the connection's state.
     */
    public int getDefaultTransactionIsolation() {
        return Connection.TRANSACTION_NONE;
    }

    public int getDriverMajorVersion() {
        return m_ownConnection.getDriver().getMajorVersion();
    }

    public int getDriverMinorVersion() {
        return m_ownConnection.getDriver().getMinorVersion();
    }

    public String getDriverName() {
        return m_ownConnection.getDriver().getDriverName();
    }

    public String getDriverVersion() {
        return m_ownConnection.getDriver().getDriverVersion();
    }

    public int getJDBCMajorVersion() {
        return m_ownConnection.getDriver().getMajorVersion();
    }

    public int getJDBCMinorVersion() {
        return m_ownConnection.getDriver().getMinorVersion();
    }

    public String getURL() {
        return m_ownConnection.getURL();
    }

    public String getUserName() {
        return m_ownConnection.getUsername();
    }

    public boolean supportsBatchUpdates() {
        return m_ownConnection.supportsBatchUpdates();
    }
}
