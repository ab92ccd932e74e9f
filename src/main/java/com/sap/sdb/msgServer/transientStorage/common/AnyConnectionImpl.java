package com.sap.sdb.msgServer.transientStorage.common;

import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;

public abstract class AnyConnectionImpl extends ConnectionDummy {
	// Storage for the driver, url and username to implement connection

	private AnyDriverImpl m_driver;

	private String m_url;

	private String m_username;

	// Collection of prepared statements whose closing could be forced
	// from the connection
	private HashMap m_prepStmtMap;

/**
 * Close the Connection 
 */
public void close() throws SQLException {

	// Make the prepared statements non-operational for e.g. setting
	// parameters
	if (m_prepStmtMap != null) {
		Iterator iter = getPrepStmtIterator();
		while (iter.hasNext()) {
			PreparedStatementDummy prepStmt = (PreparedStatementDummy) iter
					.next();
			prepStmt.clearReferences();
		}
		m_prepStmtMap = null;
	}

	// Release the reference to the driver
	m_driver = null;
}

/**
 * Creates an empty <code>Statement</code> object ready for executing SQL statements. 
 * @return Statement
 * @throws SQLException
 */
public Statement createStatement() throws SQLException {
	return new StatementImpl(this);
}
/**
 * Read only connections are not supported.
 * @return  false
 */
public boolean isReadOnly() throws SQLException {
	return false;
}
/**
 * Creates a PreparedStatement object for sending parameterized SQL statements to the database.
 * @param sql
 * @return PreparedStatement 
 * @throws SQLException
 */
public PreparedStatement prepareStatement(String sql) throws SQLException {
	// In case that no statement string was passed, throw an exception

	if (sql == null)
		throw ErrorMsg.newSQLException("SQL statement is null",
				ErrorMsg.RC_INVALID_STATEMENT);

	// Create a prepared statement via a proper instance of the
	// 		prepared statement class

	PreparedStatement prepStmt = m_driver.newPreparedStatement(this, sql);

	m_prepStmtMap.put(prepStmt, null);
	return prepStmt;

} 
/**
 * Constructs an object which implements the {@link java.sql.Connection} interface. 
 * @param driver
 * @param url
 * @param username
 */
protected AnyConnectionImpl(AnyDriverImpl driver, String url, String username) {
	m_driver = driver;
	m_url = url;
	m_username = username;
	m_prepStmtMap = new HashMap();
}

/**
 * Adds the specified PreparedStatement to its prepared statement map.
 * @param prepStmt
 */
public void addPrepStmt(PreparedStatement prepStmt) {
	m_prepStmtMap.put(prepStmt, null);
}

/**
 * Gets the AnyDriverImpl which stands behind this connection.  
 * @return AnyDriverImpl
 */
public AnyDriverImpl getDriver () {
	return m_driver;
}

/**
 * Gets the Iterator over the keys (prepared PreparedStatement ) of the prepared statement map.  
 * @return Iterator
 */
protected Iterator getPrepStmtIterator() {
	return m_prepStmtMap.keySet().iterator();
}

/**
 * Gets the username of this connection.  
 * @return String
 */
public String getUsername () {
	return m_username;
}

/**
 * Gets the URL of this connection.  
 * @return String
 */
String getURL() {
	return m_url;
}
/**
 * Removes the specified PreparedStatement from its prepared statement map.
 * @param prepStmt
 */
public void removePrepStmt (PreparedStatement prepStmt) {
	m_prepStmtMap.remove(prepStmt);
}
/**
 * Retrieves whether this Connection object supports batch updates.
 * @return false
 */
public boolean supportsBatchUpdates() {
	return false;
}
}
