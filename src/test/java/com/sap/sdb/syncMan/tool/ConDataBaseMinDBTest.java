/*
 * Checks that connecting ConDataBase to an empty MinDB design database creates the design and
 * runtime tables, and that a second connect reuses them. After the reconnect, each version table
 * holds 8 rows, there are no participants, and the REPLICATION_ID sequence answers NEXTVAL.
 */
package com.sap.sdb.syncMan.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The GUI's design database on MinDB (the H2 stand-in in stubs/). */
public class ConDataBaseMinDBTest
{
    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    private static ConDataBase connect() throws Exception
    {
        ConDataBase db = new ConDataBase("SunJCE", "SYNCHRONIZATIONSERVICE", true, true);
        db.setJDBCDriver("com.sap.sdb.minDB.DriverMinDB");
        db.setConnectParam("designhost", "", "dbservice", "secret", false, false);
        db.connect();
        return db;
    }

    private static long count(Statement stmt, String sql) throws Exception
    {
        ResultSet rs = stmt.executeQuery(sql);
        rs.next();
        return rs.getLong(1);
    }

    @Test
    public void connectCreatesDesignAndRuntimeTables() throws Exception
    {
        // Set before the first connect, so the database files go into the empty temporary folder.
        System.setProperty("mindb.dir", m_dir.getRoot().getPath());
        // The first connect creates the tables, and disconnecting closes that connection before
        // the second one opens.
        connect().disconnect();
        // the second connect finds them there and checks their versions
        ConDataBase db = connect();
        assertTrue(db.isMinDB() && db.isConnected());
        Statement stmt = db.getConnection().createStatement();
        // Still 8 rows after two connects, so the second connect added no version rows of its own.
        assertEquals(8, count(stmt, "SELECT COUNT(*) FROM SYNCHRONIZATIONSERVICE.RD_TABLE_VERSIONS"));
        assertEquals(8, count(stmt, "SELECT COUNT(*) FROM SYNCHRONIZATIONSERVICE.REPLICATION_TABLE_VERSIONS"));
        assertEquals(0, count(stmt, "SELECT COUNT(*) FROM SYNCHRONIZATIONSERVICE.RD_PARTICIPANT"));
        // the sequence is there
        count(stmt, "SELECT SYNCHRONIZATIONSERVICE.REPLICATION_ID.NEXTVAL FROM DUAL");
        db.disconnect();
    }
}
