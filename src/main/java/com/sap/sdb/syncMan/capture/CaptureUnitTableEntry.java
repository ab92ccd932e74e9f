package com.sap.sdb.syncMan.capture;

import com.sap.sdb.syncMan.message.MessageFreeList;
import com.sap.sdb.syncMan.message.RowSendMessage;
import com.sap.sdb.syncMan.util.SQLNames;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * createMessage reads m_colList, so selectColumnIDs must run first.
 */
class CaptureUnitTableEntry implements SQLNames {

    // id of the replicated table
    private long                 m_tableID;

    // unit creating the message
    private CaptureUnit          m_unit;

    private CaptureTable         m_table;

    // a list of column descriptions (CaptureColDesc) which
    // are needed to create messages
    private CaptureColDesc [] m_colList;

    // the key column list is filled while selecting the column ids
    private LinkedList           m_keyColList;

    // if a single receiver is specified we can limit the scope of the following data up TO the receiver id
    // when collecting constraint information
    private long                 m_singleReceiverID;

    // number of possible receiver clients; a message no client qualifies for is dropped
    private int                  m_maxReceiverClients;

    private boolean              m_accumulatedUpdates;


    CaptureUnitTableEntry(CaptureUnit unit, CaptureTable table, long tableID, int installedClients,
        long singleReceiverID, boolean accumulatedUpdates) {
        m_unit = unit;
        m_table = table;
        m_tableID = tableID;
        m_singleReceiverID = singleReceiverID;
        m_accumulatedUpdates = accumulatedUpdates;
        m_colList = null;
        m_keyColList = new LinkedList();
        // -1 means no single receiver. A message is dropped once its unqualified clients reach
        // this count: all installed clients, or the one receiver.
        m_maxReceiverClients = (m_singleReceiverID == -1) ? installedClients : 1;
    }


    /**
     * Returns null, after giving the message back to the free list, when no column data is written
     * or no client qualifies. Refresh-done results carry only versions and receiver.
     */
    RowSendMessage createMessage(Connection con, CaptureResult result, String transID) throws SQLException {
        if (m_accumulatedUpdates && result.isUpdateAction())
            throw new SQLException("createAccumulatedMsg not yet implemented");

        RowSendMessage msg = MessageFreeList.getRowSendMessage();
        msg.initSendMessage(m_unit.getUnitID(), result.getActionType(), transID, m_tableID);
        if (result.isRefreshDoneAction()) {
            setVersionsAndReceiver(result, msg);
            return msg;
        }

        // iterate over the columns for this table entry: if we find data to be included - TRUE
        boolean anyColumnFound = false;
        // set of column group ids whose before images are written (each id maps to itself)
        HashMap  usedColGroupMap = null;
        // the before image row for an update action
        CaptureResultRow beforeImageRow = result.getUpdBeforeImageRow();
        // before image columns which needs to be handled
        boolean [] beforeImageWritten = new boolean[m_colList.length];

        // Key columns are always written. Updates write changed non-key columns plus before
        // images, deletes write only key columns, and other actions write every column.
        for (int colIndex = 0; colIndex < m_colList.length; colIndex++) {
            CaptureColDesc colDesc = m_colList[colIndex];

            // If we have an update action and we are not handling key columns (which must always be present in
            // all types of operations) we check whether only non-update columns must be sent.
            if (result.isUpdateAction()) {
                beforeImageWritten[colIndex] = false;
                if (!colDesc.isKeyCol()) {
                    if (!colDesc.isUpdatedCol(result.getColUpdateFlags())) {
                        // we must check whether beforeimage-data needs to be written for this column
                        if (usedColGroupMap != null) {
                            Long groupID = colDesc.getColGroupID();
                            if (groupID != null && usedColGroupMap.containsKey(groupID)) {
                                beforeImageWritten[colIndex] = true;
                                colDesc.addGroupBeforeImageToMsg(beforeImageRow, msg);
                            }
                        }
                        continue;
                    }
                    anyColumnFound = true;
                }
            }
			else if (result.isDeleteAction() && !colDesc.isKeyCol()) continue;
            else anyColumnFound = true;

			// write the data to the message
            int unqualifiedClientsCount = colDesc.addDataToMsg(con, result.getCurrRow(), msg, (byte)1);
            // The remaining columns are skipped; the check after the loop drops the message.
            if (unqualifiedClientsCount >= m_maxReceiverClients) {
                break;
            }

            // see whether we must handle the before image for this column
            if (beforeImageRow != null && !colDesc.isKeyCol() && !colDesc.isVersionedCol()) {
                beforeImageWritten[colIndex] = true;
                Long groupID = colDesc.getColGroupID();
                if (groupID != null) {
                    if (usedColGroupMap == null) {
                        // A new map is empty, so the containment check is skipped.
                        usedColGroupMap = new HashMap();
                    }
                    else if (usedColGroupMap.containsKey(groupID)) {
                        // The group was already handled, so no backfill is needed.
                        groupID = null;
                    }

                    if (groupID != null) {
                        usedColGroupMap.put(groupID, groupID);
                        // we must check every previous column in the table with the same group which is not yet
                        // written and write the before image for it too
                        for (int k = 0; k < colIndex; k++) {
                            if (!beforeImageWritten[k] && groupID.equals(m_colList[k].getColGroupID())){
                                beforeImageWritten[k] = true;
                                m_colList[k].addGroupBeforeImageToMsg(beforeImageRow, msg);
                            }
                        }
                    }
                }

                // add the current column before image
                colDesc.addDataToMsg(con, beforeImageRow, msg, (byte)0);
            }
        } // for ...

        // return null if there is no data and otherwise return the message
        if (!anyColumnFound || msg.getUnqualifiedClientsCount() >= m_maxReceiverClients) {
			MessageFreeList.freeRowSendMessage(msg);
            return null;
        }

        // set the versions and receiver
        setVersionsAndReceiver(result, msg);
        return msg;
    }

