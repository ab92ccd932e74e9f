package com.sap.sdb.msgServer.transientStorage.dataAccessInterface;

import com.sap.sdb.msgServer.transientStorage.common.DatabaseInputStream;
import com.sap.sdb.msgServer.transientStorage.common.DatabaseOutputStream;
import com.sap.sdb.msgServer.transientStorage.common.DatabaseRow;
import com.sap.sdb.msgServer.transientStorage.dataAccess.Table;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The interface for trigger action defined on a table.
 * <p>
 * Used internally for the MS Transient Storage only. Since this interface is
 * hidden behind a public interface it can be independently specialized and thus
 * easily replaced.</p>
 * <p>
 * The interface supports trigger methods that are executed when an SQL statement
 * <code>INSERT</code>, <code>UPDATE</code> or <code>DELETE</code> is executed
 * on a target Table. To define such a trigger action, an object that implements
 * this interface must implement the method <code>executeTrigger</code>.</p>
 * <p>
 * Trigger actions can be defined on any table and implement any backup
 * functionality (e.g., logging) required from the application.</p>
 * <p>
 * The trigger kinds are distinguished by the constants <code>DELETE_TRIGGER</code>,
 * <code>INSERT_TRIGGER</code> and <code>UPDATE_TRIGGER</code>.</p>
 */

public interface TableTrigger {

    /**
     * For this kind, executeTrigger gets the old row. The new-row argument is documented only for
     * INSERT and UPDATE.
     */
    public final static int DELETE_TRIGGER = 0;
    /**
     * For this kind, only the new row is documented. The old-row argument applies to DELETE and
     * UPDATE only.
     */
    public final static int INSERT_TRIGGER = 1;
    /**
     * The only kind documented to receive both the old and the new row. The three constants must
     * stay distinct to tell the kinds apart.
     */
    public final static int UPDATE_TRIGGER = 2;

    /**
     * Execute the trigger action.
     *
     * @param  connectionHandle       The database connection to execute the statement.
     * @param  variableAssignment     The variable value assignments.
     * @param  oldRow                 The old value of the table row (for DELETE/UPDATE)
     * @param  newRow                 The new value of the table row (for INSERT/UPDATE)
     * @throws SQLException         When Statement execution fails.
     * @see com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseTableRow
     */
    public void executeTrigger(ConnectionHandle connectionHandle,
                               HashMap          variableAssignment,
                               DatabaseRow         oldRow,
                               DatabaseRow         newRow)
    throws SQLException;



    /**
     * Read the contents of a TableTrigger from a DatabaseInputStream.
     *
     * @param inStream           The DatabaseInputStream to read from.
     * @param table              The table that the trigger operates on.
     * @throws IOException       IOException occurred.
     * @see   com.sap.sdb.msgServer.transientStorage.common.DatabaseInputStream
     */
    public void readFromStream(DatabaseInputStream inStream, Table table)
    throws IOException;



    /**
     * Return a string representation of the TableTrigger object.
     *
     * @return  A string description of the object.
     */
    public String toString();



    /**
     * Write the TableTrigger to <code>outStream</code>.
     *
     * @param outStream          The DatabaseOutputStream to write the data to.
     * @throws IOException       Error writing to stream.
     * @see   com.sap.sdb.msgServer.transientStorage.common.DatabaseOutputStream
     */
    public void writeToStream(DatabaseOutputStream outStream)
    throws IOException;
}
