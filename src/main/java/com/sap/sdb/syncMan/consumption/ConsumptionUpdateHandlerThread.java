/*
 * Runs one worker thread that takes row messages from a consumption queue one at a time and hands
 * each to a subclass's handleMsg, using its own pooled JDBC connection. The static create factory
 * builds the master or slave subclass from the listener's unit. doWork is the loop body: it pops a
 * message, processes it, and when the pool marks the failure as rolled back or timed out it asks
 * the listener to retry the transaction. Callers end the work with commitDbConnection or
 * rollbackDbConnection and release the connection with freeDbConnection. Subclasses call
 * auditAndLog to write audit rows and verbose conflict text for outbound units.
 */
package com.sap.sdb.syncMan.consumption;

import com.sap.sdb.syncMan.SyncManThread;
import com.sap.sdb.syncMan.definition.ReplicationSchema;
import com.sap.sdb.syncMan.definition.ReplicationUnit;
import com.sap.sdb.syncMan.message.RowReceiveMessage;
import com.sap.sdb.syncMan.util.ConnectionPool;
import com.sap.sdb.syncMan.util.DebugOutput;
import com.sap.sdb.syncMan.util.SQLNames;

import java.sql.Connection;

/**
 * ConsumptionUpdateHandlerThread (abstract base class), handle single
 * update messages.
 */
public abstract class ConsumptionUpdateHandlerThread extends SyncManThread implements SQLNames {
    
    /**
     * Schema of m_unit, read once in the constructor.
     */
    protected ReplicationSchema m_schema;
    protected ReplicationUnit   m_unit;
    /**
     * Queue shared with the listener; doWork pops its next message from it.
     */
    protected ConsumptionQueue  m_cqueue;
    protected ConsumptionMessageListener m_listener;
    /**
     * Pooled connection owned by this thread until freeDbConnection returns it and sets it to
     * null; every database call here goes through it.
     */
    protected Connection m_konnek;
    
    /**
     * Count of messages handled or handed to retry, shown in the thread status text; it wraps to 0
     * at ten billion.
     */
    private long                m_mod_counter;

  /**
   * Picks the subclass from unit.isMaster(): a master unit gets a
   * ConsumptionUpdateHandlerMasterThread, any other unit a ConsumptionUpdateHandlerSlaveThread.
   */
  public static ConsumptionUpdateHandlerThread create(ConsumptionMessageListener listener) throws Exception
  {
    ConsumptionUpdateHandlerThread retval;
    ReplicationUnit unit = listener.getUnit();
    
    if(unit.isMaster())
      retval = new ConsumptionUpdateHandlerMasterThread(listener);
    else
      retval = new ConsumptionUpdateHandlerSlaveThread(listener);

    return retval;
  } 

  /**
   * Unit, schema, queue and listener are all read from the listener, so it must already hold its
   * unit and queue when a thread is built.
   */
  protected ConsumptionUpdateHandlerThread(ConsumptionMessageListener listener, String threadName) throws Exception
  {
    super(threadName);
    
    m_unit = listener.getUnit();
    m_schema = m_unit.getSchema();
    m_cqueue = listener.getCQueue();
    m_listener = listener;
    
    // use jdbc connection pool
    m_konnek = ConnectionPool.getConnection();
    // Only debug output; a connection is taken whether or not verbose logging is on.
    if (DebugOutput.isVerboseConsumptionMsg()) DebugOutput.println("consumption INFO : ConsumptionUpdateHandlerThread " + this + " got db connection : " + m_konnek);

    m_mod_counter = 0;
  }

  /**
   * Processes exactly one message per call; the SyncManThread base class is expected to call it
   * repeatedly.
   */
  public void doWork() throws Exception
  {
      RowReceiveMessage msg = m_cqueue.pop();
      if (DebugOutput.isVerboseConsumptionMsg()) DebugOutput.println(""+System.currentTimeMillis()+" : "+"ConsumptionUpdateHandlerThread " + this + " : doWork("+msg.toString()+")");
      try {
          handleMsg(msg);
      }
      catch (Exception ex) {
          // Only rollback or timeout failures, as ConnectionPool judges them, lead to a retry; any
          // other exception leaves this method before the counter is incremented.
          if (ConnectionPool.isWorkRolledBackOrTimeout(ex)) {
              if(DebugOutput.isVerbose()) DebugOutput.printException(ex);
              // The retry goes through the listener, which owns the message transaction, rather
              // than re-running handleMsg here.
              m_listener.retryMsgTransaction();
          }
          else
              throw ex;
      }
      
      // Reached after a successful message or a requested retry. Example: at 9,999,999,999 the
      // increment gives 10,000,000,000, and the modulo turns that into 0.
      m_mod_counter++;
      m_mod_counter %= 10000000000L;
      setCustomMsg("processed msgs (mod 10GMsg) : "+Long.toString(m_mod_counter));
  }

  public void commitDbConnection() throws Exception
  {
      m_konnek.commit();
  }

