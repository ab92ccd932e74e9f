package com.sap.sdb.msgServer.transientStorage.dataAccess;

/**
 * Transaction data for the TransList.
 * <p>
 * Used internally for the MS Transient Storage only.</p>
 * <p>
 * A Transaction consists of an ID, a thread name and a username and provides a
 * set of methods to synchronize reading and modification of the transaction data
 * correctly:</p>
 * <ul>
 * <li><code>getID()</code> returns the transaction ID,</li>
 * <li><code>matches(long id)</code> compare the current transaction's ID with
 * <code>id</code>.</li>
 * </ul>
 * For both methods, a correct transaction ID will be returned. A matching on invalid
 * transactions IDs or a returning of an invalid transaction ID will be impossible,
 * as both methods are synchronized and no write operation from other threads can
 * interleave.
 * <p>
 * The methods are synchronized to make sure that the function calls are atomic
 * to the users of the class TransList.</p>
 *
 * @see com.sap.sdb.msgServer.transientStorage.dataAccess.TransList
 */
class Transaction {
    /**
     * -1 after setEndOfTrans and never a live ID.
     */
    private long   m_transID;
    private String m_threadName;
    private String m_username;



    /**
     * Initialize Transaction with specified ID, corresponding to the created connection.
     * <p>The thread name is taken from the current thread.</p>
     *
     * @param transID   The transaction ID.
     * @param username   The connected user
     * @see com.sap.sdb.msgServer.transientStorage.dataAccess.TransList
     */
    Transaction(long transID, String username) {
        m_transID = transID;
        m_username = username;
        // The name of the thread that created the transaction, not of whichever thread later uses
        // it.
        m_threadName = Thread.currentThread().getName();
    }



    /**
     * Get the current transaction ID.
     *
     * @return        current transaction ID.
     */
    synchronized long getID() {
        return m_transID;
    }



    /**
     * Get the name of the thread that created the transaction.
     *
     * @return The thread name, or <code>null</code> once the transaction has ended.
     */
    String getThreadName() {
        return m_threadName;
    }



    /**
     * Get the transaction's username.
     * <p>This allows to name the owner of a lock collision.</p>
     *
     * @return The transaction's username.
     */
    String getUsername() {
        return m_username;
    }



    /**
     * Check if specified transaction ID matches with current transaction ID.
     *
     * @param otherTransID The transaction ID.
     * @return            <code>true</code> if transaction IDs match, <code>false</code> if not.
     */
    synchronized boolean matches(long otherTransID) {
        // The -1 test also stops an ended transaction from matching a row that was never locked,
        // since both hold ID -1.
        return (this.m_transID == otherTransID) && (this.m_transID != -1);
    }



    /**
     * Finish active transaction.
     * <p>This will allow to wait on a object of the closed transaction until
     * the transaction is really closed (e.g., useful for collisions).</p>
     * <p>A notifyAll() makes threads with a lock on the transaction object wake up and
     * check for the transID being matched.</p>
     * <p><em>Warning:</em> This method leaves the Transaction in an invalid state.
     * Do not access the transaction once you have called this method.</p>
     *
     */
    synchronized void setEndOfTrans() {
        // Any row still naming this slot now fails matches(), even before the slot is reused.
        m_transID = -1;     // invalid transID
        m_threadName = null;
        m_username = null;
        // Wakes all threads waiting on this object. They must re-check matches() because this ID
        // is now -1.
        notifyAll();
    }
}
