package com.sap.sdb.msgServer.transientStorage.dataAccessInterface;

import com.sap.sdb.msgServer.transientStorage.common.DatabaseRow;

/**
 * The DatabaseTableRow interface.
 * <p>
 * Used internally for the MS Transient Storage only. Since this interface is
 * hidden behind a public interface it can be independently specialized and thus
 * easily replaced.</p>
 * <p>
 * A DatabaseTableRow is not different from a DatabaseRow, except of the fact, that
 * it has the primitive DatabaseKey <code>getKey()</code> which it stores itself.</p>
 * <p>
 * DatabaseTableRows are the contents of a DatabaseTable, and as such they can be
 * retrieved with findRow(DatabaseKey) or removed with removeRow(DatabaseKey).</p>
 * <p>
 * A DatabaseTableRow is furthermore associated to exactly one lock, that can be locked
 * with a connection handle. The lock functionality is supposed to work as follows:</p>
 * <ul>
 * <li>If a DatabaseTableRow is associated with no connection handle, every connection
 *     should be able to lock it and, thus, <code>lock(ConnectionHandle)</code> should
 *     return <code>true</code>.</li>
 * <li>If a DatabaseTableRow is associated with an open, uncommitted connection,
 *     <code>lock(ConnectionHandle)</code> must return <code>true</code> for that very
 *     connection and <code>false</code> for any other connection. The connection that
 *     fails to lock a DatabaseTableRow is said to <em>collide</em> for the respective
 *     DatabaseTableRow. In such a case the connection must do some preparational work
 *     to inform the DBMS service about the reason of the failed lock establishment.
 *     Furthermore, <code>isCollided()</code> must return <code>true</code> for such
 *     connections.</li>
 * </ul>
 * <p>
 * For repeated attempts to <code>lock()</code> a <code>collisionRow</code>
 * (this situation appears when a conflicting statement gets re-executed after
 * waitIfCollided() was called) it must be possible to properly re-establish the
 * lock.
 * The system must always ensure that the owner, i.e., the connection the
 * <code>collisionRow</code> was locked by, gets notified about the <em>commit</em>
 * or <em>rollback</em> of the respective transaction and the connection may
 * then remove the collision reference once waitIfCollided() returns.</p>
 * <p>
 * Any DatabaseTableRow is exclusively identified by its primary DatabaseTableRow
 * key.</p>
 * @see com.sap.sdb.msgServer.transientStorage.common.DatabaseRow
 */
public interface DatabaseTableRow extends DatabaseRow {



    /**
     * Get primary key of the DatabaseTableRow
     *
     * @return  the primary key.
     */
    public DatabaseKey getKey();



    /**
     * Get the specified key for the DatabaseTableRow.
     *
     * @param keyType   The key's type. For system's key -1; for tables's keys &ge; 0.
     * @return  The specified key.
     */
    public DatabaseKey getKey(int keyType);



    /**
     * Check if row is deleted.
     *
     * @return <code>true</code> if row has been deleted <code>false</code> if not.
     */
    public boolean isDeleted();



    /**
     * Check if row is locked by a connection different from <code>connectionHandle</code>.
     *
     * @param connectionHandle   The calling connection.
     * @return             <code>true</code> if row is locked, <code>false</code>
     *                     if not.
     */
    public boolean isLockCollision(ConnectionHandle connectionHandle);



    /**
     * Establish a lock on a DatabaseTableRow for a particular connection.
     * <p>If the DatabaseTableRow is already locked for <code>connectionHandle</code>
     * this method <em>can do nothing</em>. Otherwise, it must collaborate with the
     * Transient Storage to establish the lock correctly. If not successful, the
     * request connection must be informed about the failed lock attempt and finally,
     * <code>lock(ConnectionHandle)</code> must return <code>false</code>.
     * In any other case, <code>lock(ConnectionHandle)</code> must return
     * <code>true</code>.</p>
     *
     * @param connectionHandle   The connection that requires the lock.
     * @return             <code>true</code> if lock could be established, <code>false</code> if not
     */
    public boolean lock(ConnectionHandle connectionHandle);
}
