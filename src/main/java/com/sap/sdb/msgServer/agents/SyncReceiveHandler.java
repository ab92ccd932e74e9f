/*
 * Keeps one process-wide table of consumers blocked in a synchronous receive, keyed by consumer
 * ID, plus a background thread that counts down their timeouts. handleSyncRecReq first looks for a
 * marked message in the send-order table. If none is found and noWait is false, it parks the
 * request in the table and wakes the thread; with noWait it returns a null-message notification
 * instead. getQueueConsumer and getTopicConsumer take a matching pending receiver out of the
 * table, and sendMessage marks a message delivered for a consumer and sends it to that consumer's
 * synchronous session address. createInstance must run before any other static method; until then
 * they throw IllegalStateException.
 */
package com.sap.sdb.msgServer.agents;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.client.MessageImpl;
import com.sap.sdb.msgServer.database.ConsumerList;
import com.sap.sdb.msgServer.database.DBConnectionPool;
import com.sap.sdb.msgServer.database.DestinationList;
import com.sap.sdb.msgServer.database.MessageTable;
import com.sap.sdb.msgServer.database.SendOrderTable;
import com.sap.sdb.msgServer.database.UserConnection;
import com.sap.sdb.msgServer.msgselector.MsgSelector;
import com.sap.sdb.msgServer.service.JmsService;
import com.sap.sdb.msgServer.service.ServiceException;
import com.sap.sdb.msgServer.util.ClientSessionAddress;
import com.sap.sdb.msgServer.util.MessageConsumerInfo;
import com.sap.sdb.msgServer.util.MessageNotification;
import com.sap.sdb.msgServer.util.SyncReceiveNotification;
import com.sap.sdb.msgServer.util.TimeOutNotification;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;

public class SyncReceiveHandler {

  /**
   * Null until createInstance and again after destroyInstance.
   */
  private static SyncReceiveHandler sSyncReceiveHandler = null;

  /**
   * Maps a Long consumer ID to its SyncReceiveNotification; putting the same consumer again
   * replaces the earlier entry.
   */
  private Hashtable myPendingSyncReceivers;
  /**
   * Smallest remaining timeout in ms from the last countdown pass; 0 when nothing is pending or no
   * pending timeout is positive.
   */
  private long myMinTimeToWait;
  /**
   * Time at which the thread last began waiting; 0 means no countdown is running, so the next pass
   * subtracts no elapsed time.
   */
  private long myLastTimeToWait;
  JmsService myService;
  /**
   * Selects which delivery mode getMsgAndMarkSendOrder tries first; it is flipped after every
   * successful lookup.
   */
  private static boolean myIsSelectTransientFirst = false;


  private long myStart;
  /**
   * When true, timing traces are written to the server log.
   */
  private boolean WRITE_PROTOCOL = false;


  /**
   * Monitor shared by the thread's timed wait and the put-and-notify in handleSyncRecReq.
   */
  private final Object mySyncReceiveWait = new Object();

  private SyncReceiverThread mySyncReceiverThread;


  /**
   * Builds the singleton and starts its thread; calling it again before destroyInstance throws.
   */
  public static synchronized void createInstance(JmsService service)
  throws ServiceException {
    if (sSyncReceiveHandler != null) {
      throw new IllegalStateException("SyncReceiveHandler singleton already created.");
    }
    sSyncReceiveHandler = new SyncReceiveHandler(service);
    getInstance().mySyncReceiverThread.start();
  }

  /**
   * Stops the thread and clears the singleton so that createInstance may be called again.
   */
  public static synchronized void destroyInstance() {
    if (sSyncReceiveHandler == null) {
      throw new IllegalStateException("SyncReceiveHandler singleton not created.");
    }
   getInstance().mySyncReceiverThread.pleaseStop();
    sSyncReceiveHandler = null;
  }

  private static SyncReceiveHandler getInstance() {
    if (sSyncReceiveHandler == null) {
      throw new IllegalStateException("SyncReceiveHandler singleton not created.");
    }
    return sSyncReceiveHandler;
  }

  /**
   * Loops forever: it recomputes the remaining timeouts, then waits on mySyncReceiveWait for at
   * most the smallest one.
   */
  private class SyncReceiverThread extends JmsThread {

