/*
 * Pools reusable OK, message and send notifications in one shared instance, so callers can recycle
 * objects instead of allocating new ones. createInstance must run before any get or free call,
 * since each of them reaches the lists through getInstance, which throws IllegalStateException
 * while no instance exists; after destroyInstance those calls fail again until the instance is
 * recreated. Each pool is an ArrayList used as a stack: a get call removes the last element while
 * holding that list's lock and allocates a new object only when the list is empty, and a free call
 * pushes the object back under the same lock.
 */
package com.sap.sdb.msgServer.agents;

import com.sap.sdb.msgServer.client.MessageImpl;
import com.sap.sdb.msgServer.util.MessageNotification;
import com.sap.sdb.msgServer.util.OkNotification;
import com.sap.sdb.msgServer.util.SendNotification;

import java.util.ArrayList;

/**
 * class with static methods and attributes for used freelists 
 */
public class FreeLists {

  /**
   * No upper bound is enforced; 100 is only the starting capacity, so every freed OK notification
   * is kept.
   */
  private  ArrayList myOKNotFreelist = 
    new ArrayList(100);

  private  ArrayList myMessageNotFreelist = 
    new ArrayList(100);

  private int myMaxSendNotifications;

  /**
   * Bounded by myMaxSendNotifications, which freeSendNotification checks before adding.
   */
  private  ArrayList mySendNotificationFreelist;
  
  private static FreeLists sFreeLists = null;

  private FreeLists(int maxSendNotifications) {
    myMaxSendNotifications = maxSendNotifications;
    mySendNotificationFreelist = new ArrayList(maxSendNotifications);
  }

  /**
   * A second call throws instead of replacing the existing pools.
   */
  public static synchronized void createInstance(int maxSendNotifications) {
    if (sFreeLists != null) {
      throw new IllegalStateException("FreeLists singleton already created.");

    }
    sFreeLists = new FreeLists(maxSendNotifications);
  }

  private static FreeLists getInstance() {
    if (sFreeLists == null) {
      throw new IllegalStateException("FreeLists singleton not created.");
    }
    return sFreeLists;
  }

  public static synchronized void destroyInstance() {
    if (sFreeLists == null) {
      throw new IllegalStateException("FreeLists singleton not created.");
    }
    sFreeLists = null;
  }

  public static OkNotification getOkNotification() {
    OkNotification notification = null;

    ArrayList okNotificationFreeList =  getInstance().myOKNotFreelist;
    synchronized (okNotificationFreeList) {
      int listSize = okNotificationFreeList.size();
      if (listSize > 0) {
        notification =
          (OkNotification) okNotificationFreeList.remove(listSize - 1);
      }
    }
    // A pooled OkNotification is handed out as it was freed, without any reset.
    if (notification == null) {
      notification = new OkNotification();
    }

    return notification;
  }

  public static void freeOkNotification(OkNotification notification) {
  	if (notification == null) {
  		return;
  	}
  	
  	ArrayList okNotificationFreeList =  getInstance().myOKNotFreelist;
  	synchronized(okNotificationFreeList) {
  		okNotificationFreeList.add(notification);
  	}
  }

  public static MessageNotification getMessageNot(MessageImpl message) {
    // Both a reused and a newly built notification get type -1 and transaction ID -1; only the
    // message comes from the caller.
    int type = -1;
    long transactionID = -1;
    MessageNotification notification = null;

    ArrayList messageFreeList =  getInstance().myMessageNotFreelist;
    synchronized (messageFreeList) {
      int listSize = messageFreeList.size();
      if (listSize > 0) {
        notification =
          (MessageNotification) messageFreeList.remove(listSize - 1);
      }
    }
    if (notification != null) {
      notification.setType(type);
      notification.setTransactionID(transactionID);
      notification.setMessage(message);
    } else {
      notification = new MessageNotification(type, message, transactionID);
    }

    return notification;
  }

  public static void freeMessageNot(MessageNotification notification) {
  	if (notification == null) {
  		return;
  	}
  	
  	ArrayList messageFreeList =  getInstance().myMessageNotFreelist;
  	synchronized(messageFreeList) {
  		messageFreeList.add(notification);
  	}
  }

  public static SendNotification
    getSendNotification(
      long messageID, long consumerID, long destination,
      int modeDelivery, int priority, long transSequence,
      long msgSequence, boolean wasAlreadyDelivered,
      boolean isQueueSendNotification) {

    SendNotification notification = null;

    ArrayList sendFreeList =  getInstance().mySendNotificationFreelist;
    synchronized (sendFreeList) {
      int listSize = sendFreeList.size();
      if (listSize > 0) {
        notification =
          (SendNotification) sendFreeList.remove(listSize - 1);
      }
    }
    // init overwrites every field from the arguments, so a reused object carries nothing from its
    // earlier send.
    if (notification != null) {
      notification.init(
        messageID, consumerID, destination, modeDelivery, priority,
      transSequence, msgSequence, wasAlreadyDelivered, isQueueSendNotification);
    }
    else {
      notification = new SendNotification(
          messageID, consumerID, destination, modeDelivery, priority,
      transSequence, msgSequence, wasAlreadyDelivered, isQueueSendNotification);
    }

    return notification;
  }

  public static void freeSendNotification(SendNotification notification) {
    
  	if (notification == null) {
  		return;
  	}
  	// Cleared before the capacity check, so even a notification that is not pooled is emptied.
  	notification.clear();
  	
    FreeLists instance =  getInstance();
  	ArrayList sendFreeList =  instance.mySendNotificationFreelist;
  	synchronized (sendFreeList) {
  		// Example: with a maximum of 2 and two notifications already pooled, a third freed one is
  		// not added and is left for garbage collection.
  		if (sendFreeList.size() < instance.myMaxSendNotifications) {
  			sendFreeList.add(notification);
  		}
  	}
  }
}
