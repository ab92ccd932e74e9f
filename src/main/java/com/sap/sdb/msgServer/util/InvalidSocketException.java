/*
 * Exception that bundles a message ID, consumer ID, delivery mode, queue flag and receiver client
 * address with a detail text; the getters return these values unchanged.
 */
package com.sap.sdb.msgServer.util;

public class InvalidSocketException extends NotificationException
{
  private long myConsumerID;
  private long myMessageID;
  private int myDeliveryMode;
  private boolean myIsQueue;
  private StreamString myReceiverClientAddress;

  public InvalidSocketException ( long messageID, long consumerID, int modeDelivery, boolean isQueue, StreamString receiverClientAddress, String detail )
  {
    // The message is the fixed prefix followed by detail; a null detail is appended as the text
    // null.
    super(new StringBuffer()
      .append("InvalidSocketException error: ")
      .append(detail)
      .toString());

    myMessageID = messageID;
    myConsumerID = consumerID;
    myDeliveryMode = modeDelivery;
    myIsQueue = isQueue;
    myReceiverClientAddress=receiverClientAddress;
  }

  public long getConsumerID()
  {
    return myConsumerID;
  }

  public int getDeliveryMode()
  {
    return myDeliveryMode;
  }

  public long getMessageID()
  {
    return myMessageID;
  }

  public boolean getIsQueue()
  {
    return myIsQueue;
  }

  public StreamString getReceiverClientAddress()
  {
    return myReceiverClientAddress;
  }
}
