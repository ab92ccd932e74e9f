package com.sap.sdb.msgServer.transientStorage;

import com.sap.sdb.msgServer.transientStorage.common.AnyConnectionImpl;
import com.sap.sdb.msgServer.transientStorage.common.AnyDriverImpl;
import com.sap.sdb.msgServer.transientStorage.dataAccess.ConnectionImpl;
import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

public class DriverImpl extends AnyDriverImpl {
	
	private static final String PRODUCT_NAME    = "TransientStorage";
	private static final String URL_PREFIX      = "jdbc:transientStorage://";
	private static final String DRIVER_VERSION  = "1.1.04";
	private static final int    MAJOR_VERSION   = 1;
	private static final int    MINOR_VERSION   = 1;
	private static final String DRIVER_CLASS    =
		"com.sap.sdb.msgServer.transientStorage.DriverImpl";
	
	// -------------- registration
	// register the driver when the class is loaded
	static {
	   // The constructor is private, so this static block creates the only instance in this class.
	   final DriverImpl driver = new DriverImpl();
	   driver.registerAtDriverManager();   
	} 

	// hidden instantiation
	private DriverImpl() {
	}
	
	// -------------- implementation of interface methods

	public String
		getDriverClassName() {
				
		return DRIVER_CLASS;
	}
	
	public String
		getDriverProductName() {
	
	   return PRODUCT_NAME;
	}

	public String
		getDriverVersion() {
				
	   return DRIVER_VERSION;
	}

	public AnyConnectionImpl
		getNewConnection(final String url, final String username, 
		                 final String password) {
		
	   // Only the url and the username are passed to the new TransientConnection.
	   return new TransientConnection(this, url, username);
	}

	public String
		getURLPrefix() {
			
	   return URL_PREFIX;
	}
	

	public PreparedStatement
	   newPreparedStatement(final AnyConnectionImpl connection, final String sql) 
	   throws SQLException {
		
		try {
			// "12" yields statement number 12. "SELECT ..." throws NumberFormatException, which
			// becomes a not-supported error.
			return new TransientStatement((ConnectionImpl)connection, Integer.parseInt(sql));
		}
		catch (NumberFormatException ex) {
			throw ErrorMsg.notSupported("SQL commands");
		}
	}
	
	public Connection
		connect(final String url, final Properties info)
		throws SQLException {
		
		// Called before super.connect. The first use of DatabaseTables also runs its static
		// initializer, which builds the tables. Because of setLimits' rule, the first connection
		// that sets a limit fixes both limits.
		DatabaseTables.setLimits(info);
		return super.connect(url, info);
	}
	
	public int getMajorVersion() {
	   return MAJOR_VERSION;
	}
	
	public int getMinorVersion() {
	   return MINOR_VERSION;
	}
}
