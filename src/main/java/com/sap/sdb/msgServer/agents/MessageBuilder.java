/*
 * Runs as a service thread that takes send notifications from the service's sending queue, loads
 * the referenced message from the database, fills in the active consumer's session data and hands
 * the notification to its output channel. The inherited run loop calls doWork repeatedly until
 * stopped, then calls finishWork once. One database connection is kept in m_connection across
 * iterations, reset before each message and released in finishWork. Failures roll back that
 * connection and, where a receiver address is known, unregister the consumer, so the loop goes on
 * with the next notification.
 */
package com.sap.sdb.msgServer.agents;

import com.sap.sdb.msgServer.client.MessageImpl;
import com.sap.sdb.msgServer.database.ConsumerList;
import com.sap.sdb.msgServer.database.DBConnectionPool;
import com.sap.sdb.msgServer.database.MessageTable;
import com.sap.sdb.msgServer.database.UserConnection;
import com.sap.sdb.msgServer.service.JmsService;
import com.sap.sdb.msgServer.service.ServiceException;
import com.sap.sdb.msgServer.util.InvalidSocketException;
import com.sap.sdb.msgServer.util.MessageConsumerInfo;
import com.sap.sdb.msgServer.util.MessageNotification;
import com.sap.sdb.msgServer.util.NotificationChannel;
import com.sap.sdb.msgServer.util.SendNotification;
import com.sap.sdb.msgServer.util.SendingNotificationQueue;
import com.sap.sdb.msgServer.util.StreamString;

import java.sql.SQLException;

import javax.jms.JMSException;

/**
 * Thread that interprets the data of the message buffer and builds JMS message objects.
 **/
public class MessageBuilder extends JmsThread
{
	/**
	 * Reused across doCommand calls; it is null before the first notification and again after
	 * finishWork.
	 */
	private UserConnection m_connection;

	
	/**
	 * Constructor.
	 **/
	public MessageBuilder(JmsService service) throws ServiceException
	{
		super(service, "MessageBuilder");
        m_connection = null;
	}
	
