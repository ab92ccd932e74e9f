/*
 * Reads and writes the send-order rows of the message server through cached delivery statements
 * that the caller's UserConnection supplies by number and delivery mode. Insert methods create
 * queue or topic orders. Marking, acknowledge, rollback, reset and activate methods move orders
 * through their delivery states, and the delete methods remove orders in bulk. Queue orders carry
 * 0 as topic consumer id, while topic orders carry the consumer's id.
 * getMarkedMessageForSyncReceive ties these together by selecting candidate orders, claiming one
 * with setInprocessAndDelivered and then loading its message.
 */
package com.sap.sdb.msgServer.database;

import com.sap.sdb.msgServer.agents.FreeLists;
import com.sap.sdb.msgServer.agents.JmsThread;
import com.sap.sdb.msgServer.agents.ServerOID;
import com.sap.sdb.msgServer.client.MessageImpl;
import com.sap.sdb.msgServer.msgselector.MsgSelector;
import com.sap.sdb.msgServer.util.MessageConsumerInfo;
import com.sap.sdb.msgServer.util.MessageNotification;
import com.sap.sdb.msgServer.util.SendNotification;
import com.sap.sdb.msgServer.util.SendOrderKey;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.jms.JMSException;

/**
 * Only static methods and no instance state, so all work happens on the UserConnection passed in.
 * Apart from getMarkedMessageForSyncReceive, no method here commits, so transaction boundaries
 * belong to the caller.
 */
public abstract class SendOrderTable {

    /**
     * 1-based column positions that fetchNextOrdersForReceive reads from the result of
     * selectOrdersForReceive. They must match that query's select list, or values land in the
     * wrong SendNotification fields.
     */
    private final static int FETCH_PRIORITY = 1;
    private final static int FETCH_TRANS_SEQUENCE = 2;
    private final static int FETCH_MSG_SEQUENCE = 3;
    private final static int FETCH_MESSAGE = 4;
    private final static int FETCH_CONSUMER = 5;
    private final static int FETCH_IS_QUEUEORDER = 6;
    private final static int FETCH_DESTINATION = 7;
    private final static int FETCH_IS_DELIVERED = 8;

    /**
     * Uses statement 65 for queue orders and 66 otherwise, both bound with the destination and
     * message id. The caller owns the returned ResultSet and must close it.
     */
    public static ResultSet getResultForBrowser(UserConnection dbConnection,
                        int modeDelivery, long destID, long messageID, boolean queueOrders) throws SQLException {
        DeliveryPreparedStmt stmt = null;

        if (queueOrders) {
            stmt = dbConnection.getDeliveryPreparedStmt(65, modeDelivery);
        }
        else {
            stmt = dbConnection.getDeliveryPreparedStmt(66, modeDelivery);
        }

        stmt.setLong(1, destID);
        stmt.setLong(2, messageID);

        return stmt.executeQuery();
    }

    /**
     * When transactionID is -1, both sequence numbers are drawn here and the full 13-parameter row
     * is inserted through statement 39 with the queue flag true and the delivered flag false. Any
     * other transactionID goes through statement 68, which takes no sequence numbers, consumerID,
     * inProc or hasActiveConsumer, so those arguments have no effect on that path.
     */
    public static void insertOrderForQueue(UserConnection dbConnection, int modeDelivery, long messageID, long consumerID,
                    long destinationID, long transactionID, int priority, long expireTime, int inProc,
                    boolean hasActiveConsumer) throws SQLException {
        DeliveryPreparedStmt stmt = null;

        if (transactionID == -1) {
            // The sequence numbers come from the same connection before any binding. The message
            // sequence is per destination, so two orders for one destination get different msgSeq
            // values.
            long transSeq = DestinationList.getSequenceNumberForTrans(dbConnection);
            long msgSeq = DestinationList.getSequenceNumberForMsg(dbConnection, destinationID);

            stmt = dbConnection.getDeliveryPreparedStmt(39, modeDelivery);
            stmt.setLong(1, messageID);
            // 0 in the topic-consumer slot marks a queue order; setDelivered and
            // deleteReceivedOrder bind 0 the same way when they look queue orders up.
            stmt.setLong(2, 0);
            stmt.setLong(3, consumerID);
            stmt.setLong(4, destinationID);
            stmt.setLong(5, transSeq);
            stmt.setLong(6, msgSeq);
            stmt.setBoolean(7, true);
            stmt.setInt(8, inProc);
            stmt.setBoolean(9, false);
            stmt.setLong(10, transactionID);
            stmt.setInt(11, priority);
            stmt.setLong(12, expireTime);
            stmt.setBoolean(13, hasActiveConsumer);
        }
        else {
            stmt = dbConnection.getDeliveryPreparedStmt(68, modeDelivery);
            stmt.setLong(1, messageID);
            stmt.setLong(2, 0); // topic consumer ID
            stmt.setLong(3, destinationID);
            stmt.setBoolean(4, true); // is queue order
            stmt.setLong(5, transactionID);
            stmt.setInt(6, priority);
            stmt.setLong(7, expireTime);
        }

        stmt.executeUpdate();
    }

