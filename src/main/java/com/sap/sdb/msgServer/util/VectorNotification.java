/*
 * Wraps a Vector for transfer after the common notification fields. The public constructor keeps
 * the caller's Vector object itself rather than a copy.
 */
package com.sap.sdb.msgServer.util;

import java.io.IOException;
import java.util.Vector;

/**
 * Carries a list of texts, e.g. destination names or send order counts.
 */
public class VectorNotification extends Notification
{
  private Vector myVector;

  VectorNotification ()
  {
    super();
    myVector = new Vector();
  }

  public VectorNotification ( Vector vector )
  {
    super();
    myVector = vector;
  }

  /**
   * "Vector:" followed by each element and "\r\n".
   */
  public String toString ()
  {
    StringBuffer text = new StringBuffer("Vector:");
    for (int i = 0; i < myVector.size(); i++) {
      text.append(myVector.get(i)).append("\r\n");
    }
    return text.toString();
  }

  void readFromStream ( ReceiveStream in )
    throws IOException
  {
    super.deserialize(in);
    myVector = in.readVector();
    // A null read result is replaced by an empty Vector, so toString can always iterate the field
    // after a read.
    if (myVector == null) {
      myVector = new Vector();
    }
  }

  void writeToStream ( SendStream out )
    throws IOException
  {
    // -1 stands where the other notifications pass the byte count of their fields.
    super.serialize(out, VECTOR_NOTIFICATION, -1);
    out.writeVector(myVector);
  }
}
