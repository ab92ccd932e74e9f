package com.sap.sdb.msgServer.util;

/**
 * All messages start with "Parser error: ".
 */
public class ParserException extends NotificationException {

  public ParserException(String detail) {
    super("Parser error: " + detail);
  }

} // end of ParserException class
