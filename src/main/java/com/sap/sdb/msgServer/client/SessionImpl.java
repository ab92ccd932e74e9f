/*
 * Builds the JMS session shared by queue and topic sessions: it creates messages, destinations,
 * producers and consumers, keeps the consumers in a table keyed by client ID, and routes server
 * notifications to their listeners. The constructor registers a receiving queue with the
 * connection's network handler and starts a daemon thread that pops notifications, waits on that
 * queue's monitor while stopped, and calls deliver. startAsyncConsumer and stopAsyncConsumer flip
 * myIsStarted under that monitor and ask the server to resume or pause; close ends the thread by
 * interrupting it. Sends, transacted acknowledgements and commit or rollback all lock
 * myTransaction, so no transaction ends while a message is being added.
 */
package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.AckOneMessageByClientNotification;
import com.sap.sdb.msgServer.util.ClientEndTransNotification;
import com.sap.sdb.msgServer.util.ClientSessionAddress;
import com.sap.sdb.msgServer.util.DeactivateAdminNotification;
import com.sap.sdb.msgServer.util.ListNotificationQueue;
import com.sap.sdb.msgServer.util.MessageNotification;
import com.sap.sdb.msgServer.util.Notification;
import com.sap.sdb.msgServer.util.NotificationException;
import com.sap.sdb.msgServer.util.SendOrderKey;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSubscriber;

/**
 * The part of a session common to queue and topic sessions.
 * <P>
 * The session owns a receiving queue, registered with the network handler under its ID (the
 * session queue ID of the consumers it activates on the server). A delivery thread takes the
 * messages the server sends there and hands each to the listener of the consumer whose client ID
 * the message carries; it delivers only while the session is started.
 * <P>
 * Received messages are acknowledged one by one, or, in a transacted session, collected with the
 * count of sent messages and committed or rolled back together.
 */
public abstract class SessionImpl implements Session {

    private ConnectionImpl myConnection;
    private boolean myTransacted;
    private int myAcknowledgeMode;
    private boolean myIsClosed;
    private boolean myIsStarted;
    /**
     * The inbox the network handler fills for this session; its ID is the session's queue ID, and
     * its monitor guards myIsStarted and the delivery thread's wait.
     */
    private ListNotificationQueue myReceivingQueue;
    private Hashtable myConsumers;          // Integer client ID -> MessageConsumerImpl
    private Hashtable myDurableConsumers;   // subscription name -> MessageConsumerImpl
    /**
     * Collects the received messages and the sent-message counts of the open transaction;
     * initForWrite resets it with a fresh ID after each commit or rollback.
     */
    private ClientEndTransNotification myTransaction;
    private Thread myDeliveryThread;

    public SessionImpl(ConnectionImpl connection, boolean transacted, boolean isQueueSession,
                       int acknowledgeMode) throws JMSException
    {
        myConnection = connection;
        myTransacted = transacted;
        // In a transacted session the given acknowledgeMode is ignored and SESSION_TRANSACTED is
        // reported instead.
        myAcknowledgeMode = transacted ? Session.SESSION_TRANSACTED : acknowledgeMode;
        myIsClosed = false;
        // A session created on a started connection delivers at once; otherwise delivery waits for
        // startAsyncConsumer.
        myIsStarted = connection.isStarted();
        myConsumers = new Hashtable();
        myDurableConsumers = new Hashtable();
        // The object exists in every session because sendMessage locks it whether or not the
        // session is transacted; initForWrite gives it its first ID.
        myTransaction = new ClientEndTransNotification(10);
        myTransaction.initForWrite(ClientOID.getNext());
        myReceivingQueue = new ListNotificationQueue();
        // The queue is registered before the delivery thread exists, and the thread then drains
        // whatever has arrived.
        getNetworkHandler().addReceiver(myReceivingQueue);

        myDeliveryThread = new Thread("Session " + myReceivingQueue.getID()) {
            public void run() {
                deliverMessages();
            }
        };
        // A daemon thread, so a session that is never closed does not keep the JVM from exiting.
        myDeliveryThread.setDaemon(true);
        myDeliveryThread.start();
    }

    //*****************************************
    // State
    //*****************************************

    public ConnectionImpl getConnection()
    {
        return myConnection;
    }

