/*
 * Encodes and decodes the binary header that replication messages carry inside JMS BytesMessages.
 * Each entry starts with a single-message version marker and ends with that marker plus
 * VERSION_END_INCREMENT. Several entries can be wrapped between a multi-message marker with a
 * count and that marker's own end value. The sender calls initSendMessage and setVersionEntries,
 * then initJMSMessage, which clears the JMS message and writes the header, and closes multi
 * messages with finishMultiJMSMessage. The receiver calls createFromJMSMessage, which decodes
 * every entry as a RowReceiveMessage and links the entries through getNextReceivedMsg.
 */
package com.sap.sdb.syncMan.message;

import com.sap.sdb.syncMan.util.SQLNames;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueSession;
import javax.jms.TopicSession;

public class SyncManMessage
{
  private long    m_unitId;
  private int     m_actionType;
  private String  m_sqlTransID;
  private boolean m_isLastInTrans;
  private long    m_tableId;
  private long    m_rowCreatorID;
  private long    m_rowVersion;
  private long    m_updaterID;
  private long    m_colGroupVersion;
  /**
   * Links the entries decoded from one JMS message in wire order; it is null after the last entry.
   */
  private SyncManMessage m_nextReceivedMsg = null;
  
  public static final String SINGLE_RECEIVER_PROPERTY = "singleReceiver";
  public static final String IGNORE_CLIENT_ID_PROPERTY = "ignoreClientID";

  private static final int VERSION_MULTI_MESSAGE  = 0xDBCA0001;
  private static final int VERSION_SINGLE_MESSAGE = 0xDBDA0001;
  // increment to be added (automatically) to a completed version value:
  private static final int VERSION_END_INCREMENT = 0x10000;

  public static final byte BEFORE_IMAGE = 0;
  public static final byte AFTER_IMAGE = 1;
  
  static final String LINE_SEP = "\r\n";
  
  SyncManMessage() {}
  
  /**
   * The field order here must match the reads in createFromJMSMessage. The updater id is written
   * twice for ordinary entries: the reader keeps the second copy, and for end-of-transaction
   * entries it replaces the value with -1. No end marker is written here.
   */
  void appendHeaderToJMSMessage(BytesMessage jmsBytesMsg) throws JMSException
  {
    if ( ( m_unitId == Long.MIN_VALUE ) ||
         ( m_updaterID == Long.MIN_VALUE ) )
    {
      throw new JMSException("SyncManMessage not fully initialized");
    }

    jmsBytesMsg.writeInt(VERSION_SINGLE_MESSAGE);
    jmsBytesMsg.writeLong(m_unitId);
    jmsBytesMsg.writeInt(m_actionType);
    jmsBytesMsg.writeLong(m_updaterID);
    jmsBytesMsg.writeBoolean(m_sqlTransID != null);
    if (m_sqlTransID != null)
    {
      jmsBytesMsg.writeUTF(m_sqlTransID);
    }
    // action type 7 marks the end of a transaction
    if (m_actionType != SQLNames.ACTION_END_OF_TRANS)
    {
      jmsBytesMsg.writeBoolean(m_isLastInTrans);
      jmsBytesMsg.writeLong(m_tableId);
      jmsBytesMsg.writeLong(m_rowCreatorID);
      jmsBytesMsg.writeLong(m_rowVersion);
      jmsBytesMsg.writeLong(m_updaterID);
      jmsBytesMsg.writeLong(m_colGroupVersion);
    }
  }