    /**
     * Convenience form for a queue order with no consumer yet: it passes 0 as consumerID and 0 as
     * inProc to the full variant.
     */
    public static void insertOrderForQueue(UserConnection dbConnection, int modeDelivery, long messageID,
                    long destinationID, long transactionID, int priority, long expireTime,
                    boolean hasActiveConsumer) throws SQLException {
        insertOrderForQueue(dbConnection, modeDelivery, messageID, 0, destinationID, transactionID, priority,
                            expireTime, 0, hasActiveConsumer);
    }

    /**
     * Runs statement 14 for one destination; the caller must close the returned ResultSet.
     */
    public static ResultSet getPossibleConsumersForTopic(UserConnection dbConnection, int modeDelivery,
                                                long destinationID) throws SQLException {
        ResultSet retval = null;

        DeliveryPreparedStmt stmt = null;
        stmt = dbConnection.getDeliveryPreparedStmt(14, modeDelivery);
        stmt.setLong(1, destinationID);

        retval = stmt.executeQuery();

        return(retval);
    }

    /**
     * Unlike the queue variant, the caller supplies msgSeq and transSeq, and they are only used on
     * the transactionID == -1 path. Statement 68 on the other path ignores them, together with
     * inProc and hasActiveConsumer.
     */
    public static void insertOrderForTopic(UserConnection dbConnection, int modeDelivery, long messageID, long consumerID,
                        long destinationID, long msgSeq, long transSeq, long transactionID, int priority,
                        long expireTime, int inProc, boolean hasActiveConsumer) throws SQLException {
        DeliveryPreparedStmt stmt = null;

        if (transactionID == -1) {
            stmt = dbConnection.getDeliveryPreparedStmt(39, modeDelivery);
            stmt.setLong(1, messageID);
            // consumerID fills both the topic-consumer slot and the consumer slot, where a queue
            // order has 0 and the consumer id.
            stmt.setLong(2, consumerID);
            stmt.setLong(3, consumerID);
            stmt.setLong(4, destinationID);
            stmt.setLong(5, transSeq);
            stmt.setLong(6, msgSeq);
            stmt.setBoolean(7, false);
            stmt.setInt(8, inProc);
            stmt.setBoolean(9, false);
            stmt.setLong(10, transactionID);
            stmt.setInt(11, priority);
            stmt.setLong(12, expireTime);
            stmt.setBoolean(13, hasActiveConsumer);
         }
        else {
            stmt = dbConnection.getDeliveryPreparedStmt(68, modeDelivery);
            stmt.setLong(1, messageID);
            stmt.setLong(2, consumerID); // topic consumer ID
            stmt.setLong(3, destinationID);
            stmt.setBoolean(4, false); // is queue order
            stmt.setLong(5, transactionID);
            stmt.setInt(6, priority);
            stmt.setLong(7, expireTime);
        }

        stmt.executeUpdate();
    }

    /**
     * Binds 1 as state for async delivery and 2 for sync. The result is true only when exactly one
     * row changed, so both 0 and more than one row give false.
     */
    public static boolean setDelivered(UserConnection dbConnection, int modeDelivery, boolean isQueueMessage,
                                long messageID, long consumerID, boolean bAsync) throws SQLException {
        DeliveryPreparedStmt stmt = null;

        stmt = dbConnection.getDeliveryPreparedStmt(49, modeDelivery);
        stmt.setLong(1, messageID);
        if (isQueueMessage) {
            stmt.setLong(2, 0);
        }
        else {
            stmt.setLong(2, consumerID);
        }
        if (bAsync) {
            stmt.setInt(3, 1);
        }
        else {
            stmt.setInt(3, 2);
        }

        int rowCount = stmt.executeUpdate();
        return(rowCount == 1);
    }

