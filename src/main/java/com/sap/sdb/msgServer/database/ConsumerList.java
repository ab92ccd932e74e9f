/*
 * Keeps the server's in-memory registry of message consumers in step with the consumer rows and
 * send orders stored under two delivery modes: mode 2, guarded by existsPersistentConnection, and
 * mode 1, guarded by existsTransientConnection. One instance, made by createInstance and dropped
 * by destroyInstance, holds maps of active and inactive consumers keyed by consumer ID, plus lists
 * of queue receivers keyed by destination ID. register, unregisterAndCommit and unsubscribe move
 * consumers between these maps while they write rows, reset or delete send orders and switch
 * send-order activity. Each of them locks send orders in mode 2 and then mode 1 before taking the
 * class monitor, which the static synchronized methods also use. recover and createInstance
 * rebuild state at startup, and PingThread re-queues a durable registration that clashed with a
 * still-active subscriber.
 */
package com.sap.sdb.msgServer.database;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.agents.JmsOutputManager;
import com.sap.sdb.msgServer.agents.SendOrderPolling;
import com.sap.sdb.msgServer.agents.SyncReceiveHandler;
import com.sap.sdb.msgServer.service.JmsService;
import com.sap.sdb.msgServer.util.ActivateAdminNotification;
import com.sap.sdb.msgServer.util.ClientSessionAddress;
import com.sap.sdb.msgServer.util.ConsumerEntity;
import com.sap.sdb.msgServer.util.MessageConsumerInfo;
import com.sap.sdb.msgServer.util.PingingActiveConsumerException;
import com.sap.sdb.msgServer.util.SendingNotificationQueue;
import com.sap.sdb.msgServer.util.StreamString;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

public class ConsumerList {

	/**
	 * Set by createInstance and cleared by destroyInstance; while it is null, getInstance throws
	 * IllegalStateException, so every accessor that reads the maps fails.
	 */
	private static ConsumerList sConsumerList = null;
	/**
	 * Static and separate from the instance, so its value survives destroyInstance; it only gates
	 * extra log lines.
	 */
	private static boolean myVerbose = false;
	/**
	 * Maps a Long consumer ID to its MessageConsumerInfo. addActiveConsumer and
	 * addInactiveConsumer each remove the ID from the other map, so an ID they place sits in only
	 * one of the two maps.
	 */
	private Hashtable myActiveConsumers = null;
	private Hashtable myInactiveConsumers = null;
	/**
	 * Maps a Long destination ID to the QueueReceiverList of its active queue receivers.
	 * removeActiveConsumer drops a list once it becomes empty, so hasActiveConsumer normally finds
	 * either no list or a non-empty one.
	 */
	private Hashtable myQueueReceivers = null;
	/**
	 * Monitor handed out by getSendOrderSync; register holds it while it locks send orders for an
	 * activating consumer.
	 */
	private Object mSendOrderSync = null;

	private ConsumerList() {
		// Each capacity of 100 is only a starting size; Hashtable grows as entries are added.
		myActiveConsumers = new Hashtable(100);
		myInactiveConsumers = new Hashtable(100);
		myQueueReceivers = new Hashtable(100);
		mSendOrderSync = new Object();
	}

	public static void setVerbose(boolean verbose) {
		myVerbose = verbose;
	}

	/**
	 * Fails on a second call without an intervening destroyInstance. The singleton is assigned
	 * before the table load, so if loadTransientConsumerTable throws SQLException the instance
	 * still exists and a later call fails with IllegalStateException.
	 */
	public static synchronized void createInstance(UserConnection dbConnection)
			throws SQLException {
		if (sConsumerList != null) {
			throw new IllegalStateException(
					"ConsumerList singleton already created.");
		}

		sConsumerList = new ConsumerList();

		// The transient consumer table is copied from the persistent one, so both modes must have
		// a connection before the copy makes sense.
		if (DBConnectionPool.existsPersistentConnection()
				&& DBConnectionPool.existsTransientConnection()) {
			loadTransientConsumerTable(dbConnection);
		}
	}

	/**
	 * After this call, every method that goes through getInstance throws until createInstance runs
	 * again.
	 */
	public static synchronized void destroyInstance() {
		if (sConsumerList == null) {
			throw new IllegalStateException(
					"ConsumerList singleton not created.");
		}

		sConsumerList = null;
	}

	private static ConsumerList getInstance() {
		if (sConsumerList == null) {
			throw new IllegalStateException(
					"ConsumerList singleton not created.");
		}

		return sConsumerList;
	}

	public static int getNumberOfActiveConsumers() {
		return getInstance().myActiveConsumers.size();
	}

	public static int getNumberOfInActiveConsumers() {
		return getInstance().myInactiveConsumers.size();
	}

	/**
	 * Reads through available statement 16 with the destination ID bound and does not touch the
	 * in-memory maps, so it works without the singleton. Column 7 becomes noLocal only when it
	 * equals 1. A destination with no rows gives an empty Vector.
	 */
	public static Vector getConsumersForDestination(
			UserConnection dbConnection, long destinationID) throws SQLException {
		Vector consumers = new Vector();
		ResultSet res = null;

		DeliveryPreparedStmt stmt = dbConnection
				.getAvailablePreparedStmt(16);
		stmt.setLong(1, destinationID);
		res = stmt.executeQuery();

		while (res.next()) {
			ConsumerEntity consumer = new ConsumerEntity();

			consumer.setID(res.getLong(1));
			consumer.setClient(res.getString(2));
			consumer.setType(res.getInt(3));
			consumer.setState(res.getInt(4));
			consumer.setMessageSelector(res.getString(5));
			consumer.setSubscription(res.getString(6));
			consumer.setDestination(destinationID);
			consumer.setNoLocal((res.getInt(7) == 1));
			
			consumers.add(consumer);
		}

		if (res != null) {
			res.close();
		}

		return consumers;
	}

	/**
	 * The maps are keyed by Long, and Long.equals compares values, so a freshly boxed ID finds the
	 * stored entry.
	 */
	public static MessageConsumerInfo getActiveConsumer(long consumerID) {
		return getActiveConsumer(new Long(consumerID));
	}