    volatile boolean myStopFlag = false;

    public SyncReceiverThread(JmsService service, String name)
    throws ServiceException {
      super(service, name);
      myStopFlag = false;
    }

    /**
     * The interrupt ends a wait already in progress, so the stop flag is checked without waiting
     * for the timeout.
     */
    public void pleaseStop() {
      myStopFlag = true;
      interrupt();
    }

    /**
     * Left empty because all the work happens in run.
     */
    public void doWork() {
    }

    public void run() {

      // Base time for the protocol timing traces.
      myStart = System.currentTimeMillis();

      while (! myStopFlag) {
        try {
          synchronized (getInstance().mySyncReceiveWait) {
            // The remaining wait times are computed under the wait lock, where receivers are also
            // put, so a receiver put after the check is always woken by its notify.
            getInstance().myMinTimeToWait = checkWaitTimeAndPendingReceivers();
            getInstance().myLastTimeToWait = System.currentTimeMillis();
            performWait(getInstance().mySyncReceiveWait, getInstance().myMinTimeToWait,
                        "synchronous receive");
          } // end synchronized
        } catch (InterruptedException ex) {
          // Only logged; the loop then rechecks the stop flag.
          log("Thread interrupted");
        } catch (ReceivingException ex) {
          // A failed timeout notification ends only this pass; the loop carries on with the next
          // one.
          Server.log("SyncReceiverThread: " + ex.toString());
        }
      } // end forever loop
    }

  }

  /**
   * Registers the thread with the service but does not start it; createInstance does that.
   */
  private SyncReceiveHandler(JmsService service) throws ServiceException {
    super();
    myService = service;
    myPendingSyncReceivers = new Hashtable();
    myMinTimeToWait = 0;

    mySyncReceiverThread = new SyncReceiverThread(service, "SyncReceiverThread");
    service.addJmsThread(mySyncReceiverThread);
  }


  /**
   * Has no effect if the consumer is not pending.
   */
  public static synchronized void removePendingConsumer(long consumerID)  {

    getInstance().myPendingSyncReceivers.remove(new Long(consumerID));

  }

  /**
   * looks into the pending receiver hashtable if there is a consumer that fits.
   * @return messageConsumerInfo if there is a fitting consumer else null
   */
  public static synchronized MessageConsumerInfo getQueueConsumer(UserConnection dbConnection, int modeDelivery, long messageID, long destID)
  throws JMSException, SQLException {

    // Scans pending receivers in hashtable order; the first one on the same queue whose selector
    // matches the message is removed and returned, so one call hands the message to at most one
    // receiver. A pending consumer on this queue that is no longer an inactive consumer makes the
    // call throw.
    Enumeration keys = getInstance().myPendingSyncReceivers.keys();
    while (keys.hasMoreElements())
    {
      Long key = (Long)keys.nextElement();

      SyncReceiveNotification syncNot = (SyncReceiveNotification)getInstance().myPendingSyncReceivers.get(key);
      long consumerID = syncNot.getConsumerID();
      long syncDestID = DestinationList.getDestinationID(syncNot.getDestName(), true);  //true because it's a queue
      if (syncDestID == destID) {
        // same dest so check if selector's fit.
        MessageConsumerInfo consumerInfo = ConsumerList.getInactiveConsumer(consumerID);
        if (consumerInfo == null) {
          throw new JMSException("No inactive consumer with ID <" + consumerID +
                                      "> registered by the Server.");
        }
        MsgSelector selector = consumerInfo.getMsgSelector();
        if (MessageTable.matches(dbConnection, modeDelivery, messageID, selector) == true) {
          getInstance().myPendingSyncReceivers.remove(key);
          return consumerInfo;
        }
      } // end use queue


    } // end while loop

    return null;

  }