    /**
     * Returns the raw update count. getMarkedMessageForSyncReceive treats a count of exactly 1 as
     * a successful claim of the order for newConsumerID.
     */
    public static int setInprocessAndDelivered(UserConnection dbConnection, int modeDelivery, int inProcessType,
                                                long newConsumerID, long messageID, long topicConsumerID) throws SQLException {
        DeliveryPreparedStmt stmt = null;

        stmt = dbConnection.getDeliveryPreparedStmt(50, modeDelivery);
        stmt.setInt(1, inProcessType);
        stmt.setLong(2, newConsumerID);
        stmt.setLong(3, messageID);
        stmt.setLong(4, topicConsumerID);

        return(stmt.executeUpdate());
    }

    /**
     * An empty array returns 0 without touching the database. The first key decides whether every
     * key must be a queue or a topic key. On a mismatch the JMSException is thrown mid-loop, so
     * keys before it have already been deleted or rolled back on the uncommitted connection.
     * Returns the summed row counts; for example, three keys each matching one row give 3.
     */
    public static int ackMsgListReceivedByClient(UserConnection dbConnection, int modeDelivery, boolean commit,
                                        SendOrderKey[] sendOrderKeys) throws JMSException, SQLException {

        if (sendOrderKeys.length < 1) {
            return 0;
        }

        int rowCount=0;
        boolean isQueueMessage = sendOrderKeys[0].isQueueMessage();

        for(int i=0; i<sendOrderKeys.length; i++) {
            if (sendOrderKeys[i].isQueueMessage() != isQueueMessage) {
                throw new JMSException("Transaction contains topic and queue messages (message id: " +
                                       sendOrderKeys[i].getMessageID() + ")");
            }

            if (commit) {
                rowCount += deleteReceivedOrder(dbConnection, modeDelivery, sendOrderKeys[i].getMessageID(),
                                                sendOrderKeys[i].getConsumerID(), isQueueMessage);
            }
            else {
                rowCount += rollbackReceivedOrder(dbConnection, modeDelivery, sendOrderKeys[i].getMessageID(),
                                                sendOrderKeys[i].getConsumerID(), isQueueMessage);
            }
        }

        return(rowCount);
    }

    /**
     * Single-key form of the same dispatch. commit deletes the order (and its message), and
     * otherwise the order is rolled back, with no check of key type.
     */
    public static int ackOneMsgReceivedByClient(UserConnection dbConnection, int modeDelivery, boolean commit,
                                         long messageID, long consumerID,
                                         boolean isQueueMessage) throws SQLException {
       if (commit) {
            return deleteReceivedOrder(dbConnection, modeDelivery, messageID, consumerID, isQueueMessage);
        }
        else {
            return rollbackReceivedOrder(dbConnection, modeDelivery, messageID, consumerID, isQueueMessage);
        }
    }

    /**
     * Clears one queue order for a consumer through statement 57 and returns the update count.
     */
    public static int resetQueueOrder(UserConnection dbConnection, int modeDelivery, long messageID,
                                      long consumerID) throws SQLException {

        // Without a pooled connection for this delivery mode the method returns 0, as if no row
        // matched, and dbConnection is not used. The same guard opens most methods below.
        if (!DBConnectionPool.existsConnection(modeDelivery)) {
            return 0;
        }
        DeliveryPreparedStmt stmt = null;

        stmt = dbConnection.getDeliveryPreparedStmt(57, modeDelivery);
        stmt.setLong(1, messageID);
        stmt.setLong(2, consumerID);

        return stmt.executeUpdate();
    }

     /**
      * Same as resetQueueOrder but for every queue order of the consumer, through statement 56.
      */
     public static int resetQueueOrdersForConsumer(UserConnection dbConnection, int modeDelivery,
                                                long consumerID) throws SQLException {
        if (!DBConnectionPool.existsConnection(modeDelivery)) {
            return 0;
        }
        
        DeliveryPreparedStmt stmt = null;

        stmt = dbConnection.getDeliveryPreparedStmt(56, modeDelivery);
        stmt.setLong(1, consumerID);

        return stmt.executeUpdate();
    }

