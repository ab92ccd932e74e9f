package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.common.DatabaseInputStream;
import com.sap.sdb.msgServer.transientStorage.common.DatabaseOutputStream;
import com.sap.sdb.msgServer.transientStorage.common.DatabaseRow;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.ConnectionHandle;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseKey;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseLogentry;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseTable;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseTableRow;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.TableTrigger;
import com.sap.sdb.msgServer.transientStorage.util.Console;
import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implementation of a table.
 */

public class Table implements DatabaseTable {

	/**
	 * List of column names. The name of the column with number <i>i</i>
	 * is <code>m_colNameList</code>[<i>i</i>]. The array element with index 0
	 * has the value null.
	 */
	private String[] m_colNameList;

	/**
	 * Map for column names. Each key is a column name, and the corresponding
	 * value is the column number as a Java Integer object.
	 */
	private Hashtable m_colNameMap;

	/**
	 * Key/Value map to access the row data.
	 */
	private TreeMap m_tree;

	/**
	 * The highest column numbers of numeric and of object columns.
	 */
	private int m_maxNumericColNo;
	private int m_maxObjectColNo;

	/**
	 * List of column types. The type of the column with number <i>i</i> is
	 * <code>m_colTypeList</code>[<i>i</i>].
	 */
	private byte[] m_colTypeList;

	/**
	 * List of key columns. Each element contains the column number of one key column.
	 * The elements are ordered by the key column sequence.
	 * The array element with index 0 has the value -1, the
	 * array element with index 1 has the value 0 if no user-defined key exists.
	 */
	private int[] m_keyColNoList;

	/**
	 * The inverse of <code>m_keyColNoList</code>. Each element contains the key
	 * column sequence of the corresponding table column, or -1 if the column
	 * is not a key column.
	 */
	private int[] m_keyColNoOfRowNo;

	/**
	 * The table name.
	 */
	private TableName m_tableName;

	/**
	 * The search indexes, accessible by index name and by index number.
	 */
	private Hashtable m_indexTabByName = null;
	private Hashtable m_indexTabByNumber = null;

	/**
	 * List of IndexTable objects that have to be unique.
	 */
	private LinkedList m_uniqueIndex = null;

	/**
	 * Triggers for delete (0), insert (1), and update (2).
	 */
	private TableTrigger[] m_trigger = null;

	/**
	 * The folder of the database schema to which the table belongs;
	 * null if the table is not persistent.
	 */
	private File m_schemaFolder = null;

	/**
	 * Tells whether the table was modified since it was last written to its file.
	 */
	private boolean m_isUpdated = false;

	/**
	 * Tells whether the table contents are currently not loaded into memory.
	 */
	private boolean m_unloaded = false;

	/**
	 * Tells whether an insert trigger for the table has been defined.
	 */
	private boolean m_insTriggerExists = false;

	/**
	 * The type of the primary key.
	 */
	private int m_primKeyType = KEY_TYPE_NONE;
	private static final int KEY_TYPE_NONE = 0;
	private static final int NUM_KEY = 1;
	private static final int CHAR_KEY = 2;
	private static final int NUM_NUM_KEY = 3;
	private static final int MULTI_NUM_KEY = 4;
	private static final int MULTI_CHAR_KEY = 5;
	private static final int MULTI_COL_KEY = 6;

	/**
	 * Table types
	 */
	private int m_tableType = TAB_READ_WRITE;
	private static final int TAB_READ_ONLY = 0;
	private static final int TAB_READ_WRITE = 1;

	/**
	 * The currently used table version for backup files, stored in the first four
	 * bytes of the file. <br>
	 * The currently used table version for persistent files (MSB first), stored in
	 * the first four bytes of the file.
	 */
	private static final int TABLE_BACKUP_VERSION = -606348541;
	private static final int TABLE_PERSISTENT_VERSION = -606361085;

	/**
	 * The file name extension of the file which stores the persistent
	 * state of the table.
	 */
	private static final String TABLE_FILE_EXTENSION = ".tab";

	/**
	 * The first character of an auxiliary file. The file which stores
	 * the persistent state of the table has the table name.
	 */
	private static final String AUX_FILE_PREFIX = "~";

	/**
	 * The current sequence number of the table file, which is stored in the
	 * file and incremented on each write; after Integer.MAX_VALUE it
	 * restarts with 1.
	 */
	private int m_tableFileSeq = 0;

	/**
	 * The current value for the unique system key.
	 */
	private long m_sysKey = 0;

	/**
	 * For internal buffering: dummy logentry for insert rows without triggers.
	 */
	private static final DatabaseLogentry DUMMY_LOGENTRY = new Logentry();

	/**
	 * Used only by createFromStream. Every other field is filled by readFromStream.
	 */
	private Table() {
		m_tree = new TreeMap();
	}

	/**
	 * Constructor of table with user-defined key, if <code>keyColumnNames</code> is not
	 * null. If this list is null, a system key is created.
	 * @param keyColumnNames the list of user-defined key column names; if the list is null,
	 * the table gets a system key.
	 */
	public Table(TableName tabname, LinkedList columnNameList,
                 LinkedList columnTypeList, LinkedList keyColumnNames) throws SQLException
	{
		m_tableName = tabname;
		m_tree = new TreeMap();
		m_colNameMap = new Hashtable();
		m_colNameList = new String[columnNameList.size() + 1];
		m_colTypeList = new byte[columnNameList.size() + 1];
		m_colTypeList[0] = 0;

		Iterator colNameIter = columnNameList.iterator();
		Iterator colTypeIter = columnTypeList.iterator();

		int colNo = 0;

		while (colNameIter.hasNext()) {
			colNo += 1;
			m_colNameList[colNo] = (String) colNameIter.next();
			m_colNameMap.put(m_colNameList[colNo], new Integer(colNo));
            // columnTypeList must hold one Byte for each column name, in the same order.
            m_colTypeList[colNo] = ((Byte) colTypeIter.next()).byteValue();
			// The bounds hold the highest column numbers, not counts. A column of type 4 counts as
			// numeric and any other type as an object column. getNewRow uses both bounds to size
			// rows.
			if ( m_colTypeList[colNo] == 4 )	// numeric column
				m_maxNumericColNo = colNo;
			else
				m_maxObjectColNo = colNo;
		}

		if ( keyColumnNames != null ) {
			createKeyMetaData(keyColumnNames);
			return;
		}

		m_primKeyType = NUM_KEY;
		// The system key lives in column 0. m_keyColNoList becomes {-1, 0}, which is what
		// isSystemKeyDefined tests, and column 0 is key column 1.
		m_colTypeList[0] = 4;	// numeric system key column
		m_keyColNoList = new int[2];
		m_keyColNoList[0] = -1;
		m_keyColNoList[1] = 0;
		m_keyColNoOfRowNo = new int[m_colTypeList.length];
		Arrays.fill(m_keyColNoOfRowNo, -1);
		m_keyColNoOfRowNo[0] = 1;

		// The numeric bound is at least 1 for system-key tables, even when no user column is
		// numeric.
		if ( m_maxNumericColNo < 1 )
			m_maxNumericColNo = 1;
	}