	private static MessageConsumerInfo getActiveConsumer(Long consumerID) {
		return (MessageConsumerInfo) getInstance().myActiveConsumers
				.get(consumerID);
	}

	/**
	 * Returns the active consumer only if its client session address carries the same client ID. A
	 * null clientID, an unknown consumer and a mismatch all give null. The class monitor makes the
	 * lookup and the check one step with respect to register and the unregister paths.
	 */
	public static MessageConsumerInfo getActiveConsumer(
			StreamString clientID, long consumerID) {
		if (clientID == null) {
			return null;
		}

		synchronized (ConsumerList.class) {
			MessageConsumerInfo consumerInfo = getActiveConsumer(consumerID);
			if (consumerInfo != null) {
				if (!checkClientID(clientID, consumerInfo)) {
					return null;
				}

				return consumerInfo;
			} else {
				return null;
			}
		}
	}

	public static QueueReceiverList getQueueReceiverList(long destinationID) {
		return getQueueReceiverList(new Long(destinationID));
	}

	/**
	 * Gives null when the destination has no active queue receivers, because empty lists are
	 * removed.
	 */
	private static QueueReceiverList getQueueReceiverList(Long destinationID) {
		return (QueueReceiverList) getInstance().myQueueReceivers
				.get(destinationID);
	}

	public static Object getSendOrderSync() {
		return getInstance().mSendOrderSync;
	}

	/**
	 * Answers per kind of consumer. For a topic consumer, true means that consumer ID is in the
	 * active map. For a queue receiver, true means the destination still has at least one
	 * receiver, whatever the consumer ID. resetActiveFlag relies on this to switch send orders
	 * only for the first or the last active consumer.
	 */
	public synchronized static boolean hasActiveConsumer(boolean isQueueReceiver, long consumerID, long destID) {
		if (!isQueueReceiver) {
			MessageConsumerInfo aConsumer = getActiveConsumer(consumerID);
			if (aConsumer != null) {
				return true;
			}
		} else {
			QueueReceiverList list = getQueueReceiverList(destID);
			if (list != null) {
				return (list.size() > 0);
			}
		}

		return false;
	}

	/**
	 * Does not synchronize on its own; its one caller, register, runs it inside the class monitor.
	 */
	private static void addActiveConsumer(UserConnection dbConnection,
			MessageConsumerInfo consumerInfo) throws SQLException {
		long consumerID = consumerInfo.getConsumerID();
		long destID = consumerInfo.getDestinationID();
		// Must run before the consumer goes into the maps. For the first receiver on a queue
		// destination, hasActiveConsumer still sees no list, so the destination's send orders are
		// activated; later receivers find a non-empty list and skip the update.
		boolean isSendorderActivated = resetActiveFlag (dbConnection, consumerID, destID, consumerInfo.isQueueReceiver(), true);
		
		Long aConsumer = new Long(consumerID);
		getInstance().myActiveConsumers.put(aConsumer, consumerInfo);
		// A durable subscriber registered earlier as inactive leaves the inactive map here.
		getInstance().myInactiveConsumers.remove(new Long(consumerID));

		if (consumerInfo.isQueueReceiver()) {
			Long aDestID = new Long(consumerInfo.getDestinationID());
			QueueReceiverList list = getQueueReceiverList(aDestID);
			if (list == null) {
				list = new QueueReceiverList();
				getInstance().myQueueReceivers.put(aDestID, list);
			}
			list.addConsumerInfo(consumerInfo);
		}
		
		// Polling is woken only when resetActiveFlag switched at least one send-order row to
		// active.
		if (isSendorderActivated){
			SendOrderPolling.notifyNewConsumerActive();
		}
		
		if (ConsumerList.myVerbose) {
			Server.log(Thread.currentThread().toString() 
							+ ":ConsumerList: add active consumer:"
							+ consumerID + ",client session address: "
							+ consumerInfo.getClientSessionAddress().toString());
		}
	}

	/**
	 * Leaves the maps unchanged and returns null when the ID is not active, which
	 * unregisterAndCommit uses to fall back to the inactive map.
	 */
	private synchronized static MessageConsumerInfo removeActiveConsumer(
			long consumerID) {
		Long aConsumer = new Long(consumerID);

		MessageConsumerInfo consumerInfo = (MessageConsumerInfo) getInstance().myActiveConsumers
				.remove(aConsumer);

		if (consumerInfo != null) {
			if (consumerInfo.isQueueReceiver()) {
				Long aDestID = new Long(consumerInfo.getDestinationID());
				QueueReceiverList list = getQueueReceiverList(aDestID);
				if (list != null) {
					list.removeConsumerInfo(consumerInfo);
					// Dropping the empty list lets a later resetActiveFlag on this destination see
					// that no receiver is left and deactivate its send orders.
					if (list.size() < 1) {
						getInstance().myQueueReceivers.remove(aDestID);
					}
				}
			}
			if (ConsumerList.myVerbose) {
				Server.log(Thread.currentThread().toString() 
								+ ":ConsumerList: remove active consumer:"
								+ consumerID + ",client session address: "
								+ consumerInfo.getClientSessionAddress()
										.toString());
			}
		}

		return consumerInfo;
	}

	private synchronized static void addInactiveConsumer(long consumerID,
			MessageConsumerInfo consumerInfo) {
		// Replaces any start time that setIgnoreBySendOrderPolling stored while the consumer was
		// active with -1.
		consumerInfo.setIgnoreBySendOrderPolling(-1);
		
		getInstance().myInactiveConsumers.put(new Long(consumerID),
				consumerInfo);
		getInstance().myActiveConsumers.remove(new Long(consumerID));

		if (ConsumerList.myVerbose) {
			Server.log(Thread.currentThread().toString() 
							+ ":ConsumerList: delete/inactive consumer:"
							+ consumerID + ",client session address: "
							+ consumerInfo.getClientSessionAddress());
		}
	}