    /**
     * Binds isActive and its negation as separate parameters. The return value is the statement's
     * update count, for example 0 when no row of the destination matched.
     */
    public static int setSendOrdersActiveForQueueDestination(UserConnection dbConnection,
                    int modeDelivery, long destID, boolean isActive) throws SQLException {
        if (!DBConnectionPool.existsConnection(modeDelivery)) {
            return 0;
        }

        DeliveryPreparedStmt stmt = null;

        stmt = dbConnection.getDeliveryPreparedStmt(48, modeDelivery);
        stmt.setBoolean(1, isActive);
        stmt.setLong(2, destID);
        stmt.setBoolean(3, !isActive);

        return stmt.executeUpdate();
    }

    /**
     * Only runs when DBConnectionPool.connectedToSAPDB is true for the mode, not under the
     * existsConnection guard used elsewhere. After statement 75 executes, the thread's SQL action
     * label is set for diagnostics.
     */
    public static void lockSendOrders(UserConnection dbConnection,int modeDelivery) throws SQLException{
        if (!DBConnectionPool.connectedToSAPDB(modeDelivery)) {
            return;
        }
        DeliveryPreparedStmt lock =  dbConnection.getDeliveryPreparedStmt(75, modeDelivery);
        lock.execute();
        JmsThread.setSQLAction("sendOrderTable locked");
    }

    /**
     * Topic counterpart of setSendOrdersActiveForQueueDestination, selecting rows by consumer id
     * instead of destination.
     */
    public static int setSendOrdersActiveForTopicConsumer(UserConnection dbConnection,
                int modeDelivery, long consumerID, boolean isActive) throws SQLException {

        if (!DBConnectionPool.existsConnection(modeDelivery)) {
            return 0;
        }

        DeliveryPreparedStmt stmt = null;

        stmt = dbConnection.getDeliveryPreparedStmt(47, modeDelivery);
        stmt.setBoolean(1, isActive);
        stmt.setLong(2, consumerID);
        stmt.setBoolean(3, !isActive);

        return stmt.executeUpdate();
    }

    /**
     * Removes every topic order of one consumer through statement 42 and returns the number of
     * rows deleted.
     */
    public static int deleteTopicOrdersForConsumer(UserConnection dbConnection, int modeDelivery,
                                                long consumerID) throws SQLException {
        if (!DBConnectionPool.existsConnection(modeDelivery)) {
            return 0;
        }
        
        DeliveryPreparedStmt stmt = null;

        stmt = dbConnection.getDeliveryPreparedStmt(42,modeDelivery);
        stmt.setLong(1, consumerID);

        return stmt.executeUpdate();
    }

    /**
     * Resets all topic orders of one consumer through statement 58, in contrast to
     * deleteTopicOrdersForConsumer, which removes them.
     */
    public static int resetTopicOrdersForConsumer(UserConnection dbConnection, int modeDelivery, long consumerID) throws SQLException {
        if (!DBConnectionPool.existsConnection(modeDelivery)) {
            return 0;
        }
        DeliveryPreparedStmt stmt = null;

        stmt = dbConnection.getDeliveryPreparedStmt(58, modeDelivery);
        stmt.setLong(1, consumerID);

        return stmt.executeUpdate();
     }

    /**
     * Deletes one topic order, identified by message and consumer, through statement 45.
     */
    public static int deleteTopicOrder(UserConnection dbConnection, int modeDelivery, long messageID,
                                       long consumerID) throws SQLException {

        if (!DBConnectionPool.existsConnection(modeDelivery)) {
            return 0;
        }

        DeliveryPreparedStmt stmt = null;

        stmt = dbConnection.getDeliveryPreparedStmt(45, modeDelivery);
        stmt.setLong(1, messageID);
        stmt.setLong(2, consumerID);

        return stmt.executeUpdate();
    }

    /**
     * Resets one topic order, identified by message and consumer, through statement 59.
     */
    public static int resetTopicOrder(UserConnection dbConnection, int modeDelivery, long messageID,
                                       long consumerID) throws SQLException {

        if (!DBConnectionPool.existsConnection(modeDelivery)) {
            return 0;
        }

        DeliveryPreparedStmt stmt = null;

        stmt = dbConnection.getDeliveryPreparedStmt(59, modeDelivery);
        stmt.setLong(1, messageID);
        stmt.setLong(2, consumerID);

        return stmt.executeUpdate();
    }

