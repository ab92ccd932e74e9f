package com.sap.sdb.msgServer.transientStorage.triggerInterface;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

public interface TriggerConnection
{
    /**
    * Creates a statement to be used by a trigger for queries and statements
    * that actually change the data possibly recursively firing other
    * triggers.
    * Result sets are always instantiated; however, auto-generated keys are
    * not generated.
    *
    * @return  the created statement
    */
    public Statement createStatement() throws SQLException;

    /**
    * Gets database metadata pertaining to this trigger invocation.
    * This contains the data as it existed at the beginning of this
    * transaction, not including any changes made by the current transaction
    * so far. Therefore the data to operate on is only available from the
    * <code>TriggerImageSet</code> instance.
    *
    * @return  a description of the database
    */
    public DatabaseMetaData getMetaData() throws SQLException;

    /**
    * Gets the next value from the specified sequence. The TriggerConnection
    * object has to be used for the call in order for the execution
    * environment to correctly support "regular" sequences without cycle as in
    * automatically reinitialized sequences retrieving the next value from the
    * backing replicated table.
    *
    * @param  schemaName
    *            name of the schema the specified sequence is defined in
    * @param  sequenceName
    *            name of the sequence to generate a value for
    *
    * @return  value of the sequence
    */
    public long getSequenceNextval(String schemaName, String sequenceName)
            throws SQLException;

    /**
    * Get transaction ID of current transaction.
    */
    public long getTransactionID();

    /**
    * Get username of connection.
    */
    public String getUsername();

    /**
    * Gets whether the trigger is setup for verbose mode.
    *
    * @return  <code>true</code> if the trigger is setup for verbose mode,
    *            otherwise <code>false</code>
    */
    public boolean isVerboseTrigger();

    /**
    * Creates a PreparedStatement object for sending
    * parameterized SQL statements to the database.
    *
    * @param  sql
    *            an SQL statement that may contain one or more '?' IN
    *            parameter placeholders
    *
    * @return  the created statement
    */
    public PreparedStatement prepareStatement(String sql) throws SQLException;

    /**
    * Write text to output stream.
    * An LF is added automatically.
    *
    * @param text
    *           text to display
    */
    public void println(String text);

    /**
    * Print stack trace to log file.
    *
    * @param  ex
    *            exception containing stack trace
    */
    public void printStackTrace(Exception ex);

    /**
    * Releases specified Savepoint. All Savepoints still held are released
    * automatically by the execution environment when a trigger returns
    * control.
    * <br/><br/>
    * Note that <code>Connection.releaseSavepoint</code> must not be used.
    *
    * @param  savepoint
    *            the savepoint to release
    *
    * @exception  SQLException
    *                if one of the following occurs:<ol>
    *                <li>specifed savepoint does not exist or is already released</li>
    *                <li>savepoint refers to a different transaction</li>
    *                </ol>
    *
    */
    public void releaseSavepoint(Savepoint savepoint) throws SQLException;

    /**
    * Rollback transaction to specified Savepoint. Only savepoint previously retrieved by
    * <code>setSavepoint</code> and not yet released are allowed.
    * <br/><br/>
    * Note that <code>Connection.rollback</code> must not be used within
    * triggers.
    *
    * @param  savepoint
    *            the savepoint to roll back to
    *
    * @exception  SQLException
    *                if one of the following occurs:<ol>
    *                <li>specifed savepoint does not exist or is already released</li>
    *                <li>savepoint refers to a different transaction</li>
    *                </ol>
    * @exception  SQLException
    *                all normal rollback SQL exception codes apply
    *
    * @see TriggerConnection#releaseSavepoint
    */
    public void rollback(Savepoint savepoint) throws SQLException;

    /**
    * Sets a savepoint with a default label.
    *
    * @exception  SQLException
    *                if a savepoint could not be created
    *
    * @see TriggerConnection#rollback
    */
    public Savepoint setSavepoint() throws SQLException;

    /**
    * Sets a named savepoint.
    *
    * @exception  SQLException
    *                if a savepoint could not be created
    *
    * @see TriggerConnection#rollback
    */
    public Savepoint setSavepoint(String name) throws SQLException;
}