  /**
   * The message must be a BytesMessage, or the cast throws ClassCastException. For a count of 2,
   * the reads go: multi marker, 2, single marker, first entry, its end marker, next single marker,
   * second entry, its end marker, and finally the multi end marker, which is checked after the
   * loop. A count of 0 returns null. With a count of 1, the multi end marker is neither read nor
   * checked.
   */
  public static RowReceiveMessage createFromJMSMessage(Message jmsMsg) throws JMSException
  {
    SyncManMessage firstMsg = null, prevMsg = null, currMsg;
    BytesMessage jmsBytesMsg = (BytesMessage)jmsMsg;

    // optimized message contains more than one SyncManMessage
    int msgCount = 1, msgVersion;
    msgVersion = jmsBytesMsg.readInt();
    if (msgVersion == VERSION_MULTI_MESSAGE)
    {
      msgCount = jmsBytesMsg.readInt();
      msgVersion = jmsBytesMsg.readInt();
    }

    for (int i = 1; i <= msgCount; i++)
    {
      if (msgVersion != VERSION_SINGLE_MESSAGE)
        throw new JMSException("unknown SyncMan message version: " +
            msgVersion);

      currMsg = new RowReceiveMessage();
      currMsg.m_unitId = jmsBytesMsg.readLong();
      currMsg.m_actionType = jmsBytesMsg.readInt();
      currMsg.m_updaterID = jmsBytesMsg.readLong();
      currMsg.m_sqlTransID = (jmsBytesMsg.readBoolean()) ? jmsBytesMsg.readUTF() : null;
      // End-of-transaction entries have no table, version or row fields on the wire, so defaults
      // are filled in instead of being read.
      if (currMsg.m_actionType == SQLNames.ACTION_END_OF_TRANS)
      {
        currMsg.m_isLastInTrans = true;
        currMsg.m_tableId = -1;
        currMsg.m_rowCreatorID = -1;
        currMsg.m_rowVersion = -1;
        currMsg.m_updaterID = -1;
        currMsg.m_colGroupVersion = -1;
      }
      else
      {
        currMsg.m_isLastInTrans = jmsBytesMsg.readBoolean();
        currMsg.m_tableId = jmsBytesMsg.readLong();
        currMsg.m_rowCreatorID = jmsBytesMsg.readLong();
        currMsg.m_rowVersion = jmsBytesMsg.readLong();
        currMsg.m_updaterID = jmsBytesMsg.readLong();
        currMsg.m_colGroupVersion = jmsBytesMsg.readLong();
        ((RowReceiveMessage)currMsg).deserialize(jmsBytesMsg);
      }
      int endMsgVersion = jmsBytesMsg.readInt();
      if (endMsgVersion != VERSION_SINGLE_MESSAGE + VERSION_END_INCREMENT)
        throw new JMSException("unknown SyncMan message end version: " +
          endMsgVersion);

      if (firstMsg == null)
      {
        firstMsg = currMsg;
      }
      else
      {
        prevMsg.m_nextReceivedMsg = currMsg;
      }

      // get next version if more than 1 syncManMsg is sent together
      if (msgCount > 1)
      {
        // After the last entry, this reads the multi end marker rather than the start of a next
        // entry.
        msgVersion = jmsBytesMsg.readInt();
      }
      prevMsg = currMsg;
    }

    if ((msgCount > 1) && (msgVersion != VERSION_MULTI_MESSAGE + VERSION_END_INCREMENT))
      throw new JMSException("unknown multi SyncManMessage end version: " +
        msgVersion);

    return (RowReceiveMessage) firstMsg;
  }

  /**
   * The given JMS message must be a BytesMessage. initJMSMessage clears its earlier properties and
   * body, so afterwards it holds exactly this one end-of-transaction entry followed by its end
   * marker. Table and version fields keep their default 0 and are not written for this action
   * type.
   */
  public void createEndOfTransJMSMsg(Message jmsMsg) throws JMSException
  {
    SyncManMessage endOfTransMsg = new SyncManMessage();
    endOfTransMsg.m_actionType = SQLNames.ACTION_END_OF_TRANS;
    endOfTransMsg.m_sqlTransID = m_sqlTransID;
    endOfTransMsg.m_unitId = m_unitId;
    endOfTransMsg.m_updaterID = m_updaterID;
    BytesMessage jmsBytesMsg = (BytesMessage) jmsMsg;
    //append message to bytes message
    endOfTransMsg.initJMSMessage(jmsBytesMsg, 1); //do not optimize
    jmsBytesMsg.writeInt(getMessageEndVersion());
  }

  /**
   * Builds a JMS selector that accepts messages addressed to this unit or to no single receiver;
   * for unit 42 it yields singleReceiver=42 OR singleReceiver IS NULL.
   */
  public static String createMessageSelectorString(long clientUnitId)
  {
    String iamReceiver = SINGLE_RECEIVER_PROPERTY + "=" +
       Long.toString(clientUnitId);
    String receiverEmpty = SINGLE_RECEIVER_PROPERTY + " IS NULL";
    return iamReceiver + " OR " + receiverEmpty;
  }

  /**
   * Call this only after all the entries announced by the count in initJMSMessage have been
   * written, each closed by its own end marker.
   */
  public void finishMultiJMSMessage(Message jmsMsg) throws JMSException
  {
    ((BytesMessage) jmsMsg).writeInt(VERSION_MULTI_MESSAGE +
      VERSION_END_INCREMENT);
  }

  public int getActionType()
  {
    return m_actionType;
  }

  public long getColGroupVersion()
  {
    return m_colGroupVersion;
  }

  public boolean getIsLastInTransaction()
  {
    return m_isLastInTrans;
  }

  int getMessageEndVersion()
  {
    return VERSION_SINGLE_MESSAGE + VERSION_END_INCREMENT;
  }

  public static int getMessageVersion()
  {
    return 1;
  }

  public RowReceiveMessage getNextReceivedMsg()
  {
    return (RowReceiveMessage) m_nextReceivedMsg;
  }

