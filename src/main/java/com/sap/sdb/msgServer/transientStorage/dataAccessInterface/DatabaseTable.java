package com.sap.sdb.msgServer.transientStorage.dataAccessInterface;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The interface for table objects.
 * <p>
 * Used internally for the MS Transient Storage only. Since this interface is
 * hidden behind a public interface it can be independently specialized and thus
 * easily replaced.</p>
 * <p>
 * In the SDB interface single tables are the places where all user data is stored.
 * In this package they are represented by DatabaseTables.</p>
 * <p>
 * Each DatabaseTable has a unique identifier by which it can be accessed.</p>
 * <p>
 * A DatabaseTable consists of a set (ordered by <code>DatabaseKey</code>) of
 * <code>DatabaseTableRow</code>.</p>
 * @see com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseTableRow
 */
public interface DatabaseTable {

    /**
     * Check if table is fully loaded.
     *
     * @throws          SQLException  The table is not loaded.
     */
    void checkLoaded() throws SQLException;



    /**
     * Check if table contains column <code>columnName</code>.
     *
     * @param columnName    columnName
     * @return              True, iff column exists.
     */
    public boolean containsColumn(String columnName);



    /**
     * Create a new index for inserting/removing rows in the internal data
     * structure of the DatabaseTable.
     *
     * @param indexName            The Index' name and identifier.
     * @param unique               if true, the index is unique.
     * @param indexColNoList       A list with the table column numbers.
     * @param ascendingList        A list an ascending/descending specifier for each index column.
     * @throws SQLException        If the index can not be connected to columns of
     *                             the table (e.g., if the data types do not match).
     */
    void createIndex(String indexName, boolean unique, LinkedList indexColNoList, LinkedList ascendingList)
    throws SQLException;



    /**
     * Delete entries of indices after the row got deleted (logically).
     *
     * @param row              The row to be deleted in each index.
     */
    void deleteRowIndexEntries(DatabaseTableRow row);



    /**
     * Drop the specified index.
     *
     * @param indexName   The identifier of the index to be dropped
     * @throws SQLException  The index could not be dropped.
     */
    void dropIndex(String indexName) throws SQLException;



    /**
     * Check if any index exists.
     *
     * @return  True: Index exists, False: index does not exist
     */
    public boolean existsIndex();



    /**
     * Get the DatabaseTableRow corresponding to <code>key</code> or null if none.
     *
     * @param key   The key to find.
     * @return      The found DatabaseTableRow.
     */
    DatabaseTableRow findRow(DatabaseKey key);



    /**
     * Get columns name for index <code>colNo</code>.
     *
     * @param colNo The column number.
     * @return      The column's name.
     */
    public String getColumnName(int colNo);



    /**
     * Get column's index for column <code>colName</code>.
     *
     * @param  colName                The name of the column.
     * @return                        The index of the column in the table.
     * @throws SQLException           No column with specified name was found.
     */
    int getColumnNo(String colName) throws SQLException;



    /**
     * Get the type of column <code>colNo</code>.
     *
     * @param  colNo                  The column number.
     * @return                        The column's type.
     * @throws SQLException           No column with specified index was found.
     */
    byte getColumnType(int colNo) throws SQLException;



    /**
     * Get the tables delete trigger, or null if not defined.
     *
     * @return the delete trigger
     */
    public TableTrigger getDeleteTrigger();



    /**
     * Get index's name.
     *
     * @param  indexNo                The index no.
     * @return                        The index's name.
     */
    public String getIndexName(int indexNo);



    /**
     * Get the tables insert trigger, or null if not defined.
     *
     * @return the insert trigger
     */
    public TableTrigger getInsertTrigger();



    /**
     * Get row iterator for the DatabaseTable sorted by the primary key.
     *
     * @return  The row iterator.
     */
    Iterator getIterator();



    /**
     * Get row iterator for the DatabaseTable starting at <code>fromKey</code> in the
     * sort order of the primary key.
     *
     * @param  fromKey                Start row at (at the latest) this <code>DatabaseKey</code>.
     * @return                        The row iterator.
     */
    Iterator getIteratorGreaterEqual(DatabaseKey fromKey);



    /**
     * Get the table column number of the specified key column.
     *
     * @param keyColNo  The key column number.
     * @return          The table column number.
     */
    int getKeyColumnNo(int keyColNo);



