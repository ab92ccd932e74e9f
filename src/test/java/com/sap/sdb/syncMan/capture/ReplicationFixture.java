package com.sap.sdb.syncMan.capture;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.ServerConfig;
import com.sap.sdb.msgServer.ServerTest;
import com.sap.sdb.msgServer.client.AdminConnection;
import com.sap.sdb.syncMan.SyncService;
import com.sap.sdb.syncMan.message.SyncManMessage;
import com.sap.sdb.syncMan.test.CreateExampleTables;
import com.sap.sdb.syncMan.util.ColumnDesc;
import com.sap.sdb.syncMan.util.CreateSyncManTables;
import com.sap.sdb.syncMan.util.SQLBuilder;

import java.io.File;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * A master and a client database on the MinDB stand-in, with the example tables, the SyncMan
 * tables and the tables CUSTOMER (columns CNO, NAME, CITY; 15 rows on the master) and RESERVATION
 * (RNO, CNO, TYPE; 10 rows) in a master unit and a client unit: the client sends to the
 * master's queue, the master publishes to its topic.
 */
class ReplicationFixture {
	static final String DRIVER = "com.sap.sdb.minDB.DriverMinDB";
	static final String MASTER_URL = "jdbc:mindb://master";
	static final String CLIENT_URL = "jdbc:mindb://client";
	static final String SYNC_USER = "DBSERVICE";
	static final String SYNC_PASSWORD = "SECRET";
	static final String SCHEMA = "SYNCHRONIZATIONSERVICE";
	static final String MASTER_UNIT = "MASTER";
	static final long MASTER_UNIT_ID = 1;
	static final long CLIENT_UNIT_ID = 2;
	static final long TABLE_ID = 10;
	// the message server keeps its destinations for the life of the JVM: each fixture has its own
	private static int s_fixtureCount = 0;
	static String QUEUE;
	static String TOPIC;
	static final String READ_PASS = "read";
	static final String WRITE_PASS = "write";

	static Server s_server;
	static int s_jndiPort;
	static int s_jmsPort;

	/**
	 * Starts the message server from its sample configuration with the fixture's queue and topic,
	 * their read and write passwords made as the design makes them.
	 */
	static void startMessageServer() throws Exception {
		s_jndiPort = ServerTest.freePort();
		s_jmsPort = ServerTest.freePort();
		int adminPort = ServerTest.freePort();
		Hashtable options = new Hashtable();
		options.put("jndi.port", String.valueOf(s_jndiPort));
		options.put("jms.port", String.valueOf(s_jmsPort));
		options.put("admin.port", String.valueOf(adminPort));
		s_server = new Server(new ServerConfig("src/main/resources/com/sap/sdb/msgServer/msgServer.xml", options), options);
		s_server.start();
		AdminConnection admin = new AdminConnection();
		admin.connectToAdminService(false, "127.0.0.1", adminPort);
		String write = SQLBuilder.makeMsgSvrPassword(WRITE_PASS, "com.sap.sdb.syncMan.util.0CAFFE");
		String[] commands = {"password MSGADMIN",
			"create queue " + QUEUE + " " + SQLBuilder.makeMsgSvrPassword(READ_PASS, QUEUE) + "," + write,
			"create topic " + TOPIC + " " + SQLBuilder.makeMsgSvrPassword(READ_PASS, TOPIC) + "," + write};
		for (int i = 0; i < commands.length; i++) {
			admin.sendMessage(commands[i]);
			String answer = admin.receivedMessage();
			if (!answer.startsWith("OK")) throw new Exception(commands[i] + ": " + answer);
		}
		admin.close();
	}

	static void stopMessageServer() {
		if (s_server != null) s_server.shutdown();
		s_server = null;
	}

	static Properties jndiProperties() {
		Properties props = new Properties();
		props.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sap.sdb.msgServer.jndi.JndiFactory");
		props.setProperty("jndi.host", "127.0.0.1");
		props.setProperty("jndi.port", String.valueOf(s_jndiPort));
		props.setProperty("jms.host", "127.0.0.1");
		props.setProperty("jms.port", String.valueOf(s_jmsPort));
		return props;
	}

