/*
 * Keeps one process-wide pool of paired database connections, each UserConnection wrapping an
 * optional persistent and an optional transient JDBC connection. createInstance must run first: it
 * classifies each driver class by package prefix, loads the known drivers, builds connection
 * properties, opens maxConnections pairs into the idle list and logs the database details, and it
 * discards the pool again if any of these steps fails. Callers then take a pair with
 * useConnection, which reuses an idle pair or opens a new one, and hand it back with
 * returnConnection, which rolls it back and keeps it idle only while the list has room. The
 * singleton and its idle list are the shared state; list access is guarded by a lock on the cached
 * Class object, and destroyInstance closes the idle pairs and clears the singleton.
 */
package com.sap.sdb.msgServer.database;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.service.JmsService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Properties;

public class DBConnectionPool
{
    
    // values for myPersistentDBType and myTransientDBType
    static final int DATABASE_NONE = 0;

    /**
     * Stored as the type of either side; a side of this type is the only one for which
     * connectedToSAPDB answers true, and the only one on which DeliveryPreparedStmt uses real JDBC
     * batching.
     */
    static final int DATABASE_MAXDB = 1;

    /**
     * Chosen for the transient side only through its driver prefix; with this type createInstance
     * adds the send-order and message-space limits to the properties.
     */
    static final int DATABASE_TRANSIENT_STORAGE = 2;

    static final int DATABASE_MINDB = 3;
    
    private static final String USER_PROPERTY = "user";

    private static final String PASSWORD_PROPERTY = "password";
    
    private static final String MAX_ORDERS_PROPERTY = "maxSendOrders";
    
    private static final String MAX_MSG_SPACE_PROPERTY = "maxMessageSpace";
    
    // prefix of SAP DB's jdbc classes
    private static final String MAXDB_PACKAGE_PREFIX = "com.sap.dbtech";

    // prefix of minimal DB's jdbc classes
    private static final String MINDB_PACKAGE_PREFIX = "com.sap.sdb.minDB";

    // prefix of JDBC classes of com.sap.sdb.msgServer.transientStorage library
    private static final String TRANSIENT_PACKAGE_PREFIX = "com.sap.sdb.msgServer.transientStorage";
    
    /**
     * Set only by createInstance and cleared by destroyInstance or a failed createInstance; every
     * static accessor checks it for null first.
     */
    private static DBConnectionPool m_connectionPool = null;

    // maximum number of unused connections
    private int myMaxUnusedConnections;

    /**
     * Holds one of the DATABASE_ constants; DATABASE_NONE means no persistent connection is ever
     * opened, so that half of each UserConnection is null.
     */
    private int myPersistentDBType;

    private int myTransientDBType;
    
    private String myPersistentURL;
    
    private String myTransientURL;
    
    /**
     * Null when the persistent type is DATABASE_NONE; otherwise holds the quoted user and password
     * built in createInstance.
     */
    private Properties myPersistentProperties;
    
    private Properties myTransientProperties;
    
    /**
     * Idle UserConnection pairs, read and changed only while holding the lock on
     * connectionPoolClass, apart from the fill and cleanup done during creation and destruction.
     */
    private LinkedList myUnusedConnections;

    /**
     * Only createInstance calls this; it stores the settings and sets the idle limit but opens no
     * connection.
     */
    private DBConnectionPool(int dbTypeForPersistentDelivery,
            int dbTypeForTransientDelivery, String persistentURL,
            String transientURL, Properties persistentProperties,
            Properties transientProperties, int maxConnections)
    {
        myPersistentDBType = dbTypeForPersistentDelivery;
        myTransientDBType = dbTypeForTransientDelivery;
        
        myPersistentURL = persistentURL;
        myTransientURL = transientURL;


        myPersistentProperties = persistentProperties;
        myTransientProperties = transientProperties;
        
        // between 0 and maxUnusedconnections connections are held free in the list
        myUnusedConnections = new LinkedList();
        // The idle list may grow to ten times the initial size, e.g. the default of 2 connections
        // allows up to 20 idle pairs before returned pairs are closed.
        myMaxUnusedConnections = 10 * maxConnections;
    }

