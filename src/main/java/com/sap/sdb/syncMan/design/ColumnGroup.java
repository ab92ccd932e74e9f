package com.sap.sdb.syncMan.design;

import java.sql.Types;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The Column Group is a reverence group of Column classes
 *
 */
public class ColumnGroup {
	
	// containsBlobColumn shows if the colum group contains a LOB
    private boolean mContainsBlobColumn = false;
    
    /**
     * The constructor sets this to true, so new groups are for replication.
     */
    private boolean mForReplication = false;

	private boolean mVersioned = false;
	private boolean mKeyCols = false;
	private String mName = null;

	private long mColumnGroupID = -1;
	/**
	 * Kept sorted by Column.pos(); addColumn is the only method here that inserts.
	 */
	private Vector mColumns = null;

	/**
	 * Constructor
	 * @param name the Column GroupName
	 * @param columnGroupID the column group ID
	 */
	public ColumnGroup(String name, long columnGroupID)
	{
		mName = name;
		mColumnGroupID = columnGroupID;
		mColumns = new Vector();
		mKeyCols = false;
		mForReplication = true;
	}

	/**
	 * Tells if the column group is for replication.
	 * 
	 * @return true if for replication otherwise false
	 */
	public boolean forReplication() {
		return mForReplication;
	}
	
	/**
	 * Marks the column group for replication.
	 * 
	 * @param forReplication true if for replication otherwise false
	 */
	public void setForReplication(boolean forReplication) {
		mForReplication = forReplication;
	}

	/**
	 * Returns the Column Group ID
	 * @return
	 */
	public long columnGroupID(){
		return mColumnGroupID;
	}

	/**
	 * Returns if the Column Group is a Versioned Group
	 * @return
	 */
	public boolean versioned(){
		return mVersioned;
	}

	/**
	 * Sets a Column Group to versioned
	 * @param versioned
	 */
	public void setVersioned(boolean versioned){
		mVersioned = versioned;
	}

	/**
	 * Returns if the Colum Group is the primary key column group
	 * @return
	 */
	public boolean keyCols(){
		return mKeyCols;
	}

	/**
	 * Set the Column Group to primary key Column group
	 * @param keyCols
	 */
	public void setKeyCols(boolean keyCols){
		mKeyCols = keyCols;
	}

	/**
	 * Add a column to the Column Group. For internal use only.
	 * @param col The column that should be added to the Column Group
	 * @throws Exception
	 */
	protected void addColumn(Column col) throws Exception
	{
		// contains compares by Column identity, so a clone of a member column is not seen as a
		// duplicate.
		if (mColumns.contains(col)){
			throw new Exception("Column already in Column Group");
		}
		// add the column sorted by its position in the table
		int i = 0;
		for (i = 0; i < mColumns.size(); i++){
			Column colTest = (Column)mColumns.get(i);
			// Breaks only on a strictly greater position, so a column whose position is already
			// present goes after the existing ones. Example: positions 1, 3, 5 plus a new 4 gives
			// index 2.
			if (colTest.pos() > col.pos()) break;
		}
		mColumns.add(i, col);
		// Only LONGVARCHAR and LONGVARBINARY set the LOB flag; CLOB and BLOB columns do not.
		if ((col.sqlType() == Types.LONGVARCHAR)
				|| (col.sqlType() == Types.LONGVARBINARY)) {
			mContainsBlobColumn = true;
		}
	}
	
	/**
	 * Returns true if the colum group contains a LOB column.
	 */
	public boolean containsBlobColumn(){
		return mContainsBlobColumn;
	}
	
	/**
	 * Creates a clone of this column group
	 * @return the cloned Column group
	 * @throws Exception
	 */
	public ColumnGroup cloneColumnGroup() throws Exception
	{
		ColumnGroup cg = new ColumnGroup(mName, mColumnGroupID);
		cg.setForReplication(mForReplication);
		cg.setVersioned(mVersioned);
		cg.setKeyCols(mKeyCols);
		Enumeration enumCG = mColumns.elements();
		while (enumCG.hasMoreElements()) {
			Column col = (Column)enumCG.nextElement();
			// Each column is cloned and re-added, so the copy rebuilds its order and LOB flag from
			// its own columns.
			cg.addColumn((Column)col.cloneColumn());
		}
		return cg;
	}
	
	/**
	 * Return the name of the column group
	 * @return
	 */
	public String columnGroupName()
	{
        return mName;
	}

	/**
	 * Remove a column from the column group. For internal use only.
	 * @param col The column that should be removed.
	 * @return true if column was in column group else false
	 * @throws Exception
	 */
	protected boolean removeColumn(Column col) throws Exception
	{
		boolean ret = mColumns.remove(col);
		if (!ret) throw new Exception("Column not in Column Group");
		// The flag is recomputed only when a LOB column was removed, since other removals cannot
		// change it.
		if (((col.sqlType() == Types.LONGVARCHAR)
				|| (col.sqlType() == Types.LONGVARBINARY))
				&& mContainsBlobColumn){
			checkForOtherBlobColumns();
		}
		return ret;
	}

	/**
	 * Test if the column group contains the column
	 * @param col the column to test
	 * @return true or false
	 */
	protected boolean containsColumn(Column col)
	{
		return mColumns.contains(col);
	}

	/**
	 * Returns and enumeration of all columns of the column group
	 * @return
	 */
	public Enumeration columns()
	{
		return mColumns.elements();
	}

	/**
	 * Returns the column count of the column group
	 * @return
	 */
	public int columnCount()
	{
		return mColumns.size();
	}
	
	/**
	 * Find a column in the column group by its name
	 * @param name the name of the column
	 * @return the column or null
	 */
	public Column getColumnByName(String name)
	{
		Column col = null;
		// Case-sensitive, and returns the first match in position order.
		for (int i = 0; i < mColumns.size(); i++){
			Column temp = (Column) mColumns.get(i);
			if (temp.columnName().equals(name)){
				return temp;
			}
		}
		return col;
	}

	/**
	 * Returns the column at the given index of the column group
	 * @param index the column position
	 * @return the column
	 */
	public Column getColumn(int index)
	{
		return (Column) mColumns.get(index);
	}

	/**
	 * Return the name of the column group
	 * @return the name of the column group
	 */
	public String toString()
	{
		return mName;
	}
	
	/**
	 * Checks if the column group contains another blob data type column
	 * and sets the flag mContainsBlobColumn.
	 */
	private void checkForOtherBlobColumns() {

		// loop over the colums
		for (int i = 0; i < mColumns.size(); i++) {
			Column col = (Column) mColumns.get(i);
			if ((col.sqlType() == Types.LONGVARCHAR)
					|| (col.sqlType() == Types.LONGVARBINARY)) {
				// found another blob
				mContainsBlobColumn = true;
				return;
			}
		}
		// no other blob found
		mContainsBlobColumn = false;
	}
}