	/**
	 * Compares the string form of each active consumer's session address, so every active consumer
	 * of that address gets the same start time. Inactive consumers are not touched.
	 */
	public synchronized static void setIgnoreBySendOrderPolling(
			String receiverClientAddress, long startTime) {

		Enumeration consumers = getInstance().myActiveConsumers.elements();
		while (consumers.hasMoreElements()) {
			MessageConsumerInfo consumer = (MessageConsumerInfo) consumers
					.nextElement();
			if (consumer.getClientSessionAddress().toString().equals(
					receiverClientAddress)) {
				consumer.setIgnoreBySendOrderPolling(startTime);
				if (ConsumerList.myVerbose) {
					Server.log("--------------------------------------------------------------------------------------------------------");
					Server.log("    Set Ignore By SendOrderPolling to "
									+ startTime + " for clients with adress "
									+ receiverClientAddress + ", consumer ID:"
									+ consumer.getConsumerID());
					Server.log("--------------------------------------------------------------------------------------------------------");
				}
			}
		}
	}

	/**
	 * Not synchronized; unregisterAndCommit and unsubscribe call it inside the class monitor.
	 */
	public static MessageConsumerInfo removeDeletedConsumer(long consumerID) {

		MessageConsumerInfo consumer = (MessageConsumerInfo) getInstance().myInactiveConsumers
				.remove(new Long(consumerID));

		return consumer;
	}

	public static MessageConsumerInfo getInactiveConsumer(long consumerID) {

		MessageConsumerInfo consumer = (MessageConsumerInfo) getInstance().myInactiveConsumers
				.get(new Long(consumerID));

		return consumer;

	}

	/**
	 * Mode 2 runs before mode 1, and only the mode 2 pass reloads the inactive-consumer map.
	 */
	public static void recover(UserConnection dbConnection)
			throws SQLException, InvalidSelectorException {
		recover(dbConnection, 2);
		recover(dbConnection, 1);
	}

	private static void recover(UserConnection dbConnection, int modeDelivery)
			throws SQLException, InvalidSelectorException {
		DeliveryPreparedStmt stmt = null;

		// A mode without a pooled connection is skipped silently.
		if (!DBConnectionPool.existsConnection(modeDelivery)) {
			return;
		}

		stmt = dbConnection.getDeliveryPreparedStmt(
				7, modeDelivery);
		stmt.executeUpdate();
		stmt = dbConnection.getDeliveryPreparedStmt(
				10, modeDelivery);
		stmt.executeUpdate();
		// Inactive consumers are rebuilt only from the persistent table, through
		// initInactiveConsumers.
		if (modeDelivery == 2) {
			initInactiveConsumers(dbConnection);
		}
	}

	/**
	 * When both connections exist, the mode 2 result overwrites the mode 1 result, so the value
	 * returned reflects the last mode run.
	 */
	private static boolean deleteByID(UserConnection dbConnection, long id)
			throws SQLException {
		boolean oneRowDeleted = false;

		if (DBConnectionPool.existsTransientConnection()) {
			oneRowDeleted = deleteByID(dbConnection,
					1, id);
		}

		if (DBConnectionPool.existsPersistentConnection()) {
			oneRowDeleted = deleteByID(dbConnection, 2,
					id);
		}

		return oneRowDeleted;
	}

	private static boolean deleteByID(UserConnection dbConnection,
			int modeDelivery, long id) throws SQLException {
		DeliveryPreparedStmt stmt = dbConnection.getDeliveryPreparedStmt(
				5, modeDelivery);
		stmt.setLong(1, id);

		boolean oneRowDeleted = false;

		int rowCount = stmt.executeUpdate();

		// A negative row count means the driver gave no count and is treated as success. Exactly
		// one row is also success; 0 or 2 rows give false. For example, executeUpdate returning 0
		// in the last mode makes unregisterAndCommit throw JMSException.
		if (rowCount < 0) {
			oneRowDeleted = true;
		} else if (rowCount == 1) {
			oneRowDeleted = true;
		}

		return oneRowDeleted;
	}

	/**
	 * Returns the row count of the last mode run, which is mode 2 whenever a persistent connection
	 * exists.
	 */
	public static int update(UserConnection dbConnection,
			ConsumerEntity consumer) throws SQLException, JMSException {
		int rowCount = 0;

		if (DBConnectionPool.existsTransientConnection()) {
			rowCount = update(dbConnection, 1,
					consumer);
		}

		if (DBConnectionPool.existsPersistentConnection()) {
			rowCount = update(dbConnection, 2, consumer);
		}

		return rowCount;
	}

	/**
	 * The parameter order differs from persist: the ID is bound last, as parameter 8, after the
	 * seven column values.
	 */
	private static int update(UserConnection dbConnection, int modeDelivery,
			ConsumerEntity consumer) throws SQLException, JMSException {
		if (consumer.isValid()) {
			DeliveryPreparedStmt stmt = dbConnection.getDeliveryPreparedStmt(
					8, modeDelivery);
			stmt.setString(1, consumer.getClient());
			stmt.setLong(2, consumer.getDestination());
			stmt.setInt(3, consumer.getType());
			stmt.setInt(4, consumer.getState());
			stmt.setString(5, consumer.getSubscription());
			stmt.setString(6, consumer.getMessageSelector());
			stmt.setBoolean(7, consumer.getNoLocal());
			stmt.setLong(8, consumer.getID());
			return stmt.executeUpdate();
		} else {
			throw new JMSException(
					"attempt to update a consumer record with uninitialized data");
		}
	}

	/**
	 * Like deleteByID, the boolean returned is the outcome of the last mode run.
	 */
	public static boolean changeConsumerState(UserConnection dbConnection,
			long consumerID, int state) throws SQLException {
		boolean oneRowChanged = false;

		if (DBConnectionPool.existsTransientConnection()) {
			oneRowChanged = changeConsumerState(dbConnection,
					1, consumerID, state);
		}

		if (DBConnectionPool.existsPersistentConnection()) {
			oneRowChanged = changeConsumerState(dbConnection,
					2, consumerID, state);
		}

		return oneRowChanged;
	}