	/**
	 * Adds a trigger.
	 */
	public synchronized void addTrigger(int triggerType,
											   TableTrigger trigger) throws SQLException
	{
		if ( m_trigger == null )
			m_trigger = new TableTrigger[3];

		// The trigger type indexes slots 0 to 2 (delete, insert, update). Each slot holds at most
		// one trigger.
		if ( m_trigger[triggerType] != null )
			throw ErrorMsg.newSQLException("Duplicate trigger", ErrorMsg.RC_INVALID_STATEMENT);

		m_trigger[triggerType] = trigger;
		// m_insTriggerExists mirrors slot 1, so getInsertTrigger and insertRowWithLogging do not
		// need to inspect the array.
		if ( triggerType == TableTrigger.INSERT_TRIGGER )
			m_insTriggerExists = true;
	}

	/**
	 * Add an index table to list of indexes that need uniqueness.
	 *
	 * @param index the index table to be added
	 */
	private void addUniqueIndex(IndexTable index) {
		if ( m_uniqueIndex == null )
			m_uniqueIndex = new LinkedList();
		m_uniqueIndex.add(index);
	}

	/**
	 * Checks the status of an unloaded table.
	 * If the table is unloaded an exception is thrown.
	 * @exception SQLException thrown if the table cannot be accessed
	 */
	public void checkLoaded() throws SQLException {
		if ( m_unloaded )
			throw ErrorMsg.newSQLException("Table " + m_tableName.toString() +
											" is unloaded", ErrorMsg.RC_UNKNOWN_TABLE_NAME);
	}

	/**
	 * Tells whether the specified column exists.
	 * @param colName column name (attribute and qualifier)
	 * @return true if the column exists.
	 */
	public boolean containsColumn(String colName) {
		return m_colNameMap.containsKey(colName);
	}

	/**
	 * Creates a new table from a database input stream.
	 * @param inStream the input stream
	 * @param loadContent whether the table content exists in the stream
	 * @return the newly created table object
	 * @exception IOException Is thrown if a read error occurs or the
	 * version is wrong.
	 */
	static Table createFromStream(DatabaseInputStream inStream,
												boolean loadContent)
											   throws IOException
	{
		/*
		 * Check protocol version
		 */
		int version = inStream.readInt();
		// Backups use their own version value, which differs from the one in persistent table
		// files.
		if ( version != TABLE_BACKUP_VERSION )
			throw new IOException("Wrong table version " +
					version + " (required version: " + TABLE_BACKUP_VERSION + ")");
		Table tab = new Table();
		tab.readFromStream(inStream, loadContent);
		return tab;
	}

	/**
	 * Creates a search index on the table.
	 */
	public void createIndex(String indexName, boolean isUnique,
							  LinkedList indexColumnNames, LinkedList isAscending)
				throws SQLException
	{
		/*
		 * Find index number: the smallest index number that is currently
		 * not used is allocated.
		 */
		int newIndexNo = 1;

		if ( m_indexTabByName != null ) {
			if ( m_indexTabByName.containsKey(indexName) )
				throw ErrorMsg.newSQLException("Duplicate index name '" +
					 indexName + "'", ErrorMsg.RC_DUPLICATE_INDEX_NAME);

			// This chooses the smallest free number. Used numbers {1, 3} give 2. If every number
			// from 1 to size is taken, as with {1, 2}, the result is size + 1, which is 3.
			newIndexNo = -1;
			for (int currNo = 1; currNo <= m_indexTabByNumber.size(); currNo += 1) {
				if ( !m_indexTabByNumber.containsKey(new Integer(currNo)) ) {
					newIndexNo = currNo;
					break;
				}
			}
			if ( newIndexNo == -1 )
				newIndexNo = m_indexTabByNumber.size() + 1;
		}

		IndexTable newIndexTab = new IndexTable(this, indexName, newIndexNo, isUnique,
												indexColumnNames, isAscending);
		/*
		 * Iterate through the database table and add all entries;
		 * if the table already contains entries that are not unique,
		 * an exception must be thrown.
		 */
		Iterator iter = getIterator();

		while ( iter.hasNext() ) {
			TableRow currRow = (TableRow) iter.next();
			// Each row's unique index key is checked and stored before its entry is added, so a
			// duplicate aborts the creation.
			if ( isUnique ) {
				IndexKey indexKey = newIndexTab.checkUniqueGetKey(currRow);
				currRow.setIndexKey(newIndexNo, indexKey);
			}
			newIndexTab.insertIndexRow(currRow);
		}
		// The new index is registered only after all rows are added, so a uniqueness failure
		// leaves the table's index maps unchanged.
		if ( m_indexTabByName == null ) {
			m_indexTabByName = new Hashtable();
			m_indexTabByNumber = new Hashtable();
		}
		m_indexTabByName.put(indexName, newIndexTab);
		m_indexTabByNumber.put(new Integer(newIndexNo), newIndexTab);
		if ( isUnique )
			addUniqueIndex(newIndexTab);
	}

	/**
	 * Creates the m_keyColNo.. arrays for a user-defined key.
	 * @param keyColumnNames The user-defined key.
	 * @exception SQLException Is thrown in case of key errors.
	 */
	private void createKeyMetaData(LinkedList keyColumnNames)
								   throws SQLException
	{
		m_keyColNoList = new int[keyColumnNames.size() + 1];
		m_keyColNoOfRowNo = new int[m_colTypeList.length];
		Arrays.fill(m_keyColNoOfRowNo, -1);

		boolean charFound = false;
		boolean numFound = false;
		boolean objFound = false;

		Iterator iter = keyColumnNames.iterator();
		int keyCol = 0;

		while ( iter.hasNext() ) {
			keyCol += 1;
			// getColumnNo throws for an unknown name, so a bad key column aborts construction.
			m_keyColNoList[keyCol] = getColumnNo((String) iter.next());
			m_keyColNoOfRowNo[m_keyColNoList[keyCol]] = keyCol;
			byte colType = getColumnType(m_keyColNoList[keyCol]);
			switch ( colType ) {
				case 2 :	// character column
					charFound = true;
					break;
				case 4 :	// numeric column
					numFound = true;
					break;
				default :
					objFound = true;
			}
		}
		// One numeric column gives NUM_KEY and one character column gives CHAR_KEY. Two numeric
		// columns give NUM_NUM_KEY, and three or more give MULTI_NUM_KEY. Several character
		// columns give MULTI_CHAR_KEY. A mix of numeric and character columns, or any other column
		// type, gives MULTI_COL_KEY.
		m_primKeyType = MULTI_COL_KEY;
		if ( objFound )
			return;
		if ( keyCol == 1 )
			m_primKeyType = numFound ? NUM_KEY : CHAR_KEY;
		else
			if ( !charFound )
				m_primKeyType = (keyCol == 2) ? NUM_NUM_KEY : MULTI_NUM_KEY;
			else
				if ( !numFound )
					m_primKeyType = MULTI_CHAR_KEY;
	}

