package com.sap.sdb.msgServer.util;

/**
 * Base of the server's checked exceptions.
 */
public class ServerException extends Exception {

	public ServerException(String message) {
		super(message);
	}
}
