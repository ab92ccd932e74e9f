package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.ActivateAdminNotification;
import com.sap.sdb.msgServer.util.ClientSessionAddress;
import com.sap.sdb.msgServer.util.DeactivateAdminNotification;
import com.sap.sdb.msgServer.util.MessageNotification;
import com.sap.sdb.msgServer.util.NotificationException;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/**
 * The MessageConsumer interface is where all messages delivered to a destination are received. 
 * The abstract class MessageConsumerImpl be used to realize a Queue- or TopicSubscriber, 
 * but is not used to realize a normal MessageConsumer.
 *
 */

public abstract class MessageConsumerImpl implements MessageConsumer {

	public final static int CONSUMER_TYPE_QUEUERECEIVER = 0;
	public final static int CONSUMER_TYPE_TOPICSUBSCRIBER = 1;

	/**
	 * Shared counter for client IDs, starting at 1 and advanced once per construction; the
	 * resulting ID is the key the session uses to look this consumer up.
	 */
	static int myCurrentID = 1;

	/**
	 * Client ID of consumer
	 */
	private Integer myID;

	/**
	 * Server ID of consumer
	 */
	protected long myServerSideConsumerID;

	/**
	 * True is consumer is durable.
	 */
	protected boolean myIsDurable;

	/**
	 * Durable Subscription identifier of consumer
	 */
	protected String mySubscription;

	/**
	 * reference to own session
	 */
	protected SessionImpl mySession;

	/**
	 * Reference to MessageListener if set, else null
	 */
	private MessageListener myMessageListener;

	/**
	 * Message Selector defined for consumer
	 */
	protected String myMsgSelector;

	/**
	 * Stays true until registerAsyncConsumer has activated the consumer on the server; read back
	 * through activateOnServerAtSessionRestart.
	 */
	private boolean myActivateOnServerAtSessionRestart;

	/**
	 * Creates an instance of an MessageConsumerImpl and gives
	 * it a new, unique identification.
	 * Does not yet register the new consumer with the session.
	 * @param newSession the session in which the new consumer should be registered.
	 * @param msgSelector the message selector to to be used for receiving messages.
	 */

	public MessageConsumerImpl(SessionImpl newSession, String msgSelector) {
		// consumers may be created on several threads at once
		synchronized (MessageConsumerImpl.class) {
			myID = new Integer(myCurrentID++);
		}
		mySession = newSession;
		myMessageListener = null;
		// Locally generated placeholder; registerConsumer replaces it with the ID returned by the
		// server.
		myServerSideConsumerID = ClientOID.getNext();
		myMsgSelector = msgSelector;
		myActivateOnServerAtSessionRestart = true;
	}

	/**
	 * Closes the consumer.
	 * <P>This should be done when a consumer is not being used anymore.
	 * @exception JMSException if JMS fails to close consumer because of an internal
	 * error
	 */

	public void close() throws JMSException {
		// Passing true removes the consumer from the session and deactivates it on the server;
		// durable subscriptions are kept on the server.
		unregisterConsumer(true /* remove */);
	}

	/**
	 * Gets the consumer's message listener if one has been set.
	 * @exception JMSException if JMS fails to get the listener
	 * because of an internal error
	 */

	public MessageListener getMessageListener() throws JMSException {
		return myMessageListener;
	}

	/**
	 * Gets this consumer's message selector expression.
	 * @exception JMSException if JMS fails to get the message selector
	 * because of an internal error.
	 */

	public String getMessageSelector() throws JMSException {
		return myMsgSelector;
	}

	/**
	 * Receives the next message produced for this message consumer.
	 * <P>This call blocks indefinitely until a message is produced or until this
	 * message consumer is closed. 
	 * <P>If this <CODE>receive</CODE> is done within a transaction, the
	 * consumer retains the message until the transaction commits.
	 * @return the next message produced for this message consumer, or null if
	 * this message consumer is concurrently closed.
	 * @exception JMSException if JMS fails to receive the next message
	 * because of an internal error
	 */

	public Message receive() throws JMSException {
		checkReceiveAllowed();
		// A timeout of 0 with dontWait false blocks until a message arrives or the consumer is
		// closed.
		return internalReceive(0, false);
	}

