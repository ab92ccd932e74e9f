/*
 * Resolves the service's settings from the command line, an optional configuration file, a
 * "jndi.properties" classpath resource and built-in defaults, then opens the connection pool with
 * the result. The constructor loads the resource, runs processOptions, prints a parameter table
 * and the run mode, and ends the process on a configuration error, on -help or on -param_info.
 * processOptions first collects raw values. It then resolves each one through the get*Parameter
 * helpers in the order command line, file, defaults, and rejects conflicting database
 * identifications. It fills gaps from access-key data and records where each value came from in
 * m_paramSrcNames for the tables. The getters then expose the resolved fields.
 */
package com.sap.sdb.syncMan;

import com.sap.sdb.programmargs.AccParams;
import com.sap.sdb.programmargs.PasswordPrompt;
import com.sap.sdb.syncMan.util.Configuration;
import com.sap.sdb.syncMan.util.ConnectionPool;
import com.sap.sdb.syncMan.util.DebugOutput;
import com.sap.sdb.syncMan.util.FileConfiguration;
import com.sap.sdb.syncMan.util.SQLNames;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;

/**
 * Class SyncServiceOptions
 * manages and provides the program options
 */
public class SyncServiceOptions implements SQLNames
{
  /**
   * Origin labels that the get*Parameter helpers store in m_paramSrcNames. Each label array passed
   * to those helpers is index-aligned with its source array, so the label at position i names the
   * source at position i.
   */
  private static final String SRCNAME_CMDL = "commandline option";
  private static final String SRCNAME_FILE = "configuration file";
  private static final String SRCNAME_INTERNAL = "internal default";
  /**
   * Separator used inside multi-line help entries. It falls back to carriage return plus line feed
   * when the line.separator system property is not set.
   */
  private static final String LSEP = System.getProperty("line.separator", "\r\n");

  // parameter identifiers
  private static final String NO_CAPTURE = "no_capture";
  /**
   * no_capture and no_consumption are flags that take no value. When initial copy is on, it
   * overrides both after resolution.
   */
  private static final String NO_CONSUMPTION = "no_consumption";
  /**
   * The -initial flag also consumes the following argument and stores it under INITIAL_CLIENT, so
   * one flag sets two keys.
   */
  private static final String INITIAL = "initial";
  private static final String INITIAL_CLIENT = "initial_client";
  private static final String ACCUMULATED_UPDATES = "accumulated_updates";
  /**
   * Like the other boolean keys, transient is set to the text "true" by its flag. A configuration
   * file can also set it, and any spelling other than "true" means false.
   */
  private static final String TRANSIENT = "transient";
  private static final String MAX_CAPTURE_TABLE_HANDLERS = "max_capture_table_handlers";
  private static final String CONSUMPTION_UPDATE_HANDLERS = "consumption_update_handlers";
  private static final String DISPLAY_INTERVAL_SEC = "display_interval_sec";

  /**
   * Public keys. The command-line loop accepts each one as a case-insensitive flag with a leading
   * dash, and the configuration file is searched for a tag of the same name.
   */
  public final static String URL = "database_url";
  public final static String JDBC_DRIVER = "jdbc_driver";
  public final static String DB_HOST = "database_host";
  public final static String DB_NAME = "database_name";
  public final static String USER = "user";
  public final static String PASSWORD = "password";
  public final static String DATABASE_KEY = "access_key";

  /**
   * Single-letter flags for the same settings as DB_HOST, DB_NAME, USER together with PASSWORD,
   * and DATABASE_KEY. They are matched case-sensitively, so a letter in the other case is rejected
   * as an unknown option. Giving both the short and the long form of one setting is rejected later
   * as a conflict.
   */
  public final static String OLDSCHOOL_DB_HOST = "n";
  public final static String OLDSCHOOL_DB_NAME = "d";
  public final static String OLDSCHOOL_USER_PASSWORD = "u";
  public final static String OLDSCHOOL_DATABASE_KEY = "A";

  /**
   * The file name is read only from the command line. It is resolved before the file itself is
   * opened, so a config tag inside the file has no effect.
   */
  private static final String CONFIG = "config";
  /**
   * On the command line, -units swallows every remaining argument as a unit name. The names are
   * stored under UNITS, which is also the tag looked up in a configuration file.
   */
  private static final String UNIT_SELECTION = "units";
  private static final String UNITS = "unit_list_item";
  /**
   * exit_timeout is resolved as an int in seconds, and network_failover_retry_millis as a long in
   * milliseconds.
   */
  private static final String EXIT_TIMEOUT = "exit_timeout";
  private static final String NO_NETWORK_FAILOVER = "no_network_failover";
  private static final String NETWORK_FAILOVER_RETRY_MILLIS = "network_failover_retry_millis";
  /**
   * param_info acts in two places. In processOptions it implies verbose and verbose_param, and the
   * constructor exits with status 0 once the full table has been printed.
   */
  private static final String PARAM_INFO = "param_info";
  private static final String LOGFILE = "logfile";

  /**
   * The verbosity keys form a hierarchy that is applied after resolution in processOptions.
   * Several of them switch on VERBOSE and VERBOSE_PARAM, and the *_MESSAGES and *_STACKTRACE keys
   * also switch on their parent key.
   */
  private static final String VERBOSE = "verbose";
  private static final String VERBOSE_PARAM = "verbose_param";
  private static final String VERBOSE_CAPTURE = "verbose_capture";
  private static final String VERBOSE_CAPTURE_MESSAGES = "verbose_capture_messages";
  private static final String VERBOSE_CONSUMPTION = "verbose_consumption";
  private static final String VERBOSE_CONSUMPTION_MESSAGES = "verbose_consumption_messages";
  private static final String VERBOSE_EXCEPTION = "verbose_exception";
  private static final String VERBOSE_EXCEPTION_STACKTRACE = "verbose_exception_stacktrace";
  private static final String VERBOSE_WAIT = "verbose_wait";
  /**
   * silent is handed to DebugOutput.setSilent before any connection message is printed.
   */
  private static final String SILENT = "silent";
  /**
   * audit_tables implies conflict_tables once all values are resolved.
   */
  private static final String CONFLICT_TABLES = "conflict_tables";
  private static final String AUDIT_TABLES = "audit_tables";

  /**
   * Neither admin key has an entry in the defaults map. An unset admin port is filled later from
   * access-key data or, in the constructor, from DEFAULT_ADMIN_PORT.
   */
  private static final String ADMIN_PORT = "admin_port";
  private static final String ADMIN_SSL = "admin_ssl";
  /**
   * security_provider is read only when a database key is in effect, where it becomes the second
   * argument to AccParams.
   */
  private static final String SECURITY_PROVIDER = "security_provider";

  /**
   * Help spellings are compared as written, without the dash prefix the other flags receive. So
   * "help", "-help", "-h", "?" and "-?" all request help, in any letter case.
   */
  private static final String HELP = "help";
  private static final String HELP2 = "-help";
  private static final String HELP3 = "-h";
  private static final String HELP4 = "?";
  private static final String HELP5 = "-?";

  /**
   * Messaging keys. Their defaults can be replaced by "jndi.properties" entries, and the resolved
   * values are written back into m_jndiProps under the resource's own property names.
   */
  private static final String MSGSERVER_CONTEXT_FACTORY = "msgserver_context_factory";
  private static final String MSGSERVER_JNDI_HOST = "jndiserver_host";
  private static final String MSGSERVER_JNDI_PORT = "jndiserver_port";
  private static final String MSGSERVER_JMS_HOST = "msgserver_host";
  private static final String MSGSERVER_JMS_PORT = "msgserver_port";
  /**
   * The msgclient values are never parsed or range-checked here. They are copied into m_jndiProps
   * as text.
   */
  private static final String MSGCLIENT_JMS_TIMEOUT = "msgclient_socket_timeout";
  private static final String MSGCLIENT_JMS_LOGFILE = "msgclient_logfile";
  private static final String MSGCLIENT_JMS_MAXQUEUESIZE = "msgclient_maxqueuesize";
  private static final String MSGCLIENT_JMS_PING_TIMEOUT = "msgclient_ping_timeout";
  private static final String MSGCLIENT_JMS_PING_INTERVAL = "msgclient_ping_interval";

  // default values
  private static final String DEFAULT_NO_CAPTURE = "false";
  /**
   * Boolean defaults are held as strings because every source is read as text. getBoolParameter
   * turns them into booleans by comparing with "true", ignoring case.
   */
  private static final String DEFAULT_NO_CONSUMPTION = "false";
  private static final String DEFAULT_INITIAL = "false";
  /**
   * Client value used when no source gives one. The help text describes it as the choice meaning
   * all client units.
   */
  private static final String DEFAULT_INITIAL_CLIENT = "allunits";
  private static final String DEFAULT_ACCUMULATED_UPDATES = "false";
  private static final String DEFAULT_TRANSIENT = "false";
  /**
   * Numeric defaults go through Integer.parseInt or Long.parseLong, so each must be a plain
   * decimal literal. A malformed value from any source raises NumberFormatException, which the
   * constructor reports before exiting.
   */
  private static final String DEFAULT_MAX_CAPTURE_TABLE_HANDLERS = "3";
  private static final String DEFAULT_CONSUMPTION_UPDATE_HANDLERS = "3";
  private static final String DEFAULT_DISPLAY_INTERVAL_SEC = "10";
  private static final String DEFAULT_JDBC_DRIVER = "com.sap.dbtech.jdbc.DriverSapDB";
  /**
   * Applied in processOptions only when no key, URL, host, database name, user or password was
   * given. Credentials and hosts are then read through AccParams under this key.
   */
  private static final String DEFAULT_DATABASE_KEY = "DBSERVICE";   // default key of the
                                                                    // syncmanacc file

  private static final String DEFAULT_UNIT_SELECTION = "false";
  /**
   * Shared empty array. It is both the defaults-map entry for UNITS and the value of m_units when
   * no unit selection is active.
   */
  private static final String[] DEFAULT_UNITS = {};
  /**
   * Zero, which the help text presents as meaning no inactivity timeout.
   */
  private static final String DEFAULT_EXIT_TIMEOUT = "0";
  private static final String DEFAULT_NO_NETWORK_FAILOVER = "false";
  private static final String DEFAULT_NETWORK_FAILOVER_RETRY_MILLIS = "1000";
  private static final String DEFAULT_PARAM_INFO = "false";
  /**
   * A null default behaves like an absent one. The HashMap lookup returns null and the search
   * finds nothing, so LOGFILE keeps its NOT CONFIGURED label and a null value, and no log file is
   * created.
   */
  private static final String DEFAULT_LOGFILE = null;
  private static final String DEFAULT_VERBOSE = "false";
  private static final String DEFAULT_VERBOSE_PARAM = "false";
  private static final String DEFAULT_VERBOSE_CAPTURE = "false";
  private static final String DEFAULT_VERBOSE_CAPTURE_MESSAGES = "false";
  private static final String DEFAULT_VERBOSE_CONSUMPTION = "false";
  private static final String DEFAULT_VERBOSE_CONSUMPTION_MESSAGES = "false";
  private static final String DEFAULT_VERBOSE_EXCEPTION = "false";
  private static final String DEFAULT_VERBOSE_EXCEPTION_STACKTRACE = "false";
  private static final String DEFAULT_VERBOSE_WAIT = "false";
  private static final String DEFAULT_SILENT = "false";
  private static final String DEFAULT_CONFLICT_TABLES = "false";
  private static final String DEFAULT_AUDIT_TABLES = "false";
  private static final String DEFAULT_HELP = "false";
  /**
   * Not placed in the defaults map. The constructor applies it after processOptions when the
   * effective admin port is still null or empty.
   */
  private static final String DEFAULT_ADMIN_PORT = "7223";
  private static final String DEFAULT_ADMIN_SSL = "false";
  /**
   * Passed with the effective key to AccParams when no security_provider was resolved; it is used
   * nowhere else.
   */
  private static final String DEFAULT_SECURITY_PROVIDER =
    "com.sun.crypto.provider.SunJCE";
  /**
   * These messaging defaults are static but not final. The constructor overwrites them from
   * "jndi.properties" before processOptions copies them into the defaults map. The replaced values
   * stay in place for any later instance in the same JVM.
   */
  private static String DEFAULT_MSGSERVER_CONTEXT_FACTORY =
    "com.sap.sdb.msgServer.jndi.JndiFactory";
  private static String DEFAULT_MSGSERVER_JNDI_HOST = "localhost";
  private static String DEFAULT_MSGSERVER_JNDI_PORT = "7221";
  private static String DEFAULT_MSGSERVER_JMS_HOST = "localhost";
  private static String DEFAULT_MSGSERVER_JMS_PORT = "7222";
  private static String DEFAULT_MSGCLIENT_JMS_TIMEOUT = "100000";
  private static String DEFAULT_MSGCLIENT_JMS_LOGFILE = "";
  private static String DEFAULT_MSGCLIENT_JMS_MAXQUEUESIZE = "1000";
  private static String DEFAULT_MSGCLIENT_JMS_PING_TIMEOUT = "5000";
  private static String DEFAULT_MSGCLIENT_JMS_PING_INTERVAL = "5000";

  // effective parameter values
  private boolean m_noCapture;
  /**
   * Resolved values. processOptions assigns them, and some are changed afterwards by the verbosity
   * hierarchy and the initial-copy rule.
   */
  private boolean m_noConsumption;
  private boolean m_initialCopy;
  private String m_initialClient;
  private boolean m_accumulatedUpdates;
  private boolean m_sendTransient;
  /**
   * The two handler counts and the display interval default to 3, 3 and 10. Only the parse is
   * checked, so zero or negative values pass through unchanged to the getters.
   */
  private int m_maxCaptureTableHandlers;

