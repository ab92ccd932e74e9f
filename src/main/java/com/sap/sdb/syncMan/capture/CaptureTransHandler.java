/*
 * Drives transaction-based capture. Each doWork call reads committed transactions from the
 * transaction table and replays them one at a time, in ascending order of their highest sequence
 * number. For each transaction, the captured shadow entries of its tables become messages. This
 * happens on this thread, or on table handler threads when several tables are involved and updates
 * are not accumulated. The shadow entries and the transaction entry are then deleted, and the JMS
 * and database work is committed. If no transactions arrive within the configured timeout, the
 * handler signals that capture is finished.
 */
package com.sap.sdb.syncMan.capture;

import com.sap.sdb.syncMan.util.ConnectionPool;
import com.sap.sdb.syncMan.util.DebugOutput;
import com.sap.sdb.syncMan.util.TableName;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import javax.jms.JMSException;

/**
 * actual implementation of capturing changed data within transactions
 */
class CaptureTransHandler extends CaptureHandler {
	private boolean m_anyTransFound;	// found in transaction table
	private boolean m_accumulatedUpdates;
	private long m_timeLastCapture;		// time of last capture that returned one or more entries
	private long m_timeoutMsec;			// time out period in msec; no time out if not positive
	private CaptureTransEntry m_currTrans;	// trans that are being replicated now
	private CaptureTransTable m_transList;

	private static final String HANDLER_NAME = "CaptureTransHandler";
	private static final int SLEEP_TIME = 10;	// sleep time when no transactions were selected

	CaptureTransHandler(boolean accumulatedUpdates, int maxTableHandlers, long captureTimeoutMsec) {
		super(HANDLER_NAME, maxTableHandlers, null);

		m_anyTransFound = true;	// => the assumption is that table may have new transactions
		m_accumulatedUpdates = accumulatedUpdates;
		m_timeLastCapture = System.currentTimeMillis();
		m_timeoutMsec = captureTimeoutMsec;
		m_currTrans = null;
		m_transList = new CaptureTransTable(super.getPrepStmtCache());
	}

	boolean accumulatedUpdWanted() {
		return m_accumulatedUpdates;
	}

	public void doWork() throws Exception {
		if (!existsUnitSenderMap()) {
			throw new JMSException("CaptureHandler: unit sender entries not established");
		}
		reset();
		m_currTrans = null;
		Connection con = ConnectionPool.getConnection();
		try {
			while (true) {
				if (super.isStopWanted()) {
					super.checkTableHandleException();
					return;
				}

				// The timeout is checked only when the previous pass found no transactions. For
				// example, with a 60000 ms timeout and the last successful capture at time t, the
				// first idle check after t+60000 ends capture.
				if (!m_anyTransFound && m_timeoutMsec > 0 ) {
					long currTime = System.currentTimeMillis();
					if (currTime - m_timeLastCapture > m_timeoutMsec) {
						DebugOutput.println("capture timeout");
						CaptureManager.signalCaptureHandlerFinished();
						super.setFinished();
						return;
					}
				}

				m_anyTransFound = false;
				super.setCustomMsg("select transactions");
				m_transList.readCommittedTransactions(con);
				con.commit();
				// With nothing to replay, the handler sleeps and returns, leaving m_anyTransFound
				// false so that the next call checks the timeout.
				if (!m_transList.hasMoreTransactions()) {
					super.setCustomMsg("" + super.getMsgSentCount() + " messages sent");
					super.performSleep(SLEEP_TIME);
					return;
				}

				// The flag and timestamp are updated only after all selected transactions have
				// been handled without an exception.
				handleTransactions(con);
				m_anyTransFound = true;
				m_timeLastCapture = System.currentTimeMillis();
			}
		} catch (InterruptedException ex) {
			super.checkTableHandleException();
			return;
		} finally {
			ConnectionPool.freeConnection(con);
			super.resetCustomMsg();
		}
	}

	private void finshTransaction(Connection con) throws JMSException, SQLException {
		super.setCustomMsg("finish transID " + m_currTrans.getTransID());
		if (DebugOutput.isVerboseCapture()) {
			super.printOwnAction();
		}
		// The transaction entry is removed from the table and from the in-memory list before the
		// JMS step. The database commit comes last, so a JMS failure reaches the rollback in
		// handleTransactions before the deletion is committed.
		m_transList.deleteTrans(con, m_currTrans);
		super.finishJMSTransaction();
		con.commit();
		m_currTrans = null;
	}

	String getCurrentTransID() {
		return m_currTrans.getTransID();
	}

	byte[] getCurrentTransIDBytes() {
		return m_currTrans.getTransIDBytes();
	}

	private void handleTransactions(Connection con) throws Exception {
		while (m_transList.hasMoreTransactions()) {
			try {
				// finshTransaction removes the handled transaction from the list, so each pass
				// gets the next transaction in sequence order until the list is empty.
				m_currTrans = m_transList.getFirstChronologicalTrans();
				super.setCustomMsg("capture transID " + getCurrentTransID());
				if (DebugOutput.isVerboseCapture()) {
					super.printOwnAction();
				}
				if (m_accumulatedUpdates) {
					sendAccumulatedUpdates(con);
				} else {
					sendChangesOfTransation(con);
				}
				finshTransaction(con);
			} catch (Exception ex) {
				// On any failure, both the JMS session and the database work are rolled back
				// before the exception is rethrown.
				CaptureManager.rollbackJMSSession();
				con.rollback();
				throw ex;
			} finally {
				super.resetCustomMsg();
			}
		}
	}

	/**
	 * Tables are handled one after another on this thread; each table's shadow entries for the
	 * current transaction are deleted right after its messages are created.
	 */
	private void sendAccumulatedUpdates(Connection con) throws Exception {
		Iterator tabIter = m_currTrans.getTableIterator();
		while (tabIter.hasNext()) {
			TableName currTab = (TableName)tabIter.next();
			CaptureShadowTable currShadowTab = (CaptureShadowTable)getCaptureTable(con, currTab);
			currShadowTab.captureEntries(con, super.getPrepStmtCache());
			currShadowTab.deleteTransEntries(con, getCurrentTransIDBytes());
		}
	}

	private void sendChangesOfTransation(Connection con) throws Exception {
		// A transaction with a single table is captured directly on this thread and connection.
		TableName tabname = m_currTrans.getTheOnlyOneTable();
		if (tabname != null) {
			// only one table; captured by one thread
			CaptureShadowTable shadowTab = (CaptureShadowTable)getCaptureTable(con, tabname);
			shadowTab.captureEntries(con, super.getPrepStmtCache());
			shadowTab.deleteTransEntries(con, getCurrentTransIDBytes());
			return;
		}
		// more than one table involved; captured by table handlers
		super.setNumberOfCaptureTables(m_currTrans.getTableCount());
		super.triggerAndWaitForTableHandlers(con, m_currTrans.getTableIterator());
		// the entries are deleted on this connection, so they go with the transaction entry
		Iterator tabIter = m_currTrans.getTableIterator();
		while (tabIter.hasNext()) {
			((CaptureShadowTable)getCaptureTable(con, (TableName)tabIter.next())).deleteTransEntries(con, getCurrentTransIDBytes());
		}
	}

}