	/**
	 * Receives the next message that arrives within the specified timeout 
	 * interval.
	 * <P>This call blocks until a message arrives, the
	 * timeout expires or this message consumer is closed. 
	 * A <CODE>timeout</CODE> of zero never expires, and the call blocks indefinitely. 
	 * <P>If this <CODE>receive</CODE> is done within a transaction, the
	 * consumer retains the message until the transaction commits.
	 * @param timeout the timeout value (in milliseconds)
	 * @return the next message produced for this message consumer, or null if
	 * the timeout expires or this message consumer is concurrently closed.
	 * @exception JMSException if JMS fails to receive the next message
	 * because of an internal error
	 */

	public Message receive(long timeout) throws JMSException {
		checkReceiveAllowed();
		return internalReceive(timeout, false);
	}

	/**
	 * Receives the next message if one is immediately available.
	 * <P>If this <CODE>receive</CODE> is done within a transaction, the
	 * consumer retains the message until the transaction commits.
	 * @return the next message produced for this message consumer, or null if
	 * a message is not immediately available.
	 * @exception JMSException if JMS fails to receive the next message
	 * because of an internal error
	 */

	public Message receiveNoWait() throws JMSException {
		checkReceiveAllowed();
		// dontWait is true, so the timeout of 0 here does not mean waiting without limit.
		return internalReceive(0, true);
	}

	/**
	 * Sets the consumer's message listener.
	 * <P>Setting a message listener to null is the same as unsetting the
	 * listener.
	 * @param listener the listener to be associated with the consumer.
	 * @exception JMSException if JMS fails to set the listener because
	 * of an internal error.
	 * @see MessageConsumer#getMessageListener
	 */

	public void setMessageListener(MessageListener listener) throws JMSException {
		// Adds the consumer to the session first if it is not there yet, so a listener is only
		// ever stored on a registered consumer.
		checkRegistered();
		myMessageListener = listener;
		// on a started connection the session start that activates the consumer has passed
		if (mySession.getConnection().isStarted() && myActivateOnServerAtSessionRestart) {
			registerAsyncConsumer();
		}
	}

	/**
	 * Returns the type of the consumer.
	 * @return the type of the consumer (int).
	 */
	protected abstract int getType();

	/**
	 * Returns the session in which this consumer is created.
	 * @return	the session for this consumer
	 */
	public SessionImpl getSession() {
		return mySession;
	}

	/**
	 * Returns the client id assigned to this consumer.
	 * @return	the ID of this consumer
	 */
	public Integer getID() {
		return myID;
	}

	/**
	 * Retrieves the destinations name of the consumer.
	 * The name depends on type of consumer: in the case of messages
	 * received by a queue, the queue name is returned; if a topic 
	 * consumer, the name of the topic is returned.
	 * @return the name of the consumer
	 * @exception JMSException when demanded
	 */
	protected abstract String getName() throws JMSException;

	/**
	 * Inform the server for consumers which are associated with asynchronous listeners
	 * as well as inform the session when messageConsumers are created during runtime.
	 * @throws JMSException when demanded
	 */
	public void registerAsyncConsumer() throws JMSException {
		// Only consumers with a listener are activated on the server here; synchronous consumers
		// are served through getAMessage instead.
		if (myMessageListener != null) {
			registerConsumer();
			myActivateOnServerAtSessionRestart = false; // already activated on the server
		}
	}

