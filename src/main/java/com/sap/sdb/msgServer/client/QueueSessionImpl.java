/*
 * Narrows the session to queues: the constructor passes true for a queue session, and each method
 * forwards to the general SessionImpl factory.
 */
package com.sap.sdb.msgServer.client;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

/**
 * A <CODE>QueueSessionImpl</CODE> is a session for sending to and receiving from queues.
 */
public class QueueSessionImpl extends SessionImpl implements QueueSession {

    public QueueSessionImpl(ConnectionImpl conn, boolean transacted, int acknowledgeMode) throws JMSException {
        super(conn, transacted, true, acknowledgeMode);
    }

    public QueueReceiver createReceiver(Queue queue) throws JMSException {
        return createReceiver(queue, "");
    }

    public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException {
        // The cast holds because createConsumer builds a QueueReceiverImpl for any Queue; the
        // one-argument form supplies an empty selector.
        return (QueueReceiver) createConsumer(queue, messageSelector);
    }

    public QueueSender createSender(Queue queue) throws JMSException {
        // Likewise, createProducer returns a QueueSenderImpl for any Queue.
        return (QueueSender) createProducer(queue);
    }
}
