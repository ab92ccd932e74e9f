package com.sap.sdb.msgServer.agents;

/**
 * Exception thrown when an admin command fails.
 */
public class AdminException extends Exception {
  /**
   * AdminException constructor.
   *
   * @param detail the detail message
   */
  public AdminException(String detail) {
    super(detail);
  }
}
