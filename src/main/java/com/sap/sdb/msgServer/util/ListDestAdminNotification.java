/*
 * Admin notification naming a destination and whether it is a queue; the type given to the
 * constructor, such as LIST_DESTINATION or LIST_SUBSCRIPTION, is passed on to AdminNotification.
 * The name is held as a StreamString and turned back into a String on read.
 */
package com.sap.sdb.msgServer.util;

import java.io.IOException;

public class ListDestAdminNotification extends AdminNotification
{
  public static final transient int LIST_DESTINATION   = 0;
  public static final transient int LIST_SUBSCRIPTION = 1;

  private StreamString myDestinationName;
  private boolean myIsQueue;

  ListDestAdminNotification ()
  {
    super(); 
    myDestinationName = null;
    myIsQueue = false;
  }

  public ListDestAdminNotification ( int type, boolean isQueue, String destinationName )
  {
    super(type); 
    myDestinationName = StreamString.create(destinationName);
    myIsQueue = isQueue;
  }

  public boolean getIsQueue ()
  {
    return myIsQueue;
  }

  public String getDestinationName ()
  {
    return StreamString.getString(myDestinationName);
  }

  void readFromStream ( ReceiveStream in )
    throws IOException
  {
    super.deserialize(in);
    myDestinationName = in.readStreamString();
    myIsQueue = in.readBoolean();
  }

  void writeToStream ( SendStream out ) 
    throws IOException
  {
    // The subclass length is one byte for the boolean plus the encoded name length; the name and
    // then the flag must be written in the order readFromStream reads them.
    super.serialize(
      out, 
      ADMIN_LIST_DESTINATION_NOTIFICATION, 
      1 + SendStream.getStreamStringLength(myDestinationName));
    out.writeStreamString(myDestinationName);
    out.writeBoolean(myIsQueue);
  }
}
