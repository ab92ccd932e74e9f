package com.sap.sdb.syncMan.triggerMinDB;

import com.sap.sdb.msgServer.transientStorage.triggerInterface.TriggerConnection;
import com.sap.sdb.msgServer.transientStorage.triggerInterface.TriggerImageSet;
import com.sap.sdb.msgServer.transientStorage.triggerInterface.TriggerParamSet;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * This class holds functionality common to all client triggers
 * for the minimal client database replication.
**/
public abstract class ClientTrigger
{
    /**
     * The duplicate key error code raised from the database.
    **/
    static final int DUPLICATE_KEY = 200;

    /**
     * Column prefix for key columns in the old columns of the
     * shadow table.
    **/
    protected static final String COLUMN_PREFIX = "_";
	
    /**
     * The name of the parameter that holds the column count.
    **/
    static final String PARAM_COL_COUNT = "COLUMN_COUNT";

    /**
     * Name prefix of parameters that hold a column name.
    **/
    static final String PARAM_COL_NN = "COL";
    
    /**
     * The name of the parameter that holds the key column count.
    **/
    static final String PARAM_KEY_COUNT = "KEY_COUNT";
    
    /**
     * Name prefix of parameters that hold a key column name.
    **/
    static final String PARAM_KEY_NN = "KEY";

    /**
     * Name prefix of parameters that hold a version column name.
    **/
    static final String PARAM_VER_NN = "VER";

    /**
     * The name of the parameter that holds the version column count.
    **/
    static final String PARAM_VER_COUNT = "VER_COUNT";
    
    /**
     * The name of the parameter that holds the name of the
     * shadow table.
    **/
    static final String PARAM_SHADOWTAB = "SHADOW_TABLE";
    
    /**
     * The name of the parameter that holds the name of the sync 
     * man user.
    **/
    static final String PARAM_SYNCUSER = "SYNCMAN_USER";

    /**
     * The name of the parameter that holds the name of the sync 
     * man schema.
    **/
    static final String PARAM_SYNCSCHEMA = "SYNCMAN_SCHEMA";

    /**
     * The name of the parameter that holds the updater ID stored
     * in the shadow table.
    **/
    static final String PARAM_UPDATER_ID = "UPDATER_ID";

    /**
     * The name of the parameter that holds the name of the
     * version table.
    **/
    static final String PARAM_VERSIONTAB = "VERSION_TABLE";

    /**
     * The name of the parameter that holds the before image of
     * the row.
    **/
    static final String PARAM_BEFOREIMAGE = "BEFORE_IMAGE";

    /**
     * The name of the parameter that holds the name of the
     * sequence generating version numbers.
    **/
    private static final String PARAM_SEQUENCE = "SEQUENCE_NAME";

    /**
     * Identifies the parameterized statement for the replication
     * transaction list insert.
    **/
    private static final String STMT_INSERT_TRANS_TAB =
        "insertTransTab";

    /**
     * Identifies the parameterized statement for the replication
     * transaction list update in case the entry already exists.
    **/
    private static final String STMT_UPDATE_TRANS_TAB =
        "updateTransTab";

    /**
     * Creates the WHERE clause to identify a row using the
     * given key columns. The names of the parameters that 
     * contain the values are "?".
     * @param param the name/value pairs defining the trigger's
     * attributes.
     * @param keyCount the number of PK columns.
     * @return a string with the condition of the row.
    **/
    String buildKeyCondition(TriggerParamSet param, int keyCount)
        throws SQLException
    {
        // Terms are quoted, prefixed key names joined by " AND ". For KEY1 ID and KEY2 NR this
        // gives "\"_ID\" = ? AND \"_NR\" = ?". When keyCount is 0 or less, the result is an empty
        // string.
        String keyCondition = "";
        for (int i = 1; i <= keyCount; i++)
        {
            // The separator goes only between terms, never before the first one.
            if (i > 1)
            {
                keyCondition = keyCondition + " AND ";
            }
            
            // condition is on a "shadow" columns
            keyCondition = keyCondition
                + "\"" + COLUMN_PREFIX
                + param.getString(PARAM_KEY_NN + i)
                + "\" = ?";
        }
        return keyCondition;
    }

