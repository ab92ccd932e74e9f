package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseLogentry;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A LogentryList represents the user log of a concrete connection. It allows
 * the rollback of the active transaction. Each logentry of the user log
 * contains the information of an executed insert, update or delete statement.
 *
 */
class LogentryList
{
    private Logentry m_lastLogentry; /* Last logentry in a chain of logentries (or null) */

    LogentryList ()
    {
        m_lastLogentry = null;
    }

    void addLogentry (Logentry entry)
    {
        entry.setPrevLogentry (m_lastLogentry);
        m_lastLogentry = entry;
    }

    void clear ()
    {
        m_lastLogentry = null;
    }

    void collectGarbageAndClear ()
    {
        if (m_lastLogentry == null)
            return;

        for (DeleteLogentry currDelEntry = m_lastLogentry instanceof DeleteLogentry ? (DeleteLogentry) m_lastLogentry : m_lastLogentry.getPrevDeleteEntry (); currDelEntry != null;
            currDelEntry = currDelEntry.getPrevDeleteEntry ())
                currDelEntry.collectGarbage ();

        m_lastLogentry = null;
    }

    /**
     * Rollback of one subtransaction up to its first logentry.
     * All walked over logentries are removed from the chain; the savepoints among them are
     * collected and readded to the chain after the rollback.
     */
    public void partialRollback (DatabaseLogentry firstEntry)
    {
        /* backward processing of all directly connected logentries: perform a rollback for all entries; savepoints
           are collected separately and skipped in the rollback */
        LinkedList skippedSavepoints = null;
        while (m_lastLogentry != null)
        {
            Logentry entry = m_lastLogentry;
            m_lastLogentry = entry.getPrevLogentry (); /* unlink the entry before its rollback */
            if (entry instanceof SavepointImpl)
            {
                if (skippedSavepoints == null)
                    skippedSavepoints = new LinkedList ();
                skippedSavepoints.addLast (entry);
            }
            else
                entry.rollback ();

            if (entry == firstEntry)
                break;
        }

            /* readd the skipped savepoints */
        if (skippedSavepoints != null)
        {
            for (Iterator iter = skippedSavepoints.iterator (); iter.hasNext (); )
                addLogentry ((Logentry) iter.next ());
        }
    }

    /**
     * Roll back all log entries backwards starting with the last entry
     * and remove them from the list.
     */
    void rollbackAndClear ()
    {
        while (m_lastLogentry != null)
        {
            m_lastLogentry.rollback ();
            m_lastLogentry = m_lastLogentry.getPrevLogentry ();
        }
    }
}
