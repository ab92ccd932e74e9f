package com.sap.sdb.syncMan.design;

import java.sql.Types;

import com.sap.sdb.syncMan.util.ColumnDesc;

/**
 * Column describes a column in a table. It specifies the type and length of
 * the column and the column position inside the table
 *
 */
public class Column {
	/**
	 * Equality is object identity because equals is not overridden; ColumnGroup relies on this for
	 * contains and remove.
	 */
	private long mColumnID;
	private String mColumnName;
	private int mPrecision;
	private int mScale;
	private int mSqlType;
	private String mTypeName;
	private int mKeyPos;
	private int mPos;
	// the column constraint
	private int mConstraintType;
	private String mConstraintValue1;
	private String mConstraintValue2;
	
	private String mMasterColumnName;
	
    /**
     * Shared empty array returned for LOB and variable or long binary types.
     */
    private final static String[] mNoConstraint = new String[0];
    
    // the first ten constraints of ColumnDesc apply to numeric types
    private final static String[] mNumericConstraint = {ColumnDesc.constraints[0],
    										ColumnDesc.constraints[1],
    										ColumnDesc.constraints[2],
    										ColumnDesc.constraints[3],
    										ColumnDesc.constraints[4],
    										ColumnDesc.constraints[5],
    										ColumnDesc.constraints[6],
    										ColumnDesc.constraints[7],
    										ColumnDesc.constraints[8],
    										ColumnDesc.constraints[9]};
    
    /**
     * Character columns get the full list. possibleColumnConstraints hands out these shared static
     * arrays to every column, so callers must not modify them.
     */
    private final static String[] mCharConstraint = ColumnDesc.constraints;

	/**
	 * Constructor
	 * @param columnID
	 * @param columnName
	 * @param sqlType
	 * @param typeName
	 * @param precision
	 * @param scale
	 * @param pos column position inside table
	 * @param keyPos column position inside primary key or 0 if not a primary key column
	 */
	public Column(long columnID, String columnName, int sqlType, String typeName,
				  int precision, int scale, int pos, int keyPos,
				  int constraintType, String constraintValue1, String constraintValue2)
	{
		mColumnName = columnName;
		mColumnID = columnID;
		mKeyPos = keyPos;
		mSqlType = sqlType;
		mPrecision = precision;
		mScale = scale;
		mTypeName = typeName;
		mPos = pos;
		
		mConstraintType = constraintType;
	    mConstraintValue1 = constraintValue1;
	    mConstraintValue2 = constraintValue2;
	}

	public Object cloneColumn(){
		// The master column name is not passed on, so the copy starts with it null. The result is
		// typed Object and callers cast it.
		return new Column(mColumnID, mColumnName, mSqlType, mTypeName,
				mPrecision, mScale, mPos, mKeyPos, mConstraintType,
				mConstraintValue1, mConstraintValue2);
	}
	
	/**
	 * Returns the column ID
	 * @return
	 */
	public long columnID(){
		return mColumnID;
	}

	/**
	 * Gets the name of the column
	 * @return
	 */
	public String columnName(){
		return mColumnName;
	}

	/**
	 * Gets the column position in the primary key
	 * @return	the field from 1 to n describing the column position in the
	 *			primary key or 0 if the column is not a primary key column
	 */
	public int keyPos(){
		return mKeyPos;
	}

	/**
	 * Returns the physical column position in the table (1 to n)
	 * @return
	 */
	public int pos(){
		return mPos;
	}

	/**
	 * Returns the precision of this column
	 * @return
	 */
	public int precision(){
		return mPrecision;
	}

	/**
	 * Returns the scale of the column
	 * @return
	 */
	public int scale(){
		return mScale;
	}

	/**
	 * Sets a new name for the column
	 * @param columnName
	 */
	public void setColumnName(String columnName){
		mColumnName = columnName;
	}

	/**
	 * Returns the SQL Type of the column
	 * @return
	 */
	public int sqlType(){
		return mSqlType;
	}

	/**
	 * Returns the database type name of the column
	 * @return
	 */
	public String typeName(){
		return mTypeName;
	}
	
	public int constraintType() {
		return mConstraintType;
	}

	public void setConstraintType(int constraintType) {
		// LOB and variable or long binary types cannot carry a constraint, so the type is forced
		// to 0 whatever was requested. BINARY is not in this list.
		mConstraintType = constraintType;
		if ((sqlType() == Types.CLOB) || (sqlType() == Types.LONGVARCHAR)
				|| (sqlType() == Types.LONGVARBINARY)
				|| (sqlType() == Types.VARBINARY)
				|| (sqlType() == Types.BLOB)) {
			// no constraint by type
			mConstraintType = ColumnDesc.CONSTRAINT_NONE;
		}
		
		// Values are cleared only for type 0; any other type keeps the values set before.
		if (mConstraintType == ColumnDesc.CONSTRAINT_NONE) {
			// no constraint: no constraint value
			mConstraintValue1 = "";
			mConstraintValue2 = "";
		}
	}

