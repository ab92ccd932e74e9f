package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.DeliveryModeImpl;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * A client uses a <CODE>TopicPublisher</CODE> for publishing messages on a topic. 
 * Depending on the configuration, by default, it will be created to publish persistent 
 * or non-persistent messages.<P>
 * 
 */
public class TopicPublisherImpl extends MessageProducerImpl implements TopicPublisher {

    /**
	 * Constructor of this <code>TopicPublisher</code>.
	 * 
	 * @param t
	 *            topic to send messages to
	 * @param session
	 *            the ambient session
	 */
    public TopicPublisherImpl(Topic t, SessionImpl session) {
        // The publish overloads that take no topic argument send to the topic stored here, and
        // getTopic returns it.
        super(session);
        myTopic = t;
    }

    /**
	 * This method returns the topic for this publisher.
	 * @return The topic associated with this publisher.
         * @see javax.jms.TopicPublisher#getTopic()
	 */
    public Topic getTopic() throws JMSException {
        return myTopic;
    }

    /**
	 * It publishes an original jms message to the topic assigned to this publisher.
	 * Delivery mode, priority and message lifetime are configured
	 * through the <code>setDeliveryMode</code>, <code>setPriority</code> and
	 * <code>setTimeToLive</code> methods.
	 * @param message the message to publish
         * @see javax.jms.TopicPublisher#publish(javax.jms.Message)
	 */
    public void publish(Message message) throws JMSException {
        // Producer defaults set through setDeliveryMode, setPriority and setTimeToLive are copied
        // onto the message, overwriting any values it already carried. The message must be a
        // MessageImpl. Any other Message implementation fails with ClassCastException after the
        // two header fields are already set.
        message.setJMSDeliveryMode(getDeliveryMode());
        message.setJMSPriority(getPriority());
        ((MessageImpl) message).setMessageTimeToLive(getTimeToLive());
        publishInternal((MessageImpl) message, myTopic);
    }

    /**
	 * It publishes an original jms message to the topic assigned to this publisher.
	 * @param message	the message to publish
	 * @param deliveryMode set the delivery mode for this message
   	 * @param priority set the delivery priority for this message
  	 * @param timeToLive   the message's lifetime (in milliseconds)
	 * @exception javax.jms.IllegalArgumentException If priority is outside the range 0 - 9.
	 * @exception javax.jms.InvalidDeliveryModeException If an invalid delivery mode is detected.
   	 * @exception javax.jms.JMSException Internal error
         * @see javax.jms.TopicPublisher#publish(javax.jms.Message, int, int, long)
	 */
    public void publish(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        // All three checks run before the message is touched, so an invalid priority, time to live
        // or delivery mode leaves the message unchanged.
        checkPriority(priority);
        checkTimeToLive(timeToLive);
        DeliveryModeImpl.checkModeThrowJMSException(deliveryMode);
        message.setJMSDeliveryMode(deliveryMode);
        message.setJMSPriority(priority);
        ((MessageImpl) message).setMessageTimeToLive(timeToLive);
        publishInternal((MessageImpl) message, myTopic);
    }

    /**
	 * It publishes a message to a topic for an unidentified message producer.
	 * Delivery mode, priority and message lifetime are configured
	 * through the <code>setDeliveryMode</code>, <code>setPriority</code> and
	 * <code>setTimeToLive</code> methods.
	 * @param topic The topic to publish this message to.
      	 * @param message The message to send.
          * @see javax.jms.TopicPublisher#publish(javax.jms.Topic, javax.jms.Message)
	 */
    public void publish(Topic topic, Message message) throws JMSException {
        message.setJMSDeliveryMode(getDeliveryMode());
        message.setJMSPriority(getPriority());
        ((MessageImpl) message).setMessageTimeToLive(getTimeToLive());
        // Sends to the topic argument, not to the topic this publisher was created for.
        publishInternal((MessageImpl) message, topic);
    }

    /**
	 * It publishes a message to a topic for an unidentified message producer,
	 * specifying delivery mode, priority and time to live.
	 * @param		     topic 	The topic destination(can be null).
    	 * @param          message 	The message to send.
    	 * @param          deliveryMode   The delivery mode to use.
    	 * @param          priority  	    The priority for this message.
	 * @param          timeToLive	The message's lifetime (in milliseconds)
	 * @exception javax.jms.IllegalArgumentException If priority is outside the range 0 - 9.
	 * @exception javax.jms.InvalidDeliveryModeException If an invalid delivery mode is detected.
         * @see javax.jms.TopicPublisher#publish(javax.jms.Topic, javax.jms.Message, int, int, long)
	 */
    public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        // Same validation order as the four-argument publish: every check completes before any
        // header field is written.
        checkPriority(priority);
        checkTimeToLive(timeToLive);
        DeliveryModeImpl.checkModeThrowJMSException(deliveryMode);
        message.setJMSDeliveryMode(deliveryMode);
        message.setJMSPriority(priority);
        ((MessageImpl) message).setMessageTimeToLive(timeToLive);
        // The topic argument is passed through unchanged, including when it is null.
        publishInternal((MessageImpl) message, topic);
    }
}