    public ClientNetworkHandler getNetworkHandler()
    {
        return myConnection.getNetworkHandler();
    }

    public String getQueueID()
    {
        return myReceivingQueue.getID();
    }

    public boolean getIsClosed()
    {
        return myIsClosed;
    }

    public boolean getTransacted() throws JMSException
    {
        checkSessionState();
        return myTransacted;
    }

    public int getAcknowledgeMode() throws JMSException
    {
        checkSessionState();
        return myAcknowledgeMode;
    }

    public void checkSessionState() throws JMSException
    {
        if (myIsClosed) {
            throw new IllegalStateException("Session is closed");
        }
    }

    public void checkSessionClosed() throws JMSException
    {
        checkSessionState();
    }

    public void checkConnectionState() throws JMSException
    {
        if (!getNetworkHandler().isEstablished()) {
            throw new IllegalStateException("Connection to the message server is closed");
        }
    }

    public void checkTempTopicExists(Topic topic) throws JMSException
    {
        // The connection records the temporary topics created through its sessions, and one not
        // registered there is rejected.
        if (myConnection.getTemporaryTopic(topic) == null) {
            throw new InvalidDestinationException("TemporaryTopic " + topic.getTopicName() + " does not exist");
        }
    }

    private void checkTempQueueExists(Queue queue) throws JMSException
    {
        if (myConnection.getTemporaryQueue(queue) == null) {
            throw new InvalidDestinationException("TemporaryQueue " + queue.getQueueName() + " does not exist");
        }
    }

    /**
     * A temporary destination is in use while a consumer of this session reads from it.
     */
    public void checkIfQueueIsInUse(Queue queue) throws JMSException
    {
        checkIfInUse(queue.getQueueName(), MessageConsumerImpl.CONSUMER_TYPE_QUEUERECEIVER);
    }

    public void checkIfTopicIsInUse(Topic topic) throws JMSException
    {
        checkIfInUse(topic.getTopicName(), MessageConsumerImpl.CONSUMER_TYPE_TOPICSUBSCRIBER);
    }

    private void checkIfInUse(String name, int consumerType) throws JMSException
    {
        // Only this session's consumers are checked, and the first match on both type and name
        // throws; for example, a queue receiver and a topic subscriber with the same name do not
        // conflict.
        Enumeration consumers = myConsumers.elements();
        while (consumers.hasMoreElements()) {
            MessageConsumerImpl consumer = (MessageConsumerImpl) consumers.nextElement();
            if (consumer.getType() == consumerType && consumer.getName().equals(name)) {
                throw new JMSException("Destination " + name + " is in use by consumer " + consumer.getID());
            }
        }
    }

    //*****************************************
    // Consumers
    //*****************************************

    public void addMessageConsumer(MessageConsumerImpl consumer)
    {
        // A consumer with an ID already in the table replaces the earlier entry.
        myConsumers.put(consumer.getID(), consumer);
    }

    public void addDurableMessageConsumer(MessageConsumerImpl consumer, String subscription)
    {
        addMessageConsumer(consumer);
        // The durable table holds the same object as the main table, so delivery still finds it by
        // client ID.
        myDurableConsumers.put(subscription, consumer);
    }

    public MessageConsumerImpl getMessageConsumer(Integer id)
    {
        // Null is answered here because Hashtable.get throws NullPointerException on a null key.
        return (id == null) ? null : (MessageConsumerImpl) myConsumers.get(id);
    }

    public MessageConsumerImpl getDurableConsumer(String subscription)
    {
        return (MessageConsumerImpl) myDurableConsumers.get(subscription);
    }

    public MessageConsumerImpl removeMessageConsumer(Integer id)
    {
        MessageConsumerImpl consumer = (MessageConsumerImpl) myConsumers.remove(id);
        // The durable entry is dropped only if it still maps to this very consumer, so another
        // consumer registered under the same subscription name keeps its entry.
        if (consumer != null && consumer.myIsDurable && getDurableConsumer(consumer.mySubscription) == consumer) {
            myDurableConsumers.remove(consumer.mySubscription);
        }
        return consumer;
    }

