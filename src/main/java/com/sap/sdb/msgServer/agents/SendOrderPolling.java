package com.sap.sdb.msgServer.agents;

import com.sap.sdb.msgServer.database.ConsumerList;
import com.sap.sdb.msgServer.database.DBConnectionPool;
import com.sap.sdb.msgServer.database.MessageTable;
import com.sap.sdb.msgServer.database.QueueReceiverList;
import com.sap.sdb.msgServer.database.SendOrderTable;
import com.sap.sdb.msgServer.database.UserConnection;
import com.sap.sdb.msgServer.msgselector.MsgSelector;
import com.sap.sdb.msgServer.service.JmsService;
import com.sap.sdb.msgServer.service.ServiceException;
import com.sap.sdb.msgServer.util.InvalidSocketException;
import com.sap.sdb.msgServer.util.MessageConsumerInfo;
import com.sap.sdb.msgServer.util.NotificationChannel;
import com.sap.sdb.msgServer.util.SendNotification;
import com.sap.sdb.msgServer.util.SendingNotificationCounter;
import com.sap.sdb.msgServer.util.SendingNotificationQueue;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import javax.jms.JMSException;

/**
 * pushes prepared send orders
 */
public class SendOrderPolling extends JmsThread {

  /**
   * Milliseconds to wait between polls when no notify arrives; a positive constructor value
   * replaces it.
   */
  private int myPollingWaitTimeout = 10000;         // long waiting time before polling
  private int myPushSize = 50;              // max count sendnotification lists before push
  private int myOrdersPrevPolling = 0;              // number of delivered msg's of previous pollCycle

  private int myCountOrdersSent;            // number of delivered msg's in current pollCycle

  private int myCheckedResultCacheEntries;          // number of already checked entries of myResultCache
  private int myResultCacheEntries;         // current number of sendnotifications in myResultCache
  private int myPreparedOrders;             // current number of notifications in myListPreparedOrders
  private int myDeliveryMode;               // DeliveryMode: persistent or non persistent msg's
  private long myClientTimeOut = -1L;       // time out in sec for client pinging server
  private HashMap myIgnoreClientMap;        // send orders of these consumers will be ignored

  private SendNotification[] myResultCache  = null; // prepared array of sendnotifications from SendOrder table
  private SendNotification[] myListPreparedOrders = null;// list of prepared notifications for push

  private SendingNotificationQueue mySendingQueue;
  private SendingNotificationCounter mySendingCounter;
  private UserConnection myConnection = null;

  /**
   * Shared by all instances and indexed by delivery mode; notifications only reach slots 1 (non
   * persistent) and 2 (persistent).
   */
  private static Object  [] myPollingWait               = null;// to wake up the polling thread for selecting next orders
  /**
   * A false entry makes the next waitBeforePolling of that mode poll at once instead of waiting.
   */
  private static boolean [] myDoWaitBeforePolling       = null;// for repeated polling
  private static final String POLLING          = "polling";


  public SendOrderPolling(
    JmsService service,
    SendingNotificationQueue sendingQueue,
    SendingNotificationCounter sendingCounter,
    int modeDelivery,
    int pollingWaitTimeout,
    int fetchSize,
    int pushSize,
    long clientTimeOutInSec)
    throws ServiceException {

    super(service, "SendOrderPolling");
    mySendingQueue = sendingQueue;
    mySendingCounter = sendingCounter;
    myClientTimeOut = clientTimeOutInSec;
    myIgnoreClientMap = new HashMap();

    // The first instance creates the shared arrays with slots 0..2; each instance then fills only
    // the slot of its own delivery mode.
    if (myPollingWait == null) {
      myPollingWait = new Object[3];
      myDoWaitBeforePolling = new boolean[3];
    }
    myDeliveryMode = modeDelivery;

    if (pollingWaitTimeout > 0) { myPollingWaitTimeout = pollingWaitTimeout; }
    if (pushSize > 0) { myPushSize = pushSize; }
    // Example: fetchSize 0, pushSize 0 gives a cache of 50 and a push size of 50; fetchSize 20,
    // pushSize 50 gives a cache of 20 and a push size of 20.
    int resultCacheSize = (fetchSize > 0) ? fetchSize : myPushSize;
    // push size must not exceed the result cache size
    if (myPushSize > resultCacheSize) { myPushSize = resultCacheSize; }
    myResultCache = new SendNotification[resultCacheSize];
    myListPreparedOrders = new SendNotification[myPushSize];

    // modeDelivery indexes the shared arrays, so it must lie in 0..2.
    myPollingWait[modeDelivery] = new Object();
    // The first doWork polls without waiting.
    myDoWaitBeforePolling[modeDelivery] = false;
  }

