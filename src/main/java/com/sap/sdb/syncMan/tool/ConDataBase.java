package com.sap.sdb.syncMan.tool;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.programmargs.Crypt;
import com.sap.sdb.syncMan.design.DesignSQLLayer;
import com.sap.sdb.syncMan.gui.jface_dialog.UserAuthorizationDialog;
import com.sap.sdb.syncMan.util.ConnectionPool;
import com.sap.sdb.syncMan.util.CreateSyncManTables;
import com.sap.sdb.syncMan.util.GenUID;
import com.sap.sdb.syncMan.util.SQLBuilder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * This class represents the database connection of the synchronizer user interface.
 *
 */
public class ConDataBase
{
    private static final char SQL_QUOTATION_MARKS = '"';
    private static final char SQL_NAME_SEPARATOR = '.';
    /**
     * Values for m_databaseType, chosen in setConnectParam from the JDBC driver class name.
     */
    private static final int MAXDB = 1, MINDB = 2, EMBEDDED_MINDB = 3,
            MYSQL = 4 ;

    /**
     * Specifies the underlying database.
     * <p>
     *
     * This instance variables can take one of the following values: <br>
     * <p>
     * <b>MAXDB</b> - connected to MaxDB. <br>
     * <b>MINDB</b> - connected to MinDB. <br>
     * <b>EMBEDDED_MINDB</b> - connected to embedded MinDB. <br>
     * <b>MYSQL</b> - connected to MySQL. <br>
     */
    private int m_databaseType;
    private String m_database;
    private String m_passWord;
    private String m_user;
    private String m_schema;
    private String m_host;
    private String m_SecurityProvider;
    private boolean m_useSSL;
    private int m_majorVersion;
    private int m_minorVersion;
    private String m_url;

    private Shell m_parentShell;
    private Connection m_connection = null;
    private String m_JDBCDriver;
    private String m_connectString;
    private boolean m_createDesignSchema;
    private boolean m_createRunTimeSchema;
    /**
     * Kept as a field between calls; cleared once its values have been taken.
     */
    UserAuthorizationDialog dlg = null;
    private Crypt m_crypt = null;

    /**
     * Constructs a database connection, but does not establish a connection.
     *
     * @param parentShell
     *            Shell of the calling dialog
     * @param securityProvider
     *            The security provider used for encryption.
     */
    public ConDataBase(Shell parentShell, String securityProvider,
            String schema,boolean createDesignSchema, boolean createRunTimeSchema)
    {
        this(securityProvider,schema, createDesignSchema, createRunTimeSchema);
        m_parentShell = parentShell;
    }

    /**
     * Constructs a database connection, but does not establish a connection.
     *
     * @param securityProvider
     *            The security provider used for encryption.
     */
    public ConDataBase(String securityProvider, String schema, boolean createDesignSchema, boolean createRunTimeSchema)
    {
    	m_createDesignSchema = createDesignSchema;
    	m_createRunTimeSchema = createRunTimeSchema;
    	m_schema = schema;
    	
    	m_parentShell = null;

        // MaxDB is the default driver. Call setJDBCDriver before setConnectParam to select another
        // database.
        m_JDBCDriver = "com.sap.dbtech.jdbc.DriverSapDB";
        m_SecurityProvider = securityProvider;
    }

    /**
     * @return Returns the JDBC driver.
     */
    public String getJDBCDriver()
    {
        return m_JDBCDriver;
    }

    /**
     * @param jdbcDriver
     *            The JDBC driver to set.
     */
    public void setJDBCDriver(String jdbcDriver)
    {
        // Must be called before setConnectParam, because the driver name fixes the database type
        // there and connect loads this class.
        m_JDBCDriver = jdbcDriver;
    }

    /**
     * This method establishes the database connection to the passed parameters. If one of the connection parameters is
     * null or blank, the user is prompted for the correct value. After connecting to the database, the method creates
     * the synchronizer tables if requested. This method is equivalent to
     * <code>setConnectParam</code> and <code>connect</code> combined.
     *
     * @param host
     *            database host.
     * @param database
     *            database.
     * @param user
     *            database user.
     * @param password
     *            database password.
     * @throws Exception
     *             thrown if the connection could not be established.
     */
    public void connect(String host, String database, String user,
            String password, boolean use_ssl) throws Exception
    {
        connect(host, database, user, password, use_ssl, null);
    }

