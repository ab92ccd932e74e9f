package com.sap.sdb.msgServer.util;

import com.sap.sdb.msgServer.agents.JmsThread;

/**
 * Blocking notification queue; subclasses supply the storage, and this class supplies waiting,
 * waking and ID generation.
 */
public abstract class NotificationQueue {
	
	/**
	 * Clears the sign bit so the hex ID is never the 16-digit form of a negative long.
	 */
	private static final long invSignbit = 0x7fffffffffffffffL;
    private static long mLastTimestamp = 0L;
    private static long mSubTimestamp = 0L;
	
	private String myID = null;
	private boolean mDeactivated = false;
	
	public NotificationQueue()
	{
		//create an ID
        synchronized (NotificationQueue.class)
        {
          final long timestamp = System.currentTimeMillis();
          if (timestamp == mLastTimestamp)
          {
            ++mSubTimestamp;
          }
          else
          {
            mSubTimestamp = 0L;
          }

          mLastTimestamp = timestamp;

          // The low 24 bits hold the per-millisecond counter, e.g. timestamp 0x3E8 with counter 2
          // gives "3e8000002".
          myID = Long.toHexString((timestamp << 24 & invSignbit) | mSubTimestamp);
        } 
	}
	
	public NotificationQueue(final String id)
	{
		myID = id;
	}
	
	/**
	 * return the ID of this queue<br>
	 * this is either a unique ID created in the constructor or the ID given to it
	 * @return the ID of this queue
	 */
	public String getID() 
	{	
		return myID;
	}
	
	/**
	 * set a new ID for this queue
	 * @param ID the new ID
	 */
	public void setID(final String ID)
	{
		myID = ID;
	}
	
	/**
	 * pop returns the first Notification in this Queue<br>
	 * in case there is currently no Notification in queue it waits (or blocks) until there is the first one<br>
	 * in this case it is mandatory to call this method in an extra thread<br><br>
	 * This is an internal method and should only be called by one thread at a time
	 * @return the first Notification of this queue
	 * @throws InterruptedException in case the call was interrupted for any reason
	 */
	public synchronized Notification pop() throws InterruptedException
	{
		// A loop, not an if: after a wakeup the queue may still be empty (spurious wakeup or
		// another taker).
		while (getQueueSize() == 0)
		{
			JmsThread.performWait(this, 0, "Notification");
		}
		
		return removeFirstNotification();
	}
    
    /** 
     * pop returns the first Notification in this Queue<br>
     * in case there is currently no Notification in queue it waits (or blocks) until there is the first one<br>
     * in this case it is mandatory to call this method in an extra thread<br>
     * <br>
     * The wait call works with a maximum wait time if the value is 0 no timeout will happen<br>
     * if the time passes without a Notification arrive the method will return a timeout Notification, otherwise there will be<br>
     * returned the incoming Notification.<br>
     * <br>
     * This is an internal method and should only be called by a single thread
     * @param timeout maximum waiting time in milliseconds
     * @return the newly arrived Notification or a timeout Notification
     * @throws InterruptedException
     */
    public synchronized Notification pop(long timeout) throws InterruptedException
    {
        // A zero timeout means waiting with no limit.
        if (timeout == 0)
            return pop();
        
        Notification notification = null;
        long waitTime = 0;
        final long startTime = System.currentTimeMillis();
        long currentTime = startTime;
        
        while ((getQueueSize() == 0) && (currentTime - startTime) < timeout)
        {
            // Waits only for the time left, e.g. timeout 500 and a wakeup at 200 ms gives a second
            // wait of 300 ms.
            waitTime = timeout - (currentTime - startTime);
            JmsThread.performWait(this, waitTime, "Notification (" + timeout + ")");
            // this earliest next check on currentTime must be AFTER wait call!
            currentTime = System.currentTimeMillis();
        }
        
        // On expiry a TimeOutNotification is returned instead of null, so callers always receive a
        // notification.
        if (getQueueSize() == 0)
            notification = new TimeOutNotification("Timeout expired in Queue <" + myID + ">");
        else
            notification = removeFirstNotification();   
        
        return notification;
    }
	
	/**
	 * push this Notification into Queue<br>
	 * in case there are threads which have pop()'ped the queue while it was empty<br>
	 * one of them is now able to proceed
	 * @param notification the Notification to add
	 */
	public synchronized void push(final Notification notification)
	{
		appendNotification(notification);
		// Wakes a single waiter, which matches the one-consumer rule for pop.
		notify();
	}

    /**
     * pushing the Notification back to the first position 
     * @param notification the Notification to add
     */
    public synchronized void pushBack(final Notification notification)
    {
        appendNotificationBack(notification);
        notify();
    }

	/**
	 * tests if queue is empty
	 * @return true in case queue is empty
	 */
	public synchronized boolean isEmpty() 
	{	
		return (getQueueSize() == 0);
	}

    /**
     * is the queue deactivated
     * @return true if deactivated
     */
    public boolean isDeactivated()
    {
        return mDeactivated;
    }
    
    /**
     * set the deactivated info....
     * @param deactivated the deactivation info for the queue
     */
    public void setIsDeactivated(final boolean deactivated)
    {
        mDeactivated = deactivated;
    }
	
    protected abstract void appendNotification(Notification notification);
    
    protected abstract void appendNotificationBack(Notification notification);
    
	protected abstract Notification removeFirstNotification();
	
	public abstract int getQueueSize();
	
	public abstract void clear();


}
