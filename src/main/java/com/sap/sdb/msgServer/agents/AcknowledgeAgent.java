/*
 * Processes acknowledgement notifications against the database through one connection that is
 * reused across calls. doCommand either acknowledges a single message received by a client, or
 * ends a client transaction. Ending a transaction acknowledges the received send order keys for
 * mode 2 and then mode 1, then commits or removes that transaction's sent entries per mode.
 * Committing sent entries writes one batch row per result row and collects deliveries for
 * synchronous consumers. The m_notifyAfterCommit flags pass polling wake-ups from
 * commitSentByClient to doCommand, which acts on them and on the collected deliveries only after
 * the connection commits; finishWork rolls back and closes the connection.
 */
package com.sap.sdb.msgServer.agents;

import com.sap.sdb.msgServer.client.MessageImpl;
import com.sap.sdb.msgServer.database.ConsumerList;
import com.sap.sdb.msgServer.database.DBConnectionPool;
import com.sap.sdb.msgServer.database.DeliveryPreparedStmt;
import com.sap.sdb.msgServer.database.DestinationList;
import com.sap.sdb.msgServer.database.MessageTable;
import com.sap.sdb.msgServer.database.SendOrderTable;
import com.sap.sdb.msgServer.database.UserConnection;
import com.sap.sdb.msgServer.service.JmsService;
import com.sap.sdb.msgServer.service.ServiceException;
import com.sap.sdb.msgServer.util.AckOneMessageByClientNotification;
import com.sap.sdb.msgServer.util.ClientEndTransNotification;
import com.sap.sdb.msgServer.util.ErrorNotification;
import com.sap.sdb.msgServer.util.MessageConsumerInfo;
import com.sap.sdb.msgServer.util.MessageNotification;
import com.sap.sdb.msgServer.util.Notification;
import com.sap.sdb.msgServer.util.NotificationQueue;
import com.sap.sdb.msgServer.util.SendOrderKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;

/**
 * This class is used to implement the AcknowledgeAgent
 * It handles:
 *    - AckOneMessageByClientNotification
 *      - to acknowledge the reading of one message
 *
 *    - ClientEndTransNotification
 *      - to acknowledge the receipt of messages sent/received
 *
 */

public class AcknowledgeAgent extends Agent {

    /**
     * Opened on the first doCommand call and kept for later ones; finishWork closes it and sets it
     * back to null so the next call opens a new one.
     */
    private UserConnection   m_connection = null;

    // send order polling wake-ups per delivery mode, done after the commit
    private final boolean[]  m_notifyAfterCommit = new boolean[3];


    /**
     * create a new AcknowledgeAgent
     *
     * @param service service instance
     * @param queue   queue to store notifications
     */
    public AcknowledgeAgent(JmsService service, NotificationQueue queue) throws ServiceException {
        super(service, "AcknowledgeAgent", queue);
    }


