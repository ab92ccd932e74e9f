package com.sap.sdb.syncMan.design;

import com.sap.sdb.syncMan.tool.ConDataBase;
import com.sap.sdb.syncMan.util.GenUID;

import java.sql.Types;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a SyncTable that is part of a SyncTableGroup and can refer to
 * UnitTables
 * The replication table is sent with the unit table to the participants.
 *
 */
public class ReplicationTable extends SyncTable{

	public static final long DUMMY_PARTICIPANT_ID = -1;
	
	// the single column group has the reserved ID -1
    private ColumnGroup _singleColumnGroup = new ColumnGroup("Single Columns", -1L);

	// the key column group has the reserved ID -2
    private ColumnGroup _keyColumnGroup = new ColumnGroup("Key Columns", -2L);
    
    /**
     * A table has at most one versioned group, and it must be in _columnGroups.
     * setVersionedColumnGroup enforces both.
     */
    private ColumnGroup _versionedGroup = null;
    
    /**
     * Transient, so the parent tree node is left out when the table is serialized.
     */
    private transient SchemaNode _schemaNode = null;
    
	/**
	 * Constructor
	 * @param tableID the ID of the replication
	 * @param server the database server
	 * @param database the name of the database
	 * @param schema the schema name
	 * @param name the name of the table
	 */
	public ReplicationTable(long tableID, String server, String database,String schema, String name){
		super(tableID, server, database, schema, name);
		// The default key group is marked as primary key group here. A replacement set through
		// addColumnGroup or loadColumnGroups keeps its own flag.
		_keyColumnGroup.setKeyCols(true);		
		_versionedGroup = null;
	}


	/**
	 * Remove a column group.
	 * @param colGroup The column group to remove
	 * @throws Exception
	 */
	public void removeColumnGroup(ColumnGroup colGroup) throws Exception {
		// remove compares by identity because ColumnGroup does not override equals.
		boolean bRemoved = _columnGroups.remove(colGroup);
		if (bRemoved){
			if (_versionedGroup != null && colGroup.equals(_versionedGroup)){
				_versionedGroup = null;
			}
			// move the columns from the removed column group to the single column group
			Enumeration enumCol = colGroup.columns();
			while(enumCol.hasMoreElements()) {
				Column col = (Column)enumCol.nextElement();
				// The moved columns are re-sorted by position into the single group. The removed
				// group still lists them.
				_singleColumnGroup.addColumn(col);				
			}
		}else{
			throw new Exception("Column Group not in Design Table");
		}
	}
	
	/**
	 * Adds a column to a table. The column will automatically become
	 * a part of the single column group or the primary key column group if it is
	 * declared as primary key column.
	 * @param col the column that should be added to the table.
	 * @throws Exception 
	 */
	public void addColumn(Column col) throws Exception{
		// append column to the end of the right column group
		if (col.keyPos() > 0){
			// primary key column
			_keyColumnGroup.addColumn(col);
		}else{
			// single column
			_singleColumnGroup.addColumn(col);							
		}				
	}
	/**
	 * Assigns a column to a ColumnGroup. Use this method either with the single column
	 * group or the primary key column group.
	 * @param cg The column group where the column should be added.
	 * @param col The column that should be added to the column group.
	 * @throws Exception
	 */
	public void assignColumnToColumnGroup(ColumnGroup cg, Column col) throws Exception{
		// The lookup is by name and ignores case. addColumnGroup never stores the groups with IDs
		// -1 and -2 in _columnGroups.
		if (getColumnGroupByName(cg.columnGroupName()) == null){
			// new ColumnGroup not supported
			throw new Exception("Column Group not in Design Table");
		}else if (_keyColumnGroup.containsColumn(col)){
			// column is already in the primary key group
			throw new Exception("Column is already in primary key group");
		}else if (cg.containsColumn(col)){
			// column is already in the cg
			throw new Exception("Column is already in group");
		}else if (isInOtherColumnGroup(cg, col)){
			// column is already in another configurable group
			throw new Exception("Column is already in another group");
		}else{
			// the column group might then be non versioned
			if ((!((col.sqlType() == Types.LONGVARCHAR)
					|| (col.sqlType() == Types.LONGVARBINARY)))
					|| ((_versionedGroup != null)
							&& (cg.equals(_versionedGroup)))) {
				// regularry remove the column from the single column group
				_singleColumnGroup.removeColumn(col);
				// add it to the relevant group
				cg.addColumn(col);
			} else {
				// A LONGVARCHAR or LONGVARBINARY column may only be assigned to the versioned
				// group.
				throw new Exception("Adding blob column to a not versioned Column Group");				
			}
		}		
	}
	
	private boolean isInOtherColumnGroup(ColumnGroup cg, Column col){
		for (int i = 0; i < _columnGroups.size(); i++){
			ColumnGroup other = (ColumnGroup)_columnGroups.get(i);
			if (other != cg && other.containsColumn(col)) return true;
		}
		return false;
	}

