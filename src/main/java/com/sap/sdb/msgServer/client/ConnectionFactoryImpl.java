/*
 * Creates JMS connections to the message server from one settings table that every connection
 * shares. The generic createConnection picks a queue or topic connection by the flag given at
 * construction, while the typed methods pick the kind themselves; the no-argument variants pass
 * empty strings as user and password. All paths meet in connect, which turns an IOException or
 * NotificationException thrown while building a connection into a JMSException that links the
 * cause.
 */
package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.NotificationException;

import java.io.IOException;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/**
 * The queue and topic connection factory of a client. It carries the client's settings (jms.host,
 * jms.port, jms.timeout, ...), from which each connection reads its own.
 */
public class ConnectionFactoryImpl implements QueueConnectionFactory, TopicConnectionFactory {

    /**
     * Held by reference, so every connection receives this same table, and later changes to it
     * reach connections created afterwards.
     */
    private Hashtable myEnvironment;
    /**
     * Read only by createConnection; the queue and topic methods pass their own kind to connect.
     */
    private boolean myIsQueueFactory;

    /**
     * @param isQueueFactory whether createConnection makes queue or topic connections
     */
    public ConnectionFactoryImpl(Hashtable environment, boolean isQueueFactory)
    {
        myEnvironment = environment;
        myIsQueueFactory = isQueueFactory;
    }

    public Connection createConnection() throws JMSException
    {
        return createConnection("", "");
    }

    public Connection createConnection(String user, String password) throws JMSException
    {
        return connect(user, password, myIsQueueFactory);
    }

    public QueueConnection createQueueConnection() throws JMSException
    {
        return createQueueConnection("", "");
    }

    public TopicConnection createTopicConnection() throws JMSException
    {
        return createTopicConnection("", "");
    }

    public QueueConnection createQueueConnection(String user, String password) throws JMSException
    {
        return (QueueConnection) connect(user, password, true);
    }

    public TopicConnection createTopicConnection(String user, String password) throws JMSException
    {
        return (TopicConnection) connect(user, password, false);
    }

    private ConnectionImpl connect(String user, String password, boolean queueConnection) throws JMSException
    {
        try {
            return queueConnection ? (ConnectionImpl) new QueueConnectionImpl(myEnvironment, user, password)
                                   : (ConnectionImpl) new TopicConnectionImpl(myEnvironment, user, password);
        } catch (IOException ex) {
            throw connectionError(ex);
        } catch (NotificationException ex) {
            throw connectionError(ex);
        }
    }

    private JMSException connectionError(Exception ex)
    {
        // The text carries the cause's toString, and the linked exception keeps the cause itself
        // for callers of getLinkedException.
        JMSException jmsException = new JMSException("Unable to connect to the message server: " + ex);
        jmsException.setLinkedException(ex);
        return jmsException;
    }
}
