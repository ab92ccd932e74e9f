/*
 * Builds and runs the MaxDB-dialect SQL that applies received replication row messages to one data
 * table and to its version, shadow, audit and transaction-list tables. The constructor assembles
 * every SQL text once from the table's key and non-key column names. Each public method then takes
 * a prepared statement from a per-connection cache, binds values from a RowReceiveMessage in the
 * placeholder order fixed by that text, and executes it. Statements come from getCachedPStatement,
 * or, for updates, from a second cache level keyed by which columns a message carries. setParam
 * maps each Java value to the JDBC setter for its column's SQL type.
 */
package com.sap.sdb.syncMan.consumption;

import com.sap.sdb.syncMan.definition.ReplicationTable;
import com.sap.sdb.syncMan.message.RowReceiveMessage;
import com.sap.sdb.syncMan.util.ConnectionPool;
import com.sap.sdb.syncMan.util.DebugOutput;
import com.sap.sdb.syncMan.util.SQLBuilder;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * The key and non-key name, id and type arrays and their counts are inherited and must be filled
 * by super(table) before the SQL below is built; entries with the same index i describe the same
 * column.
 */
public class MaxDBTableConsumptionSQLHandler extends TableConsumptionSQLHandler {

	/**
	 * Insert and delete statement caches keyed by Connection; getCachedPStatement stores one value
	 * per key, so each connection holds at most one prepared statement per cache.
	 */
	private Hashtable m_insertCache = new Hashtable();
	private Hashtable m_deleteCache = new Hashtable();
	
	/**
	 * This and the following Hashtables are created in the constructor, and each maps a Connection
	 * to the statement for one fixed SQL text; a cache must always be passed together with its own
	 * SQL, or a connection would get a statement for a different text.
	 */
	private Hashtable m_updateVersionCache;
	
	private Hashtable m_insertVersionCache;
	
	private Hashtable m_deleteFromVersionTableCache;

	private Hashtable m_lockDataRowCache;
	
	private Hashtable m_unlockDataRowCache;

	private Hashtable m_insertShadowTableEntryForRefreshCache;

	private Hashtable m_insertShadowTableEntryForRefreshEchoCache;
	
	private Hashtable m_insertTransactionTableEntryForRefreshCache;
	
	private Hashtable m_rowVersionMatchesCache;
	
	private Hashtable m_setSourceClientIDInShadowTableCache;

	private Hashtable m_updateColumnGroupVersionInShadowTableCache;
	
	private Hashtable m_columnGroupVersionMatchesCache;
	
	private Hashtable m_setReceivedVersionsCache;
	
	private Hashtable m_setReceivedVersionsInShadowTableCache;
	
	private Hashtable m_auditMsgCache;
	
	/**
	 * Two-level cache for updates: Connection to a Hashtable that maps the column signature built
	 * in paramUpdate to the statement prepared for it.
	 */
	private Hashtable m_updateCache = new Hashtable();

	/**
	 * Key predicate on the data table; with keys A and B it becomes where "A"= ? and "B"= ?, and
	 * it is shared by the delete and update statements.
	 */
	private String m_keyClauseSQL;

	/**
	 * Same predicate for the version and shadow tables, whose key columns carry a leading
	 * underscore, e.g. where "_A"= ? and "_B"= ?.
	 */
	private String m_versionKeyClauseSQL;

	/**
	 * Prefix only; paramUpdate appends a set clause chosen per message.
	 */
	private String m_updateStartSQL;

	private String m_insertStmtSQL;
	
	private String m_deleteStmtSQL;

	private String m_updateVersionSQL;

	private String m_insertVersionSQL;

	private String m_deleteFromVersionTableSQL;
	
	private String m_lockDataRowSQL;
	
	private String m_unlockDataRowSQL;
	
	private String m_insertShadowTableEntryForRefreshSQL;

	private String m_insertShadowTableEntryForRefreshEchoSQL;

	private String m_insertTransactionTableEntryForRefreshSQL;
	
	private String m_rowVersionSQL;
	
	private String m_rowVersionMatchesSQL;

	private String m_updateColumnGroupVersionInShadowTableSQL;
	
	private String m_setSourceClientIDInShadowTableSQL;

	private String m_columnGroupVersionMatchesSQL;

	private String m_setReceivedVersionsSQL;

	private String m_setReceivedVersionsInShadowTableSQL;
	
	private String m_auditMsgSQL;
	