    /**
     * Lets getNewConnection and useConnection fail with a SQLException, not a
     * NullPointerException, when they are called before createInstance or after destroyInstance.
     */
    private static void checkInstance() throws SQLException
    {
        if (m_connectionPool == null)
        {
            throw new SQLException("Connection pool not created.");
        }
    }

    /**
     * Empties the idle list front to back and closes each pair; pairs currently handed out are not
     * tracked here and are left open.
     */
    private void cleanUp() throws SQLException
    {
        Server.log("clean up connection pool");
        while (myUnusedConnections.size() > 0)
        {
            UserConnection currConnection = (UserConnection) myUnusedConnections
                    .removeFirst();
            currConnection.close();
        }
    }

    /**
     * Mode 2 checks the persistent side, and any other value checks the transient side; the answer
     * is false when no pool exists.
     */
    public static boolean connectedToSAPDB(int modeDelivery)
    {
        if (m_connectionPool == null)
        {
            return false;
        }

        // 2 = persistent delivery
        if (modeDelivery == 2)
        {
            return m_connectionPool.myPersistentDBType == DATABASE_MAXDB;
        }
        else
        {
            return m_connectionPool.myTransientDBType == DATABASE_MAXDB;
        }
    }
    
    /**
     * Opens the pairs one after another; if one fails, the pairs already added stay in the list
     * for the caller's cleanUp to close.
     */
    private void createInitialConnections(int maxConnections) throws SQLException
    {
        for (int i = 0; i < maxConnections; i++)
        {
            myUnusedConnections.add(createNewConnection());
        }
    }

    /**
     * Synchronized and guarded by the null check, so a second call fails with
     * IllegalStateException and never replaces a live pool.
     */
    public static synchronized void createInstance(String persistentDBURL,
            String persistentDBJDBCDriver, String persistentDBUser,
            String persistentDBPasswd, String transientDBURL,
            String transientDBJDBCDriver, String transientDBUser,
            String transientDBPasswd, int transientDBMaxSendOrders, long transientDBMsgLimit,
            int maxConnections) throws SQLException
    {
        // only one pool may exist
        if (m_connectionPool != null)
        {
            throw new IllegalStateException(
                    "DBConnectionPool singleton already created.");
        }

        // At least one side must have a URL; a side with a URL also needs a driver class, but a
        // driver with an unknown prefix still yields DATABASE_NONE and that side is then left
        // unconnected.
        if (persistentDBURL == null && transientDBURL == null)
        {
            throw new SQLException("database URL not specified");
        }

        // check if JDBC driver of connection was specified
        if (persistentDBURL != null && persistentDBJDBCDriver == null)
        {
            throw new SQLException("JDBC driver of persistent database "
                    + "not specified");
        }
        if (transientDBURL != null && transientDBJDBCDriver == null)
        {
            throw new SQLException("JDBC driver of transient database "
                    + "not specified");
        }

        int persistentDBType = getDatabaseType(persistentDBJDBCDriver);
        int transientDBType = getDatabaseType(transientDBJDBCDriver);

        Properties persistentProperties = null;
        Properties transientProperties = null;

        // load JDBC driver if known, otherwise do nothing
        if (persistentDBType != DATABASE_NONE)
        {
            // Class.forName registers the driver with DriverManager before any connection is
            // requested.
            loadJDBCDriver(persistentDBJDBCDriver);
            
            persistentProperties=new Properties(); 
            if (persistentDBUser != null)
            {
                // Only the persistent credentials are wrapped in double quotes, e.g. user app is
                // sent as "app" with the quotes included; the transient credentials below are
                // passed unchanged.
                persistentDBUser = "\"" + persistentDBUser + "\"";
                persistentProperties.put(USER_PROPERTY, persistentDBUser);
            }
            if (persistentDBPasswd != null)
            {
                persistentDBPasswd = "\"" + persistentDBPasswd + "\"";
                persistentProperties.put(PASSWORD_PROPERTY, persistentDBPasswd);
            }
        }
        if (transientDBType != DATABASE_NONE)
        {
            loadJDBCDriver(transientDBJDBCDriver);
            // user name and password are installation specific
            transientProperties=new Properties();
            if( transientDBUser != null ) {
            	transientProperties.put(USER_PROPERTY, transientDBUser);
            	}
            if( transientDBPasswd != null ) {
            	transientProperties.put(PASSWORD_PROPERTY, transientDBPasswd);
            }
            
            // Both limits are set only when positive; the message limit is also kept below a fixed
            // bound before it is scaled from kilobytes to bytes, e.g. 100 is stored as "102400".
            if(transientDBType == DATABASE_TRANSIENT_STORAGE ) {
            	if(transientDBMaxSendOrders > 0) {
            		//should not be 0
            		transientProperties.put(MAX_ORDERS_PROPERTY, Integer.toString(transientDBMaxSendOrders));
            	}

            	if(transientDBMsgLimit > 0 && 9007199254740991L > transientDBMsgLimit) {
            		//should not be 0
            		transientProperties.put(MAX_MSG_SPACE_PROPERTY, Long.toString(transientDBMsgLimit*1024L));
            	}
            }
            
        }
        // A zero or negative count falls back to 2, which sets both the initial pair count and the
        // idle limit of 20.
        if (maxConnections <= 0)
        {
            // default value
            maxConnections = 2;
        }

        // The pool is published before it is filled, because printDatabaseInfo reaches it again
        // through the static useConnection and returnConnection.
        m_connectionPool = new DBConnectionPool(persistentDBType,
                transientDBType, persistentDBURL, transientDBURL,
                persistentProperties, transientProperties, maxConnections);
        boolean created = false;
        try
        {
            // Opens maxConnections connection pairs up front. On failure the pool is cleaned up
            // and m_connectionPool cleared before the exception propagates.
            m_connectionPool.createInitialConnections(maxConnections);

            // writes database name etc. into protocol
            m_connectionPool.printDatabaseInfo(persistentDBURL, transientDBURL);
            created = true;
        }
        finally
        {
            // Runs when createInitialConnections or printDatabaseInfo threw: the singleton is
            // cleared first so no caller sees a half-built pool, and a cleanup error is only
            // logged so the original exception is the one that propagates.
            if (!created)
            {
                DBConnectionPool failedPool = m_connectionPool;
                m_connectionPool = null;
                try
                {
                    failedPool.cleanUp();
                }
                catch (SQLException cleanUpEx)
                {
                    JmsService.logException(cleanUpEx);
                }
            }
        }
    }

