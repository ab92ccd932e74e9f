/*
 * Exercises the JMS client library end to end. Each test gets a fresh server, its own queue and
 * topic, and a JNDI context. Every connection a test opens is tracked so that stop can close it
 * before the server shuts down. Most messages carry one UTF string, written and read by the two
 * text helpers. Asynchronous delivery is observed through Collector, which tests poll until the
 * expected count arrives. The tests cover durable and non-durable topic subscribers with
 * selectors, queue receive timeouts, passworded queues, map and bytes bodies, transactions,
 * browsers, temporary destinations and the exception listener.
 */
package com.sap.sdb.msgServer.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.ServerTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The client library against a message server started from its sample configuration on free
 * loopback ports, reached as syncMan reaches it: jndi.properties, InitialContext, the factories
 * and destinations looked up there. The sample server keeps non-persistent messages only.
 */
public class ClientTest {

    /**
     * Static, so it keeps counting across test instances in one JVM: the first test gets
     * ClientTestQ1 and ClientTestT1, the next ClientTestQ2 and ClientTestT2.
     */
    static int destinationCount = 0;

    Server server;
    String queueName;
    String topicName;
    InitialContext jndi;
    /**
     * Filled by the two helpers and, in receiveWithReadPassword, by hand; stop closes everything
     * in it.
     */
    List connections = new ArrayList();

    @Before
    public void start() throws Exception {
        Hashtable options = new Hashtable();
        server = ServerTest.startServer(options);
        // the in-memory store lives as long as the JVM: each test has destinations of its own
        queueName = "ClientTestQ" + (++destinationCount);
        topicName = "ClientTestT" + destinationCount;
        server.getJMSService().doCommand("create queue " + queueName);
        server.getJMSService().doCommand("create topic " + topicName);
        jndi = ServerTest.jndi(options);
    }

    @After
    public void stop() throws Exception {
        // A failed close is swallowed, so every connection is tried and server shutdown always
        // runs.
        for (int i = 0; i < connections.size(); i++) {
            try {
                ((javax.jms.Connection) connections.get(i)).close();
            } catch (JMSException ex) {
                // the server is gone already
            }
        }
        server.shutdown();
    }

    QueueConnection queueConnection() throws Exception {
        // Empty user and password, since the per-test destinations are created without passwords.
        QueueConnection connection = ((QueueConnectionFactory) jndi.lookup("jms.QueueConnectionFactory"))
            .createQueueConnection("", "");
        connections.add(connection);
        return connection;
    }

    TopicConnection topicConnection() throws Exception {
        TopicConnection connection = ((TopicConnectionFactory) jndi.lookup("jms.TopicConnectionFactory"))
            .createTopicConnection("", "");
        connections.add(connection);
        return connection;
    }

    static BytesMessage text(Session session, String text) throws JMSException {
        BytesMessage message = session.createBytesMessage();
        message.writeUTF(text);
        return message;
    }

    /**
     * Takes Object so receive results and browser enumeration elements can be passed directly. A
     * null from a timed-out receive passes through as null instead of failing on the cast.
     */
    static String text(Object message) throws JMSException {
        return (message == null) ? null : ((BytesMessage) message).readUTF();
    }

    /**
     * A listener that collects the texts of the messages it gets.
     */
    static class Collector implements MessageListener {
        /**
         * Synchronized because onMessage runs on the client's delivery thread while the test
         * thread reads the size in await.
         */
        final List texts = Collections.synchronizedList(new ArrayList());

        /**
         * A failed read is stored as the exception itself, so the comparison with the expected
         * list of strings fails and shows it.
         */
        public void onMessage(Message message) {
            try {
                texts.add(text(message));
            } catch (JMSException ex) {
                texts.add(ex);
            }
        }

        /**
         * Polls up to 100 times at 100 ms, about ten seconds, and returns the live list whether or
         * not count was reached. It can hold more than count: await(2) after three arrivals
         * returns three, and the exact-list comparisons then fail.
         */
        List await(int count) throws InterruptedException {
            for (int i = 0; i < 100 && texts.size() < count; i++) {
                Thread.sleep(100);
            }
            return texts;
        }
    }