  public static synchronized MessageConsumerInfo getTopicConsumer(long topicConsumerId,
          long destID) throws JMSException
  {

    // Only the entry for topicConsumerId on destID can match. The consumer lookup runs for every
    // entry before the match test, so a stale entry reached earlier throws JMSException.
    Enumeration keys = getInstance().myPendingSyncReceivers.keys();
    while (keys.hasMoreElements())
    {
      Long key = (Long)keys.nextElement();

      SyncReceiveNotification syncNot =(SyncReceiveNotification)getInstance().myPendingSyncReceivers.get(key);
      long consumerID = syncNot.getConsumerID();

      long syncDestID = DestinationList.getDestinationID(syncNot.getDestName(), false);  //false because it's a topic

      MessageConsumerInfo consumerInfo = ConsumerList.getInactiveConsumer(consumerID);
      if (consumerInfo == null) {
        throw new JMSException("No inactive consumer with ID <" + consumerID +
                                    "> registered by the Server.");
      }
      if ((syncDestID == destID) && (consumerID == topicConsumerId)) {
        getInstance().myPendingSyncReceivers.remove(key);
        return consumerInfo;
      } // end use topic


    } // end while loop

    return null;

  }


  /**
   * Subtracts the time since the last wait began from every positive timeout, stores the
   * remainder, removes and notifies expired receivers, and returns the smallest remainder.
   * Example: timeouts 5000 and 2000 with 1500 ms waited become 3500 and 500, and 500 is returned.
   * If the next pass waited 500, the second expires because 500 >= 500, and the first drops to
   * 3000. Entries with a timeout of 0 or less never expire here.
   */
  private static synchronized long checkWaitTimeAndPendingReceivers() throws ReceivingException {

    if (getInstance().myPendingSyncReceivers.size() < 1) {
      return 0;
    }

    long timeToWait = 0;
    long timeToWaitMin = 0;
    long waitedTime = 0;

    if (getInstance().WRITE_PROTOCOL == true) {
      Server.log("checkWaitTimeAndPendingReceivers: " + (System.currentTimeMillis()
                                                                 - getInstance().myStart));
    }

    // Without a running countdown, waitedTime stays 0 and the timeouts are left as they are.
    if (getInstance().myLastTimeToWait > 0) {
      waitedTime = System.currentTimeMillis() - getInstance().myLastTimeToWait;
    }

    if (getInstance().WRITE_PROTOCOL == true) {
      Server.log("waitedTime: " + waitedTime);
    }

    Enumeration keys = getInstance().myPendingSyncReceivers.keys();
    while (keys.hasMoreElements()) {
      Long key = (Long)keys.nextElement();

      SyncReceiveNotification notification =(SyncReceiveNotification)getInstance().myPendingSyncReceivers.get(key);
      timeToWait = notification.getTimeOut();
      if (timeToWait > 0) {
        if (waitedTime >= timeToWait) {
          // timed out: stop waiting and notify the consumer
          getInstance().myPendingSyncReceivers.remove(key);

          if (getInstance().WRITE_PROTOCOL == true) {
            Server.log("SyncReceiveHandler remove pending sync notification (left wait time "
                       + timeToWait + "ms) for consumer: "
                       + key);
          }

          // The entry is already removed, so a failed send still drops this receiver and ends the
          // pass by throwing.
          sendTimeOutNotification(notification.getConsumerID());
        } else {
          //still waiting
          long temp = timeToWait - waitedTime;
          notification.setTimeOut(temp);
          // A value of 0 doubles as "no minimum found yet".
          if ((timeToWaitMin > temp) || timeToWaitMin == 0) {
            timeToWaitMin = temp;
          }

          if (getInstance().WRITE_PROTOCOL == true) {
            Server.log("temp: " + temp);
          }

        } //end else
      }
    }
    if (getInstance().WRITE_PROTOCOL == true) {
      Server.log("timeToWaitMin: " + timeToWaitMin);
    }

    return timeToWaitMin;
  }


  /**
   * Sends a timeout notice to the consumer's synchronous session address. The address is cleared
   * in finally, even when sending fails.
   */
  private static void sendTimeOutNotification(long consumerID) throws ReceivingException {
    MessageConsumerInfo consumerInfo = ConsumerList.getInactiveConsumer(consumerID);
    if (consumerInfo == null) {
      throw new ReceivingException("No inactive consumer with ID <" + consumerID +
                                  "> registered by the Server.");
    }

    TimeOutNotification timeOutNot = new TimeOutNotification("No message for consumer with ID <"
              + consumerID + ">.");
    timeOutNot.setClientSessionAddress(consumerInfo.getSynchronousClientSessionAddress());

    try {
      JmsOutputManager.send(timeOutNot);
    } catch (IOException ex) {
      JmsService.logException(ex);
      throw new ReceivingException(ex);

    } finally {
      consumerInfo.setSynchronousClientSessionAddress(null);
    }
  }


