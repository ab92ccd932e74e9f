/*
 * Notification with no fields of its own; it reads through the inherited deserialize and writes
 * through serialize with arguments 21 and 0.
 */
package com.sap.sdb.msgServer.util;

import java.io.IOException;

public class PingNotification extends Notification {

  public PingNotification() {
  }

  void readFromStream(ReceiveStream in) throws IOException {
    super.deserialize(in);
  }

  void writeToStream(SendStream out) throws IOException {
    super.serialize(out, 21, 0);
  }

}
