package com.sap.sdb.msgServer.agents;

import com.sap.sdb.msgServer.service.JmsService;

import java.util.Random;

/**
 * Generates new object id for server tasks used in the database.
 * object ids are diffing with at least 1000 for each server task, e.g:
 * send and getdeliver in a client session
 */
public class ServerOID {

  /**
   * Random suffix 0..999, fixed for the whole process.
   */
  private static final long unique = (new Random(System.currentTimeMillis())).nextInt(1000);
  private static long last_timestamp = 0L;
  private static long sub_timestamp  = 0L;

  /**
   * get new unique server oid
   */
  public synchronized static long getNext() {

    long timestamp = JmsService.getTimeStamp();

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
    // Example: timestamp 7, second call in the same tick gives sub 1, high_id 7001, result 7001000
    // + unique. The 1000th call in one tick moves on to the next tick.
    long high_id =  timestamp * 1000L + sub_timestamp;
    last_timestamp = timestamp;

    return high_id * 1000L + unique;
  }

  public synchronized static long getDiffTimeNext(long timeDiff) {

    long max = getNext();


    // Shifts the ID back by timeDiff timestamp units.
    return max - (timeDiff*1000L*1000L*1000L);
  }

}