	/**
	 * Deletes the index entries of the specified row.
	 * @param row the deleted row
	 */
	public void deleteRowIndexEntries(DatabaseTableRow row) {
		Enumeration iter = getIndexTableIterator();
		if ( iter == null )
			return;
		while ( iter.hasMoreElements() ) {
			IndexTable currIndex = (IndexTable) iter.nextElement();
			currIndex.removeIndexRow(row.getKey(currIndex.getIndexNumber()));
		}
	}

	/**
	 * Drops an index table.
	 * @param indexName The name of index table to be dropped.
	 * @exception SQLException Is thrown if the table has no index
	 * <code>indexName</code>.
	 */
	public void dropIndex(String indexName) throws SQLException {
		// When the table has no indexes, dropping any name is silently ignored. An unknown name
		// raises an error only when indexes exist.
		if ( !existsIndex() )
			return;
		IndexTable indexTab = (IndexTable) m_indexTabByName.get(indexName);
		if ( indexTab == null )
			throw ErrorMsg.newSQLException("Unknown index name '" + indexName + "'", -4004);

		if ( indexTab.isUnique() ) {
			m_uniqueIndex.remove(indexTab);
			if ( m_uniqueIndex.size() <= 0 )
				m_uniqueIndex = null;
		}
		m_indexTabByName.remove(indexName);
		m_indexTabByNumber.remove(new Integer(indexTab.getIndexNumber()));
		// Empty maps are reset to null, so existsIndex reports false and numbering restarts at 1.
		if ( m_indexTabByName.size() <= 0 ) {
			m_indexTabByName = null;
			m_indexTabByNumber = null;
		}
	}

	/**
	 * Drops the trigger of specified type.
	 */
	public synchronized void dropTrigger(int triggerType) throws SQLException {
		if ( m_trigger == null || m_trigger[triggerType] == null )
			throw ErrorMsg.newSQLException("Trigger not found", ErrorMsg.RC_UNKNOWN_OBJECT);

		m_trigger[triggerType] = null;

		if ( m_trigger[TableTrigger.DELETE_TRIGGER] == null &&
			 m_trigger[TableTrigger.INSERT_TRIGGER] == null &&
			 m_trigger[TableTrigger.UPDATE_TRIGGER] == null )
			m_trigger = null;

		if ( triggerType == TableTrigger.INSERT_TRIGGER )
			m_insTriggerExists = false;
	}

	/**
	 * Loads table contents from persistent memory if the table is unloaded.
	 * @exception SQLException Is thrown in case of an I/O error.
	 */
	public synchronized void ensureTableIsLoaded()
							throws SQLException
	{
		if ( !m_unloaded )
			return;
		File tableFile = getTableFile(false);
		// m_schemaFolder is tested first because getTableFile returns null for a non-persistent
		// table. A missing file is treated as an empty, loaded table.
		if ( m_schemaFolder == null || !tableFile.exists() ) {
			m_unloaded = false;
			return;
		}
		try {
			readContentFromFile(tableFile);
			Enumeration indexIter = getIndexTableIterator();
			if ( indexIter != null ) {
				while ( indexIter.hasMoreElements() ) {
					IndexTable indexTab = (IndexTable) indexIter.nextElement();
					// Index metadata survives unloading but its entries do not, so every index is
					// rebuilt after the rows are read.
					recreateIndex(indexTab);
				}
			}
			m_unloaded = false;
		}
		catch (IOException ex) {
			// Partially read rows are discarded, and m_unloaded stays true, so a later call
			// retries the load.
			m_tree.clear();
			throw ErrorMsg.newSQLException(ex, ErrorMsg.RC_HOST_FILE_IO_ERROR);
		}
	}

	/**
	 * Tells whether the table has index tables.
	 * @return True if index tables exist.
	 */
	public boolean existsIndex() {
		return ( m_indexTabByName == null ) ? false
										: (m_indexTabByName.size() > 0);
	}

	/**
	 * Gets the table row specified by the key value. No synchronization
	 * is done. If the key refers to an index, the first found index
	 * row is returned.
	 * @param key the key of the row to be found.
	 * @return the found row or null if the row has not been found.
	 */
	public DatabaseTableRow findRow(DatabaseKey key) {
		if ( key instanceof IndexKey ) {
			if ( m_indexTabByNumber == null )
				return null;
			Integer indexNo = new Integer(((IndexKey) key).getIndexNo());
			IndexTable indexTab = (IndexTable) m_indexTabByNumber.get(indexNo);
			return ( indexTab == null ) ? null
										: indexTab.findIndexRow(key);
		}
		return (DatabaseTableRow) m_tree.get(key);
	}

	/**
	 * Returns a column name of the table.
	 * @param columnNo the column number
	 * @return the column name or null if the column number
	 * is not correct.
	 */
	public String getColumnName(int columnNo) {
		return ( columnNo <= 0 || columnNo >= m_colNameList.length ) ? null
															  : m_colNameList[columnNo];
	}

	/**
	 * Returns the column name list of this table. The result
	 * array contains at index <i>i</i> the column name that belongs to
	 * the column number <i>i</i>.
	 * @return the array of column names of the table.
	 */
	String[] getColumnNameList() {
		return m_colNameList;
	}

	/**
	 * Gets the column number belonging to the column name.
	 * @return the internal number belonging to the column name
	 * @param colName the column name
	 */
	public int getColumnNo(String colName) throws SQLException {
		int colNo = -1;
		Integer colNoObject = (Integer) m_colNameMap.get(colName);
		if ( colNoObject != null )
			colNo = colNoObject.intValue();
		// Column 0 has no name, so the system key column can never be resolved by name.
		if ( colNo <= 0 )
			throw ErrorMsg.newSQLException("Unknown column name '" + colName + "'",
												ErrorMsg.RC_UNKNOWN_COLUMN_NAME);
		return colNo;
	}

	/**
	 * Returns a column type of the table.
	 * @param columnNo the column number
	 * @return the column type
	 * @exception SQLException Is thrown if the internal column
	 * number does not exist.
	 * @see ColumnType
	 */
	public byte getColumnType(int columnNo) throws SQLException {
		// Column 0 is accepted here, unlike in getColumnName, because the system key column has a
		// type.
		boolean isOK = ( m_colTypeList == null ) ? false
											: (columnNo >= 0 && columnNo <= getMaxColNo());
		if ( !isOK )
			throw ErrorMsg.newSQLException("Unknown column type of column number " +
			 								columnNo, ErrorMsg.RC_UNKNOWN_COLUMN_NAME);
		return m_colTypeList[columnNo];
	}

	/**
	 * Returns the column type list of this table. The result
	 * array contains at index <i>i</i> the column type that belongs to
	 * the column number <i>i</i>.
	 * @return the array of column types of the table.
	 */
	byte[] getColumnTypeList() {
		return m_colTypeList;
	}

	/**
	 * Gets the delete trigger of the table, if one exists.
	 */
	public TableTrigger getDeleteTrigger() {
		return ( m_trigger == null ) ? null
									 : m_trigger[TableTrigger.DELETE_TRIGGER];
	}

