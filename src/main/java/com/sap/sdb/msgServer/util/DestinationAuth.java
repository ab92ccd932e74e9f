package com.sap.sdb.msgServer.util;

/**
 * Define the authentication check for external user with the destinations
 */
public class DestinationAuth {
    
	//the user name
	String _user;
	
	//the user password
	String _password;
	
	//checks if the user can access the destination with read or write access.
	//true indicates read mode, false indicates write mode
	boolean _readPass;
	/**
	 * The values are stored as given. readPass true checks read access, and false checks write
	 * access.
	 */
	public DestinationAuth(String userID, String passwd, boolean readPass) {
		_user = userID;
		_password = passwd;
		_readPass = readPass;
	}	

	/**
	 * get the password
	 * @return The user password
	 */
	public String getPassword() {
		return _password;
	}
	
	/**
	 * Whether the user can access the destination with read or no.
	 * @return true indicates read mode, false indicates write mode
	 */
	public boolean getIsReadPass() {
		return _readPass;
	}	
	
	/**
	 * get the user name
	 * @return The user name
	 */
	public String getUser() {
		return _user;
	}	
}
