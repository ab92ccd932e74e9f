/*
 * Installs the runtime tables on a MinDB client and creates USER1_CLIENT with a CUSTOMER table. It
 * marks that table for replication with SQLBuilder.markMinDBTableForRep, then reads the shadow
 * table _R_7, the version table _R_V_7 and REPLICATION_TRANSACTION_LIST that the triggers fill.
 * Both tests mark the table twice. In the second test the version table is dropped between the two
 * marks, so the second mark has to recreate it.
 */
package com.sap.sdb.syncMan.util;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A MinDB client table marked for replication (the H2 stand-in in stubs/). */
public class SQLBuilderMinDBTest
{
    private static final String SCHEMA = "SYNCHRONIZATIONSERVICE";

    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    /**
     * Joins the first column of every row with spaces and trims the end; a SQL NULL comes back as
     * null from getString and is appended as the text "null".
     */
    private static String column(Statement stmt, String sql) throws Exception
    {
        StringBuilder values = new StringBuilder();
        ResultSet rs = stmt.executeQuery(sql);
        while (rs.next())
            values.append(rs.getString(1)).append(' ');
        return values.toString().trim();
    }

    /**
     * Fixed arguments: the sync user DBSERVICE, owner USER1_CLIENT, table CUSTOMER, and the three
     * object names _R_7, _R_V_7 and _R_A_7, the first two of which the assertions query.
     */
    private static void mark(Connection con, Vector<ColumnDesc> columns) throws Exception
    {
        SQLBuilder.markMinDBTableForRep(con, "DBSERVICE", SCHEMA, "USER1_CLIENT", "CUSTOMER", columns, 42, false,
            "_R_7", "_R_V_7", "_R_A_7");
    }

    /** The runtime tables and the table owner USER1_CLIENT on a MinDB client; the sync user's connection. */
    private Connection installSync() throws Exception
    {
        // Must be set before the first connection, so the client database lands in this test's
        // temporary folder.
        System.setProperty("mindb.dir", m_dir.getRoot().getPath());
        // SQLBuilder is created once per JVM; the isCreated guard keeps the second test from
        // creating it again.
        if (!SQLBuilder.isCreated())
            SQLBuilder.createInstance(null);
        // Loading the driver class lets DriverManager resolve the jdbc:MinDB URL.
        Class.forName("com.sap.sdb.minDB.DriverMinDB");
        Connection sync = DriverManager.getConnection("jdbc:MinDB://client", "DBSERVICE", "SECRET");
        new CreateSyncManTables(sync, "com.sap.sdb.minDB.DriverMinDB", SCHEMA, true, false, true);
        // The table owner is created after the runtime tables, on the sync user's connection.
        sync.createStatement().execute("CREATE USER USER1_CLIENT PASSWORD CLIENT RESOURCE NOT EXCLUSIVE");
        return sync;
    }

    /**
     * Descriptors for CNO and NAME in table order; the first test appends AMOUNT as column 3.
     */
    private static Vector<ColumnDesc> keyAndName()
    {
        Vector<ColumnDesc> columns = new Vector<>();
        columns.add(new ColumnDesc("CNO", 1, 1, Types.INTEGER, "INTEGER", 10, 0, 1, 1, false, 0, null, null));
        columns.add(new ColumnDesc("NAME", 2, 1, Types.VARCHAR, "VARCHAR() ASCII", 20, 0, 2, 0, false, 0, null, null));
        return columns;
    }

    @Test
    public void triggersFillShadowVersionAndTransactionTables() throws Exception
    {
        Connection sync = installSync();
        Statement stmt = sync.createStatement();
        Connection user = DriverManager.getConnection("jdbc:MinDB://client", "USER1_CLIENT", "CLIENT");
        // Created by USER1_CLIENT, so the table belongs to that user, which is the owner the mark
        // names.
        user.createStatement().execute("CREATE TABLE customer (cno INTEGER NOT NULL, name CHAR (20), amount FIXED (10,2), PRIMARY KEY (cno))");
        Vector<ColumnDesc> columns = keyAndName();
        // the type name as the design tables keep it from the database's metadata
        columns.add(new ColumnDesc("AMOUNT", 3, 1, Types.DECIMAL, "DECIMAL", 10, 2, 3, 0, false, 0, null, null));
        mark(sync, columns);
        // marking again finds the tables and triggers there
        mark(sync, columns);

        // Autocommit is off, so the changes form two user transactions: the two inserts, then the
        // update and the delete.
        user.setAutoCommit(false);
        Statement change = user.createStatement();
        change.execute("INSERT INTO customer VALUES (1, 'Porter', 1.55)");
        change.execute("INSERT INTO customer VALUES (2, 'Brown', NULL)");
        user.commit();
        change.execute("UPDATE customer SET name = 'Smith' WHERE cno = 1");
        change.execute("DELETE FROM customer WHERE cno = 2");
        user.commit();
        // the sync user's own changes are not captured
        stmt.execute("INSERT INTO USER1_CLIENT.customer VALUES (3, 'Jones', NULL)");
        sync.commit();

        String shadow = " FROM " + SCHEMA + ".\"_R_7\" ORDER BY REP_COUNTER, REP_TYPE";
        // Five shadow rows. The two inserts are type 0 with all their values. The update gives
        // type 1 with the new NAME Smith and AMOUNT null, then type 3 with the old row, Porter and
        // 1.55. The delete is type 2 with only its key.
        assertEquals("0 0 1 3 2", column(stmt, "SELECT REP_TYPE" + shadow));
        assertEquals("1 2 1 1 2", column(stmt, "SELECT \"_CNO\"" + shadow));
        assertEquals("Porter Brown Smith Porter null", column(stmt, "SELECT \"_NAME\"" + shadow));
        assertEquals("1.55 null null 1.55 null", column(stmt, "SELECT \"_AMOUNT\"" + shadow));
        // Only CNO 1 survives in the version table: 2 was deleted and 3 was never captured.
        assertEquals("1", column(stmt, "SELECT \"_CNO\" FROM " + SCHEMA + ".\"_R_V_7\""));
        // Two rows, one for each committed user transaction; the sync user's commit adds none.
        assertEquals("2", column(stmt, "SELECT COUNT(*) FROM " + SCHEMA + ".REPLICATION_TRANSACTION_LIST"));
        user.close();
        sync.close();
    }

    @Test
    public void markAgainCreatesMissingVersionTable() throws Exception
    {
        Connection sync = installSync();
        Statement stmt = sync.createStatement();
        Connection user = DriverManager.getConnection("jdbc:MinDB://client", "USER1_CLIENT", "CLIENT");
        user.createStatement().execute("CREATE TABLE customer (cno INTEGER NOT NULL, name CHAR (20), PRIMARY KEY (cno))");
        Vector<ColumnDesc> columns = keyAndName();
        mark(sync, columns);
        // Dropping the version table and marking again checks that the second mark recreates it;
        // the insert below must then reach it through the triggers.
        stmt.execute("DROP TABLE " + SCHEMA + ".\"_R_V_7\"");
        sync.commit();
        mark(sync, columns);

        user.createStatement().execute("INSERT INTO customer VALUES (1, 'Porter')");
        user.commit();
        assertEquals("1", column(stmt, "SELECT \"_CNO\" FROM " + SCHEMA + ".\"_R_V_7\""));
        user.close();
        sync.close();
    }
}