	/**
	 * Gets the name of the specified index.
	 * @param indexNo the number of the index table.
	 * @return the index name or null if the index table
	 * has not been found.
	 */
	public String getIndexName(int indexNo) {
		if ( m_indexTabByNumber == null )
			return null;
		IndexTable indexTab = (IndexTable) m_indexTabByNumber.get(new Integer(indexNo));
		if ( indexTab == null )
			return null;
		return indexTab.getIndexName();
	}

	/**
	 * Gets the index table names of the table.
	 * @return an enumeration of index table names of this table
	 * or null if no indexes exist.
	 */
	public Enumeration getIndexNamesIterator() {
		return ( m_indexTabByName == null ) ? null
											: m_indexTabByName.keys();
	}

	/**
	 * Gets the number of index tables in this table.
	 * @return the number of index tables
	 */
	public int getIndexTableCount() {
		return ( m_indexTabByName == null ) ? 0
											: m_indexTabByName.size();
	}

	/**
	 * Gets the index tables of this table.
	 * @return the enumeration of the IndexTable objects of this table;
	 * if there is no index, the result is null.
	 */
	public Enumeration getIndexTableIterator() {
		return ( m_indexTabByNumber == null || m_indexTabByNumber.size() <= 0 ) ? null
							  								: m_indexTabByNumber.elements();
	}

	/**
	 * Gets the insert trigger of the table, if one exists.
	 */
	public TableTrigger getInsertTrigger() {
		return ( m_insTriggerExists ) ? m_trigger[TableTrigger.INSERT_TRIGGER] : null;
	}

	/**
	 * Gets an iterator over the table entries.
	 * @return the iterator over the table entries; the elements of the
	 * iterator are the rows of the table.
	 */
	public Iterator getIterator() {
		return m_tree.values().iterator();
	}

	/**
	 * Gets an iterator over the table entries that starts from the
	 * specified key value.
	 * @param startKey minimum value of first element of the iterator or
	 * null for the full table scan
	 * @return the iterator over the table entries; the elements of the
	 * iterator are the rows of the table.
	 */
	public Iterator getIteratorGreaterEqual(DatabaseKey startKey) {
		if ( startKey == null )
			return getIterator();
		if ( startKey instanceof IndexKey ) {
			if ( m_indexTabByNumber == null )
				return getIterator();
			Integer indexNo = new Integer(((IndexKey) startKey).getIndexNo());
			IndexTable indexTab = (IndexTable) m_indexTabByNumber.get(indexNo);
			// An unknown index number falls back to a full scan of the primary tree.
			return ( indexTab == null ) ? getIterator()
										: indexTab.getIndexIteratorGreaterEqual(startKey);
		}
		SortedMap treeTail = m_tree.tailMap(startKey);
		return treeTail.values().iterator();
	}

	/**
	 * Gets the column list of the table primary key. If no user-defined
	 * key exists, the column number zero is returned as the second element;
	 * the first element is -1.
	 * @return The requested column list.
	 */
	public int[] getKeyColumnList() {
		return m_keyColNoList;
	}

	/**
	 * Gets the key column number corresponding to the user-defined row column.
	 * @param rowColNo The user-defined row column number.
	 * @return The key column number.
	 */
	public int getKeyColumnNo(int rowColNo) {
		return m_keyColNoOfRowNo[rowColNo];
	}

	/**
	 * Returns the maximum column number of this table.
	 * @return the maximum column number
	 */
	public int getMaxColNo() {
		return m_colTypeList.length - 1;
	}

	/**
	 * Returns the number of key columns of this table.
	 * @return the number of key columns
	 */
	public int getMaxKeyColumns() {
		return m_keyColNoList.length - 1;
	}

	/**
	 * Returns the maximum numeric column number of this table.
	 *
	 * @return the maximum numeric column number
	 */
	public int getMaxNumericColNo() {
		return m_maxNumericColNo;
	}

	/**
	 * Returns the maximum object column number of this table.
	 *
	 * @return the maximum object column number
	 */
	public int getMaxObjectColNo() {
		return m_maxObjectColNo;
	}

	/**
	 * Returns a table key.
	 * @return the table key matching the primary key type of the table,
	 * or null if no key type is defined.
	 */
	public DatabaseKey getNewKey() {
		switch ( m_primKeyType ) {
			case NUM_NUM_KEY	: return new PrimaryNumNumKey();
			case NUM_KEY		: return new PrimaryNumKey();
			case CHAR_KEY		: return new PrimaryCharKey();
			case MULTI_NUM_KEY	: return new MultiNumKey(getMaxKeyColumns());
			case MULTI_CHAR_KEY	: return new MultiCharKey(getMaxKeyColumns());
			case MULTI_COL_KEY	: return new MultiColKey(getMaxKeyColumns());
		}
		return null;
	}

	/**
	 * Returns a new table row, whose column types are determined by the table definition.
	 * For a table with system key, the first numeric column contains the system
	 * key value, which is guaranteed to be unique.
	 * @return the new table row which does not belong to a table.
	 */
	public TableRow getNewRow() {
		TableRow row = new TableRow(m_maxNumericColNo,
		 							m_maxObjectColNo, getNewKey());
		if ( isSystemKeyDefined() ) {
			long keyValue;
			// Only the counter update is synchronized. Each system key value is handed out once
			// (0, 1, 2, and so on), and the counter is saved in backups so restored tables
			// continue the sequence.
			synchronized (this) {
				keyValue = m_sysKey++;
			}
			row.setNumericCol(0, keyValue);
		}
		return row;
	}

	/**
	 * Gets a new row for the table, whose contents is copied from another row.
	 * @param paramRow the row, whose column values are used to set this newly created
	 * row; columns whose type differs from the table column type are converted
	 * @return the new row, which does not belong to the table.
	 */
	public TableRow getNewRowCopyParam(DatabaseRow paramRow) throws SQLException {
		TableRow newRow = getNewRow();

		// copyContents would overwrite column 0, so the generated system key is saved and put back
		// afterwards.
		if ( isSystemKeyDefined() ) {
			long sysKey = newRow.getNumericCol(0);
			newRow.copyContents(paramRow);
			newRow.setNumericCol(0, sysKey);
		}
		else
			newRow.copyContents(paramRow);
		/*
		 * Column type check
		 */
		byte[] newRowColTypes = newRow.getColumnTypeList();

		// Column 0, the system key, is never converted. Columns whose type in the new row is 0 are
		// left as copied, and any other mismatch is copied again with the table's column type.
		for (int colNo = 1; colNo < m_colTypeList.length; colNo += 1) {
			if ( newRowColTypes[colNo] != 0 &&
				 newRowColTypes[colNo] != m_colTypeList[colNo] )
				newRow.copyCol(colNo, m_colTypeList[colNo], paramRow, colNo);
		}
		return newRow;
	}

	/**
	 * Gets information from this table: the number of rows
	 * and the triggers for delete, insert and update.
	 * @return the remarks string
	 */
	String getRemarks() {
		String info = ( m_unloaded ) ? "unloaded"
									 : "number of rows: " + m_tree.size();
		if ( m_trigger != null ) {
			for (int i = 0; i < m_trigger.length; i += 1) {
				if ( m_trigger[i] != null )
					info += "; " + m_trigger[i].toString();
			}
		}
		return info;
	}

