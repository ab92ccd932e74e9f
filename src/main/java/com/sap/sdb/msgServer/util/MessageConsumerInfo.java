package com.sap.sdb.msgServer.util;

import com.sap.sdb.msgServer.msgselector.MsgSelector;

import java.io.IOException;
import java.io.Serializable;

import javax.jms.InvalidSelectorException;

/**
 * Describes one registered consumer. Only the non-transient fields are sent by serialize. The
 * selector, the synchronous reply address and the polling value stay local.
 */
public class MessageConsumerInfo implements Serializable
{
  // consumer types
  public static final int ASYNC_TOPIC_SUBSCRIBER   = 0;
  public static final int ASYNC_QUEUE_RECEIVER     = 1;
  public static final int DURABLE_TOPIC_SUBSCRIBER = 2;
  
  private long myConsumerID;
  private long myDestinationID;
  private int myType;
  private Integer myMessageListener;
  private ClientSessionAddress myClientSessionAddress;
  // the consumer's noLocal flag
  private boolean myNoLocal; 
  // the consumer's subscription string
  private String mySubscription; 
  private transient MsgSelector myMsgSelector;
  private transient ClientSessionAddress mySynchronousClientSessionAddress;
  private transient long  myIgnoreBySendOrderPolling;
  
  public MessageConsumerInfo()
  {
    // -1 marks an ID, destination or type that has not been set.
    myConsumerID = -1;
    myDestinationID = -1;
    myType = -1;
    myMsgSelector = null;
    myMessageListener = null;
    myClientSessionAddress = null;
    mySynchronousClientSessionAddress = null;
    myNoLocal = false;
    // Starts empty rather than null, but setSubscription accepts null.
    mySubscription = "";
    myIgnoreBySendOrderPolling = -1;
  }

  /**
   * returns the Message Consumer unique id
   **/
  public long getConsumerID()
  {
    return myConsumerID;
  }

  /**
   * sets the Message Consumer unique id
   **/
  public void setConsumerID ( long id )
  {
    myConsumerID = id;
  }

  /**
   * returns the destination id of the destination the
   * Message Consumer is registered for
   **/
  public long getDestinationID()
  {
    return myDestinationID;
  }

  /**
   * sets the destination id of the destination the
   * Message Consumer is registered for
   **/
  public void setDestinationID ( long id )
  {
    myDestinationID = id;
  }
  
  public long getIgnoreBySendOrderPolling()
  {
    return myIgnoreBySendOrderPolling;
  }

  public void setIgnoreBySendOrderPolling(long ignoreBySendOrderPolling)
  {
	  myIgnoreBySendOrderPolling = ignoreBySendOrderPolling;
  }

  /**
   * returns the type of the Message Consumer
   * e.g. ASYNC_TOPIC_SUBSCRIBER, ASYNC_QUEUE_RECEIVER, DURABLE_TOPIC_SUBSCRIBER
   **/ 
  public int getType()
  {
    return myType;
  }

  /**
   * sets the type of the Message Consumer
   * e.g. ASYNC_TOPIC_SUBSCRIBER, ASYNC_QUEUE_RECEIVER, DURABLE_TOPIC_SUBSCRIBER
   **/
  public void setType ( int type )
  {
    myType = type;
  }

  /**
   * Gets the MessageListener id
   **/
  public Integer getMessageListener()
  {
    return myMessageListener;
  }

  /**
   * Sets the MessageListener (id)
   **/
  public void setMessageListener ( Integer listener )
  {
    myMessageListener = listener;
  }


  /**
   * gets the client session address for this message consumer
   * @return the client session address for this message consumer
   **/
  public ClientSessionAddress getClientSessionAddress()
  {
    return myClientSessionAddress;
  }

  /**
   * sets the client session address for this message consumer
   * @param clientSessionAddress the message consumer's client session address
   **/
  public void setClientSessionAddress ( ClientSessionAddress clientSessionAddress )
  {
    myClientSessionAddress = clientSessionAddress;
  }

  /**
   * gets the ClientSessionAddress for receiving the reply message for a synchronous request
   * @return the ClientSessionAddress for receiving the reply message for a synchronous request
   **/
  public ClientSessionAddress getSynchronousClientSessionAddress()
  {
    return mySynchronousClientSessionAddress;
  }

  public void setSynchronousClientSessionAddress ( ClientSessionAddress SynchronousClientSessionAddress )
  {
    mySynchronousClientSessionAddress = SynchronousClientSessionAddress;
  }

  public String getSubscription()
  {
    return mySubscription;
  }

  public void setSubscription(String subscription)
  {
    mySubscription = subscription;
  }

  
  
  /**
   * gets the Message Selector criteria for this message consumer
   * @return the Message Selector criteria for this message consumer
   **/
  public MsgSelector getMsgSelector()
  {
    return myMsgSelector;
  }

  /**
   * sets the Message Selector criteria for this message consumer
   * @param msgSelector the Message Selector criteria for this message consumer
   * @throws InvalidSelectorException in case the selector string could not be parsed
   * properly
   **/
  public void setMsgSelector ( String msgSelector ) 
    throws InvalidSelectorException
  {
    myMsgSelector = ( msgSelector != null ) ? new MsgSelector(msgSelector) : null;
  }

  /**
   * gets a human readable description of the consumer 
   **/
  public String getClientAsString()
  {
    return myClientSessionAddress != null ?
      myClientSessionAddress.toString() + "/" + myMessageListener : "";
  }

  /**
   * check if the consumer is a ASYNC_QUEUE_RECEIVER
   **/
  public boolean isQueueReceiver()
  {
    return ( myType == ASYNC_QUEUE_RECEIVER );
  }
  
  /**
   * sets the noLocal flag for the consumer
   * @param noLocal the noLocal flag for this consumer
   **/ 
  public void setNoLocal( boolean noLocal )
  {
    myNoLocal = noLocal;  
  }
  
  /**
   * returns the noLocal flag for the consumer   
   * @return the noLocal flag for this consumer  
   **/
  public boolean getNoLocal()
  {
    return myNoLocal;  
  }   
  
  /*
   * Deserialization Method
   */
  void deserialize( ReceiveStream in )
    throws IOException
  {
    myConsumerID = in.readLong();
    myDestinationID = in.readLong();
    myType = in.readInt();
    myMessageListener = in.readInteger();
    myNoLocal = in.readBoolean();
    mySubscription = StreamString.getString(in.readStreamString());

    if ( in.isNullObject() )
      myClientSessionAddress = null;
    else
    {
      myClientSessionAddress = new ClientSessionAddress();
      myClientSessionAddress.deserialize(in);
    }
    mySynchronousClientSessionAddress = null;
  }

  /**
   * Determines the data length to serialize
   */
  int getSerializationLength()
  {
    StreamString subscription = StreamString.create(mySubscription);
    int length = 8 + 8 + 4 + 
      SendStream.getIntegerLength(myMessageListener) + 1 + 
      SendStream.getStreamStringLength(subscription) + 1;
    if ( myClientSessionAddress != null )
      length = length + myClientSessionAddress.getSerializationLength();

    return length;
  }
  
  /**
   * Serialization Method
   */
  void serialize( SendStream out )
    throws IOException
  {
    out.writeLong(myConsumerID);
    out.writeLong(myDestinationID);
    out.writeInt(myType);
    out.writeInteger(myMessageListener);
    out.writeBoolean(myNoLocal);
    out.writeString(mySubscription);
    if ( out.isWriteObject(myClientSessionAddress) )
      myClientSessionAddress.serialize(out);
  }
}
