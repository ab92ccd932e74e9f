package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.ActivateAdminNotification;
import com.sap.sdb.msgServer.util.NotificationException;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * A client uses a <CODE>TopicSubscriberImpl</CODE> for receiving messages that have
 * been sent to a topic.<P>
 * A <CODE>TopicSubscriberImpl</CODE> implements the interface <CODE>TopicSubscriber</CODE>.
 */
public class TopicSubscriberImpl extends MessageConsumerImpl implements TopicSubscriber {

	private Topic myTopic;

	private boolean myNoLocal = false;

	/**
	 * Constructor for this class.
	 * 
	 * @param t
	 *            topic to subscribe messages from
	 * @param session
	 *            the ambient session
	 * @param isDurable
	 *           whether this is a durable subscription
	 * @param subscriptionName
	 *            subscription name
	 * @param selector
	 *           message selector for this subscription
	 * @param noLocal
	 *           if this is true, messages published by the own connection are not received
	 */
	public TopicSubscriberImpl(Topic t, SessionImpl session, boolean isDurable, String subscriptionName, String selector, boolean noLocal) throws JMSException {
		// super must run first. The same selector is also sent to the server in the notification
		// below.
		super(session, selector);
		myTopic = t;
		myIsDurable = isDurable;
		mySubscription = subscriptionName;
		myNoLocal = noLocal;
                // t must not be null, because getTopicName() is called on it here. The subscriber
                // is registered inactive, without a session queue: registerAsyncConsumer activates
                // it with the session's queue when it gets a listener.
                ActivateAdminNotification n = new ActivateAdminNotification(t.getTopicName(), subscriptionName,
                        session.getNetworkHandler().getClientID(),
                        null,
                        getID(),
                        false,
                        isDurable, myServerSideConsumerID,
                        selector, // message selector
                        false, // not active until a listener is set
                        myNoLocal); // whether or not to receive our own messages
                // The server assigns the consumer id. A NotificationException is rethrown as
                // JMSException, so the constructor fails and the session never registers this
                // subscriber.
                try {
                    myServerSideConsumerID = mySession.getNetworkHandler().requestID(n);
                } catch (NotificationException ne) {
                    throw new JMSException("Unable to get a consumer id for topic subscriber from the server: " + ne);
                }
	}

	/**
	 * This method returns the NoLocal value for this  <CODE>TopicSubscriberImpl</CODE>.
	 * 
	 * @return NoLocal flag value
         * @see javax.jms.TopicSubscriber#getNoLocal()
	 */
	public boolean getNoLocal() throws JMSException {
		return myNoLocal;
	}
	/**
	 * This method returns the topic to which this <CODE>TopicSubscriberImpl</CODE> is
	 * subscribed
	 * 
	 * @return topic for this subscriber
         * @see javax.jms.TopicSubscriber#getTopic()
	 */
	public Topic getTopic() throws JMSException {
		return myTopic;
	}

	/**
	 * This methods returns the name of the topic for this topic subscriber
	 * 
	 * @return topic name
	 */
	protected String getName() throws JMSException {
		return myTopic.getTopicName();
	}

	/**
	 * This method returns the durable flag setting
	 * for this topic subscriber
	 * 
	 * @return durable flag
	 */
	protected boolean getIsDurable() {
		return myIsDurable;
	}

	/**
	 * If this topic subscriber is durable, this method returns
	 * the name of the subscription.
	 * 
	 * @return name of subscription
	 */
	protected String getDurableSubscription() {
		return mySubscription;
	}

	/**
	 * This method returns the type of MessageConsumerImpl
	 *
	 * @return type of subclass
	 */
	 protected int getType() {
	 	// Returns the same value for durable and non-durable topic subscribers.
	 	return 1;
	 }

}
