/*
 * Receives replication row messages over JMS for one replication unit and feeds them to an update
 * handler thread, keeping each messaging transaction atomic. The JMS callback unpacks each
 * delivery into a chain of RowReceiveMessages, pushes each one onto a ConsumptionQueue under the
 * listener's lock and counts it. On the last message of a transaction it stops the connection. The
 * handlers' handleMsg calls messageProcessed after each message; once the count drops to zero
 * after the last message, the database connection and the transacted JMS session are committed and
 * delivery resumes. retryMsgTransaction rolls both back for redelivery, and failures go to
 * handleFatalException.
 */
package com.sap.sdb.syncMan.consumption;

import com.sap.sdb.syncMan.SyncManThreadManager;
import com.sap.sdb.syncMan.SyncService;
import com.sap.sdb.syncMan.definition.ReplicationUnit;
import com.sap.sdb.syncMan.message.RowReceiveMessage;
import com.sap.sdb.syncMan.message.SyncManMessage;
import com.sap.sdb.syncMan.util.DebugOutput;
import com.sap.sdb.syncMan.util.SQLBuilder;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.InitialContext;

public class ConsumptionMessageListener
{
	private ReplicationUnit               m_unt;
	private TopicConnection               m_topic_connection  = null;
	private QueueConnection               m_queue_connection  = null;
	/**
	 * Points at whichever of the topic or queue connection the constructor opened, so start, stop,
	 * commit and close work the same for both kinds of unit.
	 */
	private Connection                    m_connection        = null;
	private TopicSession                  m_topic_session     = null;
	private QueueSession                  m_queue_session     = null;
	/**
	 * Points at the topic or queue session in the same way as m_connection.
	 */
	private Session                       m_session           = null;
	private MessageConsumer               m_jms_consumer;
	private MessageListener               m_jms_msglistener;
	private ExceptionListener             m_jms_exlistener;
	
	private ConsumptionQueue               m_cqueue              = null;
	private ConsumptionUpdateHandlerThread m_updateHandler       = null;
	
