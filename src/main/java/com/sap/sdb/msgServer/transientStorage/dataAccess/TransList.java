package com.sap.sdb.msgServer.transientStorage.dataAccess;

/**
 * Takes care of data table locks for transactions.
 * <p>
 * Used internally for the MS Transient Storage only. It is highly specialized and
 * strongly coupled with the Transaction object:</p>
 * <p>
 * The TransList is a static object (singleton) that
 * maintains a global list with one entry for each open Transaction. Each
 * connection gets exactly one ID for its open transaction. This ID is stored in
 * the corresponding TableRows (together with the index in the TransList) and
 * used to identify rows that are written to by this transaction.</p>
 * <p>
 * The transaction list grows dynamically. Entries are kept in a free list and
 * reused in order to keep the indices as low as possible. As gaps in the TransList
 * are not compressed, one should try to keep the TransList as small as possible
 * - e.g., the ID assignment within one connection should be lazy and not done
 * during connection-establishment.</p>
 * <p>
 * Note: The TransList can get corrupt due to unfinished transactions. It is
 * up to the caller to make sure to call <code>closeTrans(int transListIndex)</code>
 * at the end of each transaction.</p>
 *
 * @see com.sap.sdb.msgServer.transientStorage.dataAccess.Transaction
 */
class TransList {
    /**
     * Incremented before each use, so the first transaction gets ID 2. IDs are never reused, which
     * lets matches() tell a reused slot from its former owner.
     */
    private long        m_newTransId;    // next new transID
    private Transaction[] m_transList;   // list of opened transactions
    /**
     * m_freeList[i] is the next free slot after i, or -1. An occupied slot always holds -1.
     */
    private int[]       m_freeList;      // free list
    /**
     * -1 means every slot is taken, and the next newTrans grows both arrays.
     */
    private int         m_firstFree;     // first free elem in free list
    static final int    NIL_TRANS_LIST_INDEX = -1;

    /**
     * Also the growth step. For example, 100 becomes 200 slots and new slots 100..199 are chained
     * with head 100.
     */
    private static final int LIST_SIZE = 100;   // initial capacity of freeList and tranList

    /**
     * Created eagerly, so the instance exists before any static method runs.
     */
    private static TransList         s_instance = new TransList();



    /**
     * Close transaction with specified index.
     * <p>Ignore <code>NIL_TRANS_LIST_INDEX</code>.</p>
     *
     * @param transListIndex        The index in the list.
     */
    static void closeTrans(int transListIndex) {
        // Lets callers close a connection that never started a transaction without checking first.
        if (transListIndex == NIL_TRANS_LIST_INDEX) {
            return;
        }
        s_instance.removeTrans(transListIndex);
    }



    /**
     * Get transaction's ID associated with the connection.
     * <p>Creates a new transaction's ID if necessary.</p>
     *
     * @param connection            The connection.
     * @return ID associated with this connection.
     */
    static long getTransactionID(ConnectionImpl connection) {
        return s_instance.createGetTransID(connection);
    }



    /**
     * Check if row is (partially) locked by a transaction not belonging to <code>connection</code>.
     * <p>In case of a lock collision, the <code>connection</code> is prepared to
     * record the collision and the lock owner transaction can be retrieved by
     * this connection.</p>
     *
     * @param connection   A connection whose collision state is reset and, on a
     *                     collision, set. Must not be <code>null</code>.
     * @param row          The row which is checked for locks but never modified.
     * @return             <code>true</code> if row is locked by a connection
     *                     different from the one given as an argument.
     */
    static boolean isLockCollision(ConnectionImpl connection, TableRow row) {
        // Reset first, so a collision left from an earlier check never survives a non-colliding
        // one.
        connection.resetCollision();
        int lockedIndex = row.getTransListIndex();
        if (lockedIndex == NIL_TRANS_LIST_INDEX) {
            // row is not locked at all
            return false;
        } else {
            // A row may be locked also for an ongoing transaction of the current connection
            int ownIndex = connection.getTransListIndex();
            // An own index of -1 never equals a locked index here, because lockedIndex is not -1
            // at this point.
            if (ownIndex == lockedIndex) {
                // own transaction owns the lock
                return false;
            } else {
                // The row may still point to a closed or reused slot. getTrans then returns null
                // and the row counts as unlocked.
                Transaction lockedTrans = s_instance.getTrans(lockedIndex, row.getTransactionID());
                if (lockedTrans == null) {
                    // transaction is not open any more
                    return false;
                }

                // lock collision: last possible case
                connection.setCollision(lockedTrans, row);
                return true;
            }
        }
    }



