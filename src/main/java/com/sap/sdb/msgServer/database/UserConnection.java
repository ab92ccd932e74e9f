/*
 * Pairs a persistent and a transient JDBC connection for one user, caching prepared statements per
 * command index and counting per-transaction use so that commit and rollback touch only the
 * connections that were used. A caller must claim the connection with useConnection, fetch
 * statements through getDeliveryPreparedStmt or its wrappers, finish with commit or rollback, and
 * then call releaseConnection. Ownership is enforced by a reference counter and an owner thread;
 * any violation prints a stack trace and terminates the JVM. The statement caches and the
 * connections are dropped by close.
 */
package com.sap.sdb.msgServer.database;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.agents.JmsThread;
import com.sap.sdb.msgServer.service.JmsService;
import com.sap.sdb.msgServer.util.DeliveryModeImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.jms.DeliveryMode;

/**
 *   Internal container for one user (SQL) connection.
 *   A connection is associated with one thread at a time.
 *
 */
public class UserConnection {

 /**
  * Each type is compared with DBConnectionPool.DATABASE_NONE to decide whether a statement cache
  * exists and whether driver details can be read.
  */
 private int myPersistentDBType, myTransientDBType;
 /**
  * Uses since the last commit or rollback; a connection with a count of 0 is skipped by commit and
  * rollback, and resetTransState sets both back to 0.
  */
 private int myPersistentTransAccessCount = 0, myTransientTransAccessCount = 0;
 /**
  * Command index of the first statement fetched in the current transaction, with 0 meaning none
  * yet; it is only used in the long-transaction log line.
  */
 private int myFirstTransCmd = 0;   // in case of a HUGEtransaction count

/**
 * useConnection requires this to be exactly 1 after incrementing, and releaseConnection requires
 * exactly 1 before decrementing.
 */
private int myReferenceCounter = 0;

/**
 * Sequence number taken from the static counter; it only appears in the verbose connection log
 * lines.
 */
private long myConnectionID;

/**
 * Set by useConnection and cleared by releaseConnection; checkThread compares the calling thread
 * against it.
 */
private Thread myThread = null;

private Connection      myPersistentConnection,
                        myTransientConnection;
/**
 * Indexed by command index; null when that database type is DATABASE_NONE, and null again after
 * close.
 */
private PreparedStatement[] myPersistentStatements,
                            myTransientStatements;


/**
 * Incremented under the class lock, so the first connection gets ID 1 and no two instances share
 * an ID.
 */
private static long myConnectionCount = 0;

    /**
     * A transaction whose combined access count exceeds 10000 produces a log line.
     */
    private static final int ACCESS_WARNING_COUNTER = 1 * 10000;

  public UserConnection(
        Connection  persistentConnection, int persistentDBType,
        Connection  transientConnection,  int transientDBType) {

    this.myPersistentDBType = persistentDBType;
    this.myTransientDBType = transientDBType;
    this.myPersistentConnection = persistentConnection;
    this.myTransientConnection = transientConnection;

    // a database type of 0 means no database of that kind is used
    myPersistentStatements = (persistentDBType == DBConnectionPool.DATABASE_NONE) ? null : new PreparedStatement[77];
    // With 77 slots, valid command indexes are 0 to 76; a larger index makes getPreparedStatement
    // throw ArrayIndexOutOfBoundsException.
    myTransientStatements =  (transientDBType == DBConnectionPool.DATABASE_NONE) ? null : new PreparedStatement[77];

    // Locks on the UserConnection Class object, which is looked up once and then cached, so the
    // counter is guarded across all instances rather than per object.
    synchronized (userConnectionClass != null ? userConnectionClass
            : (userConnectionClass = UserConnection.loadClass("com.sap.sdb.msgServer.database.UserConnection")))
    {
      myConnectionCount ++ ;
      myConnectionID = myConnectionCount;
    }
  }

  /**
   * Prints a stack trace and ends the JVM with status 0 unless exactly one user holds the
   * connection.
   */
  private void checkReferencedByOneThread() {
    if (myReferenceCounter != 1) {
        String owner = myThread == null ? "null" : myThread.getName();
        new Exception("invalid connection access: "
                        + myReferenceCounter 
                        + " [owner: " + owner
                        + " accessing thread: " +  Thread.currentThread()).printStackTrace();
        System.out.flush();
        System.exit(0);
    }
  }

  /**
   * Also fires when there is no owner, for example before useConnection or after
   * releaseConnection.
   */
  private void checkThread() {
    if (myThread != Thread.currentThread()) {
        String owner = myThread == null ? "null" : myThread.getName();
        new Exception("connection accessed by other thread [owner: "
                        + owner
                        + " accessing thread: " +  Thread.currentThread()).printStackTrace();
        System.out.flush();
        System.exit(0);
    }
  }
  
