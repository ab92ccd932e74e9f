package com.sap.sdb.msgServer.transientStorage.common;

import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public abstract class ConnectionDummy implements Connection {

/**
 *	Clears all warnings reported for this Connection object. Clearing 
 * 	warnings is not supported.
 */
public void clearWarnings() throws SQLException {
	throw ErrorMsg.notSupported("Connection.clearWarnings");
}

/**
 * Closes the connection.
 */
public abstract void close() throws SQLException;

/**
 * Makes all changes of the current transaction permanent.
 */
public abstract void commit() throws SQLException;

/**
 * Creates a <CODE>Statement</CODE> object for sending SQL statements to 
 * 	the database.
 */
public abstract Statement createStatement() throws SQLException;

/**
 * Creates a <CODE>Statement</CODE> object that will generate 
 * 	<CODE>ResultSet</CODE> objects with the given type and concurrency. 
 * 	Scroll insensitive and updatable result sets are not supported.
 */
public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
	checkResultSetType (resultSetType);
	checkResultSetConcurrency (resultSetConcurrency);
	return createStatement ();

}

/**
 * Creates a <CODE>Statement</CODE> object that will generate 
 * 	<CODE>ResultSet</CODE> objects with the given type, concurrency, and 
 * 	holdability. Scroll insensitive and updatable result sets as well as 
 * 	closing cursors at commit are not supported.
 */
public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
	checkResultSetType (resultSetType);
	checkResultSetConcurrency (resultSetConcurrency);
	checkResultSetHoldability (resultSetHoldability);
	return createStatement ();

}

/**
 * Gets the current auto-commit state.
 */
public abstract boolean getAutoCommit() throws SQLException;
/**
 * Returns the given connection's catalog name. Catalogs are not 
 * 	supported, so null is returned.
 */
public String getCatalog() throws SQLException {
	return null;
}

/**
 * Returns the holdability of ResultSet objects associated with this 
 * 	connection, which is always <CODE>HOLD_CURSORS_OVER_COMMIT</CODE>.
 * 
 */
public int getHoldability() {
	return ResultSet.HOLD_CURSORS_OVER_COMMIT;
}

/**
 * Returns a DatabaseMetaData object for this connection. Not supported 
 * 	by default.
 * 
 */
public DatabaseMetaData getMetaData() throws SQLException  {
	throw ErrorMsg.notSupported("Connection.getMetaData");
}

/**
 * Gets the current transaction isolation level.
 */
public abstract int getTransactionIsolation() throws SQLException;

/**
 * Gets the type map object associated with this connection. Type maps 
 * 	are not supported, so an exception will be thrown.
 */
public Map getTypeMap() throws SQLException {
	throw ErrorMsg.notSupported("Connection.getTypeMap");
}

/**
 * Retrieves the first warning reported by calls on this Connection object.
 * Warnings are not supported, so an exception will be thrown. 
 */
public SQLWarning getWarnings() throws SQLException {
	throw ErrorMsg.notSupported("Connection.getWarnings");
}

/**
 * Returns whether the Connection object has been closed.
 * 
 */
public abstract boolean isClosed() throws SQLException ;

/**
 * Returns whether the Connection object is in read-only mode.
 */
public abstract boolean isReadOnly() throws SQLException;

/**
 * Converts the given SQL statement into the native syntax. Not supported.
 */
public String nativeSQL(String sql) throws SQLException {
	throw ErrorMsg.notSupported("Connection.nativeSQL");
}

/**
 * Creates a <CODE>CallableStatement</CODE> object for calling database 
 * 	stored procedures.
 *
 * This function is not supported. 
 */
public CallableStatement prepareCall(String sql) throws SQLException {
	throw ErrorMsg.notSupported("Connection.prepareCall"); 
}

/**
 * Creates a <CODE>CallableStatement</CODE> object that will generate 
 * 	<CODE>ResultSet</CODE> objects with the given type and concurrency.
 *
 * This function is not supported. 
 */
public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
	throw ErrorMsg.notSupported("Connection.prepareCall");
}

