package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseTableRow;

/**
 * The class for update logging in the TransientStorage.
 * <p>
 * Used internally for the MS Transient Storage only. Since this class is hidden
 * behind a public interface it can be independently specialized and thus easily
 * replaced.</p>
 * <p>
 * For each <code>update()</code> of a TableRow an updateLogentry is created that
 * contains a backup copy (before image) of that row. These backup copies are
 * inserted at the back of a Transaction's logentry list when the first
 * <code>update()</code> occurs.</p>
 * <p>
 * The heap image of that TableRow will be replaced with the supplied backup copy
 * if the transaction is rolled back. If the transaction was committed, the
 * corresponding logentry will just be discarded.</p>
 * <p>
 * As long as a logentry is in the list, its TableRow may not be destroyed, i.e.
 * the respective TableRow is never removed physically (thus replaced with a copy)
 * from the heap.</p>
 */
class UpdateLogentry extends Logentry {
    /**
     * Once set by setIgnoreRollback it is never cleared, and rollback then does nothing.
     */
    private boolean m_skipRollback = false;
    private Table  m_table;
    private TableRow m_beforeImage;



    /**
     * Create an UpdateLogentry leaving the row identical to the original heap row.
     *
     * @param tab   The heap table.
     * @param row   The current heap copy of the row.
     */
    UpdateLogentry(Table tab, TableRow row) {
        m_table = tab;
        // A copy, so later in-place changes to the heap row leave the before image intact. The
        // copy shares the key and IndexKey objects and copies only the index key array.
        m_beforeImage = row.getCopy();
    }



    /**
     * Get the before image (a copy) of the corresponding row.
     *
     * @return before image of the row.
     */
    public DatabaseTableRow getBeforeImageRow() {
        return  m_beforeImage;
    }



    /**
     * Rollback the updated TableRow.
     * <p>Replaces the current heap copy of the TableRow with the backup copy,
     * unless the rollback is to be skipped. The rollback is performed in a
     * synchronized context to avoid interference with other table's methods</p>
     *
     */
    void rollback() {
        if (m_skipRollback) {
            return;
        }
        // Excludes only code that also synchronizes on this same Table object.
        synchronized(m_table) {
            m_table.replaceRow(m_beforeImage);
        }
    }



    /**
     * Indicate that no rollback shall be performed on the current row.
     * <p>This is used for partial rollbacks, where older update logentries are
     * replaced by a newer logentry.</p>
     */
    void setIgnoreRollback() {
        m_skipRollback = true;
    }
}
