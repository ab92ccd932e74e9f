/*
 * Tracks one connection's transaction over an in-memory store: changes are recorded as
 * before-image log entries, commit keeps them by garbage-collecting that log, and rollback undoes
 * them. Savepoints are themselves log entries, so a partial rollback undoes everything logged
 * after the savepoint. Row lock collisions are recorded by setCollision and then resolved by
 * waitIfCollided, which waits on the holding Transaction's monitor for up to the timeout.
 */
package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.common.AnyConnectionImpl;
import com.sap.sdb.msgServer.transientStorage.common.AnyDriverImpl;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.ConnectionHandle;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseLogentry;
import com.sap.sdb.msgServer.transientStorage.util.Console;
import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;

public class ConnectionImpl extends AnyConnectionImpl implements ConnectionHandle{

  private boolean       m_autoCommit;
  private boolean       m_connectionClosed;
  private boolean       m_isWaiting;
  private boolean       m_verboseLock;
  private int           m_isolationLevel;
  private int           m_timeout;
  private int           m_transListIndex;
  private int           m_savepointID;
  private long          m_waitCount;
  private Transaction   m_collisionWait;
  private TableRow      m_collisionRow;
  private HashMap       m_savepointMap;
  private LogentryList  m_beforeImageLog;  
  
  public void close() throws SQLException {
    // A second close does nothing.
    if (m_connectionClosed) return;
    // Rolls back before marking the connection closed, because rollback throws once the closed
    // flag is set.
    rollback();
    m_connectionClosed = true;
    m_collisionRow     = null;
    m_collisionWait    = null;
    super.close();
  }

  public void commit() {
    // Unlike rollback, commit on a closed connection returns silently instead of throwing.
    if (m_connectionClosed) return;
    // transaction is finished
    m_savepointMap = null;
    m_beforeImageLog.collectGarbageAndClear();
    // An index of -1 means no TransList entry is held, so there is nothing to close.
    if (m_transListIndex != -1){
      TransList.closeTrans(m_transListIndex);
      m_transListIndex = -1;
    }
  }

  public boolean getAutoCommit() {return m_autoCommit;}
  
  public int getTransactionIsolation() {
    return m_isolationLevel;
  }

