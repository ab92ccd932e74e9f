/*
 * Stores, looks up and deletes messages through indexed prepared statements taken from a
 * UserConnection for a given delivery mode, and keeps MessageCache in step with the database. When
 * the delivery mode is 1 and the pool uses transient memory, a message is stored whole as one
 * object with its byte count. Otherwise its header fields, body and user-defined properties go
 * into separate columns, and properties longer than 512 bytes go to UserDefMsgPropTable. findByID
 * and matches try the cache before the database, and the single-message deletes remove separate
 * property rows only after a message row was actually deleted.
 */
package com.sap.sdb.msgServer.database;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.agents.ServerOID;
import com.sap.sdb.msgServer.client.MessageHeaderFields;
import com.sap.sdb.msgServer.client.MessageImpl;
import com.sap.sdb.msgServer.client.MessageProperties;
import com.sap.sdb.msgServer.msgselector.MsgSelector;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.jms.JMSException;

public class MessageTable {

    /**
     * Add a new message
     *
     * @param aMessage the message
     * @param destID the destination id of the message
     * @throws SQLException
     * @throws JMSException
     */
    public static void createMessage(UserConnection dbConnection, MessageImpl aMessage,
                                     long destID)
            throws SQLException, JMSException {
        // Only queue messages record a property length; other messages store 0, so no property
        // bytes are written inline or to the separate table.
        int userDefPropLen = aMessage.isQueueMessage() ? aMessage.getUserDefPropSize() : 0;
        // Statement 26 is taken for the message's own delivery mode; the in-memory and column
        // layouts below bind different parameter sets to it.
        DeliveryPreparedStmt stmt = dbConnection.getDeliveryPreparedStmt(
                26,
                aMessage.getJMSDeliveryMode());

        stmt.setLong(1, aMessage.getMessageID());
        // In-memory storage binds only the ID, the message object and its byte count, then returns
        // early, so the column binding, property handling and MessageCache.insert below are
        // skipped for these messages.
        if (isMessageSavedInMemory(aMessage.getJMSDeliveryMode())) {
            stmt.setObject(2, aMessage);
            stmt.setLong(3, aMessage.getBytesUsed());
            stmt.executeUpdate();
            return;
        }

        byte[] data = aMessage.getMessageContentsBytes();
        int msgSize = aMessage.getMessageContentsSize();
        // small messages go into the first column, large ones into the second
        if (msgSize <= 2048) {
            // A body of exactly 2048 bytes still goes into parameter 2; findByID applies the same
            // <= 2048 test to the stored size (parameter 13) to pick the column when reading back.
            stmt.setBytes(2, data);
            stmt.setNull(3, Types.BLOB);
        } else {
            stmt.setNull(2, Types.BLOB);
            stmt.setBytes(3, data);
        }
        stmt.setInt(4, aMessage.getClassType());
        stmt.setLong(5, destID);
        stmt.setLong(6, aMessage.getJMSTimestamp());
        stmt.setLong(7, aMessage.getJMSExpiration());
        stmt.setInt(8, aMessage.getJMSPriority());
        stmt.setString(9, aMessage.getJMSCorrelationID());
        stmt.setString(10, aMessage.getJMSType());
        stmt.setString(11, aMessage.getJMSMessageID());
        stmt.setLong(12, aMessage.getMessageTimeToLive());
        stmt.setInt(13, msgSize);
        stmt.setBoolean(14, aMessage.isQueueMessage());
        stmt.setInt(15, userDefPropLen);
        // Properties up to 512 bytes are inlined in parameter 16; a length of 600 stores null
        // here, and the bytes are written by UserDefMsgPropTable after the row exists.
        if ((userDefPropLen > 0) && (userDefPropLen <= 512)) {
            stmt.setBytes(16, aMessage.getUserDefPropBytes());
        } else {
            stmt.setNull(16, Types.BLOB);
        }
        stmt.executeUpdate();
        // The property rows are written only after executeUpdate, so the message row is already
        // inserted when they are added.
        if (userDefPropLen > 512) {
            UserDefMsgPropTable.createMessageProperties(dbConnection, aMessage);
        }

        // Only the column-storage path caches the message, matching findByID and matches, which
        // consult MessageCache only for that storage.
        MessageCache.insert(aMessage);
    }

