/*
 * Holds the identity and location of one synchronized table (table id, host, database, schema and
 * name) together with Vectors of its columns and column groups. The constructor fills only the
 * column group Vector, with an empty one. Subclasses such as UnitTable fill both Vectors. Group
 * lookup by name walks that Vector.
 */
package com.sap.sdb.syncMan.design;

import java.util.Vector;

public class SyncTable
{
	public static final String CONST_SINGLE_COLS_GROUP_NAME = "Single Columns";
	public static final String CONST_KEY_GROUP_NAME = "Key Columns";
	public static final int CONST_SINGLE_COLS_GROUP_ID = -1;
	public static final int CONST_KEY_GROUP_ID = -2;	

	protected long _tableID;			///< unique synchronization table id
		
	protected String _name;				///< name of table
	protected String _schema;			///< schema name of table
	protected String _dataBase;			///< database name
	protected String _host;				///< hostname	
	
	protected Vector _columns;			///< all columns to be synchronized for this table
	protected Vector _columnGroups;		///< all column groups defined for this table


	public SyncTable(long tableID, String server, String dataBase, String schema, String name)
	{
		_tableID = tableID;
		_host = server;
		_dataBase = dataBase;
		_schema = schema;
		_name = name;	
		// _columnGroups starts empty, so getColumnGroupByName works before anything is loaded.
		// _columns is left null, so getColumns returns null until a subclass assigns it.
		_columnGroups = new Vector();		

	}	
	
	public long getTableID()
	{
		return _tableID;
	}
	
	
	public String getName()
	{
		return _name;
	}
	
	public void setName(String name)
	{
		this._name = name;
	}
	
	public String getSchema()
	{
		return _schema;
	}
	
	public void setSchema(String schema)
	{
		this._schema = schema;
	}
	
	public String getDataBase()
	{
		return _dataBase;
	}
	
	public void setDataBase(String database)
	{
		this._dataBase = database;
	}
	
	public String getHost()
	{
		return _host;
	}
	
	public void setHost(String host)
	{
		this._host = host;
	}
	
	public String toString() {
		return _name;
	}
		
	/**
	 * Linear scan comparing each group's columnGroupName with equals, so the first match in Vector
	 * order wins. It returns null when no group matches, including when the Vector is empty.
	 */
	protected ColumnGroup getColumnGroupByName(String name) throws Exception {
		ColumnGroup cg = null;
		for (int i = 0; i < _columnGroups.size(); i++) {
			ColumnGroup temp = (ColumnGroup)_columnGroups.get(i);
			if (temp.columnGroupName().equals(name)) {
				return temp;
			}
		}
		return cg;
	}
	


	public boolean hasChilden()
	{
		return false;
	}
	
	/**
	 * Returns the field itself, so adding to or removing from the result changes this table's
	 * groups.
	 */
	public Vector getColumnGroups() {
		return _columnGroups;
	}
	
	public Vector getColumns() {
		return _columns;
	}
}