    /**
     * Runs three parameterless updates in the fixed order 55, 54, 70. Their counts are discarded,
     * and an SQLException from any of them stops the later ones.
     */
    public static void recover(UserConnection dbConnection, int modeDelivery) throws SQLException {
        if (!DBConnectionPool.existsConnection(modeDelivery)) {
            return;
        }
        DeliveryPreparedStmt stmt = null;

        stmt = dbConnection.getDeliveryPreparedStmt(55,modeDelivery);
        stmt.executeUpdate();

        stmt = dbConnection.getDeliveryPreparedStmt(54,modeDelivery);
        stmt.executeUpdate();

        stmt = dbConnection.getDeliveryPreparedStmt(70,modeDelivery);
        stmt.executeUpdate();
    }

    /**
     * Each of the two deletes gets its own ServerOID.getDiffTimeNext(10) value, evaluated
     * separately. The sum is returned only if both deleted something: 3 and 2 rows give 5, while 3
     * and 0 give 0 although three rows were removed.
     */
    public static int deleteAllOrdersWithoutTopicConsumers(UserConnection dbConnection, int modeDelivery) throws SQLException {
        if (!DBConnectionPool.existsConnection(modeDelivery)) {
            return 0;
        }
        
        DeliveryPreparedStmt stmt = null;

        stmt = dbConnection.getDeliveryPreparedStmt(44, modeDelivery);
        stmt.setLong(1, ServerOID.getDiffTimeNext(10));

        int ret1 = stmt.executeUpdate();

        stmt = dbConnection.getDeliveryPreparedStmt(43, modeDelivery);
        stmt.setLong(1, ServerOID.getDiffTimeNext(10));

        int ret2 = stmt.executeUpdate();

        return (ret1 > 0) && (ret2 > 0)? ret1 + ret2 : 0;
    }

    /**
     * Binds the caller's timestamp and a fresh ServerOID.getDiffTimeNext(10) value; returns the
     * number of rows deleted.
     */
    public static int deleteExpiredOrders(UserConnection dbConnection, int modeDelivery, long timestamp)
                                        throws SQLException {
        if (!DBConnectionPool.existsConnection(modeDelivery)) {
            return 0;
        }
        
        DeliveryPreparedStmt stmt = null;

        stmt = dbConnection.getDeliveryPreparedStmt(40, modeDelivery);
        stmt.setLong(1, timestamp);
        stmt.setLong(2, ServerOID.getDiffTimeNext(10));

        return stmt.executeUpdate();
    }

    /**
     * Deletes the orders of one destination through statement 46 and returns the row count.
     */
    public static int deleteForDestination(UserConnection dbConnection, int modeDelivery, long destID) throws SQLException {
        if (!DBConnectionPool.existsConnection(modeDelivery)) {
            return 0;
        }
        
        DeliveryPreparedStmt stmt = null;

        stmt = dbConnection.getDeliveryPreparedStmt(46, modeDelivery);
        stmt.setLong(1, destID);

        return stmt.executeUpdate();
    }

    /**
     * Deletes the order through statement 41 and then its message row. Queue messages are removed
     * with deleteMessageById, topic messages with deleteReceivedMessageById.
     */
    private static int deleteReceivedOrder(UserConnection dbConnection, int modeDelivery, long messageID,
                                             long consumerID, boolean isQueueMessage) throws SQLException {

        long topicConsumerID = isQueueMessage ? 0 : consumerID;

        DeliveryPreparedStmt stmt = null;

        stmt = dbConnection.getDeliveryPreparedStmt(41, modeDelivery);
        stmt.setLong(1, messageID);
        stmt.setLong(2, topicConsumerID);
        stmt.setLong(3, consumerID);

        int rowCount = stmt.executeUpdate();
        // No order row matched, so the message row is left in place and 0 is returned.
        if (rowCount == 0) {
            return(rowCount);
        }

        if (isQueueMessage) {
            MessageTable.deleteMessageById(dbConnection, modeDelivery, messageID, isQueueMessage);
        }
        else {
            MessageTable.deleteReceivedMessageById(dbConnection, modeDelivery, messageID, isQueueMessage);
        }
        return(rowCount);
    }

