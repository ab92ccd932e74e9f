package com.sap.sdb.syncMan.capture;

import com.sap.sdb.syncMan.SyncManThreadManager;
import com.sap.sdb.syncMan.message.SyncManMessage;
import com.sap.sdb.syncMan.util.ConnectionPool;
import com.sap.sdb.syncMan.util.SQLBuilder;
import com.sap.sdb.syncMan.util.SQLNames;
import com.sap.sdb.syncMan.util.TableName;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Singleton running one capture handler: the transacted capture of the shadow tables, or the
 * initial copy of master tables. Master units publish to their topic, client units send to the
 * queue of their master; both through one transacted JMS session each.
 */
public class CaptureManager implements SQLNames {
	private InitialContext m_jndi = null;
	private boolean m_sendTransient;
	private TopicConnection m_topicConnection = null;
	private TopicSession m_topicSession = null;
	private QueueConnection m_queueConnection = null;
	private QueueSession m_queueSession = null;
	private Hashtable m_producers = new Hashtable();	// publishers and senders by JNDI name
	private CaptureHandler m_captureHandler = null;
	private boolean m_handlerFinished = false;

	// the salt of the write password of all destinations
	private static final String WRITE_PASSWORD_SALT = "com.sap.sdb.syncMan.util.0CAFFE";

	private static CaptureManager s_captureManager = null;

	private CaptureManager(boolean sendTransient) {
		m_sendTransient = sendTransient;
	}

	private static synchronized CaptureManager getInstance() {
		if (s_captureManager == null) throw new IllegalStateException("CaptureManager singleton not created.");
		return s_captureManager;
	}

	/**
	 * Opens the JMS sessions for the outbound units, all of them or the master units named, with
	 * the write password stored for their destinations.
	 */
	private static synchronized void createInstance(Properties jndiProps, boolean sendTransient,
			String[] masterUnits) throws Exception {
		if (s_captureManager != null) throw new IllegalStateException("CaptureManager singleton already created.");
		s_captureManager = new CaptureManager(sendTransient);
		if (jndiProps != null) {
			s_captureManager.openSessions(jndiProps, masterUnits);
		}
	}