	/**
	 * Returns the number of rows of the table.
	 * @return the number of rows; if the table is unloaded, -1 is returned.
	 */
	public int getRowCount() {
		// The value -1 separates an unloaded table from an empty one.
		return ( m_unloaded ) ? -1
							  : m_tree.size();
	}

	/**
	 * Gets the schema name of this table.
	 */
	public String getSchemaName() {
		return m_tableName.getSchema();
	}

	/**
	 * Gets the data file of the table. The file has the name
	 * &lt;identifier&gt;.tab in the schema folder.
	 * @param auxFileWanted should the auxiliary file be returned; this file has
	 * as first character the character '~'.
	 * @return the file which contains the table data or null if the table
	 * is not persistent.
	 */
	private File getTableFile(boolean auxFileWanted) {
		if ( m_schemaFolder == null )
			return null;

		// For the identifier T1, the files are T1.tab and the auxiliary ~T1.tab.
		String filename = m_tableName.getIdentifier() + TABLE_FILE_EXTENSION;
		if ( auxFileWanted )
			filename = AUX_FILE_PREFIX + filename;
		return new File(m_schemaFolder, filename);
	}

	/**
	 * Gets the table name (without the schema name).
	 */
	public String getTableIdentifier() {
		return m_tableName.getIdentifier();
	}

	/**
	 * Gets the table name.
	 */
	public TableName getTableName() {
		return m_tableName;
	}

	/**
	 * Gets the update trigger of the table, if one exists.
	 */
	public TableTrigger getUpdateTrigger() {
		return ( m_trigger == null ) ? null
									 : m_trigger[TableTrigger.UPDATE_TRIGGER];
	}

	/**
	 * Initialization of table with persistent memory status.
	 * @param databaseFolder The database folder.
	 */
	synchronized void initPersistent(File databaseFolder) {
		// Only the first call sets the folder. Later calls keep it.
		if ( m_schemaFolder == null )
			m_schemaFolder = new File(databaseFolder, m_tableName.getSchema());
	}

	/**
	 * Inserts a row into the primary table tree.
	 * The uniqueness of the primary key and of all unique indexes is checked.
	 * The row is also added to all index tables.
	 * @param row the row to be put into the table.
	 * @exception SQLException is thrown if the primary
	 * key or any index column value exists already.
	 */
	public void insertRow(ConnectionHandle connection,
						  TableRow row) throws SQLException
	{
		checkLoaded();
		m_isUpdated = true;
		/*
		 * Check uniqueness
		 */
		if ( m_primKeyType == NUM_KEY )
			row.initNumericKey(m_keyColNoList[1]);
		else
			row.initKey(m_keyColNoList, m_colTypeList);

		// Unique indexes are checked before the tree is touched, so a violation throws before the
		// row is stored.
		if ( m_uniqueIndex != null ) {
			Iterator iter = m_uniqueIndex.iterator();
			while ( iter.hasNext() ) {
				IndexTable indexTab = (IndexTable) iter.next();
				IndexKey indexKey;
				indexKey = indexTab.checkUniqueGetKey(connection, row);
				row.setIndexKey(indexTab.getIndexNumber(), indexKey);
			}
		}
		/*
		 * Insert row
		 */
		if ( m_tree.get(row.getKey()) != null )
			throw ErrorMsg.newSQLException("Duplicate key (" + row.getKey().toString() +
					") of table " + m_tableName.toString(), ErrorMsg.RC_DUPLICATE_KEY);

		m_tree.put(row.getKey(), row);
		insertRowIndexEntries(row);
	}

	/**
	 * Inserts the entries of the specified row into all index tables of the table.
	 * @param row the row to be inserted
	 */
	public void insertRowIndexEntries(DatabaseTableRow row) {
		Enumeration iter = getIndexTableIterator();
		if ( iter == null )
			return;
		while ( iter.hasMoreElements() ) {
			IndexTable currIndex = (IndexTable) iter.nextElement();
			currIndex.insertIndexRow((TableRow) row);
		}
	}

	/**
	 * Inserts a row into the primary table tree.
	 * The operation is written into the log (in case of an error
	 * or rollback the operation is reversed). The uniqueness of the primary key
	 * and of all unique indexes is checked. The row is also added to all index tables.
	 * @param newRow the row to be put into the table.
	 * @return the logentry, or null if the existing row with the same key
	 * is locked by another connection.
	 * @exception SQLException Is thrown if a unique key check fails.
	 */
	public DatabaseLogentry insertRowWithLogging(ConnectionHandle connection,
											 DatabaseTableRow newRow)
									 throws SQLException
	{
		// The new row is locked for this connection before the table monitor is taken, so it is
		// already owned when it becomes visible in the tree.
		newRow.lock(connection);
		ConnectionImpl con = (ConnectionImpl) connection;
		synchronized (this) {
			try {
				insertRow(connection, (TableRow) newRow);
			}
			catch (SQLException ex) {
				// Only error code 200, the duplicate-key error thrown by insertRow, is handled
				// here. Every other failure reaches the caller unchanged.
				if ( ex.getErrorCode() != ErrorMsg.RC_DUPLICATE_KEY )
					throw ex;
				TableRow existingRow = (TableRow) findRow(newRow.getKey());
				// A null result tells the caller that the existing row with the same key is locked
				// by another connection.
				if ( existingRow.isLockCollision(connection) )
					return null;
				// Rows deleted through markRowDeletedWithLogging stay in the tree with a deleted
				// flag. Such a row is overwritten in place, and the existing row is logged as the
				// before image.
				if ( !existingRow.isDeleted() )
					throw ex;
				/*
				 * Existing row is logically deleted: replace row,
				 * no trigger functions are called
				 */
				UpdateLogentry logentry =
						new UpdateLogentry(this, existingRow);
				con.addLogentry(logentry);
				replaceRow((TableRow) newRow);
				return logentry;
			}
		}
		// With autocommit on and no insert trigger, nothing is logged. The shared static dummy
		// entry is returned instead of null, because null means a lock collision.
		if ( !m_insTriggerExists
			 && connection.getAutoCommit() )
			return DUMMY_LOGENTRY;
		InsertLogentry logentry =
			new InsertLogentry(this, newRow.getKey());
		con.addLogentry(logentry);
		return logentry;
	}

	/**
	 * Tells whether the table is read-only. Default: read/write table.
	 */
	public boolean isReadOnly() {
		return ( m_tableType == TAB_READ_ONLY );
	}

	/**
	 * Checks if the system key is used.
	 * @return tells if a system key is defined in the table.
	 */
	public boolean isSystemKeyDefined() {
		return ( m_keyColNoList[1] == 0 );
	}

	/**
	 * Makes a logical delete of a row and writes undo data into the log.
	 * @param row the row to be marked as deleted.
	 * @return the new logentry object.
	 */
	public DatabaseLogentry markRowDeletedWithLogging(ConnectionHandle connection,
											DatabaseTableRow row)
	{
		m_isUpdated = true;
		DeleteLogentry logentry = new DeleteLogentry(this, row.getKey());
		((ConnectionImpl) connection).addLogentry(logentry);
		((TableRow) row).setDeleted(true);
		return logentry;
	}

