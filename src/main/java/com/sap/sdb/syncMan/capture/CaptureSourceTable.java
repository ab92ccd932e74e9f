package com.sap.sdb.syncMan.capture;

import com.sap.sdb.syncMan.util.ConnectionPool;
import com.sap.sdb.syncMan.util.TableName;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * A base table of a master unit, read as a whole for an initial copy. Rows without an entry in the
 * version table first get one, as if the master had inserted them.
 */
class CaptureSourceTable extends CaptureTable {

	CaptureSourceTable(CaptureHandler captureHandler, Connection con, TableName tabname) throws SQLException {
		super(captureHandler, con, tabname);
	}

	String getColName(String colName) {
		return colName;
	}

	HashMap getColNameIndex(ResultSetMetaData metaData) throws SQLException {
		return CaptureResult.getColNameIndex(metaData);
	}

	private static String quote(String name) {
		return new TableName(null, name).getSQLTableName();
	}

	/**
	 * Inserts the missing row versions, then selects each row with its version. Only creating
	 * row versions, the selection yields no rows.
	 */
	CaptureResult selectEntries(Connection con) throws SQLException {
		String[] keyCols = getKeyColNames(con);
		String baseTab = getBaseTableName().getSQLTableName();
		String versionTab = getVersionTableName().getSQLTableName();
		String keyList = "";
		String keyJoin = "";
		String versionCols = "";
		for (int i = 0; i < keyCols.length; i++) {
			keyList += (i > 0 ? ", " : "") + "B." + quote(keyCols[i]);
			keyJoin += (i > 0 ? " AND " : "") + "V." + quote(COLUMN_PREFIX + keyCols[i]) + " = B." + quote(keyCols[i]);
			versionCols += quote(COLUMN_PREFIX + keyCols[i]) + ", ";
		}
		// new rows of the master: creator and updater MASTER_ID, a new row version from the
		// sequence (MySQL has none; uuid_short() gives increasing numbers, as in its consumption)
		String newVersion = ConnectionPool.isMySQL() ? "uuid_short()"
			: new TableName(ConnectionPool.getSchema(), REPLICATION_ID).getSQLTableName() + ".NEXTVAL";
		PreparedStatement stmt = con.prepareStatement("INSERT INTO " + versionTab + " (" + versionCols
				+ "ROW_CREATOR, ROW_VERSION, LAST_UPDATER, COL_GROUP_VERSION) SELECT " + keyList + ", "
				+ MASTER_ID + ", " + newVersion + ", " + MASTER_ID + ", " + NO_VERSION + " FROM " + baseTab + " B"
				+ " WHERE NOT EXISTS (SELECT V.ROW_VERSION FROM " + versionTab + " V WHERE " + keyJoin + ")");
		int createdVersions;
		try {
			createdVersions = stmt.executeUpdate();
		} finally {
			stmt.close();
		}

		stmt = con.prepareStatement("SELECT B.*, V.ROW_CREATOR, V.ROW_VERSION, V.LAST_UPDATER " + SHADOW_UPDATER
				+ ", V.COL_GROUP_VERSION FROM " + baseTab + " B, " + versionTab + " V WHERE " + keyJoin);
		return new CaptureResult(stmt.executeQuery(), ACTION_REFRESH_WITHOUT_ACK, createdVersions,
				((CaptureCopyHandler)getCaptureHandler()).isInitRowVersOnly());
	}

}