	private void openSessions(Properties jndiProps, String[] masterUnits) throws Exception {
		Connection con = ConnectionPool.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("SELECT UNIT_NAME, IS_MASTER, " + UNIT_OUTBOUND_DEST_PASS
					+ " FROM " + new TableName(ConnectionPool.getSchema(), UNIT_TABLENAME).getSQLTableName()
					+ " WHERE UNIT_TYPE <> ?");
			stmt.setInt(1, UNIT_TYPE_IN);
			ResultSet result = stmt.executeQuery();
			while (result.next()) {
				boolean isMaster = result.getBoolean(2);
				if (masterUnits != null && masterUnits.length > 0
						&& !(isMaster && Arrays.asList(masterUnits).contains(result.getString(1).trim()))) {
					continue;
				}
				String pass = SQLBuilder.makeMsgSvrPassword(result.getString(3), WRITE_PASSWORD_SALT);
				if (m_jndi == null) {
					m_jndi = new InitialContext(jndiProps);
				}
				if (isMaster && m_topicSession == null) {
					TopicConnectionFactory factory = (TopicConnectionFactory)m_jndi.lookup("jms.TopicConnectionFactory");
					m_topicConnection = factory.createTopicConnection("", pass);
					m_topicSession = m_topicConnection.createTopicSession(true, Session.AUTO_ACKNOWLEDGE);
				} else if (!isMaster && m_queueSession == null) {
					QueueConnectionFactory factory = (QueueConnectionFactory)m_jndi.lookup("jms.QueueConnectionFactory");
					m_queueConnection = factory.createQueueConnection("", pass);
					m_queueSession = m_queueConnection.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
				}
			}
		} finally {
			try {
				if (stmt != null) stmt.close();
			} finally {
				ConnectionPool.freeConnection(con);
			}
		}
	}

	/**
	 * Ends the capture; without a capture running nothing is done. The handler is stopped outside
	 * the class lock, which a table handler may wait for while it holds the handler.
	 */
	public static void destroyInstance() throws Exception {
		CaptureManager mgr;
		synchronized (CaptureManager.class) {
			mgr = s_captureManager;
			s_captureManager = null;
		}
		if (mgr == null) return;
		if (mgr.m_captureHandler != null) {
			mgr.m_captureHandler.pleaseStop();
		}
		if (mgr.m_topicConnection != null) mgr.m_topicConnection.close();
		if (mgr.m_queueConnection != null) mgr.m_queueConnection.close();
	}

	private static void startHandler(CaptureHandler handler) {
		getInstance().m_captureHandler = handler;
		handler.start();
	}

	/**
	 * Captures the transactions in the shadow tables of all outbound units.
	 */
	public static void startCaptureTransacted(Properties jndiProps, boolean accumulatedUpdates, long captureTimeoutMsec,
			boolean sendTransient, int maxTableHandlers) throws Exception {
		createInstance(jndiProps, sendTransient, null);
		startHandler(new CaptureTransHandler(accumulatedUpdates, maxTableHandlers, captureTimeoutMsec));
	}

	/**
	 * Copies the tables of the master units to the client given by its ID, or to all clients for
	 * "allunits".
	 */
	public static void startInitialClientCopy(Properties jndiProps, String client, String[] masterUnits,
			boolean sendTransient, int maxTableHandlers) throws Exception {
		long singleReceiverID = WILDCARD_UNIT_INITIAL_COPY.equalsIgnoreCase(client) ? -1 : Long.parseLong(client);
		createInstance(jndiProps, sendTransient, masterUnits);
		startHandler(new CaptureCopyHandler(singleReceiverID, masterUnits, maxTableHandlers));
	}

	/**
	 * Waits for the end of an initial copy, or of a fatal error; a transacted capture keeps running.
	 */
	public static void waitForTablesCaptured() throws InterruptedException {
		CaptureManager mgr = getInstance();
		synchronized (mgr) {
			while (mgr.m_captureHandler instanceof CaptureCopyHandler && !mgr.m_handlerFinished
					&& !SyncManThreadManager.isErrorOccurred()) {
				mgr.wait(1000);
			}
		}
	}

	static void signalCaptureHandlerFinished() {
		CaptureManager mgr = s_captureManager;
		if (mgr == null) return;
		synchronized (mgr) {
			mgr.m_handlerFinished = true;
			mgr.notifyAll();
		}
	}

	/**
	 * Runs a copy handler on its own connection pool and thread manager, for the GUI.
	 */
	private static CaptureHandler runCopyHandler(Properties jndiProps, String driver, String url, String user,
			String password, long singleReceiverID, String masterUnit, boolean sendTransient, int maxTableHandlers)
			throws Exception {
		String[] masterUnits = new String[] {masterUnit};
		ConnectionPool.createInstance(url, driver, user, password);
		SyncManThreadManager.createInstance();
		try {
			createInstance(jndiProps, sendTransient, masterUnits);
			CaptureHandler handler = (jndiProps == null)
				? new CaptureCopyHandler(masterUnits, maxTableHandlers)
				: new CaptureCopyHandler(singleReceiverID, masterUnits, maxTableHandlers);
			startHandler(handler);
			waitForTablesCaptured();
			Exception fatalError = SyncManThreadManager.getFatalError();
			if (fatalError != null) throw fatalError;
			return handler;
		} finally {
			SyncManThreadManager.destroyInstance();
			try {
				destroyInstance();
			} finally {
				ConnectionPool.destroyInstance();
			}
		}
	}

	/**
	 * Copies the tables of a master unit to one client.
	 *
	 * @return the number of messages sent
	 */
	public static long doInitialClientCopy(Properties jndiProps, String driver, String url, String user,
			String password, long clientID, String masterUnit, boolean sendTransient, int maxTableHandlers)
			throws Exception {
		return runCopyHandler(jndiProps, driver, url, user, password, clientID, masterUnit, sendTransient,
				maxTableHandlers).getMsgSentCount();
	}

	/**
	 * Gives every row of the tables of a master unit a row version.
	 *
	 * @return the number of row versions inserted
	 */
	public static long initRowVersions(String driver, String url, String user, String password, String masterUnit,
			int maxTableHandlers) throws Exception {
		return runCopyHandler(null, driver, url, user, password, -1, masterUnit, false, maxTableHandlers)
				.getCreatedVersionCount();
	}

	static void commitJMSSession() throws JMSException {
		CaptureManager mgr = getInstance();
		if (mgr.m_topicSession != null) mgr.m_topicSession.commit();
		if (mgr.m_queueSession != null) mgr.m_queueSession.commit();
	}

	static void rollbackJMSSession() throws JMSException {
		CaptureManager mgr = getInstance();
		if (mgr.m_topicSession != null) mgr.m_topicSession.rollback();
		if (mgr.m_queueSession != null) mgr.m_queueSession.rollback();
	}

	private static void checkSession(Session session, String destination) throws JMSException {
		if (session == null) throw new JMSException("no JMS session for destination " + destination);
	}

	static Message getJMSTopicMessage() throws JMSException {
		checkSession(getInstance().m_topicSession, "topic");
		return SyncManMessage.getTopicMessage(getInstance().m_topicSession);
	}

	static Message getJMSQueueMessage() throws JMSException {
		checkSession(getInstance().m_queueSession, "queue");
		return SyncManMessage.getQueueMessage(getInstance().m_queueSession);
	}

	/**
	 * A destination that cannot be looked up fails like a JMS destination that does not exist.
	 */
	private Object lookupDestination(String name) throws JMSException {
		try {
			return m_jndi.lookup(name);
		} catch (NamingException ex) {
			JMSException jmsEx = new JMSException(ex.toString());
			jmsEx.setLinkedException(ex);
			throw jmsEx;
		}
	}

	/**
	 * The publishers and senders are created at their first use, one per destination.
	 */
	private synchronized MessageProducer getProducer(boolean isTopic, String destination) throws JMSException {
		String jndiName = (isTopic ? "jms.topic." : "jms.queue.") + destination;
		MessageProducer producer = (MessageProducer)m_producers.get(jndiName);
		if (producer == null) {
			checkSession(isTopic ? (Session)m_topicSession : m_queueSession, destination);
			producer = isTopic
				? (MessageProducer)m_topicSession.createPublisher((Topic)lookupDestination(jndiName))
				: m_queueSession.createSender((Queue)lookupDestination(jndiName));
			producer.setDeliveryMode(m_sendTransient ? DeliveryMode.NON_PERSISTENT : DeliveryMode.PERSISTENT);
			m_producers.put(jndiName, producer);
		}
		return producer;
	}

	static TopicPublisher getJMSTopicPublisher(String destination) throws JMSException {
		return (TopicPublisher)getInstance().getProducer(true, destination);
	}

	static QueueSender getJMSQueueSender(String destination) throws JMSException {
		return (QueueSender)getInstance().getProducer(false, destination);
	}

}