  /**
   * Does not check the owner thread. It closes only connections that are still open, then nulls
   * the connections and both caches.
   */
  public synchronized void close() throws SQLException {
    if (myPersistentConnection != null) {
        if (! myPersistentConnection.isClosed()) {
            myPersistentConnection.close();
        }
        myPersistentConnection = null;
    }
    if(myTransientConnection != null) {
        if(! myTransientConnection.isClosed()) {
            myTransientConnection.close();
        }
        myTransientConnection = null;
    }
    myPersistentStatements = null;
    myTransientStatements = null;
  }

  /**
   * Commits only connections with a nonzero access count. If a commit throws, resetTransState is
   * skipped, so the counts survive for a following rollback.
   */
  public synchronized void commit() throws SQLException {
    this.checkThread();
    if (myPersistentTransAccessCount > 0) {
        myPersistentConnection.commit();
        if (myThread instanceof JmsThread) {
            ((JmsThread)myThread).resetSQLAction();
        }
    }
    if (myTransientTransAccessCount > 0) {
        myTransientConnection.commit();
    }
    resetTransState();
  }

  public DeliveryPreparedStmt getAvailablePreparedStmt(
    int sqlCmdIndex)
    throws SQLException
  {
     // Prefers the persistent database whenever one is configured; otherwise the request is
     // non-persistent.
     int modeDelivery = (myPersistentDBType == DBConnectionPool.DATABASE_NONE ?
             DeliveryMode.NON_PERSISTENT : DeliveryMode.PERSISTENT);
      return getDeliveryPreparedStmt(sqlCmdIndex, modeDelivery);
  }

  /**
   *     Note that in case of a transaction handling
   *     MUST use the SAME connection for all command
   *     of the transaction.
   */
  public synchronized DeliveryPreparedStmt getDeliveryPreparedStmt(
    int sqlCmdIndex,
    int modeDelivery
  ) throws SQLException
  {
    this.checkThread();
    DeliveryModeImpl.checkModeThrowSQLException(modeDelivery);
    if ( (modeDelivery == DeliveryMode.PERSISTENT)
       && (myPersistentConnection == null)) {
        // The command text is passed in the SQLState slot and RETCODE_DATABASE_NOT_AVAILABLE as
        // the vendor code.
        throw new SQLException("persistent database not available",
                SqlCmd.getCmd(sqlCmdIndex), RETCODE_DATABASE_NOT_AVAILABLE);
    } else {
      PreparedStatement stmt;
      // A non-persistent request falls through to the persistent branch when there is no transient
      // connection. For example, NON_PERSISTENT with a null transient connection is counted and
      // executed on the persistent connection.
      if ( (modeDelivery != DeliveryMode.PERSISTENT)
          && (myTransientConnection != null)){
        myTransientTransAccessCount ++ ;
        // When transient memory is used, the statement text is the index itself, for example "37",
        // rather than the SQL from SqlCmd.
        stmt = getPreparedStatement(
          DBConnectionPool.isTransientMemoryUsed(), myTransientConnection,
          myTransientStatements, sqlCmdIndex);
        return new DeliveryPreparedStmt(
          this,
          DeliveryMode.NON_PERSISTENT,
          myTransientDBType,
          stmt
        );
      } else {
        // The count is raised before preparing, so a failed prepare still makes commit or rollback
        // include this connection.
        myPersistentTransAccessCount ++ ;
            PreparedStatement prepStmt = getPreparedStatement(
                       false, myPersistentConnection,
                       myPersistentStatements, sqlCmdIndex);
        return new DeliveryPreparedStmt(this, DeliveryMode.PERSISTENT, myPersistentDBType, prepStmt);
      }
    }
  }
  /**
   * Returns the driver name and version joined by a space, or "not accessible" when that database
   * type is DATABASE_NONE.
   */
  public String getDriverVersion(int modeDelivery)
    throws SQLException
  {
    DeliveryModeImpl.checkModeThrowSQLException(modeDelivery);
    if (modeDelivery == DeliveryMode.PERSISTENT)
      return (myPersistentDBType == DBConnectionPool.DATABASE_NONE ?
                "not accessible" :
                myPersistentConnection.getMetaData().getDriverName()
                +" "+
                myPersistentConnection.getMetaData().getDriverVersion()
               );
    else
      return  (myTransientDBType == DBConnectionPool.DATABASE_NONE ?
                "not accessible" :
                myTransientConnection.getMetaData().getDriverName()
               +" "+
               myTransientConnection.getMetaData().getDriverVersion()
               );
  }

  /**
   * Returns -1 when the requested database type is DATABASE_NONE.
   */
  public int getDriverMajorVersion(int modeDelivery)
    throws SQLException
  {
    DeliveryModeImpl.checkModeThrowSQLException(modeDelivery);
    if (modeDelivery == DeliveryMode.PERSISTENT)
      return (myPersistentDBType == DBConnectionPool.DATABASE_NONE ?
                -1 :
                myPersistentConnection.getMetaData().getDriverMajorVersion()
               );
    else
      return  (myTransientDBType == DBConnectionPool.DATABASE_NONE ?
                -1 :
                myTransientConnection.getMetaData().getDriverMajorVersion()
              );
  }