	/**
	 * Sets tables as updated.
	 */
	public void markTableUpdated() {
		m_isUpdated = true;
	}

	/**
	 * Prints the contents of the table rows on the system console. For each row, the
	 * row contents and the row key are printed, followed by the index tables.
	 */
	public synchronized void printContents() {
		Console.println();
		Console.println("===== table " + m_tableName.toString() + " (rows: " + m_tree.size() + ") =====");
		int rowCount = 0;
		Iterator iter = m_tree.entrySet().iterator();
		while ( iter.hasNext() ) {
			rowCount += 1;
			Map.Entry currEntry = (Map.Entry) iter.next();
			AnyKey key = (AnyKey) currEntry.getKey();
			TableRow row = (TableRow) currEntry.getValue();
			row.printContents(rowCount);

			Console.println("      KEY: " + key.toString());
		}
		Console.println();
		Console.println("==== end of " + m_tableName.toString() + " =====");
		Console.println();
		Enumeration indexIter = getIndexTableIterator();
		if ( indexIter != null ) {
			while ( indexIter.hasMoreElements() ) {
				IndexTable indexTab =
					(IndexTable) indexIter.nextElement();
				indexTab.printContents();
			}
		}
	}

	/**
	 * Reads the table content from a persistent file folder.
	 * @param tableFile the file which contains the table data.
	 * @exception IOException Is thrown if a read error occurs
	 * or if the file has an incorrect format.
	 */
	private synchronized void readContentFromFile(File tableFile)
										  throws IOException
	{
		if ( !tableFile.exists() )
			return;
		FileInputStream fileStream = new FileInputStream(tableFile);
		try {
		DatabaseInputStream inStream = new DatabaseInputStream(fileStream);

		int requiredVersion = TABLE_PERSISTENT_VERSION;
		int inputVersion = inStream.readInt();
		m_tableFileSeq = inStream.readInt();
		// The sequence number is read before the version check because both header fields are read
		// in file order.
		if ( inputVersion != requiredVersion )
			throw new IOException("DBfolder error: wrong file version " + inputVersion +
				" in " + tableFile.getAbsolutePath() +
				", required version: " + requiredVersion);
		TableName inputName = TableName.createFromStream(inStream);
		if ( !inputName.equals(m_tableName) )
			throw new IOException("DBfolder error: wrong table name " + inputName.toString() +
				" in " + tableFile.getAbsolutePath() +
				", required name: " + m_tableName.toString());
		byte[] inputColTypeList = inStream.readByteArray();
		int[] inputKeyColNoList = inStream.readIntArray();
		// The file must match the current column types and key columns exactly. Otherwise the
		// stored rows cannot be read into this table.
		if ( !Arrays.equals(inputKeyColNoList, m_keyColNoList)
			 || !Arrays.equals(inputColTypeList, m_colTypeList) )
			throw new IOException("DBfolder error: catalog mismatch in " +
				 tableFile.getAbsolutePath() + " [table: " + m_tableName.toString() + "]");
		readPrimaryTree(inStream);

		inputVersion = inStream.readInt();
		fileStream.close();
		// The trailing version detects a file that ends early or has extra data before its end.
		if ( inputVersion != requiredVersion )
			throw new IOException("DBfolder error: wrong end-of-file version " + inputVersion +
				" in " + tableFile.getAbsolutePath() +
				", required version: " + requiredVersion);
		}
		finally {
			fileStream.close();
		}
	}

	/**
	 * Reads the table basic data from an input stream. This stream might contain
	 * the table contents or not.
	 * @param inStream the input stream
	 * @param loadContent should the contents of the tables be read too
	 * @exception IOException Is thrown if a read error occurs.
	 */
	private void readFromStream(DatabaseInputStream inStream, boolean loadContent)
											   throws IOException
	{
		m_tableType = inStream.readInt();
		m_primKeyType = inStream.readInt();
		m_maxNumericColNo = inStream.readInt();
		m_maxObjectColNo = inStream.readInt();
		m_sysKey = inStream.readLong();
		m_colNameList = inStream.readStringArray();
		m_colTypeList = inStream.readByteArray();
		m_keyColNoList = inStream.readIntArray();
		m_keyColNoOfRowNo = inStream.readIntArray();

		m_tableName = TableName.createFromStream(inStream);

		// A table built from a backup stream restarts its file sequence. The next write to the
		// table file will store 1.
		m_tableFileSeq = 0;
		int triggerCount = inStream.readInt();
		for (int i = 0; i < triggerCount; i += 1) {
			// Each trigger slot is preceded by a presence flag, mirroring the loop in
			// writeToStream.
			if ( inStream.readBoolean() ) {
				TableTrigger trigger = null;
				try {
					Class triggerHandler = Class.forName("com.sap.sdb.minDB.sql.TriggerHandler");
					trigger = (TableTrigger) triggerHandler.newInstance();
				}
				catch (Exception ex) {
					throw new IOException(ex.toString());
				}
				trigger.readFromStream(inStream, this);
			}
		}

		if ( loadContent ) {
			m_unloaded = false;
			// Rows restored from the stream are not yet in the table file, so the table is marked
			// updated and the next writeContentIntoFile persists them.
			m_isUpdated = true;
			readPrimaryTree(inStream);
		}
		else {
			// The rows stay out of memory until ensureTableIsLoaded reads them from the table
			// file.
			m_unloaded = true;
			m_isUpdated = false;
		}
		// Index entries are rebuilt from the rows when content is loaded, so the rows must be read
		// before this call.
		readIndexTables(inStream, loadContent);

		// The name map is not stored in the stream. It is rebuilt from the name list, starting at
		// 1 because element 0 is null.
		m_colNameMap = new Hashtable();
		for (int colNo = 1; colNo < m_colNameList.length; colNo += 1)
			m_colNameMap.put(m_colNameList[colNo], new Integer(colNo));
	}

	/**
	 * Read index tables from input stream.
	 * @param inStream the stream for reading the index tables
	 * from a file.
	 * @exception IOException Is thrown if a read error occurs.
	 */
	private void readIndexTables(DatabaseInputStream inStream, boolean loadContent)
							throws IOException
	{
		int indexTableCount = inStream.readInt();
		if ( indexTableCount <= 0 )
			return;

		m_indexTabByName = new Hashtable();
		m_indexTabByNumber = new Hashtable();
		for (int i = 0; i < indexTableCount; i += 1) {
			IndexTable indexTab = new IndexTable();
			indexTab.readMetaDataFromStream(inStream);
			if ( indexTab.isUnique() )
				addUniqueIndex(indexTab);
            m_indexTabByName.put(indexTab.getIndexName(), indexTab);
            m_indexTabByNumber.put(new Integer(indexTab.getIndexNumber()), indexTab);
			// Index entries are never stored in the stream. Only the metadata is read, and the
			// entries are recomputed from the primary tree.
			if ( loadContent )
				recreateIndex(indexTab);
		}
	}