	public MaxDBTableConsumptionSQLHandler(ReplicationTable table) throws Exception {
		super(table);
		m_updateVersionCache = new Hashtable();
		m_insertVersionCache = new Hashtable();
		m_deleteFromVersionTableCache = new Hashtable();
		m_lockDataRowCache = new Hashtable();
		m_unlockDataRowCache = new Hashtable();
		m_insertShadowTableEntryForRefreshCache = new Hashtable();
		m_insertShadowTableEntryForRefreshEchoCache = new Hashtable();
		m_insertTransactionTableEntryForRefreshCache = new Hashtable();
		m_rowVersionMatchesCache = new Hashtable();
		m_setSourceClientIDInShadowTableCache = new Hashtable();
		m_updateColumnGroupVersionInShadowTableCache = new Hashtable();
		m_columnGroupVersionMatchesCache = new Hashtable();
		m_setReceivedVersionsCache = new Hashtable();
		m_setReceivedVersionsInShadowTableCache = new Hashtable();
		m_auditMsgCache = new Hashtable();
		m_keyClauseSQL = " where ";
		m_versionKeyClauseSQL = " where ";
		String insertStartSQL = new StringBuffer("insert into ").append(table.getTableName().getSQLTableName()).append(" ").toString();
		m_updateStartSQL = new StringBuffer("update ").append(table.getTableName().getSQLTableName()).append(" ").toString();
		String deleteStartSQL = new StringBuffer("delete from  ").append(table.getTableName().getSQLTableName()).append(" ").toString();
		// Key list for lock and unlock; for keys A and B it reads key "A"= ? , "B"= ? in exclusive
		// mode, with commas only between entries.
		String lockUnlockTrail = " key ";

		for (int key_idx = 0; key_idx < m_key_count; key_idx++) {
			lockUnlockTrail = new StringBuffer(lockUnlockTrail).append("\"").append(m_keyNames[key_idx]).append("\"")
					.append("= ? ").toString();
			if (key_idx < (m_key_count - 1)) {
				lockUnlockTrail = new StringBuffer(lockUnlockTrail).append(", ").toString();
			}
		}

		lockUnlockTrail = new StringBuffer(lockUnlockTrail).append("in exclusive mode").toString();
		
		// Lock and unlock share the same trail, so both bind the keys at placeholders 1 to
		// m_key_count in the same order.
		m_lockDataRowSQL = new StringBuffer("lock (wait) row ").append(table.getTableName().getSQLTableName())
				.append(lockUnlockTrail).toString();
		m_unlockDataRowSQL = new StringBuffer("unlock row ").append(table.getTableName().getSQLTableName()).
				append(lockUnlockTrail).toString();
		

		
		for (int key_idx = 0; key_idx < m_key_count; key_idx++) {
			m_keyClauseSQL = new StringBuffer(m_keyClauseSQL).append("\"").append(m_keyNames[key_idx]).append("\"")
					.append("= ? ").toString();
			if (key_idx < (m_key_count - 1)) {
				m_keyClauseSQL = new StringBuffer(m_keyClauseSQL).append(" and ").toString();
			}
		}

		for (int key_idx = 0; key_idx < m_key_count; key_idx++) {
			m_versionKeyClauseSQL = new StringBuffer(m_versionKeyClauseSQL).append("\"_").append(m_keyNames[key_idx])
					.append("\"").append("= ? ").toString();
			if (key_idx < (m_key_count - 1)) {
				m_versionKeyClauseSQL = new StringBuffer(m_versionKeyClauseSQL).append(" and ").toString();
			}
		}

		// Insert uses the set form, keys first and then non-key columns, which is the order
		// paramInsert binds them; the first key has no leading comma and each non-key column has
		// one, so key A and columns X, Y give set "A"=?,"X"=?,"Y"=?.
		String insert_set_exprSQL = "set ";

		for (int i = 0; i < m_key_count; i++) {
			if (i != 0) {
				insert_set_exprSQL = new StringBuffer(insert_set_exprSQL).append(",").toString();
			}
			insert_set_exprSQL = new StringBuffer(insert_set_exprSQL).append("\"").append(m_keyNames[i])
					.append("\"").append("=?").toString();
		}

		for (int i = 0; i < m_non_key_count; i++) {
			insert_set_exprSQL = new StringBuffer(insert_set_exprSQL).append(",").toString();
			insert_set_exprSQL = new StringBuffer(insert_set_exprSQL).append("\"").append(m_nonKeyNames[i])
					.append("\"").append("=?").toString();
		}



		m_insertStmtSQL = new StringBuffer(insertStartSQL).append(insert_set_exprSQL).toString();

		m_deleteStmtSQL = new StringBuffer(deleteStartSQL).append(m_keyClauseSQL).toString();

		// Placeholder 1 is the column group version and the keys follow from 2, which is how
		// updateColumnGroupVersionInVersionTable binds them.
		m_updateVersionSQL = new StringBuffer("update ").append(table.getVersionTableName().getSQLTableName())
				.append(" set \"").append("COL_GROUP_VERSION").append("\"=? ")
				.append(m_versionKeyClauseSQL).toString();
		
		m_deleteFromVersionTableSQL = new StringBuffer("delete from ").append(table.getVersionTableName().getSQLTableName())
				.append(m_versionKeyClauseSQL).toString();
		
		// The four version values fill placeholders 1 to 4; in the insert the underscored keys
		// follow from 5, each prefixed by a comma that continues this set list.
		String insert_version_set_exprSQL = " set \"ROW_VERSION\"=?, \"COL_GROUP_VERSION\"=?, \"ROW_CREATOR\"=?, \"LAST_UPDATER\"=? ";
		
		String insert_version_key_setSQL = " ";
		for (int i = 0; i < m_key_count; i++){
			insert_version_key_setSQL = new StringBuffer(insert_version_key_setSQL).append(", \"_")
			.append(m_keyNames[i]).append("\"").append("=? ").toString();
		}
		
		m_insertVersionSQL = new StringBuffer("insert into ").append(table.getVersionTableName().getSQLTableName())
				.append(insert_version_set_exprSQL).append(insert_version_key_setSQL).toString();
		
		// Shadow update limited to rows of the current database transaction whose UPDATER_ID is
		// still the literal -2; once UPDATER_ID is set to the bound id, such a row stops matching
		// unless that id is itself -2. Four values bind first, then the keys from 5.
		m_setReceivedVersionsInShadowTableSQL = new StringBuffer("update ").append(table.getShadowTableName().getSQLTableName())
			.append(" set ").append("\"").append("ROW_VERSION").append("\"=?, ")
			.append("\"").append("COL_GROUP_VERSION").append("\"=?, ")
			.append("\"").append("ROW_CREATOR").append("\"=?, ")
			.append("\"").append("UPDATER_ID").append("\"=? ")
			.append(m_versionKeyClauseSQL).append(" and \"").append("REP_TRANSID").append("\" = TRANSACTION")
			.append(" and \"").append("UPDATER_ID").append("\" = ").append(-2)
			.toString();
		
		// Reuses the four-value set list against the version table, so placeholder 4 binds
		// LAST_UPDATER here.
		m_setReceivedVersionsSQL = new StringBuffer("update ").append(table.getVersionTableName().getSQLTableName())
			.append(insert_version_set_exprSQL).append(m_versionKeyClauseSQL)
			.toString();
		
		// Shadow copy for a refresh: the column list names underscored keys and non-keys, then the
		// bookkeeping columns, and the select fills them from data row d and version row v, with
		// the current TRANSACTION and the next value of the sequence named by m_sequenceSQLName.
		m_insertShadowTableEntryForRefreshSQL = new StringBuffer("insert into ").append(table.getShadowTableName().getSQLTableName())
			.append("( ").toString();
		
		for (int i = 0; i < m_key_count; i++){
			m_insertShadowTableEntryForRefreshSQL = new StringBuffer(m_insertShadowTableEntryForRefreshSQL).append("\"_")
					.append(m_keyNames[i]).append("\"").append(",").toString();
		}
		for (int i = 0; i < m_non_key_count; i++){
			m_insertShadowTableEntryForRefreshSQL = new StringBuffer(m_insertShadowTableEntryForRefreshSQL).append("\"_")
					.append(m_nonKeyNames[i]).append("\"").append(",").toString();
		}		
		m_insertShadowTableEntryForRefreshSQL = new StringBuffer(m_insertShadowTableEntryForRefreshSQL)
			.append("\"REP_TRANSID\", \"REP_COUNTER\", \"REP_TYPE\", \"REP_CHANGE\", \"ROW_CREATOR\", \"ROW_VERSION\", \"COL_GROUP_VERSION\", \"UPDATER_ID\" ) select ").toString();
		for (int i = 0; i < m_key_count; i++){
			m_insertShadowTableEntryForRefreshSQL = new StringBuffer(m_insertShadowTableEntryForRefreshSQL).append("d.\"")
					.append(m_keyNames[i]).append("\"").append(", ").toString();
		}
		for (int i = 0; i < m_non_key_count; i++){
			m_insertShadowTableEntryForRefreshSQL = new StringBuffer(m_insertShadowTableEntryForRefreshSQL).append("d.\"")
					.append(m_nonKeyNames[i]).append("\"").append(", ").toString();
		}
	  
		// These two bare placeholders come before the key placeholders of the where clause in the
		// text, so they are parameters 1 and 2, feeding REP_TYPE and REP_CHANGE.
		m_insertShadowTableEntryForRefreshSQL = new StringBuffer(m_insertShadowTableEntryForRefreshSQL)
			.append("TRANSACTION, ").append(m_sequenceSQLName).append(".NEXTVAL, ").append("?, ").append("?, ")
			.append("v.\"").append("ROW_CREATOR").append("\", ")
			.append("v.\"").append("ROW_VERSION").append("\", ")
			.append("v.\"").append("COL_GROUP_VERSION").append("\", ")
			.append("v.\"").append("LAST_UPDATER").append("\"")
			.append(" from ").append(table.getTableName().getSQLTableName()).append(" d, ")
			.append(table.getVersionTableName().getSQLTableName()).append(" v")			
			.append(" where ").toString();
		
		// Each bound key is followed by and, which the join conditions appended next complete;
		// with keys A and B the where reads d."A"=? and d."B"=? and d."A"= v."_A" and d."B"=
		// v."_B".
		for (int key_idx = 0; key_idx < m_key_count; key_idx++){
			m_insertShadowTableEntryForRefreshSQL = new StringBuffer(m_insertShadowTableEntryForRefreshSQL).
				append("d.\"").append(m_keyNames[key_idx]).append("\"").append("=?").toString();
			m_insertShadowTableEntryForRefreshSQL = new StringBuffer(m_insertShadowTableEntryForRefreshSQL).
				append(" and ").toString();
		}
		
		for (int key_idx = 0; key_idx < m_key_count; key_idx++) {
			m_insertShadowTableEntryForRefreshSQL = new StringBuffer(m_insertShadowTableEntryForRefreshSQL).
				append("d.\"").append(m_keyNames[key_idx])
					.append("\"").append("= ")
					.append("v.\"").append("_").append(m_keyNames[key_idx]).
					append("\"").toString();
			if (key_idx < (m_key_count - 1)) {
				m_insertShadowTableEntryForRefreshSQL = new StringBuffer(m_insertShadowTableEntryForRefreshSQL).append(" and ").toString();
			}
		}
		
		// Echo row without key columns: REP_TYPE is the literal 6, and the three placeholders take
		// ROW_CREATOR, ROW_VERSION and UPDATER_ID in that order.
		m_insertShadowTableEntryForRefreshEchoSQL = new StringBuffer("insert into ").append(table.getShadowTableName().getSQLTableName())
		.append("( ").append("\"").append("REP_TRANSID").append("\", \"")
		.append("REP_COUNTER").append("\", \"").append("REP_TYPE").append("\", \"")
		.append("ROW_CREATOR").append("\", \"").append("ROW_VERSION").append("\", \"")
		.append("UPDATER_ID").append("\" ")
		.append(" ) values ( ").append("TRANSACTION, ").append(m_sequenceSQLName).append(".NEXTVAL, ").append(6).append(", ")
		.append(" ?, ").append(" ?, ").append(" ? ").append(" ) ").toString();
		
		
		// Owner and table identifier are written into the text as string literals, so this
		// statement takes no parameters; the update duplicates clause makes an insert that hits an
		// existing key update that row instead of failing.
		m_insertTransactionTableEntryForRefreshSQL = new StringBuffer("insert into \"").append(table.getUnit().getSchema().getSchemaName()).append("\".")
		.append("\"").append("REPLICATION_TRANSACTION_LIST").append("\"").append(" ( ")
		.append("\"").append("REP_TRANSID").append("\"").append(", ")
		.append("\"").append("TABLE_SCHEMA").append("\"").append(", ")
		.append("\"").append("TABLE_NAME").append("\"").append(", ")
		.append("\"").append("REP_SEQ").append("\"")
		.append(" ) values ( ").append("TRANSACTION, ").append("'").append(table.getTableName().getOwner()).append("' , ")
		.append("'").append(table.getTableName().getIdentifier()).append("' , ")
		.append(m_sequenceSQLName).append(".NEXTVAL ) update duplicates")
		.toString();
		
		// Used only as the prefix of m_rowVersionMatchesSQL, which appends creator and version
		// checks bound after the keys.
		m_rowVersionSQL = new StringBuffer("select \"ROW_CREATOR\", \"ROW_VERSION\" from ")
		.append(table.getVersionTableName().getSQLTableName()).append(m_versionKeyClauseSQL).toString();
		
		m_rowVersionMatchesSQL = new StringBuffer(m_rowVersionSQL).append(" and ")
		.append("\"").append("ROW_CREATOR").append("\"").append(" = ?").append(" and ")
		.append("\"").append("ROW_VERSION").append("\"").append(" = ?").toString();
		
		m_setSourceClientIDInShadowTableSQL = new StringBuffer("update ").append(table.getShadowTableName().getSQLTableName())
		.append(" set ").append("\"").append("UPDATER_ID").append("\"")
		.append("=? ").append(m_versionKeyClauseSQL)
		.append(" and ").append("\"").append("REP_TRANSID").append("\"")
		.append(" = TRANSACTION").append(" and ").append("\"").append("UPDATER_ID").append("\"")
		.append(" = ").append(-2).toString();

		m_updateColumnGroupVersionInShadowTableSQL = new StringBuffer("update ").append(table.getShadowTableName().getSQLTableName())
		.append(" set ").append("\"").append("COL_GROUP_VERSION").append("\"=?, \"UPDATER_ID\"")
		.append("=? ").append(m_versionKeyClauseSQL)
		.append(" and ").append("\"").append("REP_TRANSID").append("\"")
		.append(" = TRANSACTION").append(" and ").append("\"").append("UPDATER_ID").append("\"")
		.append(" = ").append(-2).toString();

		// Reads the stored column group version for one key; columnGroupVersionMatches compares it
		// with the message.
		m_columnGroupVersionMatchesSQL = new StringBuffer("select \"COL_GROUP_VERSION\" from ")
		.append(table.getVersionTableName().getSQLTableName()).append(m_versionKeyClauseSQL).toString();
		
		
		// Audit insert: underscored keys, then six columns with five placeholders, since
		// AUDIT_TIME takes the database's TIMESTAMP. With two keys the values are ?, ?, ?,
		// TIMESTAMP, ?, ?, ?, ?, and parameters 3 to 7 are LAST_UPDATER, CONFLICT_TYPE,
		// ROW_CREATOR, ROW_VERSION and REP_TYPE.
		m_auditMsgSQL = new StringBuffer("insert into ").append(table.getAuditTableName().getSQLTableName()).append("( ")
			.toString();
		for (int i = 0; i < m_key_count; i++){
			m_auditMsgSQL = new StringBuffer(m_auditMsgSQL).append("\"_")
					.append(m_keyNames[i]).append("\"").append(",").toString();
		}		
		m_auditMsgSQL = new StringBuffer(m_auditMsgSQL).append("\"LAST_UPDATER\", \"AUDIT_TIME\", \"CONFLICT_TYPE\", \"ROW_CREATOR\", \"ROW_VERSION\", \"REP_TYPE\"  ) values ( ")
			.toString();
		for (int i = 0; i < m_key_count; i++){
			m_auditMsgSQL = new StringBuffer(m_auditMsgSQL).append(" ?, ").toString();
		}
		m_auditMsgSQL = new StringBuffer(m_auditMsgSQL).append(" ?, TIMESTAMP,  ?,  ?,  ?,  ?  ) ").toString();
		
	}
	
