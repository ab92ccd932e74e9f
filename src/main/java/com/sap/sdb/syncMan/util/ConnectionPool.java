package com.sap.sdb.syncMan.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedList;

/**
 Manages connections of a connection pool.
 The connection pool is implemented as a singleton.
 */
public class ConnectionPool
{
    /**
     * the URL of the database
     */
    private String m_databaseURL;
    /**
     * the class name of the JDBC driver
     */
    private String m_jdbcDriver;
    /**
     * the username of the SynchronizationService schema
     */
    private String m_username;
    /**
     * the password of the SynchronizationService schema
     */
    private String m_password;
    /**
     * the name of the SynchronizationService schema
     */
    private String m_schemaName;
    /**
     * contains a list with all connections of the current pool
     */
    private LinkedList m_connectionList;
    
    private static ConnectionPool s_connectionPool = null;

    /**
     * Internal dialect codes. They select the error-code checks in isDuplicateKey,
     * isWorkRolledBackOrTimeout and isMissingReplicationPrivilege, and the login path in
     * getConnection.
     */
    private static final int DB_NONE = 0;
    private static final int MAXDB   = 1;
    private static final int MINDB   = 2;
    private static final int MYSQL   = 3;
    private static final int FOREIGN_DB   = 4;
    
    private int m_databaseType = DB_NONE;

    /**
     * @param databaseURL the "real" URL of the database
     */
    private ConnectionPool (String jdbcDriver, String databaseURL, String hostName,
                String databaseName, String username, String password) throws Exception
    {
        m_databaseType = DB_NONE;

        m_databaseURL = databaseURL;
        m_jdbcDriver = jdbcDriver;
        m_schemaName = "SYNCHRONIZATIONSERVICE";

        // The dialect is chosen by the driver class name prefix. Any unrecognised driver becomes
        // FOREIGN_DB, for which every is...Key/RolledBack/Privilege check returns false.
        if (m_jdbcDriver.startsWith ("com.sap.dbtech.jdbc.DriverSapDB")) {
            m_databaseType = MAXDB;
        } else if (m_jdbcDriver.startsWith ("com.sap.sdb.minDB")) {
            m_databaseType = MINDB;
        } else if (m_jdbcDriver.startsWith ("com.mysql.jdbc.Driver")) {
            m_databaseType = MYSQL;
            // For MySQL the schema is the given database name; every other dialect uses the fixed
            // SYNCHRONIZATIONSERVICE schema.
            m_schemaName = databaseName;
        }else {
            m_databaseType = FOREIGN_DB;
        }

        // generate the load string
        if (m_databaseURL == null && m_databaseType == MYSQL)
        {
            // e.g. from an access key, which holds host and database name only
            m_databaseURL = "jdbc:mysql://" + hostName + "/" + databaseName;
        }
        else if (m_databaseURL == null)
        {
            // Only MaxDB and MySQL URLs can be built from host and database name; every other
            // driver needs the full URL passed in.
            if (m_databaseType != MAXDB) throw new Exception(
                    "cannot create database URL for non-MaxDB JDBC Driver. " +
                    "Please specify URL explicitly."
                );
            m_databaseURL = 
		        "jdbc:sapdb://"
		        + hostName
		        + "/"
		        + databaseName
		        + "?timeout=0"; // no lock timeout
        }
        else {
            // database name is part of URL
            int uriStart = m_databaseURL.indexOf("//") + 2;
            int hostnameLen = m_databaseURL.indexOf("/",uriStart)-uriStart;
            int dbnameStart = uriStart + hostnameLen + 1;

            int qMarkPos = m_databaseURL.indexOf("?", dbnameStart);

            databaseName = m_databaseURL.substring(dbnameStart, qMarkPos != -1 ? qMarkPos : m_databaseURL.length());
            if (m_databaseType == MYSQL) m_schemaName = databaseName;
        }

        // uppercase the names
        if ((username.startsWith ("\"")) && (username.endsWith ("\"")))
            m_username = username.substring (1, username.length () - 1);
        else
            m_username = username.toUpperCase ();

        // Same rule as for the username: a value wrapped in double quotes keeps its case with the
        // quotes stripped ("\"abc\"" becomes abc), anything else is uppercased (abc becomes ABC).
        if ((password.startsWith ("\"")) && (password.endsWith ("\"")))
            m_password = password.substring (1, password.length () - 1);
        else
            m_password = password.toUpperCase ();

        // create list
        m_connectionList = new LinkedList ();

        // load JDBC driver
        try {
            // Loading the driver class here lets it register with DriverManager before the first
            // getConnection.
            Class.forName( m_jdbcDriver );
        } catch (java.lang.ClassNotFoundException ex) {
            // Only the message of the ClassNotFoundException survives; the cause is not attached.
            throw new SQLException(ex.toString());
        }

    }

