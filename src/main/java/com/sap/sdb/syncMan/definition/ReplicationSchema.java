package com.sap.sdb.syncMan.definition;

import com.sap.sdb.syncMan.util.ConnectionPool;
import com.sap.sdb.syncMan.util.SQLNames;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This is the SyncMan schema object. The schema consists of one or more replication units
 * where a unit can be either an inbound replication unit, outbound replication unit or both.
 * 
 */
public class ReplicationSchema implements SQLNames
{
 	/**
 	 * All loaded units by name, filled by the loader. The inbound and outbound maps are derived
 	 * from it afterwards.
 	 */
 	private Hashtable m_unitsByName = new Hashtable();
	private Hashtable m_inUnitsByName;
	private Hashtable m_outUnitsByName = new Hashtable();
	// true if there is a master replication unit
	private boolean m_haveMaster;
	// Properties to be used to get the connection
	private Properties m_jndiProps;
	
	/**
	 * Constructs a new replication schema object. Groups and tables to be
	 * replicated are filtered according to the given parameters.
	 * 
	 * @param groupRestriction	the restriction which replication units should be selected
	 * @param noConsumption		set this parameter to true if consumption is not required (only outbound replication)
	 * @param jndiProps			the properties to be used to get the connection
	 * 
	 * @throws Exception
	 * 
	 */
	public ReplicationSchema(String[] groupRestriction, boolean noConsumption, Properties jndiProps) throws Exception
	{
		// create hashtable for inbound replication units
		m_inUnitsByName = new Hashtable();
		
		// Stored before loading because units get at these properties through getJndiProps.
		m_jndiProps = jndiProps;
		
		// CONSTRUCT THE SCHEMA
		
		// retrieve a SQLHandler object to execute SQL statements in order to load the schema
		DefinitionSQLHandler sqlhandler = DefinitionSQLHandler.createHandler();
		// load schema according to given restriction parameters
		sqlhandler.loadSchema(m_unitsByName, groupRestriction, this, noConsumption);
		// release handler object
		sqlhandler = null;
		
		// MASTER CHECK
		m_haveMaster = false;
		// This runs only after loadSchema has finished, so every unit has all its tables and
		// columns. A unit that is both inbound and outbound lands in both maps.
		for(Enumeration en = m_unitsByName.elements(); en.hasMoreElements(); )
		{
			ReplicationUnit unit = (ReplicationUnit)en.nextElement();
	 		
			// Becomes true if any loaded unit is a master, and stays false when no units match.
			m_haveMaster = m_haveMaster || unit.isMaster();
			
			if(unit.isOutbound())
			    m_outUnitsByName.put(unit.getUnitName(), unit);
            
            if(unit.isInbound())
                m_inUnitsByName.put(unit.getUnitName(), unit);
			
			// init is skipped when noConsumption is set, since the loader built no tables for
			// those units.
			if(unit.isInbound() && !noConsumption)
			    unit.init();
		}	
	}
	
	// for internal use
	Properties getJndiProps()
	{
		return m_jndiProps;
	}
	
	/**
	 * Returns the inbound replication unit that matches the given name
	 * @param unitName				the name of the replication unit that has to be queried
	 * @return	unit				the replication unit object matching the given name
	 */
	public ReplicationUnit getInUnit(String unitName)
	{
		// Returns null for an unknown name, or for a unit that is not inbound.
		return (ReplicationUnit)m_inUnitsByName.get(unitName);
	}
	
	/**
	 * Returns the count of replication units
	 * @return cnt 	    the count of inbound replication units
	 */
	public int getInUnitCount()
	{
		return m_inUnitsByName.size();
	}
	
	/**
	 * Returns an enumeration of all the replication units of this schema object
	 * @return units 	the inbound replication units
	 */
	public Enumeration getInUnitEnum()
	{
		return m_inUnitsByName.elements();
	}
	
	/**
	 * Returns the count of replication units
	 * @return cnt 	    the count of outbound replication units
	 */
	public int getOutUnitCount()
	{
		return m_outUnitsByName.size();
	}
	
	/**
	 * Returns an enumeration of all the replication units of this schema object
	 * @return units 	the outbound replication units
	 */
	public Enumeration getOutUnitEnum()
	{
		return m_outUnitsByName.elements();
	}	
	
	/**
	 * Returns the name of the SyncMan schema. This is the schema which contains the SyncMan bookkeeping 
	 * and audit tables.
	 * 
	 * @return schema	the name of the SyncMan schema
	 */
	public String getSchemaName()
	{
		// Read from ConnectionPool on every call rather than stored in this object.
		return ConnectionPool.getSchema();
	}
	
	/**
	 * Returns whether the schema contains a master replication unit or not
	 * @return	retval	true if it contains a master replication unit else false
	 */
	public boolean hasMaster()
	{
		return m_haveMaster;
	}
}
