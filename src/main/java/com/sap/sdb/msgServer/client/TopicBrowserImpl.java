package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.BrowserNotification;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * Looks at the messages of a topic that still wait for a subscriber, without consuming them.
 * JMS has no topic browser; TopicSessionImpl.createBrowser makes this one.
 */
public class TopicBrowserImpl {

    private Topic myTopic;
    private TopicSessionImpl mySession;
    private String myMessageSelector;

    public TopicBrowserImpl(Topic topic, TopicSessionImpl session, String messageSelector)
    {
        myTopic = topic;
        mySession = session;
        myMessageSelector = messageSelector;
    }

    public Enumeration getEnumeration() throws JMSException
    {
        return new BrowserEnumeration(mySession, myTopic.getTopicName(),
                                      BrowserNotification.TOPIC_BROWSER_NOTIFICATION, myMessageSelector);
    }
}
