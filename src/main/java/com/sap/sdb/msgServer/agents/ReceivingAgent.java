package com.sap.sdb.msgServer.agents;

import com.sap.sdb.msgServer.client.DestinationImpl;
import com.sap.sdb.msgServer.client.MessageImpl;
import com.sap.sdb.msgServer.database.ConsumerList;
import com.sap.sdb.msgServer.database.DBConnectionPool;
import com.sap.sdb.msgServer.database.DestinationList;
import com.sap.sdb.msgServer.database.MessageTable;
import com.sap.sdb.msgServer.database.SendOrderTable;
import com.sap.sdb.msgServer.database.UserConnection;
import com.sap.sdb.msgServer.msgselector.MsgSelector;
import com.sap.sdb.msgServer.service.JmsService;
import com.sap.sdb.msgServer.service.ServiceException;
import com.sap.sdb.msgServer.util.BrowserNotification;
import com.sap.sdb.msgServer.util.ErrorNotification;
import com.sap.sdb.msgServer.util.MessageConsumerInfo;
import com.sap.sdb.msgServer.util.MessageNotification;
import com.sap.sdb.msgServer.util.Notification;
import com.sap.sdb.msgServer.util.NotificationQueue;
import com.sap.sdb.msgServer.util.SyncReceiveNotification;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

/**
 * reads messages from the client and put it into the send-table in
 *  the db-cluster.
 */
public class ReceivingAgent extends Agent {

	/**
	 * One database connection is kept across calls and reused by every send, publish and browse;
	 * initConnection opens it on first use and finishWork rolls it back and closes it.
	 */
	private UserConnection m_connection = null;

	/**
	 * Scratch list of the synchronous consumers for the message in progress; send and publish
	 * clear it in their finally blocks, so it never carries consumers over to the next message.
	 */
	Vector mySyncConsumers = new Vector(10);

	/**
	 * Constructor for ReceivingAgent.
	 * @param  parent  the parent JmsService
	 * @param  notQueue  the notification queue
	 */
	public ReceivingAgent(JmsService parent, NotificationQueue notQueue) throws ServiceException {
		super(parent, "ReceivingAgent", notQueue);
	}

	/**
	 * handles a send/publish, browser or synchronous receive notification
	 * after checking the client's authorization.
	 * @param n the notification
	 * @see com.sap.sdb.msgServer.agents.Agent#doCommand(Notification)
	 */
	public Notification doCommand(Notification n) {
		// Counted before validation, so rejected and invalid notifications are counted too.
		increaseNotificationCount();
		try {
			if (!(n instanceof MessageNotification)) {
				if (n instanceof BrowserNotification) {
					// check authorization (type 0 = queue):
					BrowserNotification browseNot = (BrowserNotification) n;
					// Authorization is checked before any database work; a failure ends up as an
					// ErrorNotification through the catch blocks below.
					checkAuthorization(browseNot.getDestName(), 
									   browseNot.getType() == BrowserNotification.QUEUE_BROWSER_NOTIFICATION,
									   browseNot.getClientSessionAddress().getClientID(), false);
					
					return browserPoll((BrowserNotification) n);
				}
				else if (n instanceof SyncReceiveNotification) {
					SyncReceiveNotification syncNot = (SyncReceiveNotification) n;
					// check authorization (type 0 = queue):
					checkAuthorization(syncNot.getDestName(), 
									   syncNot.getDestType() == 0,						 
									   n.getClientSessionAddress().getClientID(), true);
					
					return SyncReceiveHandler.handleSyncRecReq((SyncReceiveNotification) n);
				}
				return new ErrorNotification("Command not valid for ReceivingAgent");
			}
			// it's a send- or publish-request:
			
			MessageNotification messageNot = (MessageNotification) n;
			// check authorization (types 0 and 1 are sends to a queue):
			checkAuthorization(((DestinationImpl) messageNot.getMessage().getJMSDestination()).getDestinationName(), 
							   n.getType() == MessageNotification.SEND_TRANSACTED || n.getType() == MessageNotification.SEND_COMMIT,
							   messageNot.getClientSessionAddress().getClientID(), false);

			// Types 0 and 1 send to a queue, 2 and 3 publish to a topic; the odd types pass commit
			// = true, meaning the message is outside a client transaction.
			if (n.getType() == MessageNotification.SEND_TRANSACTED) {
				send((MessageNotification) n, false);
			}
			else if (n.getType() == MessageNotification.SEND_COMMIT) {
				send((MessageNotification) n, true);
			}
			else if (n.getType() == MessageNotification.PUBLISH_TRANSACTED) {
				publish((MessageNotification) n, false);
			}
			else if (n.getType() == MessageNotification.PUBLISH_COMMIT) {
				publish((MessageNotification) n, true);
			}
			else {
				return new ErrorNotification("Invalid notification type: " + n.getType());	
			}
			return FreeLists.getOkNotification();
		}
		catch (ReceivingException re) {
			logException(re);
			return new ErrorNotification(re);
		}
		catch (AdminException ae) {
			logException(ae);
			return new ErrorNotification(ae);
		}
		catch (JMSException jmse) {
			logException(jmse);
			return new ErrorNotification(jmse);
		}
	}

