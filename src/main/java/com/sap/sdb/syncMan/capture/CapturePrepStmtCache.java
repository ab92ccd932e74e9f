package com.sap.sdb.syncMan.capture;

import com.sap.sdb.syncMan.util.SQLNames;
import com.sap.sdb.syncMan.util.TableName;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * The capture statements on the SyncMan tables, prepared once per connection. With unit names
 * given, statements 1 and 10 are limited to the master units of these names; otherwise statement 1
 * covers all master units and statement 10 all outbound units.
 */
class CapturePrepStmtCache implements SQLNames {
	private String[] m_sql = new String[11];
	private String[] m_unitnames;
	// PreparedStatement[] per connection
	private Hashtable m_stmtCache = new Hashtable();

	CapturePrepStmtCache(String schema, String[] unitnames) {
		// no unit names, like an empty selection, mean all units
		if (unitnames != null && unitnames.length == 0) {
			unitnames = null;
		}
		m_unitnames = unitnames;
		String units = new TableName(schema, UNIT_TABLENAME).getSQLTableName();
		String tables = new TableName(schema, REPTAB_TABLENAME).getSQLTableName();
		String columns = new TableName(schema, REPCOL_TABLENAME).getSQLTableName();
		String constraints = new TableName(schema, CONSTR_TABLENAME).getSQLTableName();
		String transList = new TableName(schema, TRANS_TABLENAME).getSQLTableName();

		String unitRestriction = " AND U.UNIT_TYPE <> " + UNIT_TYPE_IN;
		if (unitnames != null) {
			unitRestriction = " AND U.IS_MASTER = 1 AND U.UNIT_NAME IN (?";
			for (int i = 1; i < unitnames.length; i++) {
				unitRestriction += ", ?";
			}
			unitRestriction += ")";
		}
		String constraintSelect = "SELECT CLIENT_ID, CONSTRAINT_TYPE, CONSTRAINT_VALUE1, CONSTRAINT_VALUE2 FROM "
				+ constraints + " WHERE TABLE_ID = ? AND COLUMN_ID = ?";

		// 0: delete a transaction entry
		m_sql[0] = "DELETE FROM " + transList + " WHERE REP_TRANSID = ?";
		// 1: tables of the master units
		m_sql[1] = "SELECT DISTINCT T.TABLE_SCHEMA, T.TABLE_NAME FROM " + units + " U, " + tables
				+ " T WHERE U.UNIT_ID = T.UNIT_ID"
				+ (unitnames != null ? unitRestriction : " AND U.IS_MASTER = 1");
		// 2: shadow and version table of a base table
		m_sql[2] = "SELECT SHADOW_TABLE_NAME, VERSION_TABLE_NAME FROM " + tables
				+ " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?";
		// 3: columns of a unit table
		m_sql[3] = "SELECT COLUMN_ID, COLUMN_NAME, SQL_TYPE, KEY_POS, COLUMN_GROUP_ID, COLUMN_GROUP_VERSIONED FROM "
				+ columns + " WHERE UNIT_ID = ? AND TABLE_ID = ? ORDER BY COLUMN_ID";
		// 4, 5: client constraints of a column, of all clients or of one
		m_sql[4] = constraintSelect;
		m_sql[5] = constraintSelect + " AND CLIENT_ID = ?";
		// 6: the newest sequence in the transaction list
		m_sql[6] = "SELECT MAX(REP_SEQ) FROM " + transList;
		// 8: tables of a transaction
		m_sql[8] = "SELECT TABLE_SCHEMA, TABLE_NAME, REP_SEQ FROM " + transList + " WHERE REP_TRANSID = ?";
		// 9: transactions whose entries all lie at or below a sequence
		m_sql[9] = "SELECT DISTINCT REP_TRANSID FROM " + transList + " WHERE REP_SEQ <= ? AND REP_TRANSID NOT IN"
				+ " (SELECT REP_TRANSID FROM " + transList + " WHERE REP_SEQ > ?)";
		// 10: outbound units of a base table
		m_sql[10] = "SELECT U.UNIT_ID, T.TABLE_ID, U.IS_MASTER, U.OUTBOUND_DEST_ID, U.INSTALLED_CLIENTS FROM "
				+ units + " U, " + tables + " T WHERE U.UNIT_ID = T.UNIT_ID"
				+ " AND T.TABLE_SCHEMA = ? AND T.TABLE_NAME = ?" + unitRestriction;
	}

	/**
	 * Unit names are bound behind the parameters the caller sets.
	 */
	synchronized PreparedStatement getPrepStmt(Connection con, int idx) throws SQLException {
		PreparedStatement[] stmts = (PreparedStatement[])m_stmtCache.get(con);
		if (stmts == null) {
			stmts = new PreparedStatement[m_sql.length];
			m_stmtCache.put(con, stmts);
		}
		if (stmts[idx] == null) {
			if (m_sql[idx] == null) {
				throw new SQLException("no capture statement " + idx);
			}
			stmts[idx] = con.prepareStatement(m_sql[idx]);
			if (m_unitnames != null && (idx == 1 || idx == 10)) {
				int firstParam = (idx == 1) ? 1 : 3;
				for (int i = 0; i < m_unitnames.length; i++) {
					stmts[idx].setString(firstParam + i, m_unitnames[i]);
				}
			}
		}
		return stmts[idx];
	}

}
