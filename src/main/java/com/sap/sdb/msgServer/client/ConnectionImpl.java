/*
 * Implements a JMS connection on top of a ClientNetworkHandler that init builds from string
 * settings in the environment table and then registers this connection with. Sessions made by
 * createSession are kept in mySessions, and start, stop and close walk that list to start or stop
 * each session's asynchronous consumer or to close it. Temporary queues and topics are tracked in
 * myTemporaryDestinations and are created or dropped on the server through
 * DestinationAdminNotification requests. The table is kept in step with the server: an add rolls
 * back its entry if the create fails, and a remove drops the entry only after the server drop
 * succeeds. close, and finalize as a fallback, try to drop every remaining temporary destination.
 */
package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.DestinationAdminNotification;
import com.sap.sdb.msgServer.util.NotificationException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

public class ConnectionImpl implements Connection {
    
    private boolean                     m_QueueConnection;  // if this is false we have a Topic Connection!
    /**
     * Written only inside the synchronized start and stop; isStarted reads it without locking.
     */
    private boolean                     myIsStarted;
    /**
     * Holds the SessionImpl objects made by createSession, in creation order; start, stop, close
     * and the in-use checks visit every one.
     */
    private LinkedList                  mySessions;
    private ExceptionListener           myExceptionListener;
    /**
     * Keys are the destination name plus -ATOPIC or -AQUEUE, so a temporary topic and a temporary
     * queue of the same name get separate entries; for example, a queue named T1 is stored under
     * T1-AQUEUE.
     */
    private Hashtable                   myTemporaryDestinations;
    /**
     * Created by init and stopped by close once no connection is counted on it; sessions reach it
     * through getNetworkHandler.
     */
    private ClientNetworkHandler        network_handler = null;
    private String                      m_user = null;
    private String                      m_password = null;
     
    /**
     * Must run after m_user and m_password are set, because it hands them to the network handler;
     * both constructors set them first.
     */
    private void init(Hashtable env) throws IOException, NotificationException
    {
        myIsStarted                 = false;
        mySessions                  = new LinkedList();
        myTemporaryDestinations     = new Hashtable(100);
        String temp;
    	
    	// jms.port and jms.timeout are required: a missing or non-numeric value makes the wrapper
    	// constructor throw NumberFormatException before any network work starts.
    	final Integer port = new Integer( (String)env.get("jms.port") );
        final String host = (String) env.get("jms.host");
        final Integer timeOut = new Integer( (String)env.get("jms.timeout") );
        final String logfile = (String) env.get("jms.logfile");
        // The ping settings are parsed the same way, so a missing entry also throws
        // NumberFormatException here.
        Long clientPingInterval = new Long((String)env.get("jms.pinginterval"));
        Long clientPingTimeout = new Long((String)env.get("jms.pingtimeout"));
        clientPingInterval = (clientPingInterval==null) ? new Long(0) : clientPingInterval;
        clientPingTimeout = (clientPingTimeout==null) ? new Long(0) : clientPingTimeout;
          
        // Without a usable jms.maxqueuesize entry, the client queue size is unbounded in practice.
        int maxClientQueueSize = Integer.MAX_VALUE;
        // Optional settings follow one pattern: an absent or blank value keeps the default, while
        // a present non-numeric value throws NumberFormatException.
        temp = (String)env.get("jms.maxqueuesize");
        if (temp != null) {
        	temp = temp.trim();
        	if (temp.length() > 0) {
        		maxClientQueueSize = Integer.parseInt(temp);
            }
        }
        
        boolean verbose = false;
        temp = (String)env.get("jms.verbose");
        if (temp != null) {
        	temp = temp.trim();
        	if (temp.length() > 0) {
        		// Only the value 1 turns the flag on; for example, "0" or "2" leave it false.
        		verbose = (Integer.parseInt(temp) == 1) ? true : false;
            }
        }
        
        boolean useSSL = false;
        temp = (String)env.get("jms.ssl");
        if (temp != null) {
        	temp = temp.trim();
        	if (temp.length() > 0) {
                useSSL = (Integer.parseInt(temp) == 1) ? true : false;
            }
        }
        
        // The handler is built before any registration, so it already exists if the steps below
        // fail, and the finally block relies on that to stop it.
        network_handler = new ClientNetworkHandler( host, port, timeOut, logfile, 
        		maxClientQueueSize, useSSL, verbose, m_user, m_password,
        	    clientPingInterval,clientPingTimeout);
        // initDone stays false if registration or the server time request throws, so the finally
        // block stops the handler and the original exception still leaves the constructor.
        boolean initDone = false;
        try {
            network_handler.registerConnection(this);
            // ClientOID is seeded from the server clock only by the first connection that finds it
            // uninitialised; later connections skip the request.
            if( !ClientOID.getInit() ) {
                ClientOID.init( network_handler.requestServerTime() );
            }
            initDone = true;
        } finally {
            if (!initDone) {
                try {
                    network_handler.stop();
                } catch (Exception ex) {
                    // the original failure propagates
                }
            }
        }
    }
    
