package com.sap.sdb.msgServer.agents;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.service.JmsService;
import com.sap.sdb.msgServer.service.ServiceException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Base class for JmsSession threads, JmsService threads, etc..
 * This class handles the termination (interruption and eventual cleanup) of JMS threads.
 **/
public abstract class JmsThread extends Thread {
	
	private static int mThreadCount = 0;
	private JmsService mService;
	private volatile boolean    mStopFlag = false;
	private long	   mWaitCount = 0;
	private String	   mAction = null;
	private String	   mSQLAction = "";
	private long	   mNotificationCount = 0;
	static final String LINE_SEP = System.getProperty("line.separator");


	public JmsThread(JmsService service, String name) throws ServiceException {
		// The suffix comes from one counter shared by all JmsThread subclasses, so names stay
		// distinct. If the counter is at 3, the name "MessageBuilder" becomes "MessageBuilder-3".
		super(service.getThreadGroup(), name + "-" + (mThreadCount++));
        if (service == null)
            throw new ServiceException("???","JmsThread constructor failed due to null service parameter");
        if (name == null)
            throw new com.sap.sdb.msgServer.service.ServiceException(service, "JmsThread constructor failed due to null name parameter");
		mService = service;
	}
	
	/**
	 * Constructor without a service.
	 **/
	public JmsThread( String name)  {
		// A thread built this way returns null from getJmsService.
		super(name);
		mService = null;
	}
    
    /**
     *  Constructor for temporary threads
     */
    public JmsThread( ThreadGroup group,String name)  {
        super(group,name);
        mService = null;
    }


    /**
     * Store temporary threads in a list for dynamic monitoring
     */
    private static java.util.HashMap s_temporaryThreadList = new java.util.HashMap();

	
    /**
     * Returns a list of temporary threads
    *
    * @return  array containing all active temporary threads
     */
    public static JmsThread[] getTemporaryThreads () {
        JmsThread[] list;
        // The array is filled under the lock, so later register or unregister calls do not change
        // a returned array.
        synchronized (s_temporaryThreadList) {
            list = new JmsThread[s_temporaryThreadList.size()];
            int i = 0;
            Iterator iter = s_temporaryThreadList.keySet().iterator();
            while (iter.hasNext()) {
                list[i] = (JmsThread)iter.next();
                i++;
            }
        }
        return list;
    }
    
    /**
     * Registers this temporary thread
     */
    public void registerThisThread() {
        synchronized (s_temporaryThreadList) {
            // The map serves as a set. Registering twice keeps one entry.
            s_temporaryThreadList.put(this,null);
        }
    }
    
    /**
     * Unregisters this temporary thread
     */
    public void unregisterThisThread() {
        synchronized (s_temporaryThreadList) {
            s_temporaryThreadList.remove(this);
        }
    }
	
	/**
	 * Writes a message into the log, prefixing the message with the name of the thread.
	 */
	public void log(String message)
	{
        Server.log(getName()+": "+message);
	}
    
    
    /**
     * Logs an exception
     */
    public void logException(Exception ex)
    {
        JmsService.logException(ex); 
    }


	
	public JmsService getJmsService()
	{
		return(mService);
	}
	
	
	public void run()
	{
		log("Starting thread <" + getName()+">.");
		// Every exception from doWork is logged and the loop goes on, so one failing pass never
		// ends the thread. Only pleaseStop ends it, and finishWork then runs once.
		while (!mStopFlag)
		{
			try
			{
				doWork();
			}
			catch (InterruptedException ex)
			{
				// This is the usual way out after pleaseStop; the loop then re-checks the stop
				// flag.
				log("Thread interrupted");
			}
			catch (java.sql.SQLException ex)
			{
				// these database error codes cause an emergency shutdown of the server
				if ((ex.getErrorCode() == -1) ||
					(ex.getErrorCode() == -813) ||
					(ex.getErrorCode() == -709) ||
					(ex.getErrorCode() == -708) ||
					(ex.getErrorCode() == -807)) {
					log("Emergency shutdown: due to database problem: " + ex.getMessage());
                    logException(ex);
					// These codes shut the whole server down, but this loop still runs until it is
					// stopped.
					mService.getServer().shutdown();
				}
				else
				{
					log("Unexpected database error in " + this.getName() + ": " + ex.getMessage());
                    logException(ex);
				}
			}
            catch (ReceivingException ex) // thrown by doWork in receiving (JmsSession)  
            {
                // Receiving errors are only logged in verbose send/receive mode; otherwise they
                // are dropped.
                if( JmsService.getVerboseSendReceive() ) {
                    log("Receiving error: "+ ex.getMessage());
                    logException(ex);
                }
            }            
			catch (Exception ex)
			{
                ex.printStackTrace ();
				log("Unexpected exception in JMS Thread: " + ex.getMessage());
                logException(ex);
				Thread.yield();	// prevent busy loops
			}
			catch (Error er)
			{
				log("Unexpected error: " + er);
				Thread.yield();	// prevent busy loops
			}
		}
		log("Stopping thread <" + getName()+">.");
		try
		{
			finishWork();
		}
		catch (Exception ex)
		{
            ex.printStackTrace ();
			log("Unexpected exception when finishing JMS Thread: " + ex.getMessage());
		}
	}
	
	
    
