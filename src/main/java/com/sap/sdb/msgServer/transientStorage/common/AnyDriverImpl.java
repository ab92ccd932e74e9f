package com.sap.sdb.msgServer.transientStorage.common;

import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class AnyDriverImpl implements Driver {

	// Any SQL exception that might occur during the registration
	private SQLException m_registerException = null;

	private static final String CONNECT_USER_PROPERTY = "user";

	private static final String CONNECT_PASSWORD_PROPERTY = "password";

	// Driver version information
	public static final String DATABASE_VERSION = "1.1.04";
	private static final int MAJOR_VERSION = 1;
	private static final int MINOR_VERSION = 1;

/**
 * Report if the Driver accepts the URL
 */
public boolean acceptsURL(String url) {
	String x = getURLPrefix();
	return url.startsWith(x);
}

/**
 * Attempt to connect to the database
 */
public Connection connect(String url, Properties info) throws SQLException {

	if (!acceptsURL(url))
		return null;

	// In case the registration at the DriverManager caused an exception, 
	//	throw this one
	if (m_registerException != null)
		throw m_registerException;

	// Get the user name and password and create a new connection object

	String username = info.getProperty(CONNECT_USER_PROPERTY);
	String password = info.getProperty(CONNECT_PASSWORD_PROPERTY);
	return getNewConnection(url, username, password);

}

/**
 * Return the major version
 */
public int getMajorVersion() {
	return MAJOR_VERSION;
}

/**
 * Return the minor version
 */
public int getMinorVersion() {
	return MINOR_VERSION;
}

/**
 * Return additional properties for the connection
 */
public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {

	DriverPropertyInfo infoArray[] = new DriverPropertyInfo[2];

	DriverPropertyInfo currInfo;
	currInfo = new DriverPropertyInfo(CONNECT_USER_PROPERTY, null);
	currInfo.value = info.getProperty(CONNECT_USER_PROPERTY);
	currInfo.required = true;
	infoArray[0] = currInfo;

	currInfo = new DriverPropertyInfo(CONNECT_PASSWORD_PROPERTY, null);
	currInfo.value = info.getProperty(CONNECT_PASSWORD_PROPERTY);
	currInfo.required = true;
	infoArray[1] = currInfo;

	return infoArray;
}

/**
 * Report if the driver is JDBC compliant
 */
public boolean jdbcCompliant() {
	return false;
}

/**
 * Return the driver class name.
 */
public abstract String getDriverClassName();

/**
 * Return the driver name combined with the fully qualified class name
 */
public String getDriverName() {
	return getDriverProductName() + " JDBC Driver, " + getDriverClassName();
}

/**
 * Return the driver product name.
 * 
 */
public abstract String getDriverProductName();

/**
 * Return the driver version
 */
public String getDriverVersion() {
	return DATABASE_VERSION;
}

public abstract AnyConnectionImpl getNewConnection (String url, String username, String password) throws SQLException;

/**
 * Product name; Same name as the driver product name.
 */
public String getProductName() {
	return getDriverProductName();
}

/**
 * Product version; Same version as the driver version.
 */
public String getProductVersion() {
	return DATABASE_VERSION;
}

/**
 *  Return the url prefix
 */
public abstract String getURLPrefix();

/**
 * Creates a PreparedStatement; not supported by default.
 * @param connection Connection the statement belongs to
 * @param sql SQL statement
 */
public PreparedStatement newPreparedStatement(AnyConnectionImpl connection, String sql) throws SQLException {
	throw ErrorMsg.notSupported(
		"PreparedStatement.newPreparedStatement ("
			+ connection.getUsername()
			+ ", "
			+ sql
			+ ")");
}

/**
 * Try to register the driver at the driver manager, unless an earlier
 * registration attempt has already failed. 
 */
public void registerAtDriverManager() {
	if (m_registerException == null)
		// No registration failure so far - register now. In case of
		// any error, suppress the exception but store it for later
		// reference.
		try {
			DriverManager.registerDriver(this);
		} catch (SQLException ex) {
			m_registerException = ex;
			System.out.println(ex.getMessage());
		}
}

/**
 * JDBC 4.x method, not supported.
 */
public Logger getParentLogger() throws SQLFeatureNotSupportedException {
	throw new SQLFeatureNotSupportedException("Driver.getParentLogger not supported");
}
}
