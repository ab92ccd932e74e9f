/*
 * Carries one long ID as a notification: the common header is written and read through serialize
 * and deserialize, then the long follows in the same order on both sides.
 */
package com.sap.sdb.msgServer.util;

import java.io.IOException;

public class IDNotification extends Notification
{
  private long myID;
  
  IDNotification()
  {
    super();
    myID = 0;
  }

  public IDNotification(long aID)
  {
    super();
    myID = aID;
  }

  public long getID()
  {
    return myID;
  }

  public String toString()
  {
    return new StringBuffer()
      .append("ID:")
      .append(myID)
      .append(", ")
      .append(super.toString())
      .toString();
  }


  void readFromStream( ReceiveStream in )
    throws IOException
  {
    super.deserialize(in);
    myID = in.readLong();
  }

  void writeToStream( SendStream out )
    throws IOException
  {
    // 8 is the size of the long written next.
    super.serialize( out, ID_NOTIFICATION, 8);
    out.writeLong(myID);
  }
}