  /**
   * mark a consumer as ignored by SendOrderPolling.
   * If the msg.Receiver last pinging time was more than the client time out ago,
   * the consumer is unregistered and its notification channel closed
   */
  private void checkIgnoredConsumer(MessageConsumerInfo consumer, long consumerTimeStamp)
    throws JMSException, SQLException {

    // Recorded before the early returns, so the consumer is skipped for the rest of this pass even
    // if it is not timed out.
    myIgnoreClientMap.put(consumer, null);
    // By deactivated client, no msg is to send
    if (ConsumerList.getNumberOfActiveConsumers() <= 0) {
      return;
    }

    long ts = JmsService.getTimeStamp();
    // check if receiver not dead
    long waitedTime = (ts - consumerTimeStamp) / 1000L;
    if (waitedTime <= myClientTimeOut) {
      return;
    }

    UserConnection dbConnection = null;
    try {
      dbConnection = DBConnectionPool.useConnection();
      ConsumerList.unregisterAndCommit(
        dbConnection,
        getJmsService().getSendingQueue(),
        consumer.getConsumerID(),
        consumer.getClientSessionAddress().toStreamString(), false);
      JmsOutputManager.closeNotificationChannel(
        consumer.getClientSessionAddress().getClientID());

      log("-------------------------------------------------------------");
      log("    Consumer <" + consumer.getConsumerID() +
          "> was deactivated, waited time:" + waitedTime +
          ", client time out:" + myClientTimeOut);
      log("-------------------------------------------------------------");
    }
    catch(IOException ex) {
      logException(ex);
    }
    finally {
      // Returned also when unregistering throws.
      DBConnectionPool.returnConnection(dbConnection);
    }
  }

  /**
   * free the myResultCache and myListPreparedOrders
   */
  private void clearSendList() {

    // Cache entries never reached a channel, so they are only freed.
    for (int i = 0; i < myResultCache.length; i++) {
      if (myResultCache[i] != null) {
        FreeLists.freeSendNotification(myResultCache[i]);
        myResultCache[i] = null;
      }
    }
    for (int i = 0; i < myListPreparedOrders.length; i++) {
      if (myListPreparedOrders[i] != null) {
        // Prepared orders were added to a channel in prepareNextOrder, so they are dropped there
        // before being freed.
        NotificationChannel channel =
          JmsOutputManager.getChannel(myListPreparedOrders[i].getServerChannel());
        if (channel != null) {
          channel.tryDropNotification(myListPreparedOrders[i]);
        }
        FreeLists.freeSendNotification(myListPreparedOrders[i]);
        myListPreparedOrders[i] = null;
      }
    }
    myResultCacheEntries = 0;
    myCheckedResultCacheEntries = 0;
    myPreparedOrders     = 0;
  }