    protected ConnectionImpl(Hashtable env, boolean queueConnection) throws IOException, NotificationException
    {        
    	// Delegates with empty strings as user and password.
    	this(env,"","",queueConnection);
    }
    
    protected ConnectionImpl(Hashtable env, String user, String password, boolean queueConnection) throws IOException, NotificationException
    {        
    	// Fixed for the life of the connection; createSession uses it to choose between queue and
    	// topic sessions.
    	m_QueueConnection = queueConnection;
    	m_user = user;
    	m_password = password;
        init(env);
    }
    
    public void close() throws JMSException 
    {
      // Unregisters first, so the connection count checked in the finally block no longer includes
      // this connection.
      network_handler.unregisterConnection();
      // If a session's close throws, the remaining sessions are skipped, but the finally block
      // still drops temporary destinations and may stop the handler before the exception
      // propagates.
      try {
          ListIterator iter = mySessions.listIterator();
          while (iter.hasNext()) {
              ((SessionImpl) iter.next()).close();
          }
      } finally {
          removeAllTemporaryDestinations();
          // The handler is stopped only when its connection count is zero, so a handler that still
          // counts other connections keeps running.
          if (network_handler.getConnectionCount() == 0) {
              network_handler.stop();
          }
      }
    }

    public String getClientID() throws JMSException 
    {
        return network_handler.getClientIDString();
    }

    public ExceptionListener getExceptionListener() throws JMSException 
    {
        return myExceptionListener;
    }

    public ConnectionMetaData getMetaData() throws JMSException 
    {
        // Builds a new metadata object on each call; that class answers only from static
        // constants, so all instances report the same values.
        return new ConnectionMetaDataImpl();
    }

    public void setClientID(String value) throws JMSException 
    {
        // Always throws, so the client ID can only come from the network handler.
        throw new JMSException ("Method setClientID() not supported from this JMS provider.");
    }

    public void setExceptionListener(ExceptionListener value) throws JMSException 
    {
        myExceptionListener = value;
    }

    /**
     * A second call while already started does nothing. Each session's asynchronous consumer is
     * started before the flag is set.
     */
    public synchronized void start() throws JMSException 
    {
        if (!myIsStarted) {
          ListIterator iter = mySessions.listIterator();  
          while (iter.hasNext()) {
              ((SessionImpl) iter.next()).startAsyncConsumer();
          }
          myIsStarted = true;
        }
    }

    public synchronized void stop() throws JMSException 
    {
        if (myIsStarted) {
          // The flag is cleared before the sessions are stopped, so isStarted already reports
          // false while their consumers are being stopped.
          myIsStarted = false;  
          ListIterator iter = mySessions.listIterator();  
          while (iter.hasNext()) {
              ((SessionImpl) iter.next()).stopAsyncConsumer(false);
          }
        }
    }

    public ClientNetworkHandler getNetworkHandler() 
    {
        return network_handler;
    }

    public boolean isStarted() 
    {
        return myIsStarted;
    }

    /**
     * Synchronized like start and stop, which iterate the same list.
     */
    public synchronized void addSession(SessionImpl session) throws JMSException 
    {
        mySessions.addLast(session);
    }

    /**
     * Registers a temporary topic locally and then creates it on the server. A duplicate name
     * throws without changing the table, and a failed server create removes the new entry again.
     */
    public void addTemporaryTopic(TemporaryTopic topic) throws JMSException 
    {
        // put returns any entry already stored under the key, so one call both tests for a
        // duplicate and inserts the new topic.
        TemporaryTopic oldTopic =
          (TemporaryTopic)
          myTemporaryDestinations.put(topic.getTopicName() + "-ATOPIC", topic);
        if (oldTopic != null) {
            // Puts the earlier topic back, so the rejected call leaves the table as it was.
            myTemporaryDestinations.put(oldTopic.getTopicName() + "-ATOPIC", oldTopic);
            throw new JMSException ("TemporaryTopic already exits");
        }
        myTemporaryDestinations.put(topic.getTopicName() + "-ATOPIC", topic);
        try {
            createTemporaryTopic(topic);
        } catch (JMSException ex) {
            // Undoes the registration, so the table lists only destinations the server accepted.
            myTemporaryDestinations.remove(topic.getTopicName() + "-ATOPIC");
            throw ex;
        }
    }

