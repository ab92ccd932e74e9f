package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.common.DatabaseInputStream;
import com.sap.sdb.msgServer.transientStorage.common.DatabaseOutputStream;
import com.sap.sdb.msgServer.transientStorage.common.Row;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.ConnectionHandle;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseKey;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseTableRow;
import com.sap.sdb.msgServer.transientStorage.util.Console;
import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A concrete TableRow object.
 * <p>
 * Used internally for the MS Transient Storage only. Since this class implements
 * the DatabaseTableRow interface it can be independently
 * specialized and thus easily replaced.</p>
 * <p>
 * A TableRow is a Row and can thus store up to three types of values: Character,
 * Numeric and Object.</p>
 * <p>
 * A TableRow corresponds to exactly one primary key, kept both in the table and in
 * the row (redundantly). This primary key is an <code>AnyKey</code> and an Iterator
 * iterates over the Table either with respect to this primary key (if a key
 * defines the iterator) or without any particular sorting order (if no key is
 * specified).</p>
 * <p>
 * A TableRow is furthermore associated to exactly one lock, which can give access to
 * this TableRow exclusively for a particular Transaction on this Table, as long as
 * the TableRow does not get deleted.</p>
 * <p>
 * A TableRow can be part or parent of one or more IndexKey. IndexKeys for a
 * particular TableRow are assigned by the Index object containing this TableRow.
 * </p>
 * <p>
 * A TableRow can serialize its contents (without lock and index key information)
 * to or from an input/output stream. It can also print its contents (including
 * index key and lock information) to the console.</p>
 *
 * @see com.sap.sdb.msgServer.transientStorage.common.Row
 */
public class TableRow extends Row implements DatabaseTableRow {
    /**
     * Logical deletion flag only. The row object stays in the table until something else removes
     * it. It is neither read nor written by the stream methods, so a row read from a stream is not
     * deleted.
     */
    private boolean m_isDeleted;            // is row deleted
    /**
     * Slot of the lock owner in TransList, or -1 (NIL_TRANS_LIST_INDEX) for no lock. The lock
     * counts only while the slot still holds a transaction whose matches() accepts m_transID.
     */
    private int m_transListIndex;           // lock
    /**
     * Paired with m_transListIndex. After a slot is freed and reused, the new transaction has a
     * different ID, so a stale index alone never makes the row look locked.
     */
    private long m_transID;                 // lock
    private DatabaseKey m_primKey;          // primary key (or null)
    /**
     * Grows on demand in setIndexKey and may contain null entries. The array can be shared with
     * another row through assignIndexKeys.
     */
    private IndexKey[] m_indexKeys;         // non-null entries in those usedByIndices

    /**
     * Initialize an empty TableRow.
     * @see com.sap.sdb.msgServer.transientStorage.common.Row#Row()
     */
    TableRow() {
        // Used only by createTableRowFromStream. The primary key stays null until readFromStream
        // fills it.
        super();

        m_isDeleted = false;
        // -1 equals TransList.NIL_TRANS_LIST_INDEX, so a new row starts unlocked.
        m_transListIndex = -1;
        // Transaction.matches() never accepts -1, so this ID cannot match any transaction.
        m_transID = -1;
        m_primKey = null;
        m_indexKeys = null;
    }

    /**
     * Initialize a TableRow of specified size.
     * <p>The two integers <code>maxNumericColNo</code> and <code>maxObjectColNo</code>
     * describe the sizes of the corresponding arrays directly.</p>
     *
     * @param maxNumericColNo       maximum numeric column index.
     * @param maxObjectColNo        maximum object column index.
     * @param primKey               primary key for row.
     * @see com.sap.sdb.msgServer.transientStorage.common.Row#Row(int, int)
     */
    public TableRow(int maxNumericColNo, int maxObjectColNo, DatabaseKey primKey) {
        super(maxNumericColNo, maxObjectColNo);

        m_isDeleted = false;
        m_transListIndex = -1;
        m_transID = -1;
        m_primKey = primKey;
        m_indexKeys = null;
    }

    /**
     * Make a copy of <code>sourceRow</code>.
     * <p>The primary key and the IndexKeys are shared with the <code>sourceRow</code>;
     * only the array of IndexKeys is copied.</p>
     *
     * @param sourceRow The source row.
     * @see com.sap.sdb.msgServer.transientStorage.common.Row#Row(Row)
     */
    public TableRow(TableRow sourceRow) {
        super(sourceRow);

        m_isDeleted = sourceRow.m_isDeleted;
        m_transListIndex = sourceRow.m_transListIndex;
        m_transID = sourceRow.m_transID;
        // The key object is shared, not copied, so addCol on either row changes both keys.
        m_primKey = sourceRow.m_primKey;
        if (sourceRow.m_indexKeys != null) {
            // Only the array is copied, so setIndexKey on the copy leaves the source's array
            // untouched. The IndexKey objects themselves remain shared.
            m_indexKeys = new IndexKey[sourceRow.m_indexKeys.length];
            System.arraycopy(sourceRow.m_indexKeys, 0, m_indexKeys, 0, sourceRow.m_indexKeys.length);
        } else {
            m_indexKeys = null;
        }
    }

