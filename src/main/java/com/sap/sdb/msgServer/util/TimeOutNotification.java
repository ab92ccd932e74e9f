/*
 * Holds an optional message text as a StreamString. A null text stays null because create and
 * getString pass null through. The text is the only field written after the common notification
 * fields.
 */
package com.sap.sdb.msgServer.util;

import java.io.IOException;

/**
 * Tells that a wait ended without a notification, with a text saying which wait.
 */
public class TimeOutNotification extends Notification
{
  private StreamString myMessage;

  TimeOutNotification ()
  {
    super();
    myMessage = null;
  }

  public TimeOutNotification ( String message )
  {
    super();
    myMessage = StreamString.create(message);
  }

  public String getMessage ()
  {
    return StreamString.getString(myMessage);
  }

  public String toString ()
  {
    // Without a message, the brackets show "null" because of string concatenation.
    return "TimeOutNotification: [" + getMessage() + "] " + super.toString();
  }

  void readFromStream ( ReceiveStream in )
    throws IOException
  {
    super.deserialize(in);
    myMessage = in.readStreamString();
  }

  void writeToStream ( SendStream out )
    throws IOException
  {
    super.serialize(out, TIME_OUT_NOTIFICATION, SendStream.getStreamStringLength(myMessage));
    out.writeStreamString(myMessage);
  }
}
