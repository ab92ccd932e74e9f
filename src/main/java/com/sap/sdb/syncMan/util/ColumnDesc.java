package com.sap.sdb.syncMan.util;

import java.sql.Types;

/**
 * Description of a column in the SyncMan schema.
 */
public class ColumnDesc
{
    /**
     * no constraint
     */
    final public static int CONSTRAINT_NONE = 0;
    /**
     * constraint: =
     */
    final public static int CONSTRAINT_EQUALS = 1;
    /**
     * constraint: <>
     */
    final public static int CONSTRAINT_NOT_EQUALS = 2;
    /**
     * constraint: >
     */
    final public static int CONSTRAINT_GREATER = 3;
    /**
     * constraint: >=
     */
    final public static int CONSTRAINT_GREATER_EQUALS = 4;
    /**
     * constraint: <
     */
    final public static int CONSTRAINT_LESS = 5;
    /**
     * constraint: <=
     */
    final public static int CONSTRAINT_LESS_EQUALS = 6;
    /**
     * constraint: 'a' <= col <= 'b'
     */
    final public static int CONSTRAINT_BETWEEN = 7;
    /**
     * constraint: col in ('a', 'b', 'c')
     */
    final public static int CONSTRAINT_IN = 8;
    /**
     * constraint: col not in ('a', 'b', 'c')
     */
    final public static int CONSTRAINT_NOT_IN = 9;
    /**
     * constraint: col like 'a' / col not like 'a'
     */
    final public static int CONSTRAINT_LIKE = 10;

    /**
     * constraint strings
     */
    final public static String[] constraints =
                {
                    "<none>",
                    "=",
                    "<>",
                    ">",
                    ">=",
                    "<",
                    "<=",
                    "between",
                    "in",
                    "not in",
                    "like"
                };

    /**
     * common columns for every table (startID, endID, crType, crTime, crUser, chType, chTime, chUser,
     * isDeleted) have columnGroupID = 0
     */
    private long mColumnGroupID;
    /**
     * the ID of this column
     */
    private long mColumnID;
    /**
     * the name of this column
     */
    private String mColumnName;

    /**
     * the type of constraint
     */
    private int mConstraintType;
    /**
     * the string value for this constraint
     */
    private String mConstraintValue1;
    /**
     * the string value for this constraint
     */
    private String mConstraintValue2;

    /**
     * flag as to whether this column participates in capturing or not
     */
    private boolean mVersioned;

    /**
     * the position of this column within the single column groups
     */
    private int mKeyPos;
    /**
     * the position of this column in the real table
     */
    private int mPos;
    /**
     * the precision of this column
     */
    private int mPrecision;
    /**
     * the scale of this column
     */
    private int mScale;
    /**
     * the SQL-type of this column
     */
    private int mSqlType;

    /**
     * the type name of this column
     */
    private String mTypeName;

    /**
     * Create a description of a column: static part (name, type, preci., etc.) and dynamic part
     * (participates in sync or not, constraints)
     *
     * @param columnName the name of the column
     * @param colID the column ID as given in the sync metadata
     * @param colGroupID the colmun group ID as given in the sync metadata
     * @param sqltype the SQL-type of this column
     * @param type_name the type name of this column
     * @param precision the precision of this column
     * @param scale the scale of this column
     * @param pos the position of this column in the real table
     * @param keyPos the position of this column within a single column group
     * @param versioned flag as to whether this column participates in capturing or not
     * @param constraintType the type of constraint
     * @param constraintValue1 the string value for this constraint
     * @param constraintValue2 the string value for this constraint
     */
    public ColumnDesc(
            String columnName, long colID, long colGroupID,
            int sqltype, String type_name, int precision, int scale,
            int pos, int keyPos, boolean versioned,
            int constraintType, String constraintValue1, String constraintValue2)
    {
        // The constructor stores every argument as given. It does not check ranges and does not
        // reject null, so a null name or constraint value is returned unchanged by the getters.
        this.mColumnName = columnName;

        this.mColumnID = colID;
        this.mColumnGroupID = colGroupID;

        // keyPos counts within one column group (only for PK and IC columns), while pos counts
        // within the real table. The two numberings are independent, so they need not agree.
        this.mKeyPos = keyPos;
        this.mPos = pos;

        // sqlType holds a java.sql.Types code and is the only type value that isLOB looks at.
        // typeName is the database's own name for the type and is not derived from sqlType.
        this.mSqlType = sqltype;
        this.mTypeName = type_name;
        this.mPrecision = precision;
        this.mScale = scale;

        this.mVersioned = versioned;

        // constraintType is meant to be one of the CONSTRAINT_* values 0..10, which also index the
        // constraints[] strings, e.g. CONSTRAINT_BETWEEN (7) gives "between". That array must keep
        // the same order as the constants. No check is made here, so an out-of-range value only
        // fails when a caller uses it as an index.
        this.mConstraintType = constraintType;
        // BETWEEN is described with two bounds ('a' and 'b'), so it needs both values; the
        // single-operand constraints need only the first. Callers decide which value is read.
        this.mConstraintValue1 = constraintValue1;
        this.mConstraintValue2 = constraintValue2;
    }


