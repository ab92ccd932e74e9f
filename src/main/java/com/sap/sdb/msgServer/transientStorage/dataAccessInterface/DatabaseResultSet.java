package com.sap.sdb.msgServer.transientStorage.dataAccessInterface;

import com.sap.sdb.msgServer.transientStorage.common.DatabaseRow;

/**
 * The interface for result tables for select statements.
 * <p>
 * Used internally for the MS Transient Storage only. Since this interface is
 * hidden behind a public interface it can be independently specialized and thus
 * easily replaced.</p>
 * <p>
 * When executing an SQL Query statement the output of the query statement is collected
 * in one or more <code>DatabaseResultSet</code> objects and the user can then traverse
 * his query results through these result sets.</p>
 *
 * @see com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseTable
 */
public interface DatabaseResultSet {

    /**
     * Add result row.
     *
     * @param  newResultRow  The new result record.
     * @return               The number of the result record in the result set.
     */
    int addRow(DatabaseRow newResultRow);



    /**
     * Method to get an empty DatabaseRow.
     *
     * @return The new DatabaseRow for the result set.
     */
    DatabaseRow getNewResultRow();



    /**
     * Get the result set's size.
     *
     * @return The result set's size. Can be 0 or any positive integer.
     */
    public int getResultSize();



    /**
     * Inform the ResultSet, that it has been created.
     * <p>This method finishes the transaction status update by transferring all
     * collided transactions from the creating transaction to the ResultSet (as
     * all collisions were recorded with the owner of the ResultSet, i.e. the
     * creating connection/transaction).</p>
     */
    void resultCreated();
}
