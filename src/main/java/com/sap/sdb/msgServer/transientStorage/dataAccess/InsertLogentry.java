/*
 * Undoes an insert on rollback by removing the row with the stored key from the stored table.
 */
package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseKey;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseTable;

class InsertLogentry extends Logentry
{
    private DatabaseTable m_table;
    private DatabaseKey m_key;

    InsertLogentry (DatabaseTable tab, DatabaseKey key)
    {
        m_table = tab;
        m_key = key;
    }

    void rollback ()
    {
        // Locks the table object so the removal does not interleave with other code synchronized
        // on it.
        synchronized (m_table)
        {
            m_table.removeRow (m_key);
        }
    }
}
