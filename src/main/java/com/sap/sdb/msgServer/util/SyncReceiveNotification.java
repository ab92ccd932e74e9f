/*
 * Describes one consumer's receive request: the consumer, the destination name and kind, how long
 * to wait and whether to wait at all. The public constructor addresses it to "rec". writeToStream
 * and readFromStream carry the five fields after the common notification fields.
 */
package com.sap.sdb.msgServer.util;

import java.io.IOException;

/**
 * A consumer's request for one message (receive with timeout or noWait), for the "rec" queue.
 */
public class SyncReceiveNotification extends Notification
{
  private long myConsumerID;
  private StreamString myDestName;
  private int myDestType;          // 0 queue, 1 topic
  private long myTimeOut;
  private boolean myNoWait;

  SyncReceiveNotification ()
  {
    super();
  }

  public SyncReceiveNotification ( String destName, int destType, long timeOut, boolean noWait, long consumerID )
  {
    super("rec");
    myDestName = StreamString.create(destName);
    myDestType = destType;
    myTimeOut = timeOut;
    myNoWait = noWait;
    myConsumerID = consumerID;
  }

  public long getConsumerID ()
  {
    return myConsumerID;
  }

  public String getDestName ()
  {
    return StreamString.getString(myDestName);
  }

  public int getDestType ()
  {
    return myDestType;
  }

  public long getTimeOut ()
  {
    return myTimeOut;
  }

  public void setTimeOut ( long timeOut )
  {
    myTimeOut = timeOut;
  }

  public boolean getNoWait ()
  {
    return myNoWait;
  }

  void readFromStream ( ReceiveStream in )
    throws IOException
  {
    // The reads must follow the order in which writeToStream writes the fields.
    super.deserialize(in);
    myConsumerID = in.readLong();
    myDestName = in.readStreamString();
    myDestType = in.readInt();
    myTimeOut = in.readLong();
    myNoWait = in.readBoolean();
  }

  void writeToStream ( SendStream out )
    throws IOException
  {
    // The size is the sum of the fields written below: 8 for the long ID, the stream length of the
    // name, 4 for the int type, 8 for the long timeout and 1 for the boolean. Any change to the
    // fields must change this sum.
    super.serialize(out, SYNC_RECEIVE_NOTIFICATION,
                    8 + SendStream.getStreamStringLength(myDestName) + 4 + 8 + 1);
    out.writeLong(myConsumerID);
    out.writeStreamString(myDestName);
    out.writeInt(myDestType);
    out.writeLong(myTimeOut);
    out.writeBoolean(myNoWait);
  }
}