  /**
   * The message is marked delivered and committed before it is sent. A failed send or update
   * therefore goes through exceptionAction, which rolls back and resets the send order. The
   * session address is cleared and the pooled notification freed on every path.
   */
  public static synchronized void sendMessage(MessageImpl aMessage, int modeDelivery, MessageConsumerInfo consumerInfo) throws SQLException, ReceivingException {
    long messageID = 0;
    long consumerID = 0;
    boolean isQueueOrder = false;
    UserConnection dbConnection = null;
    ClientSessionAddress syncClientSessionAddress = null;
    MessageNotification messageNot = null;

    try {
      syncClientSessionAddress = consumerInfo.getSynchronousClientSessionAddress();

      // At this point dbConnection is still null, so exceptionAction returns without touching the
      // database.
      if (syncClientSessionAddress == null) {
        throw new ReceivingException("SyncReceiveHandler.sendMessage:Synchronous consumer <" +
                                       consumerInfo.getConsumerID() + "> not available");
      }
      // Pooled notification; it is returned to the pool in finally.
      messageNot = FreeLists.getMessageNot(aMessage);
      messageNot.setClientSessionAddress(syncClientSessionAddress);
      messageNot.setMessageConsumerInfo(consumerInfo);

      // set message as delivered
      messageID = messageNot.getMessage().getMessageID();
      consumerID = consumerInfo.getConsumerID();
      isQueueOrder = messageNot.getMessage().isQueueMessage();

      dbConnection = DBConnectionPool.useConnection();
      // The final false argument is passed through to setDelivered unchanged.
      if(SendOrderTable.setDelivered(dbConnection, modeDelivery, isQueueOrder, messageID,
                                     consumerID, false) == false) {
        throw new SQLException("setDelivered failed, messageID <" + messageID + ">,consumerID<" + consumerID + ">");
      } // end if
      dbConnection.commit();

      JmsOutputManager.send(messageNot);

    } catch (IOException ex) {
      exceptionAction(dbConnection, messageID, consumerID, isQueueOrder, modeDelivery);
      JmsService.logException(ex);
      throw new ReceivingException(ex);

    } catch (SQLException ex) {
      exceptionAction(dbConnection, messageID, consumerID, isQueueOrder, modeDelivery);
      JmsService.logException(ex);
      throw new ReceivingException(ex);

    } catch (ReceivingException ex) {
      exceptionAction(dbConnection, messageID, consumerID, isQueueOrder, modeDelivery);
      JmsService.logException(ex);
      throw new ReceivingException(ex);

    } finally {
      consumerInfo.setSynchronousClientSessionAddress(null);
      FreeLists.freeMessageNot(messageNot);
      DBConnectionPool.returnConnection(dbConnection);
    } // end finally

  }


  /**
   * Rolls back uncommitted work, then resets the queue or topic send-order row and commits. If the
   * failure came before the message was read, messageID and consumerID are still 0.
   */
  private static void exceptionAction(UserConnection dbConnection,
              long messageID, long consumerID, boolean isQueueOrder, int modeDelivery)
              throws SQLException {
    // no connection taken yet: nothing to roll back
    if (dbConnection == null) {
      return;
    }
    dbConnection.rollback();
    if(isQueueOrder) {
      SendOrderTable.resetQueueOrder(dbConnection, modeDelivery, messageID, consumerID);
    } else {
      SendOrderTable.resetTopicOrder(dbConnection, modeDelivery, messageID, consumerID);
    } // end if
    dbConnection.commit();
  }