	private static boolean changeConsumerState(UserConnection dbConnection,
			int modeDelivery, long consumerID, int state) throws SQLException {
		boolean oneRowChanged = false;

		// State is bound first and the consumer ID second. The same rule as deleteByID applies: a
		// negative count or exactly one row counts as changed.
		DeliveryPreparedStmt stmt = dbConnection.getDeliveryPreparedStmt(
				9, modeDelivery);
		stmt.setInt(1, state);
		stmt.setLong(2, consumerID);
		int rowCount = stmt.executeUpdate();

		if (rowCount < 0) {
			oneRowChanged = true;
		} else if (rowCount == 1) {
			oneRowChanged = true;
		}

		return oneRowChanged;
	}

	/**
	 * Inserts into mode 2 first, then mode 1; a mode without a connection is skipped.
	 */
	public static void persist(UserConnection dbConnection, ConsumerEntity consumer) throws SQLException, JMSException {
		persist(dbConnection, 2, consumer);
		persist(dbConnection, 1, consumer);
	}

	private static void persist(UserConnection dbConnection, int modeDelivery, ConsumerEntity consumer) throws SQLException, JMSException {
		if (!DBConnectionPool
				.existsConnection(modeDelivery)) {
			return;
		}

		// An entity failing isValid raises JMSException before any row is written in that mode, so
		// a failure in mode 2 stops mode 1 from being tried.
		if (consumer.isValid()) {
			DeliveryPreparedStmt stmt = dbConnection.getDeliveryPreparedStmt(
					4, modeDelivery);
			stmt.setLong(1, consumer.getID());
			stmt.setString(2, consumer.getClient());
			stmt.setLong(3, consumer.getDestination());
			stmt.setInt(4, consumer.getType());
			stmt.setInt(5, consumer.getState());
			stmt.setString(6, consumer.getSubscription());
			stmt.setString(7, consumer.getMessageSelector());
			stmt.setBoolean(8, consumer.getNoLocal());
			stmt.executeUpdate();
		} else {
			throw new JMSException(
					"attempt to create a consumer record with uninitialized data");
		}
	}

	/**
	 * Looks up a consumer by subscription name and destination through available statement 15.
	 * Only the first row is used, and null means no match. The subscription and destination on the
	 * entity come from the arguments, not from the result set.
	 */
	public static ConsumerEntity loadFromDb(UserConnection dbConnection,
			String subscription, long destId) throws SQLException {
		ConsumerEntity retval = null;
		ResultSet res = null;

		DeliveryPreparedStmt stmt = dbConnection
				.getAvailablePreparedStmt(15);
		stmt.setString(1, subscription);
		stmt.setLong(2, destId);
		res = stmt.executeQuery();

		if (res.next()) {
			ConsumerEntity consumer = new ConsumerEntity();

			consumer.setID(res.getLong(1));
			consumer.setClient(res.getString(2));
			consumer.setType(res.getInt(3));
			consumer.setState(res.getInt(4));
			consumer.setMessageSelector(res.getString(5));
			consumer.setSubscription(subscription);
			consumer.setDestination(destId);
			consumer.setNoLocal((res.getInt(6) == 1));
			
			retval = consumer;
		}

		if (res != null) {
			res.close();
		}

		return retval;
	}

	/**
	 * Reads client, destination, type, state, subscription, selector and noLocal from available
	 * statement 11. The ID is not read from the row, so the entity keeps the ID that
	 * ConsumerEntity starts with.
	 */
	public static ConsumerEntity loadFromDbByID(UserConnection dbConnection,
			long consumerId) throws SQLException {
		ConsumerEntity retval = null;
		ResultSet res = null;

		DeliveryPreparedStmt stmt = dbConnection
				.getAvailablePreparedStmt(11);
		stmt.setLong(1, consumerId);
		res = stmt.executeQuery();

		if (res.next()) {
			ConsumerEntity consumer = new ConsumerEntity();

			consumer.setClient(res.getString(1));
			consumer.setDestination(res.getLong(2));
			consumer.setType(res.getInt(3));
			consumer.setState(res.getInt(4));
			consumer.setSubscription(res.getString(5));
			consumer.setMessageSelector(res.getString(6));
			consumer.setNoLocal((res.getInt(7) == 1));

			retval = consumer;
		}

		if (res != null) {
			res.close();
		}

		return retval;
	}

	/**
	 * Compares a single integer read through statement 13 in both modes. Only when the two values
	 * differ is the transient table rewritten from the persistent rows.
	 */
	private static void loadTransientConsumerTable(UserConnection dbConnection)
			throws SQLException {
		ResultSet persistentResult = null;
		ResultSet transientResult = null;
		DeliveryPreparedStmt persistentStmt = dbConnection
				.getPersistentPreparedStmt(13);
		DeliveryPreparedStmt transientStmt = dbConnection
				.getDeliveryPreparedStmt(13,
						1);

		int pers;
		int tran;
		try {
			persistentResult = persistentStmt.executeQuery();
			transientResult = transientStmt.executeQuery();
			// Each query is expected to return one row; its first column is read as the value to
			// compare.
			persistentResult.next();
			transientResult.next();

			pers = persistentResult.getInt(1);
			tran = transientResult.getInt(1);
		} finally {
			if (persistentResult != null) {
				persistentResult.close();
				persistentResult = null;
			}
			if (transientResult != null) {
				transientResult.close();
			}
		}

		// Equal values skip the copy entirely, so a restart with matching tables does no inserts.
		if (pers == tran) {
			return;
		}

		// we fill it
		try {
			// Runs transient update statement 6 and continues even if it throws SQLException.
			transientStmt = dbConnection
					.getDeliveryPreparedStmt(6,
							1);
			transientStmt.executeUpdate();
		} catch (SQLException e) {
			// ignore exception here
		}

		try {
			persistentStmt = dbConnection
					.getPersistentPreparedStmt(12);
			persistentResult = persistentStmt.executeQuery();
			transientStmt = dbConnection.getDeliveryPreparedStmt(
					4,
					1);

			// Persistent columns 1 to 8 are bound to insert parameters 1 to 8 in the same order
			// that persist uses: ID, client, destination, type, state, subscription, selector,
			// noLocal.
			int countAddBatch = 0;
			while (persistentResult.next()) {
				transientStmt.setLong(1, persistentResult.getLong(1));
				transientStmt.setString(2, persistentResult.getString(2));
				transientStmt.setLong(3, persistentResult.getLong(3));
				transientStmt.setInt(4, persistentResult.getInt(4));
				transientStmt.setInt(5, persistentResult.getInt(5));
				transientStmt.setString(6, persistentResult.getString(6));
				transientStmt.setString(7, persistentResult.getString(7));
				transientStmt.setInt(8, persistentResult.getInt(8));
				countAddBatch++;

				transientStmt.addBatch();

				// Flushes every 100 rows. The counter is reset after each flush, so with 250 rows
				// the batches go out at 100 and 200, and 50 rows remain for the final flush.
				if (((countAddBatch % 100) == 0)) {
					transientStmt.executeBatchGetRowCount();
					countAddBatch = 0;
				}
			}
			if ((countAddBatch > 0)) {
				transientStmt.executeBatchGetRowCount();
			}
			// Commits the inserted rows on this connection once every batch has run.
			dbConnection.commit();
		} finally {
			if (persistentResult != null) {
				persistentResult.close();
			}
		}
	}