    /**
     * Lock <code>row</code> by the transaction associated with <code>connection</code>.
     *
     * @param connection   A connection which is requested to lock the row. Must
     *                     not be <code>null</code>.
     * @param row          The row which shall be locked.
     * @return             <code>true</code> if <code>row</code> could be locked,
     *                     <code>false</code> otherwise. In the latter case
     *                     <code>connection</code> is prepared to record the
     *                     collision.
     */
    static boolean lockTableRow(ConnectionImpl connection, TableRow row) {
        connection.resetCollision();
        return s_instance.setLock(connection, row);
    }



    /**
     * Singleton: Make the constructor private and create the static instance.
     */
    private TransList() {
        m_newTransId = 1;
        m_transList = new Transaction[LIST_SIZE];
        m_freeList = new int[LIST_SIZE];
        m_firstFree = 0;
        // Chains slots 0→1→…→99 with the last set to -1, so slots are handed out from 0 upward.
        for (int i = 0; i < LIST_SIZE-1; ++i) {
            m_freeList[i] = i+1;
        }
        m_freeList[LIST_SIZE-1] = NIL_TRANS_LIST_INDEX;
    }



    /**
     * Get transaction's ID associated with the connection.
     * <p>Create a new transaction's ID if necessary.</p>
     *
     * @param connection            The connection.
     * @return ID associated with this connection.
     */
    private synchronized long createGetTransID(ConnectionImpl connection) {
        int ownIndex = connection.getTransListIndex();
        // Negative means the connection has no open transaction yet.
        if (ownIndex < 0) {
            ownIndex = newTrans(connection);
        }
        return m_transList[ownIndex].getID();
    }



    /**
     * Get the transaction's reference for the transaction's <code>index</code>
     * in the transaction list and ID <code>transID</code>.
     *
     * @param index   The transaction list's index
     * @param transID The transaction's ID
     * @return The transaction's reference or <code>null</code> if the transaction
     *         is not open.
     */
    private synchronized Transaction getTrans(int index ,long transID) {
        // index must be within m_transList. matches() also rejects an ended transaction whose ID
        // is -1.
        Transaction retVal = m_transList[index];
        if (retVal == null || !retVal.matches(transID)) {
            return null;
        }
        return retVal;
    }



    /**
     * Create and add a new transaction entry in the transaction list.
     *
     * @param connection A connection for which the new entry shall be created.
     * @return Index of the newly added transaction in the transaction list.
     */
    private synchronized int newTrans(ConnectionImpl connection) {
        m_newTransId++;
        // Only reached when every slot is taken, so every copied free-list entry is -1 and only
        // the new slots need chaining.
        if (m_firstFree < 0) {
            // enlarge the transaction list and the free list by LIST_SIZE
            int[] newFreeList = new int[m_freeList.length+LIST_SIZE];
            Transaction[] newTransList = new Transaction[newFreeList.length];
            System.arraycopy(m_transList, 0, newTransList, 0, m_transList.length);
            System.arraycopy(m_freeList, 0, newFreeList, 0, m_freeList.length);

            // rebuild free list
            m_firstFree = m_freeList.length;
            for (int i = m_freeList.length; i < newFreeList.length-1; ++i) {
                newFreeList[i] = i+1;
            }
            newFreeList[newFreeList.length-1] = NIL_TRANS_LIST_INDEX;
            m_transList = newTransList;
            m_freeList = newFreeList;
        }

        // use first index in free list
        int index = m_firstFree;
        // Pop the head of the free list. The popped slot is marked -1 as occupied.
        m_firstFree = m_freeList[index];
        m_freeList[index] = NIL_TRANS_LIST_INDEX;
        // m_transList[index] must be null
        m_transList[index] = new Transaction(m_newTransId, connection.getUsername());
        // Stores the slot on the connection, so later calls reuse it instead of opening another
        // transaction.
        connection.setTransListIndex(index);

        return index;
     }