  /**
   * destType 0 means a queue; any other value is treated as a topic. JMS or SQL failures while
   * fetching are logged and handled as "no message", so the request is then parked or answered
   * with a null message.
   */
  public static MessageNotification handleSyncRecReq(SyncReceiveNotification notification)
    throws ReceivingException {
    int destType = notification.getDestType();
    long consumerID = notification.getConsumerID();
    boolean isQueue = (destType == 0); // 0: queue
    MessageNotification messageNot = null;
    UserConnection dbConnection = null;

    MessageConsumerInfo consumerInfo = ConsumerList.getInactiveConsumer(consumerID);
    if (consumerInfo == null) {
      throw new ReceivingException("No inactive consumer with ID <" + consumerID +
                                   "> registered by the Server");
    }

    try {

      // look for an apropriate message to send (if available)
      dbConnection = DBConnectionPool.useConnection();
      messageNot = getMsgAndMarkSendOrder(dbConnection, consumerInfo, isQueue);
      if (messageNot != null) {
        messageNot.setMessageConsumerInfo(consumerInfo);
      }
      // Commits the send-order marking done by getMsgAndMarkSendOrder.
      dbConnection.commit();

    } catch (JMSException ex) {
      FreeLists.freeMessageNot(messageNot);
      messageNot = null;
      JmsService.logException(ex);
    } catch (SQLException ex) {
      FreeLists.freeMessageNot(messageNot);
      messageNot = null;
      JmsService.logException(ex);
    } finally {
      DBConnectionPool.returnConnection(dbConnection);
    } // end finally


    // puts SyncReceiveNotification into the pending receivers if there is no message in DB
    if (messageNot == null && notification.getNoWait() == false) {
      consumerInfo.setSynchronousClientSessionAddress(
                    notification.getClientSessionAddress());

      //put the receiver and send signal that sync receiver notifications are pending
      synchronized (getInstance().mySyncReceiveWait) {
        // An empty table means no countdown is running; zeroing the start time keeps the next pass
        // from subtracting a stale interval.
        if (getInstance().myPendingSyncReceivers.size() < 1) {
          getInstance().myLastTimeToWait = 0;
        }
        getInstance().myPendingSyncReceivers.put(new Long(consumerID), notification);

        if (getInstance().WRITE_PROTOCOL == true) {
          Server.log("Put Consumer <" + consumerID + "> at " + (System.currentTimeMillis() - getInstance().myStart));
        }

        // The next pass subtracts all the time since myLastTimeToWait, including the part before
        // this receiver arrived. Adding that part now cancels it out. Example: the wait began 300
        // ms ago and the timeout is 1000, so 1300 is stored; after a further e ms the pass leaves
        // 1300 - (300 + e) = 1000 - e.
        if (getInstance().myLastTimeToWait > 0) {
          long waitedTime = System.currentTimeMillis() - getInstance().myLastTimeToWait;
          notification.setTimeOut(notification.getTimeOut() + waitedTime);
        }
        // Wakes the thread so its next wait time accounts for the new receiver.
        getInstance().mySyncReceiveWait.notify();
      }
    } else if (messageNot == null && notification.getNoWait() == true) {
      // Instead of putting the notification to pending sync. receivers
      // send a null message notification
      messageNot = FreeLists.getMessageNot(null);
      // A null-message notification lets the client's no-wait receive return at once.
      messageNot.setNullMessage();
      messageNot.setMessageConsumerInfo(consumerInfo);
    }

    return messageNot;
  } // end handleSyncRecReq


  private static MessageNotification getMsgAndMarkSendOrder(UserConnection dbConnection,
      MessageConsumerInfo consumerInfo, boolean isQueue) throws SQLException, JMSException {


    MessageNotification msgNotification = null;
    // Starts with mode 1 when the flag is set, otherwise with mode 2.
    int modeDelivery = myIsSelectTransientFirst ? 1 : 2;

    for (int i = 0; i < 2; i ++) //try out both delivery modes
    {
      // A mode without a pool connection is skipped.
      if(DBConnectionPool.existsConnection(modeDelivery)) {
        msgNotification = SendOrderTable.getMarkedMessageForSyncReceive(dbConnection, modeDelivery,
                                       isQueue, consumerInfo);
        if(msgNotification != null) break;
      }
      // Switches to the other mode for the second try.
      modeDelivery = modeDelivery == 1 ? 2 : 1;
    } // end for

    if(msgNotification != null) {
      // Flipping after every hit makes successive receives start from alternating modes.
      myIsSelectTransientFirst = !myIsSelectTransientFirst;
    } // end if

    return msgNotification;
  } // end getMsgAndMarkSendOrder

}
