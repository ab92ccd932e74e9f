package com.sap.sdb.msgServer.util;

import com.sap.sdb.msgServer.agents.JmsThread;

import java.io.IOException;
import java.util.LinkedList;

import javax.jms.JMSException;

/**
 * Per-client channel that delivers message notifications strictly in the order they were added;
 * all list access and counter updates happen under the myChronologicalList lock.
 */
public class NotificationChannel {
  
  private SendStream myStream;
  private StreamString myClientID;
  private LinkedList myChronologicalList; // pending SendNotifications in chronological order
  private int myCountSendWithoutQueue;
   // counts how often the next notification was sent directly
   // from myChronologicalList instead of going through mySendingQueue
  private SendingNotificationQueue mySendingQueue;
   // queue for notifications that are ready to send
  private SendingNotificationCounter mySendingCounter;
   // counter of pending notifications, updated on add and remove
  private String _user;
  private String _password;

  /**
   * Limit on consecutive direct sends from this channel before the next ready notification goes
   * through the shared sending queue instead.
   */
  private static final int MAX_SEND_WITHOUT_QUEUE = 10;

  public NotificationChannel(SendStream out,
                             StreamString clientID,
                             String user, String password,
                             SendingNotificationQueue sendingQueue,
                             SendingNotificationCounter sendingCounter) {
    myStream = out;
    myClientID = clientID;
    myCountSendWithoutQueue = 0;
    myChronologicalList = new LinkedList();
    mySendingQueue = sendingQueue;
    mySendingCounter = sendingCounter;
    _user = user;
    _password = password;
  }
  
  /**
   * The counter is raised under the same lock as the list, so it stays equal to the number of list
   * entries this channel holds.
   */
  public void addNotification(SendNotification notification) {
    synchronized (myChronologicalList) {
      myChronologicalList.addLast(notification);
      mySendingCounter.incr();
    }
  }

  public void close() throws IOException {
    myStream.close();
  }
  
  public void clear() {
    // drops all pending notifications and decrements the counter by their number
    synchronized (myChronologicalList) {
      // The counter drops by exactly the number of entries removed; an empty list leaves it
      // untouched.
      if (myChronologicalList.size() > 0) {
        mySendingCounter.decr(myChronologicalList.size());
        myChronologicalList.clear();
      }
    }
  }
  
  /**
   * Callers must hold the myChronologicalList lock; returns null on an empty list instead of
   * throwing.
   */
  private SendNotification getFirstNotification() {
    if (myChronologicalList.isEmpty() ) return null;
    return (SendNotification)myChronologicalList.getFirst();
  }
  
  private SendNotification removeDeliveredGetNext(SendNotification notification)
                                                 throws IOException {
    /* removes notification from myChronologicalList and
     * returns next messages that can be sent directly;
     * returns null if removed last or next one is not ready to send;
     * calls tryInsertFirstIntoSendQueue after counter reached
     * MAX_SEND_WITHOUT_QUEUE while the sending queue has messages,
     * thus leaving this channel;
     * throws IOException if the notification is not first of channel
     */
    synchronized (myChronologicalList) {
      // The head is removed and counted down only after the identity check, so on a mismatch or
      // an empty list it stays untouched and the exception follows.
      SendNotification first = getFirstNotification();
      if (notification != first) {
        throw new IOException(Thread.currentThread().getName() +
                              ": notification (id = " + notification.getMessageID() +
                              ") is not first (id = " +
                              (first == null ? "none" : String.valueOf(first.getMessageID())) +
                              ") of channel " + myClientID.toString() );
      }
      myChronologicalList.removeFirst();
      mySendingCounter.decr();
      // Nothing left to chain, so the run of direct sends ends here.
      if (myChronologicalList.isEmpty()) {
        myCountSendWithoutQueue = 0;
        return null;
      }
      // After 10 direct sends in a row, if the shared queue has other messages waiting, the next
      // ready notification is queued behind them and this sender stops chaining.
      if (myCountSendWithoutQueue >= MAX_SEND_WITHOUT_QUEUE &&
          mySendingQueue.getMessagesToSend() > 0) {
        tryInsertFirstIntoSendQueue();
        myCountSendWithoutQueue = 0;
        return null;
      }
      // Only the new head may be returned, because delivery order must follow the list; a head not
      // yet ready is enqueued later by setReadyToSend.
      SendNotification nextToSend = getFirstNotification();
      if (nextToSend.isReadyToSend()) {
        nextToSend.setIsSending();
        myCountSendWithoutQueue++;
        return nextToSend;
      }
      else {
        myCountSendWithoutQueue = 0;
        return null;
      }
    }
  }
  
