/*
 * A command-line tool that uses JDBC to reset example users on a master and a client database and
 * then create and fill the example tables. main defines the parameters in ApplicationParam and,
 * once they are accepted, runs doWork. doWork loads the drivers, calls handleUsers, and then,
 * unless clearing or creating the service user, builds the master tables followed by the two
 * client users' tables. Each step opens one connection through connect, runs SQL through execute,
 * and ends with commitRelease. The connection, statement, user name and database type fields are
 * shared and hold only one open connection at a time, so connect must come before any execute or
 * insert.
 */
package com.sap.sdb.syncMan.test;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * This class shows how to create the necessary tables by a Java program.
 * 
 * This class uses JDBC to accomplish its work.
 * 
 */
public class CreateExampleTables
{

	/**
	 * Both are true unless noMaster or noClient is given; they decide which databases handleUsers
	 * and the table steps touch.
	 */
	private boolean m_handleMaster;
	private boolean m_handleClient;
	/**
	 * When set, handleUsers drops users without recreating them, and doWork stops before creating
	 * tables.
	 */
	private boolean m_clear;
	/**
	 * When set, handleUsers only creates the service user on each handled database and drops
	 * nothing, and doWork then stops.
	 */
	private boolean m_createSyncuser;

	/**
	 * Set by connect from the URL prefix; grantTable issues its GRANT only when this is
	 * DATABASE_MAXDB.
	 */
	private int m_databaseType = DATABASE_UNKNOWN;

	/**
	 * These describe the single open connection; connect sets them and commitRelease or the error
	 * path in doWork clears them.
	 */
	private Connection m_connection = null;
	private Statement m_stmt = null;
	private String m_username = null;
	private String m_urlMaster = null;
	private String m_urlClient = null;
	private ApplicationParam m_param;
	/**
	 * Prepared on the first insert of a connection and nulled by commitRelease, so a later
	 * connection prepares its own.
	 */
	private PreparedStatement m_insertCustomer = null;
	private PreparedStatement m_insertReservation = null;
	
	private static final int DATABASE_UNKNOWN 	= 0;
	private static final int DATABASE_MAXDB 	= 1;
	private static final int DATABASE_MINDB 	= 2;
	private static final int DATABASE_MYSQL		= 3;

	/**
	 * connect matches these with startsWith against the whole URL; any other URL gives
	 * DATABASE_UNKNOWN.
	 */
	private static final String URL_PREFIX_MAXDB = "jdbc:sapdb:";
	private static final String URL_PREFIX_MINDB = "jdbc:mindb:";
	private static final String URL_PREFIX_MYSQL = "jdbc:mysql:";

	/**
	 * Parameter names registered with ApplicationParam; the first four are flags, the rest take
	 * values.
	 */
	private static final String PARAM_CLEAR 				= "clear";
	private static final String PARAM_CREATE_SYNCUSER 		= "createServiceUser";
	private static final String PARAM_NO_MASTER 			= "noMaster";
	private static final String PARAM_NO_CLIENT 			= "noClient";
	private static final String PARAM_MASTER_DRIVER 		= "masterDriver";
	private static final String PARAM_CLIENT_DRIVER			= "clientDriver";
	private static final String PARAM_MASTER_URL			= "masterURL";
	private static final String PARAM_CLIENT_URL			= "clientURL";
	private static final String PARAM_MASTER_USER 			= "masterUser";
	private static final String PARAM_MASTER_PASSWORD 		= "masterPassword";
	private static final String PARAM_CLIENT_USER 			= "clientUser";
	private static final String PARAM_CLIENT_PASSWORD 		= "clientPassword";

	/**
	 * Used when the driver or URL parameters are not given.
	 */
	private static final String DEFAULT_DRIVER				= "com.sap.dbtech.jdbc.DriverSapDB";
	private static final String DEFAULT_MASTER_URL			= "jdbc:sapdb://localhost/DBMASTER";
	private static final String DEFAULT_CLIENT_URL			= "jdbc:sapdb://localhost/DBCLIENT";

