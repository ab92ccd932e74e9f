package com.sap.sdb.syncMan.message;

import java.util.LinkedList;

/**
 * A pool of RowSendMessages, so that capture does not create one per row.
 */
public class MessageFreeList
{
  private static final LinkedList s_free = new LinkedList();

  private MessageFreeList() {}

  public static RowSendMessage getRowSendMessage()
  {
    synchronized (s_free)
    {
      if (!s_free.isEmpty()) return (RowSendMessage) s_free.removeFirst();
    }
    return new RowSendMessage();
  }

  public static void freeRowSendMessage(RowSendMessage msg)
  {
    msg.resetSendMessage();
    synchronized (s_free)
    {
      s_free.addLast(msg);
    }
  }
}