  // does not call removeDelivered
  public void sendToClient(Notification notification) throws IOException {
    // setAction may return null, so resetAction is guarded below.
    JmsThread ownThread = JmsThread.setAction("sending notification to client");
    try {
      // Writes from several threads are serialised on the stream so that notifications do not
      // interleave on the wire.
      synchronized (myStream) {
        notification.sendToClient(myStream);
      }
    }
    finally {
      if (ownThread != null)
        ownThread.resetAction();
    }
  }
  
  public SendNotification sendToClientChronological(Notification notification)
                                                   throws IOException {
    /* checks whether myChronologicalList.isEmpty(), the notification
     * is a MessageNotification and consumersId and messageId of the notification
     * match the first thing on the list:
     *   if match is ok, sendToClient is called and if successful,
     *     removeDeliveredGetNext is called, which returns the next message
     *     notification, if there is any and it is ready to be sent,
     *     or null, if not ready to send or no more notifications on list;
     *     if the next message is returned, it is already marked as sending;
     *   if no match, IOException is thrown;
     *   if list is empty, IOException is thrown;
     * else (not a message notification):
     *   sendToClient is called, return null
     */
    if ( !(notification instanceof MessageNotification)) {
      // Non-message notifications bypass the ordering list and never change the counter.
      sendToClient(notification);
      return null;
    }
    SendNotification toSend = null;
    // Only the check runs under the list lock; the send below runs outside it, so slow I/O does
    // not block adding or dropping notifications.
    synchronized (myChronologicalList) {
      toSend = getFirstNotification();
      if (toSend == null) {
        throw new IOException(Thread.currentThread().getName() +
                              ": channel " + myClientID.toString() +
                              " is empty");
      }
      MessageNotification msgToSend = (MessageNotification)notification;
      // A message notification without a message skips the ID check and is treated as the head.
      if (msgToSend.getMessage() != null &&
          (toSend.getConsumerID() != msgToSend.getMessageConsumerInfo().getConsumerID() ||
           toSend.getMessageID() != msgToSend.getMessage().getMessageID() ) ) {
        throw new IOException(Thread.currentThread().getName() +
                              ": Notification (id = " +
                              msgToSend.getMessage().getMessageID() +
                              ") is not first (id = " +
                              toSend.getMessageID() + " of channel " +
                              myClientID.toString() );
      }
    }
    // The head is removed only after the send returns; if sending throws, it stays first in the
    // list.
    sendToClient(notification);
    return removeDeliveredGetNext(toSend);
  }

  public void setReadyToSend(SendNotification newCompletedNotification)
                            throws JMSException {
    synchronized (myChronologicalList) {
      // Marking and enqueueing share the list lock; if this notification is not the head, it is
      // picked up later by removeDeliveredGetNext once the entries before it are delivered.
      newCompletedNotification.setIsReadyToSend();
      tryInsertFirstIntoSendQueue();
    }
  }

  public void tryDropNotification(SendNotification notification) {
    synchronized (myChronologicalList) {
      // A notification already marked as sending must stay, because removeDeliveredGetNext expects
      // it at the head.
      if (notification.isSending() )
        return;
      if (myChronologicalList.remove(notification))
        mySendingCounter.decr();
    }
  }
  
  /**
   * Hands only the head to the shared queue, and only when it is ready, so the queue never sees
   * notifications out of order.
   */
  private void tryInsertFirstIntoSendQueue() {
    // called from within synchronized (myChronologicalList) block
    SendNotification first = getFirstNotification();
    if (first == null) return; // empty myChronologicalList
    if (first.isReadyToSend())
      mySendingQueue.addMessageToSend(first);
  }
  
  public String getPassword() {
    return this._password;
  }
  
  public String getUser() {
    return this._user;
  }

}