	/**
	 * Created when createServiceUser is set, and also the default login user and password for both
	 * databases.
	 */
	private static final String SYNCUSER 					= "DBSERVICE";
	private static final String SYNCUSER_PASSWORD 			= "SECRET";

	private static final String EXAMPLE_MASTER_USER 		= "USER_MASTER";
	private static final String EXAMPLE_MASTER_PASSWORD		= "MASTER";

	private static final String EXAMPLE_CLIENT1_USER 		= "USER1_CLIENT";
	private static final String EXAMPLE_CLIENT1_PASSWORD	= "CLIENT";

	private static final String EXAMPLE_CLIENT2_USER 		= "USER2_CLIENT";
	private static final String EXAMPLE_CLIENT2_PASSWORD	= "CLIENT";

	private static final String SCHEMA_MSGSERVER			= "MESSAGESERVICE";
	private static final String SCHEMA_SYNCSERVICE			= "SYNCHRONIZATIONSERVICE";

	static private final String DRIVER_CLASS = "JDBCDriverClass";
	static private final String PASSWORD = "password";
	static private final String URL = "databaseURL";
	static private final String USERNAME = "userName";

	/**
	 * Used in GRANT statements, so they must match the names in the CREATE TABLE texts below.
	 */
	private static final String TABLE_BOOKING 		= "booking";
	private static final String TABLE_GUEST 		= "guest";
	private static final String TABLE_CUSTOMER 		= "customer";
	private static final String TABLE_RESERVATION 	= "reservation";

	/**
	 * createUser appends this right after the password, hence the leading space.
	 */
	private static final String CREATE_EXAMPLE_USER_OPTIONS = " RESOURCE NOT EXCLUSIVE";

	private static final String CREATE_SYNCUSER_OPTIONS = " DBA NOT EXCLUSIVE REPLICATION";

	/**
	 * The line breaks in the CREATE TABLE texts only make the echoed SQL easier to read.
	 */
	private static final String LINE_SEP = System.getProperty("line.separator");
	/**
	 * grantTable completes this with the table name, " TO " and the grantee.
	 */
	private static final String GRANT_TABLE = "GRANT SELECT, INSERT, UPDATE, DELETE ON ";

	/**
	 * Created by client 2; guest holds a guest number, but no foreign key is declared.
	 */
	private static final String CREATE_TABLE_BOOKING =
		"CREATE TABLE booking" 							+ LINE_SEP +
		"     (id        INTEGER NOT NULL,"			+ LINE_SEP +
		"      arrival   DATE,"						+ LINE_SEP +
		"      departure DATE,"						+ LINE_SEP +
		"      guest     INTEGER,"					+ LINE_SEP +
		"      PRIMARY KEY (id))";

	/**
	 * Created by the master user, who also fills it, and by client 1, who leaves it empty.
	 */
	private static final String CREATE_TABLE_CUSTOMER =
		"CREATE TABLE customer" 						+ LINE_SEP +
		"     (cno       INTEGER NOT NULL,"			+ LINE_SEP +
		"      title     CHAR (10),"					+ LINE_SEP +
		"      firstname CHAR (20),"					+ LINE_SEP +
		"      name      CHAR (20),"					+ LINE_SEP +
		"      zip       CHAR  (5),"					+ LINE_SEP +
		"      city      CHAR (20),"					+ LINE_SEP +
		"      state     CHAR  (5),"					+ LINE_SEP +
		"      address   CHAR (30),"					+ LINE_SEP +
		"      portrait  LONG BYTE,"					+ LINE_SEP +
		"      PRIMARY KEY (cno))";

	private static final String CREATE_TABLE_GUEST =
		"CREATE TABLE guest" 							+ LINE_SEP +
		"     (guest     INTEGER NOT NULL,"			+ LINE_SEP +
		"      surname   CHAR (20),"					+ LINE_SEP +
		"      firstname CHAR (20),"					+ LINE_SEP +
		"      title     CHAR (10),"					+ LINE_SEP +
		"      PRIMARY KEY (guest))";