    /**
     Ensures that a ConnectionPool instance exists
     @throws IllegalStateException if instance is not created
     */
    private static void checkInstance () throws IllegalStateException
    {
        if (s_connectionPool == null)
            throw new IllegalStateException (
                "ConnectionPool singleton not created."
                );
    }

    /**
     Closes all connections in this connection pool.
     */
    private void cleanUp ()
    {
        // Rolls back and closes every idle connection in the pool. Each failure is logged and the
        // loop goes on, so one broken connection does not keep the others open. Connections
        // currently handed out are not in the list and are not touched.
        for (Iterator iter = m_connectionList.iterator (); iter.hasNext ();)
        {
            Connection conn = (Connection)iter.next ();
            try {
                conn.rollback ();
            } catch (SQLException ex) {
                DebugOutput.printException (ex);
            }
            try {
                conn.close ();
            } catch (SQLException ex) {
                DebugOutput.printException (ex);
            }
        }
    }

    /**
     Creates the ConnectionPool singleton
     @param databaseURL the "real" URL of the database
     @throws IllegalStateException if instance is already created
     */
    public static synchronized void createInstance(
            String jdbcDriver, String databaseURL, String hostName,
            String databaseName, String userName, String password) throws Exception
            
    {
        // Only one instance may exist. A second call throws even with the same arguments, so
        // destroyInstance must come first to re-create the pool.
        if (s_connectionPool == null)
            s_connectionPool = new ConnectionPool(jdbcDriver, databaseURL, hostName, databaseName, userName, password);
        else
            throw new IllegalStateException (
                "ConnectionPool singleton already created."
                );
    }


    /**
     Creates the ConnectionPool singleton
     @param databaseURL the URL of the database to connect to.
     @throws IllegalStateException if instance is already created
     */
    public static synchronized void createInstance(String databaseURL, String jdbcDriver, String userName, String password) throws Exception
            
    {
        // Argument order differs from the six-argument overload: here the URL comes first, then
        // the driver class. No host or database name is given, so a null URL only works for the
        // MaxDB path.
        if (s_connectionPool == null)
            s_connectionPool = new ConnectionPool(jdbcDriver, databaseURL, null, null, userName, password);
        else
            throw new IllegalStateException (
                "ConnectionPool singleton already created."
                );
    }

    /**
     Destroys the ConnectionPool singleton.
     */
    public static synchronized void destroyInstance ()
    {
        if (s_connectionPool != null)
        {
            // Runs under the class monitor. freeConnection and getConnection lock the same Class
            // object, so they never see a pool that is half cleaned up.
            s_connectionPool.cleanUp ();
            s_connectionPool = null;
        }
    }

    /**
     * General static lock object
     */
    private static Class connectionPoolClass;

    /**
     Frees a connection. The connection will be added to the
     connection pool.
     @param connection connection object from pool
     @throws IllegalStateException if instance is not initialized
     */
    public static void freeConnection (Connection connection)
        throws SQLException, IllegalStateException
    {
        // A null connection is ignored.
        if (connection == null) return;
        // The rollback runs before the lock is taken, even if the pool no longer exists, so a
        // pooled connection never carries an open transaction. If it throws, the exception
        // propagates and the connection is not pooled.
        connection.rollback ();

        // synchronize on static "general lock object"
        if (connectionPoolClass == null) connectionPoolClass
                = loadClass ("com.sap.sdb.syncMan.util.ConnectionPool");
        // The lock object is the ConnectionPool Class itself, the same monitor used by the static
        // synchronized methods, so list changes are serialised with createInstance and
        // destroyInstance.
        synchronized (connectionPoolClass) {
            // After destroyInstance the connection is simply not added to any pool.
            if (s_connectionPool != null) s_connectionPool.m_connectionList.add (connection);
        }
    }