    /**
     * Same protocol as addTemporaryTopic, using the -AQUEUE key and the queue form of the create
     * request.
     */
    public void addTemporaryQueue(TemporaryQueue queue) throws JMSException 
    {
        TemporaryQueue oldQueue =
          (TemporaryQueue)
          myTemporaryDestinations.put(queue.getQueueName() + "-AQUEUE", queue);
        if (oldQueue != null) {
            myTemporaryDestinations.put(oldQueue.getQueueName() + "-AQUEUE", oldQueue);
            throw new JMSException ("TemporaryQueue already exits");
        }
        myTemporaryDestinations.put(queue.getQueueName() + "-AQUEUE", queue);
        try {
            createTemporaryQueue(queue);
        } catch (JMSException ex) {
            myTemporaryDestinations.remove(queue.getQueueName() + "-AQUEUE");
            throw ex;
        }
    }

    /**
     * The entry is removed only after every session has passed the in-use check and the server
     * drop has succeeded; if either step throws, the topic stays registered.
     */
    public void removeTemporaryTopic(TemporaryTopic topic) throws JMSException 
    {
        checkIfTopicIsInUse(topic);
        dropTemporaryTopic(topic);
        myTemporaryDestinations.remove(topic.getTopicName() + "-ATOPIC");
    }

    /**
     * Same order as removeTemporaryTopic: in-use check, then server drop, then removal of the
     * local entry.
     */
    public void removeTemporaryQueue(TemporaryQueue queue) throws JMSException 
    {
        checkIfQueueIsInUse(queue);
        dropTemporaryQueue(queue);
        myTemporaryDestinations.remove(queue.getQueueName() + "-AQUEUE");
    }

    /**
     * Looks up by name, so any Topic carrying the name of a registered temporary topic finds it;
     * returns null when none is registered.
     */
    public TemporaryTopic getTemporaryTopic(Topic topic) throws JMSException 
    {
        return (TemporaryTopic) myTemporaryDestinations.get(topic.getTopicName() + "-ATOPIC");
    }

    public TemporaryQueue getTemporaryQueue(Queue queue) throws JMSException 
    {
        return (TemporaryQueue) myTemporaryDestinations.get(queue.getQueueName() + "-AQUEUE");
    }
    
    /**
     * Runs the same destination cleanup as close when the object is collected, logging a failure
     * instead of throwing it.
     */
    protected void finalize() 
    {
      try {
        	removeAllTemporaryDestinations();
      } catch (JMSException ex) {
          network_handler.log("Error removing temporary destinations: " + ex);
      }
    }
    
    private void removeAllTemporaryDestinations() throws JMSException
    {
      // When the handler is not established, nothing is sent and the table is left untouched.
      if(network_handler.isEstablished()) {
        Enumeration keys = myTemporaryDestinations.keys();
        // A failed drop throws out of the loop, so the clear below is skipped and the remaining
        // entries stay in the table.
        while (keys.hasMoreElements()) {
          String key = (String) keys.nextElement();
          Object dest = myTemporaryDestinations.get(key);
          if (dest instanceof TemporaryQueue) {
              dropTemporaryQueue((TemporaryQueue)dest);
          }
          if (dest instanceof TemporaryTopic) {
              dropTemporaryTopic((TemporaryTopic)dest);
          }  
        }
        myTemporaryDestinations.clear();
      }
    }

    /**
     * Sends a create request and waits for it through requestOK; a NotificationException and an
     * interruption both surface as a JMSException carrying the cause's text.
     */
    private void createTemporaryTopic(TemporaryTopic topic) throws JMSException
    {
    	// action 0 creates the destination
    	DestinationAdminNotification aCommand =
    		new DestinationAdminNotification(DestinationAdminNotification.CREATE_DESTINATION,
                                    false,
                                    true,
                                    topic.getTopicName());
    	try {
            network_handler.requestOK(aCommand);
    	} catch(NotificationException ex) {
    		throw new JMSException("Error creating temporary topic: " + ex);
    	} catch (InterruptedException ex) {
            throw new JMSException("Error creating temporary topic: " + ex);
        }
    }

