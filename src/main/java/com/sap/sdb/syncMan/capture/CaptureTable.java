/*
 * Reads the captured rows of one base table and turns each row into replication messages for every
 * unit subscribed to that table. Subclasses supply the row selection and the column-name mapping.
 * On first use, captureEntries builds the list of unit table entries from the selected result's
 * metadata, then passes every row to each entry and hands the non-null messages to the shared
 * CaptureHandler. Shadow and version table names are loaded once in the constructor. Key column
 * names come from the first unit entry's key columns or, when there are none, from the primary key
 * metadata.
 */
package com.sap.sdb.syncMan.capture;

import com.sap.sdb.syncMan.SyncManThread;
import com.sap.sdb.syncMan.message.RowSendMessage;
import com.sap.sdb.syncMan.util.ConnectionPool;
import com.sap.sdb.syncMan.util.DebugOutput;
import com.sap.sdb.syncMan.util.SQLNames;
import com.sap.sdb.syncMan.util.TableName;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.jms.JMSException;

/**
 * abstract base class for a table in which captured entries are to be found
 */
abstract class CaptureTable implements SQLNames {
	private TableName m_baseTabName;	// table the entries of which are to be captured
	private TableName m_shadowTabName;	// corresponding shadow table
	private TableName m_versionTabName;	// corresponding version table

	/**
	 * Stays null until buildDestinations runs, and is set back to null when that build fails.
	 */
	private LinkedList m_sendTableList;	// empty if no recipients exist
	/**
	 * Holds the key columns of the first unit table entry found, and stays null when the table has
	 * no unit entries.
	 */
	private LinkedList m_keyColList;

	private String[] m_keyColNames;

	private CaptureHandler m_captureHandler;

	private static final int PROGRESS_INTERVAL = 100;
	/**
	 * Applies only to a CaptureSourceTable: the messages of every 200th row are flagged as last in
	 * their transaction. With 450 rows, that means rows 200 and 400.
	 */
	private static final int MAX_ROWS_PER_COPY_TRANS = 200;

	CaptureTable(CaptureHandler captureHandler, Connection con, TableName tabname) throws SQLException {
		// Only the CaptureHandler thread itself may construct instances; any other calling thread
		// gets an SQLException.
		if (Thread.currentThread() != captureHandler) {
			throw new SQLException("constructor CaptureTable has to be invoked by a CaptureHandler thread");
		}
		m_baseTabName = tabname;
		m_shadowTabName = null;
		m_versionTabName = null;
		m_sendTableList = null;
		m_keyColList = null;
		m_keyColNames = null;
		m_captureHandler = captureHandler;
		loadAuxTablenames(con, captureHandler.getPrepStmtCache());
	}

	void addCreatedVersionCount(long versionCount) {
		m_captureHandler.addCreatedVersionCount(versionCount);
	}

	/**
	 * Builds one CaptureUnitTableEntry for each row the unit-table query returns for this base
	 * table. Each entry selects its column IDs against the column index built from the metadata of
	 * the captured result.
	 */
	private void buildDestinations(Connection con, CapturePrepStmtCache prepStmtCache, ResultSetMetaData metaDataSelectedEntries) throws SQLException {
		m_sendTableList = new LinkedList();
		try {
			HashMap colNameIndex = getColNameIndex(metaDataSelectedEntries);

			// unit table entries of the base table
			PreparedStatement prepStmt = prepStmtCache.getPrepStmt(con, 10);
			prepStmt.setString(1, m_baseTabName.getOwner());
			prepStmt.setString(2, m_baseTabName.getIdentifier());
			ResultSet result = prepStmt.executeQuery();
			long singleReceiverID = m_captureHandler.getSingleRecieverID();
			while (result.next()) {
				long unitID = result.getLong("UNIT_ID");
				long tableID = result.getLong("TABLE_ID");
				boolean isMaster = result.getBoolean("IS_MASTER");
				String destination = result.getString("OUTBOUND_DEST_ID");
				// A non-master unit counts as one client, while a master unit uses its stored
				// installed-client count.
				int installedClients = (isMaster ? result.getInt("INSTALLED_CLIENTS") : 1);
				CaptureUnit unit = new CaptureUnit(unitID, isMaster, destination);
				CaptureUnitTableEntry unitTable = new CaptureUnitTableEntry(unit, this, tableID, installedClients,
						singleReceiverID, m_captureHandler.accumulatedUpdWanted());
				LinkedList keyColList = unitTable.selectColumnIDs(con, prepStmtCache, colNameIndex);
				// Only the first entry's key column list is kept; the lists of later entries are
				// ignored.
				if (m_keyColList == null) {
					m_keyColList = keyColList;
				}
				m_sendTableList.add(unitTable);
			}
			result.close();
		} catch (SQLException ex) {
			// Resetting to null stops a failed build from looking like an empty recipient list, so
			// the next captureEntries call tries the build again.
			m_sendTableList = null;
			throw ex;
		}
	}

	void captureEntries(Connection con, CapturePrepStmtCache prepStmtCache) throws Exception {
		CaptureResult result = null;
		try {
			result = selectEntries(con);
			// Destinations are built lazily because the column index needs the metadata of a
			// selected result.
			if (m_sendTableList == null) {
				buildDestinations(con, prepStmtCache, result.getMetaData());
			}
			if (m_sendTableList.size() > 0) {
				sendMessagesToDestinations(con, result);
			} else if (DebugOutput.isVerboseCaptureMsg()) {
				DebugOutput.println("CaptureTable: unit entries for " + m_baseTabName.getSQLTableName() + " not found");
			}
			// This line runs only when selecting and sending both succeed, while the result is
			// closed in either case.
			addCreatedVersionCount(result.getCreatedVersionCount());
		} finally {
			if (result != null) {
				result.close();
			}
		}
	}

