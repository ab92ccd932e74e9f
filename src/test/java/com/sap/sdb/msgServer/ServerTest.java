/*
 * Starts a message server from the sample XML configuration on free loopback ports before each
 * test and shuts it down afterwards. Other test classes reuse startServer and jndi. Tests reach
 * the server in three ways: the admin port through AdminConnection's line commands, the JMS port
 * with raw notifications through the inner JmsClient, and the JMS API through a JNDI context built
 * from jndi.properties plus the chosen ports. Some checks use the server's JMS command interface
 * directly. The options map is the shared state: startServer writes the ports into it, and jndi
 * and the port fields read them back.
 */
package com.sap.sdb.msgServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.sdb.msgServer.agents.JmsOutputManager;
import com.sap.sdb.msgServer.agents.SocketListener;
import com.sap.sdb.msgServer.client.AdminConnection;
import com.sap.sdb.msgServer.util.ClientEndTransNotification;
import com.sap.sdb.msgServer.util.ConnectionTransfer;
import com.sap.sdb.msgServer.util.ListDestAdminNotification;
import com.sap.sdb.msgServer.util.Notification;
import com.sap.sdb.msgServer.util.OkNotification;
import com.sap.sdb.msgServer.util.PingNotification;
import com.sap.sdb.msgServer.util.ReceiveStream;
import com.sap.sdb.msgServer.util.StreamString;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The message server started from its sample configuration on free loopback ports.
 */
public class ServerTest {

	/**
	 * A path relative to the working directory, so these tests must run from the project root.
	 */
	static final String SAMPLE_CONFIG = "src/main/resources/com/sap/sdb/msgServer/msgServer.xml";

	Server server;
	/**
	 * Passed to both the configuration and the server. It holds ping.timeout and, once start has
	 * run, the three ports as strings.
	 */
	Hashtable options = new Hashtable();
	int jmsPort, adminPort;

	/**
	 * The OS picks an unused port. The socket is closed before returning, so another process may
	 * take the port before it is used.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A server from the sample configuration on free ports, which it puts into options. */
	public static Server startServer(Hashtable options) throws Exception {
		// the three sockets are open at once, so the ports differ
		try (ServerSocket jndi = new ServerSocket(0); ServerSocket jms = new ServerSocket(0);
				ServerSocket admin = new ServerSocket(0)) {
			// Ports are stored as strings; start reads them back with a String cast and parseInt.
			options.put("jndi.port", String.valueOf(jndi.getLocalPort()));
			options.put("jms.port", String.valueOf(jms.getLocalPort()));
			options.put("admin.port", String.valueOf(admin.getLocalPort()));
		}
		// The three probe sockets are closed by now, so the server can bind those ports. The same
		// options map goes both into ServerConfig and to Server.
		Server server = new Server(new ServerConfig(SAMPLE_CONFIG, options), options);
		try {
			server.start();
		} catch (Exception ex) {
			// a port taken in the meantime fails this test only, not the next ones too
			server.shutdown();
			throw ex;
		}
		return server;
	}

	/** A client context from the client's jndi.properties, pointed at the ports in options. */
	public static InitialContext jndi(Hashtable options) throws Exception {
		Properties props = new Properties();
		try (InputStream in = ServerTest.class.getClassLoader().getResourceAsStream("jndi.properties")) {
			props.load(in);
		}
		// Only the JNDI and JMS ports are replaced; every other client setting stays as the file
		// gives it.
		props.put("jndi.port", options.get("jndi.port"));
		props.put("jms.port", options.get("jms.port"));
		return new InitialContext(props);
	}

	@Before
	public void start() throws Exception {
		// Set before startServer so the server is built with this value.
		options.put("ping.timeout", "500");
		server = startServer(options);
		jmsPort = Integer.parseInt((String) options.get("jms.port"));
		adminPort = Integer.parseInt((String) options.get("admin.port"));
	}

	@After
	public void stop() {
		server.shutdown();
	}

	AdminConnection admin() throws IOException {
		AdminConnection admin = new AdminConnection();
		admin.connectToAdminService(false, "127.0.0.1", adminPort);
		return admin;
	}

	/**
	 * One command, one reply: returns only after the server's answer to this command has been
	 * read.
	 */
	static String send(AdminConnection admin, String command) throws IOException {
		admin.sendMessage(command);
		return admin.receivedMessage();
	}