	/**
	 * Called by close and unregister consumer from session and from Server.
	 * Unregisters the MessageListener in Server.
	 * @param remove determines whether the consumer should be removed from the session
	 * @throws JMSException when demanded
	 */
	protected void unregisterConsumer(boolean remove) throws JMSException {
		MessageConsumerImpl aConsumer = null;
		String address = null;

		// A closed session is reported before the consumer lookup.
		mySession.checkSessionClosed();

		aConsumer = mySession.getMessageConsumer(myID);
		// Closing a consumer that is not, or no longer, in the session throws, so a second close
		// fails here.
		if (aConsumer == null) {
			throw new JMSException("No consumer with Client ID <" + myID + "> in session registered");
		}

		// With remove false, the method only checks that the consumer is registered and does
		// nothing else.
		if (remove) {
			// remove is reused as the flag sent to the server. The cast assumes only
			// TopicSubscriberImpl reports CONSUMER_TYPE_TOPICSUBSCRIBER.
			if ((getType() == CONSUMER_TYPE_TOPICSUBSCRIBER) && ((TopicSubscriberImpl) this).getIsDurable()) {
				// durable subscribers are not removed on the server side
				remove = false;
			}

			// The consumer leaves the session before the server request, so it stays out of the
			// session even if that request throws.
			aConsumer = mySession.removeMessageConsumer(myID);
			if (aConsumer == null) {
				throw new JMSException("No consumer with Client ID <" + myID + "> in session registered");
			}

			// The session queue ID goes into the address only for listener consumers; synchronous
			// ones use a null queue part.
			if (aConsumer.getMessageListener() != null) {
				address = ClientSessionAddress.createClientSessionAddressString(mySession.getNetworkHandler().getClientID().toString(),
						mySession.getQueueID());
			} else {
				address = ClientSessionAddress.createClientSessionAddressString(mySession.getNetworkHandler().getClientID().toString(), null);
			}

			// deregister consumer
			DeactivateAdminNotification command = new DeactivateAdminNotification(
					0, address, remove,
					myServerSideConsumerID);

			try {
				mySession.getNetworkHandler().request(command, true);
			} catch (IOException ex) {
				throw new JMSException("Unable to unregister the AsyncListener in the server: " + ex);
			} catch (InterruptedException ex) {
				throw new JMSException("Unable to unregister the AsyncListener in the server: " + ex);
			}
			
			// Reached only after the server request succeeded; on failure the listener stays set.
			myMessageListener = null;
		}
	}

	/**
	 * Close subscriber at server side (make it unused) and unsubscribe it (let it get lost)
	 * @throws JMSException when demanded
	 */
	public void unsubscribeDurableConsumer() throws JMSException {
		String address = null;

		mySession.checkSessionState();

		// Only a non-durable topic subscriber is rejected; queue receivers pass this check.
		if ((getType() == CONSUMER_TYPE_TOPICSUBSCRIBER) && !((TopicSubscriberImpl) this).getIsDurable()) {
			throw new JMSException("Consumer not durable");
		}

		// The result is not checked, so unlike unregisterConsumer this does not throw for a
		// consumer missing from the session.
		mySession.removeMessageConsumer(myID);

		if (myMessageListener != null) {
			address = ClientSessionAddress.createClientSessionAddressString(mySession.getNetworkHandler().getClientID().toString(),
					mySession.getQueueID());
		} else {
			address = ClientSessionAddress.createClientSessionAddressString(mySession.getNetworkHandler().getClientID().toString(), null);
		}

		// deregister consumer
		DeactivateAdminNotification command = new DeactivateAdminNotification(
				1, address, true, myServerSideConsumerID);

		// remove is true here, so the server discards the subscription itself, not just its
		// activation.
		try {
			mySession.getNetworkHandler().requestOK(command);
		} catch (NotificationException ex) {
			throw new JMSException("Unable to unregister the AsyncListener in the server: " + ex);
		} catch (InterruptedException ex) {
			throw new JMSException("Unable to unregister the AsyncListener in the server: " + ex);
		}

		myMessageListener = null;
	}

	/**
	 * Called by receive, receiveNoWait
	 */
	private Message internalReceive(long timeout, boolean dontWait) throws JMSException {
		// returns message which should be delivered or null if nothing should
		// be delivered!

		MessageNotification msgntf = null;
		MessageImpl retval = null;

		// throw exception if asynchronous listener is set
		if (myMessageListener != null) {
			// Complements checkReceiveAllowed, which only looks at listeners bound to the session.
			throw new JMSException("Synchronous listening not allowed, while MessageListener is registered");
		}

		// get next message for this consumer
		synchronized (mySession) {

			// The session monitor is held for the whole wait, so a blocking receive keeps any
			// other code synchronizing on this session waiting until it returns.
			msgntf = mySession.getNetworkHandler().getAMessage(getName(), getType(), timeout, dontWait, myServerSideConsumerID);
			if (msgntf != null) {
				MessageConsumerImpl aConsumer = mySession.getMessageConsumer(myID);
				// The consumer was closed while waiting; the fetched message is dropped and not
				// acknowledged.
				if (aConsumer == null) {
					return null;
				}

				// A notification may carry no message; then null is returned and nothing is
				// acknowledged.
				retval = msgntf.getMessage();

				if (retval != null) {
					// The consumer ID is stamped before the acknowledge so the acknowledgement
					// names this consumer.
					msgntf.getMessageConsumerInfo().setConsumerID(myServerSideConsumerID);
					retval.prepareForClient();
					mySession.acknowledgeReceivedMsg(msgntf);
				}
			}

			return retval;
		}
	}