  private int m_consumptionUpdateHandlers;
  private int m_displayIntervalSec;
  /**
   * The URL has no default, so it is non-null only when the command line or the file supplies it.
   * A non-null URL makes host and name unnecessary.
   */
  private String m_databaseURL;
  private String m_jdbcDriver;
  private String m_dbHost;
  private String m_dbName;
  private String m_username;
  private String m_password;
  private String m_databaseKey;
  /**
   * Raw values of the single-letter flags. They are kept apart from the long forms so that the
   * conflict checks and the parameter table can tell which form was used.
   */
  private String m_oldschoolDatabaseKey;
  private String m_oldschoolDbHost;
  private String m_oldschoolDbName;
  /**
   * Text of the form user,password. processOptions splits it into m_oldschoolUsername and
   * m_oldschoolPassword.
   */
  private String m_oldschoolUsernamePassword;
  private String m_configFilename;
  private boolean m_unit_selection;
  /**
   * This is DEFAULT_UNITS unless unit selection is on. With selection on, the list comes from the
   * command line, the configuration file or, failing both, the empty default, so it is non-null
   * once processOptions completes.
   */
  private String[] m_units;
  private int m_exitTimeoutSec;
  private boolean m_noNetworkFailover;
  /**
   * A long because it is resolved by getLongParameter; 1000 when no source sets it.
   */
  private long m_networkFailoverRetryMillis;
  private boolean m_paramInfo;
  /**
   * Null unless some source names a file. DebugOutput.createLogFile is called only when it is
   * non-null.
   */
  private String m_logFile;
  private boolean m_verbose;
  private boolean m_verboseParam;
  private boolean m_verboseCapture;
  private boolean m_verboseCaptureMessages;
  private boolean m_verboseConsumption;
  private boolean m_verboseConsumptionMessages;
  private boolean m_verboseEception;
  private boolean m_verboseExceptionStacktrace;
  private boolean m_verboseWait;
  private boolean m_silent;
  private boolean m_conflict_tables;
  private boolean m_audit_tables;
  private boolean m_help;
  /**
   * The messaging fields stay strings throughout, since they only feed m_jndiProps and the tables.
   */
  private String m_msgServerContextFactory;
  private String m_msgServerJNDIHost;
  private String m_msgServerJNDIPort;
  private String m_msgServerJMSHost;
  private String m_msgServerJMSPort;
  private String m_msgClientJMSTimeout;
  private String m_msgClientJMSLogfile;
  private String  m_msgClientJMSMaxqueuesize;
  private String m_msgClientJMSPingTimeout;
  private String m_msgClientJMSPingInterval;
  /**
   * Starts with the content of the "jndi.properties" resource, if one is found, and ends up
   * holding the resolved messaging values. Keys that processOptions does not rewrite keep their
   * loaded values.
   */
  private Properties m_jndiProps;
  /**
   * Handed out by getAdminSSL; no decision in this class depends on it.
   */
  private boolean m_adminSSL;
  /**
   * Raw admin port from the command line or the file. getAdminPort returns m_effectiveAdminPort
   * instead, which may come from access-key data or from DEFAULT_ADMIN_PORT.
   */
  private String m_adminPort;
  /**
   * Null unless given. In that case AccParams receives DEFAULT_SECURITY_PROVIDER.
   */
  private String m_securityProvider;

  // these are the effective values for the database username, password,
  // and host:database name, no matter whether they were given
  // as old school params, modern  parameters, or search order
  // (configuration file / internal default).
  private String m_oldschoolUsername;
  private String m_oldschoolPassword;
  private String m_effectiveDatabaseKey;
  private String m_effectiveDbHost;
  private String m_effectiveDbName;
  private String m_effectiveUsername;
  private String m_effectivePassword;

  // this is the effective admin port
  private String m_effectiveAdminPort;

  // for verbose parameter output
  // these map the parameter names onto the sources
  // for the parameter values
  private HashMap m_paramSrcNames;

  /**
   * Create instance of SyncServiceOptions.
   */
  public SyncServiceOptions(String[] argv)
  {
      // Holds any exception from loading or processing. This lets the parameter table still be
      // printed before the error report and the exit.
      Exception exit_reason = null;

      // configure and process options, catch configuration exceptions
      try
      {
          // Created before processOptions runs, because processOptions writes the resolved
          // messaging values into this object.
          m_jndiProps = new Properties();
          ClassLoader cLoader = Thread.currentThread().getContextClassLoader();
          // getResourceAsStream yields null when the resource is absent. Only the built-in
          // messaging defaults then apply.
          InputStream istream = cLoader.getResourceAsStream("jndi.properties");
          if (istream != null)
          {
              // A read failure throws an IOException, which the catch below turns into a
              // configuration error like any other.
              m_jndiProps.load(istream);
              istream.close();
          }
          // Each entry present in the resource replaces the matching built-in default.
          // Command-line and file values still win, because those sources are searched before the
          // defaults map. Example: jms.port=9000 in the resource and no -msgserver_port gives a
          // JMS port of 9000 labelled internal default.
          if (m_jndiProps.getProperty(Context.INITIAL_CONTEXT_FACTORY) != null)
          {
              DEFAULT_MSGSERVER_CONTEXT_FACTORY =
                      m_jndiProps.getProperty(Context.INITIAL_CONTEXT_FACTORY);
          }
          if (m_jndiProps.getProperty("jndi.host") != null)
          {
              DEFAULT_MSGSERVER_JNDI_HOST = m_jndiProps.getProperty("jndi.host");
          }
          if (m_jndiProps.getProperty("jndi.port") != null)
          {
              DEFAULT_MSGSERVER_JNDI_PORT = m_jndiProps.getProperty("jndi.port");
          }
          if (m_jndiProps.getProperty("jms.host") != null)
          {
              DEFAULT_MSGSERVER_JMS_HOST = m_jndiProps.getProperty("jms.host");
          }
          if (m_jndiProps.getProperty("jms.port") != null)
          {
              DEFAULT_MSGSERVER_JMS_PORT = m_jndiProps.getProperty("jms.port");
          }
          if (m_jndiProps.getProperty("jms.timeout") != null)
          {
              DEFAULT_MSGCLIENT_JMS_TIMEOUT = m_jndiProps.getProperty("jms.timeout");
          }
          if (m_jndiProps.getProperty("jms.logfile") != null)
          {
              DEFAULT_MSGCLIENT_JMS_LOGFILE = m_jndiProps.getProperty("jms.logfile");
          }
          if (m_jndiProps.getProperty("jms.maxqueuesize") != null)
          {
              DEFAULT_MSGCLIENT_JMS_MAXQUEUESIZE =
                      m_jndiProps.getProperty("jms.maxqueuesize");
          }
          if (m_jndiProps.getProperty("jms.pingtimeout") != null)
          {
              DEFAULT_MSGCLIENT_JMS_PING_TIMEOUT =
                      m_jndiProps.getProperty("jms.pingtimeout");
          }
          if (m_jndiProps.getProperty("jms.pinginterval") != null)
          {
              DEFAULT_MSGCLIENT_JMS_PING_INTERVAL =
                      m_jndiProps.getProperty("jms.pinginterval");
          }
          // Every failure inside arrives in the catch below as exit_reason. That includes a
          // missing option value, an unknown option, a conflict, a malformed number and a failed
          // access-key or pool step.
          processOptions(argv);
      }
      catch (Exception ex) { exit_reason = ex; }

      // display full parameter information if verbose_param is set, else brief information
      if (m_verboseParam) displayParamInfo();
      else displayBriefParamInfo();

      // if we had an exception, we print a diagnostic message, if verbose option
      // wanted, a stack trace, and exit.
      if (exit_reason != null)
      {
          // Reached only after the table has been printed. Both the exception's toString and its
          // message are written, and the stack trace follows only when
          // verbose_exception_stacktrace had been resolved true before the failure.
          DebugOutput.println();
          DebugOutput.println("ERROR: configuring parameters failed, reason:");
          DebugOutput.println("ERROR: " + exit_reason.toString());
          DebugOutput.println("ERROR: " + exit_reason.getMessage());

          if (m_verboseExceptionStacktrace) exit_reason.printStackTrace();
          // Ends the process with a non-zero status, so no instance reaches the caller after a
          // configuration error.
          System.exit(-1);
      }

      // stop now if only parameter info, else output mode.
      if (m_paramInfo) System.exit(0);
      // A resolved param_info stops the process just before this point with status 0. Because
      // param_info also sets verbose_param, the full table was printed first. In all other cases
      // the mode banner follows.
      displayMode();

      // Final admin-port fallback. A port that was neither given nor supplied by access-key data,
      // or that came back empty, becomes DEFAULT_ADMIN_PORT, so getAdminPort returns a non-empty
      // value after normal construction.
      if ((m_effectiveAdminPort == null) || (m_effectiveAdminPort.length() < 1))
      {
          m_effectiveAdminPort = DEFAULT_ADMIN_PORT;
      }

      return;
  }