    /**
     * This method establishes the database connection to the passed parameters. If one of the connection parameters is
     * null or blank, the user is prompted for the correct value. After connecting to the database, the method creates
     * the synchronizer tables if requested. This method is equivalent to
     * <code>setConnectParam</code> and <code>connect</code> combined.
     *
     * @param host
     *            database host.
     * @param database
     *            database name.
     * @param user
     *            user.
     * @param password
     *            user password.
     * @param additionalURL
     *            a complete connect URL that is used if it contains host and database. Ignored if a null value
     *            is passed.
     * @throws Exception
     *             thrown if setConnectParam or connect failed.
     */
    public void connect(String host, String database, String user,
            String password, boolean use_ssl, String additionalURL)
            throws Exception
    {
        if (!setConnectParam(host, database, user, password, use_ssl, true,
                additionalURL))
            return;
        connect();
        // With a log window, the message is queued on the SWT display thread, since SWT widgets
        // may only be touched from that thread. getUrl() is then read when the runnable runs.
        if (SQLBuilder.hasLogWindow())
        {
            Display.getDefault().asyncExec(new Runnable()
            {
                public void run()
                {
                    SQLBuilder
                            .writeProt(new StringBuffer()
                                    .append(
                                            Resources
                                                    .getString("ConnectAction.Database.Connected"))
                                    .append(getUrl()).toString(), false);
                }
            });
        }
        else
            SQLBuilder.writeProt(new StringBuffer().append(
                    Resources.getString("ConnectAction.Database.Connected"))
                    .append(getUrl()).toString(), false);
    }

    /**
     * This method sets the connection parameter for the database. If one of the parameters is blank or <code>null</code> and
     * promptForMissing is true, the user is prompted for the correct value. The methods does not establish a connection.
     *
     * @param host
     *            the database host name.
     * @param database
     *            the database name.
     * @param user
     *            the database user.
     * @param password
     *            the password to the database user.
     * @param promptForMissing
     * @return <code>false</code> if the user cancelled the parameter dialog, otherwise true.
     * @throws SQLException
     *             thrown if the JDBC driver is unknown
     */
    public boolean setConnectParam(String host, String database, String user,
            String password, boolean useSSL, boolean promptForMissing)
            throws SQLException
    {
        return setConnectParam(host, database, user, password, useSSL,
                promptForMissing, null);
    }

    /**
     * This method sets the connection parameter for the database. If one of the parameters is blank or <code>null</code> and
     * promptForMissing is true, the user is prompted for the correct value. The methods does not establish a connection.
     *
     * @param host
     *            the database host name.
     * @param database
     *            the database name.
     * @param user
     *            the database user.
     * @param password
     *            The password to the database user.
     * @param promptForMissing
     * @param additionalURL
     *            a complete connect URL that is used if it contains the host (and database). Ignored if a null value is passed.
     * @return <code>false</code> if the user cancelled the parameter dialog, otherwise true.
     * @throws SQLException
     *             thrown if the JDBC driver is unknown
     */

