package com.sap.sdb.syncMan.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

import com.sap.sdb.syncMan.capture.CaptureResultRow;

/**
 * A captured row on its way to the message server. The body, read by RowReceiveMessage, is the
 * column count, then per column: image type (byte), column id (long), SQL type (int), null flag
 * (boolean) and, unless null, the value in the form of its SQL type (see writeValue).
 */
public class RowSendMessage extends SyncManMessage
{
  private final ByteArrayOutputStream m_body = new ByteArrayOutputStream();
  private final DataOutputStream m_bodyOut = new DataOutputStream(m_body);
  private int m_columnCount = 0;
  private final ArrayList m_unqualifiedClients = new ArrayList();
  private long m_singleReceiver = -1;

  RowSendMessage()
  {
    resetSendMessage();
  }

  void resetSendMessage()
  {
    super.resetSendMessage();
    m_body.reset();
    m_columnCount = 0;
    m_unqualifiedClients.clear();
    m_singleReceiver = -1;
  }

  /**
   * Adds the value at colNo of the row as the before (0) or after (1) image of the column.
   */
  public void addColumn(long colId, int sqlType, CaptureResultRow row, int colNo, byte imageType)
    throws SQLException
  {
    try
    {
      m_bodyOut.writeByte(imageType);
      m_bodyOut.writeLong(colId);
      m_bodyOut.writeInt(sqlType);
      writeValue(sqlType, row, colNo);
      m_columnCount++;
    }
    catch (IOException ex)
    {
      throw new SQLException(ex.toString());
    }
  }

  /**
   * Binary types as length and bytes; character and decimal/floating types as UTF-8 text
   * (length and bytes); INTEGER as int; SMALLINT as short; BIT/BOOLEAN as boolean; DATE and TIME
   * as milliseconds; TIMESTAMP as milliseconds and nanoseconds; anything else as text.
   */
  private void writeValue(int sqlType, CaptureResultRow row, int colNo) throws SQLException, IOException
  {
    switch (sqlType)
    {
      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BINARY:
        writeBytes(row.getBytes(colNo), row.wasNull());
        break;
      case Types.INTEGER:
      {
        long value = row.getLong(colNo);
        if (writeNull(row.wasNull())) m_bodyOut.writeInt((int) value);
        break;
      }
      case Types.SMALLINT:
      {
        long value = row.getLong(colNo);
        if (writeNull(row.wasNull())) m_bodyOut.writeShort((short) value);
        break;
      }
      case Types.BIT:
      case Types.BOOLEAN:
      {
        Object value = row.getObject(colNo);
        if (writeNull(value == null))
          m_bodyOut.writeBoolean(value instanceof Boolean ? ((Boolean) value).booleanValue()
                                 : value instanceof Number ? ((Number) value).intValue() != 0
                                 : Boolean.valueOf(value.toString()).booleanValue());
        break;
      }
      case Types.DATE:
      {
        java.util.Date value = row.getDate(colNo);
        if (writeNull(value == null)) m_bodyOut.writeLong(value.getTime());
        break;
      }
      case Types.TIME:
      {
        java.util.Date value = row.getTime(colNo);
        if (writeNull(value == null)) m_bodyOut.writeLong(value.getTime());
        break;
      }
      case Types.TIMESTAMP:
      {
        Timestamp value = row.getTimestamp(colNo);
        if (writeNull(value == null))
        {
          m_bodyOut.writeLong(value.getTime());
          m_bodyOut.writeInt(value.getNanos());
        }
        break;
      }
      default:
      {
        String value = row.getString(colNo);
        writeBytes(value == null ? null : value.getBytes(StandardCharsets.UTF_8), value == null);
      }
    }
  }

  /**
   * Writes the null flag; true if a value is to follow.
   */
  private boolean writeNull(boolean isNull) throws IOException
  {
    m_bodyOut.writeBoolean(isNull);
    return !isNull;
  }

  private void writeBytes(byte[] value, boolean isNull) throws IOException
  {
    if (writeNull(isNull || value == null))
    {
      m_bodyOut.writeInt(value.length);
      m_bodyOut.write(value);
    }
  }

  public void addUnqualifiedClient(Long clientId)
  {
    m_unqualifiedClients.add(clientId);
  }

  public int getUnqualifiedClientsCount()
  {
    return m_unqualifiedClients.size();
  }

  public void setSingleReceiver(long clientUnitId)
  {
    m_singleReceiver = clientUnitId;
  }

  /**
   * Size in bytes of the body written so far.
   */
  public int getColumnDataSize()
  {
    return m_body.size();
  }

  private void writeBody(BytesMessage jmsBytesMsg) throws JMSException
  {
    jmsBytesMsg.writeInt(m_columnCount);
    jmsBytesMsg.writeBytes(m_body.toByteArray());
    jmsBytesMsg.writeInt(getMessageEndVersion());
  }

  /**
   * Starts a JMS message that will carry n messages, with this one as the first.
   */
  public void initMultiJMSMessage(Message jmsMsg, int n) throws JMSException
  {
    initJMSMessage((BytesMessage) jmsMsg, n);
    writeBody((BytesMessage) jmsMsg);
  }

  /**
   * Appends this message to one started by initMultiJMSMessage.
   */
  public void appendToJMSMessage(Message jmsMsg) throws JMSException
  {
    appendHeaderToJMSMessage((BytesMessage) jmsMsg);
    writeBody((BytesMessage) jmsMsg);
  }

  /**
   * Makes jmsMsg carry this message alone. Returns false if it goes to a single receiver only
   * (the long property singleReceiver), true if to all.
   */
  public boolean buildJMSMessage(Message jmsMsg) throws JMSException
  {
    initJMSMessage((BytesMessage) jmsMsg, 1);
    writeBody((BytesMessage) jmsMsg);
    if (m_singleReceiver == -1) return true;
    jmsMsg.setLongProperty(SINGLE_RECEIVER_PROPERTY, m_singleReceiver);
    return false;
  }
}