	/**
	 * Returns true when a row was inserted; a duplicate-key error, as judged by
	 * ConnectionPool.isDuplicateKey, is caught and reported as false, while any other SQLException
	 * propagates.
	 */
	public boolean executeInsertMessage(Connection konnek, RowReceiveMessage msg) throws Exception {
		boolean retval = false;
		int changeCount = 0;
		PreparedStatement pstmt = null;
		pstmt = paramInsert(konnek, msg);
		try{
			changeCount = pstmt.executeUpdate();	
		}
		catch (SQLException sqle){
			if (ConnectionPool.isDuplicateKey(sqle)){
				changeCount = 0;
			}
			else{
				throw sqle;
			}
		}
		retval = (changeCount > 0);
		return retval;
	}

	/**
	 * Returns true only if some row matched both the key clause and any before-image conditions
	 * built in paramUpdate; false means the row is absent or its current values differ from the
	 * before image.
	 */
	public boolean executeUpdateMessage(Connection konnek, RowReceiveMessage msg) throws Exception {
		boolean retval = false;
		int changeCount = 0;
		PreparedStatement pstmt = null;
		pstmt = paramUpdate(konnek, msg);
		changeCount = pstmt.executeUpdate();
		retval = (changeCount > 0);
		return retval;
	}

	/**
	 * Returns true when a row with the message's keys was deleted, false when none matched.
	 */
	public boolean executeDeleteMessage(Connection konnek, RowReceiveMessage msg) throws Exception {
		boolean retval = false;
		int changeCount = 0;
		PreparedStatement pstmt = null;
		pstmt = paramDelete(konnek, msg);
		changeCount = pstmt.executeUpdate();
		retval = (changeCount > 0);
		return retval;
	}
	