    /**
     * Opens the persistent side first and then the transient side; a side of type DATABASE_NONE
     * stays null in the returned pair.
     */
    private UserConnection createNewConnection() throws SQLException
    {
        Connection persistentDBConnection = (myPersistentDBType == DATABASE_NONE ? 
                null : establishConnection(myPersistentURL, myPersistentProperties));
        Connection transientDBConnection;
        try
        {
            transientDBConnection = (myTransientDBType == DATABASE_NONE ? 
                    null : establishConnection(myTransientURL, myTransientProperties));
        }
        catch (SQLException ex)
        {
            // A failed transient connect would otherwise leave the already opened persistent
            // connection unowned, so it is closed before the original error is rethrown; an error
            // while closing is only logged.
            if (persistentDBConnection != null)
            {
                try
                {
                    persistentDBConnection.close();
                }
                catch (SQLException closeEx)
                {
                    JmsService.logException(closeEx);
                }
            }
            throw ex;
        }
        return new UserConnection(persistentDBConnection, myPersistentDBType,
                transientDBConnection, myTransientDBType);
    }

    /**
     * Calling this without a pool, or twice, does nothing; after it runs, useConnection fails
     * until createInstance is called again.
     */
    public static synchronized void destroyInstance() throws SQLException
    {
        // no need to destroy pool
        if (m_connectionPool == null)
        {
            return;
        }
        m_connectionPool.cleanUp();
        m_connectionPool = null;
    }
    
    /**
     * Each new connection leaves auto-commit off and uses read-committed isolation, so changes
     * stay uncommitted until the caller commits, and returnConnection rolls back whatever is left
     * open.
     */
    private Connection establishConnection(String urlDB, Properties connectProperties)
	throws SQLException
    {
	Connection newConn= DriverManager.getConnection(urlDB, connectProperties);
	// must be done explicitly
	newConn.setAutoCommit(false);
	// set isolation level to read committed
	newConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
	return newConn;
    }