    /**
     * Get the DatabaseTable's maximum column number for numeric columns.
     * <p>The column numbers start at one, so the returned number is equal to
     * the number of those columns.</p>
     *
     * @return  The DatabaseTable's maximum column number for numeric columns.
     */
    int getMaxNumericColNo();



    /**
     * Get the DatabaseTable's maximum column number for object columns.
     * <p>The column numbers start with one, so the returned number is equal to
     * the number of those columns.</p>
     *
     * @return  The DatabaseTable's maximum column number for object columns.
     */
    int getMaxObjectColNo();



    /**
     * Get colNo, for which there exists a corresponding entry in the column of
     * the TableRow.
     *
     * @return          The DatabaseTable's maximum column number.
     */
    int getMaxColNo();



    /**
     * Get the DatabaseTable's number of key columns.
     *
     * @return  The DatabaseTable's number of key columns.
     */
    int getMaxKeyColumns();



    /**
     * Returns a <em>new</em> key for DatabaseTable keys.
     *
     * @return          The new key.
     */
    DatabaseKey getNewKey();



    /**
     * Get the number of rows in the DatabaseTable.
     *
     * @return #rows
     */
    int getRowCount();



    /**
     * Get the DatabaseTable's schema name.
     *
     * @return The DatabaseTable's schema name.
     */
    String getSchemaName();



    /**
     * Returns table's identifier.
     *
     * @return  The table's identifier.
     */
    String getTableIdentifier();



    /**
     * Get the tables update trigger, or null if not defined.
     *
     * @return the update trigger
     */
    TableTrigger getUpdateTrigger();



    /**
     * @return              True: if system's primary key (implicit index no 0) is defined
     */
    boolean isSystemKeyDefined();



    /**
     * Add <code>DatabaseRow</code> in DatabaseTable and index entries.
     * <p>An error is thrown, if a DatabaseRow with the same primary key is
     * already contained in the DatabaseTable.</p>
     *
     * @param connectionHandle The calling connection.
     * @param databaseTableRow The TableRow to be inserted.
     * @return              Backup copy (a.k.a. &quot;before image&quot;) of
     *                       the modified row {@link DatabaseLogentry}.
     * @throws SQLException  A key-violation or lock collision occurred.
     */
    DatabaseLogentry insertRowWithLogging(ConnectionHandle connectionHandle,
                                          DatabaseTableRow databaseTableRow)
            throws SQLException;



    /**
     * Mark a TableRow virtually deleted in the table (temporary) and in all
     * indices (permanently).
     *
     * @param connection       A connection. Used to avoid lock collisions,
     *                            i.e., two transactions, both setting a lock
     *                            for a TableRow.
     * @param deleteRow     The TableRow to be marked as deleted.
     * @return              Backup copy (a.k.a. &quot;before image&quot;) of
     *                       the modified row {@link DatabaseLogentry}.
     */
    public DatabaseLogentry markRowDeletedWithLogging(ConnectionHandle connection,
                                                      DatabaseTableRow deleteRow);



    /**
     * Mark the table as updated.
     *
     */
    void markTableUpdated();



    /**
     * Remove all rows.
     *
     */
    void removeAll();



    /**
     * Remove the DatabaseTableRow with primary key <code>key</code> from the
     * DatabaseTable and return it (or null).
     * <p>No logging is done. A backup copy of the row must be passed to a logentry
     * first.</p>
     *
     * @param key           The primary key of the row to be removed.
     * @return              Removed DatabaseTableRow (if any).
     */
    DatabaseTableRow removeRow(DatabaseKey key);



    /**
     * Log an update of the row.
     * <p>The old content of the row is backed up.</p>
     * @param connection The connection. (Otherwise there is no reference to the transaction)
     * @param row The row to be checked
     * @return Backup copy (a.k.a. &quot;before image&quot;) of
     *                       the modified row {@link DatabaseLogentry}.
     */
    DatabaseLogentry updateLogging(ConnectionHandle connection, DatabaseTableRow row);



    /**
     * Update index entries from a logentry.
     * <p>Any update for a column not part of an index is ignored.</p>
     *
     * @param updateLogEntry          Logging entry holding the before image of the row.
     * @param newRow                  The row with its new values.
     * @throws SQLException           A key-violation or lock collision occurred.
     */
    void updateRowIndexEntries(DatabaseLogentry updateLogEntry, DatabaseTableRow newRow) throws SQLException;
}