	/**
	 * roll back and close the connection -
	 *  for clean shut down of system
	 */
	public void finishWork() throws Exception {
		if (m_connection != null) {
			try {
				m_connection.rollback();
			} finally {
				m_connection.close();	
				m_connection = null;
			}
		}
	}

	/**
	 * the main method for sending a message:
	 * 1) message table: insert msg
	 * 2) send order table: insert the entry for the queue
	 * @param messageNot
	 * @param commit    If true, the message is not part of a client transaction
	 *                  and may be handed to a waiting synchronous consumer
	 */
	private void send(MessageNotification messageNot, boolean commit) throws ReceivingException {
		
		// Set before the try so the warning in the SQLException handler can always print it.
		long messageID = 0;
		long consumerID = 0;
		MessageConsumerInfo syncConsumerInfo = null;
		
		try {
			MessageImpl aMessage = messageNot.getMessage();
			int modeDelivery = aMessage.getJMSDeliveryMode();
			aMessage.prepareForClient();
			
			// -1 marks "no client transaction"; later checks treat any transactionID below 1 as
			// non-transactional.
			long transactionID = -1;
			if (!commit) {
				transactionID = messageNot.getTransactionID();
			}
				
			messageID = aMessage.getMessageID();
			if (messageID < 0) {
				throw new ReceivingException("messageID is not valid.");
			}
			
			// set timestamp and destination:
			long timeStamp = JmsService.getTimeStamp();
			aMessage.setJMSTimestamp(timeStamp);
			
			String queueName = ((Queue) aMessage.getJMSDestination()).getQueueName();
			long queueID = DestinationList.getDestinationID(queueName, true);
			if (queueID < 0) {
				throw new JMSException("Queue " + queueName + " not found");
			}
			
			long timeToLive = aMessage.getMessageTimeToLive();
			int messagePriority = aMessage.getJMSPriority();
			// A positive time-to-live becomes an absolute expiry time, e.g. ttl 5000 at timestamp
			// 1000000 gives 1005000; zero or less is stored unchanged.
			if (timeToLive > 0) {
				timeToLive += timeStamp;
			}
			
			// Rolls back anything left uncommitted on the shared connection before the new
			// inserts.
			initConnection();
			
			// add the message into the database:
			MessageTable.createMessage(m_connection, aMessage, queueID);
			
			// Only a message outside a client transaction may go straight to a waiting synchronous
			// receiver.
			if (commit) {
				// check if a consumer waits synchronously:
				syncConsumerInfo = SyncReceiveHandler.getQueueConsumer(m_connection, modeDelivery, messageID,
																	   queueID);
			}
			
			// add the message to the sendorder table:								
			
			boolean notifySendOrderPolling = false;
			boolean notifySyncConsumer = false;
			
			boolean hasActiveConsumer = ConsumerList.hasActiveConsumer(true, consumerID, queueID);
				   
			// In-proc state 2 reserves the order row for the synchronous consumer that was found.
			if (syncConsumerInfo != null) {	// => receiver is waiting synchronously (in-proc state 2)
				SendOrderTable.insertOrderForQueue(m_connection, modeDelivery, messageID,
												   syncConsumerInfo.getConsumerID(), queueID,
												   transactionID, messagePriority, 
												   timeToLive, 2,
												   hasActiveConsumer);
				mySyncConsumers.add(syncConsumerInfo);
				notifySyncConsumer = true;
			}
			else {
				// insert into the sendorder table:
				SendOrderTable.insertOrderForQueue(m_connection, modeDelivery, messageID,
												   queueID, transactionID, messagePriority, 
												   timeToLive, hasActiveConsumer);

				// The poller is woken only for a non-transactional message that has an active
				// consumer.
				if (hasActiveConsumer && transactionID < 1) {
					notifySendOrderPolling = true;
				}
			}
			// Commit before any notification, so the receiver finds the committed rows.
			m_connection.commit();

			if (notifySyncConsumer) {
				sendMessageToSyncConsumers(mySyncConsumers, aMessage, modeDelivery);
			}
			if (notifySendOrderPolling) {
				SendOrderPolling.notifyMessageArrived(modeDelivery);
			}
		}
		catch (SQLException e) {

			// SQL error code 200 is logged as a warning and the message is dropped; doCommand then
			// still answers with the OK notification.
			if (e.getErrorCode() == 200) {
				log("WARNING: Ignore message <" + messageID + ">; already retreived!");
				return;
			}
			logException(e);
			throw new ReceivingException(e);
		}
		catch (JMSException e) {
			// @TODO rollback
			logException(e);
			throw new ReceivingException(e);
		}
		finally {
			// Runs on every path, including the early return for error code 200.
			mySyncConsumers.clear();
		}

	}