  /**
   * implements JmsThread.doWork()
   */
  public void doWork() throws Exception {

    // Blocks unless a notify came in since the last poll.
    waitBeforePolling();
    myCountOrdersSent = 0;
    // By deactivated client, no msg is to send
    if (ConsumerList.getNumberOfActiveConsumers() > 0) {
      if (myConnection == null) {
        myConnection = DBConnectionPool.getNewConnection();
      }
      else {
        // The connection is kept between cycles; rollback discards anything left uncommitted by
        // the previous cycle.
        myConnection = DBConnectionPool.rollbackOrReplace(myConnection);
      }
      selectAndPushSendOrders();
      // Kept unchanged during cycles without active consumers.
      myOrdersPrevPolling = myCountOrdersSent;
    }
  }
  /**
   * implements JmsThread.finishWork()
   */
  public void finishWork() throws Exception {

    if (myConnection != null) {
      try {
        myConnection.rollback();
      } finally {
        myConnection.close();
        myConnection = null;
      }
    }
  }

  public int getPreviousNumberOfOrdersSent() { return myOrdersPrevPolling; }

  private long getQueueConsumerIdForSending(SendNotification order)
    throws JMSException, SQLException {

    // get consumer from consumerlist and add to sendnotification
    QueueReceiverList queueConsumers =
      ConsumerList.getQueueReceiverList(order.getDestinationID());
    // 0 means no receiver; prepareNextOrder drops orders with a consumer ID <= 0.
    if (queueConsumers == null) {
      return 0L;
    }
    MessageConsumerInfo [] consumerInfo = queueConsumers.getConsumerArray();
    long consumerID = 0L;

    // Picks the first consumer that is not ignored and whose selector is empty or matches the
    // message; consumers with an ignore time stamp are checked and put into myIgnoreClientMap
    // instead.
    for (int i = 0; i < consumerInfo.length; i++) {
      if ( myIgnoreClientMap.containsKey(consumerInfo[i]) ) continue;

      long consumerTimeStamp = consumerInfo[i].getIgnoreBySendOrderPolling();
      if ( consumerTimeStamp > 0L ) {
        checkIgnoredConsumer(consumerInfo[i], consumerTimeStamp);
      }
      else {
        MsgSelector selector = consumerInfo[i].getMsgSelector();
        if ((selector == null) || selector.isEmpty()) {
          consumerID = consumerInfo[i].getConsumerID();
          order.setReceiverClientAddress(consumerInfo[i].getClientSessionAddress().toStreamString());
          // reorder consumerInfo
          queueConsumers.reorderConsumerInfo(consumerInfo[i]);
          break;
        }
        else {
          // a matching of msg.properties with the selector has to be done
          if (MessageTable.matches(
                myConnection, myDeliveryMode, order.getMessageID(), selector)) {
            consumerID = consumerInfo[i].getConsumerID();
            order.setReceiverClientAddress(consumerInfo[i].getClientSessionAddress().toStreamString());
            // reorder consumerInfo
            queueConsumers.reorderConsumerInfo(consumerInfo[i]);
            break;
          }
        }
      }
    }
    return consumerID;
  }


  private long getTopicConsumerIdForSending(SendNotification order)
    throws JMSException, SQLException {

    // get consumer from consumerlist and add to sendnotification
    long consumerID = order.getConsumerID();
    MessageConsumerInfo consumerInfo = ConsumerList.getActiveConsumer(consumerID);
    if ((consumerInfo != null) && (! myIgnoreClientMap.containsKey(consumerInfo))) {
      long consumerTimeStamp = consumerInfo.getIgnoreBySendOrderPolling();
      if ( consumerTimeStamp > 0L ) {
        checkIgnoredConsumer(consumerInfo, consumerTimeStamp);
        consumerID = 0L;
      }
      else {
        order.setReceiverClientAddress(consumerInfo.getClientSessionAddress().toStreamString());
      }
    } else {
      consumerID = 0L;
    }
    return consumerID;
  }

  public static void notifyNewConsumerActive() {

    for (int i=1; i <= 2; i++) {
      if (myPollingWait[i] != null) {
        notifyPollingThread(i);
      }
    }
  }

