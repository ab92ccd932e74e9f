/*
 * Maps a command index to its statement text by a plain array lookup; nothing is parsed or checked
 * at runtime. The texts cover eight tables in blocks: JNDI bindings, consumers, destinations with
 * their access rows, messages, message properties, send orders and transactions, plus a few
 * statements on the store itself. Shared fragments are joined once when the class loads, so the
 * statements built from them agree on column lists and ordering.
 */
package com.sap.sdb.msgServer.database;

/**
 *   The SQL text of the message server statements, by command index.
 *   The tables are those config/CreateMsgServerTables creates; the
 *   parameters come in the order the callers set them. The in-memory
 *   store gets the index instead of the text (UserConnection).
 */
public class SqlCmd {

  /**
   * Column order shared by the consumer insert (index 4, after id) and the two full selects (11,
   * 12); reordering it moves the parameter positions of 4 and the result positions of 11 and 12
   * together, but not the update at 8, which names its columns itself.
   */
  private static final String CONSUMER_COLS =
        "client, destination, type, state, subscription, msgSelector, nolocal";

  /**
   * Delivery order: highest priority first, then ascending transaction sequence, message sequence
   * and message id as the last tie-breaker. Indices 63 to 66 all end with it, so delivery and
   * browsing see the orders in the same sequence.
   */
  private static final String ORDER_BY_INDEX =
        " ORDER BY priority DESC, trans_sequence, msg_sequence, message";

  /**
   * Left open after "is_queueOrder = ": index 65 appends 1 for queue orders and 66 appends 0 for
   * topic orders. Parameter 1 is the destination and parameter 2 a message id, so passing 40
   * returns only rows whose message id is above 40; rows in process are skipped.
   */
  private static final String BROWSE_ORDERS =
        "SELECT priority, trans_sequence, msg_sequence, message FROM msgserver_sendorder"
      + " WHERE destination = ? AND message > ? AND is_inProcess = 0 AND is_queueOrder = ";

