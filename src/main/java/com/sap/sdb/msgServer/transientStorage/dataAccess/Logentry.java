/*
 * Links log entries backwards into a chain, with a second shortcut chain over delete entries; the
 * default rollback does nothing and getBeforeImageRow returns null.
 */
package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseLogentry;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseTableRow;

class Logentry implements DatabaseLogentry
{
    private Logentry m_prevEntry;

    Logentry ()
    {
        m_prevEntry = null;
        m_prevDeleteEntry = null;
    }

    public DatabaseTableRow getBeforeImageRow ()
    {
        /* default implementation: nothing to do -> return null */
        return null;
    }

    DeleteLogentry getPrevDeleteEntry ()
    {
        return m_prevDeleteEntry;
    }

    Logentry getPrevLogentry ()
    {
        return m_prevEntry;
    }

    void rollback ()
    {
        /* default implementation: nothing to do */
    }

    void setPrevLogentry (Logentry prevEntry)
    {
        m_prevEntry = prevEntry;
        // Caches the nearest earlier DeleteLogentry: the predecessor itself if it is one, else the
        // predecessor's cached link, so walking delete entries skips every other kind.
        m_prevDeleteEntry = prevEntry == null ? null : prevEntry instanceof DeleteLogentry ? (DeleteLogentry) prevEntry : prevEntry.m_prevDeleteEntry;
    }

    private DeleteLogentry m_prevDeleteEntry;
}