    static QueueSender sender(QueueSession session, Queue queue) throws JMSException {
        QueueSender sender = session.createSender(queue);
        // Every sender made by this helper uses non-persistent delivery.
        sender.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        return sender;
    }

    static void publish(TopicSession session, Topic topic, String text, Integer singleReceiver) throws JMSException {
        TopicPublisher publisher = session.createPublisher(topic);
        publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        BytesMessage message = text(session, text);
        // With null the property stays unset, so a selector's IS NULL branch matches the message.
        if (singleReceiver != null) {
            message.setIntProperty("singleReceiver", singleReceiver.intValue());
        }
        publisher.publish(message);
    }

    /**
     * The subscriber is made on a started connection and gets its listener afterwards.
     */
    @Test
    public void publishToTopic() throws Exception {
        TopicConnection connection = topicConnection();
        connection.start();
        TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = (Topic) jndi.lookup("jms.topic." + topicName);
        TopicSubscriber subscriber = session.createSubscriber(topic);
        Collector collector = new Collector();
        subscriber.setMessageListener(collector);

        publish(session, topic, "one", null);
        publish(session, topic, "two", null);
        // The subscriber is on the publishing session and noLocal is not set, so its own messages
        // arrive, in publish order.
        assertEquals(List.of("one", "two"), collector.await(2));
    }

    @Test
    public void durableSubscriberWithSelector() throws Exception {
        Topic topic = (Topic) jndi.lookup("jms.topic." + topicName);
        // Traced for the three publishes below: "for 1" has singleReceiver 1 and matches neither
        // branch, "for 2" matches the first branch, and "for all" has no property and matches the
        // second.
        String selector = "singleReceiver=2 OR singleReceiver IS NULL";
        TopicConnection connection = topicConnection();
        // A transacted session: received messages count as consumed only at commit.
        TopicSession session = connection.createTopicSession(true, Session.AUTO_ACKNOWLEDGE);
        Collector collector = new Collector();
        session.createDurableSubscriber(topic, "2", selector, false).setMessageListener(collector);
        // The listener is set before the connection starts here, the reverse of publishToTopic.
        connection.start();

        TopicConnection publisherConnection = topicConnection();
        TopicSession publisherSession = publisherConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        publish(publisherSession, topic, "for 1", Integer.valueOf(1));
        publish(publisherSession, topic, "for 2", Integer.valueOf(2));
        publish(publisherSession, topic, "for all", null);
        assertEquals(List.of("for 2", "for all"), collector.await(2));
        // Commits the two receipts before closing, so they are not delivered again when the
        // subscriber returns.
        session.commit();
        // Closing the connection leaves the durable subscription registered but inactive, so later
        // publishes are kept for it.
        connection.close();

        // published while the subscriber is away, delivered when it is back
        publish(publisherSession, topic, "for 1 later", Integer.valueOf(1));
        publish(publisherSession, topic, "for 2 later", Integer.valueOf(2));
        connection = topicConnection();
        session = connection.createTopicSession(true, Session.AUTO_ACKNOWLEDGE);
        // The same name and selector reattach to the existing subscription.
        TopicSubscriber subscriber = session.createDurableSubscriber(topic, "2", selector, false);
        collector = new Collector();
        subscriber.setMessageListener(collector);
        connection.start();
        // Only "for 2 later" passes the selector; "for 1 later" is filtered out and never
        // delivered.
        assertEquals(List.of("for 2 later"), collector.await(1));
        session.commit();

        // as ConMessageServer drops a subscription: attach without a listener, then unsubscribe
        subscriber.close();
        // This reattachment passes no selector and sets no listener.
        session.createDurableSubscriber(topic, "2");
        session.unsubscribe("2");
        // After unsubscribe the listing holds just the prefix, with no names.
        assertEquals("Vector:", server.getJMSService().doCommand("ls subscription topic " + topicName));
    }

