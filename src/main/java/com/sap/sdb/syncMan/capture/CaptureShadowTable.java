package com.sap.sdb.syncMan.capture;

import com.sap.sdb.syncMan.util.TableName;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The shadow table of a base table: the triggers write the changed rows into it, with the base
 * columns under their names prefixed by "_". Its entries are captured per transaction.
 */
class CaptureShadowTable extends CaptureTable {

	CaptureShadowTable(CaptureHandler captureHandler, Connection con, TableName tabname) throws SQLException {
		super(captureHandler, con, tabname);
	}

	/**
	 * The entries of one transaction are deleted in the caller's database transaction.
	 */
	void deleteTransEntries(Connection con, byte[] transID) throws SQLException {
		PreparedStatement stmt = con.prepareStatement("DELETE FROM " + getShadowTableName().getSQLTableName()
				+ " WHERE REP_TRANSID = ?");
		try {
			stmt.setBytes(1, transID);
			stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	String getColName(String colName) {
		return COLUMN_PREFIX + colName;
	}

	HashMap getColNameIndex(ResultSetMetaData metaData) throws SQLException {
		return CaptureResult.getColNameIndex(metaData);
	}

	/**
	 * Selects the entries of the transaction the capture handler works on, in the order they were
	 * written.
	 */
	CaptureResult selectEntries(Connection con) throws SQLException {
		PreparedStatement stmt = con.prepareStatement("SELECT * FROM " + getShadowTableName().getSQLTableName()
				+ " WHERE REP_TRANSID = ? ORDER BY REP_COUNTER, REP_TYPE");
		stmt.setBytes(1, ((CaptureTransHandler)getCaptureHandler()).getCurrentTransIDBytes());
		return new CaptureResult(stmt.executeQuery(), ACTION_UNDEF, 0, false);
	}

}