    /**
     Returns a JDBC connection object.
     @return a pooled or newly created connection
     @throws IllegalStateException if instance is not initialized
     */
    public static Connection getConnection ()
        throws SQLException, IllegalStateException
    {
        Connection connection = null;
        String url = null;
        String username = null;
        String password = null;
        int databaseType = DB_NONE;

        // synchronize on static "general lock object"
        if (connectionPoolClass == null) connectionPoolClass
                = loadClass ("com.sap.sdb.syncMan.util.ConnectionPool");
        synchronized (connectionPoolClass) {
            // Fails with IllegalStateException before any connection is taken or opened.
            checkInstance ();
            // if connection is available, pick connection
            // otherwise, get create info for new connection
            if (!s_connectionPool.m_connectionList.isEmpty ())
                connection
                        = (Connection)s_connectionPool.m_connectionList.removeFirst ();

            // Credentials are copied inside the lock only when no idle connection was available.
            // The new connection is then opened outside the lock, so other threads are not blocked
            // during login.
            if (connection == null)
            {
                url = s_connectionPool.m_databaseURL;
                username = s_connectionPool.m_username;
                password = s_connectionPool.m_password;
                databaseType = s_connectionPool.m_databaseType;
            }
        }

        // create connection
        if (connection == null)
        {
            // For MaxDB, user and password are sent wrapped in double quotes; the constructor
            // already stored them unquoted and case-adjusted. Only new MaxDB connections get the
            // replication session; pooled ones are reused without repeating it.
            if (databaseType == MAXDB) {
            	connection = DriverManager.getConnection (
                    url,
                    "\"" + username + "\"",
                    "\"" + password + "\"");
            	boolean sessionSet = false;
            	try {
            	    setReplicationSession (connection);
            	    sessionSet = true;
            	} finally {
            	    if (!sessionSet) {
            	        try {
            	            connection.close ();
            	        } catch (SQLException closeEx) {
            	            DebugOutput.printException (closeEx);
            	        }
            	    }
            	}
            }
            else
                connection = DriverManager.getConnection (url, username, password);
        }

        // Applies to pooled and new connections alike: autocommit is off, so callers must commit,
        // and freeConnection rolls back whatever they did not commit. MinDB connections keep the
        // driver's default isolation level.
        connection.setAutoCommit (false);
        if (!ConnectionPool.isMinDB () )
            connection.setTransactionIsolation( java.sql.Connection.TRANSACTION_READ_COMMITTED );

        return connection;
    }

    /**
     * Get hex string representation of byte array
     *
     * @param bytearr
     * @return hex string
     */
    private static String getHex2String(byte[] bytearr)
    {
      // Each byte becomes two lowercase hex digits, e.g. {0x0A, 0xFF} gives "0aff". A null array
      // gives the text "null".
      if (bytearr == null) return ("null");
      StringBuffer sb = new StringBuffer();
       for (int k=0; k<bytearr.length; k++)
         {
            if ((bytearr[k]&0xFF) < 16)
                sb.append("0");
            sb.append(Integer.toString(bytearr[k]&0xFF,16));
         }
       return (sb.toString());
    }

    /**
     * returns the replication user name
     *
     * @return the replication username
     * @throws IllegalStateException the SynchronizationService username
     */
    public synchronized static String getReplicationUserName ()
        throws IllegalStateException
    {
        if (s_connectionPool != null)
            return s_connectionPool.m_username;
        throw new IllegalStateException (
            "ConnectionPool singleton not created."
            );
    }

        /**
     * returns the replication user password
     *
     * @return the replication user password
     * @throws IllegalStateException the SynchronizationService password
     */
    public synchronized static String getReplicationUserPassword ()
        throws IllegalStateException
    {
        if (s_connectionPool != null)
            return s_connectionPool.m_password;
        throw new IllegalStateException (
            "ConnectionPool singleton not created."
            );
    }

        /**
     * returns the replication user schema
     *
     * @return the replication user schema
     * @throws IllegalStateException the SynchronizationService schema
     */
    public static String getSchema ()
        throws IllegalStateException
    {
        if (s_connectionPool != null)
            return s_connectionPool.m_schemaName;
        throw new IllegalStateException (
            "ConnectionPool singleton not created."
            );
    }