	/**
	 * Reads every persistent consumer row through statement 12, the same row layout used for the
	 * table copy.
	 */
	private static void initInactiveConsumers(UserConnection dbConnection)
			throws InvalidSelectorException, SQLException {
		MessageConsumerInfo consumerInfo = null;
		ResultSet persistentResult = null;
		DeliveryPreparedStmt persistentStmt = null;

		try {
			persistentStmt = dbConnection
					.getPersistentPreparedStmt(12);
			persistentResult = persistentStmt.executeQuery();

			while (persistentResult.next()) {
				// Only rows whose state column equals 1, the state register writes for an inactive
				// consumer, are loaded.
				if (persistentResult.getInt(5) == 1) {

					consumerInfo = new MessageConsumerInfo();
					// A recovered consumer has no session address or listener until register
					// updates it.
					consumerInfo.setClientSessionAddress(null);
					consumerInfo.setMessageListener(null);

					consumerInfo.setConsumerID(persistentResult.getLong(1));
					consumerInfo.setDestinationID(persistentResult
							.getLong(3));
					consumerInfo.setType(persistentResult.getInt(4));
					consumerInfo.setMsgSelector(persistentResult
							.getString(7));
					consumerInfo.setNoLocal((persistentResult.getInt(8) == 1));
					consumerInfo.setSubscription(persistentResult.
							getString(6));

					ConsumerList.addInactiveConsumer(consumerInfo
							.getConsumerID(), consumerInfo);
				}
			}

			dbConnection.commit();
		} finally {
			if (persistentResult != null) {
				persistentResult.close();
			}
		}
	}
	
	/**
	 * Returns an entity with only the ID set; register fills the remaining fields before the
	 * entity is persisted or updated.
	 */
	public static ConsumerEntity CreateConsumer( long consumerID )
	{
		ConsumerEntity retval = new ConsumerEntity();
		retval.setID(consumerID);
		return retval;
	}
	
	/**
	 * Detaches a consumer: it drops the consumer's pending notifications, removes it from the
	 * maps, resets or deletes its send orders, may deactivate send orders for its destination, and
	 * then either deletes its row or marks it inactive. The work is committed at the end of the
	 * synchronized block. The early returns leave without committing.
	 */
	public static void unregisterAndCommit(UserConnection dbConnection, 
								SendingNotificationQueue sendingQueue, 
								long consumerID, 
								StreamString clientID, 
								boolean remove) 
									throws JMSException, SQLException {
		boolean res = false;
		MessageConsumerInfo consumerInfo = null;
		// Send orders are locked in mode 2 and then mode 1, before the class monitor is taken, the
		// same order register and unsubscribe use.
		SendOrderTable.lockSendOrders(dbConnection,
				2);
		SendOrderTable.lockSendOrders(dbConnection,
				1);

		synchronized (ConsumerList.class) {
			if (myVerbose) {
				Server.log("removeAllNotificationsForConsumer:" + consumerID);
			}
			sendingQueue.removeAllNotificationsForConsumer(consumerID);

			consumerInfo = ConsumerList.getActiveConsumer(consumerID);
			if (consumerInfo == null) {
				consumerInfo = ConsumerList.getInactiveConsumer(consumerID);
			}

			if (consumerInfo == null) {
				Server.log(Thread.currentThread().toString() 
								+ ":No consumer with ID <"
								+ consumerID + "> registered by the Server");
				return;
			} else {
				// The client check runs only when the ID string has more than one character. A
				// null ID, such as the one PingThread passes, or a one-character ID such as "A",
				// skips the check.
				if ((clientID != null) && (clientID.getString() != null)
						&& (clientID.getString().length() > 1)) {
					if (!checkClientID(clientID, consumerInfo)) {
						return;
					}
				}

				// The consumer is removed before resetActiveFlag runs, so for the last queue
				// receiver the destination list is already gone and its send orders get
				// deactivated.
				consumerInfo = ConsumerList.removeActiveConsumer(consumerID);
				if (consumerInfo == null) {
					consumerInfo = ConsumerList
							.removeDeletedConsumer(consumerID);
				}

				if (consumerInfo == null) {
					Server.log(Thread.currentThread().toString() 
									+ ":No consumer with ID <"
									+ consumerID
									+ "> registered by the Server");
					return;
				}
				// Topic orders are deleted only when the consumer is being removed and is not a
				// durable topic subscriber; otherwise they are reset.
				ConsumerList.resetSendOrders(dbConnection,
						consumerID, consumerInfo.isQueueReceiver(), 
							(remove && (consumerInfo.getType() != MessageConsumerInfo.DURABLE_TOPIC_SUBSCRIBER)));

				ConsumerList.resetActiveFlag(dbConnection, consumerID,
						consumerInfo.getDestinationID(), consumerInfo
								.isQueueReceiver(), false);

				// A durable topic subscriber is never deleted here; even when remove is true it
				// falls through to the inactive branch.
				if (remove
						&& (consumerInfo.getType() != MessageConsumerInfo.DURABLE_TOPIC_SUBSCRIBER)) {
					SyncReceiveHandler.removePendingConsumer(consumerID);
					res = ConsumerList.deleteByID(dbConnection, consumerID);
					if (!res) {
						throw new JMSException(
								"Could not delete Consumer with ID <"
										+ consumerID + ">");
					}
				} else {
					// State 1 matches the inactive state that register writes. The consumer goes
					// back into the inactive map before the outcome is checked, so it stays there
					// even if JMSException follows.
					res = ConsumerList.changeConsumerState(dbConnection,
							consumerID, 1);

					ConsumerList.addInactiveConsumer(consumerID,
							consumerInfo);

					if (!res) {
						throw new JMSException(
								"Could not deactivate consumer with ID <"
										+ consumerID + ">");
					}
				}
			}

			dbConnection.commit();
		}
	}
	