  /**
   * Positions are the command indices, so no entry may be inserted or removed in the middle, as
   * every later index would shift; null entries hold unused slots. Send orders are addressed by
   * message plus topic_consumer, with is_queueOrder 1 for queue orders and 0 for topic orders, and
   * is_inProcess 0 meaning unclaimed. Index 50 claims a row only while is_inProcess is 0, so if
   * two callers set a nonzero value for the same row, the second update changes no row. The
   * property deletes 35 and 36 touch only properties whose message row is gone, so run after the
   * message deletes 27 to 29 they remove what those left.
   */
  private static final String[] myCmd = {
    // 0-3: jndi_lookup
    "INSERT INTO jndi_lookup (name, content) VALUES (?, ?)",
    "UPDATE jndi_lookup SET content = ? WHERE name = ?",
    "SELECT name, content FROM jndi_lookup WHERE name = ?",
    "DELETE FROM jndi_lookup WHERE name = ?",
    // 4-16: msgserver_consumer
    "INSERT INTO msgserver_consumer (id, " + CONSUMER_COLS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
    "DELETE FROM msgserver_consumer WHERE id = ?",
    "DELETE FROM msgserver_consumer",
    "DELETE FROM msgserver_consumer WHERE type <> 2",
    "UPDATE msgserver_consumer SET client = ?, destination = ?, type = ?, state = ?,"
      + " subscription = ?, msgSelector = ?, nolocal = ? WHERE id = ?",
    "UPDATE msgserver_consumer SET state = ? WHERE id = ?",
    "UPDATE msgserver_consumer SET state = 1 WHERE type = 2",
    "SELECT " + CONSUMER_COLS + " FROM msgserver_consumer WHERE id = ?",
    "SELECT id, " + CONSUMER_COLS + " FROM msgserver_consumer",
    "SELECT COUNT(*) FROM msgserver_consumer",
    "SELECT id FROM msgserver_consumer WHERE destination = ? AND state IN (1, 2)",
    "SELECT id, client, type, state, msgSelector, nolocal FROM msgserver_consumer"
      + " WHERE subscription = ? AND destination = ?",
    "SELECT id, client, type, state, msgSelector, subscription, nolocal FROM msgserver_consumer"
      + " WHERE destination = ?",
    // 17-25: msgserver_destination, msgserver_dest_auth
    "INSERT INTO msgserver_destination (id, name, is_queue) VALUES (?, ?, ?)",
    "DELETE FROM msgserver_destination WHERE id = ?",
    null,
    null,
    "SELECT id FROM msgserver_destination WHERE name = ? AND is_queue = ?",
    "SELECT id, name, is_queue FROM msgserver_destination",
    "SELECT dest_user, dest_password, dest_read FROM msgserver_dest_auth WHERE dest_id = ?",
    "INSERT INTO msgserver_dest_auth (dest_id, dest_user, dest_password, dest_read)"
      + " VALUES (?, ?, ?, ?)",
    "DELETE FROM msgserver_dest_auth WHERE dest_id = ?",
    // 26-32: msgserver_message
    "INSERT INTO msgserver_message (id, small_message, big_message, messageType, destination,"
      + " jmsTimestamp, jmsExpiration, jmsPriority, jmsCorrelationId, jmsType, jmsMessageId,"
      + " timeToLive, msgLength, is_queue_msg, userDefPropLen, small_properties)"
      + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
    "DELETE FROM msgserver_message WHERE id = ?",
    "DELETE FROM msgserver_message WHERE id = ?"
      + " AND NOT EXISTS (SELECT message FROM msgserver_sendorder WHERE message = ?)",
    "DELETE FROM msgserver_message WHERE id < ?"
      + " AND id NOT IN (SELECT message FROM msgserver_sendorder)"
      + " AND id NOT IN (SELECT message FROM msgserver_transactions)",
    "SELECT small_message, big_message, messageType, jmsTimestamp, jmsExpiration, jmsPriority,"
      + " jmsCorrelationId, jmsType, jmsMessageId, timeToLive, msgLength, is_queue_msg"
      + " FROM msgserver_message WHERE id = ?",
    "SELECT COUNT(*) FROM msgserver_message",
    "SELECT jmsTimestamp, jmsPriority, jmsCorrelationId, jmsType, jmsMessageId,"
      + " userDefPropLen, small_properties FROM msgserver_message WHERE id = ?",
    // 33-38: msgserver_msgproperties
    "INSERT INTO msgserver_msgproperties (messageId, medium_properties, big_properties)"
      + " VALUES (?, ?, ?)",
    "DELETE FROM msgserver_msgproperties WHERE messageId = ?",
    "DELETE FROM msgserver_msgproperties WHERE messageId = ?"
      + " AND messageId NOT IN (SELECT id FROM msgserver_message)",
    "DELETE FROM msgserver_msgproperties WHERE messageId < ?"
      + " AND messageId NOT IN (SELECT id FROM msgserver_message)",
    "SELECT medium_properties FROM msgserver_msgproperties WHERE messageId = ?",
    "SELECT big_properties FROM msgserver_msgproperties WHERE messageId = ?",
    // 39-67: msgserver_sendorder
    "INSERT INTO msgserver_sendorder (message, topic_consumer, consumer, destination,"
      + " trans_sequence, msg_sequence, is_queueOrder, is_inProcess, is_delivered,"
      + " msgserver_transaction, priority, expires, has_active_consumer)"
      + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
    "DELETE FROM msgserver_sendorder WHERE expires > 0 AND expires < ? AND message < ?"
      + " AND is_inProcess = 0",
    "DELETE FROM msgserver_sendorder WHERE message = ? AND topic_consumer = ? AND is_delivered = 1"
      + " AND ((consumer = ? AND is_inProcess <> 0)"
      + " OR (consumer = 0 AND is_queueOrder = 1 AND is_inProcess = 0))",
    "DELETE FROM msgserver_sendorder WHERE is_queueOrder = 0 AND consumer = ?",
    "DELETE FROM msgserver_sendorder WHERE message < ? AND is_queueOrder = 0"
      + " AND consumer IN (SELECT id FROM msgserver_consumer WHERE state = 0)",
    "DELETE FROM msgserver_sendorder WHERE message < ? AND is_queueOrder = 0"
      + " AND consumer NOT IN (SELECT id FROM msgserver_consumer)",
    "DELETE FROM msgserver_sendorder WHERE message = ? AND topic_consumer = ? AND is_queueOrder = 0",
    "DELETE FROM msgserver_sendorder WHERE destination = ?",
    "UPDATE msgserver_sendorder SET has_active_consumer = ? WHERE is_queueOrder = 0"
      + " AND consumer = ? AND has_active_consumer = ?",
    "UPDATE msgserver_sendorder SET has_active_consumer = ? WHERE is_queueOrder = 1"
      + " AND destination = ? AND has_active_consumer = ?",
    "UPDATE msgserver_sendorder SET is_delivered = 1 WHERE message = ? AND topic_consumer = ?"
      + " AND is_inProcess = ?",
    "UPDATE msgserver_sendorder SET is_inProcess = ?, consumer = ?, is_delivered = 1"
      + " WHERE message = ? AND topic_consumer = ? AND is_inProcess = 0",
    null,
    "UPDATE msgserver_sendorder SET consumer = 0, is_inProcess = 0 WHERE message = ?"
      + " AND topic_consumer = 0 AND consumer = ? AND is_queueOrder = 1 AND is_delivered = 1"
      + " AND is_inProcess <> 0",
    "UPDATE msgserver_sendorder SET is_inProcess = 0 WHERE message = ? AND topic_consumer = ?"
      + " AND consumer = ? AND is_queueOrder = 0 AND is_delivered = 1 AND is_inProcess <> 0",
    "UPDATE msgserver_sendorder SET is_inProcess = 0, consumer = 0, has_active_consumer = 0"
      + " WHERE is_queueOrder = 1",
    "UPDATE msgserver_sendorder SET is_inProcess = 0, has_active_consumer = 0"
      + " WHERE is_queueOrder = 0",
    "UPDATE msgserver_sendorder SET is_inProcess = 0, consumer = 0 WHERE is_queueOrder = 1"
      + " AND consumer = ? AND is_inProcess <> 0",
    "UPDATE msgserver_sendorder SET is_inProcess = 0, consumer = 0 WHERE message = ?"
      + " AND topic_consumer = 0 AND is_queueOrder = 1 AND consumer = ? AND is_inProcess <> 0",
    "UPDATE msgserver_sendorder SET is_inProcess = 0 WHERE is_queueOrder = 0"
      + " AND consumer = ? AND is_inProcess <> 0",
    "UPDATE msgserver_sendorder SET is_inProcess = 0 WHERE message = ? AND topic_consumer = ?"
      + " AND is_queueOrder = 0 AND is_inProcess <> 0",
    "SELECT COUNT(*) FROM msgserver_sendorder",
    null,
    null,
    "SELECT priority, trans_sequence, msg_sequence, message, consumer, is_queueOrder,"
      + " destination, is_delivered FROM msgserver_sendorder"
      + " WHERE is_inProcess = 0 AND has_active_consumer = 1" + ORDER_BY_INDEX,
    "SELECT priority, trans_sequence, msg_sequence, message, is_delivered FROM msgserver_sendorder"
      + " WHERE is_inProcess = 0 AND is_queueOrder = ? AND destination = ? AND consumer = ?"
      + ORDER_BY_INDEX,
    BROWSE_ORDERS + "1" + ORDER_BY_INDEX,
    BROWSE_ORDERS + "0" + ORDER_BY_INDEX,
    "SELECT COUNT(*) FROM msgserver_sendorder WHERE destination = ? AND is_inProcess = ?"
      + " AND is_delivered = ?",
    // 68-71: msgserver_transactions
    "INSERT INTO msgserver_transactions (message, consumer, destination, is_queueOrder,"
      + " msgserver_transaction, priority, expires) VALUES (?, ?, ?, ?, ?, ?, ?)",
    "DELETE FROM msgserver_transactions WHERE msgserver_transaction = ?",
    "DELETE FROM msgserver_transactions",
    "SELECT message, consumer, destination, is_queueOrder, msgserver_transaction, priority,"
      + " expires FROM msgserver_transactions WHERE msgserver_transaction = ?"
      + " ORDER BY destination, message",
    // 72: database time (MaxDB), 74: id sequence, 75: lock the send orders (MaxDB)
    "SELECT YEAR(TIMESTAMP), MONTH(TIMESTAMP), DAY(TIMESTAMP), HOUR(TIMESTAMP),"
      + " MINUTE(TIMESTAMP), SECOND(TIMESTAMP), MICROSECOND(TIMESTAMP) / 1000 FROM DUAL",
    null,
    "SELECT msgserver_seq.NEXTVAL FROM DUAL",
    "LOCK TABLE msgserver_sendorder IN EXCLUSIVE MODE",
    null
  };

  /**
   * The text of statement sqlCmdIndex (0 to 76); indices that no caller uses
   *   (19, 20, 51, 61, 62, 73, 76) have none.
   */
  public static String getCmd(int sqlCmdIndex) {
    // No bounds check: an index below 0 or above 76 throws ArrayIndexOutOfBoundsException, and an
    // unused slot returns null. The parameter orders match JndiService: update 1 takes content
    // then name, and insert 0 takes name then content, which rebind falls back to when 1 changes
    // no row.
    return myCmd[sqlCmdIndex];
  }
}