    public static boolean existsConnection(int modeDelivery)
    {
        if (m_connectionPool == null)
        {
            return false;
        }
        // Unlike connectedToSAPDB, only the modes 1 and 2 are recognized here; any other value
        // returns false.
        switch (modeDelivery)
        {
        case 1: // transient delivery
            return m_connectionPool.myTransientDBType != DATABASE_NONE;
        case 2: // persistent delivery
            return m_connectionPool.myPersistentDBType != DATABASE_NONE;
        }
        return false;
    }

    public static boolean existsPersistentConnection()
    {
        if (m_connectionPool == null)
        {
            return false;
        }
        return m_connectionPool.myPersistentDBType != DATABASE_NONE;
    }
    
    public static boolean existsTransientConnection()
    {
        if (m_connectionPool == null)
        {
            return false;
        }
        return m_connectionPool.myTransientDBType != DATABASE_NONE;
    }

    /**
     * Determines the type of the database
     * 
     * @param jdbcDriver
     * @return DATABASE_NONE, if no or an unknown JDBC driver has been specified -
     *         otherwise one of DATABASE_MAXDB, DATABASE_MINDB or
     *         DATABASE_TRANSIENT_STORAGE
     */
    private static int getDatabaseType(String jdbcDriver)
    {
        if (jdbcDriver == null)
        {
            return DATABASE_NONE;
        }
        // check JDBC class of SAP DB
        if (isJDBCDriverMaxDB(jdbcDriver))
        {
            return DATABASE_MAXDB;
        }
        // check JDBC class of transient storage
        if (isJDBCDriverTransientStorage(jdbcDriver))
        {
            return DATABASE_TRANSIENT_STORAGE;
        }
        // check JDBC class of min DB
        if (isJDBCDriverMinDB(jdbcDriver))
        {
            return DATABASE_MINDB;
        }
        return DATABASE_NONE;
    }

    /**
     * Always opens a fresh pair and never takes one from the idle list; it can still be handed
     * back through returnConnection, which may keep it idle.
     */
    public static UserConnection getNewConnection() throws SQLException
    {
        checkInstance();
        UserConnection newUserConn = m_connectionPool.createNewConnection();
        newUserConn.useConnection();
        return newUserConn;
    }

    /**
     * Rolls the connection back. One whose rollback fails is no longer usable: it is closed and a
     * new connection is returned in its place.
     */
    public static UserConnection rollbackOrReplace(UserConnection connection) throws SQLException
    {
        // On success the same object comes back; otherwise an error from closing it is ignored and
        // the caller gets a freshly opened pair, so the caller must keep using the returned
        // object.
        try
        {
            connection.rollback();
            return connection;
        }
        catch (SQLException exBroken)
        {
            try { connection.close(); } catch (SQLException exClose) { }
            return getNewConnection();
        }
    }

    /**
     * Decides by package prefix only, so any class below that package counts, and null is never a
     * match.
     */
    public static boolean isJDBCDriverMaxDB(String jdbcClass)
    {
        if (jdbcClass == null)
        {
            return false;
        }
        return jdbcClass.startsWith(MAXDB_PACKAGE_PREFIX);
    }

    public static boolean isJDBCDriverMinDB(String jdbcClass)
    {
        if (jdbcClass == null)
        {
            return false;
        }
        return jdbcClass.startsWith(MINDB_PACKAGE_PREFIX);
    }

    public static boolean isJDBCDriverTransientStorage(String jdbcClass)
    {
        if (jdbcClass == null)
        {
            return false;
        }
        return jdbcClass.startsWith(TRANSIENT_PACKAGE_PREFIX);
    }
    
    /**
     * True only for a transient side of type DATABASE_TRANSIENT_STORAGE; printDatabaseInfo uses it
     * to leave out the transient user.
     */
    public static boolean isTransientMemoryUsed()
    {
        if (m_connectionPool == null)
        {
            return false;
        }
        return (m_connectionPool.myTransientDBType == DATABASE_TRANSIENT_STORAGE) ;
    }

    /**
     * Turns a missing driver class into a SQLException so that createInstance reports it like any
     * other database error.
     */
    private static void loadJDBCDriver(String driverClass) throws SQLException
    {
        try
        {
            Class.forName(driverClass);
        }
        catch (java.lang.ClassNotFoundException ex)
        {
            throw new SQLException("JDBC driver " + driverClass + " not found");
        }
    }