	/**
	 * The affected count is not read, so a missing version row raises nothing.
	 */
	public void updateColumnGroupVersionInVersionTable(Connection konnek, RowReceiveMessage msg) throws Exception {
		HashMap data = msg.getData();
		long version = msg.getColGroupVersion();
		PreparedStatement pstmt = getCachedPStatement(konnek, m_updateVersionCache, m_updateVersionSQL);
		pstmt.setLong(1, version);
		for (int i = 0; i < m_key_count; i++) {
			Object dobj = data.get(m_keyIDs[i]);
			setParam(dobj, i + 2, pstmt, m_keyTypes[i]);
		}
		pstmt.executeUpdate();
		
	}

	/**
	 * Removes the version row for the message's keys, which bind from placeholder 1.
	 */
	public void deleteVersion(Connection konnek, RowReceiveMessage msg) throws Exception {
		PreparedStatement pstmt = getCachedPStatement(konnek, m_deleteFromVersionTableCache, m_deleteFromVersionTableSQL);
		for (int i = 0; i < m_key_count; i++) {
			Object dobj = msg.getData().get(m_keyIDs[i]);
			setParam(dobj, i + 1, pstmt, m_keyTypes[i]);
		}
		pstmt.executeUpdate();
	}
	
	/**
	 * LAST_UPDATER is always written as 0 on insert, whereas setReceivedVersions binds the
	 * message's updater id into the same column.
	 */
	public void insertVersion(Connection konnek, RowReceiveMessage msg) throws Exception {
		PreparedStatement insertstmt = getCachedPStatement(konnek, m_insertVersionCache, m_insertVersionSQL);
		HashMap data = msg.getData();
	
		insertstmt.setLong(1, msg.getRowVersion());
		insertstmt.setLong(2, msg.getColGroupVersion());
		insertstmt.setLong(3, msg.getRowCreatorID());
		insertstmt.setLong(4, 0); // LAST_UPDATER
	
		for (int i = 0; i < m_key_count; i++) {
			Object dobj = data.get(m_keyIDs[i]);
			setParam(dobj, i + 5, insertstmt, m_keyTypes[i]);
		}
	
		insertstmt.executeUpdate();
	
	}

