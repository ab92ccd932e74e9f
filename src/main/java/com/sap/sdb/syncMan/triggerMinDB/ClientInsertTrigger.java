package com.sap.sdb.syncMan.triggerMinDB;

import com.sap.sdb.msgServer.transientStorage.triggerInterface.Trigger;
import com.sap.sdb.msgServer.transientStorage.triggerInterface.TriggerConnection;
import com.sap.sdb.msgServer.transientStorage.triggerInterface.TriggerImageSet;
import com.sap.sdb.msgServer.transientStorage.triggerInterface.TriggerParamSet;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;

/**
 * This class implements the trigger for INSERT operations on the base
 * table. The trigger inserts the after image of the row into the
 * shadow table to be sent to the server, inserts an entry into the
 * replication version table, and inserts an entry into the
 * replication transaction list.
**/
public class ClientInsertTrigger extends ClientTrigger implements Trigger
{
    /**
     * Identifies the parameterized statement for the insert into
     * the version table.
    **/
    private static final String STMT_INSERT_VERSION_TAB =
        "insertVersionTab";

    /**
     * Identifies the parameterized statement for the insert into
     * the shadow table.
    **/
    private static final String STMT_INSERT_SHADOW_TAB =
        "insertShadowTab";
        
    /**
     * The name of the parameter that holds the alias for the current
     * user.
    **/
    private static final String PARAM_ROW_CREATOR = "ROW_CREATOR";

    /**
     * The trigger execution logic.
     * @param connection the <code>TriggerConnection</code> to use.
     * @param prepStmtMap a <code>HashMap</code> with the prepared
     * statements that are reused.
     * @param param the name/value pairs defining additional trigger
     * attributes.
     * @param image the before image and after image of the operation
     * for which the trigger is executed.
    **/
    public void executeTrigger(TriggerConnection connection,
        HashMap prepStmtMap, TriggerParamSet param, TriggerImageSet image)
            throws SQLException
    {
        // Every SQLException is printed only in verbose mode and then rethrown unchanged, so the
        // caller still sees the failure.
        try
        {
            String syncUser = param.getString(PARAM_SYNCUSER);
            String syncSchema = param.getString(PARAM_SYNCSCHEMA);

            // Do nothing if replication user caused this trigger event.
            if (connection.getUsername().equals(syncUser))
            {
                // Inserts made by the sync user are not recorded, so rows the replication writes
                // itself are not queued again for the server.
                return;
            }
            int colCount = param.getInt(PARAM_COL_COUNT);
            int keyCount = param.getInt(PARAM_KEY_COUNT);

            String rowCreator = param.getString(PARAM_ROW_CREATOR);
            String transID = Long.toString(connection.getTransactionID());
            // A single sequence value serves as the row version, as REP_COUNTER in the shadow
            // table, and as the transaction-list sequence.
            String rowVersion = super.getNextSequenceNo(connection, param,
                syncSchema);
            String sequenceNo = rowVersion;

            // prepared statement re-used across trigger executions
            PreparedStatement insertShadowStmt = (PreparedStatement)
                prepStmtMap.get(STMT_INSERT_SHADOW_TAB);

            // prepare statement for inserting into the shadow table
            if (insertShadowStmt == null)
            {
                // The statement has colCount base-column markers first, so
                // setShadowTableColumnValues binds positions 1..colCount.
                insertShadowStmt = prepareShadowTableInsert(connection,
                    param, syncSchema, colCount);
                prepStmtMap.put(STMT_INSERT_SHADOW_TAB,
                    insertShadowStmt);
            }
            setShadowTableColumnValues(insertShadowStmt, param, image,
                colCount);

            // Positions continue after the base columns. For colCount 4: transID 5, sequenceNo 6,
            // rowCreator 7, rowVersion 8, and rowCreator again at 9 as UPDATER_ID. temp++ advances
            // after each bind.
            int temp = colCount + 1;
            insertShadowStmt.setString(temp++, transID);
            insertShadowStmt.setString(temp++, sequenceNo);
            insertShadowStmt.setString(temp++, rowCreator);
            insertShadowStmt.setString(temp++, rowVersion);
            insertShadowStmt.setString(temp++, rowCreator);
            insertShadowStmt.executeUpdate();
            insertShadowStmt = null;

            // prepared statement re-used across trigger executions
            PreparedStatement insertVersionStmt = (PreparedStatement)
                prepStmtMap.get(STMT_INSERT_VERSION_TAB);

            // prepare statement for inserting into the version table
            if (insertVersionStmt == null)
            {
                // The version row takes keyCount key markers, then ROW_CREATOR, ROW_VERSION and
                // UPDATER_ID; COL_GROUP_VERSION is the literal '-1'.
                insertVersionStmt = prepareVersionTableInsert(connection,
                    param, syncSchema, keyCount);
                prepStmtMap.put(STMT_INSERT_VERSION_TAB,
                    insertVersionStmt);
            }
            // Key values come from the after image, because the row is new.
            for (int i = 1; i <= keyCount; i++)
            {
                // determine column index in the after image
                int colIndex = image.findColumn(
                    param.getString(PARAM_KEY_NN + i));
                insertVersionStmt.setString(i,
                    image.getNewString(colIndex));
            }
            // For keyCount 1: rowCreator 2, rowVersion 3, rowCreator as UPDATER_ID 4.
            insertVersionStmt.setString(keyCount + 1, rowCreator);
            insertVersionStmt.setString(keyCount + 2, rowVersion);
            insertVersionStmt.setString(keyCount + 3, rowCreator);
            insertVersionStmt.executeUpdate();
            insertVersionStmt = null;
            
            // insert into the transaction list
            insertIntoTransList(connection, prepStmtMap, image, syncSchema,
                transID, sequenceNo);
        }
        catch (SQLException ex)
        {
            if (connection.isVerboseTrigger())
            {
                connection.printStackTrace(ex);
            }
            throw ex;
        }
    }

