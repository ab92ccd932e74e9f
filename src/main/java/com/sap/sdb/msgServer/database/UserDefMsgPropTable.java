/*
 * Stores, reads and deletes a message's user-defined properties as serialized bytes through
 * statements from UserConnection. Blocks of up to 2048 bytes go into one column and larger blocks
 * into another, and reads pick the matching statement from the stored size. The delivery mode
 * selects the persistent or transient database. All three delete variants share deleteProperties
 * and differ only in the command index.
 */
package com.sap.sdb.msgServer.database;

import com.sap.sdb.msgServer.client.MessageImpl;
import com.sap.sdb.msgServer.client.MessageProperties;
import com.sap.sdb.msgServer.util.ReceiveStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.jms.JMSException;

/**
 *   Handles the user defined properties of a message.
 */
public class UserDefMsgPropTable {

 /**
  * Returns null when no row matches the message ID.
  */
 static MessageProperties selectProperties(UserConnection dbConnection,
                int modeDelivery, long messageID, int sizeProperties)
    throws SQLException, JMSException
 {
 MessageProperties msgProperties = null;

  // small property sets are stored in a separate column from large ones
  int stmtIndex = ((sizeProperties <= 2048) ?
        37 :
        38);

  DeliveryPreparedStmt stmt = dbConnection.getDeliveryPreparedStmt(stmtIndex, modeDelivery);

  stmt.setLong(1, messageID);
  ResultSet result = stmt.executeQuery();
    try {
    if (result.next())
    {
      msgProperties = initPropertiesFromColumn(result, 1);
    }
    } finally {
    // The result set is closed even when deserialization throws.
    result.close();
    }
    return msgProperties;
 }


 /**
  * Reads the byte block from the given column and deserializes it through ReceiveStream. An
  * IOException is rethrown as a JMSException carrying its text.
  */
 static MessageProperties initPropertiesFromColumn(ResultSet result, int columnNo)
    throws SQLException, JMSException
 {
 MessageProperties msgProperties = new MessageProperties();
 byte[] propBytes;
 ByteArrayInputStream byteStream;

      propBytes = result.getBytes(columnNo);
      byteStream = new ByteArrayInputStream(propBytes);
      try {
         ReceiveStream objByteStream  = new ReceiveStream(byteStream);
         msgProperties.readFromStream(objByteStream);
      } catch (IOException ex) {
        throw new JMSException(ex.toString());
      }
      return msgProperties;
 }

  static void createMessageProperties(UserConnection dbConnection,
                                      MessageImpl aMessage)
    throws SQLException, JMSException
  {
    // The message's own delivery mode selects the connection.
    DeliveryPreparedStmt stmt = dbConnection.getDeliveryPreparedStmt(
            33, aMessage.getJMSDeliveryMode());
    stmt.setLong(1, aMessage.getMessageID());
    byte[] propBytes = aMessage.getUserDefPropBytes();
    // Exactly one of parameters 2 and 3 receives the bytes and the other is set to a BLOB-typed
    // NULL.
    if (propBytes.length <= 2048) {
        stmt.setBytes(2, propBytes);
        stmt.setNull(3, Types.BLOB);
    } else {
        stmt.setNull(2, Types.BLOB);
        stmt.setBytes(3, propBytes);
    }

    stmt.executeUpdate();
  }


/**
 * Passes maxMessageId as the only parameter of command 36.
 */
static void deleteAllPropsUpToMsg(UserConnection dbConnection, int modeDelivery,
        long maxMessageId) throws SQLException {
    deleteProperties(dbConnection,
            modeDelivery, 36,
            maxMessageId);
}

/**
 * Passes the message ID as the only parameter of command 34.
 */
static void deletePropsById(UserConnection dbConnection, int modeDelivery,
        long messageId) throws SQLException {
    deleteProperties(dbConnection,
            modeDelivery, 34,
            messageId);
}

/**
 * Passes the message ID as the only parameter of command 35.
 */
static void deleteUnusedPropsById(UserConnection dbConnection, int modeDelivery,
        long messageId) throws SQLException {
    deleteProperties(dbConnection,
            modeDelivery, 35,
            messageId);
}

/**
 * No commit is issued here; the change stays in the caller's transaction until
 * UserConnection.commit or rollback.
 */
private static void deleteProperties(UserConnection dbConnection, int modeDelivery, int stmtIndex, long messageId)
    throws SQLException
{
  DeliveryPreparedStmt stmt = dbConnection.getDeliveryPreparedStmt(stmtIndex, modeDelivery);
  stmt.setLong(1, messageId);
  stmt.executeUpdate();
}

} // of class