/**
 * Creates a <CODE>CallableStatement</CODE> object that will generate 
 * 	<CODE>ResultSet</CODE> objects with the given type, concurrency and 
 * 	holdability.
 *
 * This function is not supported. 
 */
public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
	throw ErrorMsg.notSupported("Connection.prepareCall");
}

/**
 * Creates a <CODE>PreparedStatement</CODE> object for sending 
 * 	parameterized SQL statements to the database.
 */
public abstract PreparedStatement prepareStatement(String sql) throws SQLException;

/**
 * Creates a <CODE>PreparedStatement</CODE> object that has the 
 * 	capability to retrieve auto-generated keys. Not supported.
 * 
 */
public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
	throw ErrorMsg.notSupported("Connection.prepareStatement(String, int)");
}

/**
 * Creates a <CODE>PreparedStatement</CODE> object that will generate 
 * ResultSet objects with the given type and concurrency. Scroll insensitive 
 * 	and updatable result sets are not supported.
 */
public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
	checkResultSetType (resultSetType);
	checkResultSetConcurrency (resultSetConcurrency);
	return prepareStatement (sql);
}

/**
 * Creates a <CODE>PreparedStatement</CODE> object that will generate 
 * 	<CODE>ResultSet</CODE> objects with the given type, concurrency, and 
 * 	holdability. Scroll insensitive and updatable result sets as well as 
 * 	closing cursors at commit are not supported.
 */
public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
	checkResultSetType (resultSetType);
	checkResultSetConcurrency (resultSetConcurrency);
	checkResultSetHoldability (resultSetHoldability);
	return prepareStatement (sql);
}

/**
 * Creates a <CODE>PreparedStatement</CODE> object that has the 
 * 	capability to retrieve auto-generated keys for the given column 
 * 	indexes. Not supported.
 * 
 */
public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
	throw ErrorMsg.notSupported("Connection.prepareStatement(String, int[])");
}

/**
 * Creates a <CODE>PreparedStatement</CODE> object that has the 
 * 	capability to retrieve auto-generated keys for the given column 
 * 	names. Not supported.
 * 
 */
public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
	throw ErrorMsg.notSupported("Connection.prepareStatement(String, String[])");
}

/**
 * Removes the given Savepoint object from the current transaction.
 */
public abstract void releaseSavepoint(Savepoint savepoint) throws SQLException;

/**
 * Undoes all changes made in the current transaction.
 */
public abstract void rollback() throws SQLException;

/**
 * Undoes all changes made after the specified Savepoint was set.
 */
public abstract void rollback(Savepoint savepoint) throws SQLException;

/**
 * Sets this connection's auto-commit mode to the given state.
 */
public abstract void setAutoCommit(boolean autoCommit) throws SQLException ;

/**
 * Sets the given catalog name. Catalogs are not supported, so an 
 * 	exception will be thrown.
 */
public void setCatalog(String catalog) throws SQLException {
	throw ErrorMsg.notSupported("Connection.setCatalog");
}

/**
 * Changes the holdability of ResultSet objects created using this 
 * 	Connection object. Only <CODE>HOLD_CURSORS_OVER_COMMIT</CODE> is 
 * 	supported.
 */
public void setHoldability(int holdability) throws SQLException {
	checkResultSetHoldability(holdability);
}

/**
 * Puts this connection in read-only mode. Not supported.
 */
public void setReadOnly(boolean readOnly) throws SQLException {
	throw ErrorMsg.notSupported("Connection.setReadOnly");
}

/**
 * Creates an unnamed savepoint in the current transaction and returns the 
 * 	new Savepoint object that represents it.
 */
public abstract Savepoint setSavepoint() throws SQLException;

/**
 * Creates a savepoint with the given name in the current transaction and 
 * 	returns the new Savepoint object that represents it.
 */
public abstract Savepoint setSavepoint(String name) throws SQLException;

/**
 * Changes the transaction isolation level to the given level.
 */
public abstract void setTransactionIsolation(int level) throws SQLException;

/**
 * Transient driver does not support type maps, thus no specified maps 
 * 	will be installed and therefore no method <CODE>setTypeMap</CODE> is
 * 	supported.
 */
public void setTypeMap(Map map) throws SQLException {
	throw ErrorMsg.notSupported("Connection.setTypeMap");
}

