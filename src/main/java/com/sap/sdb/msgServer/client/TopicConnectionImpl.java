/*
 * Makes a connection that hands out topic sessions and topic connection consumers by delegating to
 * the generic methods of the base connection.
 */
package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.NotificationException;

import java.io.IOException;
import java.util.Hashtable;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.ServerSessionPool;

/**
 * A connection whose sessions are topic sessions.
 */
public class TopicConnectionImpl extends ConnectionImpl implements TopicConnection {

    TopicConnectionImpl(Hashtable env, String user, String password) throws IOException, NotificationException
    {
        // The last argument is false, the same value JndiContext gives the topic connection
        // factory.
        super(env, user, password, false);
    }

    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        // Throws ClassCastException if the base returns a session that is not a TopicSession.
        return (TopicSession) createSession(transacted, acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages) throws JMSException
    {
        // The cast to Destination selects the base overload; without it the call resolves to this
        // method again and recurses.
        return createConnectionConsumer((javax.jms.Destination) topic, messageSelector, sessionPool, maxMessages);
    }
}