    /**
     * Drop counterpart of createTemporaryTopic. In all four request builders, the second argument
     * is false for topics and true for queues, and the third is always true.
     */
    private void dropTemporaryTopic(TemporaryTopic topic) throws JMSException
    {
    	// action 1 drops the destination
    	DestinationAdminNotification aCommand =
    		new DestinationAdminNotification(DestinationAdminNotification.DROP_DESTINATION,
                                    false,
                                    true,
                                    topic.getTopicName());
    	try {
    		network_handler.requestOK(aCommand);
    	} catch(NotificationException ex) {
    		throw new JMSException("Error dropping temporary topic: " + ex);
    	} catch (InterruptedException ex) {
            throw new JMSException("Error dropping temporary topic: " + ex);
        }
    }

    /**
     * Queue counterpart of createTemporaryTopic; the request differs only in its second argument
     * and in using the queue name.
     */
    private void createTemporaryQueue(TemporaryQueue queue) throws JMSException
    {
    	DestinationAdminNotification aCommand =
    		new DestinationAdminNotification(DestinationAdminNotification.CREATE_DESTINATION,
                                    true,
                                    true,
                                    queue.getQueueName());
    	try {
    		network_handler.requestOK(aCommand);
    	} catch (NotificationException ex) {
    		throw new JMSException("Error creating temporary queue: " + ex);
    	} catch (InterruptedException ex) {
            throw new JMSException("Error creating temporary queue: " + ex);
        }
    }

    /**
     * Queue counterpart of dropTemporaryTopic, with the same wrapping of failures into
     * JMSException.
     */
    private void dropTemporaryQueue(TemporaryQueue queue) throws JMSException
    {
        DestinationAdminNotification aCommand =
            new DestinationAdminNotification(DestinationAdminNotification.DROP_DESTINATION,
                                        true,
                                        true,
                                        queue.getQueueName());
        try {
            network_handler.requestOK(aCommand);
        } catch (NotificationException ex) {
            throw new JMSException("Error dropping temporary queue: " + ex);
        } catch (InterruptedException ex) {
            throw new JMSException("Error dropping temporary queue: " + ex);
        }
    }
    
    /**
     * Asks each session in turn; the first session that throws ends the check, and its exception
     * reaches the caller.
     */
    private void checkIfQueueIsInUse(Queue queue) throws JMSException 
    {
        ListIterator iter = mySessions.listIterator();        
        while (iter.hasNext()) {
            ((SessionImpl) iter.next()).checkIfQueueIsInUse(queue);
        }
    }

    private void checkIfTopicIsInUse(Topic topic) throws JMSException 
    {
        ListIterator iter = mySessions.listIterator();        
        while (iter.hasNext()) {
            ((SessionImpl) iter.next()).checkIfTopicIsInUse(topic);
        }
    }
  
    /* (non-Javadoc)
     * @see javax.jms.Connection#createDurableConnectionConsumer(javax.jms.Topic, java.lang.String, java.lang.String, javax.jms.ServerSessionPool, int)
     */
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
            String subscriptionName, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages)
            throws JMSException {
        // Throws the unchecked UnsupportedOperationException rather than a JMSException, so
        // callers that catch only JMSException will not handle it.
        throw new UnsupportedOperationException("Method createDurableConnectionConsumer() not yet implemented.");
    }

    /* (non-Javadoc)
     * @see javax.jms.Connection#createConnectionConsumer(javax.jms.Destination, java.lang.String, javax.jms.ServerSessionPool, int)
     */
    public ConnectionConsumer createConnectionConsumer(Destination destination,
            String messageSelector, ServerSessionPool sessionPool,
            int maxMessages) throws JMSException {
        throw new UnsupportedOperationException("Method createConnectionConsumer() not yet implemented.");
    }

    /* (non-Javadoc)
     * @see javax.jms.Connection#createSession(boolean, int)
     */
    public Session createSession(boolean transacted, int acknowledgeMode)
            throws JMSException {
    	// The kind chosen at construction decides the session class. Either way, the session is
    	// registered through addSession so that start, stop and close reach it.
    	if( m_QueueConnection ) {
    		QueueSessionImpl session = new QueueSessionImpl(this, transacted, acknowledgeMode);
    		addSession(session);
    		return session;
    	}
    	else {
    		TopicSessionImpl session = new TopicSessionImpl(this, transacted, acknowledgeMode);
    		addSession(session);
    		return session;   		
    	}
    }

}