  /**
   * Returns -1 when the requested database type is DATABASE_NONE.
   */
  public int getDriverMinorVersion(int modeDelivery)
    throws SQLException
  {
    DeliveryModeImpl.checkModeThrowSQLException(modeDelivery);
    if (modeDelivery == DeliveryMode.PERSISTENT)
      return (myPersistentDBType == DBConnectionPool.DATABASE_NONE ?
                -1 :
                myPersistentConnection.getMetaData().getDriverMinorVersion()
               );
    else
      return  (myTransientDBType == DBConnectionPool.DATABASE_NONE ?
                -1 :
                myTransientConnection.getMetaData().getDriverMinorVersion()
              );
  }

  public DeliveryPreparedStmt getPersistentPreparedStmt(
     int sqlCmdIndex)
    throws SQLException
  {
    return getDeliveryPreparedStmt(sqlCmdIndex, DeliveryMode.PERSISTENT);
  }


  /**
   * Returns null when there is no cache; otherwise it prepares lazily and reuses the cached
   * statement on later calls with the same index.
   */
  private PreparedStatement getPreparedStatement(boolean isTransientMemory,
        Connection connect, PreparedStatement[] stmtList, int sqlCmdIndex)
        throws SQLException {
    if (stmtList == null){
        return null;
    } else {
        // Only the first command of the transaction is recorded; later commands leave it unchanged
        // until resetTransState.
        if (myFirstTransCmd == 0)
            myFirstTransCmd = sqlCmdIndex;
        PreparedStatement stmt = stmtList[sqlCmdIndex];
        if (stmt != null)
            return stmt;
        if (isTransientMemory)
            stmt = connect.prepareStatement(Integer.toString(sqlCmdIndex));
        else
            stmt = connect.prepareStatement(SqlCmd.getCmd(sqlCmdIndex));
        stmtList[sqlCmdIndex] = stmt;
        return stmt;
    }
  }
    /**
     * Marks a connection as used in the current transaction without fetching a statement, so
     * commit and rollback will include it.
     */
    synchronized void incrAccessCount(int modeDelivery) {
        checkThread();
        if(modeDelivery == DeliveryMode.PERSISTENT) {
            myPersistentTransAccessCount ++ ;
        } else {
            myTransientTransAccessCount ++ ;
        }
    }

  /**
   * Not synchronized; it checks the reference count but not the owner thread before clearing
   * ownership.
   */
  void releaseConnection() {
    checkReferencedByOneThread();
    this.myReferenceCounter --;
    this.myThread = null;
    if (JmsService.getVerboseSQLConnection()) {
        Server.log("release connection " + myConnectionID +
            " [Thread: " + Thread.currentThread().getName() + "]");
    }
  }

  /**
   * The log line needs both the threshold and verbose exceptions. For example, counts of 6000 and
   * 4001 give 10001, which is logged.
   */
  private synchronized void resetTransState() {
    if ((myPersistentTransAccessCount + myTransientTransAccessCount > ACCESS_WARNING_COUNTER)
            && JmsService.getVerboseException()) {
        Server.log("access count per SQL transaction: " +
                   (myPersistentTransAccessCount + myTransientTransAccessCount)
                    + "; first command: " + SqlCmd.getCmd(myFirstTransCmd));
    }
  myPersistentTransAccessCount = 0;
    myTransientTransAccessCount = 0;
    myFirstTransCmd = 0;
  }


  /**
   * Mirrors commit: it rolls back only used connections and resets the JmsThread SQL action only
   * after a persistent rollback.
   */
  public synchronized void rollback() throws SQLException {
    this.checkThread();
    if (myPersistentTransAccessCount > 0) {
        myPersistentConnection.rollback();
        if (myThread instanceof JmsThread) {
            ((JmsThread)myThread).resetSQLAction();
        }
    }
    if (myTransientTransAccessCount > 0) {
        myTransientConnection.rollback();
    }
    resetTransState();
  }

  /**
   * Incrementing before the check means a second claim without a release yields 2, which ends the
   * JVM.
   */
  void useConnection() {
    this.myReferenceCounter ++;
    this.checkReferencedByOneThread();
    myThread = Thread.currentThread();
    if (JmsService.getVerboseSQLConnection()) {
        Server.log("get SQL connection " + myConnectionID +
            " [Thread: " + Thread.currentThread().getName() + "]");
    }
  }

  /**
   * Vendor code attached to the SQLException thrown when the persistent database is missing.
   */
  private static final int RETCODE_DATABASE_NOT_AVAILABLE = -919;

    /**
     * Cached Class object used as the lock for the connection counter.
     */
    private static Class userConnectionClass;

    /**
     * Rethrows a missing class as NoClassDefFoundError, keeping the ClassNotFoundException as its
     * cause.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