	@Test
	public void adminSession() throws Exception {
		AdminConnection admin = admin();
		// version is answered before any login, while status is refused until a correct password
		// has been sent.
		assertEquals("7.6", send(admin, "version").trim());
		assertEquals("PASSWORD REQUIRED\n", send(admin, "status"));
		assertEquals("INVALID PASSWORD\n", send(admin, "password wrongpassword"));
		assertEquals("OK\n", send(admin, "password MSGADMIN"));
		String status = send(admin, "status");
		assertTrue(status, status.contains("SERVICE com.sap.sdb.msgServer.service.JmsService ON PORT " + jmsPort + "\n"));
		assertTrue(send(admin, "help").contains("sendordercount QUEUE|TOPIC <name>"));

		assertEquals("OK\n", send(admin, "create queue ADM_Q1 readpass1,writepass1"));
		assertEquals("OK\n", send(admin, "create topic ADM_T1 readpass1,writepass1"));
		// Creating an existing name returns the exception's text instead of OK.
		assertTrue(send(admin, "create queue ADM_Q1").contains("DestinationAlreadyExistsException"));
		// The ADM_% pattern matches only this test's names. The reply is "Vector:", then each name
		// ending in CRLF, then a final newline.
		assertEquals("Vector:ADM_Q1\r\n\n", send(admin, "ls queues ADM_%"));
		assertEquals("Vector:ADM_T1\r\n\n", send(admin, "ls topics ADM_%"));
		String counts = send(admin, "sendordercount QUEUE ADM_Q1");
		assertTrue(counts, counts.startsWith("Vector:") && counts.contains("Transient messages to be delivered: 0\r\n"));
		assertEquals("OK\n", send(admin, "drop queue ADM_Q1"));
		// After the drop only the prefix and the final newline remain.
		assertEquals("Vector:\n", send(admin, "ls queues ADM_%"));

		// After shutdown no reply arrives, so receivedMessage gives null. The @After shutdown then
		// runs on a server that is already stopped.
		admin.sendMessage("shutdown");
		assertNull(admin.receivedMessage());
		admin.close();
	}

	/** a client connection on the JMS port, speaking notifications */
	class JmsClient {
		/**
		 * Field initializers run before the constructor body, so the socket connects and the
		 * transfer is built on creation. jmsPort is read from the enclosing test, so a JmsClient
		 * can exist only after start.
		 */
		Socket socket = new Socket("127.0.0.1", jmsPort);
		ConnectionTransfer transfer = new ConnectionTransfer(socket, "", "");
		ReceiveStream in = new ReceiveStream(socket.getInputStream());
		StreamString clientID = new StreamString(transfer.getClientID());

		JmsClient() throws IOException {
			// A five-second read timeout makes a missing answer fail the test instead of hanging
			// it.
			socket.setSoTimeout(5000);
		}

		Notification request(Notification notification) throws IOException {
			// Each request is addressed to a fixed session name under this client's id.
			notification.setClientSessionAddress(clientID, "session1");
			notification.sendToServer(transfer.getClientSendStream());
			// The next notification read from the stream is taken as the answer.
			return Notification.getFromServer(in);
		}
	}

	@Test
	public void listDestinationsOverTheJmsConnection() throws Exception {
		AdminConnection admin = admin();
		send(admin, "password MSGADMIN");
		send(admin, "create topic LIST_T1");
		Notification answer = new JmsClient().request(
			new ListDestAdminNotification(ListDestAdminNotification.LIST_DESTINATION, false, "LIST_%"));
		// Over the JMS port the listing has no final newline, unlike the admin reply.
		assertEquals("Vector:LIST_T1\r\n", answer.toString());
	}

	@Test
	public void rollbackWithoutPersistentPollerIsAnswered() throws Exception {
		// A rollback on a connection where nothing was begun must still be answered with OK.
		ClientEndTransNotification rollback = new ClientEndTransNotification(1);
		rollback.setType(ClientEndTransNotification.ROLLBACK);
		assertTrue(new JmsClient().request(rollback) instanceof OkNotification);
	}

	@Test
	public void listenerStoppedBeforeItRunsEnds() throws Exception {
		// pleaseStop is called before start, so the thread must end by itself within the
		// two-second join.
		SocketListener listener = new SocketListener(new ThreadGroup("listen"), freePort(), null, null, false);
		listener.pleaseStop();
		listener.start();
		listener.join(2000);
		try {
			assertFalse(listener.isAlive());
		} finally {
			listener.pleaseStop();
		}
	}

