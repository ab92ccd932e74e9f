/*
 * Database metadata for the transient connection. It inherits all answers from
 * DatabaseMetaDataImpl with two exceptions. The catalog lookups for columns, index info, primary
 * keys, schemas and tables each throw the not-supported SQLException from ErrorMsg instead of
 * returning a result set. usesLocalFiles reports false.
 */
package com.sap.sdb.msgServer.transientStorage;

import com.sap.sdb.msgServer.transientStorage.common.AnyConnectionImpl;
import com.sap.sdb.msgServer.transientStorage.common.DatabaseMetaDataImpl;
import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TransientDBMetaData extends DatabaseMetaDataImpl {

public TransientDBMetaData (AnyConnectionImpl connection) {
	super(connection);
	}

/**
 * Tools that browse metadata must catch this exception, since no empty result set is offered.
 */
public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
	throw ErrorMsg.notSupported ("DatabaseMetaData.getColumns");
	}

public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
	throws SQLException {
	throw ErrorMsg.notSupported ("DatabaseMetaData.getIndexInfo");
	}

public ResultSet getPrimaryKeys(String catalog, String schema, String table)
	throws SQLException {
	throw ErrorMsg.notSupported ("DatabaseMetaData.getPrimaryKeys");
	}

public ResultSet getSchemas() throws SQLException {
	throw ErrorMsg.notSupported ("DatabaseMetaData.getSchemas");
	}

public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String types[]) throws SQLException {
	throw ErrorMsg.notSupported ("DatabaseMetaData.getTables");
	}

public boolean usesLocalFiles() {
	return false;
	}
}