	/**
	 * looks in the message table, whether a new message for the queue has arrived,
	 * after the browserNotification was last served.
	 * If yes, it returns a message notification with the message,
	 * if no, it returns a message notification with a null message.
	 *
	 * @param notification   the BrowserNotification
	 */
	private MessageNotification browserPoll(BrowserNotification notification) 
		throws ReceivingException
	{
		MessageNotification messageNot = null;
		try {
			// Type 0 means a queue browser; any other type is looked up as a topic.
			boolean isQueue = notification.getType() == BrowserNotification.QUEUE_BROWSER_NOTIFICATION;
			String destName = notification.getDestName();

			long destID = DestinationList.getDestinationID(destName, isQueue);
			
			if (destID < 0) {
				throw new JMSException("Destination " + destName + " not found");
			}

			MessageImpl aMessage     = null;
			long lastMessageID       = notification.getLastMessageID();
			final MsgSelector selector = getJmsService().getBrowserSelector(new Long(notification.getID()));

			initConnection();
			
			// look in the transient store (1) first, then in the persistent store (2):
			if (DBConnectionPool.existsTransientConnection()) {
				aMessage = getMsgForBrowserPolling(1, destID, lastMessageID, 
												   selector, isQueue);
			}

			if (aMessage == null && DBConnectionPool.existsPersistentConnection()) {
				aMessage = getMsgForBrowserPolling(2, destID, lastMessageID, 
												   selector, isQueue);
			}
			
			// A notification is returned even when nothing was found; setNullMessage tells the
			// browser there is no new message.
			messageNot = FreeLists.getMessageNot(aMessage);
			if (aMessage == null){
				messageNot.setNullMessage();
			}

			// Ends the read transaction so the shared connection holds no open work.
			m_connection.commit();
		}
		catch (SQLException se) {
			logException(se);
			throw new ReceivingException(se);
		}
		catch (JMSException jmse) {
			logException(jmse);
			throw new ReceivingException(jmse);
		}

		return messageNot;
	}

