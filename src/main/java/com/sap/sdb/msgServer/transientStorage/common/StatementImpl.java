/*
 * Runs SQL strings by preparing each one on the owning connection, keeping only the most recent
 * PreparedStatement. Every execute variant closes the previous prepared statement before preparing
 * the next, and getResultSet and getUpdateCount report on whichever statement ran last.
 */
package com.sap.sdb.msgServer.transientStorage.common;

import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StatementImpl extends StatementDummy {
  private int              m_maxRows = 0;
  private AnyConnectionImpl  m_connection;
  private PreparedStatement m_prepStmt;
  
  public void close() throws SQLException {
    if (m_prepStmt != null) m_prepStmt.close();
  }
  
  public boolean execute(String sql) throws SQLException {
    if (m_prepStmt != null) m_prepStmt.close();
    m_prepStmt = m_connection.prepareStatement(sql);
    return m_prepStmt.execute();
  }
  
  public ResultSet executeQuery(String sql) throws SQLException {
    if (m_prepStmt != null) m_prepStmt.close();
    m_prepStmt = m_connection.prepareStatement(sql);
    // A limit of 0 or less leaves the prepared statement's default; only executeQuery applies the
    // limit.
    if (m_maxRows > 0) m_prepStmt.setMaxRows(m_maxRows);
    return m_prepStmt.executeQuery();
  }

  public int executeUpdate(String sql) throws SQLException {
    if (m_prepStmt != null) m_prepStmt.close();
    m_prepStmt = m_connection.prepareStatement(sql);
    return m_prepStmt.executeUpdate();
  }
  
  public Connection getConnection() throws SQLException {
    return m_connection;
  }

  public ResultSet getResultSet() throws SQLException {
    // Nothing has been executed yet, so there is no statement to ask for a result set.
    if (m_prepStmt == null){
      throw ErrorMsg.newSQLException(
            "Result set is undefined", ErrorMsg.RC_UNKNOWN_OBJECT);
    }
    return m_prepStmt.getResultSet();
  }
  
  public int getUpdateCount() throws SQLException{
    // Reports 0 rather than failing when no statement has run.
    return m_prepStmt == null ? 0 : m_prepStmt.getUpdateCount();
  }
    
  public void setMaxRows(int rows){
    m_maxRows = rows;
  }
  
  public StatementImpl(AnyConnectionImpl connection){
    m_maxRows   = 0;
    m_connection  = connection;
    m_prepStmt    = null;
  }
  
}
