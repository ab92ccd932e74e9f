package com.sap.sdb.syncMan.gui.jface_objects;

/**
 * This is a data object to hold logon history data. Each instance represents a table entry in the "Logon History" of SyncManGUI
 *
 */
public class LogonHistoryData {
	
	/** The Server name */
	private String myServer = "";
	
	/** The Database Name */
	private String myDatabase = "";
	
	/** The User name */
	private String myUser = "";
	
	/** The Password */
	private String myPassword = "";
	
	/**
	 * Class Constructor
	 * @param inServer - the Server name
	 * @param inDatabase - the Database Name
	 * @param inUser - the User name
	 * @param inPassword - the Password
	 */
	public LogonHistoryData(String inServer, String inDatabase, String inUser, String inPassword) {
		// Arguments are stored as given, so null replaces the "" defaults. The key joins server
		// and database with "-". For example, "srv1" and "db" give "srv1-db", while "a-b" and "c"
		// give the same key as "a" and "b-c".
		this.myServer = inServer;
		this.myDatabase = inDatabase;
		this.myUser = inUser;
		this.myPassword = inPassword;
	}
	
	// get methods
	
	/** @return the key for this entry. Is from {@link #myServer} and {@link #myDatabase} (myServer + "-" + myDatabase) */
	public String key() { return myServer + "-" + myDatabase; }
	
	/** @return the {@link #myServer} name */
	public String server() { return myServer; }
	
	/** @return the {@link #myDatabase} name */
	public String database() { return myDatabase; }
	
	/** @return the {@link #myUser} name */
	public String user() { return myUser; }
	
	/** @return the {@link #myPassword} */
	public String password() { return myPassword; }
}