    public boolean existAsyncConsumer() throws JMSException
    {
        Enumeration consumers = myConsumers.elements();
        while (consumers.hasMoreElements()) {
            // Returns true as soon as one consumer has a listener; consumers read synchronously
            // have none.
            if (((MessageConsumerImpl) consumers.nextElement()).getMessageListener() != null) {
                return true;
            }
        }
        return false;
    }

    public boolean isReceivingQueueDeactivated()
    {
        return myReceivingQueue.isDeactivated();
    }

    //*****************************************
    // Start, stop and delivery
    //*****************************************

    /**
     * Tells the server to deliver again (after a stop) and activates the consumers whose listener
     * was set while the session was stopped.
     */
    public void startAsyncConsumer() throws JMSException
    {
        checkSessionState();
        // A session paused on the server by stopAsyncConsumer is resumed by a deactivate
        // notification of the TAKE_INTO_ACCOUNT type. The local flag is cleared only after the
        // server answers OK, because request throws otherwise.
        if (isReceivingQueueDeactivated()) {
            requestDeactivate(DeactivateAdminNotification.TAKE_INTO_ACCOUNT_CONSUMER_BY_SENDORDER_POLLING);
            myReceivingQueue.setIsDeactivated(false);
        }
        Enumeration consumers = myConsumers.elements();
        while (consumers.hasMoreElements()) {
            MessageConsumerImpl consumer = (MessageConsumerImpl) consumers.nextElement();
            // activateOnServerAtSessionRestart decides for each consumer; each one that answers
            // true is registered on the server as asynchronous.
            if (consumer.activateOnServerAtSessionRestart()) {
                consumer.registerAsyncConsumer();
            }
        }
        // The flag is set under the queue's monitor and followed by notifyAll, so the delivery
        // thread waiting in deliverMessages sees the change and resumes.
        synchronized (myReceivingQueue) {
            myIsStarted = true;
            myReceivingQueue.notifyAll();
        }
    }

    /**
     * Stops delivery without waiting for the delivery thread, so a listener may stop its own
     * connection; the message being delivered is the last one until the next start.
     * @param closing true when the session closes, which needs no word to the server
     */
    public void stopAsyncConsumer(boolean closing) throws JMSException
    {
        synchronized (myReceivingQueue) {
            // The flag is set under the same monitor as the wait, so the delivery thread checks it
            // again after popping its next notification.
            myIsStarted = false;
        }
        // The local flag is set before the request, so a second stop sends nothing even if this
        // request failed; a closing session skips the server entirely.
        if (!closing && !isReceivingQueueDeactivated()) {
            myReceivingQueue.setIsDeactivated(true);
            requestDeactivate(DeactivateAdminNotification.IGNORE_CONSUMER_BY_SENDORDER_POLLING);
        }
    }

    private void requestDeactivate(int type) throws JMSException
    {
        // The server knows the session by the client ID string combined with the receiving queue's
        // ID.
        String address = ClientSessionAddress.createClientSessionAddressString(
            getNetworkHandler().getClientIDString(), getQueueID());
        request(new DeactivateAdminNotification(type, address, false, 0), "Unable to stop or start the session");
    }

    private void request(Notification notification, String errorText) throws JMSException
    {
        // Both a refusal from the server and an interrupted wait for its answer surface as a
        // JMSException carrying the caller's text.
        try {
            getNetworkHandler().requestOK(notification);
        } catch (NotificationException ex) {
            throw new JMSException(errorText + ": " + ex);
        } catch (InterruptedException ex) {
            throw new JMSException(errorText + ": " + ex);
        }
    }

    private void deliverMessages()
    {
        try {
            while (!myIsClosed) {
                // pop blocks until a notification arrives, and it runs before the started check,
                // so while the session is stopped one popped notification is held here until the
                // next start.
                Notification notification = myReceivingQueue.pop();
                synchronized (myReceivingQueue) {
                    while (!myIsStarted && !myIsClosed) {
                        // notifyAll in startAsyncConsumer wakes this wait; close interrupts the
                        // thread, and the resulting InterruptedException ends the loop.
                        myReceivingQueue.wait();
                    }
                }
                // If the session closes while a notification is held, that notification is neither
                // delivered nor acknowledged.
                if (!myIsClosed) {
                    deliver(notification);
                }
            }
        } catch (InterruptedException ex) {
            // session closed
        }
    }