    public boolean setConnectParam(String host, String database, String user,
            String password, boolean useSSL, boolean promptForMissing,
            String additionalURL) throws SQLException
    {
        // This is set before the driver check, so it changes even when an unknown driver throws
        // below.
        m_useSSL = useSSL;

        // MaxDB and MySQL need an exact class name. MinDB matches by prefix, and "Embedded"
        // anywhere in the name selects the embedded variant.
        if (m_JDBCDriver.equals("com.sap.dbtech.jdbc.DriverSapDB"))
        {
            m_databaseType = MAXDB;
        }
        else if (m_JDBCDriver.startsWith("com.sap.sdb.minDB"))
        {
            if (m_JDBCDriver.indexOf("Embedded") > -1)
            {
                m_databaseType = EMBEDDED_MINDB;
            }
            else
            {
                m_databaseType = MINDB;
            }
        }
        else if (m_JDBCDriver.equals("com.mysql.jdbc.Driver"))
        {
            m_databaseType = MYSQL;
        }
        else
        {
            throw new SQLException(Resources
                    .getString("ConDataBase.Unknown_JDBC_Driver"));
        }

        // A null or empty host is replaced by the DefaultHost resource before any prompting.
        if (host == null || host.length() < 1)
        {
            host = Resources.getString("DefaultHost");
        }

        // database, user and password must be non-null here because their lengths are read. A
        // missing database alone never prompts for MinDB.
        if (promptForMissing)
        {

            // check if host, database, user and password are empty (MinDB needs no database)
            if ((host.length() < 1)
                    && (m_databaseType != MINDB)
                    && (database.length() < 1) && (user.length() < 1)
                    && (password.length() < 1))
            {
                dlg = new UserAuthorizationDialog(m_parentShell);
                // check if host, database, user and/or password are empty
            }
            else if ((host.length() < 1)
                    || ((m_databaseType != MINDB) && (database
                            .length() < 1)) || (user.length() < 1)
                    || (password.length() < 1))
            {
                dlg = new UserAuthorizationDialog(m_parentShell, host, database,
                        user, password, useSSL);
            }
            if (dlg != null)
            {
                dlg.setBlockOnOpen(true);
                // Blocks until the dialog closes. Any return code other than 0 (JFace Window.OK)
                // counts as cancel, and the method then returns false without storing host,
                // database, user or password.
                int returnCode = dlg.open();
                // user cancelled UserAuthorizationDialog
                if (returnCode != 0)
                {
                    dlg = null;
                    return false;
                }
                host = dlg.getHost();
                database = dlg.getDatabase();
                user = dlg.getUser();
                password = dlg.getPassword();
                useSSL = dlg.getUseSSL();
            }
        }
        dlg = null;
        // Quoted names lose their quotes and keep their case, and unquoted names are upper-cased.
        // This also applies to the password, so an unquoted password is sent in upper case.
        user = buildQualifier(user);
        password = buildQualifier(password);
        m_host = host;
        m_database = database;
        m_user = user;
        m_passWord = password;
        // The dialog's SSL choice overrides the argument. It must be stored before the build
        // methods run, because they read m_useSSL.
        m_useSSL = useSSL;

        // An additionalURL is used only if it contains the host (and, for MaxDB and MySQL, the
        // database) as substrings.
        if (m_databaseType == MAXDB)
            m_connectString = buildMaxDBConnectString(m_host, m_database,
                    additionalURL);
        else if (m_databaseType == MINDB)
            m_connectString = buildMinDBConnectString(m_host, additionalURL);
        else if (m_databaseType == EMBEDDED_MINDB)
            m_connectString = buildEmbeddedMinDBConnectString(m_host,
                    additionalURL);
        else if (m_databaseType == MYSQL)
            m_connectString = buildMySQLConnectString(m_host, m_database,
                    additionalURL);

        return true;
    }

    /**
     * This method builds the maxdb connect url.
     *
     * @param host
     * @param database
     * @return the maxdb connect url
     */
    private String buildMaxDBConnectString(String host, String database,
            String additionalURL)
    {
        // use the additional URL if it already names host and database
        if (additionalURL != null && additionalURL.indexOf(host) >= 0
                && additionalURL.indexOf(database) >= 0)
            return additionalURL;
        String connectString = "jdbc:sapdb://";

        if (host != null)
            connectString += host;

        connectString += '/' + database + "?timeout=0";

        if (m_useSSL)
            connectString += "&transport=secure";

        return connectString;
    }

    /**
     * This method builds the mindb connect url.
     *
     * @param host
     * @return the mindb connect url
     */
    private String buildMinDBConnectString(String host, String additionalURL)
    {
        // use the additional URL if it already names the host
        if (additionalURL != null && additionalURL.indexOf(host) >= 0)
            return additionalURL;
        String connectString = "jdbc:MinDB://";

        if (host != null)
            connectString += host;

        return connectString;
    }

    /**
     * This method builds the embedded mindb connect url
     *
     * @param host
     * @return the embedded mindb connect url
     */
    private String buildEmbeddedMinDBConnectString(String host,
            String additionalURL)
    {
        // use the additional URL if it already names the host
        if (additionalURL != null && additionalURL.indexOf(host) >= 0)
            return additionalURL;

        String connectString = "jdbc:embeddedMinDB://";

        if (host != null)
            connectString += host;

        return connectString;
    }

    /**
     * This method builds the mysql connect url.
     *
     * @param host
     * @param database
     * @return the mysql connect url
     */
    private String buildMySQLConnectString(String host, String database,
            String additionalURL)
    {
        // use the additional URL if it already names host and database
        if (additionalURL != null && additionalURL.indexOf(host) >= 0
                && additionalURL.indexOf(database) >= 0)
            return additionalURL;
        String connectString = "jdbc:mysql://";

        if (host != null)
            connectString += host;

        connectString += "/" + database;

        if (m_useSSL)
            connectString += "?useSSL=true";

        return connectString;
    }

