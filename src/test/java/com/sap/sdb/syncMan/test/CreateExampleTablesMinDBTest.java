/*
 * Runs CreateExampleTables twice against a MinDB master and client kept under a temporary folder,
 * then checks row counts in the example tables over plain JDBC. The second run must drop and
 * recreate the tables, leaving the same counts a single run gives.
 */
package com.sap.sdb.syncMan.test;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CreateExampleTables with master and client on MinDB (the H2 stand-in in stubs/). */
public class CreateExampleTablesMinDBTest
{
    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    /**
     * Opens its own connection as the given user and closes it with try-with-resources. The
     * statement and result set close along with the connection.
     */
    private static int count(String url, String user, String password, String table) throws Exception
    {
        try (Connection con = DriverManager.getConnection(url, user, password))
        {
            ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void createsUsersAndTablesOnMasterAndClient() throws Exception
    {
        // Set before main runs, so the driver keeps both databases inside the temporary folder,
        // which starts empty for each test.
        System.setProperty("mindb.dir", m_dir.getRoot().getPath());
        String[] args = { "-masterDriver", "com.sap.sdb.minDB.DriverMinDB", "-clientDriver", "com.sap.sdb.minDB.DriverMinDB",
            "-masterURL", "jdbc:mindb://master", "-clientURL", "jdbc:mindb://client" };
        CreateExampleTables.main(args);
        // a second run drops and creates them again
        CreateExampleTables.main(args);
        // The master tables come filled, 15 customers and 10 reservations, while the client tables
        // are created empty.
        assertEquals(15, count("jdbc:mindb://master", "USER_MASTER", "MASTER", "customer"));
        assertEquals(10, count("jdbc:mindb://master", "DBSERVICE", "SECRET", "USER_MASTER.reservation"));
        assertEquals(0, count("jdbc:mindb://client", "USER1_CLIENT", "CLIENT", "customer"));
        assertEquals(0, count("jdbc:mindb://client", "USER2_CLIENT", "CLIENT", "guest"));
    }
}