	/**
	 * True if a version row exists with the message's keys and the same ROW_CREATOR and
	 * ROW_VERSION; the result set is closed while the cached statement is kept.
	 */
	public boolean rowVersionMatches(Connection konnek,	RowReceiveMessage msg) throws Exception {
		boolean retval = false;
		HashMap data = msg.getData();
		PreparedStatement pstmt = getCachedPStatement(konnek, m_rowVersionMatchesCache, m_rowVersionMatchesSQL);
		for (int i = 0; i < m_key_count; i++) {
			Object dobj = data.get(m_keyIDs[i]);
			setParam(dobj, i + 1, pstmt, m_keyTypes[i]);
		}
		pstmt.setLong(m_key_count + 1, msg.getRowCreatorID());
		pstmt.setLong(m_key_count + 2, msg.getRowVersion());
		ResultSet result = pstmt.executeQuery();
		if (result.next()) {
			retval = true;
		}
		result.close();
		return retval;
	}

	/**
	 * Takes an exclusive lock on the data row with the message's keys; unlockDataRow binds the
	 * same keys in the same order to release it.
	 */
	public void lockDataRow(Connection konnek, RowReceiveMessage msg) throws Exception {
		HashMap data = msg.getData();
		PreparedStatement pstmt = getCachedPStatement(konnek, m_lockDataRowCache, m_lockDataRowSQL);
		for (int i = 0; i < m_key_count; i++) {
			Object dobj = data.get(m_keyIDs[i]);
			setParam(dobj, i + 1, pstmt, m_keyTypes[i]);
		}
		pstmt.executeUpdate();
		
	}

	public void unlockDataRow(Connection konnek, RowReceiveMessage msg) throws Exception {
		HashMap data = msg.getData();
		PreparedStatement pstmt = getCachedPStatement(konnek, m_unlockDataRowCache, m_unlockDataRowSQL);
		for (int i = 0; i < m_key_count; i++) {
			Object dobj = data.get(m_keyIDs[i]);
			setParam(dobj, i + 1, pstmt, m_keyTypes[i]);
		}
		pstmt.executeUpdate();
		
	}

	/**
	 * Copies the current data row and its version row into the shadow table; parameter 1 is 4 when
	 * an echo is required and 5 otherwise, parameter 2 is the updater id as bytes from SQLBuilder,
	 * and keys bind from 3. A count of zero, logged only in verbose mode, means no data row with
	 * those keys joined a version row.
	 */
	public void insertShadowTableEntryForRefresh(Connection konnek, RowReceiveMessage msg, boolean requireEcho) throws Exception {
		HashMap data = msg.getData();
		PreparedStatement pstmt = getCachedPStatement(konnek, m_insertShadowTableEntryForRefreshCache, m_insertShadowTableEntryForRefreshSQL);
		
		pstmt.setInt(1, (requireEcho ? 4 : 5));
		pstmt.setBytes(2, SQLBuilder.newByteArrayFromID(msg.getUpdaterId()));
		
		for (int i = 0; i < m_key_count; i++) {
			Object dobj = data.get(m_keyIDs[i]);
			setParam(dobj, i + 3, pstmt, m_keyTypes[i]);
		}
		int howMuch = pstmt.executeUpdate();
		if(DebugOutput.isVerboseConsumptionMsg()){
			DebugOutput.println("consumption INFO : insertShadowTableEntryForRefresh has updated : " +  howMuch + " row(s) :::" + msg.toString());
		}
	}

	/**
	 * Records the current transaction in the transaction list; nothing needs binding.
	 */
	public void insertTransactionTableEntryForRefresh(Connection konnek) throws Exception {
		PreparedStatement pstmt = getCachedPStatement(konnek, m_insertTransactionTableEntryForRefreshCache, m_insertTransactionTableEntryForRefreshSQL);
		pstmt.executeUpdate();
	}