	/**
	 * Reads the primary tree from an input stream. The primary tree contains
	 * the table rows.
	 * @param inStream the stream from which the rows are read
	 */
	private void readPrimaryTree(DatabaseInputStream inStream) throws IOException {
		int rowCount = inStream.readInt();
		for (int i = 0; i < rowCount; i += 1) {
			TableRow row = TableRow.createTableRowFromStream(inStream);
			m_tree.put(row.getKey(), row);
		}
	}

	/**
	 * Recreates the index specified.
	 * @param indexTab the index to be created
	 */
	private void recreateIndex(IndexTable indexTab) {
		indexTab.removeAllIndexRows();
		Iterator rowIter = getIterator();
		while ( rowIter.hasNext() ) {
			TableRow currRow = (TableRow) rowIter.next();
			indexTab.insertIndexRow(currRow);
		}
	}

	/**
	 * Removes all rows of the table and updates all search index tables accordingly.
	 */
	public void removeAll() {
		// An unloaded table holds no rows, so there is nothing to clear.
		if ( m_unloaded )
			return;
		m_isUpdated = true;
		m_tree.clear();
		Enumeration iter = getIndexTableIterator();
		if ( iter == null )
			return;
		while ( iter.hasMoreElements() ) {
			IndexTable indexTab = (IndexTable) iter.nextElement();
			indexTab.removeAllIndexRows();
		}
	}

	/**
	 * Finds and removes a row from the table and deletes all
	 * corresponding index table entries.
	 * @param key the primary key of the row to be removed
	 * @return the removed row object or null if no row with the
	 * specified key has been found.
	 */
	public DatabaseTableRow removeRow(DatabaseKey key) {
		TableRow row = (TableRow) m_tree.remove(key);

		// Index entries are deleted only when a row with the key actually existed.
		if ( row != null ) {
			m_isUpdated = true;
			if ( existsIndex() )
				deleteRowIndexEntries(row);
		}
		return row;
	}

	/**
	 * Replaces the old by the updated row in the table;
	 * if indexes exist, all of them are updated too.
	 * @param newRow The row that replaces the old row.
	 */
	public void replaceRow(TableRow newRow) {
		m_isUpdated = true;
		if ( !existsIndex() ) {
			m_tree.put(newRow.getKey(), newRow);
			return;
		}
		TableRow oldRow = (TableRow) m_tree.get(newRow.getKey());
		// The old row's index entries must be removed before the put, because afterwards the old
		// row can no longer be reached by its key.
		deleteRowIndexEntries(oldRow);
		oldRow = null;  // release the reference to the old row
		m_tree.put(newRow.getKey(), newRow);
		insertRowIndexEntries(newRow);
	}

	/**
	 * Puts back the old row in case of a unique constraint violation during
	 * replacement of the old row.
	 * @param updLogentry the update logentry
	 * @param afterImageRow the new row that has been stored already
	 * and that must be replaced by the before image row
	 * @param badIndex the undo operation of the logentry must not
	 * be repeated for this index
	 * @exception SQLException Is thrown if an unexpected
	 * unique constraint violation occurs.
	 */
	private void rollbackUpdateAfterIndexError(
			DatabaseLogentry updLogentry, TableRow afterImageRow, IndexTable badIndex)
			throws SQLException
	{
		TableRow beforeImageRow = (TableRow) updLogentry.getBeforeImageRow();
		Enumeration iter = getIndexTableIterator();
		// This enumerates the same index map in the same order as updateRowIndexEntries, so
		// stopping at badIndex undoes exactly the indexes already updated, plus the failing one.
		while ( iter.hasMoreElements() ) {
			IndexTable currIndex = (IndexTable) iter.nextElement();
			// The failing index never got the after-image entry, so only the before image is
			// inserted again there.
			if ( currIndex != badIndex )
				currIndex.removeIndexRow(
						afterImageRow.getKey(currIndex.getIndexNumber()));
			currIndex.insertIndexRow(beforeImageRow);
			if ( currIndex == badIndex )
				break;
		}
		// The tree entry goes back to the before image, and the logentry is told to skip its own
		// rollback so the undo is not applied twice.
		m_tree.put(beforeImageRow.getKey(), beforeImageRow);
		((UpdateLogentry) updLogentry).setIgnoreRollback();
	}

	/**
	 * Sets the table type (read-only: true).
	 */
	public void setReadOnly(boolean readOnly) {
		m_tableType = ( readOnly ) ? TAB_READ_ONLY
								   : TAB_READ_WRITE;
	}

	/**
	 * Changes the table name.
	 * @param tabname the new table name
	 * @exception SQLException thrown in case of an I/O error while
	 * rewriting the table file.
	 */
	void setTableName(TableName tabname) throws SQLException {
		if ( m_schemaFolder == null ) {
			m_tableName = tabname;
			return;
		}

		try {
			// The original unload state is remembered, so the table is rewritten under the new
			// name and unloaded again if it was unloaded before.
			boolean isUnloaded = m_unloaded;
			ensureTableIsLoaded();

			TableName oldName = m_tableName;
			File oldFile = getTableFile(false);
			File oldAuxFile = getTableFile(true);
			// getTableFile derives the file name from m_tableName, so the new name must be set
			// before writing and reset if writing fails.
			m_tableName = tabname;
			// A stale auxiliary file would block renaming the old table file.
			oldAuxFile.delete();		// just to be sure
			if ( oldFile.renameTo(oldAuxFile) ) {
				try {
					m_isUpdated = true;
					writeContentIntoFile(isUnloaded);
				}
				catch (Exception ex) {
					// On failure, the file under the new name is removed, the old file gets its
					// old name back, and the old table name is restored.
					File newFile = getTableFile(false);
					newFile.delete(); // new file is fully deleted
					oldAuxFile.renameTo(oldFile); // old file name restored
					m_tableName = oldName;
					throw ex;
				}
			}
		}
		catch (Exception ex) {
			throw ErrorMsg.newSQLException(ex, ErrorMsg.RC_HOST_FILE_IO_ERROR);
		}
	}

	/**
	 * Makes an UPDATE operation and writes undo data into the log.
	 * @param row the row to receive the updated column contents
	 * @return the logentry object
	 */
	public DatabaseLogentry updateLogging(ConnectionHandle connection,
										  DatabaseTableRow row)
	{
			m_isUpdated = true;
			UpdateLogentry logentry =
					new UpdateLogentry(this, (TableRow) row);
			((ConnectionImpl) connection).addLogentry(logentry);
			return logentry;
	}

