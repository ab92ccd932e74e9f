/*
 * Checks that a SyncService run in a separate JVM with -no_capture applies row messages from a JMS
 * topic to a MinDB client table and keeps that table's version and audit tables.
 * clientUnitFromTopic first points mindb.dir at a temporary folder, then defineUnit creates the
 * sync tables, table TC and its replication rows. It then starts the message server and launches
 * the service with the same mindb.dir, so both processes use one database. Finally it publishes an
 * insert, an update and a delete through publish and reads the results back over m_db.
 */
package com.sap.sdb.syncMan.consumption;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.InitialContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sap.sdb.msgServer.MinDBPersistentStoreTest;
import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.ServerTest;
import com.sap.sdb.syncMan.SyncManTestSupport;
import com.sap.sdb.syncMan.SyncService;
import com.sap.sdb.syncMan.capture.CaptureRows;
import com.sap.sdb.syncMan.message.MessageFreeList;
import com.sap.sdb.syncMan.message.RowSendMessage;
import com.sap.sdb.syncMan.util.ColumnDesc;
import com.sap.sdb.syncMan.util.CreateSyncManTables;
import com.sap.sdb.syncMan.util.SQLBuilder;

/**
 * SyncService consumes the rows of a client unit into a MinDB participant (the H2 stand-in in
 * stubs/), whose table SQLBuilder marked for replication; it runs in a process of its own and
 * shares the database with this test.
 */
public class MinDBConsumptionTest
{
    private static final String DRIVER = "com.sap.sdb.minDB.DriverMinDB";
    private static final String URL = "jdbc:MinDB://client";
    private static final String SCHEMA = "SYNCHRONIZATIONSERVICE";
    /**
     * TABLE appears in the names "_R_11", "_R_V_11" and "_R_A_11". UNIT is the text the
     * subscription wait looks for.
     */
    private static final long UNIT = 101, TABLE = 11;

    @Rule
    public TemporaryFolder m_home = new TemporaryFolder();

    private java.sql.Connection m_db;
    private SyncManTestSupport m_sql;
    private int m_transaction = 0;

    /** The client unit on table DBSERVICE.TC (ID key, NAME), marked for replication. */
    private void defineUnit() throws Exception
    {
        m_db = DriverManager.getConnection(URL, "DBSERVICE", "SECRET");
        new CreateSyncManTables(m_db, DRIVER, SCHEMA, true, false, true);
        // Each statement commits at once, so the service process sees the unit definition without
        // an explicit commit.
        m_db.setAutoCommit(true);
        m_sql = new SyncManTestSupport(m_db);
        m_sql.execute("CREATE TABLE TC (ID INTEGER NOT NULL, NAME CHAR (50), PRIMARY KEY (ID))");
        Vector<ColumnDesc> columns = new Vector<>();
        columns.add(new ColumnDesc("ID", 1, 0, Types.INTEGER, "INTEGER", 10, 0, 1, 1, false, 0, null, null));
        columns.add(new ColumnDesc("NAME", 2, 0, Types.VARCHAR, "CHAR", 50, 0, 2, 0, false, 0, null, null));
        // SQLBuilder is a per-JVM instance; the guard keeps a second test in the same JVM from
        // creating it again.
        if (!SQLBuilder.isCreated())
            SQLBuilder.createInstance(null);
        SQLBuilder.markMinDBTableForRep(m_db, "DBSERVICE", SCHEMA, "DBSERVICE", "TC", columns, UNIT, false,
            "_R_11", "_R_V_11", "_R_A_11");
        // INBOUND_DEST_ID names the topic that publish sends to; the service subscribes to it for
        // this unit.
        m_sql.execute("insert into " + SCHEMA + ".REPLICATION_UNITS (UNIT_ID, UNIT_NAME, UNIT_TYPE, IS_MASTER, INBOUND_DEST_ID,"
            + " UNIT_INBOUND_DEST_PASS, UNIT_PROT) values (?, 'C', 2, 0, 'SYNC_TOPIC_C', 'inSYNC_TOPIC_C', 0)", UNIT);
        m_sql.execute("insert into " + SCHEMA + ".REPLICATION_TABLES (UNIT_ID, TABLE_ID, TABLE_SCHEMA, TABLE_NAME, SHADOW_TABLE_NAME,"
            + " VERSION_TABLE_NAME, AUDIT_TABLE_NAME) values (?, ?, 'DBSERVICE', 'TC', '_R_11', '_R_V_11', '_R_A_11')", UNIT, TABLE);
        String column = "insert into " + SCHEMA + ".REPLICATION_TABLE_COLUMNS (UNIT_ID, TABLE_ID, COLUMN_ID, COLUMN_NAME,"
            + " SQL_TYPE, COL_PRECISION, SCALE, key_pos, column_group_id, column_group_versioned) values (?, ?, ?, ?, ?, 10, 0, ?, 0, 0)";
        // ID gets key position 1 and NAME gets -1, matching the primary key on ID alone.
        m_sql.execute(column, UNIT, TABLE, 1, "ID", Types.INTEGER, 1);
        m_sql.execute(column, UNIT, TABLE, 2, "NAME", Types.VARCHAR, -1);
    }