    /**
     * This method establishes the database connection to the parameters passed with
     * <code>setConnectParam</code>. After connecting to the database, the method creates the synchronizer tables
     * if requested.
     *
     * @throws Exception
     *             thrown if the connection could not be established.
     */
    public void connect() throws Exception
    {
        Connection connection = null;

        try
        {
            // Loading the class lets it register with DriverManager before getConnection.
            Class.forName(m_JDBCDriver);

            if (m_JDBCDriver.equals("com.sap.dbtech.jdbc.DriverSapDB"))
            {
                // buildQualifier removed quotes and upper-cased unquoted values, so MaxDB gets the
                // stored values in double quotes to keep that exact case. Example: stored ADMIN is
                // sent as "ADMIN".
                connection = DriverManager.getConnection(m_connectString,
                        new StringBuffer().append("\"").append(m_user)
                                .append("\"").toString(), new StringBuffer()
                                .append("\"").append(m_passWord).append("\"")
                                .toString());
            }
            else
            {
                connection = DriverManager.getConnection(m_connectString,
                        m_user, m_passWord);
            }

            // Nothing is committed automatically. Callers commit, and disconnect rolls back
            // whatever is still open.
            connection.setAutoCommit(false);

            // *** SQL isolation level read committed (WITHOUT REPEATABLE READ)

            connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            m_majorVersion = connection.getMetaData()
                    .getDatabaseMajorVersion();
            m_minorVersion = connection.getMetaData()
                    .getDatabaseMinorVersion();
            m_url = connection.getMetaData().getURL();
            if (m_JDBCDriver.equals("com.sap.dbtech.jdbc.DriverSapDB"))
            {
                // The pool exists only to run setReplicationSession on this connection and is
                // destroyed on both paths. On failure the error is logged and rethrown, the
                // connection is closed and m_connection stays null, so isConnected is false.
                ConnectionPool.createInstance(m_connectString, m_JDBCDriver,
                        m_user, m_passWord);
                try
                {
                    ConnectionPool.setReplicationSession(connection);
                }
                catch (Exception ex)
                {
                    SQLBuilder.writeProtAsync(ex);
                    ConnectionPool.destroyInstance();
                    throw ex;
                }
                ConnectionPool.destroyInstance();
            }
            try
            {
                // The Crypt key is the password with one surrounding quote pair removed. An empty
                // password makes charAt throw, which lands in the catch below: the error is
                // logged and rethrown, and connect does not set m_connection.
                String tmp = getPassWord();
                if ((tmp.charAt(0)) == SQL_QUOTATION_MARKS)
                    tmp = tmp.substring(1, (tmp.length() - 1));
                m_crypt = new Crypt(tmp, m_SecurityProvider);
            }
            catch (Exception ex)
            {
                SQLBuilder.writeProtAsync(ex);
                throw ex;
            }
            // here we create the synchronizer tables

            if (m_createDesignSchema == true || m_createRunTimeSchema )
            {
                new CreateSyncManTables(connection, m_JDBCDriver, m_schema,
                        true, m_createDesignSchema, m_createRunTimeSchema );
                if(m_createDesignSchema){
                  // check version of syncman gui tables	
                  checkTablesVersion(connection);
                }
            }

        }
        catch (SQLException ex)
        {
            // Callers get the message, SQL state and error code, but not the original exception as
            // cause.
            closeQuietly(connection);
            throw new SQLException(ex.getMessage(), ex.getSQLState(), ex
                    .getErrorCode());
        }
        catch (ClassNotFoundException ex)
        {
            throw new ClassNotFoundException(ex.getMessage());
        }
        catch (Exception ex)
        {
            closeQuietly(connection);
            throw new Exception(ex.getMessage());
        }

        // GenUID is seeded once per process: MaxDB from the database timestamp, MinDB from the
        // local clock. Embedded MinDB and MySQL throw here after the connection was opened.
        // m_connection is assigned only after every step succeeds, so isConnected is true only
        // then.
        if (!GenUID.getInit())
        {
            if (isMaxDB())
            {
                GenUID.init(DesignSQLLayer.getTimeStamp(connection));
            }
            else if (isMinDB())
            {
                GenUID.init(System.currentTimeMillis());
            }
            else
            {
                closeQuietly(connection);
                throw new SQLException(Resources
                        .getString("ConDataBase.Invalid_JDBC_Driver"));
            }
        }

        // set connected indicator for user interface
        m_connection = connection;
    }

    private static void closeQuietly(Connection connection)
    {
        if (connection == null)
            return;
        try
        {
            connection.rollback();
        }
        catch (SQLException ex)
        {
        }
        try
        {
            connection.close();
        }
        catch (SQLException ex)
        {
        }
    }

    public String getDataBase()
    {
        return m_database;
    }

