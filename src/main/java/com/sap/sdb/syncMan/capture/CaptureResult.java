package com.sap.sdb.syncMan.capture;

import com.sap.sdb.syncMan.util.SQLBuilder;
import com.sap.sdb.syncMan.util.SQLNames;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The selected entries of a capture table, row by row. Shadow rows carry their action in REP_TYPE,
 * and the before image (type 3) of an update follows its after image (type 1) under the same
 * REP_COUNTER. Rows of a source table all carry one fixed action. Both carry ROW_CREATOR,
 * ROW_VERSION, UPDATER_ID and COL_GROUP_VERSION.
 */
class CaptureResult implements SQLNames {
	private ResultSet m_result;
	private ResultSetMetaData m_metaData;
	private int m_fixedActionType;	// ACTION_UNDEF: the action is read from REP_TYPE
	private long m_createdVersionCount;
	private boolean m_noRows;

	private int m_typeCol = -1;
	private int m_counterCol = -1;
	private int m_changeCol = -1;
	private int m_creatorCol;
	private int m_versionCol;
	private int m_updaterCol;
	private int m_colGroupVersionCol;

	private CaptureResultRow m_currRow = null;
	private CaptureResultRow m_beforeImageRow = null;
	private CaptureResultRow m_nextRow = null;	// read ahead while looking for a before image

	/**
	 * @param result the selected entries
	 * @param fixedActionType the action of all rows, or ACTION_UNDEF for shadow rows
	 * @param createdVersionCount the row versions inserted for the selection
	 * @param noRows true if only the layout of the selection is wanted
	 */
	CaptureResult(ResultSet result, int fixedActionType, long createdVersionCount, boolean noRows)
		throws SQLException {
		m_result = result;
		m_metaData = result.getMetaData();
		m_fixedActionType = fixedActionType;
		m_createdVersionCount = createdVersionCount;
		m_noRows = noRows;
		if (fixedActionType == ACTION_UNDEF) {
			m_typeCol = result.findColumn(SHADOW_ACTION_TYPE);
			m_counterCol = result.findColumn(SHADOW_COUNTER);
			m_changeCol = result.findColumn(SHADOW_CHANGED_COLUMNS);
		}
		m_creatorCol = result.findColumn(SHADOW_ROW_CREATOR);
		m_versionCol = result.findColumn(SHADOW_ROW_VERSION);
		m_updaterCol = result.findColumn(SHADOW_UPDATER);
		m_colGroupVersionCol = result.findColumn(SHADOW_COL_GROUP_VERSION);
	}

	void close() throws SQLException {
		m_result.getStatement().close();
	}

	ResultSetMetaData getMetaData() {
		return m_metaData;
	}

	private CaptureResultRow readRow() throws SQLException {
		return m_result.next() ? new CaptureResultRow(m_result, m_metaData) : null;
	}

	/**
	 * Moves to the next entry; an update takes its before image along.
	 */
	boolean next(Connection con) throws SQLException {
		if (m_noRows) {
			return false;
		}
		m_beforeImageRow = null;
		do {
			m_currRow = (m_nextRow != null) ? m_nextRow : readRow();
			m_nextRow = null;
		} while (m_currRow != null && getActionType() == ACTION_UPD_BEFORE_IMAGE);
		if (m_currRow == null) {
			return false;
		}
		if (isUpdateAction()) {
			m_nextRow = readRow();
			if (m_nextRow != null
					&& m_nextRow.getLong(m_typeCol) == ACTION_UPD_BEFORE_IMAGE
					&& m_nextRow.getLong(m_counterCol) == m_currRow.getLong(m_counterCol)) {
				m_beforeImageRow = m_nextRow;
				m_nextRow = null;
			}
		}
		return true;
	}

	/**
	 * Maps each column name of the selection to its position.
	 */
	static HashMap getColNameIndex(ResultSetMetaData metaData) throws SQLException {
		HashMap colNameIndex = new HashMap();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			colNameIndex.put(metaData.getColumnName(i), new Integer(i));
		}
		return colNameIndex;
	}

	long getCreatedVersionCount() {
		return m_createdVersionCount;
	}

	int getActionType() {
		return (m_fixedActionType != ACTION_UNDEF) ? m_fixedActionType : (int)m_currRow.getLong(m_typeCol);
	}

	boolean isUpdateAction() {
		return getActionType() == ACTION_UPDATE;
	}

	boolean isDeleteAction() {
		return getActionType() == ACTION_DELETE;
	}

	boolean isRefreshAction() {
		return getActionType() == ACTION_REFRESH_WITH_ACK || getActionType() == ACTION_REFRESH_WITHOUT_ACK;
	}

	boolean isRefreshDoneAction() {
		return getActionType() == ACTION_ACK_REFRESH_DONE;
	}

	CaptureResultRow getCurrRow() {
		return m_currRow;
	}

	CaptureResultRow getUpdBeforeImageRow() {
		return m_beforeImageRow;
	}

	/**
	 * One byte per replicated column, in the order of the columns in the shadow table.
	 */
	byte[] getColUpdateFlags() {
		return (m_changeCol < 0) ? null : m_currRow.getBytes(m_changeCol);
	}

	long getUpdaterID() {
		return m_currRow.getLong(m_updaterCol);
	}

	long getRowCreatorID() {
		return m_currRow.getLong(m_creatorCol);
	}

	long getRowVersion() {
		return m_currRow.getLong(m_versionCol);
	}

	long getColGroupVersion() {
		return m_currRow.getLong(m_colGroupVersionCol);
	}

	/**
	 * A refresh entry holds the client to be refreshed in REP_CHANGE.
	 */
	long getSingleReceiverID() {
		byte[] receiver = getColUpdateFlags();
		return (receiver == null) ? -1 : SQLBuilder.getIDFromByteArray(receiver);
	}

}
