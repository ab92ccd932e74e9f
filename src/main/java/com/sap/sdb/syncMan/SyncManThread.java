/*
 * Base class for daemon worker threads that call doWork over and over until asked to stop, while
 * keeping a short action text and a wait counter for status printing. run registers the thread
 * with SyncManThreadManager and loops over doWork. Any exception other than an interruption makes
 * the manager abort all threads. pleaseStop and setFinished set the stop flag that the loop checks
 * between doWork calls, and pleaseStop also interrupts so a sleep or wait inside doWork ends
 * early. performWait sends wait calls through waitSemaphore when the caller is such a thread, so
 * its action text and counter stay current.
 */
package com.sap.sdb.syncMan;

import com.sap.sdb.syncMan.util.DebugOutput;

import java.util.Date;

abstract public class SyncManThread extends Thread
    {
    private long m_waitCount;
    private boolean m_stopFlag = false;
    /**
     * Starts true and becomes false only after run registers successfully, so the manager's stop
     * polling counts an unregistered or finished thread as stopped.
     */
    private boolean m_stopped = true;
    private String m_actionMsg;
    private String m_customMsg;
    private boolean m_verboseWait;
    /**
     * Shared by all instances to give each thread a distinct name suffix: a thread named "capture"
     * becomes "capture-0" and the next one "capture-1".
     */
    private static int s_threadCount = 0;


    public SyncManThread (String name)
        {
        super (name + "-" + s_threadCount++);
        m_verboseWait = DebugOutput.isVerboseWait();
        m_waitCount = 0;
        m_actionMsg = "initialized";
        m_customMsg = "";
        // As a daemon, this thread does not keep the JVM alive once the non-daemon threads end.
        super.setDaemon (true);
        }




    /**
     * Does one unit of work per call, and run calls it again while no stop is requested. An
     * InterruptedException only returns control to the loop's stop check, while any other
     * exception aborts all managed threads.
     */
    public abstract void doWork () throws Exception;



    boolean hasStopped ()
        {
        return m_stopped;
        }




    public boolean isStopWanted ()
        {
        return m_stopFlag;
        }




    public void performSleep (int seconds) throws InterruptedException
        {
        setActionMsg ("sleeping " + seconds + " sec");
        // Seconds become milliseconds by int multiplication, so 5 gives 5000. If the sleep is
        // interrupted, resetActionMsg is skipped and the "sleeping" text remains.
        Thread.sleep (1000 * seconds);
        resetActionMsg();
        }




    /**
     * The caller must hold obj's monitor, as Object.wait requires, or an
     * IllegalMonitorStateException is thrown. Threads that are not SyncManThread instances wait
     * directly without updating any counter.
     */
    public static void performWait (Object obj,
                                    long millis,
                                    String objectName) throws InterruptedException
        {
        Thread inThread = Thread.currentThread();
        if (inThread instanceof SyncManThread)
            {
            SyncManThread thread = (SyncManThread)inThread;
            thread.waitSemaphore (obj, millis, objectName);
            }

        else
            obj.wait (millis);
        }


    
    public synchronized void pleaseStop()
        {
        // The flag is never cleared, so only the first call interrupts the thread and later calls
        // do nothing.
        if (m_stopFlag)
            return;

        m_stopFlag = true;
        interrupt();
        }




    public void println (String line)
        {
        DebugOutput.println ("[" +
                              (new Date()) +
                              " " +
                              super.getName() +
                              "] " +
                              line);
        }




    public void printOwnAction ()
        {
        println (m_actionMsg);

        if (m_customMsg == null ||
            m_customMsg.trim().length() == 0)
           return;

        println (m_customMsg);
        }




    void printState ()
        {
        String customMsg = (m_customMsg == null ||
                            m_customMsg.trim().length() <= 0) ?
                                "" :
                                "; " + m_customMsg.trim();

        // Picks singular or plural text, e.g. "1 wait call; running" or "3 wait calls; waiting for
        // queue; custom".
        if (m_waitCount == 1)
            println ("1 wait call; " +
                     m_actionMsg +
                     customMsg);

        else
            println (m_waitCount +
                     " wait calls; " +
                     m_actionMsg +
                     customMsg);
        }




    public void printTraceLine (String msg)
        {
        if (DebugOutput.isVerbose())
            println (msg);
        }




    public void resetActionMsg ()
        {
        m_actionMsg = "running";
        }




    public void resetCustomMsg ()
        {
        m_customMsg = null;
        }




    public void run()
        {
        // A stop requested before the thread starts skips registration, so m_stopped stays true.
        if (m_stopFlag == false)
            {
            boolean isOK = SyncManThreadManager.addThread();
            // Registration fails when no manager exists or a stop has already begun, and the
            // thread then ends without ever calling doWork.
            if (isOK == false)
                m_stopFlag = true;

            else
                {
                printTraceLine ("started");
                resetActionMsg();
                m_stopped = false;
                }
            }

        while (m_stopFlag == false)
            {
            try
                {
                // An interrupt from pleaseStop lands in the empty catch and the loop sees the stop
                // flag. Any other exception is recorded as the fatal error, stops every registered
                // thread and ends this loop.
                doWork();
                }

            catch (InterruptedException iex)
                {

                }

            catch (Exception ex)
                {
                SyncManThreadManager.abortAllThreads (ex);
                DebugOutput.printExceptionUnconditionally (ex);
                m_stopFlag = true;
                }
            }

        printTraceLine ("stopped");
        m_actionMsg = "stopped";
        m_stopped = true;
        }




    public void setActionMsg (String msg)
        {
        m_actionMsg = msg;
        }




    public void setCustomMsg (String msg)
        {
        m_customMsg = msg;
        }




    /**
     * Ends the loop without interrupting, so a running doWork finishes normally. The "finished"
     * text is overwritten with "stopped" when run exits.
     */
    public synchronized void setFinished ()
        {
        m_stopFlag = true;
        m_actionMsg = "finished";
        }




    public void waitSemaphore (Object obj,
                               long millis,
                               String objectName) throws InterruptedException
        {
        m_actionMsg = "waiting for " + objectName;
        if (m_verboseWait)
            printOwnAction();

        // At Long.MAX_VALUE the counter returns to 0 instead of overflowing to a negative value.
        if (m_waitCount < Long.MAX_VALUE)
            m_waitCount++;

        else
            m_waitCount = 0;

        // With millis 0, Object.wait waits until notified. If interrupted, the action text stays
        // "waiting for ...".
        obj.wait (millis);

        resetActionMsg();
        if (m_verboseWait)
            printOwnAction();
        }
    }