  public boolean isClosed(){return m_connectionClosed;}
  
  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    checkConnection();
    checkSavepoint(savepoint);
    // Only drops the savepoint from the lookup map; its log entry stays in the before-image log.
    m_savepointMap.remove(savepoint);
  }
  
  public void rollback() throws SQLException{
    checkConnection();
    m_savepointMap = null;
    m_beforeImageLog.rollbackAndClear();                                   // rollback all actions (before image)
    if (m_transListIndex != -1){
      TransList.closeTrans(m_transListIndex);
      m_transListIndex = -1;
    }
  }
    
  public void rollback(Savepoint savepoint) throws SQLException {
    checkConnection();
    checkSavepoint(savepoint);
    // The savepoint object is the log entry that was added in setSavepoint, so the log is rolled
    // back to that point.
    m_beforeImageLog.partialRollback((DatabaseLogentry)savepoint);         // roll back to the savepoint
  }
  
  public void setAutoCommit(boolean autoCommit) {
    m_autoCommit = autoCommit;
  }

  public Savepoint setSavepoint() throws SQLException {
    return setSavepoint(null);
  }
  
  public Savepoint setSavepoint(String name) throws SQLException {
    checkConnection();
    if (m_savepointMap == null) {
      m_savepointMap = new HashMap();
    }
    // IDs count up from 1 and wrap back to 1 after Integer.MAX_VALUE, so they never go negative.
    if (m_savepointID < Integer.MAX_VALUE){
      ++m_savepointID;
    }
    else{
      m_savepointID = 1;
    }
    SavepointImpl savepoint = new SavepointImpl(m_savepointID, name);
    // The map is used only as a set of the savepoints that are currently valid, so every value is
    // null.
    m_savepointMap.put(savepoint, null);
    // Logging the savepoint lets partialRollback find where to stop.
    addLogentry(savepoint);
    return savepoint;
  }
  
  public void setTransactionIsolation(int level) throws SQLException {
    m_isolationLevel = level; 
  }


  public ConnectionImpl(AnyDriverImpl driver, String url, String username){  
    super(driver, url, username);
    m_autoCommit       = true;
    m_connectionClosed = false;
    m_isWaiting        = false;
    m_verboseLock      = false;
    m_isolationLevel   = Connection.TRANSACTION_NONE;
    // The timeout is kept in milliseconds, so this default is 180 seconds.
    m_timeout          = 180000;
    m_transListIndex   = -1;
    m_savepointID      = 0;
    m_waitCount        = 0;
    m_collisionWait    = null;
    m_collisionRow     = null;
    m_savepointMap     = null;
    m_beforeImageLog   = new LogentryList();
  }

  void addLogentry(Logentry entry){
    m_beforeImageLog.addLogentry(entry);
  }
   
  private void checkConnection() throws SQLException{
    if (m_connectionClosed){
      throw ErrorMsg.newSQLException(
            "Connection is closed", -3008);
    }
  }

  private void checkSavepoint(Savepoint savepoint) throws SQLException{
    if (m_savepointMap == null || !m_savepointMap.containsKey(savepoint)){
      throw ErrorMsg.newSQLException(
            "Savepoint not found", ErrorMsg.RC_UNKNOWN_OBJECT);
    }
  }

  public long getTransactionID(){return TransList.getTransactionID(this);}
  public int  getTransListIndex(){return m_transListIndex;}
  
  /**
   * Describes the current lock wait, or null if there is nothing to report.
   */
  public synchronized String getWaitMessage(){
    String threadName = Thread.currentThread().getName() + ": ";
    // For example, a count of 1 gives "1 wait call", a count of 3 gives "3 wait calls", and a
    // count of 0 adds no count text at all.
    String waitCalls  = m_waitCount <= 0 ? 
                        null : 
                        m_waitCount == 1 ? 
                        m_waitCount + " wait call" :
                        m_waitCount + " wait calls";
    if (!m_isWaiting){
      return waitCalls == null ? null : threadName + waitCalls;
    }
    else{
      String waitMsg   = "waiting for transID " + 
                         m_collisionWait.getID() + " (" + 
                         m_collisionWait.getThreadName() + ", " + 
                         m_collisionWait.getUsername() + "), row (" + 
                         m_collisionRow.getKey().toString() + ")";
      return waitCalls == null ? 
             threadName + waitMsg : 
             threadName + waitCalls + "; " + waitMsg;
    }
  }
  
  public boolean isCollided(){return m_collisionWait != null;}

  public void partialRollback(DatabaseLogentry firstEntry){
    m_beforeImageLog.partialRollback(firstEntry);
  }
  public synchronized void resetCollision(){
    m_collisionWait = null;
    m_collisionRow  = null;
    m_isWaiting = false;
  }
  
  void setCollision(Transaction wait, TableRow collisionRow){
    m_collisionWait = wait;
    m_collisionRow  = collisionRow;
  }

  public void setTimeout(int timeoutSec){
    // Converts seconds to milliseconds, so 5 becomes 5000; zero or negative input gives 0, which
    // makes waitIfCollided fail at once instead of waiting.
    m_timeout = timeoutSec > 0 ? timeoutSec * 1000 : 0;
  }
      
  void setTransListIndex(int index){
    m_transListIndex = index;
  }
  
  public void setVerboseLock(){
    m_verboseLock = true;
  }

  /**
   * Does nothing without a recorded collision. The holder's ID is read from the row before
   * locking. Every exit clears the collision: the finally block does, including for the early
   * return, and the lock collision error for a zero timeout clears it before it is thrown.
   */
  public void waitIfCollided() throws SQLException{
    if (m_collisionWait == null) return;
    if (m_timeout == 0){
      resetCollision();
      throw ErrorMsg.newSQLException(
            "Lock collision", ErrorMsg.RC_LOCK_COLLISION);
    }
    // The holder's ID is captured so that a holder that releases the row, or a row passed to
    // another transaction, can be detected.
    long collisionTransID = m_collisionRow.getTransactionID();
    try{
      synchronized(m_collisionWait){
        // The holding transaction no longer matches the captured ID, so the lock is already free
        // and no wait is needed.
        if (!m_collisionWait.matches(collisionTransID)) return;
        m_isWaiting = true;
        // The count wraps to 0 instead of overflowing.
        if (m_waitCount < Long.MAX_VALUE) 
          ++m_waitCount; 
        else 
          m_waitCount = 0;
        if (m_verboseLock){
          Console.println(getWaitMessage());
        }
        try{
          // Waits on the holder's monitor until it is notified or m_timeout milliseconds pass.
          m_collisionWait.wait(m_timeout);
        }
        catch(InterruptedException ex){
          throw ErrorMsg.newSQLException(
                ex, ErrorMsg.RC_LOCK_REQUEST_TIMEOUT);
        }
        // the colliding transaction still holds the row: the wait timed out
        if (m_collisionWait.matches(collisionTransID)){
          throw ErrorMsg.newSQLException(
                "Lock request timeout", ErrorMsg.RC_LOCK_REQUEST_TIMEOUT);
        }
      }  
    } finally {
      resetCollision();
    }
  }

}
