/*
 * Runs the message server twice against one MinDB database directory, a JUnit temporary folder
 * named through the mindb.dir system property, to check what survives a restart. start builds the
 * message server tables through CreateMsgServerTables, points the persistent.* options at that
 * database and starts a server on new free ports through ServerTest.startServer. One test sends
 * persistent queue messages, restarts the server and expects the old and new messages in send
 * order. The other leaves an inactive durable subscription behind, with consumer logging on, and
 * expects the restarted server to list it.
 */
package com.sap.sdb.msgServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.sdb.msgServer.config.CreateMsgServerTables;
import com.sap.sdb.msgServer.database.ConsumerList;

import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.InitialContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The message server with its persistent store on MinDB (the H2 stand-in in stubs/): the tables
 * from CreateMsgServerTables, persistent messages through SqlCmd's statements.
 */
public class MinDBPersistentStoreTest
{
    /**
     * JUnit creates this folder before each test and deletes it afterwards. Both tests put its
     * path into mindb.dir before their first start.
     */
    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    /**
     * A server on free ports (put into options) with its persistent store on MinDB, the tables
     * made (again) by CreateMsgServerTables from its start first.
     */
    public static Server start(Hashtable options) throws Exception
    {
        // Runs on every call, including the restart, with the same URL, user and schema that the
        // server receives below. The persistence test expects its messages to outlive this second
        // run, so the test relies on this step keeping existing rows.
        CreateMsgServerTables.main(new String[] {"-driver", "com.sap.sdb.minDB.DriverMinDB", "-url", "jdbc:MinDB://msghost",
            "-user", "MSGUSER", "-password", "MSGPW", "-schema", "MSGUSER"});
        // The persistent.* entries send the server's persistent store to that same database.
        // startServer then adds the ports to the same map, so one map carries everything
        // ServerTest.jndi needs.
        options.put("persistent.url", "jdbc:MinDB://msghost");
        options.put("persistent.driver", "com.sap.sdb.minDB.DriverMinDB");
        options.put("persistent.user", "MSGUSER");
        options.put("persistent.password", "MSGPW");
        return ServerTest.startServer(options);
    }

    private static QueueSession session(InitialContext jndi) throws Exception
    {
        // Connects with an empty user and password. The connection is started so that receivers
        // made on this session get messages.
        QueueConnection connection = ((QueueConnectionFactory) jndi.lookup("jms.QueueConnectionFactory")).createQueueConnection("", "");
        connection.start();
        return connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    private static void send(QueueSession session, QueueSender sender, String text) throws Exception
    {
        BytesMessage message = session.createBytesMessage();
        message.writeUTF(text);
        sender.send(message);
    }

    @Test
    public void persistentMessagesOutliveTheServer() throws Exception
    {
        // Set before the first start, so table creation and both server runs share one database
        // directory.
        System.setProperty("mindb.dir", m_dir.getRoot().getPath());
        Hashtable options = new Hashtable();
        Server server = start(options);
        // Creates the queue through the JMS service's command interface directly, with no admin
        // login.
        server.getJMSService().doCommand("create queue PERSISTENT_Q");
        InitialContext jndi = ServerTest.jndi(options);
        QueueSession session = session(jndi);
        QueueSender sender = session.createSender((Queue) jndi.lookup("jms.queue.PERSISTENT_Q"));
        // Only persistent-mode messages are expected to outlive the shutdown below.
        sender.setDeliveryMode(DeliveryMode.PERSISTENT);
        send(session, sender, "one");
        send(session, sender, "two");
        session.close();
        server.shutdown();

        // Called again with the same map: the database entries stay, the three ports are
        // overwritten with new free ones, and the next line rebuilds the JNDI context from them.
        server = start(options);
        jndi = ServerTest.jndi(options);
        session = session(jndi);
        // The queue is looked up without being created again, so the restarted server must know it
        // from the store.
        Queue queue = (Queue) jndi.lookup("jms.queue.PERSISTENT_Q");
        sender = session.createSender(queue);
        sender.setDeliveryMode(DeliveryMode.PERSISTENT);
        // the restarted server draws new ids from the database
        send(session, sender, "three");
        QueueReceiver receiver = session.createReceiver(queue);
        assertEquals("one", ((BytesMessage) receiver.receive(5000)).readUTF());
        assertEquals("two", ((BytesMessage) receiver.receive(5000)).readUTF());
        assertEquals("three", ((BytesMessage) receiver.receive(5000)).readUTF());
        // The short wait shows that nothing else was stored, for example no second copy of "one"
        // or "two".
        assertNull(receiver.receive(500));
        session.close();
        server.shutdown();
    }

    @Test
    public void durableSubscriptionRecoveredWithConsumerLogging() throws Exception
    {
        System.setProperty("mindb.dir", m_dir.getRoot().getPath());
        Hashtable options = new Hashtable();
        Server server = start(options);
        server.getJMSService().doCommand("create topic RECOVERED_T");
        InitialContext jndi = ServerTest.jndi(options);
        TopicConnection connection = ((TopicConnectionFactory) jndi.lookup("jms.TopicConnectionFactory")).createTopicConnection("", "");
        // The subscriber is closed at once and its connection closed next, which leaves the
        // durable subscription named kept registered but inactive. The connection is never started
        // because nothing is received.
        connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE)
            .createDurableSubscriber((Topic) jndi.lookup("jms.topic.RECOVERED_T"), "kept").close();
        connection.close();
        // Consumer logging is switched on before shutdown so that the recovery during the next
        // start runs with it.
        server.getJMSService().doCommand("set verbose Consumer 1");
        server.shutdown();
        try
        {
            // the restart recovers the inactive subscription, which has no client address
            server = start(options);
            // The listing text is expected to name the subscription as Subscriptionkept followed
            // by a comma.
            assertTrue(server.getJMSService().doCommand("ls subscription topic RECOVERED_T").contains("Subscriptionkept,"));
            server.getJMSService().doCommand("set verbose Consumer 0");
            server.shutdown();
        }
        finally
        {
            // Resets the static logging flag directly, so a failed restart does not leave it on
            // for later tests in the same JVM.
            ConsumerList.setVerbose(false);
        }
    }
}