    /**
     * Does nothing when not connected. Otherwise it clears the credentials and key and rolls back
     * before closing, since autocommit is off. Schema, connect string and URL are kept.
     */
    public void disconnect() throws SQLException
    {
        if (m_connection != null)
        {
            // Set instance variables
            m_host = null;
            m_database = null;
            m_user = null;
            m_passWord = null;
            m_useSSL = false;
            m_crypt = null;
            // disconnect from database
            m_connection.rollback();
            m_connection.close();

            // set connected indicator for user interface
            m_connection = null;
        }
    }

    public boolean isConnected()
    {
        if (m_connection == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public Connection getConnection()
    {
        return m_connection;
    }

    public String getPassWord()
    {
        return m_passWord;
    }

    public String getUser()
    {
        return m_user;
    }

    public String getHost()
    {
        return m_host;
    }

    public String getUrl()
    {
        return m_url;
    }

    public boolean getUseSSL()
    {
        return m_useSSL;
    }

    public String getConnectString()
    {
        return m_connectString;
    }

    public int getDatabaseMajorVersion()
    {
        return m_majorVersion;
    }

    public int getDatabaseMinorVersion()
    {
        return m_minorVersion;
    }

    /**
     * Example: schema SYNC and table T give "SYNC"."T" for MaxDB and MinDB. MySQL gives `T`
     * without the schema. Embedded MinDB gets null.
     */
    public String buildTableQualifier(String tableName)
    {
        if (m_databaseType == MAXDB || m_databaseType == MINDB)
        {
            return new StringBuffer().append(SQL_QUOTATION_MARKS).append(
                    m_schema).append(SQL_QUOTATION_MARKS).append(
                    SQL_NAME_SEPARATOR).append(SQL_QUOTATION_MARKS).append(
                    tableName).append(SQL_QUOTATION_MARKS).toString();
        }
        else if (m_databaseType == MYSQL)
        {
            return new StringBuffer().append("`").append(tableName).append("`")
                    .toString();
        }
        else
        {
            return null;
        }

    }

    public synchronized boolean isMaxDB()
    {
        return (m_databaseType == MAXDB);
    }

    public synchronized boolean isMinDB()
    {
        return (m_databaseType == MINDB);
    }

    public synchronized boolean isMySQL()
    {
        return (m_databaseType == MYSQL);
    }

    public String getSyncSchema()
    {
        return m_schema;
    }

    /**
     * This method builds a correct database qualifier. First, a beginning parameter quotation mark will be removed. If no
     * beginning quotation mark was found, all characters will be converted to upper case characters.
     *
     * @param name
     *            schema or table name.
     * @return the correct qualifier name.
     */
    private static String buildQualifier(String name)
    {
        // Null or empty names are returned unchanged.
        if (name == null || name.length() < 1)
            return name;

        String newName;
        if ((name.charAt(0)) == SQL_QUOTATION_MARKS)
        {
            // Drops the first and last character whatever the last one is. Example: "ab" with
            // quotes becomes ab, while Ab becomes AB.
            newName = name.substring(1, name.length() - 1);
        }
        else
        {
            newName = name.toUpperCase();
        }
        return newName;
    }

    public Crypt getCryptObject()
    {
        return m_crypt;
    }

    /**
     * This method creates the string representation of this object.
     *
     * @return host and database name, with a note if SSL is used.
     */
    public String toString()
    {
        // Example: dbhost:DB1 with SSL. After disconnect both parts print as null.
        return new StringBuffer().append(getHost()).append(":").append(
                getDataBase()).append(m_useSSL ? " with SSL" : "").toString();
    }

    /**
     * check version of syncman gui tables
     *
     * @param dbCon
     * @throws Exception
     */
    private void checkTablesVersion(Connection dbCon) throws Exception
    {
        // Every row's VERSION must equal Server.getVersion() ignoring case, and the first mismatch
        // throws with that table's name. An empty RD_TABLE_VERSIONS passes.
        Statement stmt = dbCon.createStatement();
        try
        {
            ResultSet result = stmt.executeQuery(new StringBuffer().append(
                    "SELECT TABLE_NAME,VERSION from \"").append(m_schema).append(
                    "\".").append("RD_TABLE_VERSIONS").toString());
            while (result.next())
            {
                String tabName = result.getString(1);
                String version = result.getString(2);
                if (!version.equalsIgnoreCase(Server.getVersion()))
                {
                    result.close();
                    throw new Exception(new StringBuffer().append(
                            "Wrong version of syncman gui table: ").append(tabName)
                            .toString());
                }
            }
            result.close();
        }
        finally
        {
            stmt.close();
        }

    }
}