	/**
	 * Removes an inactive durable subscription for good. It raises JMSException when the consumer
	 * is found in the active map or is not in the inactive map. This method calls no commit.
	 */
	public static void unsubscribe(UserConnection dbConnection, SendingNotificationQueue sendingQueue, long consumerID) throws JMSException, SQLException {
		SendOrderTable.lockSendOrders(dbConnection, 2);
		SendOrderTable.lockSendOrders(dbConnection, 1);

		synchronized (ConsumerList.class) {
			MessageConsumerInfo consumerInfo;
			if (myVerbose) {
				Server.log("removeAllNotificationsForConsumer:" + consumerID);
			}
			sendingQueue.removeAllNotificationsForConsumer(consumerID);


			// A non-null result means the subscriber was still active, and the request is
			// rejected.
			consumerInfo = ConsumerList.removeActiveConsumer(consumerID);
			// Check whether this still exists, only inactive subscribers
			// can be deleted
			if (consumerInfo != null) {
				throw new JMSException("Subscriber with ID <"
						+ consumerID + "> still active, close session "
						+ "or subscriber first");
			}

			MessageConsumerInfo consumerInfo2 = ConsumerList
					.removeDeletedConsumer(consumerID);
			// Check whether this still exists, only subscribers belonging
			// to this server can be deleted
			if (consumerInfo2 == null) {
				throw new JMSException("No subscriber with ID <"
						+ consumerID + ">");
			}

			SyncReceiveHandler.removePendingConsumer(consumerID);


			boolean res = false;
			// With isQueue false and deleteTopicOrder true, this deletes the consumer's topic
			// orders in both modes.
			ConsumerList.resetSendOrders(dbConnection,
					consumerID, false, true);

			ConsumerList.resetActiveFlag(dbConnection, consumerID, 
					consumerInfo2.getDestinationID(), 
							consumerInfo2.isQueueReceiver(), false);
			
			// Shares deleteByID's rule: the result of the mode run last decides whether the
			// subscription counts as deleted.
			res = ConsumerList.deleteByID(dbConnection,
					consumerID);

			if (!res) {
				throw new JMSException(
						"Could not deactive Subscription for consumer <"
								+ consumerID + ">");
			}
		}
	}

	/**
	 * Registers or re-registers a consumer from an activation notification and returns the
	 * consumer ID. For durable subscribers it reuses the stored row and throws
	 * PingingActiveConsumerException when the stored subscriber is still active on the first try.
	 */
	public static long register(UserConnection dbConnection, JmsService service, ActivateAdminNotification activateNotif) throws SQLException, JMSException, PingingActiveConsumerException {
		
		String destinationName 		= activateNotif.getDestinationName(); 
		String subscription 		= activateNotif.getSubscriptionName();
		StreamString clientID 		= activateNotif.getClientID();
		String sessionQueueID 		= activateNotif.getSessionQueueID();
		Integer sessionListenerID	= activateNotif.getSessionListenerID();
		boolean isQueue 			= activateNotif.getIsQueue();
		boolean isDurable 			= activateNotif.getIsDurable();
		long consumerID 			= activateNotif.getConsumerID();
		String msgSelector 			= activateNotif.getMessageSelector();
		boolean isActive 			= activateNotif.getIsActive();
		boolean bNoLocal			= activateNotif.getNoLocal();
		boolean secondTry			= activateNotif.getSecondTry();
		
		// Only an activating consumer locks send orders, and it does so while holding the
		// getSendOrderSync monitor, before the class monitor.
		if (isActive) {
			synchronized (getSendOrderSync()) {
				SendOrderTable.lockSendOrders(dbConnection, 2);
				SendOrderTable.lockSendOrders(dbConnection, 1);
			}
		}

		synchronized (ConsumerList.class) {
			boolean bDurableExists = false;
			// A negative ID means the destination name is unknown, and registration stops with
			// JMSException.
			long destinationID = DestinationList.getDestinationID(destinationName, isQueue);
			if (destinationID < 0) {
				throw new JMSException("Destination " + destinationName
						+ " not found");
			}
			ClientSessionAddress clientSessionAddress = new ClientSessionAddress();
			clientSessionAddress.setAddress(clientID, sessionQueueID);
			// A queue gets type 1, a durable topic 2 and any other topic 0. An inactive request
			// gets state 1 and an active one state 2; for example, an inactive durable topic
			// subscriber gets type 2 and state 1.
			int type = (isQueue ? 1
					: (isDurable ? 2 : 0));
			int state = (isActive ? 2
					: 1);
			ConsumerEntity consumer;

			if (type == 2) {
				consumer = ConsumerList.loadFromDb(dbConnection,
						subscription, destinationID);
				if (consumer != null) {
					
					int oldstate = consumer.getState();
					// Stored send orders are dropped in both modes when the old state is 0, when
					// the stored destination differs or when the stored selector differs;
					// Objects.equals treats two null selectors as equal.
					if (((oldstate == 0) || (consumer.getDestination() != destinationID))
							|| !java.util.Objects.equals(consumer.getMessageSelector(), msgSelector)) {
						/* send orders have to be removed */
						long rowCount = SendOrderTable.deleteTopicOrdersForConsumer(dbConnection, 2, consumer.getID());
						rowCount += SendOrderTable.deleteTopicOrdersForConsumer(dbConnection, 1, consumer.getID());
						Server.log(Thread.currentThread().toString()
										+ ":ConsumerList: Deleted "
										+ rowCount
										+ " sendorders for durable consumer <"
										+ consumer.getID() + ">\n");
					}

					// On the first try, a background ping checks the holder of the active
					// subscription and the caller gets PingingActiveConsumerException. A second
					// try that still finds it active fails with JMSException.
					if (oldstate == 2) {
						if (!secondTry){
							PingThread pingThread = new PingThread(service, activateNotif, consumer.getID(), consumer.getClientNetworkAddress());
							pingThread.setDaemon(true);
							pingThread.start();
							
							PingingActiveConsumerException pacEx = new PingingActiveConsumerException();
							throw pacEx;							
						}else{
							throw new JMSException("ConsumerList : Active subscription <" 
									+ subscription 
									+ "> with ID <" + consumer.getID() 
									+ "> for destination <" 
									+ destinationID + 
									"> already exists");
						}
					} else if ((oldstate == 1)) {
						// An existing inactive durable row is updated in place, not inserted
						// again.
						bDurableExists = true;
					}
				} else {
					consumer = ConsumerList.CreateConsumer(consumerID);
				}
			} else {
				consumer = ConsumerList.CreateConsumer(consumerID);
			}
			
			MessageConsumerInfo consumerInfo = new MessageConsumerInfo();
	
			consumerInfo.setClientSessionAddress(clientSessionAddress);
			consumerInfo.setMessageListener(sessionListenerID);
			consumerInfo.setConsumerID(consumer.getID());
			consumerInfo.setDestinationID(destinationID);
			consumerInfo.setType(type);
			consumerInfo.setMsgSelector(msgSelector);
			consumerInfo.setNoLocal(bNoLocal);
			consumerInfo.setSubscription(subscription);
			
			consumer.setClient(consumerInfo.getClientAsString());
			consumer.setDestination(destinationID);
			consumer.setType(type);
			consumer.setSubscription(subscription);
			consumer.setMessageSelector(msgSelector);
			consumer.setState(state);
			consumer.setNoLocal(bNoLocal);
			
			// A new inactive consumer is inserted. Every other case updates an existing row, keyed
			// by the ID from CreateConsumer or from the stored durable row.
			if (!isActive && !bDurableExists) {
				ConsumerList.addInactiveConsumer(consumer.getID(), consumerInfo);
				ConsumerList.persist(dbConnection, consumer);
			} else {
				int updates = ConsumerList.update(dbConnection, consumer);
	
				// A negative count is accepted as success; any other count except exactly one row
				// raises JMSException.
				if ((updates >= 0) && (updates != 1)) {
					throw new JMSException(
							"Could not update client address for inactive consumer "
									+ " with ID " + consumer.getID()
									+ " for destination " + destinationID);
				}
				
	
				if (isActive) {
					ConsumerList.addActiveConsumer(dbConnection, consumerInfo);
				} else {
					ConsumerList.addInactiveConsumer(consumer.getID(),
							consumerInfo);
				}
			}
	
			return consumer.getID();
		}
	}