    /**
     * acknowledge list of received messages or acknowledge list
     * of the sent order number or acknowledge all received and sent
     * entries of a transaction
     *
     * @param notification  notification
     */
    public Notification doCommand(Notification notification) {
        boolean isCommit;

        // Counted before any validation, so notifications that later fail are counted too.
        increaseNotificationCount();

        try {
        	// Only the first call opens a connection; later calls pass the existing one to
        	// rollbackOrReplace.
        	if (m_connection == null) {
        		m_connection = DBConnectionPool.getNewConnection();
        	} else {
        		// if there was an error last time -> rollback uncommitted db changes of the previous notification
        		m_connection = DBConnectionPool.rollbackOrReplace(m_connection);
        	}

        	// This path does its own commit and returns, so the end-of-transaction handling below
        	// never runs for a single acknowledgement.
        	if (notification instanceof AckOneMessageByClientNotification) {
        		// type 1 = commit, type 0 = rollback
        		isCommit = ((notification.getType() == AckOneMessageByClientNotification.COMMIT));
        		// Any type other than COMMIT or ROLLBACK is rejected before the table is touched;
        		// the exception is caught below and returned as an ErrorNotification.
        		if (!isCommit && notification.getType() != AckOneMessageByClientNotification.ROLLBACK) {
        			throw new JMSException("Invalid type (" + notification.getType() + ") " +
                                           "for AckOneMessageByClientNotification");
        		}

        		AckOneMessageByClientNotification ack = (AckOneMessageByClientNotification) notification;
        		long consumerID = ack.getConsumerID();
        		int rows = SendOrderTable.ackOneMsgReceivedByClient(m_connection, ack.getDeliveryMode(), isCommit,
                                                                    ack.getMessageID(), consumerID, ack.isQueueMessage());

        		// Only 1 and -2 are treated as expected results; any other count is logged, but
        		// processing goes on and the change is still committed.
        		if (rows != 1 && rows != -2) {
        			log(LINE_SEP +
        				"################################################################################" + LINE_SEP +
        				"Could not acknowledge one received message for " +
        				"message <" + ack.getMessageID() + "> and consumer <" + consumerID + ">" +
        				" return value: " + rows + LINE_SEP +
        				"################################################################################");
        		}

                // The commit comes before the wake-ups, so polling started here works on committed
                // rows.
                m_connection.commit();
                // after a rollback wake up the send order polling for both delivery modes
                if (!isCommit) {

                    SendOrderPolling.notifyMessageArrived(2);
                    SendOrderPolling.notifyMessageArrived(1);
                }                
		        return FreeLists.getOkNotification();
        	}
        	
    		// After the single-ack case, only ClientEndTransNotification is accepted.
    		if (!(notification instanceof ClientEndTransNotification)) {
    			throw new JMSException("Invalid acknowledgement notification: " +
                                       notification.toString());
    		}
    		
    		// Filled by commitSentByClient with deliveries for synchronous consumers and sent only
    		// after the commit below.
    		Vector syncMessageNot = new Vector();
    		// The flags are a field and live across calls; resetting them keeps a flag left set by
    		// a failed earlier call from causing a wake-up. Only indices 1 and 2 are used.
    		m_notifyAfterCommit[1] = false;
    		m_notifyAfterCommit[2] = false;
		    isCommit = (notification.getType() == ClientEndTransNotification.COMMIT);
		    if (!isCommit && notification.getType() != ClientEndTransNotification.ROLLBACK) {
			  throw new JMSException("Invalid type (" + notification.getType() + ") " +
			                         "for ClientEndTransNotification");
		    }
		    ClientEndTransNotification  endTransNotify = (ClientEndTransNotification) notification;
	
		    //Acknowledge list of Persistent messages and then Transient messages
		    //received by client
		
		    ackReceivedByClient( 2, endTransNotify, isCommit );
		    // Received entries are acknowledged before sent entries, mode 2 before mode 1 in each
		    // case.
		    ackReceivedByClient( 1, endTransNotify, isCommit );
            int transientSentCount = endTransNotify.getTransientSentCount( );
            int persistentSentCount = endTransNotify.getPersistentSentCount( );
		    // Sent entries are handled only when at least one count is positive; only then is a
		    // transaction ID of -1 rejected.
		    if( transientSentCount > 0 || persistentSentCount > 0 ) {
			  long transactionID = endTransNotify.getTransactionID();
			  if (transactionID == -1) {
				throw new JMSException("invalid TransactionID: " + transactionID);
			  }

              if( persistentSentCount > 0 ) {
			    ackSentByClient( 2, transactionID, persistentSentCount, isCommit, syncMessageNot );
              }
              if( transientSentCount > 0 ) {
			    ackSentByClient( 1, transactionID, transientSentCount, isCommit, syncMessageNot );
              }    
            
            
            }
            // One commit covers every acknowledgement of this notification. If any step threw,
            // nothing is committed here, and the next call rolls back through rollbackOrReplace.
            m_connection.commit();
            // after a rollback wake up the send order polling for both delivery modes
            if (!isCommit) {

                SendOrderPolling.notifyMessageArrived(2);
                SendOrderPolling.notifyMessageArrived(1);
            }              
            // Each flagged mode, checked in the order 2 then 1, gets one wake-up and its flag is
            // cleared. The flags are only set on the commit path, because commitSentByClient runs
            // only there.
            for (int mode = 2; mode >= 1; mode--) {
                if (m_notifyAfterCommit[mode]) {
                    m_notifyAfterCommit[mode] = false;
                    SendOrderPolling.notifyMessageArrived(mode);
                }
            }
            // deliver to synchronous consumers only after the commit
            sendMessageToSyncConsumers(syncMessageNot);
		    return FreeLists.getOkNotification();

        } catch(SQLException ex) {
            // Each handled exception type is logged and returned as an ErrorNotification. The
            // uncommitted changes stay on the connection until the next call or finishWork.
            logException(ex);
            return new ErrorNotification(ex);
        } catch(JMSException ex) {
            logException(ex);
            return new ErrorNotification(ex);
        } catch(ReceivingException ex) {
            logException(ex);
            return new ErrorNotification(ex);
        } 

    }