	/**
	 * Adds a key-less echo row for the current transaction, binding creator, row version and
	 * updater id in the order of the values list.
	 */
	public void insertShadowTableEntryForRefreshEcho(Connection konnek, RowReceiveMessage msg) throws Exception {
		PreparedStatement pstmt = getCachedPStatement(konnek, m_insertShadowTableEntryForRefreshEchoCache, m_insertShadowTableEntryForRefreshEchoSQL);
		//ROW_CREATOR
		pstmt.setLong(1, msg.getRowCreatorID());
		pstmt.setLong(2, msg.getRowVersion());
		pstmt.setLong(3, msg.getUpdaterId());
		pstmt.executeUpdate();
	}

	/**
	 * Uses the same cache and SQL as insertTransactionTableEntryForRefresh, so both share one
	 * prepared statement per connection.
	 */
	public void insertTransactionTableEntryForRefreshEcho(Connection konnek) throws Exception {
		PreparedStatement pstmt = getCachedPStatement(konnek, m_insertTransactionTableEntryForRefreshCache, m_insertTransactionTableEntryForRefreshSQL);
		pstmt.executeUpdate();
	}
	
	/**
	 * Puts the message's updater id on this transaction's shadow rows for these keys that still
	 * hold -2; keys bind from 2.
	 */
	public void setSourceClientIDInShadowTable(Connection konnek, RowReceiveMessage msg) throws Exception {
		HashMap data = msg.getData();
		PreparedStatement pstmt = getCachedPStatement(konnek, m_setSourceClientIDInShadowTableCache, m_setSourceClientIDInShadowTableSQL);
		pstmt.setLong(1, msg.getUpdaterId());

		for (int i = 0; i < m_key_count; i++) {
			Object dobj = data.get(m_keyIDs[i]);
			setParam(dobj, i + 2, pstmt, m_keyTypes[i]);
		}
		pstmt.executeUpdate();

	}

	/**
	 * Overwrites all four version columns of an existing version row; unlike insertVersion it
	 * needs the row to exist, and zero matched rows raise nothing.
	 */
	public void setReceivedVersions(Connection konnek, RowReceiveMessage msg) throws Exception {
		PreparedStatement updtstmt = getCachedPStatement(konnek, m_setReceivedVersionsCache,
				m_setReceivedVersionsSQL);
		HashMap data = msg.getData();
		updtstmt.setLong(1, msg.getRowVersion());
		updtstmt.setLong(2, msg.getColGroupVersion());
		updtstmt.setLong(3, msg.getRowCreatorID());
		updtstmt.setLong(4, msg.getUpdaterId());

		for (int i = 0; i < m_key_count; i++) {
			Object dobj = data.get(m_keyIDs[i]);
			setParam(dobj, i + 5, updtstmt, m_keyTypes[i]);
		}
		updtstmt.executeUpdate();

	}
	
	/**
	 * Same four values as setReceivedVersions, but applied to this transaction's shadow rows still
	 * holding -2, with the updater id going to UPDATER_ID.
	 */
	public void setReceivedVersionsInShadowTable(Connection konnek, RowReceiveMessage msg) throws Exception {
		PreparedStatement updtstmt = getCachedPStatement(konnek, m_setReceivedVersionsInShadowTableCache,
				m_setReceivedVersionsInShadowTableSQL);
		HashMap data = msg.getData();
		updtstmt.setLong(1, msg.getRowVersion());
		updtstmt.setLong(2, msg.getColGroupVersion());
		updtstmt.setLong(3, msg.getRowCreatorID());
		updtstmt.setLong(4, msg.getUpdaterId());

		for (int i = 0; i < m_key_count; i++) {
			Object dobj = data.get(m_keyIDs[i]);
			setParam(dobj, i + 5, updtstmt, m_keyTypes[i]);
		}

		updtstmt.executeUpdate();

	}

	/**
	 * Sets COL_GROUP_VERSION and UPDATER_ID together on this transaction's shadow rows still
	 * holding -2; keys bind from 3.
	 */
	public void updateColumnGroupVersionInShadowTable(Connection konnek,
			RowReceiveMessage msg) throws Exception {
		HashMap data = msg.getData();
		PreparedStatement pstmt = getCachedPStatement(
				konnek, m_updateColumnGroupVersionInShadowTableCache,
				m_updateColumnGroupVersionInShadowTableSQL);
		pstmt.setLong(1, msg.getColGroupVersion());
		pstmt.setLong(2, msg.getUpdaterId());

		for (int i = 0; i < m_key_count; i++) {
			Object dobj = data.get(m_keyIDs[i]);
			setParam(dobj, i + 3, pstmt, m_keyTypes[i]);
		}
		pstmt.executeUpdate();

	}
	
	/**
	 * True when the message's column group version directly follows the stored one.
	 */
	public boolean columnGroupVersionMatches(Connection konnek, RowReceiveMessage msg) throws Exception {
		boolean retval = false;
		// A column group version of -1 skips the lookup and always counts as a match.
		if (msg.getColGroupVersion() == (long) -1) {
			retval = true;
		} else {
			HashMap data = msg.getData();
			PreparedStatement pstmt = getCachedPStatement(konnek, m_columnGroupVersionMatchesCache, m_columnGroupVersionMatchesSQL);
			for (int i = 0; i < m_key_count; i++) {
				Object dobj = data.get(m_keyIDs[i]);
				setParam(dobj, i + 1, pstmt, m_keyTypes[i]);
			}

			ResultSet result = pstmt.executeQuery();
			// A missing version row is an error here rather than a mismatch; the result set is
			// closed before the exception is thrown.
			if (!result.next()) {
				result.close();
				throw new Exception(new StringBuffer(
						"consumption ERROR : version table entry not found, sync message :")
						.append(msg.toString()).toString());
			}
			long version = result.getLong(1);
			result.close();
			// E.g. message version 8 matches only a stored 7; a stored 8 or 6 gives false.
			retval = (version == (msg.getColGroupVersion() - 1));
		}
		return retval;
	}
	