	/**
	 * get s Message for BrowserPolling if there is one.
	 */
	private MessageImpl getMsgForBrowserPolling(int modeDelivery, long destID, long lastMessageID, 
												MsgSelector selector, boolean queueOrders)
		throws JMSException, ReceivingException, SQLException
	{

		MessageImpl aMessage = null;
		ResultSet result = null;
		long messageID = 0;
		try {
			result = SendOrderTable.getResultForBrowser(m_connection, modeDelivery, destID, lastMessageID,
														queueOrders);
			
			// Stops at the first row whose ID in column 4 is positive and whose message matches
			// the selector; a non-matching row resets the ID to 0 so the scan goes on.
			while (result != null && result.next() && messageID < 1) {
				messageID = result.getLong(4);
							
				if (messageID > 0) {
					// check that the selector matches:
					if (!MessageTable.matches(m_connection, modeDelivery, messageID, selector)) {
						// if the selector doesn't match, continue
						messageID = 0;
						aMessage = null;
					}
				}
			}
			if (messageID > 0){
				aMessage = MessageTable.findByID(m_connection, modeDelivery, messageID);
				
				// An order row whose message cannot be loaded is reported as an error rather than
				// as "no message".
				if (aMessage == null) {
					throw new ReceivingException("Message for QueueBrowser not found "
												 + "(MessageID: " + messageID + ")");
				}
			}
		}
		finally {
			// A failure to close is only logged, so it cannot replace the result or the exception
			// already in flight.
			try {
				if (result != null) {
					result.close();
					result = null;
				}
			}
			catch (SQLException e) {
				log("Could not close result set due to: " + e);
			}
		}
		
		return aMessage;
	}