	@Test
	public void unusableChannelIsClosed() throws Exception {
		JmsClient client = new JmsClient();
		// Gives the server time to register the new channel before it is pinged.
		Thread.sleep(300);  // the server registers the channel
		// The client never reads or answers, and the call is expected to return true. The ping it
		// sent is still on the stream, followed by end of stream once the server has closed the
		// socket.
		assertTrue(JmsOutputManager.PingAndDestroyChannelIfUnusable(client.clientID));
		assertTrue(Notification.getFromServer(client.in) instanceof PingNotification);
		assertEquals(-1, client.in.read());
	}

	@Test
	public void destinationCreatedOverAdminIsFoundByJndi() throws Exception {
		AdminConnection admin = admin();
		send(admin, "password MSGADMIN");
		send(admin, "create queue JNDI_Q1 readpass1,writepass1");
		assertEquals("JNDI_Q1", ((Queue) jndi(options).lookup("jms.queue.JNDI_Q1")).getQueueName());
		send(admin, "drop queue JNDI_Q1");
		try {
			jndi(options).lookup("jms.queue.JNDI_Q1");
			// Reaching this line means the lookup still succeeded after the drop.
			assertTrue("dropped queue still bound", false);
		} catch (NameNotFoundException ex) {
			// unbound by the drop
		}
	}

	@Test
	public void droppedQueueLeavesNoSendOrders() throws Exception {
		InitialContext jndi = jndi(options);
		// The connection is never started because this test only sends.
		server.getJMSService().doCommand("create queue DROP_Q1");
		QueueSession session = ((QueueConnectionFactory) jndi.lookup("jms.QueueConnectionFactory"))
			.createQueueConnection("", "").createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createSender((Queue) jndi.lookup("jms.queue.DROP_Q1"))
			.send(session.createBytesMessage(), DeliveryMode.NON_PERSISTENT, 4, 0);
		// With no receiver, the one message leaves one pending send order in the status output.
		assertTrue(server.getJMSService().doCommand("status").contains("orders      = 1/"));
		server.getJMSService().doCommand("drop queue DROP_Q1");
		String status = server.getJMSService().doCommand("status");
		// Dropping the queue must remove its undelivered order too.
		assertTrue(status, status.contains("orders      = 0/"));
	}

	TopicSession topicSession(InitialContext jndi) throws Exception {
		TopicConnection connection = ((TopicConnectionFactory) jndi.lookup("jms.TopicConnectionFactory"))
			.createTopicConnection("", "");
		// Started, so message listeners set on subscribers of this session get messages.
		connection.start();
		return connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	Topic createTopic(InitialContext jndi, String name) throws Exception {
		// Created through the command interface, then found under the JNDI name the server binds
		// for it.
		server.getJMSService().doCommand("create topic " + name);
		return (Topic) jndi.lookup("jms.topic." + name);
	}

	static void publish(TopicSession session, Topic topic, String text) throws Exception {
		BytesMessage message = session.createBytesMessage();
		message.writeUTF(text);
		session.createPublisher(topic).publish(message, javax.jms.DeliveryMode.NON_PERSISTENT, 4, 0);
	}

	@Test
	public void noLocalSubscriberGetsOnlyOthersMessages() throws Exception {
		InitialContext jndi = jndi(options);
		Topic topic = createTopic(jndi, "NOLOCAL_T1");
		TopicSession own = topicSession(jndi);
		final ArrayBlockingQueue received = new ArrayBlockingQueue(10);
		// The third argument, noLocal true, keeps messages published on this subscriber's own
		// connection away from it.
		own.createSubscriber(topic, null, true).setMessageListener(new javax.jms.MessageListener() {
			public void onMessage(Message message) {
				try {
					received.add(((BytesMessage) message).readUTF());
				} catch (Exception ex) {
					received.add(ex.toString());
				}
			}
		});
		publish(own, topic, "own");
		// A session on a second connection publishes "other". If "own" had been delivered, it
		// would be polled first and the assertion would fail.
		publish(topicSession(jndi), topic, "other");
		assertEquals("other", received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void durableSubscriptionWithoutSelectorRegistersAgain() throws Exception {
		InitialContext jndi = jndi(options);
		Topic topic = createTopic(jndi, "DURABLE_T1");
		TopicSession session = topicSession(jndi);
		session.createDurableSubscriber(topic, "plain", null, false).close();
		// A second creation with the same name and no selector must succeed instead of failing,
		// and the subscription must still be listed.
		session.createDurableSubscriber(topic, "plain", null, false).close();
		assertTrue(server.getJMSService().doCommand("ls subscription topic DURABLE_T1").contains("Subscriptionplain,"));
	}
}
