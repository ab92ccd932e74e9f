package com.sap.sdb.syncMan.triggerMinDB;

import com.sap.sdb.msgServer.transientStorage.triggerInterface.Trigger;
import com.sap.sdb.msgServer.transientStorage.triggerInterface.TriggerConnection;
import com.sap.sdb.msgServer.transientStorage.triggerInterface.TriggerImageSet;
import com.sap.sdb.msgServer.transientStorage.triggerInterface.TriggerParamSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * This class implements the trigger for DELETE operations on the base
 * table. The trigger inserts the key of the deleted row into the
 * shadow table to be sent to the server, deletes the row in the
 * replication version table and inserts an entry into the
 * replication transaction list.
**/
public class ClientDeleteTrigger extends ClientTrigger implements Trigger
{
    /**
     * Identifies the parameterized statement for the table insert.
    **/
    private static final String STMT_INSERT_SHADOW_TAB = "insertShadowTab";
    
    /**
     * Identifies the parameterized statement for the delete from
     * the version table.
    **/
    private static final String STMT_DELETE_VERSION_TAB =
        "deleteVersionTab";
    
    /**
     * Identifies the parameterized statement for extracting the
     * globals ROW_CREATOR and ROW_VERSION from the version table.
    **/
    private static final String STMT_SELECT_VERSION_TAB =
        "selectVersionTab";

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
                // Deletes made by the sync user are not recorded, so changes the replication
                // applies itself are not queued again for the server.
                return;
            }
            int keyCount = param.getInt(PARAM_KEY_COUNT);

            String transID = Long.toString(connection.getTransactionID());
            // The sequence value is drawn only after the sync-user check, so skipped events
            // consume no number.
            String sequenceNo = super.getNextSequenceNo(connection, param,
                syncSchema);
            String updaterID = param.getString(PARAM_UPDATER_ID);

            // prepared statements re-used across trigger executions
            PreparedStatement insertShadowStmt = (PreparedStatement)
                prepStmtMap.get(STMT_INSERT_SHADOW_TAB);
            PreparedStatement deleteVersionStmt = (PreparedStatement)
                prepStmtMap.get(STMT_DELETE_VERSION_TAB);
            PreparedStatement selectVersionStmt = (PreparedStatement)
                prepStmtMap.get(STMT_SELECT_VERSION_TAB);

            // determine key condition and prepare statements
            String keyCondition =
                (selectVersionStmt == null || deleteVersionStmt == null) ?
                    super.buildKeyCondition(param, keyCount) : null;
            // keyCondition is null when both version statements were already cached. It is passed
            // only to the prepare methods below, which run only when their statement is missing.
            // Each statement is prepared once and cached in prepStmtMap under its name.
            if (insertShadowStmt == null)
            {
                insertShadowStmt = prepareShadowTableInsert(connection,
                    param, syncSchema, keyCount);
                prepStmtMap.put(STMT_INSERT_SHADOW_TAB,
                    insertShadowStmt);
            }
            if (deleteVersionStmt == null)
            {
                deleteVersionStmt = prepareVersionTableDelete(
                    connection, param, syncSchema, keyCondition);
                prepStmtMap.put(STMT_DELETE_VERSION_TAB,
                    deleteVersionStmt);
            }
            if (selectVersionStmt == null)
            {
                selectVersionStmt = prepareVersionTableSelect(
                    connection, param, syncSchema, keyCondition);
                prepStmtMap.put(STMT_SELECT_VERSION_TAB,
                    selectVersionStmt);
            }
            // Key i binds to parameter i in all three statements. The shadow insert lists its key
            // columns in the same KEY1..KEYn order, and so does buildKeyCondition. Values come
            // from the before image, because the row is being deleted.
            for (int i = 1; i <= keyCount; i++)
            {
                // determine column index in the before image
                int colIndex = image.findColumn(
                    param.getString(PARAM_KEY_NN + i));
                String currKeyValue = image.getOldString(colIndex);

                insertShadowStmt.setString(i, currKeyValue);
                deleteVersionStmt.setString(i, currKeyValue);
                selectVersionStmt.setString(i, currKeyValue);
            }

            // get ROW_CREATOR and ROW_VERSION from version table
            ResultSet result = selectVersionStmt.executeQuery();
            // Only the first row is read. The version row must be read here, before
            // deleteVersionStmt below removes it.
            result.next();
            String rowCreator = result.getString(1);
            String rowVersion = result.getString(2);
            result.close();

            // define the columns in the shadow table
            insertShadowStmt.setString(keyCount + 1, transID);
            // Positions continue after the keys. For keyCount 2: transID 3, sequenceNo 4,
            // rowCreator 5, rowVersion 6, updaterID 7. This matches REP_TRANSID, REP_COUNTER,
            // ROW_CREATOR, ROW_VERSION, UPDATER_ID; REP_TYPE is a literal.
            insertShadowStmt.setString(keyCount + 2, sequenceNo);
            insertShadowStmt.setString(keyCount + 3, rowCreator);
            insertShadowStmt.setString(keyCount + 4, rowVersion);
            insertShadowStmt.setString(keyCount + 5, updaterID);

            // perform the insert and delete operations
            insertShadowStmt.executeUpdate();
            // Runs after the shadow insert, which needed the version values read from this row.
            deleteVersionStmt.executeUpdate();
            
            // define the entry in the transaction list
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
     * @param keyCount the number of PK columns.
     * @return the statement for insert into shadow table.
    **/
    private PreparedStatement prepareShadowTableInsert(
        TriggerConnection connection, TriggerParamSet param,
        String syncSchema, int keyCount) throws SQLException
    {
        // Builds one quoted, prefixed column name and one marker per key. Each ends in ", " so the
        // fixed column list can follow. For keys ID and NR: keyNames is "\"_ID\", \"_NR\", " and
        // keyParameters is "?, ?, ". The key columns use COLUMN_PREFIX, the same names
        // buildKeyCondition matches on.
        String sql;
        String keyNames = "";
        String keyParameters = "";

        for (int i = 1; i <= keyCount; i++)
        {
            keyNames = keyNames + "\"" + COLUMN_PREFIX + param.getString(
                PARAM_KEY_NN + i) + "\", ";
            keyParameters = keyParameters + "?, ";
        }
        
        // prepare statement for writing into the shadow table
        sql = "INSERT INTO " + syncSchema + "."
            + param.getString(PARAM_SHADOWTAB) + "("
            + keyNames
            + "REP_TRANSID, REP_COUNTER, REP_TYPE, "
            + "ROW_CREATOR, ROW_VERSION, UPDATER_ID, "
            + "COL_GROUP_VERSION) VALUES ("
            + keyParameters + " ?, ?, 2,"   // DELETE -> REP_TYPE = 2
            + " ?, ?, ?,"                   // ROW_CREATOR, ROW_VERSION, UPDATER_ID
            + " '-1')";                     // COL_GROUP_VERSION
        // In verbose mode the generated SQL text is printed before it is prepared.
        if (connection.isVerboseTrigger())
        {
            connection.println(sql);
        }
        return connection.prepareStatement(sql);
    }
    
    /**
     * Prepare the delete from the version table.
     * @param connection the <code>TriggerConnection</code> to use.
     * @param param the name/value pairs defining the trigger's
     * attributes.
     * @param syncSchema the schema of the sync man objects.
     * @param keyCondition the condition on the key columns in
     * the WHERE clause.
     * @return the statement for delete from the version table.
    **/
    private PreparedStatement prepareVersionTableDelete(
        TriggerConnection connection, TriggerParamSet param,
        String syncSchema, String keyCondition) throws SQLException
    {
        String sql;
        // keyCondition holds one "?" per key, in KEY1..KEYn order; executeTrigger binds parameters
        // 1..keyCount to match.
        sql = "DELETE FROM " + syncSchema + "."
             + param.getString(PARAM_VERSIONTAB)
             + " WHERE " + keyCondition;
        if (connection.isVerboseTrigger())
        {
            connection.println(sql);
        }
        return connection.prepareStatement(sql);
    }
    
    /**
     * Prepare the select from the version table.
     * @param connection the <code>TriggerConnection</code> to use.
     * @param param the name/value pairs defining the trigger's
     * attributes.
     * @param syncSchema the schema of the sync man objects.
     * @param keyCondition the condition on the key columns in
     * the WHERE clause.
     * @return the statement for select from the version table.
    **/
    private PreparedStatement prepareVersionTableSelect(
        TriggerConnection connection, TriggerParamSet param,
        String syncSchema, String keyCondition) throws SQLException
    {
        String sql;
        // ROW_CREATOR and ROW_VERSION must stay in this order; executeTrigger reads them as result
        // columns 1 and 2.
        sql = "SELECT ROW_CREATOR, ROW_VERSION FROM "
             + syncSchema + "."
             + param.getString(PARAM_VERSIONTAB)
             + " WHERE " + keyCondition;
        if (connection.isVerboseTrigger())
        {
            connection.println(sql);
        }
        return connection.prepareStatement(sql);
    }
}
