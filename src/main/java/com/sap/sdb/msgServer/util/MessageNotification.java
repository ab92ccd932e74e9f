/*
 * Wraps a MessageImpl with its consumer info, transaction ID and port for transfer between client
 * and server. sendToClient and sendToServer each first compute the message length, then write the
 * header and their own fields through serializeWithoutMessage, then the message if present, then
 * the end marker. receiveFromClient and receiveFromServer read the same fields through
 * deserializeWithoutMessage before the message. myRedelivered is not written on its own; it is
 * handed to the message when sending to a client.
 */
package com.sap.sdb.msgServer.util;

import com.sap.sdb.msgServer.client.MessageImpl;

import java.io.IOException;

public class MessageNotification extends Notification
{
  private MessageConsumerInfo myMessageConsumerInfo;
  private MessageImpl myMessage;
  private boolean myRedelivered;
  private long myTransactionID;
  private int myPort;

  // defines for the transaction Type of a message
  // (for Sending and Publishing)
  public static final transient int SEND_TRANSACTED = 0;
  public static final transient int SEND_COMMIT = 1;
  public static final transient int PUBLISH_TRANSACTED = 2;
  public static final transient int PUBLISH_COMMIT = 3;

 
  
  protected MessageNotification()
  {
    super();
    myTransactionID = 0L;
    myMessageConsumerInfo = new MessageConsumerInfo();
    myMessage = null;
    myRedelivered = false;
    myPort = 0;
  }

  public MessageNotification ( int type, MessageImpl message, long transactionID )
  {
    // Uses the server queue name "rec"; a null message is replaced by a new empty MessageImpl
    // through setMessage.
    super(type, "rec");  
    myTransactionID = transactionID;
    myMessageConsumerInfo = new MessageConsumerInfo();
    setMessage(message);
    myRedelivered = false;
    myPort = 0;
  }

  public MessageConsumerInfo getMessageConsumerInfo()
  {
    return myMessageConsumerInfo;
  }

  public void setMessageConsumerInfo ( MessageConsumerInfo info )
  {
    myMessageConsumerInfo = info;
  }

  public MessageImpl getMessage()
  {
    return myMessage;
  }

  public long getTransactionID()
  {
    return myTransactionID;
  }

  public void setMessage ( MessageImpl message )
  {
    myMessage = message == null ? new MessageImpl() : message;
  }

  /**
   * Sets the message reference to null
   **/
  public void setNullMessage()
  {
    // Unlike setMessage, this leaves the field null, so the send methods count only one byte for
    // the message.
    myMessage = null;
  }
  
  public void setRedelivered ( boolean redelivered )
  {
    myRedelivered = redelivered;
  }

  public void setTransactionID ( long transactionID )
  {
    myTransactionID = transactionID;
  }

  public void setPort (int aPort)
  {
    myPort = aPort;
  }
  
  public int getPort()
  {
    return myPort;
  }
  
  void receiveFromClient (ReceiveStream in)
    throws IOException
  {
    deserializeWithoutMessage(in);
    myMessage = in.isNullObject() ? null : MessageImpl.receiveFromClient(in);
  }

  void receiveFromServer (ReceiveStream in)
    throws IOException
  {
    deserializeWithoutMessage(in);
    myMessage = in.isNullObject() ? null : MessageImpl.receiveFromServer(in);
  }

  public void sendToClient (SendStream out)
    throws IOException
  {
    // The length is one byte for the presence flag plus the message's client encoding. It must be
    // known before anything is written, because the header carries the total length.
    int length = myMessage == null ? 1 : 1 + myMessage.getWriteToClientLength();
    serializeWithoutMessage(out, length);
    if ( out.isWriteObject(myMessage) )
    {
      myMessage.sendToClient(out, myRedelivered);
    }
    super.endSerialize(out);
  }

  public void sendToServer (SendStream out)
    throws IOException
  {
    // initSendToServer runs before any writing, because its returned length goes into the header;
    // a 40-byte message gives 41.
    int length = myMessage == null ? 1 : 1 + myMessage.initSendToServer();
    serializeWithoutMessage(out, length);
    if ( out.isWriteObject(myMessage) )
    {
      myMessage.sendToServer(out);
    }  
    super.endSerialize(out);
  }

  /**
   * Deserializes the own data members; message data is handled separately
   *
   * @param in the stream to deserialize from
   **/
  private void deserializeWithoutMessage ( ReceiveStream in )
    throws IOException
  {
    super.deserialize(in);

    // The consumer info may be absent. When present, it is read into a fresh object, mirroring the
    // isWriteObject check in serializeWithoutMessage.
    if ( in.isNullObject() )
      myMessageConsumerInfo = null;
    else
    {
      myMessageConsumerInfo = new MessageConsumerInfo();
      myMessageConsumerInfo.deserialize(in);
    }

    myTransactionID = in.readLong();
    myPort = in.readInt();
  }

  /**
   * Serializes the own data members; message data is handled separately
   *
   * @param out the stream to serialize to
   * @param messageSendLength the length of the serialized version of the message for this
   * notification
   **/
  void serializeWithoutMessage ( SendStream out, int messageSendLength )
    throws IOException
  {
    int notificationLength = 8 + 1 + messageSendLength;
    
    // The consumer info's own length is added only when it will actually be written below.
    if ( myMessageConsumerInfo != null )
      notificationLength += myMessageConsumerInfo.getSerializationLength();

    super.serialize( out, Notification.MESSAGE_NOTIFICATION, notificationLength );

    if ( out.isWriteObject(myMessageConsumerInfo) )
    {
      myMessageConsumerInfo.serialize(out);
    }
    
    // The transaction ID and port follow the consumer info in the order deserializeWithoutMessage
    // reads them.
    out.writeLong( myTransactionID );
    out.writeInt(myPort);
  }
}
