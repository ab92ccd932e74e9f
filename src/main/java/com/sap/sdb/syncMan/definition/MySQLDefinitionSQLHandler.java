/*
 * Loads the replication unit, table and column definitions stored in the SyncMan bookkeeping
 * tables on MySQL into the caller's unit map. One joined query returns one row per column of each
 * table of each unit. Units are created on first sight of their name. The table for each row is
 * looked up every time, but a missing table is created only for inbound units when consumption is
 * wanted, and a column is added only when its table exists. Nested finally blocks close the
 * statement and then return the connection to ConnectionPool, even when loading throws.
 */
package com.sap.sdb.syncMan.definition;

import com.sap.sdb.syncMan.util.ConnectionPool;
import com.sap.sdb.syncMan.util.SQLNames;
import com.sap.sdb.syncMan.util.TableName;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class MySQLDefinitionSQLHandler extends DefinitionSQLHandler implements SQLNames
{
    /**
     * Puts each selected item on its own line of the query text; SQL reads the separator as
     * whitespace.
     */
    private static final String LSEP = System.getProperty("line.separator");
    
    /**
     * inUnitsByName is filled in place: units already present under a name are reused and
     * extended, and new units are added.
     */
    public void loadSchema(Hashtable inUnitsByName, String[] unitRestriction, ReplicationSchema schema, boolean noConsumption) throws Exception
    {
        // get a database connection
        Connection jdbcConnection = ConnectionPool.getConnection();
        // Declared outside the try so the finally block can close it; it stays null if
        // createStatement never runs.
        Statement stmt = null;
        try
        {
        
        // involve groups that should be processed
		boolean haveSel = false;
		// Null when no restriction is given; haveSel guards its use, so a null or empty
		// unitRestriction selects every unit.
		Vector gnamevec = null;
		// check if group selection exists (filtered result)
		if(unitRestriction != null && unitRestriction.length > 0)
		{
		    haveSel = true;
			gnamevec = new Vector(unitRestriction.length);
			for(int i=0;i<unitRestriction.length; i++)
				gnamevec.add(unitRestriction[i]);
		}
				
		// for easier typing
		String repSchema = ConnectionPool.getSchema();		
		// The three bookkeeping tables are qualified with the SyncMan schema from ConnectionPool.
		TableName unitTab = new TableName(repSchema, "REPLICATION_UNITS");
		TableName repTab = new TableName(repSchema, "REPLICATION_TABLES");
		TableName repColTab = new TableName(repSchema, "REPLICATION_TABLE_COLUMNS");

		// query for the schema definition		
        String selectSchema = "SELECT U." + "UNIT_ID" + ", " + LSEP +
                              "U." + "UNIT_NAME" + ", " + LSEP +
                              "U." + "UNIT_TYPE" + ", " + LSEP + 
                              "U." + "IS_MASTER" + ", " + LSEP +
                              "U." + "INBOUND_DEST_ID" + ", " + LSEP +
                              "U." + "UNIT_INBOUND_DEST_PASS" + ", " + LSEP +
                              "T." + "TABLE_ID" + ", " + LSEP +
                              "T." + "TABLE_SCHEMA" + ", " + LSEP +
                              "T." + "TABLE_NAME" + ", " + LSEP +
                              "T." + "VERSION_TABLE_NAME" + ", " + LSEP +
                              "T." + "SHADOW_TABLE_NAME" + ", " + LSEP +
                              "T." + "AUDIT_TABLE_NAME" + ", " + LSEP +
                              "C." + "COLUMN_NAME" + ", " + LSEP +
                              "C." + "COLUMN_ID" + ", " + LSEP +
                              "C." + "KEY_POS" + ", " + LSEP + 
                              "C." + "SQL_TYPE" + LSEP +                              
                              "FROM " + unitTab.getSQLTableName() + " U, " + 
                                        repTab.getSQLTableName() + " T, " +
                                        repColTab.getSQLTableName() + " C" +
                              LSEP +
                              "WHERE U." + "UNIT_ID" + " = T." + "UNIT_ID" + LSEP +
                              "AND U." + "UNIT_ID" + " = C." + "UNIT_ID" + LSEP +                              
                              "AND T." + "TABLE_ID" + " = C." + "TABLE_ID";
    
    	// get the result set
		stmt = jdbcConnection.createStatement();
		// This is an inner join: a unit without tables or a table without columns yields no rows
		// and is never created here. Values are read by position 1 to 16, so the SELECT list order
		// and the getter indexes must change together.
		ResultSet result = stmt.executeQuery(selectSchema);
		
		// iterate over result set organizing schema definitions
		while(result.next())
		{
			// read the row's fields
		    long unitID = result.getLong(1);
		    String unitName = result.getString(2);
			int unitType = result.getInt(3);
			boolean isMaster = result.getBoolean(4);
			String inDestId = result.getString(5);
			String inDestPass = result.getString(6);
			long tableID = result.getLong(7);
			String tableOwner = result.getString(8);
			String tableName = result.getString(9);
			String versionTableName = result.getString(10);
			String shadowTableName = result.getString(11);
			String auditTableName = result.getString(12);
			String colName = result.getString(13);
			Long colId = new Long(result.getLong(14));
			// KEY_POS -1 marks a non-key column; every other value, 0 included, makes isInKey
			// true.
			boolean isInKey = (result.getInt(15) != -1);
			Integer colType = new Integer(result.getInt(16));
			
            // if also a group name selection was done -> don't consider the other groups
            if(haveSel && !gnamevec.contains(unitName))
                continue;
            
            // retrieve unit container
            ReplicationUnit unit = (ReplicationUnit)inUnitsByName.get(unitName);
            
            // The unit is built from the first row carrying this name; unit fields in later rows
            // for the same name are not read again.
            if(unit == null)
            {
                // create replication unit container
                unit = new ReplicationUnit(schema, unitID, unitName, unitType, isMaster, inDestId, inDestPass);
                inUnitsByName.put(unitName, unit);
            }

            // retrieve table object by table ID
            ReplicationTable table = unit.getTableById(tableID);
            
            // When the unit is not inbound or noConsumption is set, no table is created, table
            // stays null and the row's column is dropped; a table already registered on a reused
            // unit still gets the column.
            if(table == null && !noConsumption && unit.isInbound())
            {
                // create table container
                table = new ReplicationTable(unit, tableOwner, tableName, versionTableName, shadowTableName, auditTableName);
	            // Registered by ID so later rows of the same table find it through getTableById
	            // and only add columns.
	            unit.addTable(table, tableName, tableID);
            }
	 		                
            // create and add column (tables exist only for consumed inbound units)
            if(table != null)
                table.addColumn(colId, colName, colType, isInKey);
		} 
		// Closed only on success; otherwise closing the statement in finally also closes its
		// result set under JDBC rules.
		result.close();
        
		// Commit transaction
		jdbcConnection.commit();
        }
        finally
        {
            // The inner finally frees the connection even if closing the statement throws.
            try
            {
                if(stmt != null)
                    stmt.close();
            }
            finally
            {
                // free connection to database
                ConnectionPool.freeConnection(jdbcConnection);
            }
        }
    }
}