	/**
	 * Runs a sync service round on one database until it has been idle for two seconds.
	 */
	static void runSyncService(String url, String[] moreArgs) throws Exception {
		String[] args = {"-jdbc_driver", DRIVER, "-database_url", url, "-user", SYNC_USER, "-password", SYNC_PASSWORD,
			"-jndiserver_port", String.valueOf(s_jndiPort), "-msgserver_port", String.valueOf(s_jmsPort),
			"-admin_port", String.valueOf(ServerTest.freePort()), "-exit_timeout", "2", "-no_network_failover"};
		String[] all = new String[args.length + moreArgs.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(moreArgs, 0, all, args.length, moreArgs.length);
		SyncService.main(all);
	}

	/**
	 * Subscribes durably to the topic as the client's consumption does, so that what the master
	 * publishes is kept for it.
	 */
	static void subscribe(String subscription) throws Exception {
		TopicConnection con = topicConnection(SQLBuilder.makeMsgSvrPassword(READ_PASS, TOPIC));
		TopicSession session = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createDurableSubscriber((Topic)new InitialContext(jndiProperties()).lookup("jms.topic." + TOPIC),
			subscription, SyncManMessage.createMessageSelectorString(CLIENT_UNIT_ID), false).close();
		con.close();
	}

	private static TopicConnection topicConnection(String password) throws Exception {
		TopicConnectionFactory factory = (TopicConnectionFactory)new InitialContext(jndiProperties())
			.lookup("jms.TopicConnectionFactory");
		return factory.createTopicConnection("", password);
	}

	/**
	 * Receives, through a listener as the consumption does, what waits for a durable subscription
	 * of the topic, or in the queue.
	 *
	 * @return the number of row messages in the JMS messages, one count per JMS message
	 */
	static Vector receive(String subscription) throws Exception {
		Connection con;
		MessageConsumer consumer;
		InitialContext jndi = new InitialContext(jndiProperties());
		if (subscription == null) {
			QueueConnectionFactory factory = (QueueConnectionFactory)jndi.lookup("jms.QueueConnectionFactory");
			QueueConnection queueCon = factory.createQueueConnection("", SQLBuilder.makeMsgSvrPassword(READ_PASS, QUEUE));
			consumer = queueCon.createQueueSession(false, Session.AUTO_ACKNOWLEDGE)
				.createReceiver((Queue)jndi.lookup("jms.queue." + QUEUE));
			con = queueCon;
		} else {
			TopicConnection topicCon = topicConnection(SQLBuilder.makeMsgSvrPassword(READ_PASS, TOPIC));
			consumer = topicCon.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createDurableSubscriber(
				(Topic)jndi.lookup("jms.topic." + TOPIC), subscription,
				SyncManMessage.createMessageSelectorString(CLIENT_UNIT_ID), false);
			con = topicCon;
		}
		final Vector rowCounts = new Vector();
		consumer.setMessageListener(new MessageListener() {
			public void onMessage(Message msg) {
				int rows = 0;
				try {
					for (SyncManMessage row = SyncManMessage.createFromJMSMessage(msg); row != null;
							row = row.getNextReceivedMsg()) {
						rows++;
					}
				} catch (JMSException ex) {
					rows = -1;
				}
				rowCounts.add(new Integer(rows));
			}
		});
		con.start();
		int received;
		do {
			received = rowCounts.size();
			Thread.sleep(2000);
		} while (rowCounts.size() > received);
		con.close();
		return rowCounts;
	}

	static void createDatabases(File dir) throws Exception {
		s_fixtureCount++;
		QUEUE = "Q" + s_fixtureCount;
		TOPIC = "T" + s_fixtureCount;
		System.setProperty("mindb.dir", dir.getPath());
		CreateExampleTables.main(new String[] {"-masterDriver", DRIVER, "-clientDriver", DRIVER,
			"-masterURL", MASTER_URL, "-clientURL", CLIENT_URL});
		if (!SQLBuilder.isCreated()) SQLBuilder.createInstance(null);
		install(MASTER_URL, "USER_MASTER", true);
		execute(CLIENT_URL, "USER1_CLIENT", "CLIENT", new String[] {
			"CREATE TABLE RESERVATION (RNO INTEGER NOT NULL, CNO INTEGER, TYPE CHAR (10), PRIMARY KEY (RNO))"});
		install(CLIENT_URL, "USER1_CLIENT", false);
	}

	static java.sql.Connection connect(String url) throws SQLException {
		java.sql.Connection con = DriverManager.getConnection(url, SYNC_USER, SYNC_PASSWORD);
		con.setAutoCommit(false);
		return con;
	}

	static int count(String url, String sql) throws SQLException {
		java.sql.Connection con = connect(url);
		try {
			ResultSet result = con.createStatement().executeQuery(sql);
			result.next();
			return result.getInt(1);
		} finally {
			con.close();
		}
	}

	/**
	 * Runs the statements in one transaction, as the user given.
	 */
	static void execute(String url, String user, String password, String[] sql) throws SQLException {
		java.sql.Connection con = DriverManager.getConnection(url, user, password);
		con.setAutoCommit(false);
		try {
			for (int i = 0; i < sql.length; i++) con.createStatement().executeUpdate(sql[i]);
			con.commit();
		} finally {
			con.close();
		}
	}

	static void execute(String url, String sql) throws SQLException {
		execute(url, SYNC_USER, SYNC_PASSWORD, new String[] {sql});
	}

	private static void insert(java.sql.Connection con, String table, Object[] values) throws SQLException {
		String marks = "?";
		for (int i = 1; i < values.length; i++) marks += ", ?";
		PreparedStatement stmt = con.prepareStatement("INSERT INTO " + SCHEMA + "." + table + " VALUES (" + marks + ")");
		for (int i = 0; i < values.length; i++) stmt.setObject(i + 1, values[i]);
		stmt.executeUpdate();
		stmt.close();
	}

	/**
	 * Both units are in and out (type 2); the master counts one installed client.
	 */
	private static void install(String url, String owner, boolean isMaster) throws Exception {
		java.sql.Connection con = connect(url);
		new CreateSyncManTables(con, DRIVER, SCHEMA, true, false, true);
		long unitID = isMaster ? MASTER_UNIT_ID : CLIENT_UNIT_ID;
		insert(con, "REPLICATION_UNITS", new Object[] {unitID, isMaster ? MASTER_UNIT : "CLIENT", 2, isMaster ? 1 : 0,
			isMaster ? QUEUE : TOPIC, READ_PASS, isMaster ? TOPIC : QUEUE, WRITE_PASS, 1, 1});
		con.commit();
		installTable(con, owner, unitID, isMaster, TABLE_ID, "CUSTOMER", new String[] {"CNO", "NAME", "CITY"}, 1);
		installTable(con, owner, unitID, isMaster, TABLE_ID + 10, "RESERVATION", new String[] {"RNO", "CNO", "TYPE"}, 2);
		con.close();
	}

	/**
	 * The first column is the key; the columns before intColumns are INTEGER, those after CHAR.
	 */
	private static void installTable(java.sql.Connection con, String owner, long unitID, boolean isMaster, long tableID,
			String table, String[] names, int intColumns) throws Exception {
		insert(con, "REPLICATION_TABLES", new Object[] {unitID, tableID, owner, table, "_R_" + tableID, "_R_V_" + tableID,
			"_R_A_" + tableID});
		Vector columns = new Vector();
		for (int i = 0; i < names.length; i++) {
			int sqlType = (i < intColumns) ? Types.INTEGER : Types.CHAR;
			int keyPos = (i == 0) ? 1 : -1;
			long columnID = tableID + 1 + i;
			insert(con, "REPLICATION_TABLE_COLUMNS", new Object[] {unitID, tableID, columnID, names[i], sqlType, 20, 0,
				keyPos, -1, 0});
			columns.add(new ColumnDesc(names[i], columnID, -1, sqlType, (i < intColumns) ? "INTEGER" : "CHAR", 20, 0, i + 1,
				keyPos, false, 0, null, null));
		}
		con.commit();
		try {
			SQLBuilder.markMinDBTableForRep(con, SYNC_USER, SCHEMA, owner, table, columns, unitID, isMaster,
				"_R_" + tableID, "_R_V_" + tableID, "_R_A_" + tableID);
		} catch (SQLException ex) {
			// a MinDB master gets the tables, but no triggers
			if (!isMaster) throw ex;
		}
		con.commit();
	}

}
