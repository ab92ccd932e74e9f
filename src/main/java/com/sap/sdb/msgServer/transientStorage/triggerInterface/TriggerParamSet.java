package com.sap.sdb.msgServer.transientStorage.triggerInterface;

import java.sql.SQLException;

/**
 * Named parameters given to the trigger in the CREATE TRIGGER command. Every getter throws
 * SQLException for an unknown name, and getInt and getLong also throw when the value cannot be
 * converted. A missing parameter therefore surfaces as an exception, never as a default value.
 */
public interface TriggerParamSet
{
    /**
    * Retrieves the int parameter specified by <code>parameterName</code>.
    *
    * @param  parameterName
    *            name of the parameter to retrieve value for
    *
    * @return  the requested parameter value
    *
    * @exception  SQLException
    *                if the specified parameter doesn't exist or a conversion error
    *                occurs
    */
    public int getInt(String parameterName) throws SQLException;

    /**
    * Retrieves the long parameter specified by <code>parameterName</code>.
    *
    * @param  parameterName
    *            name of the parameter to retrieve value for
    *
    * @return  the requested parameter value
    *
    * @exception  SQLException
    *                if the specified parameter does not exist or a conversion error
    *                occurs
    */
    public long getLong(String parameterName) throws SQLException;

    /**
    * Retrieves the String parameter specified by <code>parameterName</code>.
    *
    * @param  parameterName
    *            name of the paramter to retrieve value for
    *
    * @return  the requested parameter value
    *
    * @exception  SQLException
    *                if the specified parameter does not exist
    */
    public java.lang.String getString(String parameterName) throws SQLException;
}