    @Test
    public void queueReceivers() throws Exception {
        QueueConnection connection = queueConnection();
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = (Queue) jndi.lookup("jms.queue." + queueName);
        QueueReceiver receiver = session.createReceiver(queue);
        connection.start();
        // On an empty queue receiveNoWait returns null at once.
        assertNull(receiver.receiveNoWait());
        long start = System.currentTimeMillis();
        assertNull(receiver.receive(500));
        // receive(500) must really wait; 450 leaves 50 ms of slack for timer granularity.
        assertTrue(System.currentTimeMillis() - start >= 450);

        Collector collector = new Collector();
        // The listener is set on a receiver already used for synchronous receives, on a started
        // connection.
        receiver.setMessageListener(collector);
        QueueSender sender = sender(session, queue);
        sender.send(text(session, "a"));
        sender.send(text(session, "b"));
        assertEquals(List.of("a", "b"), collector.await(2));
    }

    @Test
    public void receiveWithReadPassword() throws Exception {
        // The queue gets two passwords after its name. The writer connects with the second and the
        // reader with the first.
        server.getJMSService().doCommand("create queue " + queueName + "PW readPW01,writePW01");
        QueueConnectionFactory factory = (QueueConnectionFactory) jndi.lookup("jms.QueueConnectionFactory");
        QueueConnection writer = factory.createQueueConnection("", "writePW01");
        QueueConnection reader = factory.createQueueConnection("", "readPW01");
        // These connections come from the factory directly, so they are added by hand for stop to
        // close.
        connections.add(writer);
        connections.add(reader);
        Queue queue = (Queue) jndi.lookup("jms.queue." + queueName + "PW");
        QueueSession writeSession = writer.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        sender(writeSession, queue).send(text(writeSession, "read"));
        QueueReceiver receiver = reader.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(queue);
        // Only the reader is started, because sending does not need a started connection.
        reader.start();
        assertEquals("read", text(receiver.receive(2000)));
    }

    @Test
    public void receivedEmptyMapMessage() throws Exception {
        QueueConnection connection = queueConnection();
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = (Queue) jndi.lookup("jms.queue." + queueName);
        QueueSender sender = sender(session, queue);
        // Sent before the connection starts; the receive waits for start.
        sender.send(session.createMapMessage());
        connection.start();
        MapMessage received = (MapMessage) session.createReceiver(queue).receive(2000);
        assertFalse(received.getMapNames().hasMoreElements());
        assertNull(received.getString("missing"));
        // clearBody makes the received, read-only body writable, so setString can succeed
        // afterwards.
        received.clearBody();
        received.setString("name", "value");
        assertEquals("value", received.getString("name"));
    }

    @Test
    public void mapMessageBytesSentAsSet() throws Exception {
        QueueConnection connection = queueConnection();
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = (Queue) jndi.lookup("jms.queue." + queueName);
        MapMessage message = session.createMapMessage();
        byte[] data = { 1, 2, 3 };
        message.setBytes("data", data);
        // The array is changed after setBytes, and the test expects the received byte to be 1, the
        // value when it was set.
        data[0] = 9;
        sender(session, queue).send(message);
        connection.start();
        MapMessage received = (MapMessage) session.createReceiver(queue).receive(2000);
        assertEquals(1, received.getBytes("data")[0]);
    }

    @Test
    public void transactedSessions() throws Exception {
        QueueConnection connection = queueConnection();
        QueueSession session = connection.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
        Queue queue = (Queue) jndi.lookup("jms.queue." + queueName);
        QueueSender sender = sender(session, queue);
        BytesMessage message = session.createBytesMessage();
        message.writeUTF("rolled back");
        // Sent inside the transaction, then discarded by the rollback, so "rolled back" never
        // arrives.
        sender.send(message);
        session.rollback();
        // The same message object is reused; clearBody empties it so the writes below start from
        // an empty body.
        message.clearBody();
        message.writeInt(-7);
        // 1L << 40 is 1099511627776, beyond int range, so the round trip checks all 64 bits.
        message.writeLong(1L << 40);
        message.writeUTF("committed");
        message.writeBoolean(true);
        sender.send(message);
        session.commit();

        QueueReceiver receiver = session.createReceiver(queue);
        connection.start();
        BytesMessage received = (BytesMessage) receiver.receive(2000);
        // Read back in write order: int, long, UTF string, boolean.
        assertEquals(-7, received.readInt());
        assertEquals(1L << 40, received.readLong());
        assertEquals("committed", received.readUTF());
        assertTrue(received.readBoolean());
        // Rolling back the receipt returns the message, so the next receive gets it again, marked
        // as redelivered.
        session.rollback();
        received = (BytesMessage) receiver.receive(2000);
        assertTrue(received.getJMSRedelivered());
        session.commit();
        // After the commit the queue is empty, so a 300 ms wait returns null.
        assertNull(receiver.receive(300));
    }

