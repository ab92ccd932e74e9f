package com.sap.sdb.syncMan.message;

import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
 * A row received from the message server. The column values are kept by column id (Long) in
 * the Java class the consumption handlers bind (see RowSendMessage for the body).
 */
public class RowReceiveMessage extends SyncManMessage
{
  private final HashMap m_data = new HashMap();
  private final HashMap m_beforeImageData = new HashMap();

  RowReceiveMessage() {}

  void deserialize(BytesMessage jmsBytesMsg) throws JMSException
  {
    int columnCount = jmsBytesMsg.readInt();
    for (int i = 0; i < columnCount; i++)
    {
      byte imageType = jmsBytesMsg.readByte();
      Long colId = Long.valueOf(jmsBytesMsg.readLong());
      int sqlType = jmsBytesMsg.readInt();
      Object value = jmsBytesMsg.readBoolean() ? null : readValue(jmsBytesMsg, sqlType);
      if (imageType == BEFORE_IMAGE) m_beforeImageData.put(colId, value);
      else m_data.put(colId, value);
    }
  }

  private static Object readValue(BytesMessage in, int sqlType) throws JMSException
  {
    switch (sqlType)
    {
      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BINARY:
        return readBytes(in);
      case Types.INTEGER:
        return Integer.valueOf(in.readInt());
      case Types.SMALLINT:
        return Short.valueOf(in.readShort());
      case Types.BIT:
      case Types.BOOLEAN:
        return Boolean.valueOf(in.readBoolean());
      case Types.DATE:
        return new Date(in.readLong());
      case Types.TIME:
        return new Time(in.readLong());
      case Types.TIMESTAMP:
      {
        Timestamp value = new Timestamp(in.readLong());
        value.setNanos(in.readInt());
        return value;
      }
      default:
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }
  }

  private static byte[] readBytes(BytesMessage in) throws JMSException
  {
    byte[] value = new byte[in.readInt()];
    if (value.length > 0) in.readBytes(value);
    return value;
  }

  /**
   * After images (and key columns) by column id.
   */
  public HashMap getData()
  {
    return m_data;
  }

  /**
   * Before images of updated columns by column id.
   */
  public HashMap getBeforeImageData()
  {
    return m_beforeImageData;
  }
}
