package com.sap.sdb.msgServer.util;

/**
 * Carries no message; the type alone identifies the condition.
 */
public class PingingActiveConsumerException extends Exception {

  public PingingActiveConsumerException() {
    super();
  }

} // end of PingingActiveConsumerException class
