package com.sap.dbtech.util.security;

import com.sap.dbtech.jdbc.UserPassword;
import com.sap.dbtech.jdbc.packet.DataPartVariable;
import com.sap.dbtech.util.Tracer;

import java.sql.SQLException;

/**
 * A method is driven in this order: getClientFirstData once, evaluateServerFirstData for each
 * server reply until it returns null, then getClientFinalData and evaluateServerFinalData. The
 * managers drop a method from their list when getClientFirstData throws, and use getMethodName to
 * match the name the server answers with.
 */
public abstract class AbstractAuthenticationMethod {

	/**
	 * Returns the name of the authentication method.
	 * 
	 * @return the name of the authentication method
	 */
	abstract String getMethodName();

	/**
	 * Returns true if the legacy password is needed by the authentication
	 * method.
	 * 
	 * @return true if the legacy password is needed
	 */
	abstract boolean needsLegacyPassword();

	/**
	 * Returns the data that must be sent to the server on the first
	 * authentication request.
	 * 
	 * @return the data that must be sent to the server on the first
	 *         authentication request
	 */
	abstract byte[] getClientFirstData() throws SQLException;

	/**
	 * Evaluates the data received from the server on the first authentication
	 * request and returns the data to send to the server as response to these
	 * data.
	 * 
	 * @param input
	 *            Data received from server.
	 * @return null, if no more user response is needed.
	 */
	abstract byte[] evaluateServerFirstData(DataPartVariable input, Tracer tracer)
			throws SQLException;

	/**
	 * Returns the data to send to to the server as final step of the
	 * authentication request.
	 * 
	 * @param currentUser
	 *            current Userdata object
	 * @return data for final user response
	 */
	abstract byte[] getClientFinalData(UserPassword currentUser)
			throws SQLException;

	/**
	 * Evaluates the final data, received from server.
	 * 
	 * @param input
	 *            Data received from server.
	 */
	abstract void evaluateServerFinalData(DataPartVariable input, Tracer tracer)
			throws SQLException;

}