    /**
     * Prepare the insert into the shadow table.
     * @param connection the <code>TriggerConnection</code> to use.
     * @param param the name/value pairs defining the trigger's
     * attributes.
     * @param syncSchema the schema of the sync man objects.
     * @param colCount the number of columns in the base table.
     * @return the statement for insert into shadow table.
    **/
    private PreparedStatement prepareShadowTableInsert(
        TriggerConnection connection, TriggerParamSet param,
        String syncSchema, int colCount) throws SQLException
    {
        // The INSERT has no column list, so the VALUES order must match the shadow table's column
        // order. That order is the base columns, then REP_TRANSID, REP_COUNTER, REP_TYPE 0, a
        // NULL, ROW_CREATOR, ROW_VERSION, UPDATER_ID and COL_GROUP_VERSION '-1'.
        String sql;
        String colParameters = "";
       
        // One " ?," per base column. For colCount 3 this gives " ?, ?, ?,", and the fixed markers
        // follow.
        for (int i = 0; i < colCount; i++)
        {
            colParameters = colParameters + " ?,";
        }
        
        // prepare statement for writing into the shadow table
        sql = "INSERT INTO " + syncSchema + "."
            + param.getString(PARAM_SHADOWTAB) + " VALUES ("
            + colParameters
            + " ?, ?,"   // REP_TRANSID, REP_COUNTER
            + " 0, NULL," // REP_TYPE (insert), NULL
            + " ?, ?, ?," // ROW_CREATOR, ROW_VERSION, UPDATER_ID
            + " '-1')"; // COL_GROUP_VERSION
        if (connection.isVerboseTrigger())
        {
            connection.println(sql);
        }
        return connection.prepareStatement(sql);
    }
    
    /**
     * Prepare the insert into the version table.
     * @param connection the <code>TriggerConnection</code> to use.
     * @param param the name/value pairs defining the trigger's
     * attributes.
     * @param syncSchema the schema of the sync man objects.
     * @param keyCount the number of PK columns.
     * @return the statement for insert into version table.
    **/
    private PreparedStatement prepareVersionTableInsert(
        TriggerConnection connection, TriggerParamSet param,
        String syncSchema, int keyCount) throws SQLException
    {
        String sql;
        String keyParameters = "";
       
        // The INSERT has no column list, so the version table's column order must be the keys
        // first, then ROW_CREATOR, ROW_VERSION, UPDATER_ID and COL_GROUP_VERSION.
        for (int i = 0; i < keyCount; i++)
        {
            keyParameters = keyParameters + "?, ";
        }
        
        // prepare statement for writing into the version table
        sql = "INSERT INTO " + syncSchema + "."
            + param.getString(PARAM_VERSIONTAB) + " VALUES ("
            + keyParameters
            + " ?, ?, ?," // ROW_CREATOR, ROW_VERSION, UPDATER_ID
            + " '-1')"; // COL_GROUP_VERSION
        if (connection.isVerboseTrigger())
        {
            connection.println(sql);
        }
        return connection.prepareStatement(sql);
    }
    
    /**
     * Retrieves the after image column values from the column set
     * and sets them into the prepared statement for the shadow
     * table insert.
     * @param prepStmt the <code>PreparedStatement</code> to use.
     * @param param the name/value pairs defining the trigger's
     * attributes.
     * @param image the before image and after image of the operation
     * for which the trigger is executed.
     * @param colCount the number of columns in the base table.
    **/
    private void setShadowTableColumnValues(PreparedStatement prepStmt,
        TriggerParamSet param, TriggerImageSet image, int colCount)
            throws SQLException
    {
        // Column i (parameter COLi) binds to parameter i, so COL1..COLn must follow the shadow
        // table's column order. The name is looked up to find its index in the image.
        for (int i = 1; i <= colCount; i++)
        {
            // determine column index in the after image
            int colIndex = image.findColumn(param.getString(
                PARAM_COL_NN + i));
            int colType = image.getColumnType(colIndex);

            // set null or value of the proper type
            if (image.isNewNull(colIndex))
            {
                // A null is bound with the column's own java.sql.Types code taken from the image.
                prepStmt.setNull(i, colType);
            }
            else
            {
                // Each type is read from the after image with the getter that matches it.
                switch (colType)
                {
                case Types.CHAR:
                case Types.CLOB:
                    prepStmt.setString(i, image.getNewString(colIndex));
                    break;
                
                case Types.BINARY:
                case Types.BLOB:
                    prepStmt.setBytes(i, image.getNewBytes(colIndex));
                    break;
                    
                case Types.NUMERIC:
                    prepStmt.setLong(i, image.getNewLong(colIndex));
                    break;
                    
                case Types.DOUBLE:
                    prepStmt.setDouble(i, image.getNewDouble(colIndex));
                    break;

                // The object from the image is passed on as it is, and its type is left to the
                // driver.
                case Types.JAVA_OBJECT:
                    Object obj = image.getNewObject(colIndex);
                    prepStmt.setObject(i, obj);
                    break;

                default:
                    break;
                }
            }
        }
    }
}