	/**
	 * Master only; cno holds one of the customer numbers that createMasterTables inserts.
	 */
	private static final String CREATE_TABLE_RESERVATION =
		"CREATE TABLE reservation" 						+ LINE_SEP +
		"     (rno       INTEGER NOT NULL,"			+ LINE_SEP +
		"      cno       INTEGER,"					+ LINE_SEP +
		"      type      CHAR (10),"					+ LINE_SEP +
		"      arrival   DATE,"						+ LINE_SEP +
		"      departure DATE,"						+ LINE_SEP +
		"      PRIMARY KEY (rno))";

	/**
	 * Vendor codes compared with getErrorCode in executeIgnoreError: dropUser tolerates the first
	 * and createUser the second.
	 */
	private static final int RC_UNKNOWN_USER_NAME 		= -4003;
	private static final int RC_DUPLICATE_USER_NAME 	= -6006;
	
	/**
	 * Stand alone application to drop and recreate the example users
	 * and tables for the message service example.
	 */

	public static void main(String[] argv)
	{
		// Parameters are defined after construction; createProperties below decides whether the
		// run goes ahead.
		ApplicationParam param = new ApplicationParam(argv);
		param.defineBoolParam(PARAM_CLEAR, 					"drops the schemas and users");
		param.defineBoolParam(PARAM_CREATE_SYNCUSER, 		"creates the user " + SYNCUSER);
		param.defineBoolParam(PARAM_NO_MASTER, 				"without master database");
		param.defineBoolParam(PARAM_NO_CLIENT, 				"without client database");
		param.defineParam(	  PARAM_MASTER_DRIVER, 			DRIVER_CLASS, DEFAULT_DRIVER);
		param.defineParam(	  PARAM_CLIENT_DRIVER, 			DRIVER_CLASS, DEFAULT_DRIVER);
		param.defineParam(    PARAM_MASTER_URL,				URL,	DEFAULT_MASTER_URL);
		param.defineParam(    PARAM_CLIENT_URL,				URL,	DEFAULT_CLIENT_URL);
		param.defineParam(    PARAM_MASTER_USER,			USERNAME, SYNCUSER);
		param.defineParam(    PARAM_MASTER_PASSWORD, 		PASSWORD, SYNCUSER_PASSWORD);
		param.defineParam(    PARAM_CLIENT_USER,			USERNAME, SYNCUSER);
		param.defineParam(    PARAM_CLIENT_PASSWORD, 		PASSWORD, SYNCUSER_PASSWORD);

		// Work starts only when createProperties returns true.
		if (param.createProperties())
		{
			CreateExampleTables test;
			test = new CreateExampleTables(param);
			test.doWork();
		}
	}

	private void doWork()
	{
		String[] skipList = { "Password" };
		m_param.printParameters(skipList);
		// The flags are read once into fields that handleUsers and the create steps consult.
		m_handleMaster = !m_param.getBoolean(PARAM_NO_MASTER);
		m_handleClient = !m_param.getBoolean(PARAM_NO_CLIENT);
		m_clear = m_param.getBoolean(PARAM_CLEAR);
		m_createSyncuser = m_param.getBoolean(PARAM_CREATE_SYNCUSER);

		try
		{
			if (m_handleMaster)
			{
				// If a driver fails to load, the run ends before any connection is opened.
				if (!m_param.loadJDBCDriver(PARAM_MASTER_DRIVER))
					return;
				m_urlMaster = m_param.getString(PARAM_MASTER_URL);
			}
				
			if (m_handleClient)
			{
				if (!m_param.loadJDBCDriver(PARAM_CLIENT_DRIVER))
					return;
				m_urlClient = m_param.getString(PARAM_CLIENT_URL);
			}
				
			// Users are handled first because the table steps log in as the example users that
			// handleUsers creates.
			handleUsers();

			// Clearing or creating the service user is a run of its own, so no tables are built.
			if (m_clear  || m_createSyncuser)
				return;

			if (m_handleMaster)
				createMasterTables();

			// Both client users share the client URL; client 1 runs before client 2.
			if (m_handleClient)
			{
				createClient1Tables();
				createClient2Tables();
			}
		}
		catch (SQLException ex)
		{
			// Only the connection open at the failure is rolled back; steps already ended by
			// commitRelease stay committed.
			printException(ex);
			if (m_connection != null)
			{
				try
				{
					m_connection.rollback();
				}
				catch (SQLException e)
				{
					printException(e);
				}
				// Close is attempted even if rollback failed, and the fields are reset either way.
				try
				{
					m_connection.close();
				}
				catch (SQLException e)
				{
					printException(e);
				}
				m_connection = null;
				m_stmt = null;
			}
		}
	}

