package com.sap.sdb.syncMan.consumption;

import com.sap.sdb.syncMan.message.RowReceiveMessage;
import com.sap.sdb.syncMan.util.SyncManQueue;

/**
 *  ConsumptionQueue - queue to receive consumption messages
 *
 */
public class ConsumptionQueue extends SyncManQueue
{
  /**
   *  constructor
   */
  public ConsumptionQueue()
  {}

  /**
   * The listener passes an id of the form unitID.(unitName), e.g. "5.(orders)".
   */
  public ConsumptionQueue(String id)
  {
    super(id);
  }

  /**
   *  push - add consumption message to queue
   *
   *  @param   msg consumption message to add
   */
  public void push(RowReceiveMessage msg)
  {
    super.pushInternal(msg);
  }

  /**
   *  pop - get next consumption message from queue
   *
   *  @return  next consumption message
   *  @exception InterruptedException if interrupted while waiting
   */
  public RowReceiveMessage pop() throws InterruptedException
  {
    // The cast holds because push accepts only RowReceiveMessage.
    return (RowReceiveMessage)super.popInternal();
  }

  /**
   *  pop - get next consumption message from queue
   *
   *  @param timeout timeout for waiting
   *  @return  next consumption message
   *  @exception Exception if waiting fails
   */
  public RowReceiveMessage pop(long timeout) throws Exception
  {
    return (RowReceiveMessage)super.popInternal(timeout);
  }
}
