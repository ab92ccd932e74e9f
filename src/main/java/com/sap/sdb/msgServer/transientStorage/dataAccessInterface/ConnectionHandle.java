package com.sap.sdb.msgServer.transientStorage.dataAccessInterface;

import java.sql.SQLException;

/**
 * Reduced Connection interface to be used by TableTrigger implementations.
 * <p>
 * Used internally for the MS Transient Storage only. Since this interface is the
 * only means to communicate with a Connection for other objects, it can be
 * independently specialized.</p>
 * <p>
 * This interface only consists of methods needed by a TableTrigger operating on
 * objects of the <code>dataAccessInterface</code> package.</p>
 *
 *
 * @see com.sap.sdb.msgServer.transientStorage.dataAccessInterface.TableTrigger
 */
public interface ConnectionHandle {
    /**
     * Get the type of Autocommit mode of the connection.
     * <p>If <code>true</code> is returned, each database operation is treated as a
     * separate transaction and thus committed automatically. Otherwise,
     * operations are committed or rolled back explicitly.</p>
     *
     * @return <code>true</code> if connection is in AutoCommit
     * mode, <code>false</code> otherwise.
     */
    boolean getAutoCommit();



    /**
     * Get the isolation level of the connection
     *
     * @return Isolation level of the connection.
     * @throws SQLException  the isolation level could not be determined.
     */
    int getTransactionIsolation() throws SQLException;



    /**
     * Check, if this is a repeated execution of a previously (partially) locked statement.
     *
     * @return <code>true</code> if this is a repeated execution of the statement.
     */
    boolean isCollided();



    /**
     * Roll back all data modifications made during the current transaction
     * that are newer than or equal to <code>logentry</code>.
     *
     * @param logentry The restore position.
     */
    void partialRollback(DatabaseLogentry logentry);



    /**
     * Reset collision from last transaction.
     * <p>A collision from a previous transaction won't happen, as that transaction
     * is finished (rolled back or committed). The new transaction must wait instead
     * for the current collider instead.</p>
     *
     */
    void resetCollision();



    /**
     * Wait for the collider of the connection to finish.
     * <p>This is necessary to avoid unnecessary collisions, which would otherwise
     * occur when a collided operation gets immediately re-issued: This could grab
     * locks from other active transactions that are not yet finished.</p>
     *
     * @throws SQLException  <code>InterruptedException</code> occurred.
     */
    void waitIfCollided() throws SQLException;
}
