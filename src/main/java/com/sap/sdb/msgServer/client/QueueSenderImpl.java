/*
 * Binds a producer to one queue fixed at construction, which both getQueue and getDestination
 * report. The queue-typed send methods hand whatever queue they are given to the general
 * Destination sends of MessageProducerImpl.
 */
package com.sap.sdb.msgServer.client;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**
 * A client uses a <CODE>QueueSenderImpl</CODE> for sending messages to a queue.
 */
public class QueueSenderImpl extends MessageProducerImpl implements QueueSender {

    private Queue myQueue;

    public QueueSenderImpl(Queue queue, SessionImpl session)
    {
        super(session);
        myQueue = queue;
    }

    public Queue getQueue() throws JMSException
    {
        return myQueue;
    }

    public Destination getDestination() throws JMSException
    {
        return myQueue;
    }

    public void send(Queue queue, Message message) throws JMSException
    {
        // The cast to Destination makes the inherited overload run instead of this method calling
        // itself.
        send((Destination) queue, message);
    }

    public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
        send((Destination) queue, message, deliveryMode, priority, timeToLive);
    }
}