    /**
     * A message whose consumer has no listener (any more) is not acknowledged, so the server
     * delivers it again.
     */
    private void deliver(Notification notification)
    {
        try {
            // Any notification that is not a MessageNotification fails this cast, and the catch
            // below only logs it.
            MessageNotification messageNot = (MessageNotification) notification;
            // The consumer info's listener field carries the consumer's Integer client ID, which
            // is the key of myConsumers.
            MessageConsumerImpl consumer =
                getMessageConsumer(messageNot.getMessageConsumerInfo().getMessageListener());
            MessageListener listener = (consumer == null) ? null : consumer.getMessageListener();
            if (listener == null || messageNot.getMessage() == null) {
                getNetworkHandler().log("No message listener for " + notification);
                return;
            }
            messageNot.getMessage().prepareForClient();
            // In a transacted session the message joins the transaction before onMessage, so a
            // later rollback covers it. Otherwise the message is acknowledged only after onMessage
            // returns, so a listener that throws leaves it unacknowledged and the exception is
            // only logged.
            if (myTransacted) {
                acknowledgeReceivedMsg(messageNot);
            }
            listener.onMessage(messageNot.getMessage());
            if (!myTransacted) {
                acknowledgeReceivedMsg(messageNot);
            }
        } catch (Exception ex) {
            // No exception leaves deliver, so one failing message does not stop the delivery
            // thread.
            getNetworkHandler().log("Delivery of " + notification + " failed: " + ex);
        }
    }

    /**
     * Acknowledges a received message at once, or adds it to the running transaction.
     */
    public void acknowledgeReceivedMsg(MessageNotification messageNot) throws JMSException
    {
        MessageImpl message = messageNot.getMessage();
        // The message ID, consumer ID and queue flag identify the delivery to the server, both in
        // the transaction's SendOrderKey and in the immediate acknowledgement.
        long consumerID = messageNot.getMessageConsumerInfo().getConsumerID();
        int deliveryMode = message.getJMSDeliveryMode();
        if (myTransacted) {
            synchronized (myTransaction) {
                myTransaction.addReceivedMessage(
                    new SendOrderKey(message.getMessageID(), consumerID, message.isQueueMessage()), deliveryMode);
            }
        } else {
            // COMMIT acknowledges this one message at once, and the call waits for the server's
            // OK.
            request(new AckOneMessageByClientNotification(AckOneMessageByClientNotification.COMMIT,
                        deliveryMode, message.getMessageID(), consumerID, message.isQueueMessage()),
                    "Unable to acknowledge message " + message.getJMSMessageID());
        }
    }

    /**
     * Sends a message stamped by the producer, in the running transaction if the session is
     * transacted.
     */
    void sendMessage(MessageImpl message, boolean isQueue) throws JMSException
    {
        checkSessionState();
        // Locked so that a send and its count in the transaction cannot interleave with a commit
        // or rollback.
        synchronized (myTransaction) {
            // There are four types, queue or topic crossed with transacted or committed at once;
            // for example, a non-transacted queue send uses SEND_COMMIT.
            int type = isQueue ? (myTransacted ? MessageNotification.SEND_TRANSACTED : MessageNotification.SEND_COMMIT)
                               : (myTransacted ? MessageNotification.PUBLISH_TRANSACTED : MessageNotification.PUBLISH_COMMIT);
            // -1 stands for no transaction, while a transacted send carries the open transaction's
            // ID.
            request(new MessageNotification(type, message, myTransacted ? myTransaction.getTransactionID() : -1),
                    "Unable to send message " + message.getJMSMessageID());
            if (myTransacted) {
                // The send is counted only after the server accepts it, since request throws
                // otherwise; the count is kept by delivery mode.
                myTransaction.incrSentMessage(message.getJMSDeliveryMode());
            }
        }
    }

    //*****************************************
    // Transactions
    //*****************************************

    public void commit() throws JMSException
    {
        endTransaction(ClientEndTransNotification.COMMIT);
    }

    public void rollback() throws JMSException
    {
        endTransaction(ClientEndTransNotification.ROLLBACK);
    }

