/*
 * Reports receiving failures, optionally wrapping a causing exception whose toString text becomes
 * this exception's message.
 */
package com.sap.sdb.msgServer.agents;

public class ReceivingException extends Exception {

	private Exception myException = null;
	
	public ReceivingException(String detail) {
		super(detail);
	}
	
	public ReceivingException(Exception ex) {
		super(ex.toString());
		myException = ex;
	}

	/**
	 * Returns the wrapped exception when one was given, otherwise this exception itself, so
	 * callers never get null.
	 */
	public Exception getException() {
		if (myException != null) {
			return myException;
		}
		else {
			return this;
		}
	}
}
