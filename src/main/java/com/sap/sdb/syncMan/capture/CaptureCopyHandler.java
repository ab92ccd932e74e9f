package com.sap.sdb.syncMan.capture;

import com.sap.sdb.syncMan.util.ConnectionPool;
import com.sap.sdb.syncMan.util.DebugOutput;
import com.sap.sdb.syncMan.util.TableName;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * Capture handler that performs the initial copy of the selected tables,
 * or only initializes the row versions for all rows of these tables.
 */
class CaptureCopyHandler extends CaptureHandler {
  /**
   * With true, the handler only creates row versions and sends no messages.
   */
  private boolean m_initRowVersOnly = false;
  private long m_singleReceiverID;
  private LinkedList m_tableList;
  private String m_actionMsg = "initial copy";

  private static final String HANDLER_NAME = "CaptureCopyHandler";

  /**
   * Sets up a new Initial copy handler.
   *
   * @param singleReceiverID the ID of the single receiver
   * @param masterUnits the master-sync-table table units, or null
   * @param maxTableHandlers the maximum number of concurrent table handlers
   */
  CaptureCopyHandler(long singleReceiverID, String[] masterUnits,
                     int maxTableHandlers) {
    super(HANDLER_NAME, maxTableHandlers, masterUnits);
    m_tableList = new LinkedList();
    m_singleReceiverID = singleReceiverID;
  }

  /**
   * Sets up a new Initial copy handler that creates row versions only
   * for all rows in the table.
   *
   * @param masterUnits the master-sync-table table units, or null
   * @param maxTableHandlers the maximum number of concurrent table handlers
   */
  CaptureCopyHandler(String[] masterUnits, int maxTableHandlers) {
    super(HANDLER_NAME, maxTableHandlers, masterUnits);
    m_initRowVersOnly = true;
    m_actionMsg = "init row versions";
    m_tableList = new LinkedList();
    // -1 marks that there is no single receiver.
    m_singleReceiverID = -1;  // no single receiver
  }

  private void copyTables() throws Exception {
    try {
      Connection con = ConnectionPool.getConnection();

      try {
        selectTables(con);
        con.commit();

        // A stop request here returns normally, so the unfinished-table check below is skipped and
        // no exception is raised.
        if(super.isStopWanted()) {
          return;
        }

        super.setCustomMsg(m_actionMsg);
        super.setNumberOfCaptureTables(m_tableList.size());

        super.triggerAndWaitForTableHandlers(con, m_tableList.iterator());

        con.commit();
      } finally {
        // The connection goes back to the pool on every path, before the JMS transaction is
        // finished.
        ConnectionPool.freeConnection(con);
      }

      // Only the copy mode sends messages, so only that mode has a JMS transaction to finish.
      if(!m_initRowVersOnly) {
        super.finishJMSTransaction();
      }

      // An exception from a table handler is rethrown first and takes precedence over the count of
      // unfinished tables.
      super.checkTableHandleException();
      int unfinishedTables = super.getUnfinishedTables();

      if(unfinishedTables > 0) {
        throw new Exception(m_actionMsg + " incomplete (" + unfinishedTables
                            + " tables left)");
      }
    } catch(InterruptedException ex) {
      Thread.currentThread().interrupt();
      super.checkTableHandleException();
      throw new Exception(m_actionMsg + " terminated by InterruptedException", ex);
    }
  }

  public void doWork() throws Exception {
    long startTime = System.currentTimeMillis();
    Exception ownException = null;

    // The state is reset at the start of each run, so counters from an earlier run do not carry
    // over.
    reset();

    try {  // catch all Exceptions to set the final state of the handler
      copyTables();
    } catch(Exception ex) {
      ownException = ex;
      // The exception is recorded so the finally block can log it, then rethrown unchanged.
      throw ex;
    } finally {
      if(DebugOutput.isVerboseCapture() || DebugOutput.isVerbose()) {
        if(ownException != null) {
          DebugOutput.println(m_actionMsg + " terminated: "
                              + ownException.toString());
        } else {
          // Example: 125042 ms gives 2 min, 5 s and 42 ms, printed as "2:05.042"; seconds are
          // padded to two digits and milliseconds to three.
          long duration = System.currentTimeMillis() - startTime;
          long durationMin = duration / 60000;
          long durationSec = (duration/1000 % 60);
          long durationMSec = duration % 1000;

          String durationPrefix = (durationSec < 10)
            ? durationMin + ":0" + durationSec
            : durationMin + ":" + durationSec;

          String durationMsg = (durationMSec < 10)
            ? durationPrefix + ".00" + durationMSec
            : (durationMSec < 100)
            ? durationPrefix + ".0" + durationMSec
            : durationPrefix + "." + durationMSec;

          String msgPrefix = m_actionMsg + " finished (" + durationMsg
            + "  " + super.getCreatedVersionCount() + " row versions inserted";

          if(m_initRowVersOnly) {
            DebugOutput.println(msgPrefix+ ")");
          } else {
            DebugOutput.println(msgPrefix
                                + ";  " + super.getMsgSentCount()
                                + " messages sent)");
          }
        }
      }

      // Runs on success and on failure alike, so the capture manager is always told that this
      // handler has ended.
      CaptureManager.signalCaptureHandlerFinished();
      super.setFinished();
    }
  }

  String getCurrentTransID() {
    return null;
  }

  long getSingleRecieverID() {
    return m_singleReceiverID;
  }

  boolean isInitRowVersOnly() {
    return m_initRowVersOnly;
  }

  /**
   * Selects the tables to be processed. The result of the table select
   * query is expected to have the columns TABLE_SCHEMA and TABLE_NAME.
   *
   * @param con a database connection
   */
  void selectTables(Connection con) throws SQLException {
    super.setCustomMsg("select tables");

    CapturePrepStmtCache prepStmtCache = super.getPrepStmtCache();
    // Statement 1 of the cache must return the TABLE_SCHEMA and TABLE_NAME columns.
    PreparedStatement prepStmt = prepStmtCache.getPrepStmt(con, 1);
    ResultSet result = prepStmt.executeQuery();

    try {
      m_tableList.clear();
      while(result.next()) {
        TableName tabname = new TableName(result.getString("TABLE_SCHEMA"),
                                          result.getString("TABLE_NAME"));
        m_tableList.add(tabname);
      }
    } finally {
      result.close();
    }
  }

}
