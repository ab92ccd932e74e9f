package com.sap.sdb.syncMan.design;

/**
 * Logical representation of a row constraint of a sync table
 * 
 */
public class RowConstraint
{
	private long mDesignID; //id of local sync models
	private long mTableID; //id of local sync table
	private long mConstraintID; //id of constraint within local sync models
	private String mRowConstraint; //SQL constraint by which rows are selected in downstream direction
	private String mConstraintName; //text to display in GUI
		
	/**
	 * Values are stored as given with no checks, so either string may be null.
	 */
	public RowConstraint(long designID, long tableID, long constraintID, String rowConstraint, String constraintName) {
		mDesignID = designID;
		mTableID = tableID;
		mConstraintID = constraintID;
		mRowConstraint = rowConstraint;
		mConstraintName = constraintName;
	}
	/**
	 * @return Returns the rowConstraint.
	 */
	public String rowConstraint() {
		return mRowConstraint;
	}
	
	/**
	 * @param rowConstraint The rowConstraint to set.
	 */
	public void setRowConstraint(String rowConstraint) {
		this.mRowConstraint = rowConstraint;
	}
	/**
	 * Name used as object node description in DesignTree
	 */
	public String toString() {
		// Shows the SQL condition text, not mConstraintName, as the tree caption, so a null
		// condition gives a null caption.
		return mRowConstraint;
	}
	public long tableID() {
		return mTableID;
	}
	public long designID() {
		return mDesignID;
	}
	public long constraintID() {
		return mConstraintID;
	}
	public String constraintName() {
		return mConstraintName;
	}	
}