    /**
     * Queue rollbacks use statement 52 with two parameters, and topic rollbacks use 53, which
     * takes consumerID a second time as the third parameter.
     */
    private static int rollbackReceivedOrder(UserConnection dbConnection, int modeDelivery,long messageID,
                                    long consumerID, boolean isQueueMessage) throws SQLException {

        int cmd = isQueueMessage ? 52
                               : 53;

        DeliveryPreparedStmt stmt = null;

        stmt = dbConnection.getDeliveryPreparedStmt(cmd, modeDelivery);

        stmt.setLong(1, messageID);
        stmt.setLong(2, consumerID);
        if (!isQueueMessage) {
            stmt.setLong(3, consumerID);
        }

        return(stmt.executeUpdate());
    }

    /**
     * Undoes the orders sent under one transaction id through statement 69 and returns the update
     * count.
     */
    public static int rollbackSentByClient(UserConnection dbConnection,
                                           int modeDelivery, long transactionID) throws SQLException {
        if (!DBConnectionPool.existsConnection(modeDelivery)) {
            return 0;
        }
        DeliveryPreparedStmt stmt = null;

        stmt = dbConnection.getDeliveryPreparedStmt(69, modeDelivery);
        stmt.setLong(1, transactionID);

        return stmt.executeUpdate();
    }

    /**
     * Returns null rather than an empty result when no connection exists for the mode, so callers
     * must check for null before reading.
     */
    public static ResultSet getResultForCommitSentByClient(
                                    UserConnection dbConnection,
                                    int modeDelivery,
                                    long transactionID) throws SQLException {
        ResultSet result = null;

        if (!DBConnectionPool.existsConnection(modeDelivery)) {
            return result;
        }
        try {
            DeliveryPreparedStmt stmtSelect = null;

            stmtSelect = dbConnection.getDeliveryPreparedStmt(71, modeDelivery);

            stmtSelect.setLong(1, transactionID);
            result = stmtSelect.executeQuery();
        }
        catch(SQLException ex) {
            // The new exception carries only the original's toString text and SQLState, not its
            // vendor code or cause.
            throw(new SQLException(ex.toString(), ex.getSQLState()));
        }
        return result;
    }

    /**
     * Claims one order for a synchronous receive and returns its message, or null if none could be
     * claimed. It commits on dbConnection several times, so any pending work of the caller is
     * committed as well.
     */
    public static MessageNotification getMarkedMessageForSyncReceive(UserConnection dbConnection, int modeDelivery, boolean isQueueOrder,
                              MessageConsumerInfo consumerInfo) throws JMSException, SQLException {

        long destinationID = consumerInfo.getDestinationID();
        // Topic orders are looked up with the consumer's own id and ignore any selector. Queue
        // orders use 0 and apply the consumer's selector.
        long topicConsumerID = isQueueOrder ? 0 : consumerInfo.getConsumerID();
        MsgSelector messageSelector = isQueueOrder ? consumerInfo.getMsgSelector() : null;
        boolean checkMessage =  messageSelector == null ? false : !messageSelector.isEmpty();
        // Only without a selector is one row enough; with a selector, rows may be skipped, so the
        // query runs unlimited.
        boolean selectOneRow =  (!checkMessage);

        boolean marked =false;
        boolean wasDelivered = false;
        long messageID = -1;
        ResultSet result = null;
        int rowCount;

        while (!marked) {
            if (result == null) {
                DeliveryPreparedStmt selectStmt = dbConnection.getDeliveryPreparedStmt(64, modeDelivery);
                selectStmt.setBoolean(1, isQueueOrder);
                selectStmt.setLong(2, destinationID);
                selectStmt.setLong(3, topicConsumerID);
                // The statement is cached, so the retry must lift the limit again (0: no limit).
                selectStmt.setMaxRows(selectOneRow ? 1 : 0);
                result = selectStmt.executeQuery();
            }

            // Column 4 holds the message id and column 5 the delivered state, where 1 marks the
            // message as redelivered.
            if (result.next()) {
                messageID    = result.getLong(4);
                wasDelivered = result.getInt(5) == 1;
                if (checkMessage) {
                    if (!MessageTable.matches(dbConnection, modeDelivery, messageID, messageSelector)) {
                        // Skips a non-matching message by reading the next row of the same result.
                        continue;
                    }
                }
                // The commit ends the work of the select before the claim update runs.
                dbConnection.commit();

                rowCount = setInprocessAndDelivered(dbConnection, modeDelivery, 2,
                                                consumerInfo.getConsumerID(), messageID, topicConsumerID);

                dbConnection.commit(); // makes the updated row visible to other connections
                // Only one updated row counts as claimed; 0 leaves marked false.
                marked = rowCount == 1;

                // With an unlimited result, a failed claim simply moves on to the next row on the
                // next pass.
                if (!marked && selectOneRow) {
                    // marking the single selected row failed:
                    // select again without row limit.
                    result.close();
                    result = null;
                    selectOneRow = false;
                }
            } else {
                // No candidate rows are left, so the loop ends with marked still false.
                break;
            }
        }
        if (result != null) {
            result.close();
        }

        if (!marked) {
            return null;
        }

         // The order is already claimed and committed at this point, so a missing message throws
         // but leaves the order marked.
         MessageImpl message = MessageTable.findByID(dbConnection, modeDelivery, messageID);
         dbConnection.commit();

         if (message == null) {
            throw new JMSException("Message for send order not found (MessageID: " + messageID + ")");
         }

        // Takes the notification from FreeLists and sets its redelivered flag from column 5 of the
        // claimed row.
        MessageNotification msgNotification = FreeLists.getMessageNot(message);
        msgNotification.setRedelivered(wasDelivered);
        return msgNotification;
    }