    @Test
    public void browseTopicAndQueue() throws Exception {
        Topic topic = (Topic) jndi.lookup("jms.topic." + topicName);
        TopicConnection topicConnection = topicConnection();
        TopicSession topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // Empty selector. The subscriber is closed at once, but the durable subscription stays and
        // keeps the publish below for the browser.
        topicSession.createDurableSubscriber(topic, "browsed", "", false).close();
        publish(topicSession, topic, "on the topic", null);
        topicConnection.start();
        // The plain JMS topic session has no browser, so the session is cast to TopicSessionImpl
        // to reach its createBrowser.
        Enumeration messages = ((TopicSessionImpl) topicSession).createBrowser(topic).getEnumeration();
        assertEquals("on the topic", text(messages.nextElement()));
        assertFalse(messages.hasMoreElements());

        QueueConnection queueConnection = queueConnection();
        QueueSession queueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = (Queue) jndi.lookup("jms.queue." + queueName);
        QueueSender sender = sender(queueSession, queue);
        sender.send(text(queueSession, "first"));
        sender.send(text(queueSession, "second"));
        queueConnection.start();
        // The browser lists queued messages in send order.
        messages = queueSession.createBrowser(queue).getEnumeration();
        assertEquals("first", text(messages.nextElement()));
        assertEquals("second", text(messages.nextElement()));
        assertFalse(messages.hasMoreElements());
        // browsing consumed nothing
        assertEquals("first", text(queueSession.createReceiver(queue).receive(2000)));
    }

    @Test
    public void temporaryDestinations() throws Exception {
        QueueConnection connection = queueConnection();
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        connection.start();
        TemporaryQueue queue = session.createTemporaryQueue();
        QueueSender sender = sender(session, queue);
        sender.send(text(session, "temporary"));
        QueueReceiver receiver = session.createReceiver(queue);
        assertEquals("temporary", text(receiver.receive(2000)));
        try {
            // Deleting a temporary queue that still has a receiver must throw; otherwise the next
            // line fails the test.
            queue.delete();
            throw new AssertionError("a queue in use was deleted");
        } catch (JMSException expected) {
        }
        receiver.close();
        // Succeeds once the receiver is closed.
        queue.delete();

        TopicConnection topicConnection = topicConnection();
        TopicSession topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TemporaryTopic topic = topicSession.createTemporaryTopic();
        Collector collector = new Collector();
        // The subscriber and listener exist before start, and the publish comes after it.
        topicSession.createSubscriber(topic).setMessageListener(collector);
        topicConnection.start();
        publish(topicSession, topic, "on a temporary topic", null);
        assertEquals(List.of("on a temporary topic"), collector.await(1));
    }

    @Test
    public void exceptionListenerWhenServerStops() throws Exception {
        QueueConnection connection = queueConnection();
        final List exceptions = Collections.synchronizedList(new ArrayList());
        connection.setExceptionListener(new ExceptionListener() {
            public void onException(JMSException ex) {
                exceptions.add(ex);
            }
        });
        // The server stops while the connection is open but never started.
        server.shutdown();
        // Waits up to 50 times 100 ms and stops as soon as one exception has arrived.
        for (int i = 0; i < 50 && exceptions.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Exactly one exception is expected at the moment the first one is seen.
        assertEquals(1, exceptions.size());
    }
}
