package com.sap.sdb.syncMan.design;

import com.sap.sdb.syncMan.tool.ConDataBase;

import java.util.Vector;

public class UnitTable extends SyncTable {

    private long _repTableID; // The master table ID in case this design belongs to a client. In case of master this value is -1 (design ID has a value > -1)
    private long _designID; // this is the model id for this unit table. In case of master it has a value > -1, similary the value of _repTableID.
    private long _participantID; // Participant ID or HostIDMaster if master
    private boolean _isMasterTable; // True if this table belongs to the master participant.

    public UnitTable(long designID, long participantID, long repTableID, long tableID, String server, String database,
            String schema, String name, boolean isMasterTable) {
        super(tableID, server, database, schema, name);
        _designID = designID;
        _participantID = participantID;
        _repTableID = repTableID;
        _tableID = tableID;
        _isMasterTable = isMasterTable;
    }

    public void addColumnGroup(ColumnGroup cg) {
        _columnGroups.add(cg);
    }

    public long getDesignID() {
        return _designID;
    }

    public long getRepTableID() {
        return _repTableID;
    }

    public boolean getIsMasterTable() {
        return _isMasterTable;
    }

    public void setIsMasterTable(boolean masterTable) {
        _isMasterTable = masterTable;
    }

    public void setParticipantID(long participantID) {
        _participantID = participantID;
    }

    public long getParticipantID() {
        return _participantID;
    }

    public void loadColumnGroups(ConDataBase dbCon) throws Exception {
        // Replaces the vector made in the SyncTable constructor, so groups added earlier through
        // addColumnGroup are dropped.
        _columnGroups = DesignSQLLayer.selectColumnGroupsOfTable(dbCon, _participantID, _tableID);
    }

    /**
     * Must run before getColumns is used; until then the column list is null.
     */
    public void loadColumns(ConDataBase dbCon) throws Exception {
        _columns = DesignSQLLayer.selectColumnsOfUnitTable(dbCon, getParticipantID(), getTableID(), true);
        if (!this.getIsMasterTable()) {
            // take the master column names from the master table's columns
            Vector masterCols = new Vector();
            // Client tables read their counterparts under participant -1 and the master table ID
            // held in _repTableID.
            masterCols = DesignSQLLayer.selectColumnsOfUnitTable(dbCon, -1L,
                    this.getRepTableID(), true);
            Column col = null;
            Column masterCol = null;
            for (int i = 0; i < _columns.size(); i++) {
                col = (Column)_columns.get(i);
                for (int j = 0; j < masterCols.size(); j++) {
                    masterCol = (Column)masterCols.get(j);
                    // Columns are matched by column ID and the first match wins. A client column
                    // with no master match keeps its old master name.
                    if (col.columnID() == masterCol.columnID()) {
                        col.setMasterColumnName(masterCol.columnName());
                        break;
                    }
                }
            }
        }
        else {
            // A master table is its own master, so each column's master name is its own name.
            for (int i = 0; i < _columns.size(); i++) {
                Column col = (Column)_columns.get(i);
                col.setMasterColumnName(col.columnName());
            }
        }
    }
}
