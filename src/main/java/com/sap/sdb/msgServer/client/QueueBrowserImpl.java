/*
 * Holds the queue, the session and the selector given at construction and returns them unchanged.
 * Each getEnumeration call builds a new BrowserEnumeration from them, and that enumeration does
 * the browsing through the session; close has no state of its own to release.
 */
package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.BrowserNotification;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

/**
 * Looks at the messages waiting on a queue without consuming them.
 */
public class QueueBrowserImpl implements QueueBrowser {

    private Queue myQueue;
    private SessionImpl mySession;
    private String myMessageSelector;

    public QueueBrowserImpl(Queue queue, SessionImpl session, String messageSelector)
    {
        myQueue = queue;
        mySession = session;
        myMessageSelector = messageSelector;
    }

    public Queue getQueue() throws JMSException
    {
        return myQueue;
    }

    public String getMessageSelector() throws JMSException
    {
        return myMessageSelector;
    }

    public Enumeration getEnumeration() throws JMSException
    {
        // A new enumeration is made on every call, marked as a queue browser, and given the
        // queue's name rather than the Queue object.
        return new BrowserEnumeration(mySession, myQueue.getQueueName(),
                                      BrowserNotification.QUEUE_BROWSER_NOTIFICATION, myMessageSelector);
    }

    /**
     * An enumeration unregisters itself at its end.
     */
    public void close() throws JMSException
    {
    }
}
