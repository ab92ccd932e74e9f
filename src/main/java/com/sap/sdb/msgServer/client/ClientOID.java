package com.sap.sdb.msgServer.client;

import java.util.Random;

/**
 * Generates the IDs of messages, consumers, transactions and browsers on the client, in the
 * layout of the server's ServerOID: (time stamp * 1000 + counter) * 1000 + a random suffix. The
 * time stamp is the server's, from the offset taken at init, so that IDs of both sides grow
 * together and the server's purge by ID age covers client made IDs.
 */
public class ClientOID {

  /**
   * Random suffix 0..999, fixed for the whole process.
   */
  private static final long unique = (new Random(System.currentTimeMillis())).nextInt(1000);
  private static long timeOffset = 0L;
  private static boolean isInit = false;
  private static long last_timestamp = 0L;
  private static long sub_timestamp  = 0L;

  public synchronized static boolean getInit() {
    return isInit;
  }

  /**
   * @param serverTime the server's time stamp in milliseconds
   */
  public synchronized static void init(long serverTime) {
    timeOffset = serverTime - System.currentTimeMillis();
    isInit = true;
  }

  /**
   * A clock that goes back keeps counting on the last time stamp, so IDs never repeat.
   */
  public synchronized static long getNext() {

    long timestamp = System.currentTimeMillis() + timeOffset;

    if (timestamp <= last_timestamp) {
      timestamp = last_timestamp;
      sub_timestamp++;
      if (sub_timestamp >= 1000L) {
        timestamp++;
        sub_timestamp = 0L;
      }
    } else {
      sub_timestamp = 0L;
    }
    last_timestamp = timestamp;

    return (timestamp * 1000L + sub_timestamp) * 1000L + unique;
  }
}
