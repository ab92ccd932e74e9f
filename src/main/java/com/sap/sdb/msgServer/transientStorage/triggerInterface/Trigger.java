package com.sap.sdb.msgServer.transientStorage.triggerInterface;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Contract for trigger code run by the execution environment. All database work inside a trigger
 * goes through the supplied TriggerConnection, so that savepoints, rollbacks and sequences are
 * handled by the environment and not by a plain JDBC connection.
 */
public interface Trigger
{
    /**
    * Executes a trigger.
    * If the trigger should not execute all statements atomically (either
    * all statements succeed or none) call <code>releaseSavepoint</code>
    * after all such statements have been executed. Any savepoints still
    * held by the trigger after it returns will be released.
    *
    * @param  connection
    *            the connection to use to execute statements
    * @param  paramSet
    *            parameters passed to the trigger as part of the trigger
    *            instantiation with the CREATE TRIGGER command
    * @param  imageSet
    *            contains the data to operate on with old/new values for
    *            inserts, updates and deletes
    *
    * @exception  SQLException
    *                any SQL exception that should be handled by the execution
    *                environment
    */
    public void executeTrigger(
            TriggerConnection connection,
            HashMap params,
            TriggerParamSet paramSet,
            TriggerImageSet imageSet)
        throws SQLException;
}