    /**
     * Set Replication Trigger Session
     *
     * @param dbCon
     * @return data array for statement preparation,
     *         similar to Hash function
     * @exception throws SQLExeption
     *            if missing replication Privileg
     */
    private static byte[] internalSetReplicationSession(Connection dbCon)
       throws SQLException
    {
      byte[] seed = null;
      CallableStatement call = null;

      try {
        // The out parameter supplies the seed. The derivation below reads seed[0] to seed[7], so
        // it must hold at least 8 bytes.
        call = dbCon.prepareCall(
                                 "SET SESSION REPLICATION ?");
        call.registerOutParameter(1, Types.BINARY);
        call.execute();
        seed = call.getBytes(1);
      }
      catch (java.sql.SQLException ex) {
          // A missing privilege is rethrown with a fixed message but the original SQLState and
          // error code, so code-based checks still work. Every other SQLException is rethrown
          // unchanged.
          if (isMissingReplicationPrivilege(ex))
              throw new java.sql.SQLException(
              "Missing replication privilege ["+ex.getErrorCode ()+"]",
               ex.getSQLState (), ex.getErrorCode ());
          throw ex;
      }
      finally {
          if (call != null) call.close();
      }

      // prepare encryption
      int crypt = 8003;
      // Output byte ix depends only on seed[ix] and the ix-th value of a fixed int sequence. The
      // same seed always yields the same 8 bytes, and changing the start value or constants
      // changes every byte sent.
      byte[] cryptBuffer = new byte[8];
      for (int ix = 0; ix < 8; ix++)
      {
          crypt = ((crypt*214013+2531011)/65536) % 8193;
          cryptBuffer[ix] = (byte)((crypt*seed[ix]) % 256);
      }
      return (cryptBuffer);
    }

    /**
     * checks whether a given exception was caused by a duplicated key
     *
     * @return true if exception is based on a duplicated key, else false
     * @throws IllegalStateException if instance is not initialized
     */
    public synchronized static boolean isDuplicateKey (Exception ex)
        throws IllegalStateException
    {
        // Compares vendor error codes, and only for the current pool's dialect. A non-SQL
        // exception, or a FOREIGN_DB pool, always gives false.
        if (s_connectionPool != null)
        {
            boolean retval = false;
            switch (s_connectionPool.m_databaseType)
            {
                case (MAXDB):
                    if (ex instanceof SQLException)
                    {
                        SQLException sqlex = (SQLException)ex;
                        if (sqlex.getErrorCode () == SQLBuilder.MAXDB_SQL_ERROR_DUPLICATE_KEY) retval = true;
                    }
                    break;

                case (MINDB):
                    if (ex instanceof SQLException)
                    {
                        SQLException sqlex = (SQLException)ex;
                        if (sqlex.getErrorCode () == SQLBuilder.MAXDB_SQL_ERROR_DUPLICATE_KEY) retval = true;
                    }
                    break;

                case (MYSQL) :
                    if (ex instanceof SQLException)
                    {
                        SQLException sqlex = (SQLException)ex;
                        if (sqlex.getErrorCode () == SQLBuilder.MYSQL_SQL_ERROR_DUPLICATE_KEY) retval = true;
                    }
                break;
            }
            return retval;
        }
        throw new IllegalStateException (
            "ConnectionPool singleton not created."
            );
    }

    /**
     * Check if the sync server is running against a MaxDB
     *
     * @return true if database type is MaxDB
     * @throws IllegalStateException if instance is not initialized
     */
    public synchronized static boolean isMaxDB ()
        throws IllegalStateException
    {
        if (s_connectionPool != null)
            return s_connectionPool.m_databaseType == MAXDB;
        throw new IllegalStateException (
            "ConnectionPool singleton not created."
            );
    }

  /**
   * Check if the sync server is running against a MinDB
   * @return true if database type is MinDB
   * @throws IllegalStateException if instance is not initialized
   */
  public synchronized static boolean isMinDB ()
      throws IllegalStateException
  {
      if (s_connectionPool != null)
          return s_connectionPool.m_databaseType == MINDB;
      throw new IllegalStateException (
          "ConnectionPool singleton not created."
          );
  }

