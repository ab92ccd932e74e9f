/*
 * Notification that reads its fields through the inherited deserialize and writes them through
 * serialize with fixed arguments 13 and 0.
 */
package com.sap.sdb.msgServer.util;

import java.io.IOException;

public class OkNotification extends Notification {

  public OkNotification() {
  }

  void readFromStream(ReceiveStream in) throws IOException {
    super.deserialize(in);
  }

  void writeToStream(SendStream out) throws IOException {
    super.serialize(out, 13, 0);
  }

}
