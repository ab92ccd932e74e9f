/*
 * Defines the database-neutral base that applies received replication row messages to one
 * replicated table. The constructor reads the table's key and non-key column IDs, types and names
 * once, together with the qualified REPLICATION_ID name, and holds them in final fields that
 * subclasses can use when binding statements. createHandler is the entry point: it picks the
 * MaxDB, MySQL or MinDB subclass from what ConnectionPool reports. Every abstract operation
 * (insert, update, delete, version checks, lock, refresh, audit) takes a JDBC connection supplied
 * by the caller, so the handler itself holds no connection.
 */
package com.sap.sdb.syncMan.consumption;

import com.sap.sdb.syncMan.definition.ReplicationSchema;
import com.sap.sdb.syncMan.definition.ReplicationTable;
import com.sap.sdb.syncMan.definition.ReplicationUnit;
import com.sap.sdb.syncMan.message.RowReceiveMessage;
import com.sap.sdb.syncMan.util.ConnectionPool;
import com.sap.sdb.syncMan.util.SQLNames;
import com.sap.sdb.syncMan.util.TableName;

import java.sql.Connection;

public abstract class TableConsumptionSQLHandler implements SQLNames
{
	// our table object
    protected ReplicationTable	m_table;

	// common variables
	protected final Long[]	m_keyIDs;
	protected final int[]	m_keyTypes;
	protected final String[] m_keyNames;
	protected final Long[]	m_nonKeyIDs;
	protected final int[]	m_nonKeyTypes;
	protected final String[] m_nonKeyNames;
	protected final int 	m_col_count;
	protected final int 	m_key_count;
    protected final int 	m_non_key_count;
	/**
	 * Qualified SQL name of REPLICATION_ID in the SyncMan schema, fixed when the handler is built.
	 */
	protected final String	m_sequenceSQLName;
	
	/**
	 * The table must be non-null: its getters are called right away, so a null table throws
	 * NullPointerException before any field besides m_table is set.
	 */
	protected TableConsumptionSQLHandler(ReplicationTable table)
	{
        // record table object
        m_table = table;
		// initialize counters (key and nonkey columns)
		m_col_count = table.getColumnCount();
		m_key_count = table.getKeyColumnCount();
		// Derived rather than queried; for example, a table with 5 columns of which 2 are key
		// columns gives 3 non-key columns.
		m_non_key_count = m_col_count - m_key_count;	
		
		// data to rerun repeatable statements without loops
		m_keyIDs = table.getKeyIDs();
		m_keyTypes = table.getKeyTypes();
		m_keyNames = table.getKeyNames();
		m_nonKeyIDs = table.getNonKeyIDs();
		m_nonKeyTypes = table.getNonKeyTypes();
		m_nonKeyNames = table.getNonKeyNames();

		// init sequence name
		TableName sname = new TableName(ConnectionPool.getSchema(), "REPLICATION_ID");
		// Uses the schema that ConnectionPool reports at construction time; a later change of
		// schema is not reflected in this name.
		m_sequenceSQLName = sname.getSQLTableName();
	}
	
	/**
	 * Returns null if any argument is null or the database is none of the three known types, so
	 * callers must check the result. schema and unit are only null-checked; only table reaches the
	 * constructor.
	 */
	public static TableConsumptionSQLHandler createHandler(ReplicationSchema schema, ReplicationUnit unit, ReplicationTable table) throws Exception
	{
	    TableConsumptionSQLHandler retval = null;
		
		if(schema != null && unit != null && table != null)
		{
		    // MaxDB is tested first and MinDB last, so if more than one check were true the
		    // earlier type wins.
		    if(ConnectionPool.isMaxDB())
		        retval = new MaxDBTableConsumptionSQLHandler(table);
		    else
		        if(ConnectionPool.isMySQL())
		            retval = new MySQLTableConsumptionSQLHandler(table);
		        else
		            if(ConnectionPool.isMinDB())
		                retval = new MinDBTableConsumptionSQLHandler(table);
		}
		
		return retval;
	}	
	
	
	public abstract boolean executeInsertMessage(Connection jdbcConnection, RowReceiveMessage receiveMessage) throws Exception;
	public abstract boolean executeUpdateMessage(Connection jdbcConnection, RowReceiveMessage receiveMessage) throws Exception;
	public abstract boolean executeDeleteMessage(Connection jdbcConnection, RowReceiveMessage receiveMessage) throws Exception;
    public abstract boolean rowVersionMatches(Connection jdbcConnection, RowReceiveMessage receiveMessage) throws Exception;
    
    // statements for UPDATE and DELETE message
    public abstract void deleteVersion(Connection jdbcConnection, RowReceiveMessage receiveMessage) throws Exception;
    public abstract void insertVersion(Connection jdbcConnection, RowReceiveMessage receiveMessage) throws Exception;
    
    // statements for LOCK and UNLOCK message
    public abstract void lockDataRow(Connection jdbcConnection, RowReceiveMessage receiveMessage) throws Exception;
    public abstract void unlockDataRow(Connection jdbcConnection, RowReceiveMessage receiveMessage) throws Exception;
    
    // statements for refresh and echo refresh messages
    public abstract void insertShadowTableEntryForRefresh(Connection jdbcConnection, RowReceiveMessage receiveMessage, boolean update) throws Exception;
    /**
     * Unlike the shadow-table variants these take no message, so their effect can depend only on
     * the connection and this handler's cached table data.
     */
    public abstract void insertTransactionTableEntryForRefresh(Connection jdbcConnection) throws Exception;
    public abstract void insertShadowTableEntryForRefreshEcho(Connection jdbcConnection, RowReceiveMessage receiveMessage) throws Exception;
    public abstract void insertTransactionTableEntryForRefreshEcho(Connection jdbcConnection) throws Exception;
    
    // statements for insert, update and delete messages
    public abstract void setSourceClientIDInShadowTable(Connection jdbcConnection, RowReceiveMessage receiveMessage) throws Exception;
    public abstract void setReceivedVersions(Connection jdbcConnection, RowReceiveMessage receiveMessage) throws Exception;
    public abstract void setReceivedVersionsInShadowTable(Connection jdbcConnection, RowReceiveMessage receiveMessage) throws Exception;
    public abstract void updateColumnGroupVersionInVersionTable(Connection jdbcConnection, RowReceiveMessage receiveMessage) throws Exception;
    public abstract void updateColumnGroupVersionInShadowTable(Connection jdbcConnection, RowReceiveMessage receiveMessage) throws Exception;
    public abstract boolean columnGroupVersionMatches(Connection jdbcConnection, RowReceiveMessage receiveMessage) throws Exception;
    
    // executes the given audit message
    public abstract void auditMsg(final Connection jdbcConnection, final RowReceiveMessage receivedMessage, final int messageType) throws Exception;
}