	/**
	 * Writes one audit row; when the message has no data map every key column is bound as NULL, so
	 * such messages can still be audited.
	 */
	public void auditMsg(Connection konnek, RowReceiveMessage msg, int conflictType) throws Exception {
		HashMap data = msg.getData();
		PreparedStatement pstmt = getCachedPStatement(konnek, m_auditMsgCache, m_auditMsgSQL);
		if (data == null){
			for (int i = 0; i < m_key_count; i++) {
				setParam(null, i + 1, pstmt, m_keyTypes[i]);
			}
		}
		else{
			for (int i = 0; i < m_key_count; i++) {
				Object dobj = data.get(m_keyIDs[i]);
				setParam(dobj, i + 1, pstmt, m_keyTypes[i]);
			}
		}
		// Parameters after the keys follow the values list, which has no placeholder for
		// AUDIT_TIME.
		pstmt.setLong(m_key_count + 1, msg.getUpdaterId());
		pstmt.setInt(m_key_count + 2, conflictType);
		pstmt.setLong(m_key_count + 3, msg.getRowCreatorID());
		pstmt.setLong(m_key_count + 4, msg.getRowVersion());
		pstmt.setInt(m_key_count + 5, msg.getActionType());
		pstmt.executeUpdate();
	}
	
	/**
	 * Binds the keys only, since the delete text is just the data table plus m_keyClauseSQL.
	 */
	private PreparedStatement paramDelete(Connection konnek, RowReceiveMessage msg)
			throws Exception {
		HashMap data = msg.getData();
		PreparedStatement pstmt = getCachedPStatement(konnek, m_deleteCache, m_deleteStmtSQL);
		for (int i = 0; i < m_key_count; i++) {
			Object dobj = data.get(m_keyIDs[i]);
			setParam(dobj, i + 1, pstmt, m_keyTypes[i]);
		}
		return pstmt;
	}

	/**
	 * Builds or reuses an update statement shaped to the columns the message carries, then binds
	 * it.
	 */
	private PreparedStatement paramUpdate(Connection konnek, RowReceiveMessage msg) throws Exception {
		HashMap data = msg.getData();
		HashMap beforeimg = msg.getBeforeImageData();

		// signature: one char per non-key column for the new values, then one per column for the before image
		StringBuffer sigbuf = new StringBuffer("");
		for (int i = 0; i < m_non_key_count; i++) {
			if (data.containsKey(m_nonKeyIDs[i])) {
				sigbuf.append("1");
			}
			else {
				sigbuf.append("0");
			}
		}

		// A before-image char is 1 for a present value, n for a present null and 0 for an absent
		// column; with columns X, Y, Z, data holding X and Z and a before image X=5, Y=null, the
		// signature is 101 then 1n0, i.e. 1011n0.
		if (beforeimg != null && !beforeimg.isEmpty()) {
			for (int i = 0; i < m_non_key_count; i++) {
				if (beforeimg.containsKey(m_nonKeyIDs[i])) {
					sigbuf.append(beforeimg.get(m_nonKeyIDs[i]) == null ? "n" : "1");
				}
				else {
					sigbuf.append("0");
				}
			}
		}

		String sig = sigbuf.toString();
		PreparedStatement pstmt = null;
		// Same monitor as the synchronized getCachedPStatement, so lookup and preparation are
		// serialized; binding below happens after the lock is released.
		synchronized (this) {
			Hashtable khash = (Hashtable) m_updateCache.get(konnek);
			if (khash == null) {
				khash = new Hashtable();
				m_updateCache.put(konnek, khash);
			}
			else {
				pstmt = (PreparedStatement) khash.get(sig);
			}
	
			// New-value columns marked non-zero form the set clause; the example signature gives
			// set "X"=?,"Z"=?.
			if (pstmt == null) {
				StringBuffer set_exprSQL_buf = new StringBuffer("set ");
				boolean set_comma = false;
				for (int j = 0; j < m_non_key_count; j++) {
					if (sig.charAt(j) != '0') {
						if (set_comma) {
							set_exprSQL_buf.append(",");
						}
						else {
							set_comma = true;
						}
						set_exprSQL_buf.append("\"");
						set_exprSQL_buf.append(m_nonKeyNames[j]);
						set_exprSQL_buf.append("\"=?");
					}
				}
	
				// A null before-value needs is NULL because = ? with a null parameter never
				// matches in SQL; the example yields and "X"=? and "Y" is NULL after the key
				// clause.
				String beforeQualSQL = "";
				// Same test as when the signature was built, so characters past m_non_key_count
				// are read only when that half exists.
				if (beforeimg != null && !beforeimg.isEmpty()) {
					StringBuffer beforeQualSQL_buf = new StringBuffer("");
					for (int j = 0; j < m_non_key_count; j++) {
						char sigchar = sig.charAt(m_non_key_count + j);
						if (sigchar != '0') {
							beforeQualSQL_buf.append(" and ");
							beforeQualSQL_buf.append("\"");
							beforeQualSQL_buf.append(m_nonKeyNames[j]);
							if (sigchar == '1') {
								beforeQualSQL_buf.append("\"=?");
							}
							else {
								if (sigchar == 'n') {
									beforeQualSQL_buf.append("\" is NULL");
								}
							}
						}
	
					}
					beforeQualSQL = beforeQualSQL_buf.toString();
				}
	
				String stmtSQL = new StringBuffer(m_updateStartSQL).append(set_exprSQL_buf.toString()).append(
						m_keyClauseSQL).append(beforeQualSQL).toString();
	
				if (DebugOutput.isVerboseConsumption()) {
					DebugOutput.println(new StringBuffer(
							"consumption INFO : update not cached, msg : ").append(msg.toString()).toString());
					DebugOutput.println(new StringBuffer(
							"consumption INFO : update not cached, sig : ").append(sig).toString());
					DebugOutput.println(new StringBuffer(
							"consumption INFO : update not cached, SQL : ").append(stmtSQL)
							.toString());
					DebugOutput.println(new StringBuffer(
							"consumption INFO : update not cached, key : ").append(m_keyClauseSQL)
							.toString());
					DebugOutput.println(new StringBuffer(
							"consumption INFO : update not cached, b4Q : ").append(beforeQualSQL)
							.toString());
				}
	
				// Prepared on the given connection and stored under the signature, so later
				// messages with the same column pattern reuse it.
				pstmt = konnek.prepareStatement(stmtSQL);
	
				khash.put(sig, pstmt);
			}
		}
		// Parameters follow text order: set values, then keys, then before-image values marked 1,
		// while n entries have no placeholder; for the example that is X and Z new values, the
		// keys, then X's before value 5.
		int paridx = 1;
		for (int i = 0; i < m_non_key_count; i++) {
			if (sig.charAt(i) != '0') {
				setParam(data.get(m_nonKeyIDs[i]), paridx++, pstmt, m_nonKeyTypes[i]);
			}
		}

		// update set statements first, then the key clause, then the beforeimage
		// statements
		for (int j = 0; j < m_key_count; j++) {
			setParam(data.get(m_keyIDs[j]), paridx++, pstmt, m_keyTypes[j]);
		}

		if (beforeimg != null && !beforeimg.isEmpty()) {
			for (int j = 0; j < m_non_key_count; j++) {
				if (sig.charAt(m_non_key_count + j) == '1') {
					setParam(beforeimg.get(m_nonKeyIDs[j]), paridx++, pstmt, m_nonKeyTypes[j]);
				}
			}
		}
		return pstmt;
	}