    /**
     * Check if exception indicates missing replication privileg.
     *
     * @param exception
     * @return true if exception indicates missing replication privileg,
     *         else false
     * @throws IllegalStateException if instance is not initialized
     */
    private synchronized static boolean isMissingReplicationPrivilege(Exception ex)
        throws IllegalStateException
    {
        // Only the MaxDB dialect is checked; every other type returns false.
        if (s_connectionPool != null)
        {
            boolean retval = false;
            switch (s_connectionPool.m_databaseType)
            {
                case (MAXDB) :
                    if (ex instanceof SQLException)
                    {
                        SQLException sqlex = (SQLException)ex;
                        if (sqlex.getErrorCode () == -5009) {
                             retval = true;
                        }
                    }
                break;
            }
            return retval;
        }
        throw new IllegalStateException (
            "ConnectionPool singleton not created."
            );
    }

    /**
     * Check if the sync server is running against a MySQL
     *
     * @return true if database type is MySQL
     * @throws IllegalStateException if instance is not initialized
     */
    public synchronized static boolean isMySQL ()
        throws IllegalStateException
    {
        if (s_connectionPool != null)
            return s_connectionPool.m_databaseType == MYSQL;
        throw new IllegalStateException (
            "ConnectionPool singleton not created."
            );
    }

    /**
     * checks whether a given exception was caused by a rolled back work
     *
     * @return true if exception is based on a rolled back work, else false
     * @throws IllegalStateException if instance is not initialized
     */
    public synchronized static boolean isWorkRolledBackOrTimeout (Exception ex)
        throws IllegalStateException
    {
        // Two codes count for MaxDB and MySQL and one for MinDB; FOREIGN_DB always gives false.
        if (s_connectionPool != null)
        {
            boolean retval = false;
            switch (s_connectionPool.m_databaseType)
            {
                case (MAXDB):
                    if (ex instanceof SQLException)
                    {
                        SQLException sqlex = (SQLException)ex;
                        if (sqlex.getErrorCode () == 600) retval = true;
                        if (sqlex.getErrorCode () == 500) retval = true;
                    }
                    break;

                case (MINDB):
                    if (ex instanceof SQLException)
                    {
                        SQLException sqlex = (SQLException)ex;
                        if (sqlex.getErrorCode () == 500) retval = true;
                   }
                    break;

                case (MYSQL):
                    if (ex instanceof SQLException)
                    {
                        SQLException sqlex = (SQLException) ex;
                        if (sqlex.getErrorCode () == 1205) retval = true;
                        if (sqlex.getErrorCode () == 1206) retval = true;
                    }
                    break;
            }
            return retval;
        }
        throw new IllegalStateException (
            "ConnectionPool singleton not created."
            );
    }

    /**
     * Setting replication session on database
     *
     * @param dbCon database connection
     */
    public static void setReplicationSession(Connection dbCon)
      throws SQLException
    {
        // Two round trips: the first fetches the seed, the second sends the derived 8 bytes as a
        // 16-hex-digit literal, e.g. "SET SESSION REPLICATION x'<16 hex digits>' WITH TRIGGER
        // INTERNAL".
        byte[] cryptBuffer = internalSetReplicationSession (dbCon);

  		StringBuffer statement = new StringBuffer(64);
  		statement.append("SET SESSION REPLICATION x'");
  		statement.append(getHex2String(cryptBuffer));
  		statement.append("' WITH TRIGGER INTERNAL");
  		Statement stmt = dbCon.createStatement();
  		try {
  			stmt.execute(statement.toString());
  		} finally {
  			stmt.close();
  		}
        // Commits so the connection leaves here with no open transaction.
        dbCon.commit ();
  	}

    /**
     * loads (finds) a class
     *
     * @param name the class's name
     * @return the class
     */
    static Class loadClass (String name)
    {
        try
        {
            return Class.forName (name);
        }
        catch (ClassNotFoundException ex)
        {
            // ClassNotFoundException becomes an unchecked NoClassDefFoundError with the cause
            // attached. The cast is needed because initCause returns Throwable.
            throw (NoClassDefFoundError)new NoClassDefFoundError ().initCause (ex);
        }
    }


}