	/**
	 * Sends a command to the server to register this consumer.
	 */
	private void registerConsumer() throws JMSException {
		boolean isQueue = false;
		boolean isDurable = false;
		boolean noLocal = false;
		String durableSubscription = "";

		// Queue receivers send an empty subscription name, not durable and noLocal false.
		if (getType() == CONSUMER_TYPE_QUEUERECEIVER) {
			isQueue = true;
		} else {
			durableSubscription = ((TopicSubscriberImpl) this).getDurableSubscription();
			isDurable = ((TopicSubscriberImpl) this).getIsDurable();
			noLocal = ((TopicSubscriberImpl) this).getNoLocal();
		}

		// register consumer
		ActivateAdminNotification command = new ActivateAdminNotification(getName(), durableSubscription,
				mySession.getNetworkHandler().getClientID(), mySession.getQueueID(), getID(), isQueue, isDurable,
				myServerSideConsumerID, myMsgSelector, true,
				noLocal);

		// The deactivate command below must be built after this, since it needs the
		// server-assigned ID.
		try {
			// ask the server for an id to identify this consumer
			myServerSideConsumerID = mySession.getNetworkHandler().requestID(command);
			
			// if Consumer is registered while session is stopped, make it available 
			if(mySession.isReceivingQueueDeactivated()) {
				String address = null;
				if (myMessageListener != null) {
					address = ClientSessionAddress.createClientSessionAddressString(mySession.getNetworkHandler().getClientID().toString(),
							mySession.getQueueID());
				} else {
					address = ClientSessionAddress.createClientSessionAddressString(mySession.getNetworkHandler().getClientID().toString(), null);
				}

				// make the consumer available on the server
				DeactivateAdminNotification deactivateCommand = new DeactivateAdminNotification(
						2, address, false, myServerSideConsumerID);				
				mySession.getNetworkHandler().requestOK(deactivateCommand);				
			}			
			
		} catch (NotificationException ex) {
			throw new JMSException("Unable to register the AsyncListener in the server: " + ex);
		} catch (InterruptedException ex) {
			throw new JMSException("Unable to register the AsyncListener in the server: " + ex);
		}
	}

	/**
	 * Checks in order: connection started, no listener bound in the session, then registers the
	 * consumer on demand, so the first synchronous receive adds it to the session.
	 */
	private void checkReceiveAllowed() throws JMSException {
		// check if Session is in correct state for synchronous receive
		if (!mySession.getConnection().isStarted()) {
			throw new JMSException("Receive not allowed: connection not started.");
		}

		if (mySession.existAsyncConsumer()) {
			throw new JMSException(
					"Receive not allowed: asynchronous message listeners are already bound to session.");
		}

		checkRegistered();
	}

	/**
	 * Lazily adds this consumer to the session when it is not found by its client ID.
	 */
	private void checkRegistered() throws JMSException {
		MessageConsumerImpl aConsumer = mySession.getMessageConsumer(myID);
		if (aConsumer == null) {
			//the durableSubscribers need a special treatment to avoid to double registration in the session!!
			if (myIsDurable) {
				if (mySession.getDurableConsumer(mySubscription) == null) {
					mySession.addDurableMessageConsumer(this, mySubscription);
				} else {
					mySession.addMessageConsumer(this);
				}
			} else {
				mySession.addMessageConsumer(this);
			}
		}
	}

	/**
	 * Get the information if this consumer should be reregistered at the server
	 * @return boolean which defines if the consumer should be reregistered at the server
	 */
	protected boolean activateOnServerAtSessionRestart() {
		return myActivateOnServerAtSessionRestart;
	}	
}