	/**
	 * Binds keys, then every non-key column, in the order of m_insertStmtSQL; a column absent from
	 * the data map is bound as NULL because HashMap.get returns null for it.
	 */
	private PreparedStatement paramInsert(Connection konnek, RowReceiveMessage msg)
			throws Exception {
		HashMap data = msg.getData();
		PreparedStatement pstmt = getCachedPStatement(konnek, m_insertCache, m_insertStmtSQL);

		int paridx = 1;
		for (int i = 0; i < m_key_count; i++) {
			Object dobj = data.get(m_keyIDs[i]);
			setParam(dobj, paridx++, pstmt, m_keyTypes[i]);
		}
		for (int i = 0; i < m_non_key_count; i++) {
			Object dobj = data.get(m_nonKeyIDs[i]);
			setParam(dobj, paridx++, pstmt, m_nonKeyTypes[i]);
		}
		return pstmt;
	}

	/**
	 * Returns the statement cached for this connection in the given table, preparing SQL on first
	 * use; nothing in this class removes entries, so a connection keeps its statements for the
	 * handler's lifetime.
	 */
	private synchronized PreparedStatement getCachedPStatement(
			Connection konnek, Hashtable cache, String SQL) throws Exception {
		PreparedStatement retval = (PreparedStatement) cache
				.get(konnek);

		if (retval == null) {
			if (DebugOutput.isVerboseConsumption()) {
				DebugOutput.println(new StringBuffer(
						"consumption INFO : statement not cached, SQL : ")
						.append(SQL).append(" thread : ").append(
								Thread.currentThread()).toString());
			}
			retval = konnek.prepareStatement(SQL);
			cache.put(konnek, retval);
		}
		return retval;
	}

	/**
	 * Binds one value by the declared SQL type of its column; a null value becomes setNull with
	 * that type.
	 */
	private void setParam(Object dobj, int paridx, PreparedStatement pstmt,
			int sql_type) throws Exception {
		if (dobj == null) {
			pstmt.setNull(paridx, sql_type);
		}
		else {
			switch (sql_type) {
			// Character, decimal and floating types expect the value as a String; any other class
			// here throws ClassCastException.
			case (Types.CHAR):
			case (Types.DECIMAL):
			case (Types.VARCHAR):
			case (Types.LONGVARCHAR):
			case (Types.FLOAT):
			case (Types.REAL):
			case (Types.DOUBLE):
			case (Types.NUMERIC): {
				String x = (String) dobj;
				pstmt.setString(paridx, x);
				break;
			}

			// INTEGER expects an Integer and SMALLINT a Short, with the same cast failure for
			// other classes.
			case (Types.INTEGER): {
				int x = ((Integer) dobj).intValue();
				pstmt.setInt(paridx, x);
				break;
			}
			case (Types.SMALLINT): {
				short x = ((Short) dobj).shortValue();
				pstmt.setShort(paridx, x);
				break;
			}
			case (Types.VARBINARY):
			case (Types.BINARY):
			case (Types.LONGVARBINARY): {
				byte[] x = (byte[]) dobj;
				pstmt.setBytes(paridx, x);
				break;
			}
			// Other types dispatch on the value's runtime class; Timestamp is not a java.sql.Date
			// subclass, so it reaches its own branch, and anything else goes to setObject with the
			// declared type.
			default: {
				if (dobj instanceof Boolean) {
					pstmt.setBoolean(paridx, ((Boolean) dobj).booleanValue());
				}
				else if (dobj instanceof Time) {
					pstmt.setTime(paridx, (Time) dobj);
				}
				else if (dobj instanceof Date) {
					pstmt.setDate(paridx, (Date) dobj);
				}
				else if (dobj instanceof Timestamp) {
					pstmt.setTimestamp(paridx, (Timestamp) dobj);
				}
				else {
					pstmt.setObject(paridx, dobj, sql_type);
				}
			}
			}
		}
	}
}
