/*
 * Stand-in for the runtime-environment exception of the MaxDB driver, which no registry serves:
 * the checked exception the MaxDB loader stand-in (powertoys.Loader) refuses with.
 */
package com.sap.dbtech.rte.comm;

public class RTEException extends Exception
{
    public RTEException(String message)
    {
        super(message);
    }
}