	/**
	 * Indicate us to stop processing.
	 **/
	public void pleaseStop()
	{
		// The flag is set before the interrupt. When the interrupted doWork returns to the loop,
		// the loop check already sees the stop request.
		mStopFlag = true;
		interrupt();
	}
	
	
	public void doWork() throws Exception
	{
	}
	
	
	public void finishWork() throws Exception
	{
	}
	
	
	/**
	 * Returns the current action of this thread, followed by the current SQL action.
	 **/
	public String getAction()
	{
		// mSQLAction is either empty or begins with "; ". With no action and
		// setSQLAction("insert"), this returns "running; insert".
		if (mAction == null)
			return("running" + mSQLAction);
		return(mAction + mSQLAction);
	}

	public long getWaitCount()
	{
		return(mWaitCount);
	}
	
	public long getNotificationCount()
	{
		return(mNotificationCount);
	}
	
	/**
	 * Increases the Notification Counter
	 */
	void increaseNotificationCount()
	{
		// The counter wraps to 0 instead of overflowing to Long.MIN_VALUE.
		if (mNotificationCount < Long.MAX_VALUE)
			mNotificationCount += 1;
		else
			mNotificationCount = 0;
	}
	
    /**
     * Sleeps the given number of seconds, recording the sleep as the current action.
     */
	public void performSleep(long seconds) throws InterruptedException
	{
		mAction = "sleeping " + seconds + " seconds";
		if (JmsService.getVerboseWait())
			writeSemaphoreMsg(mAction);
		try
		{
		Thread.sleep (seconds * 1000L);
		}
		finally
		{
			// The action is cleared even when the sleep is interrupted, so a stopped thread does
			// not keep reporting "sleeping".
			mAction = null;
			if (JmsService.getVerboseWait())
				writeSemaphoreMsg("continue");
		}
	}
	
	
	/**
	 * Performs a wait on a semaphor, using the jms semaphore if the current thread is a jms thread.
	 * Observe that it is not possible to renew the timout for jms threads (since they use synchronize).
	 * 
	 * @param obj The object resembling the semaphore.
	 * @param timeout The maximal time to wait; 0 = indefinitely.
	 * @param objName The name of the semaphore, used for logging.
	 * @throws InterruptedException
	 **/
	public static void performWait(Object obj, long timeout, String objName) throws InterruptedException
	{
        Thread ownThread = Thread.currentThread ();
        
		// Only JmsThreads record the wait as their action and count it. The caller must hold obj's
		// monitor either way, or Object.wait throws IllegalMonitorStateException.
		if (ownThread instanceof JmsThread)
		{
			((JmsThread)ownThread).waitSemaphore(obj, timeout, objName);	
		}
		else
		{
			obj.wait (timeout);
		}
	}
    
    /**
     * Resets the action for logging
     */
    public void resetAction( ) {
        mAction = null;
    }
    
    /**
    * Resets the sql action for logging
    */
    public void resetSQLAction( ) {
        mSQLAction = "";
    }
    
    /**
     * Sets the action for logging
     */
    public static JmsThread setAction( String action ) {
        // This acts on the calling thread, not on a given instance, and returns null when the
        // caller is not a JmsThread.
        Thread ownThread = Thread.currentThread ();
        if (ownThread instanceof JmsThread) {
            JmsThread ownJmsThread = (JmsThread)ownThread; 
            ownJmsThread.mAction = action; 
            return ownJmsThread;
        }
        return null;
    }
    
    /**
     * Sets the action for logging
     */
    public void setOwnAction( String action ) {
        mAction = action; 
    }
    
    /**
     * Sets the sql action for logging
     */
    public static void setSQLAction( String action ) {
        Thread ownThread = Thread.currentThread ();
        if (ownThread instanceof JmsThread) {
             ((JmsThread)ownThread).mSQLAction ="; " + action; 
        }
    }
    
    
	
	/**
	 * Waits on the given object, recording the wait as the current action and counting it.
	 * 
	 * @param obj The object to wait on.
	 * @param timeout The maximal time to wait; 0 = indefinitely.
	 * @param objName The name of the object, used for logging.
	 * @throws InterruptedException
	 */
	public void waitSemaphore(Object obj, long timeout, String objName) throws InterruptedException
	{
        if (JmsService.getVerboseWait())
			writeSemaphoreMsg("waiting for " + objName);
		
        mAction = "waiting for " + objName;
		// The wait counter wraps to 0 at Long.MAX_VALUE, like the notification counter.
		if (mWaitCount < Long.MAX_VALUE)
			mWaitCount += 1;
		else
			mWaitCount = 0;
		
		try
		{
			// A timeout of 0 waits until notified or interrupted.
			obj.wait (timeout);
		}
		finally
		{
			// The action is cleared in every exit path, including an interrupt.
			mAction = null;
			if (JmsService.getVerboseWait())
				writeSemaphoreMsg("continue " + objName);
		}
	}
	
    
    /**
     * Helper method to log messages
     * @param msg
     */

    private void writeSemaphoreMsg(String msg)
    {
        // The "~~~" prefix marks wait and sleep trace lines in the server log.
        Server.log ("~~~" + getName() + " " + msg);
    }
	
}