    CaptureUnit getUnit() { return m_unit; }


    LinkedList selectColumnIDs(Connection con, CapturePrepStmtCache prepStmtCache, HashMap colNameIndex)
        throws SQLException
    {
        // Statement 3 takes the unit id and the table id.
        PreparedStatement prepStmt = prepStmtCache.getPrepStmt(con, 3);
        prepStmt.setLong(1, m_unit.getUnitID());
        prepStmt.setLong(2, m_tableID);
        ResultSet result = prepStmt.executeQuery();
        LinkedList allColumns = new LinkedList();
        while (result.next()) {
            CaptureColDesc colDesc =
                new CaptureColDesc(m_table.getColName(result.getString("COLUMN_NAME")),
					result, colNameIndex, m_keyColList);
            selectConstraints(con, prepStmtCache, colDesc);
            allColumns.addLast(colDesc);
        }
        result.close();
        // Array order follows the result set and is the order createMessage walks.
        m_colList = new CaptureColDesc[allColumns.size()];
        Iterator iter = allColumns.iterator();
        for (int i = 0; i < m_colList.length; i++) m_colList[i] = (CaptureColDesc)iter.next();
        return m_keyColList;
    }


    void selectConstraints(Connection con, CapturePrepStmtCache prepStmtCache, CaptureColDesc colDesc)
        throws SQLException
    {
        LinkedList constraintList = new LinkedList();

        // the statement depends on whether a single receiver is set
        int stmtIndex = (m_singleReceiverID != -1) ? 5 : 4;
        // Statement 5 takes the single receiver id as its third parameter.
        PreparedStatement prepStmt = prepStmtCache.getPrepStmt(con, stmtIndex);
        prepStmt.setLong(1, m_tableID);
        prepStmt.setLong(2, colDesc.getID());
        if (m_singleReceiverID != -1) prepStmt.setLong(3, m_singleReceiverID);
        ResultSet result = prepStmt.executeQuery();
        while (result.next()) {
            // Rows with a constraint type of 0 or less are ignored. A column with no remaining
            // rows gets no constraint list.
            if (result.getInt("CONSTRAINT_TYPE") > 0) {
                CaptureColConstraint currConstraint = new CaptureColConstraint(result);
                constraintList.add(currConstraint);
            }
        }
        result.close();
        if (constraintList.size() > 0) colDesc.addConstraintList(constraintList);
    }


    private void setVersionsAndReceiver(CaptureResult result, RowSendMessage msg) {
        // Only master units set a receiver. Other units record their own unit id as the updater
        // instead of the result's.
        if (m_unit.isMaster()) {
            long updaterID = result.getUpdaterID();
            msg.setVersionEntries(result.getRowCreatorID(), result.getRowVersion(),
                updaterID, result.getColGroupVersion());
            // check for single receiver
            if (m_singleReceiverID != -1) {
                // single client specified at the subscription level (our only receiver)
                msg.setSingleReceiver(m_singleReceiverID);
            }
            else if (result.isRefreshAction()) {
                // refresh action: the receiver is the single client of the result
                msg.setSingleReceiver(result.getSingleReceiverID());
            }
        }
        else {
            msg.setVersionEntries(result.getRowCreatorID(), result.getRowVersion(),
                m_unit.getUnitID(), result.getColGroupVersion());
        }
    }

}