    /**
     * Computes the next sequence number for the replication
     * version in the replication trigger.
     * @param connection the <code>TriggerConnection</code> to use.
     * @param param the name/value pairs defining the trigger's
     * attributes.
     * @param syncSchema the schema of the sync man objects.
     * @return the sequence number for the replication version.
    **/
    String getNextSequenceNo(TriggerConnection connection,
        TriggerParamSet param, String syncSchema) throws SQLException
    {
        // Draws from the sequence named by SEQUENCE_NAME in the sync schema. The value is returned
        // as a decimal string because all callers bind it with setString.
        long sequence = connection.getSequenceNextval(syncSchema,
            param.getString(PARAM_SEQUENCE));
        return Long.toString(sequence);
    }

    /**
     * Inserts a row into the replication transaction list or updates
     * an existing row to save the maximum sequence number for the
     * replication transaction and the table.
     * Error 200 indicates a duplicate key error.
     * @param connection the <code>TriggerConnection</code> to use.
     * @param prepStmtMap a <code>HashMap</code> with the prepared
     * statements that are reused.
     * @param image the image of the row before and after the operation.
     * @param syncSchema the schema of the sync man objects.
     * @param transID the current transaction ID
     * @param sequenceNo the sequence number for the replication
     * version.
    **/
    void insertIntoTransList(TriggerConnection connection,
        HashMap prepStmtMap, TriggerImageSet image, String syncSchema,
        String transID, String sequenceNo) throws SQLException
    {
        // The transaction list holds one row per transaction, schema and table; the update below
        // locates it by these three values.
        String schemaName = image.getSchemaName();
        String tableName = image.getTableName();
        
        PreparedStatement insertStmt = (PreparedStatement)
            prepStmtMap.get(STMT_INSERT_TRANS_TAB);
        // Prepared once and cached under "insertTransTab" in the same map the calling trigger
        // uses.
        if (insertStmt == null)
        {
            // The INSERT has no column list, so the table's column order must be transaction ID,
            // schema, table, sequence, matching the binds below.
            String sql = "INSERT INTO " + syncSchema + "."
                + "REPLICATION_TRANSACTION_LIST"
                + " VALUES (?, ?, ?, ?)";
            if (connection.isVerboseTrigger())
            {
                connection.println(sql);
            }
            insertStmt = connection.prepareStatement(sql);
            prepStmtMap.put(STMT_INSERT_TRANS_TAB, insertStmt);
        }
        insertStmt.setString(1, transID);
        insertStmt.setString(2, schemaName);
        insertStmt.setString(3, tableName);
        insertStmt.setString(4, sequenceNo);
        boolean isDuplicate = false;
        // The first change to a table within a transaction inserts its row. Later changes fail
        // with error 200 and fall through to the update.
        try
        {
            insertStmt.executeUpdate();
        }
        catch (SQLException ex)
        {
            // Only the duplicate key error is absorbed; every other error propagates.
            if (ex.getErrorCode() == DUPLICATE_KEY)
            {
                isDuplicate = true;
            }
            else
            {
                throw ex;
            }
        }
        insertStmt = null;

        // duplicate insert
        if (isDuplicate)
        {
            PreparedStatement updateStmt = (PreparedStatement)
                prepStmtMap.get(STMT_UPDATE_TRANS_TAB);
            // prepare statement for updating the transaction list
            if (updateStmt == null)
            {
                String sql = "UPDATE " + syncSchema + "."
                    + "REPLICATION_TRANSACTION_LIST"
                    + " SET REP_SEQ = ?"
                    + " WHERE REP_TRANSID = ?"
                    + "  AND " + "TABLE_SCHEMA" + "= ? "
                    + "AND " + "TABLE_NAME" + " = ?";
                if (connection.isVerboseTrigger())
                {
                    connection.println(sql);
                }
                updateStmt = connection.prepareStatement(sql);
                prepStmtMap.put(STMT_UPDATE_TRANS_TAB, updateStmt);
            }
            // The parameter order differs from the insert: the sequence comes first, then the
            // three key values. The existing REP_SEQ is overwritten with this call's sequence
            // number.
            updateStmt.setString(1, sequenceNo);
            updateStmt.setString(2, transID);
            updateStmt.setString(3, schemaName);
            updateStmt.setString(4, tableName);
            updateStmt.executeUpdate();
        }
    }
}