	/**
	 * Withdraw a column from a ColumnGroup. Use this method for either the single column
	 * group or any other non primary key column group
	 * @param cg The column group from where from the column should be withdrawn.
	 * @param col The column that should be withdrawn from the column group.
	 * @throws Exception
	 */
	public void withdrawColumnFromColumnGroup(ColumnGroup cg, Column col) throws Exception{
		if (getColumnGroupByName(cg.columnGroupName()) == null){
			// new ColumnGroup not supported
			throw new Exception("Column Group not in Design Table");
		}else if (_keyColumnGroup.columnGroupName().equals(cg.columnGroupName()) && _keyColumnGroup.containsColumn(col)){
			// column is in the primary key group
			throw new Exception("Column from primary key group cannot be removed");
		}else if (!cg.containsColumn(col)){
			// column is not in the cg
			throw new Exception("Column is not in column group");
		}else{
			// regularry add the column to the single column group
			if ((!((col.sqlType() == Types.LONGVARCHAR)
					|| (col.sqlType() == Types.LONGVARBINARY)))
				|| ((_versionedGroup == null)
					|| (!(cg.equals(_versionedGroup)))))
			{
				// remove it from the relevant group
				 cg.removeColumn(col);
				 // and add it to the single column
				 _singleColumnGroup.addColumn(col);
			}
			else {
				// A LOB column may not leave the versioned group.
				throw new Exception("Removing blob column from a versioned Column Group");
			}
		}			
	}
	
	/**
	 * Add a new column group to the table.
	 * @param cg The column group that should be added
	 * @throws Exception
	 */
	public int addColumnGroup(ColumnGroup cg) throws Exception {
		
		// IDs -1 and -2 replace the single or key group, are not added to _columnGroups, and
		// return -1 instead of an index.
		if (cg.columnGroupID() == CONST_SINGLE_COLS_GROUP_ID){
			_singleColumnGroup = cg;
			return -1;
		}
		else if (cg.columnGroupID() == CONST_KEY_GROUP_ID){
			_keyColumnGroup = cg;
			return -1;
		}else if (cg.columnGroupName().equals("Key Columns")){
			// Reserved names are matched case-sensitively here, while the duplicate check below
			// ignores case.
			throw new Exception("Column Group has reserved word: Key Columns");
		}else if (cg.columnGroupName().equals("Single Columns")){
			throw new Exception("Column Group has reserved word: Single Columns");
        }else{
			// check if the column group already exists
			if (getColumnGroupByName(cg.columnGroupName()) != null){
				// column group already exists
				throw new Exception("Column Group already in Design Table");				
			}else{
				// Every group added here is forced to replication.
				cg.setForReplication(true);
				
				// keep the column groups sorted by name
                int i = 0;
				for (i = 0; i < _columnGroups.size(); i++){
					ColumnGroup col = (ColumnGroup)_columnGroups.get(i);
					// Sorted by case-sensitive compareTo, and the insertion index is returned.
					// Example: with A and C present, adding B returns 1.
					if (cg.columnGroupName().compareTo(col.columnGroupName()) < 0) break;
				}
				_columnGroups.add(i, cg);
				return i;
			}
		}
	}
	
	/**
	 * Gets the current versioned column group. A table can have at max one versioned column group.
	 * @return
	 */
	public ColumnGroup versionedColumnGroup(){
		return _versionedGroup;
	}
	
	/**
	 * Gets the column group for all single columns. This column group is always named single columns.
	 * @return
	 */
	public ColumnGroup singleColumnGroup(){
		return _singleColumnGroup;
	}
	/**
	 * Gets the column group for all key columns. This column group is always named key columns.
	 * @return
	 */
	public ColumnGroup keyColumnGroup(){
		return _keyColumnGroup;
	}

	/**
	 * Sets the column group for all single columns. This column group is always named single columns.
	 * @param cg The new single column group
	 */
	private void setSingleColumnGroup(ColumnGroup cg){
		_singleColumnGroup = cg;
	}
	/**
	 * Sets the column group for all key columns. This column group is always named key columns.
	 * @param cg The new key column group
	 */
	private void setKeyColumnGroup(ColumnGroup cg){
		_keyColumnGroup = cg;
	}