    /**
     * The server needs the type COMMIT or ROLLBACK on the notification. An empty transaction is
     * not sent. The next transaction gets a new ID.
     */
    private void endTransaction(int type) throws JMSException
    {
        checkSessionState();
        if (!myTransacted) {
            throw new IllegalStateException("Session is not transacted");
        }
        synchronized (myTransaction) {
            try {
                // A transaction with nothing received or sent at the client is never sent to the
                // server.
                if (!myTransaction.isEmptyAtClientSide()) {
                    myTransaction.setType(type);
                    request(myTransaction, "Unable to end the transaction");
                }
            } finally {
                // This runs in finally, so even a failed commit or rollback leaves a fresh, empty
                // transaction with a new ID, and the failed one's content is dropped at the
                // client.
                myTransaction.initForWrite(ClientOID.getNext());
            }
        }
    }

    /**
     * Messages are acknowledged as they are delivered, so there is nothing to deliver again.
     */
    public void recover() throws JMSException
    {
        checkSessionState();
        if (myTransacted) {
            throw new IllegalStateException("Session is transacted");
        }
    }

    /**
     * Closes the consumers, rolls back an open transaction and ends delivery. The session stays in
     * the connection's list, which the connection walks while closing.
     */
    public void close() throws JMSException
    {
        // A second close returns at once.
        if (myIsClosed) {
            return;
        }
        try {
            // Without a connection, the consumers are not closed and nothing is rolled back; the
            // finally block still ends local delivery.
            if (getNetworkHandler().isEstablished()) {
                // a closing consumer leaves the table, so walk a copy
                Object[] consumers = myConsumers.values().toArray();
                for (int i = 0; i < consumers.length; i++) {
                    ((MessageConsumerImpl) consumers[i]).close();
                }
                if (myTransacted) {
                    // An open transaction is rolled back, not committed, when the session closes.
                    rollback();
                }
            }
        } finally {
            // Passing true skips the deactivate request, so closing sends no stop to the server.
            stopAsyncConsumer(true);
            // The flag is set before the interrupt, so the woken delivery thread finds the session
            // closed and leaves its loop.
            myIsClosed = true;
            myDeliveryThread.interrupt();
            // After this, the network handler no longer feeds the receiving queue.
            getNetworkHandler().removeReceiver(myReceivingQueue);
        }
    }

    /**
     * Session listeners (for application servers) are not supported.
     */
    public MessageListener getMessageListener() throws JMSException
    {
        return null;
    }

    public void setMessageListener(MessageListener listener) throws JMSException
    {
        throw new JMSException("Method setMessageListener() not supported from this JMS provider.");
    }

    public void run()
    {
        throw new UnsupportedOperationException("Method run() not yet implemented.");
    }

    //*****************************************
    // Messages
    //*****************************************

    public BytesMessage createBytesMessage() throws JMSException
    {
        checkSessionState();
        // The session check comes first, so a closed session creates no message.
        return new BytesMessageImpl();
    }

    public MapMessage createMapMessage() throws JMSException
    {
        checkSessionState();
        return new MapMessageImpl();
    }

    public Message createMessage() throws JMSException
    {
        checkSessionState();
        return new MessageImpl();
    }

    public ObjectMessage createObjectMessage() throws JMSException
    {
        throw new JMSException("Method createObjectMessage() not supported from this JMS provider.");
    }

    public ObjectMessage createObjectMessage(Serializable object) throws JMSException
    {
        return createObjectMessage();
    }

    public StreamMessage createStreamMessage() throws JMSException
    {
        throw new JMSException("Method createStreamMessage() not supported from this JMS provider.");
    }

    public TextMessage createTextMessage() throws JMSException
    {
        throw new JMSException("Method createTextMessage() not supported from this JMS provider.");
    }

    public TextMessage createTextMessage(String text) throws JMSException
    {
        return createTextMessage();
    }

    //*****************************************
    // Destinations, producers and consumers
    //*****************************************

    public Queue createQueue(String queueName) throws JMSException
    {
        checkSessionState();
        // This only builds a local name object; nothing is asked of the server here.
        return new QueueImpl(queueName);
    }

    public Topic createTopic(String topicName) throws JMSException
    {
        checkSessionState();
        return new TopicImpl(topicName);
    }