    /**
     * Deletes all messages, that are not part of a send-order and are older than 1 hour.
     *
     * @return number of deleted records
     * @throws SQLException
     */
    public static int deleteAllMessagesWithoutSendOrder(UserConnection dbConnection)
            throws SQLException {
        // The cutoff comes from ServerOID.getDiffTimeNext for 3600 seconds and is passed on as a
        // maximum message ID, so the age limit is applied through message IDs.
        long newMax = ServerOID.getDiffTimeNext(60 * 60);
        // Delivery modes 2 and 1 are purged with the same cutoff and their counts summed; a mode
        // without a pooled connection contributes 0.
        int rowCount = deleteUnusedMessages(dbConnection, 2, newMax);
        rowCount += deleteUnusedMessages(dbConnection, 1, newMax);
        return rowCount;
    }

    private static int deleteUnusedMessages(UserConnection dbConnection,
                                            int modeDelivery, long maxMessageId)
            throws SQLException {

        // When the pool has no connection for this mode, no statement is requested and 0 is
        // returned.
        if (!DBConnectionPool.existsConnection(modeDelivery)) {
            return 0;
        }

        int rowCount;
        rowCount = deleteMessage(dbConnection, modeDelivery,
                29,
                maxMessageId);

        // Property rows exist only for column storage, so only there are they cleared up to the
        // same ID cutoff.
        if (!isMessageSavedInMemory(modeDelivery)) {
            UserDefMsgPropTable.deleteAllPropsUpToMsg(dbConnection, modeDelivery, maxMessageId);
        }
        return rowCount;
    }

    /**
     * Deletes a Message,
     *
     * @param messageId the id of the message
     * @throws SQLException
     */
    static void deleteMessageById(UserConnection dbConnection, int modeDelivery, long messageId,
                                  boolean isQueueMessage)
            throws SQLException {

        int rowCount = deleteMessage(dbConnection, modeDelivery,
                27, messageId);
        // Separate property rows are removed only when a message row was actually deleted, the
        // message is a queue message (only those store a property length) and column storage is in
        // use.
        if (rowCount > 0 && isQueueMessage && !isMessageSavedInMemory(modeDelivery)) {
            UserDefMsgPropTable.deletePropsById(dbConnection, modeDelivery, messageId);
        }
    }

    /**
     * Delete a received Message,
     *
     * @param messageId the id of the message
     * @throws SQLException
     */
    static void deleteReceivedMessageById(UserConnection dbConnection, int modeDelivery,
                                          long messageId, boolean isQueueMessage)
            throws SQLException {
        DeliveryPreparedStmt stmt = dbConnection
                .getDeliveryPreparedStmt(28, modeDelivery);
        // Statement 28 takes the message ID in both of its parameters.
        stmt.setLong(1, messageId);
        stmt.setLong(2, messageId);
        int rowCount = stmt.executeUpdate();
        // The same three conditions as in deleteMessageById guard the property cleanup, but
        // deleteUnusedPropsById is called here.
        if (rowCount > 0 && isQueueMessage && !isMessageSavedInMemory(modeDelivery)) {
            UserDefMsgPropTable.deleteUnusedPropsById(dbConnection, modeDelivery, messageId);
        }
    }

    /**
     * Shared helper that binds the single ID parameter of the chosen statement and returns the
     * affected row count, which callers either sum or test for > 0.
     */
    private static int deleteMessage(UserConnection dbConnection, int modeDelivery, int stmtIndex,
                                     long messageId)
            throws SQLException {
        DeliveryPreparedStmt stmt = dbConnection.getDeliveryPreparedStmt(stmtIndex, modeDelivery);
        stmt.setLong(1, messageId);
        return stmt.executeUpdate();
    }

