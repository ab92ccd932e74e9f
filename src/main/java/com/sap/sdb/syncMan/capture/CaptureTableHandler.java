/*
 * A worker thread that, in each doWork call, takes the next table from its CaptureHandler and
 * captures that table's entries. It uses its own pooled connection and its own prepared-statement
 * cache, commits, and then reports completion or the error back to the handler. In every case the
 * status message is reset and the connection is returned to the pool.
 */
package com.sap.sdb.syncMan.capture;

import com.sap.sdb.syncMan.SyncManThread;
import com.sap.sdb.syncMan.util.ConnectionPool;
import com.sap.sdb.syncMan.util.DebugOutput;

import java.sql.Connection;

/**
 * processes captured entries of a base table
 */
class CaptureTableHandler extends SyncManThread {
	private CaptureHandler m_captureHandler;
	private CapturePrepStmtCache m_prepStmtCache;

	private static final String CAPTURE_TAB_HANDLER_NAME = "CaptureTableHandler";

	CaptureTableHandler(CaptureHandler captureHandler, String[] unitnames) {
		super(CAPTURE_TAB_HANDLER_NAME);
		m_captureHandler = captureHandler;
		m_prepStmtCache = new CapturePrepStmtCache(ConnectionPool.getSchema(), unitnames);
	}

	public void doWork() throws Exception {
		CaptureTable currentTable = m_captureHandler.getNextCaptureTable();
		Connection con = null;
		try {
			con = ConnectionPool.getConnection();
			super.setCustomMsg("capture table " + currentTable.getBaseTableName().getSQLTableName());
			if (DebugOutput.isVerboseCapture()) {
				super.printOwnAction();
			}
			currentTable.captureEntries(con, m_prepStmtCache);
			// The commit comes before the finished signal, so the handler is told only about a
			// table whose capture work has been committed on this connection.
			con.commit();
			m_captureHandler.signalTableHandlerFinished(currentTable);
		} catch (Exception ex) {
			// The handler is told about the error before it is rethrown to the thread.
			m_captureHandler.signalTableHandlerError(ex);
			throw ex;
		} finally {
			super.resetCustomMsg();
			if (con != null) {
				ConnectionPool.freeConnection(con);
			}
		}
	}

}