    /**
     * Works through the messages to be send 
     */
	public void doWork() throws InterruptedException
	{
		SendingNotificationQueue sendQueue = getJmsService().getSendingQueue();
		// A null notification ends this pass with nothing done, and run calls doWork again while
		// the stop flag is clear.
		SendNotification sendNotification = sendQueue.getNotificationForBuilding();
		if (sendNotification != null)
		{
			doCommand(sendNotification);
		}
	}

    
    /**
     * Closes the connection being used
     */
    public void finishWork() throws Exception
    {
        if( m_connection != null )  {      
            try {
                m_connection.rollback();  // to cleanup open read locks
            } finally {
                // The finally closes and clears the field even when rollback throws, so a second
                // finishWork does nothing.
                m_connection.close();
                m_connection = null;
            }
        }
    }
	
   
    /**
     * Reads the message to be sent, builds the message Notification and requests the sending
     * thread to send the message
     */
	private void doCommand(SendNotification sendNotification) 
	{
		// Counted before any work, so notifications that later fail are counted too.
		increaseNotificationCount();
		try
		{
			if( m_connection == null ) {
				m_connection = DBConnectionPool.getNewConnection();
			} else {
				// The returned connection is stored, so whichever connection the pool hands back
				// is used from here on.
				m_connection = DBConnectionPool.rollbackOrReplace(m_connection);		// cleanup state on server 
			}
			MessageImpl aMessage = null;
			MessageNotification messageNot = null;
			long messageID = sendNotification.getMessageID();
			long consumerID = sendNotification.getConsumerID();
			int  modeDelivery = sendNotification.getDeliveryMode();
            aMessage = MessageTable.findByID(m_connection, modeDelivery, messageID);
            
            // Committed before the null check so the read lock is released even when the message
            // is missing.
            m_connection.commit(); // release read lock onto message
            
			if (aMessage == null)
			{
				// A missing message is reported as SQLException so it reaches exceptionAction,
				// which unregisters the consumer.
				throw new SQLException("Message for send order not found " +
											 " MessageID = " + messageID +
											 " ConsumerID = " + consumerID);
			}
			// Messages are recycled....
			messageNot = FreeLists.getMessageNot(aMessage);
			messageNot.setRedelivered(sendNotification.getWasAlreadyDelivered());
			MessageConsumerInfo consumerInfo = null;
                consumerInfo = ConsumerList.getActiveConsumer(sendNotification.getReceiverClientAddress(), consumerID);
			if (consumerInfo == null)
			{
				// With no active consumer the notification cannot be addressed; the
				// SendingException handler rolls back and unregisters.
				throw new SendingException("No consumer registered for message <" + messageID +
					">, consumer <" + consumerID + ">");
			}
			messageNot.setClientSessionAddress(consumerInfo.getClientSessionAddress());
				if( JmsService.getVerboseMessageBuilder() ) log(":setClientSessionAddress:" + messageNot.getClientSessionAddress().toString());
			messageNot.setMessageConsumerInfo(consumerInfo);
			sendNotification.setMessage(messageNot);
			
			NotificationChannel channel = JmsOutputManager.getChannel(sendNotification.getServerChannel());
			if (channel == null) {
				// The exception carries the consumer ID and receiver address, and its handler
				// unregisters with those values instead of going through handleSendError.
				throw new InvalidSocketException(messageID,consumerID,sendNotification.getDeliveryMode(),sendNotification.getIsQueueSendNotification(),sendNotification.getReceiverClientAddress(),
				"Invalid channel");
			}
			channel.setReadyToSend(sendNotification);
			
				if( JmsService.getVerboseMessageBuilder() ) log( "doCommand: build message with messageID <" + messageID + ">, consumerID <" + consumerID + ">" );			
		} 
        catch (InvalidSocketException ex) 
        {
			try {
                m_connection.rollback();
                ConsumerList.unregisterAndCommit(m_connection, getJmsService().getSendingQueue(), ex.getConsumerID(), ex.getReceiverClientAddress(),false);
            } catch (Exception ex2) { 
                log("Exception Handler failed due to: " + ex2.toString()); 
            }
        } 
        catch (SendingException ex) 
        {
            try { exceptionAction(sendNotification, ex); 
            } catch (Exception ex2) { 
                log("Exception Handler failed due to: " + ex2.toString()); 
            }
        } 
        catch (JMSException ex) 
        {
            try { exceptionAction(sendNotification, ex); 
            } catch (Exception ex2) { 
                log("Exception Handler failed due to: " + ex2.toString()); 
            }
        } 
        catch (SQLException ex) 
        {
            try { exceptionAction(sendNotification, ex); 
            } catch (Exception ex2) { 
                log("Exception Handler failed due to: " + ex2.toString()); 
            }
        }
       
	}
	
	/**
	 * Rollback comes first; if it throws, the consumer is not unregistered and the caller only
	 * logs the failure.
	 */
	private void exceptionAction(SendNotification sendNotification, Exception ex) throws SQLException {
		m_connection.rollback();
        handleSendError(sendNotification.getConsumerID(),sendNotification.getReceiverClientAddress(), ex);
		logException(ex);
	}
	
    /**
     * Unregisters the consumer if an exception occurs during message building.
     */
	private void handleSendError(long consumerID, StreamString receiverClientAddress, Exception ex) {
		UserConnection dbConnection = null;
		
		// With no address there is nothing to unregister and nothing is logged here;
		// exceptionAction still logs the exception.
		if( receiverClientAddress == null ) return; // nothing to unregister
		
		try
		{
			log( "Error while building a message:" + ex.getMessage() );
			// A separate pooled connection is used so unregistering does not depend on the state
			// of m_connection; the finally returns it on every path.
			dbConnection = DBConnectionPool.useConnection();
			ConsumerList.unregisterAndCommit(dbConnection, getJmsService().getSendingQueue(), consumerID, receiverClientAddress,false);
		}
		catch (SQLException ex2)
		{
			logException(ex2);
		}
		catch (Exception ex3)
		{
			logException(ex3);
		}
		finally
		{
			DBConnectionPool.returnConnection(dbConnection);
		}
	}

	
}