	/**
	 * Updates the index entries after a row has been put into the table.
	 * @param updLogentry if a unique constraint violation has occurred,
	 * the old table row reference is put back in the row after the
	 * partial rollback of the index row modifications
	 * @param row the updated row
	 * @exception SQLException is thrown if a unique constraint violation occurs
	 */
	public void updateRowIndexEntries(DatabaseLogentry updLogentry,
									  DatabaseTableRow row)
								  throws SQLException
	{
		Enumeration iter = getIndexTableIterator();
		IndexTable badIndex = null;
		SQLException indexException = null;

		if ( iter == null )
			return;
		// This stops at the first index that rejects the new values. The remaining indexes are
		// never touched, which is what the rollback relies on.
		while ( iter.hasMoreElements() && indexException == null ) {
			IndexTable currIndex = (IndexTable) iter.nextElement();
			try {
				currIndex.updateRowEntry((TableRow) row);
			}
			catch (SQLException ex) {
				badIndex = currIndex;
				indexException = ex;
			}
		}
		if ( indexException != null ) {
			rollbackUpdateAfterIndexError(updLogentry, (TableRow) row, badIndex);
			throw indexException;
		}
	}

	/**
	 * Writes the table contents into its file if the table was updated.
	 * @param unloadTable should the table be unloaded
	 * @return whether or not the file was written
	 */
	synchronized boolean writeContentIntoFile(boolean unloadTable)
											   throws IOException
	{
		boolean fileWritten = false;
		// Nothing is written for an unloaded table, a non-persistent table, or a table that is
		// unchanged and not being unloaded.
		if ( m_unloaded
			 || m_schemaFolder == null
			 || !(m_isUpdated || unloadTable) )
			return fileWritten;
		if ( !m_isUpdated ) {
			if ( unloadTable ) {
				// The file on disk already matches memory, so unloading only drops the rows.
				// removeAll must run before m_unloaded is set, because it does nothing on an
				// unloaded table.
				removeAll();
				m_unloaded = true;
			}
			return fileWritten;
		}

		// The sequence skips 0 and negative values when it wraps: Integer.MAX_VALUE (2147483647)
		// is followed by 1.
		if ( m_tableFileSeq < Integer.MAX_VALUE )
			m_tableFileSeq += 1;
		else
			m_tableFileSeq = 1;
		try {
			m_schemaFolder.mkdir();
			/*
			 * The old file is renamed to the auxiliary file and
			 * restored if writing the new file fails.
			 */
			File outFile = getTableFile(false);
			File auxFile = getTableFile(true);
			// A leftover auxiliary file from an earlier failed write is removed first, so it
			// cannot get in the way of renaming the current file.
			auxFile.delete();

			boolean fileAlreadyExists = outFile.exists();
			boolean fileRenamed = outFile.renameTo(auxFile);

			// renameTo also returns false when there is no file yet, so a failed rename is fatal
			// only if a previous file existed.
			if ( fileAlreadyExists && !fileRenamed )
				throw new IOException("file " + outFile.getAbsolutePath() + " not accessible");

			try {
				FileOutputStream fileStream = new FileOutputStream(outFile);
				try {
				DatabaseOutputStream outStream = new DatabaseOutputStream(fileStream);

				// The persistent file layout is version, sequence, table name, column types, key
				// columns, rows, and the version again as a trailer. readContentFromFile expects
				// exactly this order.
				outStream.writeInt(TABLE_PERSISTENT_VERSION);
				outStream.writeInt(m_tableFileSeq);
				m_tableName.writeToStream(outStream);
				outStream.writeByteArray(m_colTypeList);
				outStream.writeIntArray(m_keyColNoList);
				writePrimaryTree(outStream);
				outStream.writeInt(TABLE_PERSISTENT_VERSION);
				}
				finally {
					fileStream.close();
				}
				fileWritten = true;
			}
			catch (Exception ex) {
				// The partial new file is removed and the previous file is moved back under its
				// real name, so the disk keeps the last complete state.
				outFile.delete(); // delete partially filled file
				if ( fileAlreadyExists )
					auxFile.renameTo(outFile); // old file restored
				throw ex;
			}
			// The previous contents are discarded only after the new file has been closed
			// successfully.
			if ( fileAlreadyExists )
				auxFile.delete(); // old file is finally deleted
		}
		catch (IOException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new IOException(ex.toString());
		}
		// The flag is cleared only after a successful write, so any exception leaves the table
		// marked as updated for the next attempt.
		m_isUpdated = false;
		if ( unloadTable ) {
			// removeAll returns at once when m_unloaded is set, so the rows must be cleared before
			// the flag is set. Swapping these two lines would keep the rows in memory while
			// reporting the table as unloaded.
			removeAll();
			m_unloaded = true;
		}
		return fileWritten;
	}

	/**
	 * Writes index tables meta data into a backup.
	 * @param outStream the stream for writing the index tables
	 * @exception IOException If a output operation error occurs.
	 */
	private void writeIndexTablesMetaData(DatabaseOutputStream outStream)
						   throws IOException
	{
		if ( !existsIndex() ) {
			outStream.writeInt(0);
			return;
		}
		outStream.writeInt(m_indexTabByName.size());
		Enumeration iter = getIndexTableIterator();
		while ( iter.hasMoreElements() ) {
			IndexTable indexTab = (IndexTable) iter.nextElement();
			indexTab.writeMetaDataToStream(outStream);
		}
	}

	/**
	 * Writes all rows of the primary table tree into an output stream.
	 * No synchronization is done.
	 * @param outStream the stream for writing the primary tree
	 */
	private void writePrimaryTree(DatabaseOutputStream outStream) throws IOException {
		outStream.writeInt(m_tree.size());
		Iterator treeIter = getIterator();
		while ( treeIter.hasNext() ) {
			TableRow currRow = (TableRow) treeIter.next();
			currRow.writeToStream(outStream);
		}
	}

	/**
	 * Writes data of this table into a output stream.
	 * @param outStream the stream for writing the table
	 * @exception IOException If a output operation error occurs.
	 */
	synchronized void writeToStream(DatabaseOutputStream outStream, boolean isBackup)
									 throws IOException
	{
		// The field order here must match readFromStream exactly. This backup version is separate
		// from the persistent file version.
		outStream.writeInt(TABLE_BACKUP_VERSION);
		outStream.writeInt(m_tableType);
		outStream.writeInt(m_primKeyType);
		outStream.writeInt(m_maxNumericColNo);
		outStream.writeInt(m_maxObjectColNo);
		outStream.writeLong(m_sysKey);
		outStream.writeStringArray(m_colNameList);
		outStream.writeByteArray(m_colTypeList);
		outStream.writeIntArray(m_keyColNoList);
		outStream.writeIntArray(m_keyColNoOfRowNo);
		m_tableName.writeToStream(outStream);

		if ( m_trigger == null )
			outStream.writeInt(0);
		else {
			outStream.writeInt(m_trigger.length);
			for (int i = 0; i < m_trigger.length; i += 1) {
				outStream.writeBoolean(m_trigger[i] != null);
				if ( m_trigger[i] != null )
					m_trigger[i].writeToStream(outStream);
			}
		}
		// A backup of an unloaded table reads the rows from the table file just for writing, then
		// clears them so the table stays unloaded.
		if ( isBackup ) {
			if ( m_unloaded )
				readContentFromFile(getTableFile(false));
			writePrimaryTree(outStream);
			if ( m_unloaded )
				m_tree.clear();
		}
		// Index metadata follows the rows, in the same order that readFromStream reads them back.
		writeIndexTablesMetaData(outStream);
	}
}