	private CreateExampleTables(ApplicationParam param)
	{
		m_param = param;
	}

	/**
	 * Disconnects from a database.
	 */
	private void commitRelease() throws SQLException
	{
		// Because connect turns autocommit off, this commit is what makes the step's statements
		// last; every per-connection field is then reset for the next connect.
		System.out.println();
		System.out.println("COMMIT RELEASE " + m_username);

		m_stmt = null;
		m_connection.commit();
		m_connection.close();
		m_username = null;
		m_connection = null;
		m_insertCustomer = null;
		m_insertReservation = null;
	}

	/**
	 * Connects to a database with the given username and password.
	 */
	private void connect(String url, String username, String password) throws SQLException
	{
		System.out.println();
		System.out.println("---------------------------------------------");
		System.out.println();
		System.out.println("CONNECT " + username);

		// This overwrites m_connection, so the previous step must already have called
		// commitRelease.
		m_connection = DriverManager.getConnection(url, username, password);

		m_username = username;

		if (url.startsWith(URL_PREFIX_MAXDB))
			m_databaseType = DATABASE_MAXDB;
		else if (url.startsWith(URL_PREFIX_MINDB))
			m_databaseType = DATABASE_MINDB;
		else if (url.startsWith(URL_PREFIX_MYSQL))
			m_databaseType = DATABASE_MYSQL;
		else
			m_databaseType = DATABASE_UNKNOWN;

		// With autocommit off, a step's statements commit together in commitRelease or roll back
		// in doWork.
		m_connection.setAutoCommit(false);

		m_stmt = m_connection.createStatement();

		printDatabaseConnection();
	}