    /**
     * A fetchSize of Integer.MAX_VALUE maps to 0, meaning no row limit, and any smaller value caps
     * the rows, for example 50 gives at most 50. The limit is set on every call because the
     * statement is cached and keeps its previous limit.
     */
    public static ResultSet selectOrdersForReceive(UserConnection dbConnection, int modeDelivery, int fetchSize) throws SQLException {
        DeliveryPreparedStmt stmt = dbConnection.getDeliveryPreparedStmt(63, modeDelivery);

        if (fetchSize < Integer.MAX_VALUE) {
            stmt.setMaxRows(fetchSize);
        } else {
            stmt.setMaxRows(0);
        }
        // Only delivery mode 2 records the thread's SQL action label.
        if (modeDelivery == 2) {
            JmsThread.setSQLAction("sendOrderTable select");
        }

        return stmt.executeQuery();
    }

    /**
     * Fills sendList from index 0 upward with one pooled SendNotification per row and returns how
     * many entries were written. Entries at and past that count keep their old contents.
     */
    public static int fetchNextOrdersForReceive(ResultSet result, int modeDelivery, SendNotification [] sendList) throws SQLException {

        int countOrders = 0;

        while (result.next() && (countOrders < sendList.length)) {

            // The delivered and queue-order columns are int flags, turned into booleans by
            // comparing with 1.
            sendList[countOrders] =
                FreeLists.getSendNotification( result.getLong   (FETCH_MESSAGE),
                                                result.getLong   (FETCH_CONSUMER),
                                                result.getLong   (FETCH_DESTINATION),
                                                modeDelivery,
                                                result.getInt    (FETCH_PRIORITY),
                                                result.getLong   (FETCH_TRANS_SEQUENCE),
                                                result.getLong   (FETCH_MSG_SEQUENCE),
                                                result.getInt(FETCH_IS_DELIVERED) == 1,
                                                result.getInt(FETCH_IS_QUEUEORDER) == 1);
            countOrders++;
        }

        return(countOrders);
    }

    // returns the number of send orders of the destination with the given state
    public static long selectCountSendOrdersForDest(UserConnection dbConnection, long destID, int inProc,
                                                    boolean isDelivered, int modeDelivery) throws SQLException {

        // Runs the count statement 67 for one destination, in-process state and delivered flag,
        // and returns the first column of its first row.
        DeliveryPreparedStmt stmt;
        long ret;
        ResultSet result;
        stmt = dbConnection.getDeliveryPreparedStmt(67, modeDelivery);
        stmt.setLong(1, destID);
        stmt.setInt(2, inProc);
        stmt.setBoolean(3, isDelivered);
        result = stmt.executeQuery();

        // A null result or no row gives 0, and the ResultSet is closed on both row paths.
        if (result == null) {
            return 0;
        }
        if (result.next()) {
            ret = result.getLong(1);
            result.close();
        }
        else {
            result.close();
            ret = 0;
        }
        return ret;
    }

}