    /**
     * Direct transfer of <code>sourceRow.m_indexKeys</code> to <code>m_indexKeys</code>.
     * <p>Used to initially assign the IndexKeys from a heap TableRow (where the
     * IndexKeys are already defined) to an external TableRow (which shall not be
     * touched during this operation): <code>m_indexKeys</code> refers to the
     * new row, while <code>sourceRow.m_indexKeys</code> still refers to the heap
     * row. Result: The heap row keeps its IndexKeys and the external row can
     * now also refer to its IndexKeys.</p>
     *
     * @param sourceRow  The source row (heap row)
     */
    void assignIndexKeys(TableRow sourceRow) {
        // The array reference is shared. A later setIndexKey within the current length writes into
        // both rows. One that grows the array replaces only this row's reference.
        m_indexKeys = sourceRow.m_indexKeys;
    }

    /**
     * Create a TableRow from an input stream.
     *
     * @param  inStream               input stream.
     * @return                        The new row.
     * @throws java.io.IOException    the serialization failed.
     * @see com.sap.sdb.msgServer.transientStorage.common.DatabaseInputStream
     */
    public static TableRow createTableRowFromStream(DatabaseInputStream inStream) throws IOException {
        TableRow retVal = new TableRow();
        // The lock and delete fields keep the constructor defaults (unlocked, not deleted) because
        // the stream does not carry them.
        retVal.readFromStream(inStream);
        return retVal;
    }

    /**
     * Get a copy of the <code>TableRow</code>.
     *
     * @return  the copy.
     */
    public TableRow getCopy() {
        return new TableRow(this);
    }

    /**
     * Get primary key of the <code>TableRow</code>
     *
     * @return  the primary key.
     */
    public DatabaseKey getKey() {
        return m_primKey;
    }

    /**
     * Get the key for specified index.
     * <p>Get primary key or the IndexKey for specified index.</p>
     *
     * @param indexNo   Get the key for this index or primary (<code>indexNo</code>
     *                      == -1)
     * @return          The primary key or the IndexKey.
     */
    public DatabaseKey getKey(int indexNo) {
        // -1 selects the primary key. An index past the end of the array, or no array at all,
        // yields null rather than an exception.
        if (indexNo == -1) {
            return m_primKey;
        } else if ((m_indexKeys != null) && (indexNo < m_indexKeys.length)) {
            return m_indexKeys[indexNo];
        } else {
            return null;
        }
    }

    /**
     * Get the transaction's ID associated with this row.
     * <p>If the respective transaction had not yet been committed or rolled back,
     * the TableRow is (partially) locked by that transaction and no other transaction
     * can modify that TableRow.</p>
     *
     * @return transaction's ID.
     */
    long getTransactionID() {
        return m_transID;
    }

    /**
     * Get the transaction list's index associated with this row.
     * <p>The index can be used to efficiently look up the respective transaction
     * (and its ID) in a TransList.</p>
     *
     * @return transaction list's index.
     */
    int getTransListIndex() {
        return m_transListIndex;
    }

    /**
     * Initialize create primary key from specified columns.
     *
     * @param keyColNoList       specified key columns.
     * @param rowColTypeList     The column types of the row.
     * @throws SQLException      Null values are not allowed for keys.
     */
    void initKey(int[] keyColNoList, byte[] rowColTypeList) throws SQLException {
        // keyColNoList[0]: column no 0 is always invalid. (see Row and Table)

        for (int keyColNo = 1; keyColNo < keyColNoList.length; ++keyColNo) {
            // Maps key column keyColNo (from 1) to a row column. keyColNo is passed unchanged to
            // addCol as the key column number.
            int rowCol = keyColNoList[keyColNo];
            // column state 0: null value
            if (super.getColumnState(rowCol) == 0) {
                throw ErrorMsg.newSQLException("Null value in key column not allowed", ErrorMsg.RC_INVALID_PRIMARY_KEY);
            }
            // Only type codes 2 and 4 are distinguished. Every other code is read through the
            // object getter.
            switch (rowColTypeList[rowCol]) {
                case 2: // character column
                    // m_primKey must be non-null here, so the row must come from the key-taking
                    // constructor or from a stream.
                    m_primKey.addCol(keyColNo, super.getCharCol(rowCol));
                    break;
                case 4: // numeric column
                    m_primKey.addCol(keyColNo, super.getNumericCol(rowCol));
                    break;
                default:
                    m_primKey.addCol(keyColNo, super.getObjectCol(rowCol));
            }
        }
    }

    /**
     * Initialize system's primary key.
     * <p>Adds the numeric value of the specified column as the first key column.
     * This method can also be used by applications defining a single primary key
     * with a numerical value.</p>
     *
     * @param keyColNo      The key column (in the TableRow) to read from.
     * @throws SQLException Reading the numeric column failed.
     */
    void initNumericKey(int keyColNo) throws SQLException {
        // Always fills key column 1 and, unlike initKey, checks no column state.
        m_primKey.addCol(1, super.getNumericCol(keyColNo));
    }