	/**
	 * Messages pushed onto the queue whose handling has not yet reported back through
	 * messageProcessed; guarded by the listener's lock.
	 */
	int     m_msgs_inprocess;
	/**
	 * Consecutive retries of the current messaging transaction; reset to zero by a successful
	 * commit in messageProcessed.
	 */
	int     m_transactionRetries;
	int     m_maxTransactionRetries;
	/**
	 * Set once the last message of a transaction has been queued; the commit waits until this is
	 * true and m_msgs_inprocess is zero.
	 */
	boolean m_transactionCompleted;
	
	
	public ConsumptionMessageListener(ReplicationUnit unt) throws Exception
	{
		m_unt                   = unt;
		
		// With a limit of 20, retryMsgTransaction throws on the 21st call without a commit in
		// between: calls 1 to 20 raise the count to 20, and the next call finds 20 >= 20.
		m_maxTransactionRetries = 20;
		m_transactionRetries    = 0;
		m_msgs_inprocess        = 0;
		m_transactionCompleted  = false;
		
		m_jms_msglistener = new MessageListener()
		{
			public void onMessage(Message jms_msg)
			{
				try
				{
					// One JMS message can carry several row messages, linked through
					// getNextReceivedMsg, so the loop below queues each one separately.
					RowReceiveMessage msg = SyncManMessage.createFromJMSMessage(jms_msg);
					
					do
					{ 
						if ( DebugOutput.isVerboseConsumptionMsg() )
							DebugOutput.println( System.currentTimeMillis() + " : " + 
												"ConsumptionMessageListener " + this + " : onMessage : " + msg.toString() );
						
						// The queue and the handler thread are created on the first delivery, not
						// in the constructor; getCQueue returns null until then.
						if ( m_cqueue == null )
						{
							m_cqueue        = new ConsumptionQueue( m_unt.getUnitID() + "." +
							                                        "(" + m_unt.getUnitName() + ")" );
							m_updateHandler = ConsumptionUpdateHandlerThread.create(ConsumptionMessageListener.this);
							
							m_updateHandler.start();
						}
						
						// The push, the count and the stop happen under the same lock that
						// messageProcessed holds, so the handler can't commit between a push and
						// its count.
						synchronized(ConsumptionMessageListener.this)
						{
							m_cqueue.push(msg);
							++m_msgs_inprocess;
							
							// stop receiving until the whole transaction has been processed
							if (msg.getIsLastInTransaction())
							{
								// Stopping the connection pauses delivery, so no message of the
								// next transaction is queued before this one commits;
								// messageProcessed or retryMsgTransaction starts it again.
								m_connection.stop();
								m_transactionCompleted = true;
							}
						}
					}
					while( null != (msg = msg.getNextReceivedMsg()) );
				}
				catch( Exception ex )
				{
					// Errors are fatal here: delivery stops and every sync thread is aborted, so
					// the incomplete transaction is never committed.
					synchronized(DebugOutput.class)
					{
						DebugOutput.printErrorMsg("consumption ERROR : ");
						DebugOutput.printException(ex);
					}
					handleFatalException(ex);
				}
			} // onMessage()
		};
		
		
		// Connection-level JMS errors take the same fatal path as errors inside onMessage.
		m_jms_exlistener = new ExceptionListener()
		{
			public void onException(JMSException exception)
			{
				handleFatalException(exception);
			}
		};
		
		
		try
		{
			InitialContext jndi = new InitialContext( m_unt.getJndiProperties() );
			// The connection password is derived from the inbound destination's password and name.
			String         pass = SQLBuilder.makeMsgSvrPassword(m_unt.getInboundDestPass(), m_unt.getInboundDestName());
			
			// A master unit reads from a point-to-point queue; a slave unit reads from a topic
			// through a durable subscription.
			if ( m_unt.isMaster() )
			{
				QueueConnectionFactory  conFactory = (QueueConnectionFactory) jndi.lookup("jms.QueueConnectionFactory");
				m_queue_connection = conFactory.createQueueConnection("", pass);
				m_connection       = m_queue_connection;
				
				// The session is transacted, so consumed messages are acknowledged only by the
				// commit in messageProcessed and are redelivered after the rollback in
				// retryMsgTransaction.
				m_queue_session = m_queue_connection.createQueueSession( true, Session.AUTO_ACKNOWLEDGE );
				m_session       = m_queue_session;
				
				Queue queue = (Queue) jndi.lookup("jms.queue." + m_unt.getInboundDestName());
				
				m_jms_consumer  = m_queue_session.createReceiver(queue);
				m_jms_consumer.setMessageListener(m_jms_msglistener);
				
				m_queue_connection.setExceptionListener(m_jms_exlistener);

			}
			else // Slave (topic)
			{
				TopicConnectionFactory  conFactory = (TopicConnectionFactory) jndi.lookup("jms.TopicConnectionFactory");
				m_topic_connection = conFactory.createTopicConnection("", pass);
				m_connection       = m_topic_connection;
				
				m_topic_session    = m_topic_connection.createTopicSession( true, Session.AUTO_ACKNOWLEDGE );
				m_session          = m_topic_session;
				
				Topic topic = (Topic) jndi.lookup("jms.topic." + m_unt.getInboundDestName());
				
				// The selector, built from the unit ID, limits the subscription to messages for
				// this unit.
				String msgSelector = SyncManMessage.createMessageSelectorString( m_unt.getUnitID() );
				
				String subscriptionName = String.valueOf(m_unt.getUnitID());
				
				// The subscription is named after the unit ID, so messages published while this
				// unit is not connected stay for it on the topic.
				m_jms_consumer = m_topic_session.createDurableSubscriber(topic, subscriptionName, msgSelector, false);

				if (DebugOutput.isVerboseConsumption()) 
					DebugOutput.println("ConsumptionMessageListener " + this + " ctor : " +
					                    "Topic : " + "jms.topic." + m_unt.getInboundDestName());
				
				if (DebugOutput.isVerboseConsumption()) 
					DebugOutput.println("ConsumptionMessageListener " + this + " ctor : " +
					                    "Unit: " + String.valueOf(m_unt.getUnitID()));
				
				if (DebugOutput.isVerboseConsumption()) 
					DebugOutput.println("ConsumptionMessageListener " + this + " ctor : " +
					                    "Selector: " + msgSelector);
				
				m_jms_consumer.setMessageListener(m_jms_msglistener);
				
				m_topic_connection.setExceptionListener(m_jms_exlistener);
			}
			
		}
		catch( Exception ex )
		{
			// A setup failure is not rethrown; it stops delivery and aborts all sync threads
			// instead.
			handleFatalException(ex);
		}
	}
	