  /**
   * Process options.
   */
  private void processOptions(String[] argv) throws Exception
  {
    // Raw command-line values keyed by parameter name. Flags store the text "true", valued options
    // store the following argument, and a repeated option keeps its last value.
    HashMap options = new HashMap();  // for all parameters found in commandline
    // Lowest-priority source. Keys with no entry here, such as the database identification and
    // admin keys, resolve to null when no other source supplies them.
    HashMap defaults = new HashMap(); // for those not configured anywhere

    // set param source names to NOT CONFIGURED (parameters found in commandline
    // will be set to commandline, parameters found in the conf. file to
    // configuration file, and parameters found nowhere will be "internal default")
    m_paramSrcNames = new HashMap();
    // Every listed key starts with this label. A lookup that finds a value replaces it with that
    // source's label, so after processing it marks keys that no source supplied.
    String no_conf = "NOT CONFIGURED";
    m_paramSrcNames.put(NO_CAPTURE, no_conf);
    m_paramSrcNames.put(NO_CONSUMPTION, no_conf);
    m_paramSrcNames.put(INITIAL, no_conf);
    m_paramSrcNames.put(INITIAL_CLIENT, no_conf);
    m_paramSrcNames.put(ACCUMULATED_UPDATES, no_conf);
    m_paramSrcNames.put(TRANSIENT, no_conf);
    m_paramSrcNames.put(MAX_CAPTURE_TABLE_HANDLERS, no_conf);
    m_paramSrcNames.put(CONSUMPTION_UPDATE_HANDLERS, no_conf);
    m_paramSrcNames.put(DISPLAY_INTERVAL_SEC, no_conf);
    m_paramSrcNames.put(VERBOSE, no_conf);
    m_paramSrcNames.put(VERBOSE_PARAM, no_conf);
    m_paramSrcNames.put(VERBOSE_CAPTURE, no_conf);
    m_paramSrcNames.put(VERBOSE_CAPTURE_MESSAGES, no_conf);
    m_paramSrcNames.put(VERBOSE_CONSUMPTION, no_conf);
    m_paramSrcNames.put(VERBOSE_CONSUMPTION_MESSAGES, no_conf);
    m_paramSrcNames.put(VERBOSE_EXCEPTION, no_conf);
    m_paramSrcNames.put(VERBOSE_EXCEPTION_STACKTRACE, no_conf);
    m_paramSrcNames.put(VERBOSE_WAIT, no_conf);
    m_paramSrcNames.put(URL, no_conf);
    m_paramSrcNames.put(JDBC_DRIVER, no_conf);
    m_paramSrcNames.put(DB_HOST, no_conf);
    m_paramSrcNames.put(DB_NAME, no_conf);
    m_paramSrcNames.put(USER, no_conf);
    m_paramSrcNames.put(PASSWORD, no_conf);
    m_paramSrcNames.put(DATABASE_KEY, no_conf);
    m_paramSrcNames.put(OLDSCHOOL_DATABASE_KEY, no_conf);
    m_paramSrcNames.put(OLDSCHOOL_DB_HOST, no_conf);
    m_paramSrcNames.put(OLDSCHOOL_DB_NAME, no_conf);
    m_paramSrcNames.put(OLDSCHOOL_USER_PASSWORD, no_conf);
    m_paramSrcNames.put(CONFIG, no_conf);
    m_paramSrcNames.put(UNIT_SELECTION, no_conf);
    m_paramSrcNames.put(UNITS, no_conf);
    m_paramSrcNames.put(EXIT_TIMEOUT, no_conf);
    m_paramSrcNames.put(NO_NETWORK_FAILOVER, no_conf);
    m_paramSrcNames.put(NETWORK_FAILOVER_RETRY_MILLIS, no_conf);
    m_paramSrcNames.put(PARAM_INFO, no_conf);
    m_paramSrcNames.put(LOGFILE, no_conf);
    m_paramSrcNames.put(SILENT, no_conf);
    m_paramSrcNames.put(CONFLICT_TABLES, no_conf);
    m_paramSrcNames.put(AUDIT_TABLES, no_conf);
    m_paramSrcNames.put(HELP, no_conf);
    m_paramSrcNames.put(ADMIN_SSL, no_conf);
    m_paramSrcNames.put(ADMIN_PORT, no_conf);
    m_paramSrcNames.put(MSGSERVER_JNDI_HOST, no_conf);
    m_paramSrcNames.put(MSGSERVER_JNDI_PORT, no_conf);
    m_paramSrcNames.put(MSGSERVER_JMS_HOST, no_conf);
    m_paramSrcNames.put(MSGSERVER_JMS_PORT, no_conf);
    m_paramSrcNames.put(MSGCLIENT_JMS_TIMEOUT, no_conf);
    m_paramSrcNames.put(MSGCLIENT_JMS_LOGFILE, no_conf);
    m_paramSrcNames.put(MSGCLIENT_JMS_MAXQUEUESIZE, no_conf);
    m_paramSrcNames.put(SECURITY_PROVIDER, no_conf);


    // now configure the defaults
    defaults.put(NO_CAPTURE, DEFAULT_NO_CAPTURE);
    defaults.put(NO_CONSUMPTION, DEFAULT_NO_CONSUMPTION);
    defaults.put(INITIAL, DEFAULT_INITIAL);
    defaults.put(INITIAL_CLIENT, DEFAULT_INITIAL_CLIENT);
    defaults.put(ACCUMULATED_UPDATES, DEFAULT_ACCUMULATED_UPDATES);
    defaults.put(TRANSIENT, DEFAULT_TRANSIENT);
    defaults.put(MAX_CAPTURE_TABLE_HANDLERS, DEFAULT_MAX_CAPTURE_TABLE_HANDLERS);
    defaults.put(CONSUMPTION_UPDATE_HANDLERS,
                 DEFAULT_CONSUMPTION_UPDATE_HANDLERS);
    defaults.put(DISPLAY_INTERVAL_SEC, DEFAULT_DISPLAY_INTERVAL_SEC);
    // JDBC_DRIVER is the only database setting with a default, so the driver class is known even
    // when host and name come from access-key data.
    defaults.put(JDBC_DRIVER, DEFAULT_JDBC_DRIVER);

    defaults.put(VERBOSE, DEFAULT_VERBOSE);
    defaults.put(VERBOSE_PARAM, DEFAULT_VERBOSE_PARAM);
    defaults.put(VERBOSE_CAPTURE, DEFAULT_VERBOSE_CAPTURE);
    defaults.put(VERBOSE_CAPTURE_MESSAGES, DEFAULT_VERBOSE_CAPTURE_MESSAGES);
    defaults.put(VERBOSE_CONSUMPTION, DEFAULT_VERBOSE_CONSUMPTION);
    defaults.put(VERBOSE_CONSUMPTION_MESSAGES,
                 DEFAULT_VERBOSE_CONSUMPTION_MESSAGES);
    defaults.put(VERBOSE_EXCEPTION, DEFAULT_VERBOSE_EXCEPTION);
    defaults.put(VERBOSE_EXCEPTION_STACKTRACE,
                 DEFAULT_VERBOSE_EXCEPTION_STACKTRACE);
    defaults.put(VERBOSE_WAIT, DEFAULT_VERBOSE_WAIT);
    defaults.put(EXIT_TIMEOUT, DEFAULT_EXIT_TIMEOUT);
    defaults.put(NO_NETWORK_FAILOVER, DEFAULT_NO_NETWORK_FAILOVER);
    defaults.put(NETWORK_FAILOVER_RETRY_MILLIS,
                 DEFAULT_NETWORK_FAILOVER_RETRY_MILLIS);
    defaults.put(UNIT_SELECTION, DEFAULT_UNIT_SELECTION);
    // UNITS maps to a String[] rather than a String, so it is read only through
    // getStringArrayParameter.
    defaults.put(UNITS, DEFAULT_UNITS);
    defaults.put(PARAM_INFO, DEFAULT_PARAM_INFO);
    defaults.put(LOGFILE, DEFAULT_LOGFILE);
    defaults.put(SILENT, DEFAULT_SILENT);
    defaults.put(CONFLICT_TABLES, DEFAULT_CONFLICT_TABLES);
    defaults.put(AUDIT_TABLES, DEFAULT_AUDIT_TABLES);
    defaults.put(HELP, DEFAULT_HELP);
    defaults.put(ADMIN_SSL, DEFAULT_ADMIN_SSL);
    // The messaging defaults are read here, after the constructor's "jndi.properties" pass, so
    // overrides from that resource take part in the search.
    defaults.put(MSGSERVER_CONTEXT_FACTORY, DEFAULT_MSGSERVER_CONTEXT_FACTORY);
    defaults.put(MSGSERVER_JNDI_HOST, DEFAULT_MSGSERVER_JNDI_HOST);
    defaults.put(MSGSERVER_JNDI_PORT, DEFAULT_MSGSERVER_JNDI_PORT);
    defaults.put(MSGSERVER_JMS_HOST, DEFAULT_MSGSERVER_JMS_HOST);
    defaults.put(MSGSERVER_JMS_PORT, DEFAULT_MSGSERVER_JMS_PORT);
    defaults.put( MSGCLIENT_JMS_TIMEOUT, DEFAULT_MSGCLIENT_JMS_TIMEOUT);
    defaults.put( MSGCLIENT_JMS_LOGFILE, DEFAULT_MSGCLIENT_JMS_LOGFILE);
    defaults.put( MSGCLIENT_JMS_MAXQUEUESIZE, DEFAULT_MSGCLIENT_JMS_MAXQUEUESIZE);
    defaults.put(MSGCLIENT_JMS_PING_TIMEOUT, DEFAULT_MSGCLIENT_JMS_PING_TIMEOUT);
    defaults.put( MSGCLIENT_JMS_PING_INTERVAL, DEFAULT_MSGCLIENT_JMS_PING_INTERVAL);


    // first of all, get command line parameters and command line only options
    for (int i = 0; i < argv.length; i++)
    {
      // Long flags are matched case-insensitively against a dash plus the key, so -No_Capture also
      // works. Any argument that matches nothing, including a stray value, aborts with an
      // unknown-option exception.
      if (argv[i].equalsIgnoreCase("-" + NO_CAPTURE))
      {
        options.put(NO_CAPTURE, "true");
      }
      else if (argv[i].equalsIgnoreCase("-" + NO_CONSUMPTION))
      {
        options.put(NO_CONSUMPTION, "true");
      }
      else if (argv[i].equalsIgnoreCase("-" + INITIAL))
      {
        options.put(INITIAL, "true");
        // Valued options first check that another argument follows. For argv {"-initial"} the
        // length is 1 and i + 1 = 1, so the missing-parameter exception is thrown rather than an
        // index error.
        if (argv.length <= i + 1) throw new Exception(
                  "missing parameter for " + INITIAL + " option.");
        // The value is taken verbatim even if it looks like a flag, and i is then advanced past
        // it. For example, "-initial -silent" makes "-silent" the client.
        options.put(INITIAL_CLIENT, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + ACCUMULATED_UPDATES))
      {
        options.put(ACCUMULATED_UPDATES, "true");
      }
      else if (argv[i].equalsIgnoreCase("-" + TRANSIENT))
      {
        options.put(TRANSIENT, "true");
      }
      else if (argv[i].equalsIgnoreCase("-" + MAX_CAPTURE_TABLE_HANDLERS))
      {
        if (argv.length <= i + 1) throw new Exception("missing parameter for " +
                                                      MAX_CAPTURE_TABLE_HANDLERS +
                                                      " option.");
        options.put(MAX_CAPTURE_TABLE_HANDLERS, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + CONSUMPTION_UPDATE_HANDLERS))
      {
        if (argv.length <= i + 1) throw new Exception("missing parameter for " +
                                                      CONSUMPTION_UPDATE_HANDLERS +
                                                      " option.");
        options.put(CONSUMPTION_UPDATE_HANDLERS, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + DISPLAY_INTERVAL_SEC))
      {
        if (argv.length <= i + 1) throw new Exception("missing parameter for " +
                                                      DISPLAY_INTERVAL_SEC +
                                                      " option.");
        options.put(DISPLAY_INTERVAL_SEC, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase(HELP) ||
               argv[i].equalsIgnoreCase(HELP2) ||
               argv[i].equalsIgnoreCase(HELP3) ||
               argv[i].equalsIgnoreCase(HELP4) ||
               argv[i].equalsIgnoreCase(HELP5))
      {
        // No dash is prepended for help, unlike every other flag.
        options.put(HELP, "true");
      }
      else if (argv[i].equalsIgnoreCase("-" + VERBOSE))
      {
        options.put(VERBOSE, "true");                // -verbose
      }
      else if (argv[i].equalsIgnoreCase("-" + VERBOSE_PARAM))
      {
        options.put(VERBOSE_PARAM, "true");
      }
      else if (argv[i].equalsIgnoreCase("-" + VERBOSE_CAPTURE))
      {
        options.put(VERBOSE_CAPTURE, "true");
      }
      else if (argv[i].equalsIgnoreCase("-" + VERBOSE_CAPTURE_MESSAGES))
      {
        options.put(VERBOSE_CAPTURE_MESSAGES, "true");
      }
      else if (argv[i].equalsIgnoreCase("-" + VERBOSE_CONSUMPTION))
      {
        options.put(VERBOSE_CONSUMPTION, "true");
      }
      else if (argv[i].equalsIgnoreCase("-" + VERBOSE_CONSUMPTION_MESSAGES))
      {
        options.put(VERBOSE_CONSUMPTION_MESSAGES, "true");
      }
      else if (argv[i].equalsIgnoreCase("-" + VERBOSE_EXCEPTION))
      {
        options.put(VERBOSE_EXCEPTION, "true");
      }
      else if (argv[i].equalsIgnoreCase("-" + VERBOSE_EXCEPTION_STACKTRACE))
      {
        options.put(VERBOSE_EXCEPTION_STACKTRACE, "true");
      }
      else if (argv[i].equalsIgnoreCase("-" + VERBOSE_WAIT))
      {
        options.put(VERBOSE_WAIT, "true");
      }
      else if (argv[i].equalsIgnoreCase("-" + URL))
      {
        if (argv.length <= i + 1) throw new Exception("missing parameter for " +
                  URL + " option.");
        options.put(URL, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + JDBC_DRIVER))
      {
        if (argv.length <= i + 1) throw new Exception("missing parameter for " +
                  JDBC_DRIVER + " option.");
        options.put(JDBC_DRIVER, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + DB_HOST))
      {
        if (argv.length <= i + 1) throw new Exception("missing parameter for " +
                  DB_HOST + " option.");
        options.put(DB_HOST, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + DB_NAME))
      {
        if (argv.length <= i + 1) throw new Exception("missing parameter for " +
                  DB_NAME + " option.");
        options.put(DB_NAME, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + USER))
      {
        if (argv.length <= i + 1) throw new Exception("missing parameter for " +
                  USER + " option.");
        options.put(USER, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + PASSWORD))
      {
        if (argv.length <= i + 1) throw new Exception("missing parameter for " +
                  PASSWORD + " option.");
        options.put(PASSWORD, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + DATABASE_KEY))
      {
        if (argv.length <= i + 1) throw new Exception("missing parameter for " +
                  DATABASE_KEY + " option.");
        options.put(DATABASE_KEY, argv[i + 1]);
        i++;
      }
      else if (argv[i].equals("-" + OLDSCHOOL_DB_HOST))  // short form, case sensitive
      {
        // Single-letter forms use equals, so only the exact letter case held in the constant
        // matches.
        if (argv.length <= i + 1) throw new Exception("missing parameter for " +
                  OLDSCHOOL_DB_HOST + " option.");
        options.put(OLDSCHOOL_DB_HOST, argv[i + 1]);
        i++;
      }
      else if (argv[i].equals("-" + OLDSCHOOL_DB_NAME))  // short form, case sensitive
      {
        if (argv.length <= i + 1) throw new Exception("missing parameter for " +
                  OLDSCHOOL_DB_NAME + " option.");
        options.put(OLDSCHOOL_DB_NAME, argv[i + 1]);
        i++;
      }
      else if (argv[i].equals("-" + OLDSCHOOL_USER_PASSWORD))  // short form, case sensitive
      {
        if (argv.length <= i + 1) throw new Exception("missing parameter for " +
                  OLDSCHOOL_USER_PASSWORD + " option.");
        options.put(OLDSCHOOL_USER_PASSWORD, argv[i + 1]);
        i++;
      }
      else if (argv[i].equals("-" + OLDSCHOOL_DATABASE_KEY))  // short form, case sensitive
      {
        if (argv.length <= i + 1) throw new Exception("missing parameter for " +
          OLDSCHOOL_DATABASE_KEY + " option.");
        options.put(OLDSCHOOL_DATABASE_KEY, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + CONFIG))
      {
        if (argv.length <= i + 1) throw new Exception("missing parameter for " +
                  CONFIG + " option.");
        // The name is only recorded here. The file is opened after the loop, once the first
        // resolution pass has read this name.
        options.put(CONFIG, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + EXIT_TIMEOUT))
      {
        if (argv.length <= i + 1) throw new Exception("missing parameter for " +
                  EXIT_TIMEOUT + " option.");
        options.put(EXIT_TIMEOUT, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + NO_NETWORK_FAILOVER))
      {
        options.put(NO_NETWORK_FAILOVER, "true");
      }
      else if (argv[i].equalsIgnoreCase("-" + NETWORK_FAILOVER_RETRY_MILLIS))
      {
        if (argv.length <= i + 1) throw new Exception("missing parameter for " +
                  NETWORK_FAILOVER_RETRY_MILLIS + " option.");
        options.put(NETWORK_FAILOVER_RETRY_MILLIS, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + PARAM_INFO))
      {
        options.put(PARAM_INFO, "true");
      }
      else if (argv[i].equalsIgnoreCase("-" + LOGFILE))
      {
        if (argv.length <= i + 1) throw new Exception("missing parameter for " +
                  LOGFILE + " option.");
        options.put(LOGFILE, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + MSGSERVER_JNDI_HOST))
      {
        if (argv.length <= i + 1)
        {
          throw new Exception("missing parameter for " +
                              MSGSERVER_JNDI_HOST + " option.");
        }
        options.put(MSGSERVER_JNDI_HOST, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + MSGSERVER_JNDI_PORT))
      {
        if (argv.length <= i + 1)
        {
          throw new Exception("missing parameter for " +
                              MSGSERVER_JNDI_PORT + " option.");
        }
        options.put(MSGSERVER_JNDI_PORT, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + MSGSERVER_JMS_HOST))
      {
        if (argv.length <= i + 1)
        {
          throw new Exception("missing parameter for " +
                              MSGSERVER_JMS_HOST + " option.");
        }
        options.put(MSGSERVER_JMS_HOST, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + MSGSERVER_JMS_PORT))
      {
        if (argv.length <= i + 1)
        {
          throw new Exception("missing parameter for " +
                              MSGSERVER_JMS_PORT + " option.");
        }
        options.put(MSGSERVER_JMS_PORT, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + MSGCLIENT_JMS_TIMEOUT))
      {
        if (argv.length <= i + 1)
        {
          throw new Exception("missing parameter for " +
                               MSGCLIENT_JMS_TIMEOUT + " option.");
        }
        options.put(MSGCLIENT_JMS_TIMEOUT, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + MSGCLIENT_JMS_LOGFILE))
      {
        if (argv.length <= i + 1)
        {
          throw new Exception("missing parameter for " +
                               MSGCLIENT_JMS_LOGFILE + " option.");
        }
        options.put(MSGCLIENT_JMS_LOGFILE, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + MSGCLIENT_JMS_MAXQUEUESIZE))
      {
        if (argv.length <= i + 1)
        {
          throw new Exception("missing parameter for " +
                               MSGCLIENT_JMS_MAXQUEUESIZE + " option.");
        }
        options.put(MSGCLIENT_JMS_MAXQUEUESIZE, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + MSGCLIENT_JMS_PING_TIMEOUT))
      {
        if (argv.length <= i + 1)
        {
          throw new Exception("missing parameter for " +
                              MSGCLIENT_JMS_PING_TIMEOUT + " option.");
        }
        options.put(MSGCLIENT_JMS_PING_TIMEOUT, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + MSGCLIENT_JMS_PING_INTERVAL))
      {
        if (argv.length <= i + 1)
        {
          throw new Exception("missing parameter for " +
                              MSGCLIENT_JMS_PING_INTERVAL + " option.");
        }
        options.put(MSGCLIENT_JMS_PING_INTERVAL, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + SILENT))
      {
        options.put(SILENT, "true");
      }
      else if (argv[i].equalsIgnoreCase("-" + CONFLICT_TABLES))
      {
        options.put(CONFLICT_TABLES, "true");
      }
      else if (argv[i].equalsIgnoreCase("-" + AUDIT_TABLES))
      {
        options.put(AUDIT_TABLES, "true");
      }
      else if (argv[i].equalsIgnoreCase("-" + UNIT_SELECTION))
      {
        // note: this does not support multiple appearance
        // of the units parameter!!!
        options.put(UNIT_SELECTION, "true");
        // take all parameters after 'units' as unit names
        String[] arry = new String[argv.length - i - 1];
        // Copies argv[i+1..end]. For argv {"-silent","-units","U1","U2"} and i = 1, the array has
        // 4 - 1 - 1 = 2 entries, U1 and U2. With -units as the last argument the array is empty.
        for (int j = 0; j < argv.length - i - 1; j++)
          arry[j] = argv[i + j + 1];
        // Moves i to the last index so the loop's increment ends parsing. Everything after -units,
        // flags included, therefore counts as a unit name.
        i = argv.length - 1;  // this is really the last after 'units' !!!
        options.put(UNITS, arry);
      }
      else if (argv[i].equalsIgnoreCase("-" + ADMIN_SSL))
      {
        options.put(ADMIN_SSL, "true");
      }
      else if (argv[i].equalsIgnoreCase("-" + ADMIN_PORT))
      {
        if (argv.length <= i + 1)
        {
          throw new Exception("missing parameter for " +
                              ADMIN_PORT + " option.");
        }
        options.put(ADMIN_PORT, argv[i + 1]);
        i++;
      }
      else if (argv[i].equalsIgnoreCase("-" + SECURITY_PROVIDER))
      {
        if (argv.length <= i + 1)
        {
          throw new Exception("missing parameter for " +
                              SECURITY_PROVIDER + " option.");
        }
        options.put(SECURITY_PROVIDER, argv[i + 1]);
        i++;
      }
      else throw new Exception("unknown commandline option \"" + argv[i] + "\".");
    }

    // now get configuration file parameters and command line for config
    FileConfiguration fileConfig = null;
    // The first pass searches the command line alone, because the configuration file name and the
    // help decision must be known before the full search.
    Object[] param_srcs = new Object []{options};
    String[] src_names = new String []{SRCNAME_CMDL};
    // A value found here is labelled commandline option; otherwise config stays NOT CONFIGURED and
    // the name is null.
    m_configFilename = getStringParameter(CONFIG, param_srcs, src_names);
    // Help can be requested only on the command line, since this is the only pass that reads HELP.
    m_help = getBoolParameter(HELP, param_srcs, src_names);
    // Constructed only when -config was given. Otherwise fileConfig stays null and the lookup
    // helpers skip that slot.
    if (m_configFilename != null) fileConfig = new FileConfiguration(m_configFilename);

    // now process help info: display help, then exit.
    if (m_help)
    {
      // Help ends the process before any other parameter is resolved or the database is touched,
      // so the constructor's parameter table is never printed in this case.
      displayHelp();
      System.exit(0);
    }

    // now get the parameters for used variables
    // according to command line, config file, default
    param_srcs = new Object []{options, fileConfig, defaults};
    // Labels line up with the sources by index. For example, a value found in fileConfig gets the
    // label configuration file.
    src_names = new String []{SRCNAME_CMDL,
                               SRCNAME_FILE,
                               SRCNAME_INTERNAL};

    // Each call sets the field and records the key's origin label. The database keys have no
    // defaults, so they stay null unless the command line or file sets them.
    m_jdbcDriver = getStringParameter(JDBC_DRIVER, param_srcs, src_names);
    m_silent = getBoolParameter(SILENT, param_srcs, src_names);
    // Short and long forms are resolved independently from all three sources; they are reconciled
    // only after all lookups.
    m_oldschoolDbHost = getStringParameter(OLDSCHOOL_DB_HOST, param_srcs, src_names);
    m_databaseKey = getStringParameter(DATABASE_KEY, param_srcs, src_names);
    m_oldschoolDatabaseKey = getStringParameter(OLDSCHOOL_DATABASE_KEY, param_srcs,
      src_names);
    m_dbHost = getStringParameter(DB_HOST, param_srcs, src_names);
    m_dbName = getStringParameter(DB_NAME, param_srcs, src_names);
    m_oldschoolDbName = getStringParameter(OLDSCHOOL_DB_NAME, param_srcs, src_names);
    m_username = getStringParameter(USER, param_srcs, src_names);
    m_oldschoolUsernamePassword = getStringParameter(OLDSCHOOL_USER_PASSWORD,
                                                     param_srcs, src_names);
    m_password = getStringParameter(PASSWORD, param_srcs, src_names);
    m_databaseURL = getStringParameter(URL, param_srcs, src_names);
    m_noCapture = getBoolParameter(NO_CAPTURE, param_srcs, src_names);
    m_noConsumption = getBoolParameter(NO_CONSUMPTION, param_srcs, src_names);
    m_initialCopy = getBoolParameter(INITIAL, param_srcs, src_names);
    m_initialClient = getStringParameter(INITIAL_CLIENT, param_srcs, src_names);
    m_accumulatedUpdates = getBoolParameter(ACCUMULATED_UPDATES, param_srcs,
                                            src_names);
    m_sendTransient = getBoolParameter(TRANSIENT, param_srcs, src_names);
    // Integer options throw NumberFormatException for non-numeric text, for example
    // "-max_capture_table_handlers many", which ends construction through the error path.
    m_maxCaptureTableHandlers = getIntParameter(MAX_CAPTURE_TABLE_HANDLERS,
      param_srcs,
      src_names);
    m_consumptionUpdateHandlers = getIntParameter(CONSUMPTION_UPDATE_HANDLERS,
      param_srcs, src_names);
    m_displayIntervalSec = getIntParameter(DISPLAY_INTERVAL_SEC, param_srcs,
      src_names);
    m_verbose = getBoolParameter(VERBOSE, param_srcs, src_names);
    m_verboseParam = getBoolParameter(VERBOSE_PARAM, param_srcs, src_names);
    m_verboseCapture = getBoolParameter(VERBOSE_CAPTURE, param_srcs, src_names);
    m_verboseCaptureMessages = getBoolParameter(VERBOSE_CAPTURE_MESSAGES,
                                                param_srcs, src_names);
    m_verboseConsumption = getBoolParameter(VERBOSE_CONSUMPTION, param_srcs,
                                            src_names);
    m_verboseConsumptionMessages = getBoolParameter(VERBOSE_CONSUMPTION_MESSAGES,
      param_srcs, src_names);
    m_verboseEception = getBoolParameter(VERBOSE_EXCEPTION, param_srcs, src_names);
    m_verboseExceptionStacktrace
      = getBoolParameter(VERBOSE_EXCEPTION_STACKTRACE, param_srcs, src_names);
    m_verboseWait = getBoolParameter(VERBOSE_WAIT, param_srcs, src_names);
    // unit_selection may also come from the file. Only the -units flag supplies a list on the
    // command line as well.
    m_unit_selection = getBoolParameter(UNIT_SELECTION, param_srcs, src_names);
    m_exitTimeoutSec = getIntParameter(EXIT_TIMEOUT, param_srcs, src_names);
    m_noNetworkFailover = getBoolParameter(NO_NETWORK_FAILOVER, param_srcs,
                                           src_names);
    // Parsed as a long. With no value given anywhere, the default text 1000 yields 1000
    // milliseconds.
    m_networkFailoverRetryMillis = getLongParameter(NETWORK_FAILOVER_RETRY_MILLIS,
                                                    param_srcs, src_names);
    m_paramInfo = getBoolParameter(PARAM_INFO, param_srcs, src_names);
    m_logFile = getStringParameter(LOGFILE, param_srcs, src_names);
    m_conflict_tables = getBoolParameter(CONFLICT_TABLES, param_srcs, src_names);
    m_audit_tables = getBoolParameter(AUDIT_TABLES, param_srcs, src_names);
    // The context factory has a default but no command-line flag, so only the configuration file
    // or "jndi.properties" can change it.
    m_msgServerContextFactory =
        getStringParameter(MSGSERVER_CONTEXT_FACTORY, param_srcs, src_names);
    m_msgServerJNDIHost = getStringParameter(MSGSERVER_JNDI_HOST, param_srcs, src_names);
    m_msgServerJNDIPort = getStringParameter(MSGSERVER_JNDI_PORT, param_srcs, src_names);
    m_msgServerJMSHost = getStringParameter(MSGSERVER_JMS_HOST, param_srcs, src_names);
    m_msgServerJMSPort = getStringParameter(MSGSERVER_JMS_PORT, param_srcs, src_names);
    m_msgClientJMSTimeout =
        getStringParameter(MSGCLIENT_JMS_TIMEOUT, param_srcs, src_names);
    m_msgClientJMSLogfile =
        getStringParameter(MSGCLIENT_JMS_LOGFILE, param_srcs, src_names);
    m_msgClientJMSMaxqueuesize =
        getStringParameter(MSGCLIENT_JMS_MAXQUEUESIZE, param_srcs, src_names);
    m_msgClientJMSPingTimeout =
        getStringParameter(MSGCLIENT_JMS_PING_TIMEOUT, param_srcs, src_names);
    m_msgClientJMSPingInterval =
        getStringParameter(MSGCLIENT_JMS_PING_INTERVAL, param_srcs, src_names);
    // admin_ssl is a plain flag, while admin_port is kept as text and never parsed here.
    m_adminSSL = getBoolParameter(ADMIN_SSL, param_srcs, src_names);
    m_adminPort = getStringParameter(ADMIN_PORT, param_srcs, src_names);
    m_securityProvider = getStringParameter(SECURITY_PROVIDER, param_srcs, src_names);

    // Units are resolved only under unit selection. Without it, any units list in the
    // configuration file is ignored and the shared empty array is used.
    if (m_unit_selection == true)
    {
      m_units = getStringArrayParameter(UNITS, param_srcs, src_names);
    }
    else
    {
      m_units = DEFAULT_UNITS;
    }
    // Applied before the connection messages below, so -silent from any source covers them.
    DebugOutput.setSilent(m_silent);

    if (m_oldschoolUsernamePassword != null)
    {
      try
      {
        // Splits on commas, so "u1,pw1" yields user u1 and password pw1, and any tokens after the
        // second are ignored. The tokenizer skips empty tokens, so ",pw1" yields only one token.
        StringTokenizer tok = new StringTokenizer(m_oldschoolUsernamePassword, ",");
        m_oldschoolUsername = (String)tok.nextElement();
        m_oldschoolPassword = (String)tok.nextElement();
      }
      catch (Exception ex)
      {
        // A value with fewer than two tokens makes nextElement throw. The cause is replaced by
        // this fixed message, which does not contain the given text.
        throw new Exception("illegal syntax in user name/password specification.");
      }
    }

    // The short and long forms of one setting may not both be present, whichever source each came
    // from. For example, -n on the command line plus database_host in the file is rejected.
    if (m_oldschoolDbHost != null && m_dbHost != null)
      throw new Exception("conflicting specifications for database host.");
    if (m_oldschoolDbName != null && m_dbName != null)
      throw new Exception("conflicting specifications for database name.");
    if (m_oldschoolUsername != null && m_username != null)
      throw new Exception("conflicting specifications for user name.");
    if (m_oldschoolPassword != null && m_password != null)
      throw new Exception("conflicting specifications for password.");

    // After the checks above at most one form of each setting is present. Each effective field
    // therefore becomes the form that was given, or stays null.
    if (m_oldschoolUsername != null) m_effectiveUsername = m_oldschoolUsername;
    if (m_username != null) m_effectiveUsername = m_username;
    if (m_oldschoolPassword != null) m_effectivePassword = m_oldschoolPassword;
    if (m_password != null) m_effectivePassword = m_password;
    if (m_oldschoolDbHost != null) m_effectiveDbHost = m_oldschoolDbHost;
    if (m_dbHost != null) m_effectiveDbHost = m_dbHost;
    if (m_oldschoolDbName != null) m_effectiveDbName = m_oldschoolDbName;
    if (m_dbName != null) m_effectiveDbName = m_dbName;
    // Only a given port is copied here. A null leaves room for access-key data or for the
    // constructor's default.
    if (m_adminPort != null) m_effectiveAdminPort = m_adminPort;

    // The two key forms are checked against each other and then merged, so a key from either form
    // counts against a URL or direct credentials below.
    if (m_databaseKey != null && m_oldschoolDatabaseKey != null)
      throw new Exception("conflicting specifications for database key.");
    if (m_oldschoolDatabaseKey != null) m_effectiveDatabaseKey =
      m_oldschoolDatabaseKey;
    if (m_databaseKey != null) m_effectiveDatabaseKey = m_databaseKey;

    // A key and a URL are mutually exclusive. A URL may still be combined with a directly given
    // user and password, since only host and name are checked against it below.
    if ((m_effectiveDatabaseKey != null) && (m_databaseURL != null))
      throw new Exception("conflicting specifications: database key and database url.");
    if ((m_effectiveDbHost != null && m_effectiveDatabaseKey != null) ||
        (m_effectiveDbName != null && m_effectiveDatabaseKey != null) ||
        (m_effectiveUsername != null && m_effectiveDatabaseKey != null) ||
        (m_effectivePassword != null && m_effectiveDatabaseKey != null))
      throw new Exception(
            "conflicting specifications: " +
            "db name, db host, user name, password, and database key.");

    // A host or name next to a URL is rejected, whichever form supplied them.
    if ((m_effectiveDbHost != null && m_databaseURL != null) ||
        (m_effectiveDbName != null && m_databaseURL != null))
      throw new Exception(
            "conflicting specifications: " +
            "database name, database host, and database url.");
    // ADMIN_PORT is deliberately left out of the defaults map, so m_effectiveAdminPort is non-null
    // here only when a port was given on the command line or in the config file. Giving a port
    // together with an access key is rejected, because the key branch below takes the port from
    // syncmanacc; the implied DBSERVICE key keeps a given port. If a default admin port were added to the
    // defaults map, every key-based start would fail with this message. The built-in port 7223 is
    // applied later, in the constructor.
    if ((m_effectiveAdminPort != null && m_effectiveDatabaseKey != null))
      throw new Exception("conflicting specifications: admin port.");


    // Default-key rule, traced. With no arguments and no file, the key, URL, host, name, user and
    // password are all null, so the key becomes DBSERVICE and the branch below loads everything
    // through AccParams. Giving only -user prevents this default, and the run then fails further
    // on for lack of a host or name.
    if ((m_effectiveDatabaseKey == null) && (m_databaseURL == null))
      if ((m_effectiveDbHost == null) &&
          (m_effectiveDbName == null) &&
          (m_effectiveUsername == null) &&
          (m_effectivePassword == null))
        m_effectiveDatabaseKey = DEFAULT_DATABASE_KEY;
    // When a key is in effect (given, or the DBSERVICE fallback), syncmanacc is the only source
    // for user, password, host and database name; the admin port is taken from it unless given
    // with the implied DBSERVICE key. The conflict checks above guarantee none of these was also
    // given directly with a key. JNDI host and port and JMS host and port are also
    // overwritten here, even if they came from the command line or config file. Their source names
    // in m_paramSrcNames still show the earlier origin, so the parameter table can name a source
    // that did not supply the shown value.
    if (m_effectiveDatabaseKey != null)
    {
      // An explicitly resolved security_provider wins; otherwise the built-in provider name is
      // passed.
      String secProvider = m_securityProvider == null ? DEFAULT_SECURITY_PROVIDER :
          m_securityProvider;
      // loadParameters is called before any getter. Each credential and host value read afterwards
      // replaces the matching effective field.
      AccParams param = new AccParams(m_effectiveDatabaseKey, secProvider);
      param.loadParameters();
      m_effectiveUsername = param.getDBUser();
      m_effectivePassword = param.getDBPassword();

      m_effectiveDbHost = param.getDBHost();
      m_effectiveDbName = param.getDBName();
      // With an explicit key the effective port is always null at this point, because a given port
      // was rejected above. With the DBSERVICE fallback a given port is kept and this read is
      // skipped.
      if (m_effectiveAdminPort == null) m_effectiveAdminPort = param.getSyncAdminPort();

      // One server name is used for both the JNDI host and the JMS host.
      String msgserver = param.getMsgServer();
      m_msgServerJNDIHost = msgserver;
      String jndiPort = param.getJndiPort();
      m_msgServerJNDIPort = jndiPort;
      m_msgServerJMSHost = msgserver;
      String msgPort = param.getMsgPort();
      m_msgServerJMSPort = msgPort;
    }

    // check that username, password, and host:dbname are defined,
    // prompting for the password if it is missing
    if (m_effectiveUsername == null) throw new Exception(
                                              "database username not defined.");
    // A missing password is requested interactively after the access-key step. It is asked for
    // only when neither a direct value nor the key data supplied one.
    if (m_effectivePassword == null)
    {
      m_effectivePassword = PasswordPrompt.getPassword(
        "enter database password(will not appear):\n");
      // A null from the prompt ends configuration with an error.
      if (m_effectivePassword == null) throw new Exception(
                "database password not defined.");
    }
    // A URL replaces host and name; without one, both are required. For example, -user u -password
    // p -database_host h passes every earlier check but fails here because the name is missing.
    if ((m_databaseURL == null) && ((m_effectiveDbHost == null) ||
                                    (m_effectiveDbName == null)))
      throw new Exception("database name or database host not defined.");

    // The message names the URL when one is used. Otherwise it names the effective database name
    // and host, whatever their source.
    if (m_databaseURL != null) DebugOutput.println(
      "INFO: connecting to database \"" + m_databaseURL + "\" ...");
    else DebugOutput.println(
               "INFO: connecting to database \"" + m_effectiveDbName +
               "\" at \"" + m_effectiveDbHost + "\" ...");
    // The pool is created inside option processing, so an exception from pool creation also
    // travels through the constructor's error path and exit.
    ConnectionPool.createInstance(m_jdbcDriver, m_databaseURL,
                                  m_effectiveDbHost, m_effectiveDbName,
                                  m_effectiveUsername, m_effectivePassword);
    DebugOutput.println("INFO: ... done.");
    // Called only after the connection messages above have been printed.
    if (m_logFile != null) DebugOutput.createLogFile(m_logFile);
    // Lists each selected unit as a warning. With -units and nothing after it, m_units is empty
    // and the ZERO selected units line appears instead.
    if (m_unit_selection == true)
    {
      DebugOutput.println("WARNING: replicating only selected units:");
      if (m_units.length == 0) DebugOutput.println(
                                 "WARNING: ZERO selected units.");
      for (int i = 0; i < m_units.length; i++)
        DebugOutput.println("WARNING: selected unit " + m_units[i]);
    }

    // make conflict tables and verbosity options hierarchic;
    // for all of these hierarchies, the relevant source name is set to 'implied'
    if (m_audit_tables)
    {
      // These implications run after resolution, so an implied key's label is overwritten even
      // when the key was also set explicitly. With several triggers, the last block to run sets
      // the label. For example, -verbose_capture together with -verbose_wait leaves VERBOSE
      // labelled implied by verbose_wait.
      m_conflict_tables = true;
      m_paramSrcNames.put(CONFLICT_TABLES, "implied by " + AUDIT_TABLES);
    }
    // -verbose pulls in only verbose_param; it switches on no component-specific option.
    if (m_verbose)
    {
      m_verboseParam = true;
      m_paramSrcNames.put(VERBOSE_PARAM, "implied by " + VERBOSE);
    }
    // param_info switches on both verbose and verbose_param, which is why the constructor prints
    // the full table before it exits on this option.
    if (m_paramInfo)
    {
      m_verboseParam = true;
      m_paramSrcNames.put(VERBOSE_PARAM, "implied by " + PARAM_INFO);
      m_verbose = true;
      m_paramSrcNames.put(VERBOSE, "implied by " + PARAM_INFO);
    }
    if (m_verboseCapture)
    {
      m_verboseParam = true;
      m_paramSrcNames.put(VERBOSE_PARAM, "implied by " + VERBOSE_CAPTURE);
      m_verbose = true;
      m_paramSrcNames.put(VERBOSE, "implied by " + VERBOSE_CAPTURE);
    }
    // The messages level sets its parent, verbose_capture, directly, because the verbose_capture
    // block above has already been passed.
    if (m_verboseCaptureMessages)
    {
      m_verboseCapture = true;
      m_paramSrcNames.put(VERBOSE_CAPTURE, "implied by " + VERBOSE_CAPTURE_MESSAGES);
      m_verboseParam = true;
      m_paramSrcNames.put(VERBOSE_PARAM, "implied by " + VERBOSE_CAPTURE_MESSAGES);
      m_verbose = true;
      m_paramSrcNames.put(VERBOSE, "implied by " + VERBOSE_CAPTURE_MESSAGES);
    }
    if (m_verboseConsumption)
    {
      m_verboseParam = true;
      m_paramSrcNames.put(VERBOSE_PARAM, "implied by " + VERBOSE_CONSUMPTION);
      m_verbose = true;
      m_paramSrcNames.put(VERBOSE, "implied by " + VERBOSE_CONSUMPTION);
    }
    if (m_verboseConsumptionMessages)
    {
      m_verboseConsumption = true;
      m_paramSrcNames.put(VERBOSE_CONSUMPTION,
                          "implied by " + VERBOSE_CONSUMPTION_MESSAGES);
      m_verboseParam = true;
      m_paramSrcNames.put(VERBOSE_PARAM,
                          "implied by " + VERBOSE_CONSUMPTION_MESSAGES);
      m_verbose = true;
      m_paramSrcNames.put(VERBOSE, "implied by " + VERBOSE_CONSUMPTION_MESSAGES);
    }
    if (m_verboseEception)
    {
      m_verboseParam = true;
      m_paramSrcNames.put(VERBOSE_PARAM, "implied by " + VERBOSE_EXCEPTION);
      m_verbose = true;
      m_paramSrcNames.put(VERBOSE, "implied by " + VERBOSE_EXCEPTION);
    }
    // Same pattern: the stack-trace option switches on verbose_exception directly, since the
    // verbose_exception block has already run.
    if (m_verboseExceptionStacktrace)
    {
      m_verboseEception = true;
      m_paramSrcNames.put(VERBOSE_EXCEPTION, "implied by " +
                          VERBOSE_EXCEPTION_STACKTRACE);
      m_verboseParam = true;
      m_paramSrcNames.put(VERBOSE_PARAM, "implied by " +
                          VERBOSE_EXCEPTION_STACKTRACE);
      m_verbose = true;
      m_paramSrcNames.put(VERBOSE, "implied by " +
                          VERBOSE_EXCEPTION_STACKTRACE);
    }
    // Like the capture, consumption and exception options, verbose_wait pulls in verbose and
    // verbose_param and nothing else.
    if (m_verboseWait)
    {
      m_verboseParam = true;
      m_paramSrcNames.put(VERBOSE_PARAM, "implied by " + VERBOSE_WAIT);
      m_verbose = true;
      m_paramSrcNames.put(VERBOSE, "implied by " + VERBOSE_WAIT);
    }

    // if initial data copy enabled, consumption is switched off,
    // and capturing and accumulated updates are reset
    if (m_initialCopy == true)
    {
      // Initial copy overrides the capture and consumption choices from every source. With
      // -initial X -no_capture -accumulated_updates the result is capture on, accumulated updates
      // off and consumption off. The labels say reset even when a value already matched the forced
      // one.
      m_noCapture = false;
      m_accumulatedUpdates = false;
      m_noConsumption = true;
      m_paramSrcNames.put(NO_CAPTURE, "reset due to " + INITIAL + " copy");
      m_paramSrcNames.put(ACCUMULATED_UPDATES, "reset due to " +
                          INITIAL + " copy");
      m_paramSrcNames.put(NO_CONSUMPTION, "reset due to " + INITIAL + " copy");
    }

    // Properties rejects null values with a NullPointerException, so each of these values must be
    // non-null here. The defaults ensure that, unless the access-key branch replaced a host or
    // port with null from syncmanacc.
    m_jndiProps.setProperty(Context.INITIAL_CONTEXT_FACTORY, m_msgServerContextFactory);
    m_jndiProps.setProperty("jndi.host", m_msgServerJNDIHost);
    m_jndiProps.setProperty("jndi.port", m_msgServerJNDIPort);
    m_jndiProps.setProperty("jms.host", m_msgServerJMSHost);
    m_jndiProps.setProperty("jms.port", m_msgServerJMSPort);
    m_jndiProps.setProperty("jms.timeout", m_msgClientJMSTimeout);
    m_jndiProps.setProperty("jms.logfile", m_msgClientJMSLogfile);
    m_jndiProps.setProperty("jms.maxqueuesize", m_msgClientJMSMaxqueuesize);
    m_jndiProps.setProperty("jms.pingtimeout", m_msgClientJMSPingTimeout);
    m_jndiProps.setProperty("jms.pinginterval", m_msgClientJMSPingInterval);

    // Forwards the final flags to DebugOutput. It runs last so that flags implied by the blocks
    // above are included.
    setVerbosityOptions();
  }

  /**
   * Method displayParamInfo
   * display the configuration parameters.
   */
  private void displayParamInfo()
  {
    // Column widths for padRight. A longer name or value is not cut, so it pushes the following
    // column to the right.
    int max_namelen = 30;
    int max_valuelen = 35;

    DebugOutput.println(
      "-------------------------------------------------------------------------------------");
    DebugOutput.println(
      "----------------------------- PARAMETER CONFIGURATION -------------------------------");
    DebugOutput.println();
    DebugOutput.println(
      padRight("parameter name", max_namelen) + padRight("  parameter value",
      max_valuelen) + "  configured by");
    DebugOutput.println(
      "-------------------------------------------------------------------------------------");
    // Each row is the key name, the value prefixed by two spaces, and the source label. For
    // example, an unset no_capture shows no_capture padded to 30, "  false" padded to 35, then "
    // internal default".
    DebugOutput.println(
      padRight(NO_CAPTURE, max_namelen) +
      padRight("  " + m_noCapture, max_valuelen) + "  " + m_paramSrcNames.get(
        NO_CAPTURE));
    DebugOutput.println(
      padRight(NO_CONSUMPTION, max_namelen) +
      padRight("  " + m_noConsumption, max_valuelen) + "  " +
      m_paramSrcNames.get(NO_CONSUMPTION));
    DebugOutput.println(
      padRight(INITIAL, max_namelen) +
      padRight("  " + m_initialCopy, max_valuelen) + "  " + m_paramSrcNames.get(
        INITIAL));
    // initial_client is shown even without an initial copy, usually holding the allunits default
    // in that case.
    DebugOutput.println(
      padRight(INITIAL_CLIENT, max_namelen) +
      padRight("  " + m_initialClient, max_valuelen) + "  " +
      m_paramSrcNames.get(INITIAL_CLIENT));
    DebugOutput.println(
      padRight(ACCUMULATED_UPDATES, max_namelen) +
      padRight("  " + m_accumulatedUpdates, max_valuelen) + "  " +
      m_paramSrcNames.get(ACCUMULATED_UPDATES));
    DebugOutput.println(
      padRight(TRANSIENT, max_namelen) +
      padRight("  " + m_sendTransient, max_valuelen) + "  " +
      m_paramSrcNames.get(TRANSIENT));
    DebugOutput.println(
      padRight(MAX_CAPTURE_TABLE_HANDLERS, max_namelen) +
      padRight("  " + m_maxCaptureTableHandlers, max_valuelen) + "  " +
      m_paramSrcNames.get(MAX_CAPTURE_TABLE_HANDLERS));
    DebugOutput.println(
      padRight(CONSUMPTION_UPDATE_HANDLERS, max_namelen) +
      padRight("  " + m_consumptionUpdateHandlers, max_valuelen) + "  " +
      m_paramSrcNames.get(CONSUMPTION_UPDATE_HANDLERS));
    DebugOutput.println(
      padRight(DISPLAY_INTERVAL_SEC, max_namelen) +
      padRight("  " + m_displayIntervalSec, max_valuelen) + "  " +
      m_paramSrcNames.get(DISPLAY_INTERVAL_SEC));
    DebugOutput.println(
      padRight(VERBOSE, max_namelen) +
      padRight("  " + m_verbose, max_valuelen) + "  " +
      m_paramSrcNames.get(VERBOSE));
    DebugOutput.println(
      padRight(VERBOSE_PARAM, max_namelen) +
      padRight("  " + m_verboseParam, max_valuelen) + "  " +
      m_paramSrcNames.get(VERBOSE_PARAM));
    DebugOutput.println(
      padRight(VERBOSE_CAPTURE, max_namelen) +
      padRight("  " + m_verboseCapture, max_valuelen) + "  " +
      m_paramSrcNames.get(VERBOSE_CAPTURE));
    DebugOutput.println(
          padRight(VERBOSE_CAPTURE_MESSAGES, max_namelen) +
          padRight("  " + m_verboseCaptureMessages, max_valuelen) + "  " +
          m_paramSrcNames.get(VERBOSE_CAPTURE_MESSAGES));
    DebugOutput.println(
      padRight(VERBOSE_CONSUMPTION, max_namelen) +
      padRight("  " + m_verboseConsumption, max_valuelen) + "  " +
      m_paramSrcNames.get(VERBOSE_CONSUMPTION));
    DebugOutput.println(
          padRight(VERBOSE_CONSUMPTION_MESSAGES, max_namelen) +
          padRight("  " + m_verboseConsumptionMessages, max_valuelen) + "  " +
          m_paramSrcNames.get(VERBOSE_CONSUMPTION_MESSAGES));
    DebugOutput.println(
          padRight(VERBOSE_EXCEPTION, max_namelen) +
          padRight("  " + m_verboseEception, max_valuelen) + "  " +
          m_paramSrcNames.get(VERBOSE_EXCEPTION));
    DebugOutput.println(
          padRight(VERBOSE_EXCEPTION_STACKTRACE, max_namelen) +
          padRight("  " + m_verboseExceptionStacktrace, max_valuelen) + "  " +
          m_paramSrcNames.get(VERBOSE_EXCEPTION_STACKTRACE));
    DebugOutput.println(
          padRight(VERBOSE_WAIT, max_namelen) +
          padRight("  " + m_verboseWait, max_valuelen) + "  " +
          m_paramSrcNames.get(VERBOSE_WAIT));
    DebugOutput.println(
      padRight(JDBC_DRIVER, max_namelen) +
      padRight("  " + m_jdbcDriver, max_valuelen) + "  " +
      m_paramSrcNames.get(JDBC_DRIVER));
    // Only the identification actually used is shown: either the URL, or the host and name pair.
    if (m_databaseURL != null)
    {
      DebugOutput.println(
        padRight(URL, max_namelen) +
        padRight("  " + m_databaseURL, max_valuelen) + "  " +
        m_paramSrcNames.get(URL));
    }
    else
    {
      // The long form is shown first, then the short form. After successful processing without a
      // URL, a host given in neither form came from access-key data, hence the fixed syncmanacc
      // label.
      if (m_dbHost != null)
      {
        DebugOutput.println(
          padRight(DB_HOST, max_namelen) +
          padRight("  " + m_dbHost, max_valuelen) + "  " +
          m_paramSrcNames.get(DB_HOST));
      }
      else if (m_oldschoolDbHost != null)
      {
        DebugOutput.println(
          padRight(OLDSCHOOL_DB_HOST, max_namelen) +
          padRight("  " + m_oldschoolDbHost, max_valuelen) + "  " +
          m_paramSrcNames.get(OLDSCHOOL_DB_HOST));
      }
      else
      {
        DebugOutput.println(
          padRight(DB_HOST, max_namelen) +
          padRight("  " + m_effectiveDbHost, max_valuelen) + "  " +
          "syncmanacc");
      }

      if (m_dbName != null)
      {
        DebugOutput.println(
          padRight(DB_NAME, max_namelen) +
          padRight("  " + m_dbName, max_valuelen) + "  " +
          m_paramSrcNames.get(DB_NAME));
      }
      else if (m_oldschoolDbName != null)
      {
        DebugOutput.println(
          padRight(OLDSCHOOL_DB_NAME, max_namelen) +
          padRight("  " + m_oldschoolDbName, max_valuelen) + "  " +
          m_paramSrcNames.get(OLDSCHOOL_DB_NAME));
      }
      else
      {
        DebugOutput.println(
          padRight(DB_NAME, max_namelen) +
          padRight("  " + m_effectiveDbName, max_valuelen) + "  " +
          "syncmanacc");
      }
    }
    if (m_username != null)
    {
      DebugOutput.println(
        padRight(USER, max_namelen) + padRight("  " + m_username, max_valuelen) +
        "  " + m_paramSrcNames.get(USER));
    }
    else if (m_oldschoolUsername != null)
    {
      // The combined short form is shown under its own key with the user name only.
      DebugOutput.println(
        padRight(OLDSCHOOL_USER_PASSWORD, max_namelen) +
        padRight("  " + m_oldschoolUsername + ",<password not shown>", max_valuelen) +
        "  " + m_paramSrcNames.get(OLDSCHOOL_USER_PASSWORD));
    }
    else
    {
      DebugOutput.println(
        padRight(USER, max_namelen) +
        padRight("  " + m_effectiveUsername, max_valuelen) + "  " +
        "syncmanacc");
    }
    // Password values are never printed. When the short form supplied the password, no separate
    // password row appears, since the -u row already covers it.
    if (m_password != null)
    {
      DebugOutput.println(
        padRight(PASSWORD, max_namelen) +
        padRight("  <password not shown>", max_valuelen) + "  " +
        m_paramSrcNames.get(PASSWORD));
    }
    else if (m_oldschoolPassword == null)  // if it was not set by old school password,
                                           // it was set by the syncmanacc file.
    {
      DebugOutput.println(
        padRight(PASSWORD, max_namelen) +
        padRight("  <password not shown>", max_valuelen) + "  " +
        "syncmanacc");
    }
    // Shows null when no -config was given.
    DebugOutput.println(
      padRight(CONFIG, max_namelen) +
      padRight("  " + m_configFilename, max_valuelen) + "  " +
      m_paramSrcNames.get(CONFIG));
    DebugOutput.println(
      padRight(UNIT_SELECTION, max_namelen) +
      padRight("  " + m_unit_selection, max_valuelen) + "  " +
      m_paramSrcNames.get(UNIT_SELECTION));
    DebugOutput.println(
      padRight(EXIT_TIMEOUT, max_namelen) +
      padRight("  " + m_exitTimeoutSec, max_valuelen) + "  " +
      m_paramSrcNames.get(EXIT_TIMEOUT));
    DebugOutput.println(
      padRight(NO_NETWORK_FAILOVER, max_namelen) +
      padRight("  " + m_noNetworkFailover, max_valuelen) + "  " +
      m_paramSrcNames.get(NO_NETWORK_FAILOVER));
    DebugOutput.println(
      padRight(NETWORK_FAILOVER_RETRY_MILLIS, max_namelen) +
      padRight("  " + m_networkFailoverRetryMillis, max_valuelen) + "  " +
      m_paramSrcNames.get(NETWORK_FAILOVER_RETRY_MILLIS));
    DebugOutput.println(
      padRight(PARAM_INFO, max_namelen) +
      padRight("  " + m_paramInfo, max_valuelen) + "  " +
      m_paramSrcNames.get(PARAM_INFO));
    DebugOutput.println(
      padRight(LOGFILE, max_namelen) +
      padRight("  " + m_logFile, max_valuelen) + "  " +
      m_paramSrcNames.get(LOGFILE));
    DebugOutput.println(
      padRight(SILENT, max_namelen) +
      padRight("  " + m_silent, max_valuelen) + "  " +
      m_paramSrcNames.get(SILENT));
    DebugOutput.println(
      padRight(CONFLICT_TABLES, max_namelen) +
      padRight("  " + m_conflict_tables, max_valuelen) + "  " +
      m_paramSrcNames.get(CONFLICT_TABLES));
    DebugOutput.println(
      padRight(AUDIT_TABLES, max_namelen) +
      padRight("  " + m_audit_tables, max_valuelen) + "  " +
      m_paramSrcNames.get(AUDIT_TABLES));
    DebugOutput.println(
      padRight(MSGSERVER_CONTEXT_FACTORY, max_namelen) +
      padRight("  " + m_msgServerContextFactory, max_valuelen) + "  " +
      m_paramSrcNames.get(MSGSERVER_CONTEXT_FACTORY));
    DebugOutput.println(
      padRight(MSGSERVER_JNDI_HOST, max_namelen) +
      padRight("  " + m_msgServerJNDIHost, max_valuelen) + "  " +
      m_paramSrcNames.get(MSGSERVER_JNDI_HOST));
    DebugOutput.println(
      padRight(MSGSERVER_JNDI_PORT, max_namelen) +
      padRight("  " + m_msgServerJNDIPort, max_valuelen) + "  " +
      m_paramSrcNames.get(MSGSERVER_JNDI_PORT));
    DebugOutput.println(
      padRight(MSGSERVER_JMS_HOST, max_namelen) +
      padRight("  " + m_msgServerJMSHost, max_valuelen) + "  " +
      m_paramSrcNames.get(MSGSERVER_JMS_HOST));
    DebugOutput.println(
      padRight(MSGSERVER_JMS_PORT, max_namelen) +
      padRight("  " + m_msgServerJMSPort, max_valuelen) + "  " +
      m_paramSrcNames.get(MSGSERVER_JMS_PORT));
    DebugOutput.println(
      padRight(MSGCLIENT_JMS_TIMEOUT, max_namelen) +
      padRight("  " + m_msgClientJMSTimeout, max_valuelen) + "  " +
      m_paramSrcNames.get(MSGCLIENT_JMS_TIMEOUT));
    DebugOutput.println(
      padRight(MSGCLIENT_JMS_LOGFILE, max_namelen) +
      padRight("  " + m_msgClientJMSLogfile, max_valuelen) + "  " +
      m_paramSrcNames.get(MSGCLIENT_JMS_LOGFILE));
    DebugOutput.println(
      padRight(MSGCLIENT_JMS_MAXQUEUESIZE, max_namelen) +
      padRight("  " + m_msgClientJMSMaxqueuesize, max_valuelen) + "  " +
      m_paramSrcNames.get(MSGCLIENT_JMS_MAXQUEUESIZE));
    DebugOutput.println(
      padRight(MSGCLIENT_JMS_PING_TIMEOUT, max_namelen) +
      padRight("  " + m_msgClientJMSPingTimeout, max_valuelen) + "  " +
      m_paramSrcNames.get(MSGCLIENT_JMS_PING_TIMEOUT));
    DebugOutput.println(
      padRight(MSGCLIENT_JMS_PING_INTERVAL, max_namelen) +
      padRight("  " + m_msgClientJMSPingInterval, max_valuelen) + "  " +
      m_paramSrcNames.get(MSGCLIENT_JMS_PING_INTERVAL));
    DebugOutput.println(
      padRight(ADMIN_SSL, max_namelen) +
      padRight("  " + m_adminSSL, max_valuelen) + "  " +
      m_paramSrcNames.get(ADMIN_SSL));
    DebugOutput.println(
      padRight(ADMIN_PORT, max_namelen) +
      padRight("  " + m_adminPort, max_valuelen) + "  " +
      m_paramSrcNames.get(ADMIN_PORT));

    // One row per selected unit, and none during an initial copy. m_units is checked for null
    // because the table may be printed after a failure that left it unset.
    if ((m_initialCopy == false) && (m_units != null))
    {
      for (int i = 0; i < m_units.length; i++)
      {
        DebugOutput.println(
          padRight(UNITS, max_namelen) +
          padRight("  " + m_units[i], max_valuelen) + "  " +
          m_paramSrcNames.get(UNITS));
      }
    }

    DebugOutput.println();
    DebugOutput.println(
      "------------------------- END OF PARAMETER CONFIGURATION ----------------------------");
    DebugOutput.println(
      "-------------------------------------------------------------------------------------");
  }

  /**
   * Shorter table used when verbose_param is off. It shows transient, the driver, the database
   * identification, credentials, the config file, the JMS endpoint, unit selection, exit timeout
   * and log file, with the same row layout and labels as displayParamInfo.
   */
  private void displayBriefParamInfo()
  {
    int max_namelen = 30;
    int max_valuelen = 35;

    DebugOutput.println(
      "-------------------------------------------------------------------------------------");
    DebugOutput.println(
      "----------------------------- PARAMETER CONFIGURATION (BRIEF) -----------------------");
    DebugOutput.println();
    DebugOutput.println(
      padRight("parameter name", max_namelen) + padRight("  parameter value",
      max_valuelen) + "  configured by");
    DebugOutput.println(
      "-------------------------------------------------------------------------------------");

    // The verbosity, handler-count and messaging-client rows appear only in the full table.
    DebugOutput.println(
      padRight(TRANSIENT, max_namelen) +
      padRight("  " + m_sendTransient, max_valuelen) + "  " +
      m_paramSrcNames.get(TRANSIENT));
    DebugOutput.println(
      padRight(JDBC_DRIVER, max_namelen) +
      padRight("  " + m_jdbcDriver, max_valuelen) + "  " +
      m_paramSrcNames.get(JDBC_DRIVER));

    // The database identification block repeats the selection rules of displayParamInfo row for
    // row.
    if (m_databaseURL != null)
    {
      DebugOutput.println(
        padRight(URL, max_namelen) +
        padRight("  " + m_databaseURL, max_valuelen) + "  " +
        m_paramSrcNames.get(URL));
    }
    else
    {
      if (m_dbHost != null)
      {
        DebugOutput.println(
          padRight(DB_HOST, max_namelen) +
          padRight("  " + m_dbHost, max_valuelen) + "  " +
          m_paramSrcNames.get(DB_HOST));
      }
      else if (m_oldschoolDbHost != null)
      {
        DebugOutput.println(
          padRight(OLDSCHOOL_DB_HOST, max_namelen) +
          padRight("  " + m_oldschoolDbHost, max_valuelen) + "  " +
          m_paramSrcNames.get(OLDSCHOOL_DB_HOST));
      }
      else
      {
        DebugOutput.println(
          padRight(DB_HOST, max_namelen) +
          padRight("  " + m_effectiveDbHost, max_valuelen) + "  " +
          "syncmanacc");
      }

      if (m_dbName != null)
      {
        DebugOutput.println(
          padRight(DB_NAME, max_namelen) +
          padRight("  " + m_dbName, max_valuelen) + "  " +
          m_paramSrcNames.get(DB_NAME));
      }
      else if (m_oldschoolDbName != null)
      {
        DebugOutput.println(
          padRight(OLDSCHOOL_DB_NAME, max_namelen) +
          padRight("  " + m_oldschoolDbName, max_valuelen) + "  " +
          m_paramSrcNames.get(OLDSCHOOL_DB_NAME));
      }
      else
      {
        DebugOutput.println(
          padRight(DB_NAME, max_namelen) +
          padRight("  " + m_effectiveDbName, max_valuelen) + "  " +
          "syncmanacc");
      }
    }
    if (m_username != null)
    {
      DebugOutput.println(
        padRight(USER, max_namelen) + padRight("  " + m_username, max_valuelen) +
        "  " + m_paramSrcNames.get(USER));
    }
    else if (m_oldschoolUsername != null)
    {
      DebugOutput.println(
        padRight(OLDSCHOOL_USER_PASSWORD, max_namelen) +
        padRight("  " + m_oldschoolUsername + ",<password not shown>", max_valuelen) +
        "  " + m_paramSrcNames.get(OLDSCHOOL_USER_PASSWORD));
    }
    else
    {
      DebugOutput.println(
        padRight(USER, max_namelen) +
        padRight("  " + m_effectiveUsername, max_valuelen) + "  " +
        "syncmanacc");
    }
    if (m_password != null)
    {
      DebugOutput.println(
        padRight(PASSWORD, max_namelen) +
        padRight("  <password not shown>", max_valuelen) + "  " +
        m_paramSrcNames.get(PASSWORD));
    }
    else if (m_oldschoolPassword == null)  // if it was not set by old school password,
                                           // it was set by the syncmanacc file.
    {
      DebugOutput.println(
        padRight(PASSWORD, max_namelen) +
        padRight("  <password not shown>", max_valuelen) + "  " +
        "syncmanacc");
    }
    DebugOutput.println(
      padRight(CONFIG, max_namelen) +
      padRight("  " + m_configFilename, max_valuelen) + "  " +
      m_paramSrcNames.get(CONFIG));

    DebugOutput.println(
          padRight(MSGSERVER_JMS_HOST, max_namelen) +
          padRight("  " + m_msgServerJMSHost, max_valuelen) + "  " +
          m_paramSrcNames.get(MSGSERVER_JMS_HOST));
    DebugOutput.println(
          padRight(MSGSERVER_JMS_PORT, max_namelen) +
          padRight("  " + m_msgServerJMSPort, max_valuelen) + "  " +
          m_paramSrcNames.get(MSGSERVER_JMS_PORT));


    DebugOutput.println(
      padRight(UNIT_SELECTION, max_namelen) +
      padRight("  " + m_unit_selection, max_valuelen) + "  " +
      m_paramSrcNames.get(UNIT_SELECTION));
    DebugOutput.println(
      padRight(EXIT_TIMEOUT, max_namelen) +
      padRight("  " + m_exitTimeoutSec, max_valuelen) + "  " +
      m_paramSrcNames.get(EXIT_TIMEOUT));

    DebugOutput.println(
      padRight(LOGFILE, max_namelen) +
      padRight("  " + m_logFile, max_valuelen) + "  " +
      m_paramSrcNames.get(LOGFILE));



    if ((m_initialCopy == false) && (m_units != null))
    {
      for (int i = 0; i < m_units.length; i++)
      {
        DebugOutput.println(
          padRight(UNITS, max_namelen) +
          padRight("  " + m_units[i], max_valuelen) + "  " +
          m_paramSrcNames.get(UNITS));
      }
    }

    DebugOutput.println();
    DebugOutput.println(
      "------------------------- END OF PARAMETER CONFIGURATION ----------------------------");
    DebugOutput.println(
      "-------------------------------------------------------------------------------------");


  }

  /**
   * Appends spaces taken from a fixed literal until s is len characters long, and returns s
   * unchanged when it is already that long. For example, padRight("user", 30) appends 26 spaces.
   * len - s.length() must not exceed the literal's length.
   */
  private static String padRight(String s, int len)
  {
    String retval = s;
    if (s.length() < len) retval +=
      "                                                             ".substring(
        0,
        len - s.length());
    return retval;
  }

  /**
   * Builds a one-line banner. By default it reads "capture, consumption "; with an initial copy to
   * allunits it reads "INITIAL COPY: to allunits".
   */
  private void displayMode()
  {
    String mode = "";

    if (m_initialCopy == true)
    {
      mode += "INITIAL COPY: to "+m_initialClient;
    }
    else
    {
      // Disabled parts are marked rather than left out. With -no_capture alone, the banner starts
      // " +++ NO CAPTURE +++ , " and continues with "consumption ".
      if (m_noCapture == false) mode += "capture, ";
      else mode += " +++ NO CAPTURE +++ , ";
      if (m_noConsumption == false) mode += "consumption ";
      else mode += " +++ NO CONSUMPTION +++ , ";
    }
    // processOptions resets accumulated updates for an initial copy, so this suffix appears only
    // in the capture and consumption form.
    if (m_accumulatedUpdates == true) mode += " (accumulated updates)";

    DebugOutput.println();
    DebugOutput.println();
    DebugOutput.println(mode);
    DebugOutput.println();
    DebugOutput.println();
    DebugOutput.println();
  }

  /**
   * Method getBoolParameter
   * Returns parameter from command line, configuration file,
   * or default setting, according to origin. Sets the source
   * name according to its origin.
   * @param key - the param key
   * @param param_srcs - objects where parameters are to be searched
   * @param src_names - respective object origin names
   */
  private boolean getBoolParameter(String key, Object[] param_srcs,
                                   String[] src_names)
  {
    // Scans the sources in priority order and stops at the first non-null value, so i then indexes
    // both the source and its label. A null fileConfig matches neither branch and contributes
    // nothing.
    String val = null;
    int i;
    for (i = 0; i < param_srcs.length; i++)
    {
      if ((param_srcs[i] != null) && (param_srcs[i] instanceof Configuration))
      {
        val = ((Configuration) param_srcs[i]).getStringByTagName(key);
      }
      else if (param_srcs[i] instanceof HashMap)
      {
        val = (String) ((HashMap) param_srcs[i]).get(key);
      }
      if (val != null) break;
    }
    // i equals the array length only when no source had a value. The existing label, usually NOT
    // CONFIGURED, is then kept.
    if (i < param_srcs.length) m_paramSrcNames.put(key, src_names[i]);
    // Any text other than "true" in any case means false, so "yes" or "1" in a configuration file
    // turns an option off. With no value at all the result is also false.
    return (val == null) ? false : val.equalsIgnoreCase("true");
  }

  /**
   * Method getIntParameter
   * Returns parameter from command line, configuration file,
   * or default setting, according to origin. Sets the source
   * name according to its origin.
   * @param key - the param key
   * @param param_srcs - objects where parameters are to be searched
   * @param src_names - respective object origin names
   */
  private int getIntParameter(String key, Object[] param_srcs,
                              String[] src_names) throws Exception
  {
    // Same search and labelling as getBoolParameter, with an integer result.
    String val = null;
    int i;
    for (i = 0; i < param_srcs.length; i++)
    {
      if ((param_srcs[i] != null) && (param_srcs[i] instanceof Configuration))
      {
        val = ((Configuration) param_srcs[i]).getStringByTagName(key);
      }
      else if (param_srcs[i] instanceof HashMap)
      {
        val = (String) ((HashMap) param_srcs[i]).get(key);
      }
      if (val != null) break;
    }
    if (i < param_srcs.length) m_paramSrcNames.put(key, src_names[i]);
    // An absent value gives 0. Otherwise Integer.parseInt is used, so " 5" with a leading space or
    // "5.0" throws NumberFormatException.
    return (val == null) ? 0 : Integer.parseInt(val);
  }

  /**
   * Method getLongParameter
   * Returns parameter from command line, configuration file,
   * or default setting, according to origin. Sets the source
   * name according to its origin.
   * @param key - the param key
   * @param param_srcs - objects where parameters are to be searched
   * @param src_names - respective object origin names
   */
  private long getLongParameter(String key, Object[] param_srcs,
                                String[] src_names) throws Exception
  {
    // Same search as getIntParameter; used for the network failover retry interval.
    String val = null;
    int i;
    for (i = 0; i < param_srcs.length; i++)
    {
      if ((param_srcs[i] != null) && (param_srcs[i] instanceof Configuration))
      {
        val = ((Configuration) param_srcs[i]).getStringByTagName(key);
      }
      else if (param_srcs[i] instanceof HashMap)
      {
        val = (String) ((HashMap) param_srcs[i]).get(key);
      }
      if (val != null) break;
    }
    if (i < param_srcs.length) m_paramSrcNames.put(key, src_names[i]);
    // An absent value gives 0. Long.parseLong rejects the same malformed text as Integer.parseInt
    // but also accepts values beyond the int range.
    return (val == null) ? 0 : Long.parseLong(val);
  }

  /**
   * Method getStringParameter
   * Returns parameter from command line, configuration file,
   * or default setting, according to origin. Sets the source
   * name according to its origin.
   * @param key - the param key
   * @param param_srcs - objects where parameters are to be searched
   * @param src_names - respective object origin names
   */
  private String getStringParameter(String key, Object[] param_srcs,
                                    String[] src_names)
  {
    // Returns the raw text from the first source that has one, or null. Unlike the typed helpers
    // there is no fallback value, and processOptions relies on that null in its conflict and
    // missing-value checks.
    String val = null;
    int i;

    for (i = 0; i < param_srcs.length; i++)
    {

      if ((param_srcs[i] != null) && (param_srcs[i] instanceof Configuration))
      {
        val = ((Configuration) param_srcs[i]).getStringByTagName(key);
      }
      else if (param_srcs[i] instanceof HashMap)
      {
        // The value is cast to String, so this helper is used only for keys whose map entries are
        // strings; UNITS goes through getStringArrayParameter.
        val = (String) ((HashMap) param_srcs[i]).get(key);
      }
      if (val != null) break;
    }
    if (i < param_srcs.length) m_paramSrcNames.put(key, src_names[i]);
    return val;
  }

  /**
   * Method getStringArrayParameter
   * Returns parameter from command line, configuration file,
   * or default setting, according to origin. Sets the source
   * name according to its origin.
   * @param key - the param key
   * @param param_srcs - objects where parameters are to be searched
   * @param src_names - respective object origin names
   */
  private String[] getStringArrayParameter(String key, Object[] param_srcs,
      String[] src_names)
  {
    // Same search for list-valued keys, except that the configuration file is asked for an array
    // rather than a single string.
    String[] val = null;
    int i;
    for (i = 0; i < param_srcs.length; i++)
    {
      if ((param_srcs[i] != null) && (param_srcs[i] instanceof Configuration))
      {
        val = ((Configuration) param_srcs[i]).getStringArrayByTagName(key);
      }
      else if (param_srcs[i] instanceof HashMap)
      {
        // The command-line and defaults maps both hold a String[] under UNITS, the key this helper
        // is called with, so the cast holds.
        val = (String[]) ((HashMap) param_srcs[i]).get(key);
      }
      if (val != null) break;
    }
    if (i < param_srcs.length) m_paramSrcNames.put(key, src_names[i]);
    return val;
  }


  /**
   * Method displayHelp
   * display the help text.
   */
  private void displayHelp()
  {
    DebugOutput.println();
    DebugOutput.println("commandline/configuration file parameters");
    DebugOutput.println();
    // The help text is assembled from the same key constants and DEFAULT_* values the parser uses,
    // so renaming a key or changing a default also changes the printed text. The messaging entries
    // refer to the resource rather than printing values.
    DebugOutput.println("search order for parameters:" + LSEP +
                        "1st: command line, 2nd: config file, 3rd: internal defaults");
    DebugOutput.println();
    DebugOutput.println();
    DebugOutput.println(
      "   -help                                        // show this help, then exit.");
    DebugOutput.println();
    DebugOutput.println(
          "   -param_info                                  // show information about parameters, then exit," +
          LSEP +
          "                                                " +
          "// implies '-"+VERBOSE_PARAM+"', defaults to " + DEFAULT_PARAM_INFO +
          ".");
    DebugOutput.println();
    DebugOutput.println(
      "   -config                      <filename>      // name of configuration file (no default).");
    DebugOutput.println();
    DebugOutput.println(
      "   -database_url                <database URL>  // JDBC dabase URL. optional.");
    DebugOutput.println();
    DebugOutput.println("   -jdbc_driver                 <JDBC driver>   // fully qualified class name of JDBC driver.");
    DebugOutput.println();
    DebugOutput.println(
      "   -access_key | -A           <database key>    // syncmanacc database key." + LSEP +
      "                                                " +
      "// optional.");
    DebugOutput.println();
    DebugOutput.println(
      "   -database_host | -n          <hostname>      // database host name.");
    DebugOutput.println();
    DebugOutput.println(
      "   -database_name | -d          <database name> // database name.");
    DebugOutput.println();
    DebugOutput.println(
          "   -user                        <username>      // database user name. If not surrounded with doublequotes (\"), the given value" +
          LSEP + "                                                " +
          "// will be converted to uppercase. Note that most shells need escaping the quote signs.");
    DebugOutput.println();
    DebugOutput.println(
          "   -password                    <password>      // database user password. If not surrounded with doublequotes (\"), the given value" +
          LSEP + "                                                " +
          "// will be converted to uppercase. Note that most shells need escaping the quote signs.");
    DebugOutput.println();
    DebugOutput.println(
          "   -u                    <user>,<password>      // database user name and password. If not surrounded with doublequotes (\"), the given values" +
          LSEP + "                                                " +
          "// will be converted to uppercase. Note that most shells need escaping the quote signs.");
    DebugOutput.println();
    // LSEP appears twice in a row here, which prints an empty line after the option name.
    DebugOutput.println(
          "   -initial                     <client unit id | '" +
          DEFAULT_INITIAL_CLIENT + "'>" + LSEP +
          LSEP +
          "                                                " +
          "// copies contents of all existing master units to specified client unit," +
          LSEP + "                                                " +
          "// '" + DEFAULT_INITIAL_CLIENT +
          "' stands for all client units." + LSEP +
          "                                                " +
          "// if master units are specified as parameters to the  " + LSEP +
          "                                                " + "// '-" + UNIT_SELECTION +
          "' option, only data from tables in these" + LSEP +
          "                                                " +
          "// master units is copied (if ever these match the client unit).");
    DebugOutput.println();
    DebugOutput.println(
          "   -accumulated_updates                         // sends the accumulated updates of rows only, defaults to " +
          DEFAULT_ACCUMULATED_UPDATES + ".");
    DebugOutput.println();
    DebugOutput.println(
          "   -no_capture                                  // inhibits capturing, defaults to " +
          DEFAULT_NO_CAPTURE + ".");
    DebugOutput.println();
    DebugOutput.println(
          "   -no_consumption                              // inhibits consumption, defaults to " +
          DEFAULT_NO_CONSUMPTION + ".");
    DebugOutput.println();
    DebugOutput.println(
      "   -transient                                   // sends non-persistently.");
    DebugOutput.println();
    DebugOutput.println(
      "   -max_capture_table_handlers  <number>        // sets maximal number of threads used in capturing.");
    DebugOutput.println();
    DebugOutput.println(
      "   -consumption_update_handlers <number>        // sets number of threads used in consumption.");
    DebugOutput.println();
    DebugOutput.println(
      "   -display_interval_sec        <seconds>       // update interval of statistics output in seconds.");
    DebugOutput.println();
    DebugOutput.println(
      "   -logfile                     <filename>      // file to write log output to.");
    DebugOutput.println();
    DebugOutput.println("   -silent                                      // if set, nothingt is written to" +
                        LSEP +
                        "                                                " +
                        "// standard output or standard error." + LSEP +
                        "                                                " +
                        "// defaults to false.");
    DebugOutput.println();
    DebugOutput.println("   -conflict_tables                             // if set, occurred conflicts are logged" +
                        LSEP +
                        "                                                " +
                        "// in the conflict tables." + LSEP +
                        "                                                " +
                        "// defaults to false.");
    DebugOutput.println();
    DebugOutput.println("   -audit_tables                                // if set, information about all incoming replication data" +
                        LSEP +
                        "                                                " +
                        "// is logged in the conflict tables." + LSEP +
                        "                                                " +
                        "// defaults to false, implies -" + CONFLICT_TABLES + "");
    DebugOutput.println();
    DebugOutput.println(
          "   -verbose                                     // generally increased output verbosity," +
          LSEP + "                                                " +
          "// implies '-" + VERBOSE_PARAM + "'." + LSEP +
          "                                                " +
          "// defaults to " + DEFAULT_VERBOSE + ".");
    DebugOutput.println();
    DebugOutput.println(
          "   -verbose_param                               // show complete information about" +
          LSEP + "                                                " +
          "// actual values of invocation parameters." + LSEP +
          "                                                " +
          "// defaults to " + DEFAULT_VERBOSE_PARAM + ".");
    DebugOutput.println();
    DebugOutput.println(
          "   -verbose_capture                             // increased output verbosity for the capture component," +
          LSEP +
          "                                                " +
          "// implies '-verbose','-verbose_param'." + LSEP +
          "                                                " +
          "// defaults to " + DEFAULT_VERBOSE_CAPTURE + ".");
    DebugOutput.println();
    DebugOutput.println(
          "   -verbose_capture_messages                    // debugging grade output verbosity " +
          LSEP + "                                                " +
          "// for the capture component," + LSEP +
          "                                                " +
          "// implies '-verbose_capture','-verbose','-verbose_param'." + LSEP +
          "                                                " +
          "// defaults to " + DEFAULT_VERBOSE_CAPTURE_MESSAGES + ".");
    DebugOutput.println();
    DebugOutput.println(
          "   -verbose_consumption                         // increased output verbosity for the consumption component," +
          LSEP +
          "                                                " +
          "// implies '-verbose','-verbose_param'." + LSEP +
          "                                                " +
          "// defaults to " + DEFAULT_VERBOSE_CONSUMPTION + ".");
    DebugOutput.println();
    DebugOutput.println(
          "   -verbose_consumption_messages                // debugging grade output verbosity " +
          LSEP + "                                                " +
          "// for the consumption component," + LSEP +
          "                                                " +
          "// implies '-verbose_consumption','-verbose','-verbose_param'." + LSEP +
          "                                                " +
          "// defaults to " + DEFAULT_VERBOSE_CONSUMPTION_MESSAGES + ".");
    DebugOutput.println();
    DebugOutput.println(
          "   -verbose_exception                           // occurrences of non-fatal, recoverable error conditions" +
          LSEP +
          "                                                " +
          "// are indicated, implies '-verbose', '-verbose_param'." + LSEP +
          "                                                " +
          "// defaults to " + DEFAULT_VERBOSE_EXCEPTION + ".");
    DebugOutput.println();
    DebugOutput.println(
          "   -verbose_exception_stacktrace                // stacktraces of all occurring exceptions are added, " +
          LSEP +
          "                                                " +
          "// implies '-verbose_exception','-verbose','-verbose_param'." + LSEP +
          "                                                " +
          "// defaults to " + DEFAULT_VERBOSE_EXCEPTION_STACKTRACE + ".");
    DebugOutput.println();
    DebugOutput.println(
          "   -verbose_wait                                // information about thread wait and notify events," +
          LSEP +
          "                                                " +
          "// implies '-verbose','-verbose_param'." + LSEP +
          "                                                " +
          "// defaults to " + DEFAULT_VERBOSE_WAIT + ".");
    DebugOutput.println();
    DebugOutput.println(
          "   -exit_timeout                <seconds>       // inactivity timeout to stop synchronization," +
          LSEP + "                                                " +
          "// defaults to " + DEFAULT_EXIT_TIMEOUT + " (no timeout).");
    DebugOutput.println();
    DebugOutput.println(
          "   -no_network_failover                         // if set, the syncservice terminates" +
          LSEP + "                                                " +
          "// after network disruption." + LSEP +
          "                                                " +
          "// defaults to " + DEFAULT_NO_NETWORK_FAILOVER + ".");
    DebugOutput.println();
    DebugOutput.println(
          "   -network_failover_retry_millis <msec>        // network failover retry interval," +
          LSEP +
          "                                                " +
          "// in milliseconds." + LSEP +
          "                                                " +
          "// defaults to " + DEFAULT_NETWORK_FAILOVER_RETRY_MILLIS + ".");
    DebugOutput.println();
    DebugOutput.println(
          "   -jndiserver_host       <host name|IP>        // naming server host name," +
          LSEP +
          "                                                " +
          "// defaults to what is found in the 'jndi.properties' resource.");
    DebugOutput.println();
    DebugOutput.println(
          "   -jndiserver_port       <port number>         // naming server port number," +
          LSEP +
          "                                                " +
          "// defaults to what is found in the 'jndi.properties' resource.");
    DebugOutput.println();
    DebugOutput.println(
          "   -msgserver_host       <host name|IP>         // messaging server host name," +
          LSEP +
          "                                                " +
          "// defaults to what is found in the 'jndi.properties' resource.");
    DebugOutput.println();
    DebugOutput.println(
          "   -msgserver_port       <port number>          // messaging server port number," +
          LSEP +
          "                                                " +
          "// defaults to what is found in the 'jndi.properties' resource.");
    DebugOutput.println();
    DebugOutput.println(
          "   -msgclient_socket_timeout    <milliseconds>  // messaging client socket timeout," +
          LSEP +
          "                                                " +
          "// defaults to what is found in the 'jndi.properties' resource.");
    DebugOutput.println();
    DebugOutput.println(
          "   -msgclient_logfile           < file name>     // logfile of the messaging client," +
          LSEP +
          "                                                " +
          "// defaults to what is found in the 'jndi.properties' resource.");
    DebugOutput.println();
    DebugOutput.println(
          "   -msgclient_maxqueuesize      <size>          // maximal queue size of the messaging client," +
          LSEP +
          "                                                " +
          "// defaults to what is found in the 'jndi.properties' resource.");
    DebugOutput.println();
    DebugOutput.println(
          "   -msgclient_ping_timeout    <milliseconds>    // messaging client ping timeout," +
          LSEP +
          "                                                " +
          "// defaults to what is found in the 'jndi.properties' resource.");
    DebugOutput.println();
    DebugOutput.println(
          "   -msgclient_ping_interval    <milliseconds>   // messaging client ping interval," +
          LSEP +
          "                                                " +
          "// defaults to what is found in the 'jndi.properties' resource.");
    DebugOutput.println();
    DebugOutput.println(
          "   -admin_ssl                                   // if set, the admin connection to the SyncService is ssl.");
    DebugOutput.println();
    DebugOutput.println(
          "   -admin_port                  <port number>   // the port for the admin connection.");
    DebugOutput.println();
    DebugOutput.println(
          "   -security_provider     <security provider>   // class name of a security provider." +
          LSEP +
          "                                                " +
          "// optional.");
    DebugOutput.println();
    // The units entry is printed last, matching the rule that -units must end the command line.
    DebugOutput.println(

      "   -units                       <unitname>...   // only specified local units are synchronized." +
      LSEP +
                        "                                                " + "// This applies to '" +
                        INITIAL +
                        " copy' capture, and consumption, and is ignored " + LSEP
                        + "                                                " +
                        "// by non-'" + INITIAL + " copy' capture. This must be the last option on the command line," +
                        LSEP +
                        "                                                " +
                        "// and is an 'expert' option. Use only, if you know exactly what you are doing.");

  }

  /**
   * Method setVerbosityOptions.
   * sets diverse options of the DebugOutput class.
   */
  private void setVerbosityOptions()
  {

    // Each call only switches a DebugOutput setting on; false flags make no call.
    if (m_verbose) DebugOutput.setVerbose();
    if (m_verboseCapture) DebugOutput.setVerboseCapture();
    if (m_verboseCaptureMessages) DebugOutput.setVerboseCaptureMsg();
    if (m_verboseConsumption) DebugOutput.setVerboseConsumption();
    if (m_verboseConsumptionMessages) DebugOutput.setVerboseConsumptionMsg();
    if (m_verboseEception) DebugOutput.setVerboseException(true);
    if (m_verboseExceptionStacktrace) DebugOutput.setVerboseTraceback();
    if (m_verboseWait) DebugOutput.setVerboseWait();
  }

  ///////////////////////////////////////////////////////////////////
  // public interface, accessing the params
  ///////////////////////////////////////////////////////////////////
  /**
   * Method getAdminPort.
   * @return String - the admin port.
   */
  public String getAdminPort()
  {
      // Returns the value settled by the constructor: a given port, access-key data or
      // DEFAULT_ADMIN_PORT.
      return m_effectiveAdminPort;
  }


  /**
   * Method getAdminSSL.
   * @return boolean - true means admin connection is ssl.
   */
  public boolean getAdminSSL()
  {
      // Resolved from the flag or the file; false by default.
      return m_adminSSL;
  }

  /**
   * Method getUnits.
   * @return String[] - selected units.
   */
  public String[] getUnits()
  {
      // Returns the stored array itself, not a copy. It is the shared empty default when no unit
      // selection is active.
      return m_units;
  }

  /**
   * Method getNoConsumption.
   * @return boolean - see m_noConsumption.
   */
  public boolean getNoConsumption()
  {
      // True whenever initial copy is on, because processOptions forces it.
      return m_noConsumption;
  }

  /**
   * Method getJndiProps.
   * @return Properties - the jndi props.
   */
  public Properties getJndiProps()
  {
      // Returns the same Properties object that processOptions filled, so a change made by one
      // caller is seen by later callers.
      return m_jndiProps;
  }

  /**
   * Method getConsumptionUpdateHandlers.
   * @return int - number of consumption handlers.
   */
  public int getConsumptionUpdateHandlers()
  {
      // 3 unless another source sets it; no range check is applied.
      return m_consumptionUpdateHandlers;
  }

  /**
   * Method getAudit_tables.
   * @return boolean - see m_audit_tables.
   */
  public boolean getAudit_tables()
  {
      return m_audit_tables;
  }

  /**
   * Method getConflict_tables.
   * @return boolean - see m_conflict_tables.
   */
  public boolean getConflict_tables()
  {
      // Also true when only audit tables were requested, because processOptions sets it from
      // audit_tables.
      return m_conflict_tables;
  }

  /**
   * Method getNoCapture.
   * @return boolean - see m_noCapture.
   */
  public boolean getNoCapture()
  {
      // Always false during an initial copy.
      return m_noCapture;
  }

  /**
   * Method getInitialCopy.
   * @return boolean - see m_initialCopy.
   */
  public boolean getInitialCopy()
  {
      // True only when initial was set by the -initial flag or by the configuration file.
      return m_initialCopy;
  }

  /**
   * Method getInitialClient.
   * @return String - see m_initialClient.
   */
  public String getInitialClient()
  {
      // Holds the argument that followed -initial, a value from the configuration file, or the
      // allunits default.
      return m_initialClient;
  }

  /**
   * Method getSendTransient.
   * @return boolean - see m_sendTransient.
   */
  public boolean getSendTransient()
  {
      return m_sendTransient;
  }

  /**
   * Method getMaxCaptureTableHandlers.
   * @return int - The number of capture table handlers as set.
   */
  public int getMaxCaptureTableHandlers()
  {
      // As resolved, with no range check; 3 when no source sets it.
      return m_maxCaptureTableHandlers;
  }

  /**
   * Method getAccumulatedUpdates.
   * @return boolean - see m_accumulatedUpdates.
   */
  public boolean getAccumulatedUpdates()
  {
      // Always false during an initial copy, whatever any source said.
      return m_accumulatedUpdates;
  }

  /**
   * Method getExitTimeoutSec.
   * @return int - the SyncService inactivity timeout in sec.
   */
  public int getExitTimeoutSec()
  {
      // 0 by default, which the help text describes as no timeout.
      return m_exitTimeoutSec;
  }

  /**
   * Method getNoNetworkFailover.
   * @return boolean - if this is set, the syncservice terminates
   * after network disruption.
   */
  public boolean getNoNetworkFailover()
  {
      // False by default; set by -no_network_failover or the file.
      return m_noNetworkFailover;
  }

  /**
   * Method getNetworkFailoverRetryMillis.
   * @return long - network failover retry interval in milliseconds.
   */
  public long getNetworkFailoverRetryMillis()
  {
      // 1000 unless another source sets it.
      return m_networkFailoverRetryMillis;
  }

  /**
   * Method getDisplayIntervalSec.
   * @return int - time between regular status output.
   */
  public int getDisplayIntervalSec()
  {
      // 10 unless another source sets it.
      return m_displayIntervalSec;
  }
}
