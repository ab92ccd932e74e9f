/*
 * Keeps a sorted index beside the base table's rows: a TreeMap from an IndexKey over up to three
 * chosen columns to the row. Insert, replace and remove update the table and the tree together,
 * and each row stores its own key so its tree entry can be found again. Rows are cast to
 * TableRowWithIndex, so they must come from getNewRow or getCopy.
 */
package com.sap.sdb.msgServer.transientStorage;

import com.sap.sdb.msgServer.transientStorage.dataAccess.IndexKey;
import com.sap.sdb.msgServer.transientStorage.dataAccess.Table;
import com.sap.sdb.msgServer.transientStorage.dataAccess.TableName;
import com.sap.sdb.msgServer.transientStorage.dataAccess.TableRow;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.ConnectionHandle;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseKey;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseTableRow;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * Class TableWithIndex
 */
public class TableWithIndex extends Table {
	private int[] m_indexColNo = null;
	private boolean[] m_indexColAsc = null;
	/**
	 * A key equal to one already present replaces that entry's row.
	 */
	private TreeMap m_indexTree = null;
/**
 * TableWithIndex constructor comment.
 */
private TableWithIndex (
	TableName tabname, LinkedList columnNames, LinkedList columnTypeList, LinkedList keyColumnNames)
	throws SQLException {
	super(tabname, columnNames, columnTypeList, keyColumnNames);
}
/**
 * Creates a new table with an index over up to three columns.
 * @return TableWithIndex
 */
public static TableWithIndex getNewTableWithIndex (
	TableName tabname, LinkedList columnNames, LinkedList columnTypeList, LinkedList keyColumnNames,
	int indexCol1No, boolean indexCol1IsAsc,
	int indexCol2No, boolean indexCol2IsAsc,
	int indexCol3No, boolean indexCol3IsAsc
	)
	throws SQLException {
	//	Create a new table
	TableWithIndex tab = new TableWithIndex(tabname, columnNames, columnTypeList, keyColumnNames);

	tab.m_indexTree = new TreeMap();
	// Slot 0 is set to -1 and false, and the three given columns fill slots 1 to 3; IndexKey gets
	// the whole arrays.
	tab.m_indexColNo = new int[4];
	tab.m_indexColAsc = new boolean[4];
	tab.m_indexColNo[0] = -1;
	tab.m_indexColAsc[0] = false;
	tab.m_indexColNo[1] = indexCol1No;
	tab.m_indexColAsc[1] = indexCol1IsAsc;
	tab.m_indexColNo[2] = indexCol2No;
	tab.m_indexColAsc[2] = indexCol2IsAsc;
	tab.m_indexColNo[3] = indexCol3No;
	tab.m_indexColAsc[3] = indexCol3IsAsc;
	return tab;
	}
/**
 * @return java.util.Iterator over the rows in index order
 */
public Iterator getIndexIterator() {
	// Rows come back in ascending key order; changing rows during iteration makes the iterator
	// throw ConcurrentModificationException.
	return m_indexTree.values().iterator();
}
/**
 * @return TableRow
 */
public TableRow getNewRow() {
	return new TableRowWithIndex(getMaxNumericColNo(), getMaxObjectColNo(), getNewKey() );
}
/**
 * @param connection ConnectionHandle
 * @param row TableRow
 */
public void insertRow(ConnectionHandle connection, TableRow row) throws SQLException {

	//	Perform the insert
	super.insertRow(connection, row);

	//	Maintain the index
	DatabaseKey indexKey = new IndexKey (false, -1, row, m_indexColNo, m_indexColAsc);
	((TableRowWithIndex)row).setIndexKey(indexKey);
	// Reached only after the base insert succeeds, so a failed insert leaves the tree unchanged.
	m_indexTree.put(indexKey, row);
}
/**
 * Removes all rows and clears the index.
 */
public void removeAll() {
	super.removeAll();
	m_indexTree.clear();
	}
/**
 * @param indexKey DatabaseKey
 */
public void removeIndexRow(DatabaseKey indexKey) {
	// Leaves the row in the base table.
	m_indexTree.remove(indexKey);
}
/**
 * @param key DatabaseKey
 * @return DatabaseTableRow
 */
public DatabaseTableRow removeRow(DatabaseKey key) {
	TableRowWithIndex row = (TableRowWithIndex)super.removeRow(key);
	// The stored key is used because the row's values may no longer yield it.
	m_indexTree.remove(row.getIndexKey());
	return row;
	}
/**
 * @param row TableRow
 */
public void replaceRow(TableRow row) {
	// The old entry goes first because the passed row still carries the key it was last indexed
	// under, as a copy from getCopy takes that key over.
	m_indexTree.remove(((TableRowWithIndex)row).getIndexKey());
	super.replaceRow(row);
	DatabaseKey indexKey = new IndexKey (false, -1, row, m_indexColNo, m_indexColAsc);
	((TableRowWithIndex)row).setIndexKey(indexKey);
	m_indexTree.put(indexKey, row);
}
}