    /** A row message as capture builds it, published to the unit's topic for all clients. */
    private void publish(InitialContext jndi, int action, int id, String name, long colGroupVersion) throws Exception
    {
        // The message is taken from the free list and returned to it at the end of publish, after
        // the JMS message is built.
        RowSendMessage msg = MessageFreeList.getRowSendMessage();
        // Each call gets a fresh transaction name: T1, T2, T3 for the three publishes.
        msg.initSendMessage(UNIT, action, "T" + (++m_transaction), TABLE);
        // The values go through a query so that CaptureRows.of can read them from a ResultSet.
        try (PreparedStatement select = m_db.prepareStatement("SELECT CAST(? AS INTEGER), CAST(? AS VARCHAR(50)) FROM DUAL"))
        {
            select.setInt(1, id);
            select.setString(2, name);
            ResultSet result = select.executeQuery();
            result.next();
            msg.addColumn(1, Types.INTEGER, CaptureRows.of(result), 1, (byte) 1);
            // For a delete, name is null and only the key column goes into the message.
            if (name != null)
                msg.addColumn(2, Types.VARCHAR, CaptureRows.of(result), 2, (byte) 1);
        }
        // colGroupVersion is passed last; the update sends 2, which the test later reads back as
        // COL_GROUP_VERSION.
        msg.setVersionEntries(7, 1, 7, colGroupVersion);
        // Every message is a complete transaction of one row.
        msg.setIsLastInTransaction();
        TopicConnection connection = ((TopicConnectionFactory) jndi.lookup("jms.TopicConnectionFactory")).createTopicConnection("",
            SQLBuilder.makeMsgSvrPassword("outSYNC_TOPIC_C", "com.sap.sdb.syncMan.util.0CAFFE"));
        TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TopicPublisher publisher = session.createPublisher((Topic) jndi.lookup("jms.topic.SYNC_TOPIC_C"));
        // A non-persistent message reaches only subscriptions that already exist, which is why the
        // test waits for one before publishing.
        publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        BytesMessage jmsMsg = session.createBytesMessage();
        msg.buildJMSMessage(jmsMsg);
        publisher.publish(jmsMsg);
        MessageFreeList.freeRowSendMessage(msg);
        connection.close();
    }

    @Test
    public void clientUnitFromTopic() throws Exception
    {
        File mindb = m_home.newFolder("mindb");
        System.setProperty("mindb.dir", mindb.getPath());
        // mindb.dir must be set before the driver loads and the first connection opens.
        Class.forName(DRIVER);
        defineUnit();

        // the message server keeps its own persistent store on MinDB too
        Hashtable options = new Hashtable();
        // start fills options with the server's ports, which are then passed to the service
        // process.
        Server server = MinDBPersistentStoreTest.start(options);
        server.getJMSService().doCommand("create topic SYNC_TOPIC_C");
        InitialContext jndi = ServerTest.jndi(options);

        int adminPort = ServerTest.freePort();
        File log = new File(m_home.getRoot(), "syncservice.log");
        // -no_capture leaves consumption only. user.home points into the temporary folder so the
        // service's files stay there.
        Process service = new ProcessBuilder("java", "-Dmindb.dir=" + mindb.getPath(), "-Duser.home=" + m_home.getRoot().getPath(),
            "-cp", System.getProperty("java.class.path"), SyncService.class.getName(), "-jdbc_driver", DRIVER, "-database_url", URL,
            "-user", "DBSERVICE", "-password", "SECRET", "-admin_port", String.valueOf(adminPort), "-no_capture", "-audit_tables",
            "-jndiserver_host", "127.0.0.1", "-jndiserver_port", (String) options.get("jndi.port"),
            "-msgserver_host", "127.0.0.1", "-msgserver_port", (String) options.get("jms.port"))
            .redirectErrorStream(true).redirectOutput(log).start();
        try
        {
            // a topic keeps messages only for subscriptions that exist
            for (int i = 0; i < 200 && server.getJMSService().doCommand("ls subscription topic SYNC_TOPIC_C")
                .indexOf(String.valueOf(UNIT)) < 0; i++)
                Thread.sleep(100);
            // The wait allows up to 200 × 100 ms = 20 s; if no subscription with "101" shows up by
            // then, it publishes anyway.
            publish(jndi, 0, 1, "a", 1);
            // The service log is the failure message. Action 0 inserts row 1 with NAME "a".
            assertEquals(new String(Files.readAllBytes(log.toPath())), "a", m_sql.await("SELECT NAME FROM TC WHERE ID = 1", "a"));
            // The version row is keyed by "_ID", taken from the key column ID.
            assertEquals("1", m_sql.await("SELECT ROW_VERSION FROM " + SCHEMA + ".\"_R_V_11\" WHERE \"_ID\" = 1", "1"));
            // Action 1 changes row 1 to "b".
            publish(jndi, 1, 1, "b", 2);
            assertEquals("b", m_sql.await("SELECT NAME FROM TC WHERE ID = 1", "b"));
            assertEquals("2", m_sql.await("SELECT COL_GROUP_VERSION FROM " + SCHEMA + ".\"_R_V_11\" WHERE \"_ID\" = 1", "2"));
            // Action 2 removes row 1, so the NAME query then yields null.
            publish(jndi, 2, 1, null, 2);
            assertEquals(null, m_sql.await("SELECT NAME FROM TC WHERE ID = 1", null));
            // the sync user's own changes leave nothing to capture
            assertEquals("0", m_sql.await("SELECT COUNT(*) FROM " + SCHEMA + ".\"_R_11\"", "0"));
            // One audit row is expected for each action type: 0, 1 and 2.
            assertEquals("0,1,2", m_sql.await("SELECT GROUP_CONCAT(REP_TYPE ORDER BY REP_TYPE) FROM " + SCHEMA + ".\"_R_A_11\"", "0,1,2"));
        }
        finally
        {
            // The service is killed and awaited before anything else closes, so the temporary
            // folder is no longer in use when the rule deletes it.
            service.destroyForcibly().waitFor();
            server.shutdown();
            m_db.close();
        }
    }
}
