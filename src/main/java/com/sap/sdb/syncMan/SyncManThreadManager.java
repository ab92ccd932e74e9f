/*
 * Keeps one process-wide registry of worker threads and coordinates their shutdown and error
 * reporting. createInstance must run before workers start, because addThread refuses when no
 * instance exists or a stop has begun. The first exception given to abortAllThreads is kept as the
 * fatal error and starts a stop without waiting. stopAllThreads stops the threads and then polls
 * until every registered thread reports it has stopped. An optional daemon monitor prints each
 * thread's state at a fixed interval, and destroyInstance detaches the instance so a later
 * createInstance builds a fresh one.
 */
package com.sap.sdb.syncMan;

import com.sap.sdb.syncMan.util.DebugOutput;

import java.util.Iterator;
import java.util.LinkedList;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class SyncManThreadManager
    {
    /**
     * Sleeps for the interval, then prints all thread states, and repeats until stopThreads
     * interrupts it.
     */
    private class ThreadMonitoring extends Thread
        {
        private SyncManThreadManager m_threadManager;
        private long m_sleepMSec;

        ThreadMonitoring (SyncManThreadManager threadManager,
                          int displayIntervalSec)
            {
            m_threadManager = threadManager;
            setDisplayInterval (displayIntervalSec);
            }


        public void run()
            {
            try
                {
                while (true)
                    {
                    sleep (m_sleepMSec);
                    m_threadManager.showState();
                    }
                }

            catch (InterruptedException iex)
                {
                // nothing to do 
                }
            }


        void setDisplayInterval (int displayIntervalSec)
            {
            // A value below 1 falls back to DEFAULT_DISPLAY_INTERVAL, so 0 gives 10000 ms and 3
            // gives 3000 ms. A change made during a sleep takes effect from the next sleep.
            if (displayIntervalSec < 1)
                m_sleepMSec = DEFAULT_DISPLAY_INTERVAL * 1000;

            else
                m_sleepMSec = displayIntervalSec * 1000;
            }
        }


    /**
     * Set by the first stopThreads call and never cleared. Afterwards addThread and runNewMonitor
     * refuse, so a stopped instance cannot be reused.
     */
    private boolean m_stopCalled;
    /**
     * Holds the threads that registered through addThread. Entries are never removed, and every
     * access happens while synchronized on the instance.
     */
    private LinkedList m_threadList = new LinkedList();
    private Exception m_fatalError;

    private ThreadMonitoring m_threadMonitoring = null;

    private static SyncManThreadManager s_manager = null;

    private static int DEFAULT_DISPLAY_INTERVAL = 10;

    /**
     * With these values stopThreads(true) checks at most 30 times and sleeps 5000 ms between
     * checks, so it waits up to about 150 seconds.
     */
    private static int LOOP_WAIT_FOR_STOP_THREADS = 30;
    private static long SLEEP_WAIT_FOR_STOP_THREADS = 5000;


    private SyncManThreadManager()
        {
        m_fatalError = null;
        m_stopCalled = false;
        s_manager = this;
        }


    public static void abortAllThreads (Exception ex)
        {
        // s_manager is read once into a local so a concurrent destroyInstance cannot null it
        // between the check and its use. The other static accessors do the same.
        SyncManThreadManager mgr = s_manager;

        if (mgr == null)
            return;

        synchronized (mgr)
            {
            // Only the first error is kept, and only that call starts the stop; later errors are
            // dropped.
            if (mgr.m_fatalError != null)
                return;

            mgr.m_fatalError = ex;
            }

        // Stops without waiting. The shown caller, SyncManThread.run, is itself registered and
        // still marked running at this point, so a wait would keep finding it running.
        mgr.stopThreads (false);        
        }


    static boolean addThread ()
        {
        SyncManThreadManager mgr = s_manager;

        if (mgr == null)
            return false;

        synchronized (mgr)
            {
            if (mgr.m_stopCalled)
                return false;

            else
                {
                // Registers the calling thread. showState and stopThreads cast entries to
                // SyncManThread, so only such threads may call this.
                mgr.m_threadList.addLast (Thread.currentThread());
                return true;
                }
            }
        }


    public static synchronized void createInstance()
        {
        if (s_manager == null)
            s_manager = new SyncManThreadManager();
        }


    public static void destroyInstance()
        {
        SyncManThreadManager mgr = s_manager;
        // The static reference is cleared before stopping, so new registrations fail and a
        // following createInstance builds a new manager. Threads are stopped without waiting.
        s_manager = null;

        if (mgr != null)
            mgr.stopThreads (false);
        }


    public static Exception getFatalError ()
        {
        SyncManThreadManager mgr = s_manager;

        if (mgr == null)
            return null;

        synchronized (mgr)
            {
            return mgr.m_fatalError; 
            }
        }

    /**
     * Returns the same recorded fatal error as getFatalError.
     */
    public static Exception getException ()
        {
        SyncManThreadManager mgr = s_manager;

        if (mgr == null)
            return null;

        synchronized (mgr)
            {
            return mgr.m_fatalError; 
            }
        }

    public static boolean isErrorOccurred ()
        {
        SyncManThreadManager mgr = s_manager;

        if (mgr == null)
            return false;

        synchronized (mgr)
            {
            return (mgr.m_fatalError != null);
            }
        }


    public static boolean networkFailover()
        {
        SyncManThreadManager mgr = s_manager;
        
        if (mgr == null)
            return false;

        synchronized (mgr)
          {
            // True only when a fatal error was recorded and it is a JMSException or
            // NamingException. SyncService uses this to decide whether to run another pass.
            return ((mgr.m_fatalError != null) && 
              (mgr.m_fatalError instanceof JMSException || mgr.m_fatalError instanceof NamingException));
          }
      }



    private synchronized void runNewMonitor (int displayIntervalSec)
        {
        if (m_stopCalled)
            return;

        // A second call only changes the running monitor's interval instead of starting another
        // monitor. After a stop, the call does nothing.
        if (m_threadMonitoring != null)
            m_threadMonitoring.setDisplayInterval (displayIntervalSec);

        else
            {
            m_threadMonitoring = new ThreadMonitoring (this,
                                                       displayIntervalSec);
            // A daemon monitor does not keep the JVM alive.
            m_threadMonitoring.setDaemon (true);
            m_threadMonitoring.start();
            }
        }


    /**
     * Holds the instance lock while printing, so registrations wait until the listing is done.
     */
    private synchronized void showState()
        {
        DebugOutput.println();
        DebugOutput.println ("---------- " +
                             m_threadList.size() +
                             " threads ----------");

        Iterator iter = m_threadList.iterator();
        SyncManThread currThread;
        while (iter.hasNext())
            {
            currThread = (SyncManThread)iter.next();
            currThread.printState();
            }
        }




    static void startMonitoring (int displayIntervalSec)
        {
        SyncManThreadManager mgr = s_manager;

        if (mgr != null)
            mgr.runNewMonitor (displayIntervalSec);
        }




    public static void stopAllThreads ()
        {
        SyncManThreadManager mgr = s_manager;

        if (mgr == null)
            return;

        mgr.stopThreads (true);
        }




    /**
     * Only the first call interrupts the monitor and asks the threads to stop. Any call with
     * doWait true then polls, so stopAllThreads after an abort still waits for the threads.
     */
    private void stopThreads (boolean doWait)
        {
        synchronized (this)
            {
            if (m_stopCalled == false)
                {
                m_stopCalled = true;

                if (DebugOutput.isVerbose())
                    {
                    DebugOutput.println();
                    DebugOutput.println ("---------- stopping all threads ----------");
                    }

                if (m_threadMonitoring != null)
                    {
                    m_threadMonitoring.interrupt();
                    m_threadMonitoring = null;
                    }

                Iterator iter = m_threadList.iterator();
                SyncManThread currThread;
                while (iter.hasNext())
                    {
                    currThread = (SyncManThread)iter.next();
                    currThread.pleaseStop();
                    }
                }
            }

        if (doWait == false)
            return;

        for (int i = 0; i < LOOP_WAIT_FOR_STOP_THREADS; i++)
            {
            boolean runningFound = false;

            synchronized (this)
                {
                Iterator iter = m_threadList.iterator();
                SyncManThread currThread;
                // Stops scanning at the first thread that has not stopped, and the full scan is
                // repeated after the sleep.
                while (runningFound == false &&
                       iter.hasNext())
                    {
                    currThread = (SyncManThread)iter.next();
                    if (currThread.hasStopped() == false)
                        runningFound = true;
                    }
                }

            // Returns as soon as no registered thread is running. After 30 rounds it returns even
            // if some thread is still running.
            if (runningFound == false)
                return;

            try
                {
                // An interrupt only cuts this round short, and polling continues.
                Thread.sleep (SLEEP_WAIT_FOR_STOP_THREADS);
                }

            catch (InterruptedException iex)
                {
                // nothing to do 
                }
            }
        }
    }
