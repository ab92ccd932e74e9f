/*
 * Stand-in for the MinDB JDBC driver (URLs jdbc:MinDB://<host>, also written jdbc:mindb:),
 * which cannot be had here. It hands each connection on to an H2 database: one per MinDB host
 * name, in the folder named by the system property "mindb.dir" (default: "mindb" under the
 * working folder), opened with AUTO_SERVER=TRUE so that the GUI, the sync service and the
 * message server, run apart, share it. MinDBSql translates the MinDB words H2 lacks and maps
 * H2's error codes to MinDB's.
 */
package com.sap.sdb.minDB;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class DriverMinDB implements Driver
{
    static
    {
        register(new DriverMinDB());
    }

    static void register(Driver driver)
    {
        try
        {
            DriverManager.registerDriver(driver);
        }
        catch (SQLException ex)
        {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /** The URL prefix, lower case. */
    String prefix()
    {
        return "jdbc:mindb:";
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.toLowerCase().startsWith(prefix());
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        // jdbc:MinDB://host[/...|?...|;...]: the host names the database
        String host = url.substring(prefix().length()).replaceFirst("^//", "").split("[/?;:]")[0];
        if (host.length() == 0)
            host = "localhost";
        File file = new File(System.getProperty("mindb.dir", "mindb"), host.toLowerCase());
        Properties h2 = new Properties();
        String user = MinDBSql.name(info.getProperty("user", ""));
        h2.setProperty("user", user);
        h2.setProperty("password", MinDBSql.name(info.getProperty("password", "")));
        Connection con = new org.h2.Driver().connect("jdbc:h2:" + file.getAbsolutePath() + ";AUTO_SERVER=TRUE", h2);
        try (Statement stmt = con.createStatement())
        {
            // MinDB's own objects, and the user's schema as the current one (a user is a schema)
            stmt.execute("CREATE TABLE IF NOT EXISTS PUBLIC.MINDB_TRIGGERS (TRIGGER_SCHEMA VARCHAR(128), TRIGGER_NAME VARCHAR(300),"
                + " CLASS_NAME VARCHAR(300), PARAMS VARCHAR(1000000), PRIMARY KEY (TRIGGER_SCHEMA, TRIGGER_NAME))");
            stmt.execute("CREATE SEQUENCE IF NOT EXISTS PUBLIC.MINDB_TRANSACTION_SEQ");
            stmt.execute("CREATE ALIAS IF NOT EXISTS PUBLIC.MINDB_TRANSACTION FOR '" + MinDBTriggerConnection.class.getName() + ".transaction'");
            stmt.execute("CREATE SCHEMA IF NOT EXISTS " + MinDBSql.quote(user) + " AUTHORIZATION " + MinDBSql.quote(user));
            stmt.execute("SET SCHEMA " + MinDBSql.quote(user));
        }
        catch (SQLException ex)
        {
            con.close();
            throw MinDBSql.map(ex);
        }
        return MinDBSql.wrap(con, Connection.class);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
