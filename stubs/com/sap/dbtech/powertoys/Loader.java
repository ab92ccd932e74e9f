/*
 * Stand-in for the MaxDB loader client of the MaxDB driver, which no registry serves. The MaxDB
 * loader is not available here, so this refuses to start with an RTEException that says so; it
 * has only the members UnitControl ("init client versions with loader") calls.
 */
package com.sap.dbtech.powertoys;

import com.sap.dbtech.rte.comm.RTEException;

import java.util.Properties;

public class Loader
{
    public Loader(Properties properties) throws RTEException
    {
        throw new RTEException("the MaxDB loader is not available here (database "
            + properties.getProperty("dbname") + " on " + properties.getProperty("host") + ")");
    }

    public void cmd(String command) throws RTEException
    {
        throw new RTEException("the MaxDB loader is not available here");
    }

    public void release() throws RTEException
    {
    }
}
