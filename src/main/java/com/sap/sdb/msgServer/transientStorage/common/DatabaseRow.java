package com.sap.sdb.msgServer.transientStorage.common;

import java.sql.SQLException;

/**
 * Columns are addressed by colNo. Getters declare SQLException while setters cannot throw it, so
 * type or state problems show up only when a value is read.
 */
public interface DatabaseRow {

    //******** NOT TYPE SPECIFIC ROUTINES********************************************

    /*
     * This method can be used instead of new DatabaseRow() to get an object
     * of the same type as <code>this</code>.
     */
    DatabaseRow getNewRowCopy();

    int getMaxColNo();

    boolean isNull(int colNo);

    byte getColumnState(int colNo);

    /**
     * This form declares no SQLException; the form that takes a type may throw one.
     */
    void copyCol(int colNo, DatabaseRow targetRow, int targetColNo);

    void copyCol(int colNo, byte type, DatabaseRow targetRow, int targetColNo)
        throws SQLException;

    /**
     * Replaces this row's contents with those of sourceRow.
     */
    void copyContents(DatabaseRow sourceRow);

    void clear();

    //******** TYPE SPECIFIC ROUTINES ************************************************

    //                           ---- binary ----

    void setBinaryCol(int colNo, byte[] binary);

    byte[] getBinaryCol(int colNo)
        throws SQLException;

    //                           ---- character ----

    void setCharCol(int colNo, String myString);

    String getCharCol(int colNo)
        throws SQLException;

    //                           ---- numeric ----

    /**
     * Sets the column colNo to the value given by amount.
     */
    void setNumericCol(int colNo, long amount);

    long getNumericCol(int colNo)
        throws SQLException;

    //                           ---- double ----

    void setDoubleCol(int colNo, double amount);

    double getDoubleCol(int colNo)
        throws SQLException;

    //                           ---- object ----

    void setObjectCol(int colNo, Object obj);

    Object getObjectCol(int colNo)
        throws SQLException;

    //                           ---- set NULL ----

    void setNull(int colNo);
}
