package com.sap.sdb.msgServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.sdb.msgServer.agents.JmsOutputManager;
import com.sap.sdb.msgServer.client.AdminConnection;
import com.sap.sdb.msgServer.util.ClientEndTransNotification;
import com.sap.sdb.msgServer.util.ConnectionTransfer;
import com.sap.sdb.msgServer.util.ListDestAdminNotification;
import com.sap.sdb.msgServer.util.Notification;
import com.sap.sdb.msgServer.util.OkNotification;
import com.sap.sdb.msgServer.util.PingNotification;
import com.sap.sdb.msgServer.util.ReceiveStream;
import com.sap.sdb.msgServer.util.StreamString;
import com.sap.sdb.msgServer.util.VectorNotification;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The message server started from its sample configuration on free loopback ports.
 */
public class ServerTest {

	static final String SAMPLE_CONFIG = "src/main/resources/com/sap/sdb/msgServer/msgServer.xml";

	Server server;
	int jndiPort, jmsPort, adminPort;

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Before
	public void start() throws Exception {
		jndiPort = freePort();
		jmsPort = freePort();
		adminPort = freePort();
		Hashtable options = new Hashtable();
		options.put("jndi.port", String.valueOf(jndiPort));
		options.put("jms.port", String.valueOf(jmsPort));
		options.put("admin.port", String.valueOf(adminPort));
		options.put("ping.timeout", "500");
		server = new Server(new ServerConfig(SAMPLE_CONFIG, options), options);
		server.start();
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

	static String send(AdminConnection admin, String command) throws IOException {
		admin.sendMessage(command);
		return admin.receivedMessage();
	}

	@Test
	public void adminSession() throws Exception {
		AdminConnection admin = admin();
		assertEquals("7.6", send(admin, "version").trim());
		assertEquals("PASSWORD REQUIRED\n", send(admin, "status"));
		assertEquals("INVALID PASSWORD\n", send(admin, "password wrongpassword"));
		assertEquals("OK\n", send(admin, "password msgadmin"));
		String status = send(admin, "status");
		assertTrue(status, status.contains("SERVICE com.sap.sdb.msgServer.service.JmsService ON PORT " + jmsPort + "\n"));
		assertTrue(send(admin, "help").contains("sendordercount QUEUE|TOPIC <name>"));

		assertEquals("OK\n", send(admin, "create queue ADM_Q1 readpass1,writepass1"));
		assertEquals("OK\n", send(admin, "create topic ADM_T1 readpass1,writepass1"));
		assertTrue(send(admin, "create queue ADM_Q1").contains("DestinationAlreadyExistsException"));
		assertEquals("Vector:ADM_Q1\r\n\n", send(admin, "ls queues ADM_%"));
		assertEquals("Vector:ADM_T1\r\n\n", send(admin, "ls topics ADM_%"));
		String counts = send(admin, "sendordercount QUEUE ADM_Q1");
		assertTrue(counts, counts.startsWith("Vector:") && counts.contains("Transient messages to be delivered: 0\r\n"));
		assertEquals("OK\n", send(admin, "drop queue ADM_Q1"));
		assertEquals("Vector:\n", send(admin, "ls queues ADM_%"));

		admin.sendMessage("shutdown");
		assertNull(admin.receivedMessage());
		admin.close();
	}

	/** a client connection on the JMS port, speaking notifications */
	class JmsClient {
		Socket socket = new Socket("127.0.0.1", jmsPort);
		ConnectionTransfer transfer = new ConnectionTransfer(socket, "", "");
		ReceiveStream in = new ReceiveStream(socket.getInputStream());
		StreamString clientID = new StreamString(transfer.getClientID());

		JmsClient() throws IOException {
			socket.setSoTimeout(5000);
		}

		Notification request(Notification notification) throws IOException {
			notification.setClientSessionAddress(clientID, "session1");
			notification.sendToServer(transfer.getClientSendStream());
			return Notification.getFromServer(in);
		}
	}

	@Test
	public void listDestinationsOverTheJmsConnection() throws Exception {
		AdminConnection admin = admin();
		send(admin, "password msgadmin");
		send(admin, "create topic LIST_T1");
		Notification answer = new JmsClient().request(
			new ListDestAdminNotification(ListDestAdminNotification.LIST_DESTINATION, false, "LIST_%"));
		assertEquals("Vector:LIST_T1\r\n", answer.toString());
		assertEquals(1, ((VectorNotification) answer).getVector().size());
	}

	@Test
	public void rollbackWithoutPersistentPollerIsAnswered() throws Exception {
		ClientEndTransNotification rollback = new ClientEndTransNotification(1);
		rollback.setType(0);
		assertTrue(new JmsClient().request(rollback) instanceof OkNotification);
	}

	@Test
	public void unusableChannelIsClosed() throws Exception {
		JmsClient client = new JmsClient();
		Thread.sleep(300);  // the server registers the channel
		assertTrue(JmsOutputManager.PingAndDestroyChannelIfUnusable(client.clientID));
		assertTrue(Notification.getFromServer(client.in) instanceof PingNotification);
		assertEquals(-1, client.in.read());
	}
}