  public void rollbackDbConnection() throws Exception
  {
      m_konnek.rollback();
  }

  /**
   * After this call m_konnek is null, so commit, rollback and audit calls on this thread must not
   * follow it.
   */
  public void freeDbConnection() throws Exception
  {
      ConnectionPool.freeConnection(m_konnek);
      m_konnek = null;
  }

  /**
   * Subclasses reload their ignore list here; this class never calls it.
   */
  public abstract void reinitializeIgnoreList() throws Exception;

  /**
   * Receives each popped message; an exception thrown here is classified in doWork.
   */
  protected abstract void handleMsg(RowReceiveMessage msg) throws Exception;
  
  /**
   * Does nothing for units that are not outbound. Otherwise it audits through the message's table
   * handler on this thread's connection, so the audit row is part of the same transaction as the
   * message.
   */
  protected void auditAndLog(RowReceiveMessage msg, int conflictType) throws Exception
  {
      if (m_unit.isOutbound()) {
          int updateType = msg.getActionType();

          // audit if conflict tables exist and the conflict type is neither 0 nor 128,
          // or if audit tables exist; action type 7 is never audited
          if ((ConsumptionManager.haveConflictTables() && conflictType != AUDIT_NO_CONFLICT && conflictType != AUDIT_SEPARATE_END_OF_TRANS
                  || ConsumptionManager.haveAuditTables()) && updateType != ACTION_END_OF_TRANS) {
              // The table is looked up by the message's table id, so that id must belong to
              // m_unit.
              TableConsumptionSQLHandler sqlHandler = m_unit.getTableById(msg.getTableId()).getTableConsumptionSQLHandler();
              sqlHandler.auditMsg(m_konnek, msg, conflictType);
          }

          // INFO in debug mode failed messages
          if (DebugOutput.isVerboseConsumption()) {
              
              // skip conflict types 0 and 128
              if (conflictType != AUDIT_NO_CONFLICT && conflictType != AUDIT_SEPARATE_END_OF_TRANS) {
                  String actionTypeString;
                  String conflictTypeString;
                  
                  // Only insert, update and delete get a label; every other action type logs an
                  // empty prefix.
                  switch(updateType) {
                      case ACTION_INSERT: actionTypeString = "insert"; break;
                      case ACTION_UPDATE: actionTypeString = "update"; break;
                      case ACTION_DELETE: actionTypeString = "delete"; break;
                      case ACTION_REFRESH_WITH_ACK: actionTypeString = ""; break;
                      case ACTION_REFRESH_WITHOUT_ACK: actionTypeString = ""; break;
                      case ACTION_ACK_REFRESH_DONE: actionTypeString = ""; break;
                      case 256: actionTypeString = ""; break;
                      case 320: actionTypeString = ""; break;
                      default:  actionTypeString = ""; break;
                  }
                  
                  // Conflict types are matched as exact values, so a bit combination is only named
                  // when it has its own case.
                  switch(conflictType) {

                      case AUDIT_BEFORE_IMAGE_MISMATCH:
                          conflictTypeString = " message failed due to mismatch of (generalized) before image"; break;
                      case AUDIT_ROW_VERSION_MISMATCH:
                          conflictTypeString = " message failed due to row version mismatch"; break;
                      case AUDIT_CRITICAL_PHASE:
                          conflictTypeString = " message failed due to critical phase"; break;
                      case AUDIT_DUPLICATE_INSERT:
                          conflictTypeString = " message failed due to duplicate insert"; break;
                      case AUDIT_ACK_REFRESH_DONE:
                          conflictTypeString = " end of critical phase"; break;
                      case AUDIT_ROW_NOT_FOUND:
                          conflictTypeString = " message failed due missing row"; break;
                      // This case matches only when both flags are set together; either flag alone
                      // falls to its single case above.
                      case AUDIT_ROW_NOT_FOUND | AUDIT_BEFORE_IMAGE_MISMATCH:
                          conflictTypeString = " message failed due missing row or mismatch of (generalized) before image"; break;
                      case AUDIT_REFRESH_WITH_ACK:
                          conflictTypeString = "refresh with acknowledgement request due to conflict at master"; break;
                      case AUDIT_SEPARATE_END_OF_TRANS:
                          conflictTypeString = "separate end of transaction message"; break;
                      case AUDIT_REFRESH_OUT_OF_ROW_VERSION:
                          conflictTypeString = "refresh message out of row version"; break;
                      case AUDIT_REFRESH_OUT_OF_ROW_VERSION | AUDIT_REFRESH_WITH_ACK:
                          conflictTypeString = "refresh message with acknowledgement request out of row version"; break;
                      // Any combination with no case of its own, such as other OR-ed flags, is
                      // logged as unknown.
                      default: conflictTypeString = "unknown conflict";
                  }
                  DebugOutput.println("consumption INFO: " + actionTypeString + conflictTypeString + ", msg: " + msg.toString());
              }
          }
      }
  }
  
}
