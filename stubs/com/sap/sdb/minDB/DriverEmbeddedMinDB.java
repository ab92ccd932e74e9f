/*
 * Stand-in for the embedded MinDB JDBC driver (URLs jdbc:embeddedMinDB://<host>), which cannot be
 * had here: the same H2 database per host name as DriverMinDB, so that embedded and remote
 * users of one host see the same data.
 */
package com.sap.sdb.minDB;

public class DriverEmbeddedMinDB extends DriverMinDB
{
    static
    {
        register(new DriverEmbeddedMinDB());
    }

    String prefix()
    {
        return "jdbc:embeddedmindb:";
    }
}