	public String constraintValue1() {
		return mConstraintValue1;
	}

	public void setConstraintValue1(String constraintValue1) {
		mConstraintValue1 = constraintValue1;
	}
	
	public void setConstraintValue2(String constraintValue2) {
		mConstraintValue2 = constraintValue2;
	}

	public String constraintValue2() {
		return mConstraintValue2;
	}
	
	public String toString()
    {
        return mColumnName;
    }
    
    /**
     * Returns the possible constraints depending on the column sql type.
     * 
     * @return the possible constraints
     */
    public String[] possibleColumnConstraints() {
    	
    	// Uses the same five types as setConstraintType, which resets any constraint on them to 0.
    	String[] possibleConstraints = null;
    	
        if ((sqlType() == Types.CLOB) || (sqlType() == Types.LONGVARCHAR)
        		|| (sqlType() == Types.LONGVARBINARY)
        		|| (sqlType() == Types.VARBINARY)
        		|| (sqlType() == Types.BLOB))
        {
            // no constraint for this datatype!
            possibleConstraints = mNoConstraint;
        }
        else if ((sqlType() == Types.CHAR)
        		|| (sqlType() == Types.VARCHAR))
        {
        	// character types
        	possibleConstraints = mCharConstraint;
        }
        else
        {
        	// numeric types
        	possibleConstraints = mNumericConstraint;
        }

        return possibleConstraints;    	
    }
    
    /**
     * Sets the name of the first master column.
     * 
     * @param masterColName the name of the first master column
     */
    public void setMasterColumnName(String masterColName) {
    	mMasterColumnName = masterColName;
    }
    
    /**
     * Returns the name of the first master column. (Null by default).
     * 
     * @return the name of the fist master column
     */
    public String masterColumnName() {
    	return mMasterColumnName;
    }
    
    /**
     *	Gets a part of a SQL constraint expression for this column.
     *
     *  @return
     */
    public String getConstaintExpression() {
    	String sql = "";
    	
    	// mConstraintType indexes ColumnDesc.constraints directly, so it must be a valid index
    	// there. Type 0 yields an empty string.
    	if (mConstraintType != ColumnDesc.CONSTRAINT_NONE) {
    		if ( (mConstraintType == ColumnDesc.CONSTRAINT_IN) 
    				|| (mConstraintType == ColumnDesc.CONSTRAINT_NOT_IN) ) {
    			// Types 8 and 9 put the raw first value in parentheses, without type formatting.
    			sql = ColumnDesc.constraints[mConstraintType] + "(" + mConstraintValue1
    			+ ")";
    		}
    		else {
    			sql = ColumnDesc.constraints[mConstraintType] + " " + getFormateValue(mConstraintValue1); 
    		}

    		// Type 7 appends the second value after AND, so both values must be set. Example: an
    		// INTEGER column with values 1 and 10 gives constraints[7] + " 1 AND 10".
    		if (mConstraintType == ColumnDesc.CONSTRAINT_BETWEEN ) {
        		sql = sql + " AND " + getFormateValue(mConstraintValue2); 
    		}
    	}
    	
    	return sql;
    }
    
	/**
	 * Gets the formated value of a constraint value for this column.
	 * Numeric values are returned unchanged, binary values are quoted
	 * with an X prefix and all other values are quoted.
	 * 
	 * @param mConstraintValue the constraint value
	 * @return the formated value
	 */
	private String getFormateValue(String mConstraintValue) {
		
		// Example: for VARCHAR, abc becomes 'abc'; for VARBINARY, 0F becomes X'0F'; for INTEGER, 5
		// stays 5. Types not listed, such as CHAR or DATE, are quoted as text.
		String value;
		// check datatypes which get a numeric value
		if ((mSqlType == Types.SMALLINT)
				|| (mSqlType == Types.INTEGER)
				|| (mSqlType == Types.DOUBLE)
				|| (mSqlType == Types.DECIMAL)
				|| (mSqlType == Types.FLOAT)
				|| (mSqlType == Types.NUMERIC)
				|| (mSqlType == Types.REAL)) {
			// numeric value
			value = mConstraintValue;
		}
		else if ( (mSqlType == Types.BINARY ) 
				|| (mSqlType == Types.VARBINARY)
				|| (mSqlType == Types.LONGVARBINARY)) {
			// binary value
			value = "X'" + mConstraintValue + "'";
		}
		else {
			// text value
			value = "'" + String.valueOf(mConstraintValue).replace("'", "''") + "'";
		}
		return value;
	}
}