	/**
	 * Switches the send orders of a consumer, or of a whole queue destination, to active or
	 * inactive in mode 2 and then mode 1. It acts only when hasActiveConsumer reports no active
	 * consumer.
	 */
	private synchronized static boolean resetActiveFlag(UserConnection dbConnection, long consumerID, 
							long destID, boolean isQueueReceiver, boolean active) throws SQLException
	{
		boolean isSendorderActivated = false;
		String sText = "";
		if (active){
			sText = "Activated ";
		}else{
			sText = "Deactivated ";
		}
		// Callers order their map changes around this check: addActiveConsumer calls it before
		// adding, and the unregister paths call it after removing.
		if (!hasActiveConsumer(isQueueReceiver, consumerID, destID)) { 
			int rowCount = 0;
			if (isQueueReceiver) {
				int rows = SendOrderTable.setSendOrdersActiveForQueueDestination(dbConnection, 2, destID, active);
				rowCount += rows;
				Server.log(Thread.currentThread().toString()
								+ ":ConsumerList: " 
								+ sText
								+ rows
								+ " persistent sendorders for Destination <"
								+ destID + ">");
				
				rows = SendOrderTable.setSendOrdersActiveForQueueDestination(dbConnection, 1, destID, active);
				rowCount += rows;
				Server.log(Thread.currentThread().toString()
								+ ":ConsumerList: " 
								+ sText
								+ rows
								+ " non persistent sendorders for Destination <"
								+ destID + ">");
			} else {
				int rows = SendOrderTable.setSendOrdersActiveForTopicConsumer(dbConnection, 2, consumerID, active);
				rowCount += rows;
				Server.log(Thread.currentThread().toString()
								+ ":ConsumerList: " 
								+ sText
								+ rows
								+ " persistent sendorders for Consumer <"
								+ consumerID + ">");
				
				rows = SendOrderTable.setSendOrdersActiveForTopicConsumer(dbConnection, 1, consumerID, active);
				rowCount += rows;
				Server.log(Thread.currentThread().toString()
								+ ": ConsumerList: " 
								+ sText
								+ rows
								+ " non persistent sendorders for Consumer <"
								+ consumerID + ">");
			}
			
			// True only when activating and at least one row changed; for example, 3 persistent
			// and 0 non-persistent rows give 3, so addActiveConsumer wakes SendOrderPolling.
			isSendorderActivated = active && (rowCount > 0);
		}
		
		return isSendorderActivated;
	}
	