	TableName getBaseTableName() {
		return m_baseTabName;
	}

	CaptureHandler getCaptureHandler() {
		return m_captureHandler;
	}

	abstract String getColName(String colName);

	abstract HashMap getColNameIndex(ResultSetMetaData metaData) throws SQLException;

	String[] getKeyColNames(Connection con) throws SQLException {
		if (m_keyColNames != null) {
			return m_keyColNames;
		}
		// When no key columns came from unit entries, the base table's primary key columns are
		// read from JDBC metadata and stored in m_keyColNames. A table with no primary key yields
		// an empty array.
		if (m_keyColList == null) {
			LinkedList keyList = new LinkedList();
			DatabaseMetaData metaData = con.getMetaData();
			// A null catalog means JDBC does not use the catalog to narrow the search. MySQL's JDBC
			// driver ignores the schema: there the owner, a database, is the catalog.
			ResultSet result = metaData.getPrimaryKeys(ConnectionPool.isMySQL() ? m_baseTabName.getOwner() : null,
					m_baseTabName.getOwner(), m_baseTabName.getIdentifier());
			while (result.next()) {
				String keyCol = result.getString("COLUMN_NAME");
				keyList.add(keyCol);
			}
			result.close();
			m_keyColNames = new String[keyList.size()];
			Iterator iter = keyList.iterator();
			for (int i = 0; i < m_keyColNames.length; i++) {
				m_keyColNames[i] = (String) iter.next();
			}
			return m_keyColNames;
		} else {
			// The names are taken from the key column descriptors of the first unit table entry.
			String[] m_keyColNames = new String[m_keyColList.size()];
			Iterator keyColIter = m_keyColList.iterator();
			for (int i = 0; i < m_keyColNames.length; i++) {
				CaptureColDesc colDesc = (CaptureColDesc) keyColIter.next();
				m_keyColNames[i] = colDesc.getName();
			}
			return m_keyColNames;
		}
	}

	TableName getShadowTableName() {
		return m_shadowTabName;
	}

	TableName getVersionTableName() {
		return m_versionTabName;
	}

	private void loadAuxTablenames(Connection con, CapturePrepStmtCache prepStmtCache) throws SQLException {
		// shadow and version table names of the base table
		PreparedStatement prepStmt = prepStmtCache.getPrepStmt(con, 2);
		prepStmt.setString(1, m_baseTabName.getOwner());
		prepStmt.setString(2, m_baseTabName.getIdentifier());
		ResultSet result = prepStmt.executeQuery();
		// Only the first row is used, and both names are placed in the connection pool's schema;
		// if no row matches, both names stay null.
		if (result.next()) {
			m_shadowTabName = new TableName(ConnectionPool.getSchema(), result.getString("SHADOW_TABLE_NAME"));
			m_versionTabName = new TableName(ConnectionPool.getSchema(), result.getString("VERSION_TABLE_NAME"));
		}
		result.close();
	}

	private void sendMessagesToDestinations(Connection con, CaptureResult result) throws JMSException, SQLException {
		int rowCount = 0;
		// For every row, each unit table entry builds at most one message; a null message means
		// that unit gets nothing for the row.
		while (result.next(con)) {
			boolean setLastOfTrans = false;
			String transID = m_captureHandler.getCurrentTransID();
			rowCount++;
			// The progress text is updated every 100 rows, for example after rows 100, 200 and
			// 300.
			if (rowCount % PROGRESS_INTERVAL == 0) {
				setProgress(rowCount);
			}
			if ((this instanceof CaptureSourceTable) && (rowCount % MAX_ROWS_PER_COPY_TRANS == 0)) {
				setLastOfTrans = true;
			}
			Iterator iter = m_sendTableList.iterator();
			while (iter.hasNext()) {
				CaptureUnitTableEntry unitTable = (CaptureUnitTableEntry)iter.next();
				CaptureUnit unit = unitTable.getUnit();
				RowSendMessage msg = unitTable.createMessage(con, result, transID);
				if (msg != null) {
					if (setLastOfTrans) {
						msg.setIsLastInTransaction();
					}
					m_captureHandler.addReplicationMessage(unit, msg);
				} else if (DebugOutput.isVerboseCaptureMsg()) {
					if (m_captureHandler instanceof CaptureTransHandler) {
						DebugOutput.println("CaptureTable: " + m_baseTabName.getSQLTableName() + " / trans "
								+ ((CaptureTransHandler)m_captureHandler).getCurrentTransID() + ": entry " + rowCount + " not sent");
					} else {
						DebugOutput.println("CaptureTable: " + m_baseTabName.getSQLTableName() + ": entry " + rowCount + " not sent");
					}
				}
			}
		}
	}

	abstract CaptureResult selectEntries(Connection con) throws SQLException;

	private void setProgress(int rowCount) {
		// This cast assumes the calling thread is a SyncManThread; any other thread causes a
		// ClassCastException.
		SyncManThread ownThread = (SyncManThread)Thread.currentThread();
		ownThread.setCustomMsg("capture table " + m_baseTabName.getSQLTableName() + ": " + rowCount + " rows");
	}

}
