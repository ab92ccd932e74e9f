/*
 * Wraps one long time stamp in a notification: the public constructor sets it, and writeToStream
 * and readFromStream carry it as the only field after the common notification fields.
 */
package com.sap.sdb.msgServer.util;

import java.io.IOException;

/**
 * Carries the server's time stamp in milliseconds.
 */
public class ServerTimeNotification extends Notification
{
  private long myTime;

  ServerTimeNotification ()
  {
    super();
    myTime = 0;
  }

  public ServerTimeNotification ( long time )
  {
    super();
    myTime = time;
  }

  public long getTime ()
  {
    return myTime;
  }

  void readFromStream ( ReceiveStream in )
    throws IOException
  {
    super.deserialize(in);
    myTime = in.readLong();
  }

  void writeToStream ( SendStream out )
    throws IOException
  {
    // 8 is the byte size of the one long written next.
    super.serialize(out, SERVER_TIME_NOTIFICATION, 8);
    out.writeLong(myTime);
  }
}
