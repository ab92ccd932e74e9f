/*
 * Keeps a producer's default delivery mode, priority and time to live, and routes every send
 * overload into the five-argument send. That send validates its arguments, stamps the message and
 * picks queue or topic by the destination's type. A Queue goes straight to sendInternal; any other
 * destination, null included, is cast to Topic and goes through publishInternal, which subclasses
 * can override. sendInternal rejects a closed producer or a missing destination, then gives the
 * message a fresh ID, its queue flag, destination and expiration before handing it to the session.
 */
package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.DeliveryModeImpl;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Topic;

/**
 * The part of a producer common to topic publishers and queue senders: the default delivery
 * mode, priority and time to live, and the stamping of a message at each send with a new ID, its
 * destination and its expiration.
 */
public class MessageProducerImpl implements MessageProducer {

    protected SessionImpl mySession;

    /**
     * The destination of a publisher; a sender keeps its queue itself.
     */
    protected Topic myTopic;

    private int myDeliveryMode;
    private int myPriority;
    private long myTimeToLive;
    private boolean myDisableMessageID;
    private boolean myDisableMessageTimestamp;
    /**
     * Set by close and checked only in sendInternal: setters and getters keep working, but every
     * later send throws IllegalStateException.
     */
    private boolean myIsClosed;

    public MessageProducerImpl(SessionImpl session)
    {
        mySession = session;
        myTopic = null;
        myDeliveryMode = DeliveryModeImpl.DEFAULT_DELIVERY_MODE;
        myPriority = Message.DEFAULT_PRIORITY;
        myTimeToLive = Message.DEFAULT_TIME_TO_LIVE;
        myDisableMessageID = false;
        myDisableMessageTimestamp = false;
        myIsClosed = false;
    }

    public int getDeliveryMode() throws JMSException
    {
        return myDeliveryMode;
    }

    public void setDeliveryMode(int deliveryMode) throws JMSException
    {
        // Validated before the assignment, so a rejected mode leaves the previous one in place.
        DeliveryModeImpl.checkModeThrowJMSException(deliveryMode);
        myDeliveryMode = deliveryMode;
    }

    public int getPriority() throws JMSException
    {
        return myPriority;
    }

    public void setPriority(int priority) throws JMSException
    {
        checkPriority(priority);
        myPriority = priority;
    }

    public long getTimeToLive() throws JMSException
    {
        return myTimeToLive;
    }

    public void setTimeToLive(long timeToLive) throws JMSException
    {
        checkTimeToLive(timeToLive);
        myTimeToLive = timeToLive;
    }

    public boolean getDisableMessageID() throws JMSException
    {
        return myDisableMessageID;
    }

    /**
     * A hint only: the server needs the ID of every message.
     */
    public void setDisableMessageID(boolean value) throws JMSException
    {
        myDisableMessageID = value;
    }

    public boolean getDisableMessageTimestamp() throws JMSException
    {
        return myDisableMessageTimestamp;
    }

    /**
     * A hint only: the server sets the time stamp of every message.
     */
    public void setDisableMessageTimestamp(boolean value) throws JMSException
    {
        myDisableMessageTimestamp = value;
    }

    public Destination getDestination() throws JMSException
    {
        // Null when no topic is set, so send(Message) then reaches sendInternal with no
        // destination and fails there.
        return myTopic;
    }

    public void close() throws JMSException
    {
        myIsClosed = true;
    }

    protected void checkPriority(int priority) throws JMSException
    {
        // For example 10 or -1 is rejected; both bounds are inclusive.
        if (priority < 0 || priority > 9) {
            throw new JMSException("Priority " + priority + " outside the range 0 - 9");
        }
    }

    protected void checkTimeToLive(long timeToLive) throws JMSException
    {
        // Zero passes and means no expiration, since sendInternal then stores expiration 0.
        if (timeToLive < 0) {
            throw new JMSException("Negative time to live " + timeToLive);
        }
    }

    public void send(Message message) throws JMSException
    {
        send(getDestination(), message, getDeliveryMode(), getPriority(), getTimeToLive());
    }

    public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
    {
        send(getDestination(), message, deliveryMode, priority, timeToLive);
    }

    public void send(Destination destination, Message message) throws JMSException
    {
        send(destination, message, getDeliveryMode(), getPriority(), getTimeToLive());
    }

    public void send(Destination destination, Message message, int deliveryMode, int priority,
                     long timeToLive) throws JMSException
    {
        // All three checks run before the message is touched, so an invalid argument leaves its
        // header unchanged.
        checkPriority(priority);
        checkTimeToLive(timeToLive);
        DeliveryModeImpl.checkModeThrowJMSException(deliveryMode);
        message.setJMSDeliveryMode(deliveryMode);
        message.setJMSPriority(priority);
        ((MessageImpl) message).setMessageTimeToLive(timeToLive);
        if (destination instanceof Queue) {
            sendInternal((MessageImpl) message, destination, true);
        } else {
            publishInternal((MessageImpl) message, (Topic) destination);
        }
    }

    protected void publishInternal(MessageImpl message, Topic topic) throws JMSException
    {
        // Passes false as the queue flag, which sendInternal stores in the message.
        sendInternal(message, topic, false);
    }

    /**
     * A message sent again, changed or not, gets a new ID, so the server stores it anew.
     */
    private void sendInternal(MessageImpl message, Destination destination, boolean isQueue)
        throws JMSException
    {
        // This check comes after the argument checks in send, so a closed producer given an
        // invalid priority reports the priority instead.
        if (myIsClosed) {
            throw new javax.jms.IllegalStateException("Producer is closed");
        }
        if (destination == null) {
            throw new javax.jms.InvalidDestinationException("No destination given");
        }
        message.setMessageID(ClientOID.getNext());
        message.setIsQueueMessage(isQueue);
        message.setJMSDestination(destination);
        long timeToLive = message.getMessageTimeToLive();
        // Absolute expiry from the sending client's clock: a time to live of 5000 at 1,000,000 ms
        // gives 1,005,000; zero gives 0, no expiration.
        message.setJMSExpiration((timeToLive > 0) ? System.currentTimeMillis() + timeToLive : 0);
        // The session gets the message only after every field above is stamped.
        mySession.sendMessage(message, isQueue);
    }
}
