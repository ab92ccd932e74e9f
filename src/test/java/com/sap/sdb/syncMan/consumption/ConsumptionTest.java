package com.sap.sdb.syncMan.consumption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.InitialContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.ServerTest;
import com.sap.sdb.syncMan.SyncManTestSupport;
import com.sap.sdb.syncMan.capture.CaptureRows;
import com.sap.sdb.syncMan.message.MessageFreeList;
import com.sap.sdb.syncMan.message.RowSendMessage;
import com.sap.sdb.syncMan.util.SQLBuilder;

/**
 * SyncService consumes RowSendMessages from the message server into a MySQL participant: a client
 * unit from a topic, a master unit from a queue, both in and out (so with versions and audit).
 * The test plays the capturing side: it sends what capture sends, with the same message class.
 */
public class ConsumptionTest {

    // salt of the write passwords (DesignSQLLayer)
    private static final String WRITE_SALT = "com.sap.sdb.syncMan.util.0CAFFE";
    private static final long CLIENT_UNIT = 101, MASTER_UNIT = 201, CLIENT_TABLE = 11, MASTER_TABLE = 21;
    private static final long INBOUND_UNIT = 301, INBOUND_TABLE = 31;
    private static final long CREATOR = 7;

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private SyncManTestSupport db;
    private Server server;
    private InitialContext jndi;
    private Process service;
    private int transaction = 0;
    // the server's in-memory store lives as long as the JVM: destinations of each test's own
    private static int s_tests = 0;
    private String topicName = "SYNC_TOPIC_C" + (++s_tests);
    private String queueName = "SYNC_QUEUE_M" + s_tests;
    private String inboundTopicName = "SYNC_TOPIC_I" + s_tests;

    @Before
    public void start() throws Exception {
        db = new SyncManTestSupport();
        defineUnit(CLIENT_UNIT, 2, false, topicName, CLIENT_TABLE, "TC");
        defineUnit(MASTER_UNIT, 2, true, queueName, MASTER_TABLE, "TM");
        defineUnit(INBOUND_UNIT, 1, false, inboundTopicName, INBOUND_TABLE, "TI");

        Hashtable options = new Hashtable();
        server = ServerTest.startServer(options);
        createDestination("topic", topicName);
        createDestination("queue", queueName);
        createDestination("topic", inboundTopicName);
        jndi = ServerTest.jndi(options);

        int adminPort = ServerTest.freePort();
        service = db.startService(home.getRoot(), adminPort, "-jdbc_driver", SyncManTestSupport.DRIVER,
            "-database_url", db.url, "-user", "\"syncman\"", "-password", "\"syncman\"",
            "-admin_port", String.valueOf(adminPort), "-no_capture", "-audit_tables", "-conflict_tables",
            "-jndiserver_host", "127.0.0.1", "-jndiserver_port", (String) options.get("jndi.port"),
            "-msgserver_host", "127.0.0.1", "-msgserver_port", (String) options.get("jms.port"));
    }

    @After
    public void stop() throws Exception {
        service.destroyForcibly().waitFor();
        server.shutdown();
        db.close();
    }

    /** As the designer creates them: read password for the unit, write password for capture. */
    private void createDestination(String kind, String name) {
        assertEquals("OK", server.getJMSService().doCommand("create " + kind + " " + name + " "
            + password("in" + name, name) + "," + password("out" + name, WRITE_SALT)).trim());
    }