	/**
	 * Map a new unit table for a participant. This is equal to copy the design table
	 * into a unit table and replace connection parameters with that of the participant.
	 * New IDs for the unit table are created but not for the column groups
	 * @param designID the ID of the replication design
	 * @param participantID the participant id of the participant
	 * @return a new unit table
	 */
	public UnitTable createUnitTable(long designID, long participantID) throws Exception
	{
		// Only the unit table gets a fresh ID; the cloned column groups keep their IDs.
		long tableID = GenUID.getNext();
		UnitTable table = new UnitTable(designID, participantID, _tableID, tableID,
				_host, _dataBase, _schema, _name, false);
		
		// Add configuration key column group including all key columns
		table.addColumnGroup(_keyColumnGroup.cloneColumnGroup());
		// Clone all customer configurable column groups
		Enumeration enumCGS = _columnGroups.elements();
		while (enumCGS.hasMoreElements())
		{
			ColumnGroup cg = (ColumnGroup)enumCGS.nextElement();
			// One empty configurable group aborts the whole mapping.
			if (cg.columnCount() < 1)
			{
				throw new Exception("Empty Column Group "+ cg.columnGroupName() +" not allowed.");
			}
			// clone the column group
			table.addColumnGroup(cg.cloneColumnGroup());
			
		}
		// Finally replace each single column with it's own simple column group
		Enumeration enumCG = _singleColumnGroup.columns();
		while (enumCG.hasMoreElements())
		{
			Column col = (Column)enumCG.nextElement();
			// Each single column gets its own group, with a new ID and the column's name. These
			// columns are not cloned, so the unit table shares these Column objects with this
			// table.
			long columnID = GenUID.getNext();
			ColumnGroup cg = new ColumnGroup(col.columnName(), columnID);
			cg.addColumn(col);
			table.addColumnGroup(cg);
		}
		return table;
	}

	public String toString()
	{		
		return _name;
	}

	
	/**
	 * Get the ColumnGroup at index.
	 * @param index
	 * @return
	 */
	public ColumnGroup getColumnGroup(int index) {
		return (ColumnGroup)_columnGroups.get(index);
	}
	/**
	 * Finds a ColumnGroup based on it's name
	 * @param colGroupName The column group name to search for.
	 * @return
	 */
	public ColumnGroup getColumnGroupByName(String colGroupName) {
		for (int i = 0; i < _columnGroups.size(); i++){
			// Ignores case, unlike the sorting in addColumnGroup.
			if (((ColumnGroup)_columnGroups.get(i)).columnGroupName().equalsIgnoreCase(colGroupName)){
				return (ColumnGroup)_columnGroups.get(i);
			}
		}
		return null;	
	}
	
    /**
     * Load all column groups including the columns for the table. The
     * single and key column groups are special and will be assigned to 
     * their respective variables
     * @param dbCon the database connection
     * @throws Exception
     */
    public void loadColumnGroups(ConDataBase dbCon) throws Exception{
        // IDs -1 and -2 replace the special groups. All others go through addColumnGroup, which
        // sorts them and rejects duplicate names.
        Vector temp = DesignSQLLayer.selectColumnGroupsOfTable(dbCon, -1L, _tableID);
        int removeSingleCols = -1;
        int removeKeyCols = -1;
        
        for(int i=0; i < temp.size(); i++){
            ColumnGroup cg = (ColumnGroup)temp.get(i);
            if (cg.columnGroupID() == CONST_SINGLE_COLS_GROUP_ID){
                // Single columns belong directly to the table
                this.setSingleColumnGroup(cg);
                removeSingleCols = i;
            }
            else if (cg.columnGroupID() == CONST_KEY_GROUP_ID){
                // same thing here with the key columns 
                this.setKeyColumnGroup(cg);
                removeKeyCols = i;
            }
            else{
                // but other column groups belong normally to the table and will
                // be added as column group
                this.addColumnGroup(cg);
            }
            // A second versioned group in the loaded data makes setVersionedColumnGroup throw,
            // which stops the load.
            if (cg.versioned()){
                this.setVersionedColumnGroup(cg, true);
            }
        }
        if (removeKeyCols > 0){
            temp.remove(removeKeyCols);
            removeSingleCols--;
        }
        if (removeSingleCols > 0){
            temp.remove(removeSingleCols);
        }
    }
	/**
	 * Get the parent of this table.
	 */
	public SchemaNode getParent() {
		return _schemaNode;
	}
    /**
     * Set the parent of the table.
     */
	public void setParent(SchemaNode schemaNode) {
		_schemaNode = schemaNode;
	}
    /**
     * Set a changed versioned column group.
     * @param cg The new versioned column group. This has to be an existing one.
     * @param versioned A boolean indicating if the column group has to be added or removed as versioned group
     * @throws Exception
     */
    public void setVersionedColumnGroup(ColumnGroup cg, boolean versioned) throws Exception {
        // contains compares by identity, so cg must be the stored instance, not a copy with the
        // same name.
        boolean contains = this._columnGroups.contains(cg);
        if (!contains){
            throw new Exception("Column Group " + cg.columnGroupName() + " not in Design Table");
        }
        else if (versioned){
            if (_versionedGroup != null){
                throw new Exception("Column Group " + _versionedGroup.columnGroupName() + " already versioned");
            }
            // Both the table field and the group's own flag are updated; they must stay in step.
            _versionedGroup = cg;
            cg.setVersioned(true);
        }
        else{
            if (_versionedGroup == null || !cg.equals(_versionedGroup)){
                throw new Exception("Column Group " + cg.columnGroupName() + " not versioned");
            }
            // A group holding a LOB column cannot be un-versioned, since LOB columns may only be
            // assigned to the versioned group.
            if (cg.containsBlobColumn()){
                throw new Exception("Column Group " + cg.columnGroupName() + " contains blob column");
            }
            cg.setVersioned(false);
            _versionedGroup = null;
        }
    }
}