  /**
   * Notify polling method, a new persistent or non persistent message is
   * ready to send.
   * If modeDelivery is 1 (non persistent) and a notify for non persistent messages
   * is not registrated (pollingWait[1] == null),
   * notify persistent polling (2)
   */
  public static void notifyMessageArrived(int modeDelivery) {

    // Without a non persistent poller, the persistent poller takes the notify.
    if ((modeDelivery == 1) &&
        (myPollingWait[modeDelivery] == null)) {
      notifyPollingThread(2);
    }
    else {
      notifyPollingThread(modeDelivery);
    }
  }

  private static void notifyPollingThread(int modeDelivery) {

    // no poller for this delivery mode
    if (myPollingWait[modeDelivery] == null) {
      return;
    }
    synchronized(myPollingWait[modeDelivery])  {
      myPollingWait[modeDelivery].notify();
      // Clearing the flag under the same lock keeps a notify sent while the thread is polling from
      // being lost: the next waitBeforePolling does not wait.
      myDoWaitBeforePolling[modeDelivery] = false;
    }
  }

  /**
   * for all consumer catch the next prepared order from my ResultCache and
   * add it into myListPreparedOrders
   */
  private boolean prepareNextOrder()
    throws JMSException, InvalidSocketException, SQLException {

    SendNotification order = null;
    try {
      while ((order == null) && (myCheckedResultCacheEntries < myResultCacheEntries)) {

        order = myResultCache[myCheckedResultCacheEntries];
        // Taken entries are nulled so clearSendList cannot free them a second time.
        myResultCache[myCheckedResultCacheEntries] = null;
        myCheckedResultCacheEntries++;

        long newConsumerID =
            order.getIsQueueSendNotification() ?
            getQueueConsumerIdForSending(order) : getTopicConsumerIdForSending(order);
        if (newConsumerID <= 0L) {
          FreeLists.freeSendNotification(order);
          order = null;
          continue;
        }
        // The order is kept only if exactly one row was updated; any other count drops it.
        int rowCount = SendOrderTable.setInprocessAndDelivered(myConnection,
          myDeliveryMode, 1, newConsumerID,
          order.getMessageID(), order.getConsumerID());
        if (rowCount == 1) {
          order.setConsumerID(newConsumerID);
        }
        else {
          FreeLists.freeSendNotification(order);
          order = null;
        }
      }
      if (order == null) {
       return false;
      }
      NotificationChannel channel = JmsOutputManager.getChannel(order.getServerChannel());
      // The finally block frees the order, and selectAndPushSendOrders unregisters its consumer.
      if (channel == null) {
        InvalidSocketException ex =
            new InvalidSocketException(order.getMessageID(), order.getConsumerID(),
            order.getDeliveryMode(), order.getIsQueueSendNotification(),
            order.getReceiverClientAddress(),
            getName() + ": No valid notification channel");
        throw ex;
      }
      channel.addNotification(order);
      if (JmsService.getVerboseSendingQueues()) {
        log("channel [" + order.getServerChannel() +
            "].addNotification: messageID <" + order.getMessageID() +
            ">, consumerID <" + order.getConsumerID() + ">");
      }
      // Never overflows: the caller pushes as soon as myPreparedOrders reaches myPushSize, the
      // array length.
      myListPreparedOrders[myPreparedOrders] = order;
      myPreparedOrders++;
      // The list now owns the order, so the finally block must not free it.
      order = null;
    }
    finally {
      if (order != null) {
        FreeLists.freeSendNotification(order);
      }
    }
    return true;
  }

  /**
   * push all prepared send orders of myListPreparedOrders to mySendingQueue
   * and count the number for the next order selection
   */
  private void pushSendOrders() throws InterruptedException, SQLException {

    if (myPreparedOrders <= 0) { return; }

    // set all inprocess msg's to delivered
    myConnection.commit();

    // the push of sendnotifications to the sending queue
    mySendingQueue.addSendNotifications(myListPreparedOrders, myPreparedOrders);
    // The commit just before makes the in-process marks permanent before SocketWriter can see the
    // orders; waitForSpace then blocks until the sending counter has room.
    myCountOrdersSent += myPreparedOrders;
    mySendingCounter.waitForSpace(myPreparedOrders);
    myPreparedOrders = 0;
  }