    /**
     * Remove the transaction entry from the transaction list.
     * <p>Notify all threads waiting for a transaction with <code>index</code></p>
     *
     * @param index The transaction's list index. Must correspond to an open
     *               Transaction.
     */
    private void removeTrans(int index) {
        // index must hold an open transaction. Closing the same index twice finds null and fails
        // on setEndOfTrans.
        Transaction trans;
        // getting locks in another order could cause a deadlock. See also getTrans.
        synchronized(this) {
            trans = m_transList[index];
            m_transList[index] = null;
            // Push the slot back as the head, so the most recently freed slot is reused first.
            m_freeList[index] = m_firstFree;
            m_firstFree = index;
        }
        // preferably set closed outside the lock to reduce contention
        trans.setEndOfTrans();
    }



    /**
     * Lock specified row for transaction.
     * <p>The following cases are distinguished:</p>
     * <ol>
     * <li>If <code>ownIndex==NIL_TRANS_LIST_INDEX</code> and
     *      <code>lockedIndex==NIL_TRANS_LIST_INDEX</code> a new transaction is
     *      allocated and the row is locked for this new transaction.</li>
     * <li>If <code>ownIndex==NIL_TRANS_LIST_INDEX</code> and
     *      <code>lockedIndex!=NIL_TRANS_LIST_INDEX</code> a new transaction is
     *      allocated and given the row is locked for the owner of the row or
     *      not can be checked to mark the situation as lock collision. If the
     *      row is not locked, it is locked for this new transaction.</li>
     * <li>If <code>ownIndex!=NIL_TRANS_LIST_INDEX</code> and
     *      <code>lockedIndex==NIL_TRANS_LIST_INDEX</code> the row is locked for
     *      the transaction belonging to this connection.</li>
     * <li>If <code>ownIndex!=NIL_TRANS_LIST_INDEX</code>,
     *      <code>lockedIndex!=NIL_TRANS_LIST_INDEX</code> and
     *      <code>lockedIndex==ownIndex</code> the row is already locked for the
     *      transaction belonging to this connection.</li>
     * <li>If <code>ownIndex!=NIL_TRANS_LIST_INDEX</code>,
     *      <code>lockedIndex!=NIL_TRANS_LIST_INDEX</code> and
     *      <code>lockedIndex!=ownIndex</code> it will only be checked if the row
     *      is locked for it's current owner transaction.</li>
     * </ol>
     * <p>In all cases it will be checked if the row is already locked for it's
     * current owner transaction (if the row is locked at all). It this transaction
     * is still open, the lock will not be changed and <code>false</code> will be
     * returned to mark lock collision.</p>
     *
     * @param connection   Lock row either for the transaction belonging to
     *                      <code>connection</code> (if not yet assigned to a
     *                      transaction a new transaction will be created) or,
     *                      if <code>connection</code> already has a newly
     *                      created but unused transaction belonging to it, for
     *                      this transaction.
     * @param row          Row to be locked.
     * @return             <code>true</code> if <code>row</code> was locked for
     *                      the transaction belonging to the <code>connection</code>,
     *                      <code>false</code> if the <code>row</code> is locked
     *                      for a different transaction than the one belonging
     *                      to the <code>connection</code>.
     */
    private boolean setLock(ConnectionImpl connection, TableRow row) {
        // Only newTrans and getTrans lock the singleton. Concurrent claims on the same row are
        // kept apart by the synchronized TableRow.lock.
        int ownIndex = connection.getTransListIndex();
        int lockedIndex = row.getTransListIndex();
        if (ownIndex == NIL_TRANS_LIST_INDEX) {
            // create new transaction
            ownIndex = newTrans(connection);
        }

        // check locking transaction of current row
        if (lockedIndex == NIL_TRANS_LIST_INDEX) {
            // An unlocked row is claimed for the own slot, then handled by the owner branch below,
            // which stamps the ID.
            lockedIndex = ownIndex;
            row.setTransListIndex(ownIndex);
        }
        if (ownIndex == lockedIndex) {
            // transaction owns the lock
            row.setTransactionID(m_transList[ownIndex].getID());
            return true;
        } else {
            Transaction lockedTrans = getTrans(lockedIndex, row.getTransactionID());
            if (lockedTrans != null) {
                // another connection owns the lock
                connection.setCollision(lockedTrans, row);
                return false;
            } else {
                // row lock had been created for an already closed transaction
                row.setTransListIndex(ownIndex);
                row.setTransactionID(m_transList[ownIndex].getID());
                return true;
            }
        }
    }
}
