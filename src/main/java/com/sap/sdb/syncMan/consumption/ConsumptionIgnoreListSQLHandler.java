package com.sap.sdb.syncMan.consumption;

import com.sap.sdb.syncMan.definition.ReplicationUnit;
import com.sap.sdb.syncMan.message.RowReceiveMessage;
import com.sap.sdb.syncMan.util.ConnectionPool;
import com.sap.sdb.syncMan.util.SQLNames;

import java.sql.Connection;

/**
 * Handle SQL requests/functions to synchronize the ignore lists over all replicators on the node
 */
public abstract class ConsumptionIgnoreListSQLHandler implements SQLNames 
{
    protected ReplicationUnit m_unit;
    
    /**
     * Subclasses reach the unit they handle through m_unit.
     */
    public ConsumptionIgnoreListSQLHandler(ReplicationUnit unit) {
        this.m_unit = unit;
    }
    
    /*
     * Creates a SQL handler for the particular DB used
     */
    static public ConsumptionIgnoreListSQLHandler createHandler(ReplicationUnit unit)
            throws Exception {

        // Returns null when ConnectionPool reports none of MaxDB, MySQL or MinDB. The checks run
        // in this order and the first match wins.
        ConsumptionIgnoreListSQLHandler retval = null;
        if (ConnectionPool.isMaxDB()) {
            retval = new MaxDBConsumptionIgnoreListSQLHandler(unit);
        }
        else if (ConnectionPool.isMySQL()) {
            retval = new MySQLConsumptionIgnoreListSQLHandler(unit); 
        }
		else if(ConnectionPool.isMinDB()) {
			retval = new MinDBConsumptionIgnoreListSQLHandler(unit);
		}
        return retval;
    }
    
    /**
     * Fills the given ignore list from the database.
     */
    public abstract void initializeList(Connection konnek, ConsumptionIgnoreList ignoreList)
                throws Exception;

    /**
     * Called after an entry was added to the ignore list or its refcount was incremented.
     */
    public abstract void beginCritical(Connection konnek, RowReceiveMessage msg, boolean increment, int refcount)
                throws Exception;
               
    /**
     * Called after an entry's refcount was decremented or the entry was removed from the ignore list.
     */
    public abstract void endCritical(Connection konnek, RowReceiveMessage msg, boolean decrement, int refcount)
                throws Exception;

}