    /**
     * Gets a Message by ID, first checks the cache, then the database
     *
     * @param id the id of the message
     * @return the message
     * @throws SQLException,  JMSException
     */
    public static MessageImpl findByID(UserConnection dbConnection, int modeDelivery, long id)
            throws SQLException, JMSException {
        MessageImpl aMessage = null;
        // The cache is consulted only for column storage; in-memory messages are always read
        // through statement 30.
        if (!isMessageSavedInMemory(modeDelivery)) {
            aMessage = MessageCache.get(id);
            if (aMessage != null) {
                // The cached object's delivery mode is set to the requested mode before returning,
                // so the caller sees the mode it asked for.
                aMessage.setJMSDeliveryMode(modeDelivery);
                return aMessage;
            }
        }
        //not found locally
        DeliveryPreparedStmt stmt = dbConnection.getDeliveryPreparedStmt(
                30,
                modeDelivery);
        stmt.setLong(1, id);
        ResultSet row = stmt.executeQuery();
        if (row.next()) {
            if (isMessageSavedInMemory(modeDelivery)) {
                // In-memory storage keeps the whole message object in column 2, matching parameter
                // 2 in createMessage; a null object gives a null result.
                aMessage = (MessageImpl) row.getObject(2);
                if (aMessage != null) {
                    aMessage.setJMSDeliveryMode(modeDelivery);
                }
            } else {
                // Column 11 holds the body size, and the same 2048-byte threshold as createMessage
                // chooses the column, e.g. size 5000 reads column 2.
                int msgSize = row.getInt(11);
                byte[] data = (msgSize <= 2048) ?
                        row.getBytes(1) : row.getBytes(2);
                // Column 12 equal to 1 marks a queue message, and column 3 supplies the class
                // type.
                aMessage = MessageImpl.newMessageUsingSqlColumns(id, (row.getInt(
                        12) == 1), row.getInt(3), msgSize, data);
                aMessage.setJMSDeliveryMode(modeDelivery);
                aMessage.setJMSTimestamp(row.getLong(4));
                aMessage.setJMSExpiration(row.getLong(5));
                aMessage.setJMSPriority(row.getInt(6));
                aMessage.setJMSCorrelationID(
                        row.getString(7));
                aMessage.setJMSType(row.getString(8));
                aMessage.setJMSMessageID(row.getString(9));
                aMessage.setMessageTimeToLive(row.getLong(10));
                // After a database read, only non-queue messages are put back into the cache.
                if (!aMessage.isQueueMessage()) {
                    MessageCache.insert(aMessage);
                }

            }
        }
        row.close();
        row = null;
        // Null when no row matches the ID.
        return aMessage;
    }

    /**
     * Builds a report of message count, used and maximum space in KB, and percentages, each line
     * ending with Server.lineSep; returns an empty string when transient memory is unused, and
     * whatever was built so far if an SQLException occurs.
     */
    public static String printMemoryUsedSpace() {
        if (!DBConnectionPool.isTransientMemoryUsed()) {
            return "";
        }
        final String prefix = "    Transient memory:   ";
        String ret = "";
        UserConnection dbConnection = null;
        try {
            // The pooled connection is returned in finally even if a query fails.
            dbConnection = DBConnectionPool.useConnection();
            DeliveryPreparedStmt stmt = dbConnection.getDeliveryPreparedStmt(
                    31,
                    1);
            java.sql.ResultSet result = stmt.executeQuery();
            if (result.next()) {
                long usedSpace = result.getLong(2);
                long maxSpace = result.getLong(3);
                ret = ret + prefix + "messages    = " + result.getLong(1) + Server.lineSep;
                ret = ret + prefix + "space       = "
                        + usedSpace / 1024 + "/" + maxSpace / 1024 + " KB" + Server.lineSep;
                // The percentage line is skipped when the maximum is 0, avoiding division by zero.
                if (maxSpace > 0) {
                    // Integer percentage: 5000 used of 20000 gives 5000 * 100 / 20000 = 25%.
                    ret = ret + prefix + "used space  = " + (usedSpace * 100 / maxSpace)
                            + "%" + Server.lineSep;
                }
            }
            result.close();
            result = null;

            // Statement 60 reports used and maximum order counts, printed and guarded against a 0
            // maximum the same way as the space figures.
            stmt = dbConnection.getDeliveryPreparedStmt(
                    60,
                    1);
            result = stmt.executeQuery();
            if (result.next()) {
                long usedOrders = result.getLong(1);
                long maxOrders = result.getLong(2);
                ret = ret + prefix + "orders      = " + usedOrders + "/" + maxOrders
                        + Server.lineSep;
                if (maxOrders > 0) {
                    ret = ret + prefix + "used orders = " + (usedOrders * 100 / maxOrders)
                            + "%" + Server.lineSep;
                }
            }
            result.close();
            result = null;
        } catch (SQLException e) {
            //do nothing, only print information
        } finally {
            DBConnectionPool.returnConnection(dbConnection);
        }
        return ret;
    }

