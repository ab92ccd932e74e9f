/*
 * Keeps one process-wide consumption manager built from a replication schema, an update handler
 * count and audit and conflict table flags. createInstance must run before the static queries,
 * startConsumption or destroyInstance; otherwise getInstance throws IllegalStateException.
 * startConsumption creates and starts one ConsumptionMessageListener for each incoming unit of the
 * schema and stores it in a shared table keyed by unit. destroyInstance closes those listeners and
 * clears the singleton, so it can be created again.
 */
package com.sap.sdb.syncMan.consumption;

import com.sap.sdb.syncMan.definition.ReplicationSchema;
import com.sap.sdb.syncMan.definition.ReplicationUnit;

import java.util.Enumeration;
import java.util.Hashtable;

public class ConsumptionManager {

    private com.sap.sdb.syncMan.definition.ReplicationSchema	m_schema;
    /**
     * Maps each incoming ReplicationUnit to its listener; startConsumption fills it and close
     * walks it.
     */
    private Hashtable											m_datalisteners = null;

    private int					m_consumptionUpdateHandlerCount;
    private boolean				m_audit_tables;
    private boolean				m_conflict_tables;

    // the singleton consumption manager
    private static ConsumptionManager s_ConsumptionManager = null;

    private ConsumptionManager (ReplicationSchema schema, int consumptionUpdateHandlerCount, 
		boolean audit_tables, boolean conflict_tables)
    {
		m_schema = schema;
		m_audit_tables = audit_tables;
		m_conflict_tables = conflict_tables;

		m_consumptionUpdateHandlerCount = consumptionUpdateHandlerCount;
		m_datalisteners = new Hashtable();
    } 

    private static ConsumptionManager getInstance()  {
		if (s_ConsumptionManager == null) throw new IllegalStateException("ConsumptionManager singleton not created.");
		return s_ConsumptionManager;
    }

    /**
     * Synchronized so that two concurrent callers cannot both see null and build two instances;
     * any later call throws until destroyInstance has run.
     */
    public static synchronized void createInstance(ReplicationSchema schema, int consumptionUpdateHandlers, 
    boolean audit_tables, boolean conflict_tables) throws Exception {
		if (s_ConsumptionManager == null) {
			s_ConsumptionManager = new ConsumptionManager(schema, consumptionUpdateHandlers, audit_tables, conflict_tables);
		}
		else {
			throw new IllegalStateException("ConsumptionManager singleton already created.");
		}
    }
	
	public static synchronized void destroyInstance() throws Exception {
		try {
			getInstance().close();
		} finally {
			// Runs even when closing a listener failed, so a following createInstance still
			// succeeds.
			s_ConsumptionManager = null; // for re-initilization
		}
	}
	
	// Quick query functions to find out whether audit/conflict tables are set
	public static boolean haveAuditTables() {
		return getInstance().m_audit_tables;
	}

	public static boolean haveConflictTables() {
		return getInstance().m_conflict_tables;
	}
	// end of static queries
	
	public ReplicationSchema getSchema()  {
		return m_schema;
	}

	public int getUpdateHandlerCount() {
		return m_consumptionUpdateHandlerCount;
	}
	
	public static void startConsumption() throws Exception {
		// A schema with no incoming units starts no listeners, and close then has nothing to do.
		if (getInstance().m_schema.getInUnitCount() > 0) {
			Enumeration ing_enum = getInstance().m_schema.getInUnitEnum();
			while (ing_enum.hasMoreElements()) {
				ReplicationUnit unt = (ReplicationUnit) ing_enum.nextElement();
				ConsumptionMessageListener msg_listener = new ConsumptionMessageListener(unt);
				getInstance().m_datalisteners.put(unt, msg_listener);
				msg_listener.start();
			}
		}
	}

	private void close() throws Exception {
		// Every listener gets its close call even if an earlier one throws; only the first
		// exception is rethrown and any later ones are dropped.
		Exception first = null;
		Enumeration l_enum = m_datalisteners.elements();
		while (l_enum.hasMoreElements()) {			
			ConsumptionMessageListener msg_listener = (ConsumptionMessageListener) l_enum.nextElement();
			try {
				msg_listener.close();
			} catch (Exception e) {
				if (first == null) first = e;
			}
		}
		if (first != null) throw first;
	}
}
