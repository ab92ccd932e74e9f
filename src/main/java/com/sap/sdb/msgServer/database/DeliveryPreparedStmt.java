/*
 * Wraps a JDBC PreparedStatement for one UserConnection and delivery mode, counting every
 * execution in that connection's access statistics. Batching depends on the database type: for
 * DATABASE_MAXDB rows are collected with JDBC addBatch, while for any other type each addBatch
 * runs the update at once and adds up its row count. executeBatchGetRowCount ends either kind of
 * batch and returns the total in the same way, so callers can treat both types alike.
 */
package com.sap.sdb.msgServer.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DeliveryPreparedStmt
{ 
    private int m_databaseType;

    /**
     * Passed to incrAccessCount on every execution so the statistics are kept per delivery mode.
     */
    private int m_deliveryMode;

    /**
     * Counts addBatch calls since the last executeBatchGetRowCount, whatever the database type.
     */
    private int m_addBatchCounter;

    private int m_rowCountInsteadOfAddBatch;// databases other than MaxDB execute the update at once in addBatch;
                                            //this sums the number of rows updated yet

    private boolean m_batchAlreadyExecuted;
    
    private UserConnection m_connection;
  
    private PreparedStatement m_statement;

    // only UserConnection should create objects
    DeliveryPreparedStmt(UserConnection dbConnection, int modeDelivery, int dbType,
            PreparedStatement stmt)
    {
        // Package-private so that only classes in this package, such as UserConnection, create
        // these wrappers.
        m_connection = dbConnection;
        m_deliveryMode = modeDelivery;
        m_databaseType = dbType;
        m_statement = stmt;
        m_batchAlreadyExecuted = false;
        m_addBatchCounter = 0;
        m_rowCountInsteadOfAddBatch = 0;
    }

    /**
     * The access count rises on every call for both database types, because for other types each
     * call already is a full update; e.g. three calls that each change one row leave a pending
     * total of 3.
     */
    public void addBatch() throws SQLException
    {
        m_addBatchCounter++;
        // local statistics
        m_connection.incrAccessCount(m_deliveryMode);
        if (m_databaseType == DBConnectionPool.DATABASE_MAXDB)
        {
            m_statement.addBatch();
        }
        else
        {
            m_rowCountInsteadOfAddBatch += m_statement.executeUpdate();
            m_batchAlreadyExecuted = true;
        }
        
    }
    
    public boolean execute() throws SQLException{
        m_connection.incrAccessCount(m_deliveryMode);
        return m_statement.execute();
    }
    
    /**
     * The addBatch counter is reset before anything runs, so it is 0 afterwards even if
     * executeBatch throws.
     */
    public int executeBatchGetRowCount() throws SQLException
    {   
        //there is no longer a batch
        m_addBatchCounter = 0;
        
        // local statistics
        m_connection.incrAccessCount(m_deliveryMode);

        int count = 0;
        // For databases other than DATABASE_MAXDB the updates already ran in addBatch; the stored
        // total is returned and reset without calling executeBatch.
        if (m_batchAlreadyExecuted)
        {
            count = m_rowCountInsteadOfAddBatch;
            m_rowCountInsteadOfAddBatch = 0;
            m_batchAlreadyExecuted = false;
            return count;
        }
        // Positive and zero counts are summed, other negative codes are skipped, and a single
        // SUCCESS_NO_INFO makes the whole result SUCCESS_NO_INFO, e.g. [1, 1, SUCCESS_NO_INFO]
        // returns SUCCESS_NO_INFO and not 2.
        int[] updCountList = m_statement.executeBatch();
        for (int i = 0; i < updCountList.length; i++)
        {
            /*-2 means that not the number of updates could be determined*/
            if (updCountList[i] == Statement.SUCCESS_NO_INFO)
            {
                count = Statement.SUCCESS_NO_INFO;
                break;
            }
            else
            {
                if (updCountList[i] >= 0)
                    count += updCountList[i];
            }
        }
        return count;
    }

    public int executeUpdate() throws SQLException
    {
        // local statistics
        m_connection.incrAccessCount(m_deliveryMode);
        return m_statement.executeUpdate();
    }

    public DeliveryResultSet executeQuery() throws SQLException
    {
        // local statistics
        m_connection.incrAccessCount(m_deliveryMode);
        ResultSet result = m_statement.executeQuery();
        // The result set is wrapped with the same connection and mode.
        return new DeliveryResultSet(m_connection, m_deliveryMode,
                result);
    }
    
    public int getAddBatchCount(){
        return m_addBatchCounter;
            }
    
    /**
     * Booleans are stored as the integers 1 and 0 through setInt, not with setBoolean.
     */
    public void setBoolean(int parameterIndex, boolean x) throws SQLException
    {
        int xValue = (x ? 1 : 0);
        m_statement.setInt(parameterIndex, xValue);
    }

    public void setByte(int parameterIndex, byte x) throws SQLException
    {
        m_statement.setByte(parameterIndex, x);
    }
    
    public void setBytes(int parameterIndex, byte[] x) throws SQLException
    {
        m_statement.setBytes(parameterIndex, x);
    }
    
    public void setDouble(int parameterIndex, double x) throws SQLException
    {
        m_statement.setDouble(parameterIndex, x);
    }

    public void setFloat(int parameterIndex, float x) throws SQLException
    {
        m_statement.setFloat(parameterIndex, x);
    }
    
    public void setInt(int parameterIndex, int x) throws SQLException
    {
        m_statement.setInt(parameterIndex, x);
    }
    
    public void setLong(int parameterIndex, long x) throws SQLException
    {
        m_statement.setLong(parameterIndex, x);
    }
    
    public void setNull(int parameterIndex, int sqlType) throws SQLException
    {
        m_statement.setNull(parameterIndex, sqlType);
    }
    
    public void setObject(int parameterIndex, Object x) throws SQLException
    {
        m_statement.setObject(parameterIndex, x);
    }
    
    public void setShort(int parameterIndex, short x) throws SQLException
    {
        m_statement.setShort(parameterIndex, x);
    }
    
    public void setString(int parameterIndex, String x) throws SQLException
    {
        m_statement.setString(parameterIndex, x);
    }
    
    /**
     * Passed straight to the wrapped statement, so it limits later executeQuery results.
     */
    public void setMaxRows(int maxrows) throws SQLException
    {
        m_statement.setMaxRows(maxrows);
    }
    
}
