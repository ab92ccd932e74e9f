package com.sap.sdb.msgServer.util;

/**
 * Base checked exception for notification errors; the description becomes the exception message.
 */
public class NotificationException extends Exception {

  public NotificationException(String description) {
    super(description);
  }

} // end of NotificationException class