/**
 * Check the type of a result set. In case the desired type of the result 
 * 	set is <CODE>TYPE_SCROLL_INSENSITIVE</CODE>, because this is not 
 * 	supported, throw an exception.
 *
 * @param resultSetType 	The desired scrolling type of the result set.
 * @exception SQLException	Thrown if a scroll insensitive result set 
 * 		is desired.
 */
private void checkResultSetType (int resultSetType) throws SQLException {
	if (resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE)
		throw ErrorMsg.notSupported ("ResultSet.TYPE_SCROLL_INSENSITIVE");
}

/**
 * Check the concurrency type of a result set. In case the desired type
 * 	of the result set is <CODE>CONCUR_UPDATABLE</CODE>, because this is not 
 * 	supported, throw an exception.
 *
 * @param resultSetConcurrency 	The desired concurrency of the result set.
 * @exception SQLException		Thrown if an updatable result set is
 * 		desired.
 */
private void checkResultSetConcurrency (int resultSetConcurrency) throws SQLException {
	if (resultSetConcurrency == ResultSet.CONCUR_UPDATABLE)
		throw ErrorMsg.notSupported ("ResultSet.CONCUR_UPDATABLE");
}

/**
 * Check the desired holdability result set setting. In case the holdability 
 * 	of the result set is <CODE>CLOSE_CURSORS_AT_COMMIT</CODE>, because this 
 * 	is not supported, throw an exception.
 *
 * @param resultSetHoldability 	The desired holdability of the result set.
 * @exception SQLException		Thrown if closing all cursors at commit
 * 		is desired.
 */
private void checkResultSetHoldability (int resultSetHoldability) throws SQLException {
	if (resultSetHoldability ==  ResultSet.CLOSE_CURSORS_AT_COMMIT)
		throw ErrorMsg.notSupported ("ResultSet.CLOSE_CURSORS_AT_COMMIT");
}

/**
 * JDBC 4.x methods, not supported.
 */
public void abort(Executor executor) throws SQLException {
	throw ErrorMsg.notSupported("Connection.abort");
}

public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
	throw ErrorMsg.notSupported("Connection.createArrayOf");
}

public Blob createBlob() throws SQLException {
	throw ErrorMsg.notSupported("Connection.createBlob");
}

public Clob createClob() throws SQLException {
	throw ErrorMsg.notSupported("Connection.createClob");
}

public NClob createNClob() throws SQLException {
	throw ErrorMsg.notSupported("Connection.createNClob");
}

public SQLXML createSQLXML() throws SQLException {
	throw ErrorMsg.notSupported("Connection.createSQLXML");
}

public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
	throw ErrorMsg.notSupported("Connection.createStruct");
}

public Properties getClientInfo() throws SQLException {
	throw ErrorMsg.notSupported("Connection.getClientInfo");
}

public String getClientInfo(String name) throws SQLException {
	throw ErrorMsg.notSupported("Connection.getClientInfo");
}

public int getNetworkTimeout() throws SQLException {
	throw ErrorMsg.notSupported("Connection.getNetworkTimeout");
}

public String getSchema() throws SQLException {
	throw ErrorMsg.notSupported("Connection.getSchema");
}

public boolean isValid(int timeout) throws SQLException {
	throw ErrorMsg.notSupported("Connection.isValid");
}

public boolean isWrapperFor(Class<?> iface) throws SQLException {
	throw ErrorMsg.notSupported("Connection.isWrapperFor");
}

public void setClientInfo(Properties properties) throws SQLClientInfoException {
	throw new SQLClientInfoException("Connection.setClientInfo not supported", null);
}

public void setClientInfo(String name, String value) throws SQLClientInfoException {
	throw new SQLClientInfoException("Connection.setClientInfo not supported", null);
}

public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
	throw ErrorMsg.notSupported("Connection.setNetworkTimeout");
}

public void setSchema(String schema) throws SQLException {
	throw ErrorMsg.notSupported("Connection.setSchema");
}

public <T> T unwrap(Class<T> iface) throws SQLException {
	throw ErrorMsg.notSupported("Connection.unwrap");
}
}
