/*
 * JDBC connection for the transient store; all behaviour comes from ConnectionImpl except
 * metadata, which TransientDBMetaData serves.
 */
package com.sap.sdb.msgServer.transientStorage;

import com.sap.sdb.msgServer.transientStorage.common.AnyDriverImpl;
import com.sap.sdb.msgServer.transientStorage.dataAccess.ConnectionImpl;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class TransientConnection extends ConnectionImpl {

public TransientConnection(AnyDriverImpl driver, String url, String username) { 
	super(driver, url, username);
	}

/**
 * A new object is built on each call.
 */
public DatabaseMetaData getMetaData() throws SQLException {
	return new TransientDBMetaData (this);
	}

}