	public ReplicationUnit getUnit()
	{
		return m_unt;
	}

	public ConsumptionQueue getCQueue()
	{
		return m_cqueue;
	}

	/**
	 * Stops delivery first so no further messages are taken in, logs both exceptions whatever the
	 * debug settings, and then aborts every sync thread through SyncManThreadManager.
	 */
	private void handleFatalException(Exception ex)
	{
		try
		{
			if (m_connection != null)
				m_connection.stop();
		} catch (Exception stex)
		{
			DebugOutput.printExceptionUnconditionally(stex);
		}
		DebugOutput.printExceptionUnconditionally(ex);
		SyncManThreadManager.abortAllThreads(ex);
	}
	
	
	/**
	 * The connection is created stopped, so no message arrives until this is called.
	 */
	public void start()
	{
		try
		{
			if (m_connection != null)
				m_connection.start();
		}
		catch( Exception ex )
		{
			handleFatalException( ex );
		}
	}
	
	
	/**
	 * Runs after each handled message. The database commit comes before the JMS session commit,
	 * and the connection restarts only after both, so the next transaction's messages start with a
	 * count of zero.
	 */
	public synchronized void messageProcessed() throws Exception
	{
		SyncService.keepAlive();
		
		--m_msgs_inprocess;
		
		if (m_msgs_inprocess == 0 && m_transactionCompleted)
		{
			m_updateHandler.commitDbConnection();
			
			m_session.commit();
			
			m_transactionRetries   = 0;
			m_transactionCompleted = false;
			
			m_connection.start();
		}
	}
	
	
	/**
	 * Undoes the whole current transaction: the JMS rollback makes the server redeliver its
	 * messages, the database rollback discards their effects, and the queue is cleared so stale
	 * messages are not applied twice. Throws once the retry limit is reached.
	 */
	public void retryMsgTransaction() throws Exception
	{
		SyncService.keepAlive();

		if ( m_transactionRetries >= m_maxTransactionRetries )
			throw new Exception( "giving up after " + m_maxTransactionRetries + " retries of same messaging transaction.");

		m_connection.stop();

		m_session.rollback();
		
		m_updateHandler.rollbackDbConnection();

		++m_transactionRetries;
		
		m_cqueue.clear();
		
		m_updateHandler.reinitializeIgnoreList();

		m_msgs_inprocess       = 0;
		m_transactionCompleted = false;

		if ( DebugOutput.isVerbose() )
		{
            DebugOutput.println( "Consumption INFO : retrying messaging transaction for unit " + m_unt.getUnitID() + "." );
			DebugOutput.println( "Consumption INFO : number of retries: " + m_transactionRetries + "/" + m_maxTransactionRetries );
		}
		
		m_connection.start();
	}

	
	/**
	 * Shuts down in order: stop delivery, stop the handler and roll back its database work, roll
	 * back the JMS session, release the database connection, then close the connection.
	 */
	public void close() throws Exception
	{
		if (m_connection != null)
			m_connection.stop();
		
		if (m_updateHandler != null)
		{
			m_updateHandler.pleaseStop();
			m_updateHandler.rollbackDbConnection();
		}
		
		if (m_connection != null)
			m_session.rollback();
		
		if (m_updateHandler != null)
			m_updateHandler.freeDbConnection();
		
		if (m_connection != null)
			m_connection.close();
	}
	
}