    private static String password(String pass, String salt) {
        try {
            return SQLBuilder.makeMsgSvrPassword(pass, salt);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * A unit with one table (ID key, NAME, AMOUNT): in both directions (type 2) with its side
     * tables, or inbound only (type 1) without, as the designer installs it.
     */
    private void defineUnit(long unitId, int type, boolean master, String dest, long tableId, String table) throws Exception {
        db.execute("insert into REPLICATION_UNITS (UNIT_ID, UNIT_NAME, UNIT_TYPE, IS_MASTER, INBOUND_DEST_ID,"
            + " UNIT_INBOUND_DEST_PASS, UNIT_PROT) values (?, ?, ?, ?, ?, ?, 0)",
            unitId, "U" + unitId, type, master ? 1 : 0, dest, "in" + dest);
        boolean sideTables = (type == 2);
        db.execute("insert into REPLICATION_TABLES (UNIT_ID, TABLE_ID, TABLE_SCHEMA, TABLE_NAME, SHADOW_TABLE_NAME,"
            + " VERSION_TABLE_NAME, AUDIT_TABLE_NAME) values (?, ?, ?, ?, ?, ?, ?)",
            unitId, tableId, db.database, table, sideTables ? "_R_" + table : "",
            sideTables ? "_R_V_" + table : "", sideTables ? "_R_A_" + table : "");
        String columns = "insert into REPLICATION_TABLE_COLUMNS (UNIT_ID, TABLE_ID, COLUMN_ID, COLUMN_NAME, SQL_TYPE,"
            + " COL_PRECISION, SCALE, key_pos, column_group_id, column_group_versioned) values (?, ?, ?, ?, ?, 10, 2, ?, 0, 0)";
        db.execute(columns, unitId, tableId, 1, "ID", Types.INTEGER, 1);
        db.execute(columns, unitId, tableId, 2, "NAME", Types.VARCHAR, -1);
        db.execute(columns, unitId, tableId, 3, "AMOUNT", Types.DECIMAL, -1);

        String versions = "ROW_CREATOR DECIMAL(20), ROW_VERSION DECIMAL(20)";
        db.execute("create table " + table + " (ID INT PRIMARY KEY, NAME VARCHAR(50), AMOUNT DECIMAL(10,2))");
        if (!sideTables) {
            return;
        }
        db.execute("create table _R_V_" + table + " (_ID INT PRIMARY KEY, " + versions
            + ", LAST_UPDATER DECIMAL(20), COL_GROUP_VERSION DECIMAL(20))");
        db.execute("create table _R_A_" + table + " (_ID INT, LAST_UPDATER DECIMAL(20), AUDIT_TIME TIMESTAMP,"
            + " CONFLICT_TYPE INT, " + versions + ", REP_TYPE INT)");
        db.execute("create table _R_" + table + " (_ID INT, _NAME VARCHAR(50), _AMOUNT DECIMAL(10,2),"
            + " REP_TRANSID CHAR(6) BINARY, REP_COUNTER DECIMAL(20), REP_TYPE INT, REP_CHANGE VARBINARY(16), "
            + versions + ", COL_GROUP_VERSION DECIMAL(20), UPDATER_ID DECIMAL(20))");
    }

    /**
     * A row message as capture builds it: the values are the columns of the row selected (ID, NAME,
     * AMOUNT; null skips the column).
     */
    private RowSendMessage message(long unit, long table, int action, Object[] row, long rowVersion,
        long colGroupVersion) throws Exception {
        RowSendMessage msg = MessageFreeList.getRowSendMessage();
        msg.initSendMessage(unit, action, "T" + (++transaction), table);
        if (row != null) {
            try (PreparedStatement select = db.connection.prepareStatement("select ?, ?, ?")) {
                for (int i = 0; i < 3; i++) select.setObject(i + 1, row[i]);
                ResultSet result = select.executeQuery();
                result.next();
                int[] types = { Types.INTEGER, Types.VARCHAR, Types.DECIMAL };
                for (int i = 0; i < 3; i++) {
                    if (row[i] != null) msg.addColumn(i + 1, types[i], CaptureRows.of(result), i + 1, (byte) 1);
                }
            }
        }
        msg.setVersionEntries(CREATOR, rowVersion, CREATOR, colGroupVersion);
        return msg;
    }

    /**
     * Sends one transaction as capture does: to a client unit's topic one message (singleReceiver
     * -1: for all), to a master unit's queue its messages together in one JMS message.
     */
    private void deliver(boolean queue, String dest, long singleReceiver, RowSendMessage... msgs) throws Exception {
        Connection connection = ((ConnectionFactory) jndi.lookup(queue ? "jms.QueueConnectionFactory"
            : "jms.TopicConnectionFactory")).createConnection("", password("out" + dest, WRITE_SALT));
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageProducer producer = session.createProducer(
            (Destination) jndi.lookup((queue ? "jms.queue." : "jms.topic.") + dest));
        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        BytesMessage jmsMsg = session.createBytesMessage();
        msgs[msgs.length - 1].setIsLastInTransaction();
        if (queue) {
            msgs[0].initMultiJMSMessage(jmsMsg, msgs.length);
            for (int i = 1; i < msgs.length; i++) msgs[i].appendToJMSMessage(jmsMsg);
            if (msgs.length > 1) msgs[0].finishMultiJMSMessage(jmsMsg);
        } else {
            if (singleReceiver != -1) msgs[0].setSingleReceiver(singleReceiver);
            msgs[0].buildJMSMessage(jmsMsg);
        }
        producer.send(jmsMsg);
        for (int i = 0; i < msgs.length; i++) MessageFreeList.freeRowSendMessage(msgs[i]);
        connection.close();
    }

    private void publish(RowSendMessage msg, long singleReceiver) throws Exception {
        deliver(false, topicName, singleReceiver, msg);
    }

    private void send(RowSendMessage... msgs) throws Exception {
        deliver(true, queueName, -1, msgs);
    }

    /** A topic keeps messages only for subscriptions that exist: waits for the unit's. */
    private void awaitSubscription(String topic, long unit) throws Exception {
        for (int i = 0; i < 200 && server.getJMSService().doCommand("ls subscription topic " + topic)
            .indexOf(String.valueOf(unit)) < 0; i++) {
            Thread.sleep(100);
        }
    }

    /** Client unit (topic): insert, update, delete with version table and audit rows. */
    @Test
    public void clientUnitFromTopic() throws Exception {
        awaitSubscription(topicName, CLIENT_UNIT);
        publish(message(CLIENT_UNIT, CLIENT_TABLE, 0, new Object[] { 1, "a", "1.50" }, 1, 1), -1);
        assertEquals("a", db.await("select NAME from TC where ID = 1", "a"));
        assertEquals("1.50", db.queryString("select AMOUNT from TC where ID = 1"));
        assertEquals("1", db.queryString("select ROW_VERSION from _R_V_TC where _ID = 1"));

        // for another client only: the selector keeps it away
        publish(message(CLIENT_UNIT, CLIENT_TABLE, 0, new Object[] { 2, "x", null }, 1, 1), 999);
        publish(message(CLIENT_UNIT, CLIENT_TABLE, 1, new Object[] { 1, "b", null }, 1, 2), CLIENT_UNIT);
        assertEquals("b", db.await("select NAME from TC where ID = 1", "b"));
        assertEquals("2", db.queryString("select COL_GROUP_VERSION from _R_V_TC where _ID = 1"));

        publish(message(CLIENT_UNIT, CLIENT_TABLE, 2, new Object[] { 1, null, null }, 1, 2), -1);
        assertNull(db.await("select NAME from TC where ID = 1", null));
        assertNull(db.queryString("select ROW_VERSION from _R_V_TC where _ID = 1"));
        assertNull(db.queryString("select NAME from TC where ID = 2"));
        assertEquals("0,1,2", db.queryString("select group_concat(REP_TYPE order by REP_TYPE) from _R_A_TC"));
    }

    /**
     * Master unit (queue): insert; an update of an old row version is a conflict; an update out of
     * column-group order puts the row on the ignore list and asks for a refresh until "refresh
     * done"; then update and delete apply.
     */
    @Test
    public void masterUnitFromQueue() throws Exception {
        send(message(MASTER_UNIT, MASTER_TABLE, 0, new Object[] { 1, "a", "2.00" }, 1, 1));
        assertEquals("a", db.await("select NAME from TM where ID = 1", "a"));

        send(message(MASTER_UNIT, MASTER_TABLE, 1, new Object[] { 1, "old", null }, 99, 2));
        assertEquals("2", db.await("select CONFLICT_TYPE from _R_A_TM where CONFLICT_TYPE = 2", "2"));

        send(message(MASTER_UNIT, MASTER_TABLE, 1, new Object[] { 1, "early", null }, 1, 5));
        assertEquals("1", db.await("select REF_COUNT from REPLICATION_IGNORE_LIST where UNIT_ID = ?", "1", MASTER_UNIT));
        assertEquals("1", db.queryString("select count(*) from REPLICATION_TRANSACTION_LIST where TABLE_NAME = 'TM'"));
        assertEquals("a", db.queryString("select _NAME from _R_TM where REP_TYPE = 4"));

        send(message(MASTER_UNIT, MASTER_TABLE, 6, null, 1, 5));
        assertNull(db.await("select REF_COUNT from REPLICATION_IGNORE_LIST", null));

        send(message(MASTER_UNIT, MASTER_TABLE, 1, new Object[] { 1, "b", null }, 1, 2));
        assertEquals("b", db.await("select NAME from TM where ID = 1", "b"));
        assertEquals("2", db.queryString("select COL_GROUP_VERSION from _R_V_TM where _ID = 1"));

        send(message(MASTER_UNIT, MASTER_TABLE, 2, new Object[] { 1, null, null }, 1, 2));
        assertNull(db.await("select NAME from TM where ID = 1", null));

        // a transaction of two rows in one JMS message
        send(message(MASTER_UNIT, MASTER_TABLE, 0, new Object[] { 2, "c", null }, 1, 1),
            message(MASTER_UNIT, MASTER_TABLE, 0, new Object[] { 3, null, "3.25" }, 1, 1));
        assertEquals("3.25", db.await("select AMOUNT from TM where ID = 3", "3.25"));
        assertEquals("c", db.queryString("select NAME from TM where ID = 2"));
    }

    /** An inbound client unit has no version table: the refresh of the initial copy applies the rows alone. */
    @Test
    public void inboundUnitTakesRefresh() throws Exception {
        awaitSubscription(inboundTopicName, INBOUND_UNIT);
        deliver(false, inboundTopicName, -1, message(INBOUND_UNIT, INBOUND_TABLE, 5, new Object[] { 1, "a", "1.00" }, 1, 1));
        assertEquals("a", db.await("select NAME from TI where ID = 1", "a"));
    }
}