  /**
   * select the send orders, prepare notification channels and push the orders
   * into output queue
   */
  private void selectAndPushSendOrders()
    throws InterruptedException, JMSException, SQLException {

    // By deactivated client, no msg is to send
    if (ConsumerList.getNumberOfActiveConsumers() <= 0) { return; }

    ResultSet result = null;
    // The first pass fetches at most the cache length, a second pass uses Integer.MAX_VALUE.
    int fetchSize = myResultCache.length;
    try {
      boolean anyOrderPrepared = false;

      // A second pass runs only after 500 ms if orders were fetched, none could be prepared and no
      // consumer was ignored.
      for (int i = 0; i < 2; i++) {

        // Ignored consumers are tracked per pass.
        myIgnoreClientMap.clear();

        myPreparedOrders     = 0;
        myCheckedResultCacheEntries = 0;

        // select the next send orders while holding the send order sync lock
        synchronized(ConsumerList.getSendOrderSync()) {
          result =
            SendOrderTable.selectOrdersForReceive(myConnection, myDeliveryMode, fetchSize);
          myResultCacheEntries = SendOrderTable.fetchNextOrdersForReceive(result,
                                   myDeliveryMode, myResultCache);
          // Commits under the sync lock, before any order is prepared.
          myConnection.commit();
        }

        if (myResultCacheEntries <= 0) {
          break;
        }


        while (prepareNextOrder()) {
          anyOrderPrepared = true;
          if (myPreparedOrders >= myPushSize) {
            pushSendOrders();
          }
        }
        if (myPreparedOrders > 0) {
          pushSendOrders();
        }
        if (anyOrderPrepared) {
          break;
        }
        try { Thread.sleep(500L); } catch (InterruptedException ex) {}
        if (myIgnoreClientMap.size() > 0) {
          break;
        }
        // The result set of the first pass is closed before the reselect; the finally block closes
        // the last one.
        fetchSize = Integer.MAX_VALUE;
        result.close();
        result = null;
      }

      // A full cache or ignored consumers suggest more pending orders, so the next doWork polls
      // without waiting.
      if ((myResultCacheEntries == myResultCache.length) ||
           (myIgnoreClientMap.size() > 0) ) {
        myDoWaitBeforePolling[myDeliveryMode] = false;
      }
      myIgnoreClientMap.clear();

      if (JmsService.getVerboseSendOrderStat()) {
        log("myResultCacheEntries: " + myResultCacheEntries +
            "; myResultCache.length: " + myResultCache.length +
            "; fetchSize: " + fetchSize);
      }
    }
    catch(InvalidSocketException ex) {
      // Undoes the uncommitted in-process marks of orders not yet pushed.
      myConnection.rollback();
      clearSendList();

      // The consumer of the order without a channel is unregistered.
      ConsumerList.unregisterAndCommit(
        myConnection,
        mySendingQueue,
        ex.getConsumerID(),
        ex.getReceiverClientAddress(),
        false);
      logException(ex);
    }
    catch(JMSException ex) {
      myConnection.rollback();
      clearSendList();
      logException(ex);
    }
    catch(SQLException ex) {
      myConnection.rollback();
      clearSendList();
      logException(ex);
    }
    finally {
      if (result != null) {
        result.close();
        result = null;
      }
    }
  }

  /**
   * waits myPollingWaitTimeout ms or until a notify that a new message was inserted
   */
  private void waitBeforePolling() throws InterruptedException {

    synchronized(myPollingWait[myDeliveryMode])  {
      // Waits only if no notify cleared the flag since the last poll; setting it afterwards makes
      // the next cycle wait again.
      if (myDoWaitBeforePolling[myDeliveryMode]) {
        waitSemaphore(myPollingWait[myDeliveryMode], myPollingWaitTimeout, POLLING);
      }
      myDoWaitBeforePolling[myDeliveryMode] = true;
    }
  }
}
