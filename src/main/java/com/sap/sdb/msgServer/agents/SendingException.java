/*
 * Exception raised when a notification cannot be sent to its consumer.
 */
package com.sap.sdb.msgServer.agents;

public class SendingException extends Exception {

  public SendingException(String detail) { super(detail); }
}