  public static Message getQueueMessage(QueueSession queueSession) throws JMSException
  {
    return queueSession.createBytesMessage();
  }

  public long getRowCreatorID()
  {
    return m_rowCreatorID;
  }

  public long getRowVersion()
  {
    return m_rowVersion;
  }

  public long getTableId()
  {
    return m_tableId;
  }

  public static Message getTopicMessage(TopicSession topicSession)  throws JMSException
  {
    return topicSession.createBytesMessage();
  }

  public String getTransactId()
  {
    return m_sqlTransID;
  }

  public long getUnitId()
  {
    return m_unitId;
  }

  public long getUpdaterId()
  {
    return m_updaterID;
  }

  /**
   * Clearing the properties also removes any singleReceiver setting, so properties must be set
   * after this call. The multi header is written only for counts above 1, which matches the reader
   * treating an unwrapped message as one entry.
   */
  void initJMSMessage(BytesMessage jmsBytesMsg, int messagesPerJMSMsg)
      throws JMSException
  {
    // clear all old contents
    jmsBytesMsg.clearProperties();
    jmsBytesMsg.clearBody();

    if (messagesPerJMSMsg > 1)
    {
      jmsBytesMsg.writeInt(VERSION_MULTI_MESSAGE);
      jmsBytesMsg.writeInt(messagesPerJMSMsg);
    }

    appendHeaderToJMSMessage(jmsBytesMsg);
  }

  /**
   * Sets only the routing fields; the version entries, the last-in-transaction flag and the
   * updater id come from the other setters.
   */
  public void initSendMessage(long unitId, int actionType, String sqlTransID, long tableId)
  {
    m_unitId = unitId;
    m_actionType = actionType;
    m_sqlTransID = sqlTransID;
    m_tableId = tableId;
  }

  /**
   * Uses -1 for every id and ACTION_UNDEF for the action; appendHeaderToJMSMessage still accepts
   * these values, because it rejects only Long.MIN_VALUE.
   */
  void resetSendMessage()
  {
    m_actionType = SQLNames.ACTION_UNDEF;
    m_sqlTransID = null;
    m_isLastInTrans = false;
    m_tableId = -1;
    m_unitId = -1;
    m_rowCreatorID = -1;
    m_rowVersion = -1;
    m_updaterID = -1;
    m_colGroupVersion = -1;
  }

  public void setIsLastInTransaction()
  {
    m_isLastInTrans = true;
  }

  public void setVersionEntries(long rowCreaterID, long rowVersion,
    long updaterID, long colGroupVersion)
  {
    m_rowCreatorID = rowCreaterID;
    m_rowVersion = rowVersion;
    m_updaterID = updaterID;
    m_colGroupVersion = colGroupVersion;
  }
  
  /**
   * Spreads over two lines joined by CRLF, with the second line indented.
   */
  public String toString()
  {
  	return "unit=" + m_unitId + ", type=" + actionTypeToString(m_actionType) + ", trans=" + m_sqlTransID +
      ", isLast=" + m_isLastInTrans + ", tab=" + m_tableId + SyncManMessage.LINE_SEP + 
      "   creator=" + m_rowCreatorID + ", rowVers=" + m_rowVersion + ", updater=" + m_updaterID + 
      ", colVers=" + m_colGroupVersion;
  }

  /**
   * The case labels must be distinct constants for the switch to compile, so UPD_BY_CONSUMPTION
   * and ACTION_UNDEF are different codes that both print as undef; unknown codes print as the bare
   * number.
   */
  public static String actionTypeToString(int actionType)
  {
    switch (actionType)
    {
    case SQLNames.UPD_BY_CONSUMPTION:
      return "" + actionType + " (undef)";
    case SQLNames.ACTION_UNDEF:
      return "" + actionType + " (undef)";
    case SQLNames.ACTION_INSERT:
      return "" + actionType + " (insert)";
    case SQLNames.ACTION_UPDATE:
      return "" + actionType + " (update)";
    case SQLNames.ACTION_DELETE:
      return "" + actionType + " (delete)";
    case SQLNames.ACTION_UPD_BEFORE_IMAGE:
      return "" + actionType + " (before image)";
    case SQLNames.ACTION_REFRESH_WITH_ACK:
      return "" + actionType + " (refresh with ack)";
    case SQLNames.ACTION_REFRESH_WITHOUT_ACK:
      return "" + actionType + " (refresh without ack)";
    case SQLNames.ACTION_ACK_REFRESH_DONE:
      return "" + actionType + " (refresh done)";
    case SQLNames.ACTION_END_OF_TRANS:
      return "" + actionType + " (end fo trans)";
    default:
      return Integer.toString(actionType);
    }
  }
}