    /**
     * Check if row is deleted.
     *
     * @return <code>true</code> if row is deleted, <code>false</code> if not.
     */
    public boolean isDeleted() {
        return m_isDeleted;
    }

    /**
     * Check if row is locked by a different transaction than the one of <code>connection</code>.
     *
     * @param connection   A connection which is requested to lock the row. Must
     *                     not be <code>null</code>.
     * @return             True if row is locked, false if not.
     */
    public synchronized boolean isLockCollision(ConnectionHandle connection) {
        // connection must be a ConnectionImpl, or the cast fails. Synchronizing on this row
        // serializes lock checks on the same row. TransList locks its singleton separately.
        return TransList.isLockCollision((ConnectionImpl) connection, this);
    }

    /**
     * Lock row for calling transaction.
     * <p>If the row is locked by another open transaction, the lock is not changed.</p>
     *
     * @param connection   A non-null connection which is requested to lock the row.
     * @return             <code>true</code> if lock could be established, <code>false</code> if not
     */
    public synchronized boolean lock(ConnectionHandle connection) {
        // Synchronized on the row so that two connections cannot both see the row as unlocked and
        // both claim it in setLock.
        return TransList.lockTableRow((ConnectionImpl) connection, this);
    }

    /**
     * Print contents of the TableRow.
     *
     * @param rowNo               The row number.
     */
    public void printContents(int rowNo) {
        // The only method here that tolerates a null primary key.
        String keyMsg = (m_primKey == null) ? "undefined key" : m_primKey.toString();

        Console.println();
        if (m_isDeleted) {
            Console.println("   " + rowNo + " --- deleted TABLE ROW: " + keyMsg);
        } else {
            Console.println("   " + rowNo + " --- TABLE ROW: " + keyMsg);
        }
        Console.println("      transListIndex: " + m_transListIndex + ", transID: " + m_transID);
        if (m_indexKeys != null) {
            // Starts at 1, so slot 0 of the index key array is never printed.
            for (int indexNo = 1; indexNo < m_indexKeys.length; ++indexNo) {
                if (m_indexKeys[indexNo] == null) {
                    Console.println("      indexKey" + indexNo + " undefined");
                } else {
                    Console.println("      indexKey" + indexNo + ": " + m_indexKeys[indexNo].toString());
                }
            }
        }
        super.printContents();
    }

    /**
     * Read contents of the respective TableRow from an input stream.
     *
     * @param inStream              input stream.
     * @throws IOException          deserialization failed.
     * @see com.sap.sdb.msgServer.transientStorage.common.DatabaseInputStream
     */
    public void readFromStream(DatabaseInputStream inStream) throws IOException {
        // Row data first, then the key. writeToStream must write in the same order. Lock, delete
        // flag and index keys are left as they were.
        super.readFromStream(inStream);
        // read key
        m_primKey = AnyKey.createFromStream(inStream);
    }

    /**
     * Sets the <em>deleted</em> flag.
     * <p>If set, the TableRow can be physically deleted after the respective
     * transaction is closed.</p>
     *
     * @param deleted   The deletion flag.
     */
    void setDeleted(boolean deleted) {
        // Does not touch the lock fields.
        m_isDeleted = deleted;
    }

    /**
     * Set specified IndexKey of the TableRow.
     *
     * @param indexNo       associated index no.
     * @param indexKey      The IndexKey reference.
     */
    void setIndexKey(int indexNo, IndexKey indexKey) {
        // The array grows to exactly indexNo+1. For example, length 3 and setIndexKey(5, k) give
        // length 6, with slots 3 and 4 null.
        if (m_indexKeys == null) {
            // create new array for at least this index no.
            m_indexKeys = new IndexKey[indexNo+1];
        } else if (indexNo >= m_indexKeys.length) {
            // create new array and copy old one
            IndexKey[] auxKeys = new IndexKey[indexNo+1];
            System.arraycopy(m_indexKeys, 0, auxKeys, 0, m_indexKeys.length);
            m_indexKeys = auxKeys;
        }
        m_indexKeys[indexNo] = indexKey;
    }

    /**
     * Associate specified transaction with the current row.
     *
     * @param transID   The transaction id.
     */

    void setTransactionID(long transID) {
        m_transID = transID;
    }

    /**
     * Associate transaction list index with the current row.
     *
     * @param listIndex   The index into the transaction list.
     */

    void setTransListIndex(int listIndex) {
        m_transListIndex = listIndex;
    }

    /**
     * Write contents of the respective TableRow to an output stream.
     * <p>Write all those and only those fields needed to later create an identical
     * TableRow object.</p>
     *
     * @param outStream             output stream
     * @throws IOException          serialization failed.
     * @see com.sap.sdb.msgServer.transientStorage.common.DatabaseOutputStream
     */
    public void writeToStream(DatabaseOutputStream outStream) throws IOException {
        // m_primKey must be a non-null AnyKey at this point for the cast and call to succeed.
        super.writeToStream(outStream);
        // write key
        ((AnyKey) m_primKey).writeToStream(outStream);
    }
}
