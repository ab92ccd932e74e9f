package com.sap.sdb.msgServer.client;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * A <CODE>TopicSessionImpl</CODE> represents a single threaded context which can be used to coordinate
 * consuming and producing of messages on topics, or to demarcate transactions.
 * <P>
 */
public class TopicSessionImpl extends SessionImpl implements TopicSession {

    /**
	 * Constructor for this <code>TopicSessionImpl</code>
	 * 
	 * @param conn
	 *            JMS connection underlying this Session
	 * @param transacted
	 *            whether or not the session should provide a transactional environment
	 * @param acknowledgeMode
	 *            the type of (non) transactional acknowledgement during message consumption
	 */
    public TopicSessionImpl(ConnectionImpl conn, boolean transacted, int acknowledgeMode) throws JMSException {
        // Topic sessions always pass false for the third SessionImpl argument.
        super(conn, transacted, false, acknowledgeMode);
    }

    /**
	 * It creates a durable subscriber to the specified topic, which will be active even
	 * if the subscriber is not active. The durable subscriber accumulates messages 
	 * that arrive while the subscriber is not active and delivers them again when it
	 * is active. If another durable subscriber with the given name is already open,
	 * a <code>JMSException</code> is thrown.
	 * @param topic the non-temporary topic identity
	 * @param name the name used to identify this subscription
         * @see javax.jms.TopicSession#createDurableSubscriber(javax.jms.Topic, java.lang.String)
	 */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
        // Uses an empty selector string and noLocal false, the same defaults that
        // createSubscriber(Topic) uses.
        return super.createDurableSubscriber(topic, name, "", false);
    }

    /**
	 * It creates a durable subscriber to the specified topic, which will be active even
	 * if the subscriber is not active. The durable subscriber accumulates messages 
	 * that arrive while the subscriber is not active and delivers them again when it
	 * is active. If another durable subscriber with the given name is already open,
	 * a <code>JMSException</code> is thrown.
	 * @param topic the non-temporary topic identity
	 * @param name the name used to identify this subscription
	 * @param messageSelector only messages with properties matching this filter criteria
	 * @param noLocal whether to filter out messages sent by this subscription's client
         * @see javax.jms.TopicSession#createDurableSubscriber(javax.jms.Topic, java.lang.String, java.lang.String, boolean)
	 */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
        return super.createDurableSubscriber(topic, name, messageSelector, noLocal);
    }

    /**
	 * It creates a publisher for the specified topic. If the specified topic is a
	 * temporary topic, it must exist previously.
	 * @param topic the non-temporary topic identity
 	 * @exception InvalidDestinationException the provided topic does not exist or does not have a session.
	 * @exception IllegalStateException Session is closed.
         * @see javax.jms.TopicSession#createPublisher(javax.jms.Topic)
	 */
    public TopicPublisher createPublisher(Topic topic) throws JMSException {
        return super.createPublisher(topic);
    }

    /**
	 * It creates a subscriber for the specified topic.
	 * @param topic the non-temporary topic identity
         * @see javax.jms.TopicSession#createSubscriber(javax.jms.Topic)
	 */
    public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
        // Delegates so that the connection, session and temporary-topic checks live only in the
        // three-argument overload.
        return createSubscriber(topic, "", false);
    }

    /**
	 * It creates a subscriber for the specified topic.
	 * @param topic the non-temporary topic identity
	 * @param messageSelector only messages with properties matching this filter criteria
	 * @param noLocal whether to filter out messages sent by this subscription's client
         * @see javax.jms.TopicSession#createSubscriber(javax.jms.Topic, java.lang.String, boolean)
	 */
    public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal) throws JMSException {
        TopicSubscriberImpl retval;
        // The checks run before the subscriber is constructed, because the TopicSubscriberImpl
        // constructor already sends a request to the server for a consumer id.
        checkConnectionState();
        checkSessionState();
        // Only temporary topics are checked for existence. A permanent topic is accepted as given.
        if (topic instanceof TemporaryTopic) {
            // is temp. topic still active?
            checkTempTopicExists(topic);
        }
        // Non-durable: isDurable is false and the subscription name is an empty string.
        retval = new TopicSubscriberImpl(topic, this, false, "", messageSelector, noLocal);
        // Registered only after the constructor returns. If the server request fails, the
        // constructor throws and nothing is added to the session.
        addMessageConsumer(retval);
        return retval;
    }

    /**
	 * It creates a temporary topic. Its lifetime will be that of the
     * <CODE>TopicConnection</CODE> unless it is deleted earlier.
	 */
    public TemporaryTopic createTemporaryTopic() throws JMSException {
        return super.createTemporaryTopic();
    }

    /**
	 * It creates a Topic identity given a Topic name.
	 * @param topicName A topic name.
	 * @return Topic identity.
	 */
    public Topic createTopic(String topicName) throws JMSException {
        return super.createTopic(topicName);
    }

    /**
	 * It unsubscribes a durable subscription that has been created. The durable 
	 * subscription will receive no new messages until it is recreated. A durable
	 * subscriber identifies a durable subscription by a name specified by the client
	 * and, if set, the client identifier using the <code>setClientId</code> method.
	 * A durable subscription, which is storing messages and there is no active consumer,
	 * cannot be deleted. The behaviour of a durable subscriber that unsubscribes, while	 	 	 	 
	 * an open <code>TopicSubscriber</code> instance exists on the subscription is
	 * undefined. Session must be closed otherwise.
	 * @param name the name used to identify this subscription.
	 * @exception JMSException This subscriber doesn't exist, or its subscription is still
	 * active.
         * @see javax.jms.TopicSession#unsubscribe(java.lang.String)
	 */
    public void unsubscribe(String name) throws JMSException {
        super.unsubscribe(name);
    }

    /**
	 * It creates a <code>TopicBrowserImpl</code> object to peek at the messages on 
	 * the specified topic.
	 * @param t the topic to browse
	 * @exception JMSException the session is closed or the connection is missing or not started
	 */
    public TopicBrowserImpl createBrowser(Topic t) throws JMSException {
        // Passes an empty selector string, so all state checks happen in the two-argument
        // overload.
        return createBrowser(t, "");
    }

    /**
	 * It creates a <code>TopicBrowserImpl</code> object to peek at the messages on 
	 * the specified topic using a message selector.
	 * @param t the topic to browse
 	 * @param s only messages with properties matching this filter criteria
 	 * @exception JMSException the session is closed or the connection is missing or not started
	 */
    public TopicBrowserImpl createBrowser(Topic t, String s) throws JMSException {
        // Unlike subscriber creation, browsing also requires a connection that is present and
        // started.
        checkSessionState();
        if (getIsClosed()) throw new javax.jms.IllegalStateException("TopicSessionImpl.createBrowser: Session is closed");
        // The null check must come before isStarted(), or a missing connection would raise
        // NullPointerException instead of this JMSException.
        if (getConnection() == null) throw new JMSException("No connection available");
        if (!getConnection().isStarted()) throw new JMSException("Connection is not started");
        return new TopicBrowserImpl(t, this, s);
    }
}
