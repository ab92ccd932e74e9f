/*
 * Keeps the committed transactions that are waiting for capture in memory, ordered by each
 * transaction's highest sequence number, and removes them once they are handled.
 * readCommittedTransactions reads a sequence bound, selects the transaction IDs up to that bound,
 * and then loads every transaction's tables. deleteTrans deletes a transaction's row and drops it
 * from both maps. The ordered map and the ID-to-sequence index are updated together under the
 * object's lock.
 */
package com.sap.sdb.syncMan.capture;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * manages transactions for subscribed tables with captured entries
 */
class CaptureTransTable {
	private TreeMap m_chronologicalTransList;	// CaptureTransEntry objects keyed by MAX(REP_SEQ)
	/**
	 * Maps the hex transaction ID to its key in m_chronologicalTransList, so deleteTrans can find
	 * the entry to remove.
	 */
	private HashMap m_transIDMaxSequenceIndex;
	private CapturePrepStmtCache m_prepStmtCache;

	CaptureTransTable(CapturePrepStmtCache prepStmtCache) {
		m_prepStmtCache = prepStmtCache;
		m_chronologicalTransList = new TreeMap();
		m_transIDMaxSequenceIndex = new HashMap();
	}

	synchronized void clear() {
		m_chronologicalTransList.clear();
		m_transIDMaxSequenceIndex.clear();
	}

	void deleteTrans(Connection con, CaptureTransEntry trans) throws SQLException {
		// delete the transaction entry
		PreparedStatement prepStmt = m_prepStmtCache.getPrepStmt(con, 0);
		prepStmt.setBytes(1, trans.getTransIDBytes());
		prepStmt.executeUpdate();
		synchronized (this) {
			Long maxSequence = (Long)m_transIDMaxSequenceIndex.remove(trans.getTransID());
			// A transaction that is not in the index is deleted only from the database table.
			if (maxSequence != null) {
				m_chronologicalTransList.remove(maxSequence);
			}
		}
	}

	synchronized CaptureTransEntry getFirstChronologicalTrans() {
		if (m_chronologicalTransList.isEmpty()) {
			return null;
		} else {
			return (CaptureTransEntry)m_chronologicalTransList.get(m_chronologicalTransList.firstKey());
		}
	}

	synchronized boolean hasMoreTransactions() {
		return !m_chronologicalTransList.isEmpty();
	}

	void readCommittedTransactions(Connection con) throws SQLException {
		long maxSelectedSequence = selectMaxSequence(con);
		LinkedList transIDs = selectTransIDs(con, maxSelectedSequence);
		selectTablesNamesCreateList(con, transIDs);
	}

	private long selectMaxSequence(Connection con) throws SQLException {
		long maxSelectedSequence = -1;
		PreparedStatement prepStmt = m_prepStmtCache.getPrepStmt(con, 6);
		ResultSet result = prepStmt.executeQuery();
		// The value -1 is kept when the query returns no row, which makes selectTransIDs return
		// null; a SQL NULL value reads as 0 through getLong.
		if (result.next()) {
			maxSelectedSequence = result.getLong(1);
		}
		result.close();
		con.commit();
		return maxSelectedSequence;
	}

	private void selectTablesNamesCreateList(Connection con, LinkedList selectedTransList) throws SQLException {
		if (selectedTransList == null) {
			return;
		}
		Iterator iter = selectedTransList.iterator();
		if (!iter.hasNext()) {
			return;
		}
		// tables of a transaction
		PreparedStatement prepStmt = m_prepStmtCache.getPrepStmt(con, 8);
		while (iter.hasNext()) {
			byte[] currTransIDBytes = (byte[])iter.next();
			CaptureTransEntry currTrans = new CaptureTransEntry(currTransIDBytes);
			prepStmt.setBytes(1, currTransIDBytes);
			ResultSet result = prepStmt.executeQuery();
			while (result.next()) {
				currTrans.addTable(result.getString("TABLE_SCHEMA"), result.getString("TABLE_NAME"),
						result.getLong("REP_SEQ"));
			}
			result.close();
			con.commit();
			synchronized (this) {
				// Entries are keyed by the highest REP_SEQ of their tables, so any transaction
				// with an equal key, including the same transaction read again, replaces the entry
				// already stored.
				Long maxSequence = new Long(currTrans.getMaxSequence());
				m_chronologicalTransList.put(maxSequence, currTrans);
				m_transIDMaxSequenceIndex.put(currTrans.getTransID(), maxSequence);
			}
		}
	}

	private LinkedList selectTransIDs(Connection con, long maxSequence) throws SQLException {
		// A negative bound means no sequence was found, and the null return tells
		// selectTablesNamesCreateList to do nothing.
		if (maxSequence < 0) {
			return null;
		}
		LinkedList transIDs = new LinkedList();
		PreparedStatement prepStmt = m_prepStmtCache.getPrepStmt(con, 9);
		prepStmt.setLong(1, maxSequence);
		prepStmt.setLong(2, maxSequence);
		ResultSet result = prepStmt.executeQuery();
		while (result.next()) {
			transIDs.addLast(result.getBytes(1));
			con.commit();
		}
		result.close();
		con.commit();
		return transIDs;
	}

}
