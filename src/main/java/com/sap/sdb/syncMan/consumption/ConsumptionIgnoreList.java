package com.sap.sdb.syncMan.consumption;

import com.sap.sdb.syncMan.definition.ReplicationUnit;
import com.sap.sdb.syncMan.message.RowReceiveMessage;

import java.sql.Connection;
import java.util.Hashtable;

/**
 * This class holds the in-memory updaterId hashtable and notifies
 * the DB-derivate subclass (ConsumptionIgnoreListSQLHandler) of
 * any changes done to it.
 */
public class ConsumptionIgnoreList {

    // The unit this ignore list is associated with
    private ReplicationUnit m_unit;

    // A cache of all the entries currently in ignore mode
    // Hash table structure is as follows: updaterId (HT) -> rowCreatorID (HT) -> versionID -> refcount (Int)
    private Hashtable m_lastUpdaterHash;

    private ConsumptionIgnoreListSQLHandler m_sqlhandler;

    /**
     * increment is true when the entry already existed; refcount is the count after the change.
     */
    private static class SetCrRetval {
        public boolean increment;
        public int refcount;
    }

    /*
     * Constructor
     */
    public ConsumptionIgnoreList(Connection konnek, ReplicationUnit unit)
            throws Exception {
        this.m_unit = unit;
        // The hash must exist before initializeList runs, because the handler fills it through
        // setCritical.
        m_lastUpdaterHash = new Hashtable();
        m_sqlhandler = ConsumptionIgnoreListSQLHandler.createHandler(m_unit);
        // let the SQL handler fill the list
        m_sqlhandler.initializeList(konnek, this);
    }

    /*
     * Adds the message's row version to the ignore list or increments its refcount
     */
    public synchronized void beginCritical(Connection konnek, RowReceiveMessage msg) 
    throws Exception {
        // Adds 1 to the refcount. An absent entry becomes 1 with increment false; an entry at 2
        // becomes 3 with increment true.
        SetCrRetval setCrRetval = internal_setCritical(msg.getUpdaterId(),
                    msg.getRowCreatorID(), msg.getRowVersion(), true, 1);

        // callback with SQLHandler
        m_sqlhandler.beginCritical(konnek, msg, setCrRetval.increment, setCrRetval.refcount);
    }

    /*
     * Returns whether the message's row version is in the ignore list.
     */
    public synchronized boolean isInCritical(RowReceiveMessage msg) throws Exception {
        // Checks memory only and does not read the database. Any stored refcount counts as
        // critical.
        boolean retval = false;
        Long updaterObj = new Long(msg.getUpdaterId());
        Hashtable rowCreatorHash = (Hashtable) (m_lastUpdaterHash.get(updaterObj));
        if (rowCreatorHash != null) {
            Long rowCreatorObj = new Long(msg.getRowCreatorID());
            Hashtable rowVersionHash = (Hashtable) (rowCreatorHash.get(rowCreatorObj));
            if (rowVersionHash != null) {
                Long rowVersionObj = new Long(msg.getRowVersion());
                if (rowVersionHash.containsKey(rowVersionObj)) {
                    retval = true;
                }
            }
        }
        return retval;
    }

    /*
     * Decrements the refcount of the message's row version or removes it from the ignore list
     */
    public synchronized void endCritical(Connection konnek, RowReceiveMessage msg)
        throws Exception {

        int refCountPrimitive;
        boolean decrement = false; // decrement internal hash values

        Long updaterObj = new Long(msg.getUpdaterId());
        Long rowCreatorObj = new Long(msg.getRowCreatorID());
        Long rowVersionObj = new Long(msg.getRowVersion());

        // The entry must already exist from beginCritical or setCritical, since each level is
        // dereferenced directly.
        Hashtable rowCreatorHash = (Hashtable) m_lastUpdaterHash.get(updaterObj);
        Hashtable rowVersionHash = (Hashtable) rowCreatorHash.get(rowCreatorObj);
        Integer refCount = (Integer)(rowVersionHash.get(rowVersionObj));
        refCountPrimitive = refCount.intValue();

        // A count of 3 becomes 2, and the handler gets decrement true and 2. A count of 1 removes
        // the entry and prunes emptied tables, and the handler gets decrement false and 0.
        if (refCountPrimitive > 1) {
            refCount = new Integer(refCountPrimitive -1);
            rowVersionHash.put(rowVersionObj, refCount);
            decrement = true;
        }
        else {
            rowVersionHash.remove(rowVersionObj);
            if (rowVersionHash.isEmpty()) {
                rowCreatorHash.remove(rowCreatorObj);
                if (rowCreatorHash.isEmpty()) {
                    m_lastUpdaterHash.remove(updaterObj);
                }
            }
        }

        // callback with SQLHandler, supplying the per-database SQL handling methods
        m_sqlhandler.endCritical(konnek, msg, decrement, refCountPrimitive -1); 
    }


    /**
     * This function is to be called by the initialization function of the
     * SQL handler subclass to set up ignore list
     */
    public synchronized void setCritical(long lastUpdaterId, long rowCreatorId, long rowVersion,
                    int refCount) throws Exception {
        // Stores refCount as given, replacing any existing count instead of adding to it.
        internal_setCritical(lastUpdaterId, rowCreatorId, rowVersion, false, refCount);
    }

    // The actual work of adding an entry
    private SetCrRetval internal_setCritical(long lastUpdaterId, long rowCreatorId, 
        long rowVersion, boolean incrementRefCount, int refCount) throws Exception {

        SetCrRetval retval = new SetCrRetval();
        retval.increment = false;
        retval.refcount = 1;

        Long lastUpdaterObj = new Long(lastUpdaterId);
        Long rowCreatorObj = new Long(rowCreatorId);
        Long rowVersionObj = new Long(rowVersion);
    
        Hashtable rowCreatorHash = (Hashtable) (m_lastUpdaterHash.get(lastUpdaterObj));
        if (rowCreatorHash == null) {
            rowCreatorHash = new Hashtable();
            m_lastUpdaterHash.put(lastUpdaterObj, rowCreatorHash);
        }
    
        Hashtable rowVersionHash = (Hashtable) (rowCreatorHash.get(rowCreatorObj));
        if (rowVersionHash == null) {
            rowVersionHash = new Hashtable();
            rowCreatorHash.put(rowCreatorObj, rowVersionHash);
        }
            
        // A missing entry starts from 0, so the stored count equals the added amount.
        if (incrementRefCount) {
            Integer refCountObj = (Integer)(rowVersionHash.get(rowVersionObj));
            if (refCountObj == null) {
                refCountObj = new Integer(0);
            }
            else {
                retval.increment = true;
            }
            retval.refcount = refCountObj.intValue() + refCount;
            refCountObj = new Integer(retval.refcount);
            rowVersionHash.put(rowVersionObj, refCountObj);
        }
        else {
            rowVersionHash.put(rowVersionObj, new Integer(refCount));
        }
        return retval;
    }
}
