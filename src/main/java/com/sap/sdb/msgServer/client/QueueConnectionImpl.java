/*
 * Narrows the general connection to queue use: the constructor passes true as the last
 * ConnectionImpl argument, and both methods forward to the general createSession and
 * createConnectionConsumer.
 */
package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.NotificationException;

import java.io.IOException;
import java.util.Hashtable;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

/**
 * A connection whose sessions are queue sessions.
 */
public class QueueConnectionImpl extends ConnectionImpl implements QueueConnection {

    QueueConnectionImpl(Hashtable env, String user, String password) throws IOException, NotificationException
    {
        super(env, user, password, true);
    }

    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        // The cast works only if this connection's createSession returns a QueueSession; otherwise
        // it throws ClassCastException.
        return (QueueSession) createSession(transacted, acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages) throws JMSException
    {
        // The cast to Destination selects the general overload; without it the call would resolve
        // to this same method and recurse.
        return createConnectionConsumer((javax.jms.Destination) queue, messageSelector, sessionPool, maxMessages);
    }
}
