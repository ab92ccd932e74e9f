/*
 * Names the property keys under which the JMS service settings are looked up: port, host, timeout,
 * log file, client queue size, SSL, verbosity, and client ping interval and timeout. Each constant
 * is the key string, not the setting's value or a default.
 */
package com.sap.sdb.msgServer.agents;

/**
 * This interface contains constants and literal strings for JMS services
 * of the Message Server.
 */
public interface JmsConstants {

  public static final String PORT_PROPERTY =
    "jms.port";

  public static final String HOST_PROPERTY =
    "jms.host";

  public static final String TIMEOUT_PROPERTY =
    "jms.timeout";

  public static final String LOGFILE_PROPERTY =
    "jms.logfile";

  public static final String MAX_CLIENT_QUEUE_SIZE =
    "jms.maxqueuesize";

  public static final String USE_SSL =
    "jms.ssl";

  public static final String VERBOSE =
    "jms.verbose";

  public static final String CLIENT_PING_INTERVAL_MILLIS =
    "jms.pinginterval";

  public static final String CLIENT_PING_TIMEOUT_MILLIS =
    "jms.pingtimeout";

}