    /**
     * finish the work and do a rollback
     */
    public void finishWork() throws Exception {
        // The rollback discards uncommitted work; the finally block closes the connection and
        // clears the field even if the rollback throws.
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
     * accept all acknowledged received messages
     */
    private void ackReceivedByClient( int modeDelivery,
    								  ClientEndTransNotification notification,
                                      boolean isCommit ) throws JMSException, SQLException
    {
    	// A null key array means there is nothing to acknowledge for this delivery mode.
    	SendOrderKey[]  sendOrderKeys = notification.getSendOrderKeys( modeDelivery );
        if (sendOrderKeys == null) {
            return;
        }

        int rows = SendOrderTable.ackMsgListReceivedByClient(m_connection, modeDelivery, isCommit,
                                                             sendOrderKeys);

        // The Queue/Topic label for the log message is taken from the first key only.
        String isQueue = (sendOrderKeys[0].isQueueMessage() ? "Queue" : "Topic");
        
        if (JmsService.getVerboseSendReceive()) {
            String commitRollb = (isCommit) ? "Commit" : "Rollback";
            // A negative row count is reported as "some" instead of a number.
            String msgRows = (rows >= 0) ? Integer.toString(rows) : "some";
            log("Info: " + commitRollb + " received by client affected " + msgRows + " rows");
        }

        // For example, 5 keys with 3 affected rows logs that 2 messages could not be acknowledged.
        // A result of -2 is never reported.
        if (rows < sendOrderKeys.length && rows != -2) {
            log(LINE_SEP +
                "################################################################################" + LINE_SEP +
                "Could not acknowledge received messages for " +  (sendOrderKeys.length - rows) +
                " " + isQueue + " messages" + LINE_SEP +
                "################################################################################");
        }
    }



    /**
     * Commit/rollback a sequence of sent messages of a transaction.
     * On commit the messages are handed out to their consumers,
     * on rollback the sent entries of the transaction are removed.
     */
    private void ackSentByClient(  int modeDelivery,
    				               long transactionID,
                                   int entryCount,
                                   boolean isCommit,
                                   Vector syncMessageNot 
                                   ) throws JMSException, SQLException {

        // Commit hands the messages out, while rollback only removes the transaction's sent
        // entries.
        int rows=0;
        if (isCommit) {
            rows = commitSentByClient(modeDelivery, transactionID, syncMessageNot);
        } else {
            rows = SendOrderTable.rollbackSentByClient(m_connection, modeDelivery, transactionID);
        }

        // A shortfall is only logged, and only in verbose mode; it never fails the
        // acknowledgement.
        if (rows < entryCount && rows != -2) {
            if (JmsService.getVerboseSendReceive()) {
                log("AcknowledgeAgent.ackSentByClient" +
                    " transactionID " + transactionID + ": " + entryCount + " messages sent" +
                    " / " + rows + " messages acknowledged");
            }
        }
    }


    /**
     * acknowledge the successfully sent messages,
     * give out the messages to the receivers (queue = one receiver per message, topic several receiver per message)
     *
     * @param transactionID the transaction-ID of the published message(s)
     * @return the number of acknowledged rows
     */
    private int commitSentByClient(int modeDelivery, long transactionID, Vector syncMessageNot) throws SQLException, JMSException {
        long transSeq = 0;
        long msgSeq = 0;
        long destinationID = 0;
        boolean isQueueOrder = false;
        boolean isItTrans = false;
        int rows=0;
        long messageID = 0;
        long lastMessageID = 0;
        boolean hasActiveConsumer;
        long consumerID = 0;
        ResultSet result = null;
        long topicConsumerID = 0;
        int priority = 0;
        long expires = 0;
        MessageConsumerInfo syncConsumerInfo = null;
        boolean isInProcess = false;
        
        // One transaction sequence number is shared by every row written in this call, while
        // msgSeq is fetched per message.
        transSeq = DestinationList.getSequenceNumberForTrans(m_connection);

        try {
		    // Each result row gives message ID, consumer ID, destination ID, a queue flag (1 =
		    // queue), a transaction value, priority and expiry in columns 1 to 7.
		    result = SendOrderTable.getResultForCommitSentByClient(m_connection, modeDelivery,
		    														  transactionID);
            boolean notifySendOrderPolling = false;
		    if (result != null) {
			    DeliveryPreparedStmt stmt;
			    // Statement 39 for this mode is taken from the connection; every result row adds
			    // one batch entry with the 13 parameters set below.
			    stmt = m_connection.getDeliveryPreparedStmt(39, modeDelivery);
			    
			    int newRow = 0;
			    while (result.next()) {
			    	messageID = result.getLong(1);
			    	consumerID = result.getLong(2);
			    	destinationID = result.getLong(3);
				    isQueueOrder = (result.getInt(4) == 1);
                    // Reset per row so that a sync consumer found for an earlier row does not mark
                    // this one.
                    isInProcess = false; 
                    long msgserver_transaction = result.getLong(5);
			    	priority = result.getInt(6);
			    	expires = result.getLong(7);
                // if there is a sync consumer for this message it is marked in process
                // and the message is delivered to it directly

                if( isQueueOrder ) {
			        // Queue lookups use the message ID, topic lookups use the row's consumer ID.
			        syncConsumerInfo = SyncReceiveHandler.getQueueConsumer(m_connection, modeDelivery, messageID, destinationID);
                } else {
		            syncConsumerInfo = SyncReceiveHandler.getTopicConsumer(consumerID, destinationID);
                }
                if (syncConsumerInfo != null) {
                    isInProcess = true; 
				    // When a synchronous consumer is found, its ID replaces the row's consumer ID
				    // both in the batch row and in the delivery list, and the row is marked in
				    // process.
				    consumerID = syncConsumerInfo.getConsumerID(); 
                    buildMessageList(syncMessageNot, messageID, consumerID, modeDelivery);
                }    

			    	// A new msgSeq is fetched whenever the message ID differs from the previous
			    	// row. For rows with message IDs 7, 7, 8 this fetches two numbers, so rows of
			    	// one message share a number only when they are adjacent.
			    	if (lastMessageID != messageID) { // first time in loop for this message
				    	msgSeq = DestinationList.getSequenceNumberForMsg(m_connection, destinationID);
			    		lastMessageID = messageID;
			    	}

				    // Queue rows store 0 in parameter 2; topic rows store the consumer ID.
				    topicConsumerID = (isQueueOrder) ? 0 : consumerID;
                // check whether the consumer is still active
    			    hasActiveConsumer = ConsumerList.hasActiveConsumer( isQueueOrder, consumerID, destinationID);
    			         
				    stmt.setLong(1, messageID);
				    stmt.setLong(2, topicConsumerID); // needed for Topic
				    stmt.setLong(3, consumerID);
				    stmt.setLong(4, destinationID);
				    stmt.setLong(5, transSeq);
				    stmt.setLong(6, msgSeq);
				    stmt.setBoolean(7, isQueueOrder);
				    stmt.setBoolean(8, isInProcess);
				    // isItTrans is never changed from false in this method.
				    stmt.setBoolean(9, isItTrans);
				    stmt.setLong(10, msgserver_transaction);
				    stmt.setInt(11, priority);
				    stmt.setLong(12, expires);
				    stmt.setBoolean(13, hasActiveConsumer);
				    stmt.addBatch();
				    ++newRow;
                    // Set once any row has an active consumer while transactionID is positive; it
                    // then stays set.
                    if ( !notifySendOrderPolling && hasActiveConsumer && transactionID > 0 ) {
                        notifySendOrderPolling = true; 
                    } 
			    }
			    // The batch is executed only if rows were added; otherwise the method returns 0.
			    if (newRow > 0) {
			    	rows = stmt.executeBatchGetRowCount();
			    }
		    }

		    // delete all rows regarding this transaction
		    SendOrderTable.rollbackSentByClient(m_connection, modeDelivery, transactionID);
            
            // The wake-up is done by doCommand after it commits the connection.
            if ( notifySendOrderPolling ) {
                // Only records the need for a wake-up, since the connection is not committed yet.
                m_notifyAfterCommit[modeDelivery] = true;
            }

	    } finally {
		    // The result set is closed even when an exception leaves the loop early.
		    if (result != null) {
		        result.close();
            }
        }
	    // The count comes from the batch insert only; rows removed by rollbackSentByClient are not
	    // included.
	    return rows;

    } // commitSentByClient

    
    	
    /**
     * Sends the collected deliveries in the order they were added. An exception here reaches
     * doCommand after the commit has already happened.
     */
    private void sendMessageToSyncConsumers(Vector syncMessageNot) throws ReceivingException, SQLException, JMSException {
    	 // start synchronous receiver
        MessageImpl aMessage = null;
        MessageNotification messageNot = null;
        MessageConsumerInfo consumerInfo = null;
        Enumeration syncEnum = syncMessageNot.elements(); 
        while( syncEnum.hasMoreElements() ) {
            messageNot = (MessageNotification)syncEnum.nextElement();
            aMessage = messageNot.getMessage();
            consumerInfo = messageNot.getMessageConsumerInfo(); 
            SyncReceiveHandler.sendMessage(aMessage, aMessage.getJMSDeliveryMode(), consumerInfo);
        }     	
    }
    
	
	private void buildMessageList(Vector syncMessageNot, long messageID, long consumerID, int modeDelivery) throws SQLException, JMSException {
		MessageImpl aMessage = null;
		MessageNotification messageNot = null;
		MessageConsumerInfo consumerInfo = null;
        // The message is loaded from the database in the given delivery mode; a missing message
        // fails the whole acknowledgement with an SQLException.
        aMessage = MessageTable.findByID(m_connection, modeDelivery, messageID);
	    if (aMessage == null) {
            throw new SQLException("Message for syncronous receiver not found " + " MessageID = " + messageID + " ConsumerID = " + consumerID);
	    }
	    messageNot = FreeLists.getMessageNot(aMessage);
	    // The consumer must be found through getInactiveConsumer; otherwise a JMSException is
	    // thrown.
	    consumerInfo = ConsumerList.getInactiveConsumer(consumerID);
	    if (consumerInfo == null) {
            throw new JMSException("No consumer registered for message <" + messageID +  ">, consumer <" + consumerID +  ">");
	    }
    	// The session address and consumer info set here are what sendMessageToSyncConsumers later
    	// passes to SyncReceiveHandler.sendMessage.
    	messageNot.setClientSessionAddress( consumerInfo.getClientSessionAddress());
    	messageNot.setMessageConsumerInfo( consumerInfo );
		syncMessageNot.add(messageNot);
    }	
	
    

}