	/**
	 * Creates the tables of the first client user.
	 */
	private void createClient1Tables() throws SQLException
	{
		// Logs in as the client user itself, so the created table belongs to that user.
		connect(m_urlClient, EXAMPLE_CLIENT1_USER, EXAMPLE_CLIENT1_PASSWORD);

		execute(CREATE_TABLE_CUSTOMER);

		// The grantee is the value of the clientUser parameter, by default the service user;
		// nothing happens unless the type is DATABASE_MAXDB.
		grantTable(TABLE_CUSTOMER, PARAM_CLIENT_USER);

		commitRelease();
	}
	/**
	 * Creates the tables of the second client user.
	 */
	private void createClient2Tables() throws SQLException
	{
		connect(m_urlClient, EXAMPLE_CLIENT2_USER, EXAMPLE_CLIENT2_PASSWORD);

		execute(CREATE_TABLE_BOOKING);

		execute(CREATE_TABLE_GUEST);

		grantTable(TABLE_BOOKING, PARAM_CLIENT_USER);

		grantTable(TABLE_GUEST, PARAM_CLIENT_USER);

		commitRelease();
	}
	/**
	 * Creates and fills the tables of the master user.
	 */
	private void createMasterTables() throws SQLException
	{
		// Creates, grants and fills the tables in one transaction, committed by the final
		// commitRelease.
		connect(m_urlMaster, EXAMPLE_MASTER_USER, EXAMPLE_MASTER_PASSWORD);

		execute(CREATE_TABLE_CUSTOMER);

		execute(CREATE_TABLE_RESERVATION);

		grantTable(TABLE_CUSTOMER, PARAM_MASTER_USER);

		grantTable(TABLE_RESERVATION, PARAM_MASTER_USER);

		insertCustomer(3000, "Mrs",      "Jenny",
		               "Porter",     "10580", "New York",      "NY",   "1340 N.Ash Street, #3");

		insertCustomer(3100, "Mr",       "Peter",
		               "Brown",      "48226", "Detroit",       "MI",   "1001 34th Str., APT.3");

		// A null firstname goes through setString unchanged; only title has its own null branch.
		insertCustomer(3200, "Company", null,
		               "Datasoft",   "90018", "Los Angeles",   "CA",   "486 Maple Str.");

		insertCustomer(3300, "Mrs",      "Rose",
		               "Brian",      "75243", "Dallas",        "TX",   "500 Yellowstone Drive, #2");

		insertCustomer(3400, "Mrs",      "Mary",
		               "Griffith",   "20005", "Washington",    "DC",   "3401 Elder Lane");

		insertCustomer(3500, "Mr",       "Martin",
		               "Randolph",   "60615", "Chicago",       "IL",   "340 MAIN STREET, #7");

		insertCustomer(3600, "Mrs",      "Sally",
		               "Smith",      "75243", "Dallas",        "TX",   "250 Curtis Street");

		insertCustomer(3700, "Mr",       "Mike",
		               "Jackson",    "45211", "Cincinnati",    "OH",   "133 BROADWAY APT. 1");

		insertCustomer(3800, "Mrs",      "Rita",
		               "Doe",        "97213", "Portland",      "OR",   "2000 Humboldt Str., #6");

		insertCustomer(3900, "Mr",       "George",
		               "Howe",       "75243", "Dallas",        "TX",   "111 B Parkway, #23");

		insertCustomer(4000, "Mr",       "Frank",
		               "Miller",     "95054", "Santa Clara",   "CA",   "27 5th Str., 76");

		insertCustomer(4100, "Mrs",      "Susan",
		               "Baker",      "90018", "Los Angeles",   "CA",   "200 MAIN STREET, #94");

		insertCustomer(4200, "Mr",       "Joseph",
		               "Peters",     "92714", "Irvine",        "CA",   "700 S. Ash Str., APT.12");

		insertCustomer(4300, "Company", null,
		               "TOOLware",   "20019", "Washington",    "DC",   "410 Mariposa Str., #10");

		insertCustomer(4400, "Mr",       "Antony",
		               "Jenkins",    "20903", "Silver Spring", "MD",   "55 A Parkway, #15");

		// Each cno used here belongs to a customer inserted above in the same transaction.
		insertReservation(100, 3000, "single", "2004-11-13", "2004-11-15");
		insertReservation(110, 3000, "double", "2004-12-24", "2005-01-06");

		insertReservation(120, 3200, "suite",  "2004-11-14", "2004-11-18");

		insertReservation(130, 3900, "single", "2005-02-01", "2005-02-03");

		insertReservation(150, 3600, "double", "2005-03-14", "2005-03-24");

		insertReservation(140, 4300, "double", "2004-04-12", "2004-04-30");

		insertReservation(160, 4100, "single", "2004-04-12", "2004-04-15");

		insertReservation(170, 4400, "suite",  "2004-09-01", "2004-09-03");

		insertReservation(180, 3100, "double", "2004-12-23", "2005-01-08");

		insertReservation(190, 4300, "double", "2004-11-14", "2004-11-17");

		commitRelease();
	}

	/**
	 * Creates a new user.
	 * Ignores an error if the user already exists.
	 */
	private void createUser(String username, String password, String options) throws SQLException
	{
		// The name and password are placed into the SQL text as given. For example: CREATE USER
		// USER1_CLIENT PASSWORD CLIENT RESOURCE NOT EXCLUSIVE.
		String sql = "CREATE USER " + username + " PASSWORD " + password + options;
		
		// A duplicate-name error means the user already exists, so it is ignored; any other error
		// propagates.
		executeIgnoreError(sql, RC_DUPLICATE_USER_NAME);
	}

	/**
	 * Any failure, such as a missing schema, is printed and swallowed, so the caller continues.
	 */
	private void dropSchema(String schema) throws SQLException
	{
		try
		{
			execute("DROP SCHEMA " + schema);
		}
		catch (SQLException ex)
		{
			System.out.println("   --> " + ex.getMessage());
		}
	}