    /**
     * The name is unique among all clients of the server, whose destinations share one name space.
     */
    public TemporaryQueue createTemporaryQueue() throws JMSException
    {
        checkSessionState();
        // ClientOID.getNext() makes the name differ from those of earlier calls, and registering
        // the queue with the connection lets checkTempQueueExists accept it later.
        TemporaryQueueImpl queue = new TemporaryQueueImpl("TemporaryQueue" + ClientOID.getNext(), myConnection);
        myConnection.addTemporaryQueue(queue);
        return queue;
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException
    {
        checkSessionState();
        TemporaryTopicImpl topic = new TemporaryTopicImpl("TemporaryTopic" + ClientOID.getNext(), myConnection);
        myConnection.addTemporaryTopic(topic);
        return topic;
    }

    public TopicPublisher createPublisher(Topic topic) throws JMSException
    {
        checkSessionState();
        // A temporary topic must be registered with this connection, while a plain topic is not
        // checked.
        if (topic instanceof TemporaryTopic) {
            checkTempTopicExists(topic);
        }
        return new TopicPublisherImpl(topic, this);
    }

    public MessageProducer createProducer(Destination destination) throws JMSException
    {
        checkSessionState();
        if (destination instanceof Queue) {
            if (destination instanceof TemporaryQueue) {
                checkTempQueueExists((Queue) destination);
            }
            return new QueueSenderImpl((Queue) destination, this);
        }
        // Any destination that is not a Queue is taken as a Topic and goes through
        // createPublisher's checks.
        return createPublisher((Topic) destination);
    }

    public MessageConsumer createConsumer(Destination destination) throws JMSException
    {
        return createConsumer(destination, "", false);
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException
    {
        return createConsumer(destination, messageSelector, false);
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal)
        throws JMSException
    {
        // The connection check comes first, since the consumer constructors talk to the server.
        checkConnectionState();
        checkSessionState();
        MessageConsumerImpl consumer;
        if (destination instanceof Queue) {
            if (destination instanceof TemporaryQueue) {
                checkTempQueueExists((Queue) destination);
            }
            // The receiver registers itself on the server in its constructor; if that fails, it
            // throws and nothing is added to myConsumers.
            consumer = new QueueReceiverImpl((Queue) destination, this, messageSelector);
        } else {
            if (destination instanceof TemporaryTopic) {
                checkTempTopicExists((Topic) destination);
            }
            // A non-durable subscriber, hence false and an empty subscription name.
            consumer = new TopicSubscriberImpl((Topic) destination, this, false, "", messageSelector, noLocal);
        }
        // The consumer is added only after construction succeeds, which makes it reachable for
        // delivery by its client ID.
        addMessageConsumer(consumer);
        return consumer;
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException
    {
        return createDurableSubscriber(topic, name, "", false);
    }

    /**
     * One open subscriber per subscription name in a session.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector,
                                                   boolean noLocal) throws JMSException
    {
        checkConnectionState();
        checkSessionState();
        if (topic instanceof TemporaryTopic) {
            throw new InvalidDestinationException("No durable subscription on a temporary topic");
        }
        // Only this session's open durable subscribers are checked; the same name open in another
        // session is not seen here.
        if (getDurableConsumer(name) != null) {
            throw new JMSException("Durable subscriber " + name + " already open");
        }
        TopicSubscriberImpl subscriber = new TopicSubscriberImpl(topic, this, true, name, messageSelector, noLocal);
        addDurableMessageConsumer(subscriber, name);
        return subscriber;
    }

    /**
     * The subscription must be open in this session, which knows its server ID.
     */
    public void unsubscribe(String name) throws JMSException
    {
        checkSessionState();
        MessageConsumerImpl subscriber = getDurableConsumer(name);
        if (subscriber == null) {
            throw new InvalidDestinationException("No durable subscriber " + name + " open in this session");
        }
        // The open subscriber carries out the server work for the unsubscribe.
        subscriber.unsubscribeDurableConsumer();
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException
    {
        return createBrowser(queue, "");
    }

    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException
    {
        // No server call happens here; the browser's enumeration talks to the server.
        checkSessionState();
        return new QueueBrowserImpl(queue, this, messageSelector);
    }
}