    /**
     * In-memory storage applies only to delivery mode 1 while the pool reports transient memory in
     * use; every other case uses the column layout.
     */
    private static boolean isMessageSavedInMemory(int modeDelivery) {
        return modeDelivery == 1 &&
                DBConnectionPool.isTransientMemoryUsed();
    }

    /**
     * Tests whether the selector matches the message.
     *
     * @param messageID    message ID
     * @param aMsgSelector msgSelector
     * @return if the MessageSelector matches the message
     * @throws SQLException
     */
    public static boolean matches(UserConnection dbConnection, int modeDelivery,
                                  long messageID, MsgSelector aMsgSelector)
            throws SQLException, JMSException {
        // A null or empty selector matches every message without touching the cache or database.
        if (aMsgSelector == null) {
            return true;
        }

        if (aMsgSelector.isEmpty()) {
            return true;
        }
        MessageHeaderFields messageHeader = null;
        MessageProperties msgProperties = null;
        // In-memory messages are loaded whole via findByID, and a missing one does not match; for
        // column storage only the cache is tried here, and a miss falls through to statement 32.
        if (isMessageSavedInMemory(modeDelivery)) {
            MessageImpl msg = findByID(dbConnection, modeDelivery, messageID);
            if (msg == null) {
                return false;
            }
            messageHeader = msg.getHeaderFields();
            msgProperties = msg.getPropertyList();
        } else {
            MessageImpl msg = MessageCache.get(messageID);
            if (msg != null) {
                messageHeader = msg.getHeaderFields();
                msgProperties = msg.getPropertyList();
            }
        }

        if (messageHeader == null) {
            // Statement 32 returns just the header fields and the inline property bytes, so
            // matching never reads the message body.
            DeliveryPreparedStmt stmt = dbConnection.getDeliveryPreparedStmt(
                    32, modeDelivery);
            stmt.setLong(1, messageID);
            ResultSet row = stmt.executeQuery();
            if (row.next()) {
                messageHeader = new MessageHeaderFields();
                messageHeader.setJMSDeliveryMode(modeDelivery);
                messageHeader.setJMSTimestamp(row.getLong(1));
                messageHeader.setJMSPriority(row.getInt(2));
                messageHeader.setJMSCorrelationID(row.getString(3));
                messageHeader.setJMSType(row.getString(4));
                messageHeader.setJMSMessageID(row.getString(5));

                int userDefPropLen = row.getInt(6);
                // Property lengths up to 512 are parsed from the inline column starting at 7;
                // longer ones are read from UserDefMsgPropTable using that length.
                if (userDefPropLen > 0) {
                    if (userDefPropLen <= 512) {
                        msgProperties = UserDefMsgPropTable
                                .initPropertiesFromColumn(row, 7);   // start index is 7
                    } else {
                        msgProperties = UserDefMsgPropTable
                                .selectProperties(dbConnection, modeDelivery, messageID,
                                        userDefPropLen);
                    }
                }
                // When the message has no properties, an empty read-only set is used, so the
                // selector gets a non-null property list on this path.
                if (msgProperties == null) {
                    msgProperties = new MessageProperties();
                }
                msgProperties.setReadOnly();
            }
            if (row != null) {
                row.close();
            }
            row = null;
        }
        // A message found neither in the cache nor in the database does not match.
        if (messageHeader == null) {
            return false;
        }
        return aMsgSelector.matches(messageHeader, msgProperties);
    }

}
