package com.sap.sdb.msgServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sap.sdb.msgServer.config.CreateMsgServerTables;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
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
    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    /** A server on free ports with the persistent store on MinDB, and a queue connection to it. */
    private static Object[] start() throws Exception
    {
        int jndiPort = ServerTest.freePort();
        int jmsPort = ServerTest.freePort();
        Hashtable options = new Hashtable();
        options.put("jndi.port", String.valueOf(jndiPort));
        options.put("jms.port", String.valueOf(jmsPort));
        options.put("admin.port", String.valueOf(ServerTest.freePort()));
        options.put("persistent.url", "jdbc:MinDB://msghost");
        options.put("persistent.driver", "com.sap.sdb.minDB.DriverMinDB");
        options.put("persistent.user", "MSGUSER");
        options.put("persistent.password", "MSGPW");
        Server server = new Server(new ServerConfig(ServerTest.SAMPLE_CONFIG, options), options);
        server.start();
        Properties props = new Properties();
        try (InputStream in = MinDBPersistentStoreTest.class.getClassLoader().getResourceAsStream("jndi.properties"))
        {
            props.load(in);
        }
        props.put("jndi.port", String.valueOf(jndiPort));
        props.put("jms.port", String.valueOf(jmsPort));
        InitialContext jndi = new InitialContext(props);
        QueueConnection connection = ((QueueConnectionFactory) jndi.lookup("jms.QueueConnectionFactory")).createQueueConnection("", "");
        return new Object[] { server, jndi, connection };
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
        System.setProperty("mindb.dir", m_dir.getRoot().getPath());
        Class.forName("com.sap.sdb.minDB.DriverMinDB");
        new CreateMsgServerTables().createTables("com.sap.sdb.minDB.DriverMinDB", "jdbc:MinDB://msghost", "MSGUSER", "MSGPW", "MSGUSER");

        Object[] first = start();
        Server server = (Server) first[0];
        server.getJMSService().doCommand("create queue PERSISTENT_Q");
        QueueConnection connection = (QueueConnection) first[2];
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueSender sender = session.createSender((Queue) ((InitialContext) first[1]).lookup("jms.queue.PERSISTENT_Q"));
        sender.setDeliveryMode(DeliveryMode.PERSISTENT);
        send(session, sender, "one");
        send(session, sender, "two");
        connection.close();
        server.shutdown();

        Object[] second = start();
        connection = (QueueConnection) second[2];
        session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = (Queue) ((InitialContext) second[1]).lookup("jms.queue.PERSISTENT_Q");
        sender = session.createSender(queue);
        sender.setDeliveryMode(DeliveryMode.PERSISTENT);
        // the restarted server draws new ids from the database
        send(session, sender, "three");
        QueueReceiver receiver = session.createReceiver(queue);
        connection.start();
        assertEquals("one", ((BytesMessage) receiver.receive(5000)).readUTF());
        assertEquals("two", ((BytesMessage) receiver.receive(5000)).readUTF());
        assertEquals("three", ((BytesMessage) receiver.receive(5000)).readUTF());
        assertNull(receiver.receive(500));
        connection.close();
        ((Server) second[0]).shutdown();
    }
}
