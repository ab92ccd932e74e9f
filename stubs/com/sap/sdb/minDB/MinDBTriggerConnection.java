/*
 * Stand-in for the connection the MinDB engine gives a Java trigger, which cannot be had here:
 * the project's triggerInterface.TriggerConnection over the H2 session that fires the trigger.
 * It also gives each H2 transaction the MinDB transaction id (the SQL word TRANSACTION).
 */
package com.sap.sdb.minDB;

import com.sap.sdb.msgServer.transientStorage.triggerInterface.TriggerConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Map;
import java.util.WeakHashMap;

public class MinDBTriggerConnection implements TriggerConnection
{
    private static final Map<Object, Long> s_transactions = new WeakHashMap<>();

    private final Connection m_h2;
    private final Connection m_connection;
    private final String m_username;

    MinDBTriggerConnection(Connection h2) throws SQLException
    {
        m_h2 = h2;
        m_connection = MinDBSql.wrap(h2, Connection.class);
        m_username = h2.getMetaData().getUserName();
    }

    /** The id of the session's current transaction, drawn once per transaction. */
    static long transactionId(Connection h2) throws SQLException
    {
        Object transaction = ((org.h2.engine.SessionLocal) h2.unwrap(org.h2.jdbc.JdbcConnection.class).getSession()).getTransaction();
        synchronized (s_transactions)
        {
            Long id = s_transactions.get(transaction);
            if (id == null)
            {
                try (Statement stmt = h2.createStatement())
                {
                    ResultSet rs = stmt.executeQuery("SELECT NEXT VALUE FOR PUBLIC.MINDB_TRANSACTION_SEQ");
                    rs.next();
                    id = rs.getLong(1);
                }
                s_transactions.put(transaction, id);
            }
            return id;
        }
    }

    /** The SQL function PUBLIC.MINDB_TRANSACTION(): the transaction id as the triggers store it. */
    public static byte[] transaction(Connection h2) throws SQLException
    {
        return Long.toString(transactionId(h2)).getBytes();
    }

    public Statement createStatement() throws SQLException
    {
        return m_connection.createStatement();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return m_connection.prepareStatement(sql);
    }

    public DatabaseMetaData getMetaData() throws SQLException
    {
        return m_h2.getMetaData();
    }

    public long getSequenceNextval(String schemaName, String sequenceName) throws SQLException
    {
        try (Statement stmt = m_h2.createStatement())
        {
            ResultSet rs = stmt.executeQuery("SELECT NEXT VALUE FOR " + MinDBSql.quote(schemaName) + "." + MinDBSql.quote(sequenceName));
            rs.next();
            return rs.getLong(1);
        }
    }

    public long getTransactionID()
    {
        try
        {
            return transactionId(m_h2);
        }
        catch (SQLException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    public String getUsername()
    {
        return m_username;
    }

    public boolean isVerboseTrigger()
    {
        return false;
    }

    public void println(String text)
    {
        System.out.println(text);
    }

    public void printStackTrace(Exception ex)
    {
        ex.printStackTrace();
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        m_h2.releaseSavepoint(savepoint);
    }

    public void rollback(Savepoint savepoint) throws SQLException
    {
        m_h2.rollback(savepoint);
    }

    public Savepoint setSavepoint() throws SQLException
    {
        return m_h2.setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException
    {
        return m_h2.setSavepoint(name);
    }
}