	/**
	 * Drops the user.
	 * Ignores an error if the user does not exists.
	 */
	private void dropUser(String username) throws SQLException
	{
		// A drop of a user that does not exist is tolerated through the unknown-user code.
		executeIgnoreError("DROP USER " + username, RC_UNKNOWN_USER_NAME);
	}
	/**
	 * Executes an SQL statement.
	 */
	private void execute(String sql) throws SQLException
	{
		System.out.println();
		System.out.println(sql);

		// Uses the statement created by connect, so a connection must be open.
		m_stmt.execute(sql);
	}

	private void executeIgnoreError(String sql, int ignoreErrorCode) throws SQLException
	{
		try
		{
			execute(sql);
		}
		catch (SQLException ex)
		{
			// Only the one given code is swallowed and printed; any other error is rethrown to
			// doWork.
			if (ex.getErrorCode() != ignoreErrorCode)
				throw ex;
			System.out.println("   --> " + ex.getMessage());
		}
	}

	/**
	 * Grants access on a table to the user named by the given parameter.
	 * Only done on MaxDB.
	 */

	private void grantTable(String tableName, String paramUser) throws SQLException
	{
		if (m_databaseType != DATABASE_MAXDB)
			return;

		// The grantee is looked up through the parameter name on each call; for example, paramUser
		// clientUser with its default gives "... TO DBSERVICE".
		execute(GRANT_TABLE + tableName + " TO " + m_param.getString(paramUser));
	}

	/**
	 * Creates the synchronization user, or drops the service schemas and
	 * example users and recreates the example users unless clearing.
	 */

	private void handleUsers() throws SQLException
	{
		// Logs in with the masterUser and masterPassword parameters, which default to the service
		// user.
		if (m_handleMaster)
		{
			connect(m_urlMaster, m_param.getString(PARAM_MASTER_USER), m_param.getString(PARAM_MASTER_PASSWORD));
	
			// With createServiceUser set, no schema or example user on this database is dropped or
			// created.
			if (m_createSyncuser)
				createUser(SYNCUSER, SYNCUSER_PASSWORD, CREATE_SYNCUSER_OPTIONS);
			else
			{
				// The message schema is dropped before the synchronization schema; both are
				// dropped before the example user.
				try
				{
					// Drop message service Schema to delete all synchronization messages.
					dropSchema(SCHEMA_MSGSERVER);
					// Drop synchronization service Schema to delete all synchronization meta data.
					dropSchema(SCHEMA_SYNCSERVICE);
				}
				catch (SQLException ex)
				{
					System.out.println("   --> " + ex.getMessage());
				}
				
				// Dropped whether or not it exists, then recreated unless clearing, so tables
				// start empty.
				dropUser(EXAMPLE_MASTER_USER);
				
				if (!m_clear)
					createUser(EXAMPLE_MASTER_USER, EXAMPLE_MASTER_PASSWORD, CREATE_EXAMPLE_USER_OPTIONS);
			}
				
			commitRelease();
		}
			
		if (m_handleClient)
		{
			// Logs in with the clientUser and clientPassword parameters.
			connect(m_urlClient, m_param.getString(PARAM_CLIENT_USER), m_param.getString(PARAM_CLIENT_PASSWORD));

			if (m_createSyncuser)
				createUser(SYNCUSER, SYNCUSER_PASSWORD, CREATE_SYNCUSER_OPTIONS);
			else
			{
				try
				{			
					// On the client, only the synchronization schema is dropped, not the message
					// schema.
					dropSchema(SCHEMA_SYNCSERVICE);
				}
				catch (SQLException ex)
				{
					System.out.println("   --> " + ex.getMessage());
				}
				
				// Both client users are dropped before either is recreated.
				dropUser(EXAMPLE_CLIENT1_USER);
				dropUser(EXAMPLE_CLIENT2_USER);

				if (!m_clear)
				{
					createUser(EXAMPLE_CLIENT1_USER, EXAMPLE_CLIENT1_PASSWORD, CREATE_EXAMPLE_USER_OPTIONS);
					createUser(EXAMPLE_CLIENT2_USER, EXAMPLE_CLIENT2_PASSWORD, CREATE_EXAMPLE_USER_OPTIONS);
				}			
			}
	
			// This commits the client's user changes before createClient1Tables opens a new
			// connection.
			commitRelease();
		}
	}