    /**
     * Borrows one pair through the normal pool path to read the driver versions, with 2 for the
     * persistent and 1 for the transient side, and returns it in the finally block even when
     * logging fails.
     */
    private void printDatabaseInfo(String dbURL, String transientDBURL) throws SQLException
    {

        // use this connection
        UserConnection dbConn = useConnection();
        try
        {
            if (myPersistentDBType == DATABASE_NONE)
            {
                Server.log("persistent database.... : not defined");
            }
            else
            {
                Server.log("persistent database.... : " + dbURL);
                Server.log("persistent JDBC driver  : "
                        + dbConn.getDriverVersion(2));
                // The persistent user is logged as stored, which means with the quotes added in
                // createInstance.
                Server.log("persistent database user: " + myPersistentProperties.getProperty(USER_PROPERTY));
            }
            if (myTransientDBType == DATABASE_NONE)
            {
                Server.log("transient  database.... : not defined");
            }
            else
            {
                Server.log("transient  database.... : " + transientDBURL);
                Server.log("transient  JDBC driver  : "
                        + dbConn.getDriverVersion(1));
                if (!isTransientMemoryUsed())
                {
                    Server.log("transient  database user: "
                        + myTransientProperties.getProperty(USER_PROPERTY));
                }
            }
        }
        finally
        {
            returnConnection(dbConn);
        }
    }

    /**
     * Never throws: every SQLException is logged, and a null argument is ignored.
     */
    public static void returnConnection(UserConnection oldCon)
    {
        if (oldCon == null)
        {
            return;
        }
        try
        {
            try
            {
                // Uncommitted work is discarded before the pair can be reused; a pair whose
                // rollback fails is closed and never goes back to the idle list.
                oldCon.rollback();
            }
            catch (SQLException rollbackEx)
            {
                JmsService.logException(rollbackEx);
                oldCon.close();
                return;
            }
            oldCon.releaseConnection();

            boolean mustClose = true;
            
            // The list is checked and changed under the lock, but a pair that does not fit is
            // closed after the lock is released, so a slow close does not block other callers.
            synchronized (connectionPoolClass == null ? (Object)(connectionPoolClass = classForName("com.sap.sdb.msgServer.database.DBConnectionPool")) : connectionPoolClass)
            {
                if (m_connectionPool != null)
                {
                    // When the pool was destroyed meanwhile, or the list is full, mustClose stays
                    // true and the pair is closed.
                    if (m_connectionPool.myUnusedConnections.size() < m_connectionPool.myMaxUnusedConnections)
                    {
                        m_connectionPool.myUnusedConnections.add(oldCon);
                        mustClose = false;
                    }
                }
            }
            if (mustClose)
            {
                oldCon.close();
            }
        }
        catch (java.sql.SQLException ex)
        {
            JmsService.logException(ex);
        }
    }

    /**
     * Only the removal from the idle list happens under the lock; when the list is empty, a new
     * pair is opened outside the lock, so it is never added to the list here and only enters it
     * through returnConnection.
     */
    public static UserConnection useConnection() throws SQLException
    {
        UserConnection newUserConn = null;
        DBConnectionPool pool;
        // The Class object is loaded once on first use and cached in connectionPoolClass, and all
        // later calls lock on that cached object.
        synchronized (connectionPoolClass == null ? (Object)(connectionPoolClass = classForName("com.sap.sdb.msgServer.database.DBConnectionPool")) : connectionPoolClass)
        {
            checkInstance();
            pool = m_connectionPool;
            if (pool.myUnusedConnections.size() > 0)
            {
                newUserConn = (UserConnection) pool.myUnusedConnections
                        .removeFirst();
            }
        }
        if (newUserConn == null)
        {
            newUserConn = pool.createNewConnection();
        }
        // Both reused and newly opened pairs go through this same call before they are returned.
        newUserConn.useConnection();
        return newUserConn;
    }
    
    // loads the class used as lock for the list of unused connections
    static Class classForName(String className)
    {
	// A ClassNotFoundException is rethrown as a NoClassDefFoundError that keeps the original as
	// its cause, so callers need no checked exception.
	Class obj;
        try
        {
        	obj= Class.forName(className);
        	return obj;
        }
        catch(ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
        }
    }
    
    /**
     * Lazily filled by the synchronized blocks in returnConnection and useConnection; it is null
     * until the first of them runs.
     */
    static Class connectionPoolClass;
}