	/**
	 * the main method for sending/publishing a message:
	 * 1) message table: insert msg
	 * 2) send order table: insert entries for all possible consumers
	 * @param messageNot
	 * @param commit    If true, the message is not part of a client transaction
	 *                  and may be handed to waiting synchronous consumers
	 */
	private void publish(MessageNotification messageNot, boolean commit) throws ReceivingException {
		// STEP ONE: Insert the message into the database:
		long messageID = 0;
		ResultSet result = null;

		MsgSelector selector = null;
		MessageConsumerInfo syncConsumerInfo = null;
		MessageConsumerInfo asyncConsumerInfo = null;

		try {

			MessageImpl aMessage = messageNot.getMessage();
			int modeDelivery = aMessage.getJMSDeliveryMode();
			aMessage.prepareForClient();

			long transactionID = -1;
			if (!commit) {
				transactionID = messageNot.getTransactionID();
			}

			messageID = aMessage.getMessageID();
			if (messageID < 0) {
				throw new ReceivingException("messageID is not valid.");
			}

			// set timestamp and destination:
			String topicName = ((Topic) aMessage.getJMSDestination()).getTopicName();
			long topicID = DestinationList.getDestinationID(topicName, false);
			if (topicID < 0) {
				throw new JMSException("Topic " + topicName + " not found");
			}

			long timeStamp = JmsService.getTimeStamp();
			aMessage.setJMSTimestamp(timeStamp);

			long timeToLive = aMessage.getMessageTimeToLive();
			if (timeToLive > 0) {
				timeToLive += timeStamp;
			}
			int messagePriority = aMessage.getJMSPriority();

			initConnection();

			// get all possible consumers:
			result = SendOrderTable.getPossibleConsumersForTopic(m_connection, modeDelivery, topicID);
			long msgSeq     = 0, transSeq = 0;
			boolean bMessageCreated = false;
			int iInProc     = 0;
			boolean bInsertSendOrder = true;
			int iPort       = 0;
			boolean notifySendOrderPolling = false;
			boolean notifySyncConsumers = false;
			Vector consumerIds = new Vector();
			long consumerID = 0;

			// All consumer IDs are read and the result set closed and committed before the loop,
			// because the loop runs further statements on the same connection.
			if (result != null) {
				while (result.next()) {
					consumerIds.add(new Long(result.getLong(1)));
				}
				result.close();
				result = null;
			}
			m_connection.commit();

			for (int i = 0; i < consumerIds.size(); i++) {

				consumerID = ((Long) consumerIds.get(i)).longValue();
				selector = null;
				syncConsumerInfo = null;
				asyncConsumerInfo = null;
				bInsertSendOrder = true;

				// check whether a consumer waits synchronously:
				asyncConsumerInfo = ConsumerList.getActiveConsumer(consumerID);
				if (asyncConsumerInfo != null) {
					selector = asyncConsumerInfo.getMsgSelector();
				}
				else {
					if (commit) {
						syncConsumerInfo = SyncReceiveHandler.getTopicConsumer(consumerID, topicID);
						if (syncConsumerInfo != null) {
							selector = syncConsumerInfo.getMsgSelector();
						}
					}
					if (syncConsumerInfo == null) {
						// => get the selector:
						asyncConsumerInfo = ConsumerList.getInactiveConsumer(consumerID);
						if (asyncConsumerInfo != null) {
							selector = asyncConsumerInfo.getMsgSelector();
						}
					}
				}

				// check if consumer is a noLocal-consumer:
				// is true for both asyncConsumerInfo and syncConsumerInfo
				if (asyncConsumerInfo != null && asyncConsumerInfo.getNoLocal()) {
					iPort = (asyncConsumerInfo.getClientSessionAddress()).getClientPort();

					if (iPort == messageNot.getPort()) {
						bInsertSendOrder = false;
					}
					else {
						bInsertSendOrder = true;
					}
				}
				if (syncConsumerInfo != null && syncConsumerInfo.getNoLocal()) {
					iPort = (syncConsumerInfo.getClientSessionAddress()).getClientPort();

					if (iPort == messageNot.getPort()) {
						bInsertSendOrder = false;
					}
					else {
						bInsertSendOrder = true;
					}
				}

				if (bInsertSendOrder && (selector == null || selector.matches(aMessage.getHeaderFields(), 
																			  aMessage.getPropertyList()))) {

					// The message row is created only when the first consumer matches, so a
					// message nobody wants is never stored; both sequence numbers are read once
					// and shared by all its order rows.
					if (!bMessageCreated) {		// => create message only, if someone wants it
						MessageTable.createMessage(m_connection, aMessage, topicID);
						bMessageCreated = true;
						// get the sequence numbers:
						msgSeq   = DestinationList.getSequenceNumberForMsg(m_connection, topicID);
						transSeq = DestinationList.getSequenceNumberForTrans(m_connection);
					}

					boolean hasActiveConsumer = ConsumerList.hasActiveConsumer(false, consumerID,
																			   topicID);

					// insert into the send order table for the ConsumerID:
					if (syncConsumerInfo != null) {
						// => receiver is waiting synchronously (in-proc state 2)
						mySyncConsumers.add(syncConsumerInfo);
						iInProc = 2;
						notifySyncConsumers = true;
					}
					else {
						iInProc = 0;
						if (hasActiveConsumer && transactionID < 1) {
							notifySendOrderPolling = true;
						}
					}
					SendOrderTable.insertOrderForTopic(m_connection, modeDelivery, messageID, consumerID, topicID,
													   msgSeq, transSeq, transactionID,
													   messagePriority, timeToLive, iInProc, 
													   hasActiveConsumer);
				}
			}
			// One commit covers the message and all its order rows.
			m_connection.commit();

			if (notifySyncConsumers) {
				sendMessageToSyncConsumers(mySyncConsumers, aMessage, modeDelivery);
			}
			if (notifySendOrderPolling) {
				SendOrderPolling.notifyMessageArrived(modeDelivery);
			}
		}
		catch (SQLException e) {

			if (e.getErrorCode() == 200) {
				log("WARNING: Ignore message <" + messageID + ">; already retreived!");
				return;
			}
			logException(e);
			throw new ReceivingException(e);
		}
		catch (JMSException e) {
			// @TODO rollback
			logException(e);
			throw new ReceivingException(e);
		}
		finally {
			try {
				if (result != null) {
					result.close();
					result = null;
				}
			}
			catch (SQLException e) {
				log("Could not close result set due to: " + e);
			}

			mySyncConsumers.clear();
		}
	}

	/**
	 * sends message to all synchronous consumers:
	 */
	private void sendMessageToSyncConsumers(Vector syncTopicConsumers, MessageImpl aMessage, int modeDelivery)
		throws ReceivingException, SQLException
	{

		MessageConsumerInfo syncConsumerInfo = null;
		// An exception from one consumer stops delivery to the rest of the list.
		for (Enumeration syncEnum = syncTopicConsumers.elements(); syncEnum.hasMoreElements();) {
			syncConsumerInfo = (MessageConsumerInfo) syncEnum.nextElement();

			SyncReceiveHandler.sendMessage(aMessage, modeDelivery, syncConsumerInfo);
		}
	}

	/**
	 * create a connection if not already existing
	 */
	private void initConnection() throws SQLException {
		// The first call opens the connection; later calls roll back leftover uncommitted work
		// instead.
		if (m_connection == null) {
			m_connection = DBConnectionPool.getNewConnection();
		}
		else {
			m_connection = DBConnectionPool.rollbackOrReplace(m_connection);
		}
	}
}
