package com.sap.sdb.msgServer.util;

import java.util.LinkedList;

/**
 * A FIFO of notifications backed by a LinkedList. This class adds no synchronization of its own.
 */
public class ListNotificationQueue extends NotificationQueue
{
  private LinkedList myNotficationList;

  public ListNotificationQueue()
  {
    myNotficationList = new LinkedList();
  }
  
  public ListNotificationQueue ( String aQueueName )
  {
    super(aQueueName);
    myNotficationList = new LinkedList();
  }    

  public int getQueueSize()
  {
    return myNotficationList.size();
  }

  public void clear ()
  {
    myNotficationList.clear();
  }  

  protected void appendNotification ( Notification aNotification )
  {
    // TO DO check if some thread is currently sync_receiving and
    // if the current notification is one of proper type.
    // In this case we can avoid this appendNotification(...)
    myNotficationList.addLast(aNotification);
  }

  /**
   * Puts the notification at the head, so it is the next one returned by removeFirstNotification.
   */
  protected void appendNotificationBack ( Notification aNotification )
  {
    myNotficationList.addFirst(aNotification);
  }

  /**
   * On an empty queue LinkedList throws NoSuchElementException. Callers must check getQueueSize
   * first.
   */
  protected Notification removeFirstNotification () 
  {
    return (Notification)myNotficationList.removeFirst();
  }
}