	/**
	 * Works on mode 2 and then mode 1 and adds the two row counts for the log line.
	 */
	private synchronized static void resetSendOrders(UserConnection dbConnection, 
			long consumerID, boolean isQueue, boolean deleteTopicOrder) throws SQLException{
		long rows = 0;
		
		// Queue orders are always reset, never deleted.
		if (isQueue) {
			rows = SendOrderTable.resetQueueOrdersForConsumer(
					dbConnection, 2, consumerID);
			rows += SendOrderTable.resetQueueOrdersForConsumer(
					dbConnection, 1, consumerID);
			Server.log(Thread.currentThread().toString()
					+ ":ConsumerList: Reset " + rows
					+ " queue orders for Consumer <" + consumerID
					+ ">");
		} else {
			if (deleteTopicOrder) {
				rows = SendOrderTable.deleteTopicOrdersForConsumer(
						dbConnection, 2,
						consumerID);
				rows += SendOrderTable.deleteTopicOrdersForConsumer(
						dbConnection, 1,
						consumerID);
				Server.log(Thread.currentThread().toString()
						+ ":ConsumerList: Deleted "
						+ rows
						+ " topic orders for Consumer <"
						+ consumerID + ">");
			} else {
				rows = SendOrderTable.resetTopicOrdersForConsumer(
						dbConnection, 2,
						consumerID);
				rows += SendOrderTable.resetTopicOrdersForConsumer(
						dbConnection, 1,
						consumerID);
				Server.log(Thread.currentThread().toString()
						+ ":ConsumerList: Reset "
						+ rows
						+ " topic orders for Consumer <"
						+ consumerID + ">");
			}
		}
	}

	// Returns true only if the requested client id matches the consumer's client id.
	private static boolean checkClientID(StreamString clientID, MessageConsumerInfo consumerInfo) {
		// A consumer without a session address, such as one recovered by initInactiveConsumers,
		// never passes this check.
		StreamString consumerClientID = (consumerInfo.getClientSessionAddress() == null) ? null
				: consumerInfo.getClientSessionAddress().toStreamString();

		if (myVerbose) {
			Server.log(Thread.currentThread().toString()
							+ ":Requested client id <" + clientID.toString()
							+ ">, consumer client id <"
							+ consumerClientID + ">");
		}

		// Both IDs must be non-null and equal; either one missing counts as a mismatch.
		if ((clientID != null) && (consumerClientID != null)) {
			if (!clientID.equals(consumerClientID)) {
				Server.log(Thread.currentThread().toString()
								+ ":Requested client id <"
								+ clientID.toString()
								+ "> does not equal consumer client id <"
								+ consumerClientID.toString() + ">");
	
				return false;
			}
		} else {
			if (clientID != null) {
				Server.log(Thread.currentThread().toString()
								+ ":Invalid requested client id: " + clientID);
			}
			if (consumerClientID != null) {
				Server.log(Thread.currentThread().toString()
								+ ":Invalid consumer client id: "
								+ consumerClientID);
			}
			return false;
		}

		return true;
	}
	
	/**
	 * Moves every active consumer of a client to the inactive state. Matches are collected under
	 * the class monitor and then unregistered one by one with remove false, outside it.
	 */
	public static void tryUnregisterActiveConsumers(StreamString clientID, JmsService service)
	{
		if (clientID == null)
		  return;
	
		UserConnection dbConnection = null;
		MessageConsumerInfo[] unregisterConsumerList = null;
		int countUnregisterConsumer = 0;
	
		synchronized(ConsumerList.class)
		{
		  // Sized to the active count at the moment the monitor is held, so every match collected
		  // in the same block fits.
		  unregisterConsumerList = new MessageConsumerInfo[getInstance().myActiveConsumers.size()];
	
		  Enumeration enumeration = getInstance().myActiveConsumers.elements();
		  while(enumeration.hasMoreElements())
		  {
			  MessageConsumerInfo consumerInfo = (MessageConsumerInfo)enumeration.nextElement();
			  StreamString consumerClientID = consumerInfo.getClientSessionAddress().getClientID();
			  if(clientID.equals(consumerClientID))
			  {
				  unregisterConsumerList[countUnregisterConsumer] = consumerInfo;
				  countUnregisterConsumer++;
			  }
		  }
		}
	
		// Returns before borrowing a pooled connection when nothing matched.
		if(countUnregisterConsumer < 1)
		  return;
	
		try
		{
		  dbConnection = DBConnectionPool.useConnection();
		  for(int i=0; i<countUnregisterConsumer; i++)
		  {
			  // Each consumer is unregistered and committed in its own call. An exception stops
			  // the loop, so the remaining consumers stay active.
			  ConsumerList.unregisterAndCommit(dbConnection,
					  						service.getSendingQueue(),
					  						unregisterConsumerList[i].getConsumerID(),
					  						unregisterConsumerList[i].getClientSessionAddress().toStreamString(),
					  						false);
		  }
		}
		catch(SQLException ex)
		{
		  JmsService.logException(ex);
		}
		catch(JMSException ex)
		{
		  JmsService.logException(ex);
		}
		finally
		  {
		  // Runs even when useConnection threw, in which case the connection is still null.
		  DBConnectionPool.returnConnection(dbConnection);
		  }  
	}

	/**
	 * Runs the check that register starts when a durable subscription is still marked active, then
	 * sends the same notification back for a second try.
	 */
	private static class PingThread extends Thread
	{
		private JmsService mService;
		private ActivateAdminNotification mActivateNotif;
		private long mOldConsumerID;
		private StreamString mOldClientID;
		
		PingThread(JmsService service, ActivateAdminNotification activateNotif, long oldConsumerID, StreamString oldClientID)
		{
			mService = service;
			mActivateNotif = activateNotif;
			mOldConsumerID = oldConsumerID;
			mOldClientID = oldClientID;
		}
		
		public void run()
		{
			try{
				// Only when the old client's channel was destroyed is the old subscriber
				// unregistered, with no client check and without deleting it.
				boolean destroyed = JmsOutputManager.PingAndDestroyChannelIfUnusable(mOldClientID);
				if (destroyed) {
					UserConnection threadDbConnection = DBConnectionPool.useConnection();

				  try {
				  ConsumerList.unregisterAndCommit(threadDbConnection,
															  mService.getSendingQueue(),
															  mOldConsumerID, null, false);
				  } finally {
				  DBConnectionPool.returnConnection(threadDbConnection);
				  }
				}
				
				// The notification is re-queued whether or not the channel was destroyed; with
				// secondTry set, register throws JMSException if the subscription is still active.
				mActivateNotif.setSecondTry();
				mService.pushBackToAdminQueue(mActivateNotif);
			}catch(Exception ex)
			  {
					JmsService.logException(ex);
			  }
		}
	}
}
