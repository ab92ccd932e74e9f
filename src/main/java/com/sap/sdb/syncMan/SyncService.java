/*
 * Entry point of the synchronization service. It starts an admin thread, then runs one replication
 * session per loop pass and repeats the session after a network failure when failover is enabled.
 * Each pass creates a fresh thread manager, builds the replication schema, starts consumption and
 * capture as the options say, then blocks until capture ends or the inactivity timeout expires.
 * Each pass ends with shutdownServer(true), which keeps the admin thread and connection pool for
 * the next pass. The static keepAlive lets other code extend the inactivity timeout.
 */
package com.sap.sdb.syncMan;

import com.sap.sdb.syncMan.capture.CaptureManager;
import com.sap.sdb.syncMan.consumption.ConsumptionManager;
import com.sap.sdb.syncMan.definition.ReplicationSchema;
import com.sap.sdb.syncMan.util.ConnectionPool;
import com.sap.sdb.syncMan.util.DebugOutput;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class SyncService
    {
    private static final String VERSION_MAJOR = "7";
    private static final String VERSION_MINOR = "6";
    private SyncServiceOptions m_options;
    private SyncServiceAdminThread m_adminThread;
    private boolean m_noConsumption;
    private boolean m_noCapture;
    private int m_exitTimeoutSec;
    /**
     * Set by keepAlive and read-and-cleared by takeKeepAlive, both under the instance lock.
     * waitForInactivityTimeout sets it true first, so at least one full period always passes.
     */
    private volatile boolean m_keepAlive; 
    /**
     * Lets the static keepAlive reach the running instance; main sets it.
     */
    private static SyncService s_agent = null;

    private SyncService (String[] argv)
        {
        m_options = new SyncServiceOptions (argv);
        m_adminThread = null;
        m_noConsumption = m_options.getNoConsumption();
        m_noCapture = m_options.getNoCapture();
        m_exitTimeoutSec = m_options.getExitTimeoutSec();
        m_keepAlive = true;
        }

    public static void main (String[] argv) 
        {
        s_agent = new SyncService (argv);
        s_agent.doReplication();
        }


    private void doReplication()
        {
        DebugOutput.println ("INFO: starting administration thread at port " + 
          m_options.getAdminPort() + " ...");
        m_adminThread = new SyncServiceAdminThread (this,
          Integer.parseInt (m_options.getAdminPort()),
          m_options.getAdminSSL(),
          ConnectionPool.getReplicationUserPassword());
        // As a daemon, the admin thread does not hold the JVM open after the main thread finishes.
        m_adminThread.setDaemon (true);
        m_adminThread.start();
        DebugOutput.println ("INFO: ... done.");
        
        // Starts true unless network failover is disabled. A pass can only turn it false, and once
        // false the loop ends after that pass.
        boolean failover = !m_options.getNoNetworkFailover();
        do
          {
            // shutdownServer destroys the manager at the end of each pass, so each pass gets a new
            // one for its workers to register with.
            SyncManThreadManager.createInstance();
            try
              {  
                ReplicationSchema schema = new ReplicationSchema (m_options.getUnits(),
                  m_noConsumption,
                  m_options.getJndiProps());

                if (!m_noConsumption)
                  {
                    ConsumptionManager.createInstance (schema,
                      m_options.getConsumptionUpdateHandlers(),
                      m_options.getAudit_tables(),
                      m_options.getConflict_tables());    
                    ConsumptionManager.startConsumption();
                  }

                if 
                  (
                    !m_noCapture
                    &&
                    schema.getOutUnitCount() > 0
                  )
                  {
                    // Initial copy mode copies the tables once; otherwise transacted capture runs
                    // with the exit timeout in milliseconds, so 30 seconds gives 30000.
                    if (m_options.getInitialCopy()) 
                        CaptureManager.startInitialClientCopy (m_options.getJndiProps(),
                          m_options.getInitialClient(),
                          m_options.getUnits(), m_options.getSendTransient(),
                          m_options.getMaxCaptureTableHandlers());
                    else                        
                        CaptureManager.startCaptureTransacted (m_options.getJndiProps(),
                          m_options.getAccumulatedUpdates(),
                          m_exitTimeoutSec * 1000,
                          m_options.getSendTransient(),
                          m_options.getMaxCaptureTableHandlers());
                  }
                
                // A display interval below 1 falls back to 10 seconds.
                SyncManThreadManager.startMonitoring (m_options.getDisplayIntervalSec());
                
                if (!m_noCapture && schema.getOutUnitCount() > 0)
                    CaptureManager.waitForTablesCaptured();

                // In initial copy mode the pass ends once the tables are captured. Otherwise it
                // runs until the inactivity timeout, a fatal error or an interrupt.
                if (!m_options.getInitialCopy()) 
                    waitForInactivityTimeout();
                
                // A retry happens only when a worker's fatal error was a JMSException or
                // NamingException; any other ending leaves the loop.
                failover = ( failover && SyncManThreadManager.networkFailover() );
              }
            catch (Exception ex)
              {
                // The same test applies to exceptions thrown directly during setup.
                failover = ( failover && (ex instanceof JMSException || ex instanceof NamingException) );
                DebugOutput.printExceptionUnconditionally (ex);
              }
            try
              {
                // Runs even after a setup exception, so a failed pass is torn down before any
                // retry.
                shutdownServer(true);
              }
            catch (Exception ex)
              {
                failover = ( failover && (ex instanceof JMSException || ex instanceof NamingException) );                
                DebugOutput.printExceptionUnconditionally (ex);
              }

            if (failover)
            {
              DebugOutput.println ("-- Network Failover --");
            }
            try
              {
                // The retry delay is taken after every pass, including the last one before leaving
                // the loop.
                Thread.sleep (m_options.getNetworkFailoverRetryMillis());
              }
            catch (java.lang.InterruptedException iex)
              {
                // nothing to do
              }
          }
        while (failover);
        
        // The pool and admin thread are kept across passes and released only here.
        ConnectionPool.destroyInstance();
        m_adminThread.pleaseStop();
        }

    /**
     * With forFailover true the admin thread and connection pool survive; with false both are
     * released. stopAllThreads can block for about 150 seconds while threads finish.
     */
    protected void shutdownServer (boolean forFailover) 
    {
        try
          {
            if (m_adminThread != null && !forFailover)
                m_adminThread.pleaseStop();
      
            SyncManThreadManager.stopAllThreads();
            if (!m_noCapture)
                CaptureManager.destroyInstance();

            if (!m_noConsumption)
                ConsumptionManager.destroyInstance();

            Exception fatalError = SyncManThreadManager.getFatalError();
            // The fatal error is rethrown only so the catch below prints it; it never reaches the
            // caller.
            if (fatalError != null) throw fatalError;
          }
        catch (Exception ex)
          {
            DebugOutput.printExceptionUnconditionally (ex);
          }
        finally
          {
            // Runs even when a destroy call fails, so the next pass's createInstance finds no
            // manager and builds a new one.
            SyncManThreadManager.destroyInstance();
            if (!forFailover)
              ConnectionPool.destroyInstance();
          }
      
    }

    private void waitForInactivityTimeout()
        {
        // With a 60-second timeout, each 60-second sleep is followed by a check. If keepAlive was
        // called during the sleep, another period starts; otherwise the method returns. An
        // interrupt or a fatal error also ends the wait.
        if (m_exitTimeoutSec > 0)
            {
            m_keepAlive = true;
            while (takeKeepAlive())
                {
                try
                    {
                    Thread.sleep (m_exitTimeoutSec * 1000);
                    }
                catch (InterruptedException iex)
                    {
                    return;
                    }
            
                // ignore keepAlive if any Fatal Error occured
                if (SyncManThreadManager.getFatalError() != null)
                    return;
                }
            }
            
        else
            {
            // Without an exit timeout the pass ends only on a fatal error or an interrupt. The
            // 10-second bound makes the loop re-check the error regularly.
            while (SyncManThreadManager.getFatalError() == null)
                {
                try
                    {
                    synchronized (this)
                        {
                        wait (10000);
                        }
                    }
                    
                catch (InterruptedException iex)
                    {
                    return;
                    }
                }
            }
        }




    private synchronized boolean takeKeepAlive()
        {
        // Reading and clearing happen in one locked step, so a keepAlive call between the read and
        // the clear cannot be lost.
        boolean alive = m_keepAlive;
        m_keepAlive = false;
        return alive;
        }

    public static void keepAlive()
        {
        // Does nothing until main has created the service.
        SyncService agent = s_agent;
        if (agent != null)
            synchronized (agent)
                {
                agent.m_keepAlive = true;
                }
        }




    public static String getVersion()
        {
        return (VERSION_MAJOR + "." + VERSION_MINOR);
        }
    }
