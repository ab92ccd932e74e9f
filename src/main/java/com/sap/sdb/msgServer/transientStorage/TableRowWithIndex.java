package com.sap.sdb.msgServer.transientStorage;

import com.sap.sdb.msgServer.transientStorage.dataAccess.TableRow;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseKey;

/**
 * Table row that additionally carries the key under which it is stored in the index.
 */
public class TableRowWithIndex extends TableRow {
	private DatabaseKey m_indexKey = null;

/**
 * TableRowWithIndex constructor comment.
 */
TableRowWithIndex(int maxNumberColNo, int maxObjectColNo, DatabaseKey key) {
	super (maxNumberColNo, maxObjectColNo, key);
}
/**
 * Copy constructor; takes over the index key of the source row.
 */
TableRowWithIndex(TableRow sourceRow) {
	super (sourceRow);
	m_indexKey = ((TableRowWithIndex)sourceRow).m_indexKey;
}
/**
 * @return a copy of this row
 */
public TableRow getCopy() {
	return new TableRowWithIndex(this);
}
/**
 * @return the index key of this row
 */
DatabaseKey getIndexKey() {
	return m_indexKey;
}
/**
 * @param indexKey the index key of this row
 */
void setIndexKey(DatabaseKey indexKey) {
	m_indexKey = indexKey;
}
}
