/*
 * Drives the in-memory JDBC store through numbered statements instead of SQL text. The helpers
 * open connections with autocommit off and read-committed isolation and bind each parameter by its
 * Java type. Query results become lists of strings, so whole rows can be compared as text. Every
 * id comes from one atomic counter. Most tests roll back and close their connection at the end.
 */
package com.sap.sdb.msgServer.transientStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

/**
 * The in-memory store as the message server uses it: opened through DriverManager with the
 * properties DBConnectionPool passes, statements sent by number. The tables are static per JVM,
 * so every test works on ids of its own.
 */
public class TransientStorageTest {

    /**
     * Starts at the current time in milliseconds times 1000, and incrementAndGet gives each caller
     * a distinct id that rises with every call.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    private static long newId() {
        return NEXT_ID.incrementAndGet();
    }

    private static Connection open() throws Exception {
        // Loading the driver class lets it register itself with DriverManager, the usual JDBC
        // pattern, so the jdbc:transientStorage URL resolves.
        Class.forName("com.sap.sdb.msgServer.transientStorage.DriverImpl");
        Properties props = new Properties();
        props.put("user", "msgserver");
        props.put("password", "secret");
        // The limits given are 100000 send orders and 64 MiB of message space (64 * 1024 * 1024
        // bytes).
        props.put("maxSendOrders", "100000");
        props.put("maxMessageSpace", Long.toString(64L * 1024 * 1024));
        Connection con = DriverManager.getConnection("jdbc:transientStorage://", props);
        // With autocommit off, writes reach other connections only after commit, which the first
        // test checks, and rollback can discard them.
        con.setAutoCommit(false);
        con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        return con;
    }

    private static PreparedStatement prepare(Connection con, int cmd, Object... params)
            throws SQLException {
        // The statement text is only the command number, for example "39".
        PreparedStatement stmt = con.prepareStatement(Integer.toString(cmd));
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            // A null is bound as a VARCHAR null; the tests pass null for columns such as the
            // subscription name and the selector.
            if (p == null) {
                stmt.setNull(i + 1, Types.VARCHAR);
            } else if (p instanceof Boolean) {
                stmt.setBoolean(i + 1, ((Boolean) p).booleanValue());
            } else if (p instanceof Number) {
                // Every Number, Integer included, is bound with setLong, so int arguments such as
                // priority 4 arrive as long values.
                stmt.setLong(i + 1, ((Number) p).longValue());
            } else if (p instanceof String) {
                stmt.setString(i + 1, (String) p);
            } else {
                stmt.setObject(i + 1, p);
            }
        }
        return stmt;
    }

    private static int update(Connection con, int cmd, Object... params) throws SQLException {
        return prepare(con, cmd, params).executeUpdate();
    }

    /** The rows of a query, each as the text of its columns. */
    private static List<List<String>> query(Connection con, int cmd, Object... params)
            throws SQLException {
        ResultSet rs = prepare(con, cmd, params).executeQuery();
        List<List<String>> rows = new ArrayList<List<String>>();
        while (rs.next()) {
            List<String> row = new ArrayList<String>();
            // Values are read as strings, so a SQL null becomes a Java null and prints as "null"
            // in the row's toString.
            for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++) {
                row.add(rs.getString(col));
            }
            rows.add(row);
        }
        rs.close();
        return rows;
    }

    /** Statement 39: a queue order (topic consumer 0, not in process, active consumer). */
    private static void insertQueueOrder(Connection con, long msg, long dest, long transSeq,
                                         int priority) throws SQLException {
        // The message id is passed twice, as parameters 1 and 6; transSeq and priority are the
        // only other values that differ between callers.
        update(con, 39, msg, 0, 0, dest, transSeq, msg, true, 0, false, -1, priority, 0, true);
    }

    @Test
    public void messageServerStatements() throws Exception {
        Connection con = open();
        Connection other = open();
        long dest = newId();
        String destName = "queue" + dest;

        // destination, seen by another connection after the commit
        assertEquals(1, update(con, 17, dest, destName, true));
        con.commit();
        assertEquals("" + dest, query(other, 21, destName, true).get(0).get(0));

        // consumer: insert, change state, read back
        long consumer = newId();
        update(con, 4, consumer, "127.0.0.1:4711/q1", dest, 1, 1, null, "prio > 3", false);
        // After statement 9, the row read back shows 2 where the insert gave 1 as its fifth
        // parameter, and the false flag reads back as 0.
        assertEquals(1, update(con, 9, 2, consumer));
        assertEquals("[127.0.0.1:4711/q1, " + dest + ", 1, 2, null, prio > 3, 0]",
                     query(con, 11, consumer).get(0).toString());
        assertEquals("[[" + consumer + "]]", query(con, 14, dest).toString());

        // message and its send order: deliver, acknowledge, delete
        long msg = newId();
        String body = "message " + msg;
        update(con, 26, msg, body, 100);
        // prepareQuery asserts that a row exists; column 2 of statement 30 returns the body stored
        // by statement 26.
        assertEquals(body, prepareQuery(con, 30, msg).getObject(2));
        insertQueueOrder(con, msg, dest, 1, 4);
        // The row is found by a text fragment ending in message id, 0, 1, destination, 0, so the
        // columns that come before it don't matter.
        assertTrue(query(con, 63).toString().contains(", " + msg + ", 0, 1, " + dest + ", 0]"));
        assertEquals(1, update(con, 50, 1, consumer, msg, 0));
        assertEquals("[[1]]", query(con, 67, dest, 1, true).toString());
        // Statement 28 affects no row before statement 41 has run for this message and consumer,
        // and one row after it, so these steps must keep this order.
        assertEquals(0, update(con, 28, msg, msg));
        assertEquals(1, update(con, 41, msg, 0, consumer));
        assertEquals(1, update(con, 28, msg, msg));
        con.commit();

        // transaction: rows kept until the commit of the client
        long trans = newId();
        // Statement 68 records the message under transaction trans; statement 71 reads it back and
        // statement 69 removes it.
        update(con, 68, msg, 0, dest, true, trans, 4, 0);
        assertEquals(1, query(con, 71, trans).size());
        assertEquals(1, update(con, 69, trans));

        // rollback: an uncommitted row is hidden from others and gone after the rollback
        long lost = newId();
        update(con, 4, lost, "127.0.0.1:4712/q2", dest, 1, 1, null, null, false);
        // The other connection cannot see the uncommitted consumer row, as read-committed
        // isolation requires.
        assertEquals(0, query(other, 11, lost).size());
        con.rollback();
        assertEquals(0, query(con, 11, lost).size());
        con.close();
        other.close();
    }

    private static ResultSet prepareQuery(Connection con, int cmd, Object... params)
            throws SQLException {
        ResultSet rs = prepare(con, cmd, params).executeQuery();
        // Asserts a first row and leaves the cursor on it, so callers read columns directly.
        assertTrue(rs.next());
        return rs;
    }

    /** Statements 65/66 look up a PrimaryNumNumKey table: this threw ClassCastException. */
    @Test
    public void browserReadsOrdersAfterMessage() throws Exception {
        Connection con = open();
        long dest = newId();
        long m1 = newId(), m2 = newId(), m3 = newId();
        insertQueueOrder(con, m1, dest, 1, 4);
        insertQueueOrder(con, m2, dest, 2, 4);
        insertQueueOrder(con, m3, dest, 3, 9);
        // Orders after m1 come back with m3 (priority 9) before m2 (priority 4), and m1 itself is
        // left out. Each row reads priority, transSeq and the message id twice.
        assertEquals("[[9, 3, " + m3 + ", " + m3 + "], [4, 2, " + m2 + ", " + m2 + "]]",
                     query(con, 65, dest, m1).toString());
        // For the same arguments, statement 66 returns no row.
        assertEquals(0, query(con, 66, dest, m1).size());
        con.rollback();
        con.close();
    }

    /** Statement 71 kept one row per destination. */
    @Test
    public void transactionKeepsAllRowsOfOneDestination() throws Exception {
        Connection con = open();
        long dest = newId(), trans = newId();
        long m1 = newId(), m2 = newId();
        update(con, 68, m2, 0, dest, true, trans, 4, 0);
        update(con, 68, m1, 0, dest, true, trans, 4, 0);
        List<List<String>> rows = query(con, 71, trans);
        assertEquals(2, rows.size());
        // m2 was inserted first, yet the smaller id m1 comes back first.
        assertEquals("" + m1, rows.get(0).get(0));
        con.rollback();
        con.close();
    }

    /** Statement 16 read parameter 2, which the caller never sets. */
    @Test
    public void consumersOfDestinationByFirstParameter() throws Exception {
        Connection con = open();
        long dest = newId(), consumer = newId();
        update(con, 4, consumer, "127.0.0.1:4713/q", dest, 2, 1, "sub", "a = 1", true);
        // In the row read back, the true flag appears as 1, and the selector comes before the
        // subscription name, the reverse of their order in the insert.
        assertEquals("[[" + consumer + ", 127.0.0.1:4713/q, 2, 1, a = 1, sub, 1]]",
                     query(con, 16, dest).toString());
        con.rollback();
        con.close();
    }

    /** Statement 8 wrote the number slot of parameter 1 into the client column. */
    @Test
    public void consumerUpdateKeepsClient() throws Exception {
        Connection con = open();
        long dest = newId(), consumer = newId();
        update(con, 4, consumer, "127.0.0.1:1/old", dest, 2, 1, "sub", null, false);
        // Statement 8 takes the new client first and the consumer id last.
        assertEquals(1, update(con, 8, "127.0.0.1:2/new", dest, 2, 0, "sub", null, false, consumer));
        assertEquals("127.0.0.1:2/new", query(con, 11, consumer).get(0).get(0));
        con.rollback();
        con.close();
    }

    /** Statements 23/24/25 (destination passwords). */
    @Test
    public void destinationPasswords() throws Exception {
        Connection con = open();
        long dest = newId();
        update(con, 24, dest, "user", "pw", false);
        // The false flag reads back as 0; statement 25 then deletes the row.
        assertEquals("[[user, pw, 0]]", query(con, 23, dest).toString());
        assertEquals(1, update(con, 25, dest));
        assertEquals(0, query(con, 23, dest).size());
        con.rollback();
        con.close();
    }

    /** setMaxRows(0) on the cached statement 64 must lift the limit set before. */
    @Test
    public void maxRowsZeroLiftsLimit() throws Exception {
        Connection con = open();
        long dest = newId();
        insertQueueOrder(con, newId(), dest, 1, 4);
        insertQueueOrder(con, newId(), dest, 2, 4);
        // The bound parameters stay set across both executions; only the row limit changes between
        // them.
        PreparedStatement stmt = prepare(con, 64, true, dest, 0);
        stmt.setMaxRows(1);
        assertEquals(1, count(stmt.executeQuery()));
        stmt.setMaxRows(0);
        // A limit of 0 means no limit, so both inserted orders come back.
        assertEquals(2, count(stmt.executeQuery()));
        con.rollback();
        con.close();
    }

    private static int count(ResultSet rs) throws SQLException {
        int rows = 0;
        while (rs.next()) {
            rows++;
        }
        return rows;
    }
}
