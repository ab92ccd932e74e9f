package com.sap.sdb.syncMan.capture;

import com.sap.sdb.syncMan.SyncManThread;
import com.sap.sdb.syncMan.message.RowSendMessage;
import com.sap.sdb.syncMan.util.ConnectionPool;
import com.sap.sdb.syncMan.util.TableName;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.jms.JMSException;

/**
 * Base of the capture handlers: it hands the tables to capture to its CaptureTableHandler
 * threads and collects the replication messages per outbound unit until the JMS transaction is
 * finished.
 */
abstract class CaptureHandler extends SyncManThread {
	private int m_maxTableHandlers;
	private String[] m_unitnames;
	private CaptureTableHandler[] m_tableHandlers = null;
	private CapturePrepStmtCache m_prepStmtCache;
	private HashMap m_captureTables = new HashMap();		// CaptureTable by TableName
	private LinkedList m_tableQueue = new LinkedList();		// tables waiting for a table handler
	private HashMap m_unitSenderMap = new HashMap();		// CaptureUnitSender by unit ID

	private int m_unfinishedTables;
	private Exception m_tableHandleException;
	private long m_msgSentCount;
	private long m_createdVersionCount;

	CaptureHandler(String name, int maxTableHandlers, String[] masterUnits) {
		super(name);
		m_maxTableHandlers = Math.max(maxTableHandlers, 1);
		m_unitnames = masterUnits;
		m_prepStmtCache = new CapturePrepStmtCache(ConnectionPool.getSchema(), masterUnits);
		reset();
	}

	boolean accumulatedUpdWanted() {
		return false;
	}

	synchronized void addCreatedVersionCount(long versionCount) {
		m_createdVersionCount += versionCount;
	}

	/**
	 * Messages of all table handlers go through one JMS session, one at a time.
	 */
	synchronized void addReplicationMessage(CaptureUnit unit, RowSendMessage msg) throws JMSException {
		Long unitID = new Long(unit.getUnitID());
		CaptureUnitSender sender = (CaptureUnitSender)m_unitSenderMap.get(unitID);
		if (sender == null) {
			sender = new CaptureUnitSender(unit);
			m_unitSenderMap.put(unitID, sender);
		}
		sender.addDataMessage(msg);
		m_msgSentCount++;
	}

	synchronized void checkTableHandleException() throws Exception {
		if (m_tableHandleException != null) {
			throw m_tableHandleException;
		}
	}

	boolean existsUnitSenderMap() {
		return m_unitSenderMap != null;
	}

	/**
	 * Marks the last message of each unit and commits the JMS session.
	 */
	synchronized void finishJMSTransaction() throws JMSException {
		Iterator iter = m_unitSenderMap.values().iterator();
		while (iter.hasNext()) {
			((CaptureUnitSender)iter.next()).sendLastMessage();
		}
		CaptureManager.commitJMSSession();
	}

	/**
	 * The table objects are kept; a shadow table for the transacted capture, a source table for
	 * the initial copy.
	 */
	CaptureTable getCaptureTable(Connection con, TableName tabname) throws SQLException {
		CaptureTable table = (CaptureTable)m_captureTables.get(tabname);
		if (table == null) {
			table = (this instanceof CaptureTransHandler)
				? (CaptureTable)new CaptureShadowTable(this, con, tabname)
				: new CaptureSourceTable(this, con, tabname);
			m_captureTables.put(tabname, table);
		}
		return table;
	}

	synchronized long getCreatedVersionCount() {
		return m_createdVersionCount;
	}

	abstract String getCurrentTransID();

	synchronized long getMsgSentCount() {
		return m_msgSentCount;
	}

	synchronized CaptureTable getNextCaptureTable() throws InterruptedException {
		while (m_tableQueue.isEmpty()) {
			SyncManThread.performWait(this, 0, "capture tables");
		}
		return (CaptureTable)m_tableQueue.removeFirst();
	}

	CapturePrepStmtCache getPrepStmtCache() {
		return m_prepStmtCache;
	}

	long getSingleRecieverID() {
		return -1;
	}

	synchronized int getUnfinishedTables() {
		return m_unfinishedTables;
	}

	synchronized void reset() {
		m_tableQueue.clear();
		m_unfinishedTables = 0;
		m_tableHandleException = null;
		m_msgSentCount = 0;
		m_createdVersionCount = 0;
	}

	synchronized void setNumberOfCaptureTables(int tableCount) {
		m_unfinishedTables = tableCount;
	}

	synchronized void signalTableHandlerError(Exception ex) {
		if (m_tableHandleException == null) {
			m_tableHandleException = ex;
		}
		notifyAll();
	}

	synchronized void signalTableHandlerFinished(CaptureTable table) {
		m_unfinishedTables--;
		notifyAll();
	}

	/**
	 * Queues the tables for the table handlers, started with the first call, and waits until all
	 * are captured.
	 */
	void triggerAndWaitForTableHandlers(Connection con, Iterator tableNames) throws Exception {
		if (m_tableHandlers == null) {
			m_tableHandlers = new CaptureTableHandler[m_maxTableHandlers];
			for (int i = 0; i < m_tableHandlers.length; i++) {
				m_tableHandlers[i] = new CaptureTableHandler(this, m_unitnames);
				m_tableHandlers[i].start();
			}
		}
		LinkedList triggeredTables = new LinkedList();
		while (tableNames.hasNext()) {
			triggeredTables.add(getCaptureTable(con, (TableName)tableNames.next()));
		}
		synchronized (this) {
			m_tableQueue.addAll(triggeredTables);
			notifyAll();
			while (m_unfinishedTables > 0 && m_tableHandleException == null) {
				SyncManThread.performWait(this, 0, "table handlers");
			}
		}
		checkTableHandleException();
	}

}
