/*
 * Abstract factory for the per-database loader of SyncMan replication definitions. createHandler
 * checks MaxDB, MySQL and MinDB in that order and returns null when none matches, so callers must
 * check before calling loadSchema.
 */
package com.sap.sdb.syncMan.definition;

import com.sap.sdb.syncMan.util.ConnectionPool;
import com.sap.sdb.syncMan.util.SQLNames;

import java.util.Hashtable;

public abstract class DefinitionSQLHandler implements SQLNames
{
    // to create appropriate handler instance
	public static DefinitionSQLHandler createHandler() throws Exception
	{
		DefinitionSQLHandler retval = null;
		
		if(ConnectionPool.isMaxDB())
			retval = new MaxDBDefinitionSQLHandler();
		else
		    if(ConnectionPool.isMySQL())
		        retval = new MySQLDefinitionSQLHandler();
		    else
		        if(ConnectionPool.isMinDB())
		            retval = new MinDBDefinitionSQLHandler();
		
		return retval;
	}
    
    // to load the SyncMan schema
    public abstract void loadSchema(Hashtable unitsByName, String[] unitRestriction, ReplicationSchema schema, boolean noConsumption) throws Exception;
}