    /**
     * Get the column group id of this column.
     *
     * @return the column group id
     */
    public long columnGroupID()
    {
        return this.mColumnGroupID;
    }

    /**
     * Get the column id of this column.
     *
     * @return the column ID
     */
    public long columnID()
    {
        return this.mColumnID;
    }

    /**
     * Get the name of this column.
     *
     * @return the name
     */
    public String columnName()
    {
        return this.mColumnName;
    }

    /**
     * Get the first string constraint value of this column.
     *
     * @return the string value for this constraint
     */
    public String constraintValue1()
    {
        return this.mConstraintValue1;
    }

    /**
     * Get the second string constraint value of this column.
     *
     * @return the string value for this constraint
     */
    public String constraintValue2()
    {
        return this.mConstraintValue2;
    }

    /**
     * Get the versioning flag of this column.
     *
     * @return true if this column participates in sync, else false
     */
    public boolean versioned()
    {
        return this.mVersioned;
    }

    /**
     * Get the key position of this column.
     *
     * @return the relative position in a key (only for PK and IC columns)
     */
    public int keyPos()
    {
        return this.mKeyPos;
    }

    /**
     * Get the position of this column.
     *
     * @return the position in the real table
     */
    public int pos()
    {
        return this.mPos;
    }

    /**
     * Get the constraint type of this column.
     *
     * @return the type of constraint
     */
    public int constraintType()
    {
        return this.mConstraintType;
    }

    /**
     * Get the precision of this column.
     *
     * @return the precision of this column
     */
    public int precision()
    {
        return this.mPrecision;
    }

    /**
     * Get the scale of this column.
     *
     * @return the scale of this column
     */
    public int scale()
    {
        return this.mScale;
    }

    /**
     * Get the SQL type of this column.
     *
     * @return the SQL-type of this column
     */
    public int sqlType()
    {
        return this.mSqlType;
    }

    /**
     * Get the string representation of a  column.
     *
     * @return the name
     */
    @Override
    public String toString()
    {
        // Returns only the name, not the type or constraint, so concatenating a ColumnDesc into
        // text yields the bare column name.
        return this.mColumnName;
    }

    /**
     * Get the type name of this column. This is not the JDBC type!
     *
     * @return the type name
     */
    public String typeName()
    {
        return this.mTypeName;
    }

    /**
     * True only for the four JDBC codes tested below. The decision uses sqlType alone and ignores
     * typeName.
     */
    public boolean isLOB()
    {
        // A column whose driver reports any other code, such as VARCHAR or BINARY, is treated as
        // non-LOB even if the database stores it as a large object.
        return // not the complete list
                (this.mSqlType == Types.LONGVARCHAR) || (this.mSqlType == Types.CLOB) ||
                (this.mSqlType == Types.LONGVARBINARY) || (this.mSqlType == Types.BLOB);
    }
}