	private void insertCustomer(int cno, String title, String firstname, String name,
	                      String zip, String city, String state, String address) throws SQLException
	{
		// Prepared once per connection; commitRelease nulls it so the next connection prepares its
		// own.
		if (m_insertCustomer == null)
		{
			m_insertCustomer = m_connection.prepareStatement(
							"INSERT INTO customer (cno, title, firstname, name, zip, city, state, address)"+
							" VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
			System.out.println();
		}

		// JDBC parameter indexes start at 1; i advances once per column, in the INSERT's column
		// order.
		int i = 1;
		m_insertCustomer.setInt(i++, cno);
		// A null title is bound with setNull as CHAR; the other string columns use setString even
		// when null, as firstname does for companies.
		if (title == null)
			m_insertCustomer.setNull(i++, Types.CHAR);
		else
			m_insertCustomer.setString(i++, title);

		m_insertCustomer.setString(i++, firstname);
		m_insertCustomer.setString(i++, name);
		m_insertCustomer.setString(i++, zip);
		m_insertCustomer.setString(i++, city);
		m_insertCustomer.setString(i++, state);
		m_insertCustomer.setString(i++, address);
		// Logs the name before executing, so on failure the last printed row is the failing one.
		System.out.println("INSERT customer " + name);
		m_insertCustomer.execute();
	}

	private void insertReservation(int rno, int cno, String type, String arrival,
								   String departure) throws SQLException
	{
		if (m_insertReservation == null)
		{
			m_insertReservation = m_connection.prepareStatement(
						"INSERT INTO reservation (rno, cno, type, arrival, departure)"+
						" VALUES (?, ?, ?, ?, ?)");
			System.out.println();
		}

		// Indexes run from 1 to 5 in the INSERT's column order.
		int i = 1;
		m_insertReservation.setInt(i++, rno);
		m_insertReservation.setInt(i++, cno);
		m_insertReservation.setString(i++, type);
		// The dates are bound as yyyy-mm-dd strings, and converting them to DATE is left to the
		// driver and database.
		m_insertReservation.setString(i++, arrival);
		m_insertReservation.setString(i++, departure);
		System.out.println("INSERT reservation " + rno);

		m_insertReservation.execute();
	}

	/**
	 * Reads the login name back from the connection's metadata rather than using the requested
	 * name.
	 */
	void printDatabaseConnection() throws SQLException
	{
		DatabaseMetaData metaData = m_connection.getMetaData();
		String user = metaData.getUserName();

		System.out.println();
		System.out.println("Database URL : " + metaData.getURL());
		System.out.println("Database user: " + user);

		// Product and driver details are printed only for logins matching the masterUser or
		// clientUser parameter, so with defaults not for the example users.
		if (user.equals(m_param.getString(PARAM_MASTER_USER)) || user.equals(m_param.getString(PARAM_CLIENT_USER)))
		{
			System.out.println("Product name : " + metaData.getDatabaseProductName());
			System.out.println("Product vers : " + metaData.getDatabaseProductVersion());
			System.out.println("JDBC driver  : " + metaData.getDriverVersion());
		}
	}

	/**
	 * Prints an exception.
	 */
	private void printException(Exception ex)
	{
		// Non-SQL exceptions print through toString. SQL ones print as "SQLException <code>:
		// <message>", with toString standing in for a null message and ": <state>" added when a
		// SQL state exists.
		if (ex instanceof SQLException)
		{
			SQLException e = (SQLException) ex;
			String msg = e.getMessage();
			if (e.getMessage() == null)
				msg = e.toString();
			String msgOutput = "SQLException " + e.getErrorCode() + ": " + msg;
			if (e.getSQLState() == null)
				System.out.println(msgOutput);
			else
				System.out.println(msgOutput + ": " + e.getSQLState());
		}
		else
		{
			System.out.println(ex.toString());
		}
	}
}
