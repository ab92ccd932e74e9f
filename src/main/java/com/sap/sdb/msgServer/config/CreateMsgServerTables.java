/*
 * Creates the message server's schema, tables, index and id sequence by running SQL statements
 * over one JDBC connection. main reads "-name value" options, loads the driver class and calls the
 * public createTables. That method stores the settings and sorts the driver into MaxDB, MinDB or
 * transient storage, and the private createTables then builds and runs each statement. Every
 * statement goes through executeIgnoreError, which swallows errors with the listed codes and
 * prints the others. As a result, a rerun against existing tables carries on to the end. All work
 * runs in one transaction, committed after the last statement, and the connection is closed in a
 * finally block.
 */
package com.sap.sdb.msgServer.config;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.database.DBConnectionPool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.List;

/**
 * Creates the message server tables in the database
 */
public class CreateMsgServerTables  {

    // driver name and url to database
    private String m_jdbcDriver;
    private String m_url;

    // username and password of MsgServer database user
    private String m_msgServerUsername;
    private String m_msgServerPassword;

    // schema the tables are created in
    private String m_msgSchema;

    /**
     * Only the constructor assigns this, setting it to true, so every "if (!m_noecho)" echo of SQL
     * text is skipped. Only the "creating ..." and "... tables created." lines and error texts
     * from executeIgnoreError reach standard output.
     */
    private boolean m_noecho;

    /**
     * Per-instance guard for the schema, jndi_lookup and destination statements. A second
     * createTables call on the same object skips them and reruns only the consumer, message and
     * later statements.
     */
    private boolean m_lookupAndDestinExists = false;

    /**
     * Stays 0 when the driver matches none of the three checks. Then the transient early return
     * does not fire, the non-MaxDB variants of the statements are built, no sequence is created,
     * and m_databaseType stays null.
     */
    private int m_database = 0;
    private static final int MAXDB = 1;
    private static final int MINDB = 2;
    private static final int TRANSIENT_STORAGE = 3;
    private String m_databaseType;

    /**
     * Vendor error codes compared against SQLException.getErrorCode() in executeIgnoreError. A
     * statement failing with any of these five codes is skipped without output.
     */
    private static final int MAXDB_SQL_ERROR_DUPLICATE_KEY = 200;
    private static final int MAXDB_SQL_ERROR_DUPLICATE_TABLE = -6000;
    private static final int MAXDB_SQL_ERROR_DUPLICATE_NAME = -6006;
    private static final int MAXDB_SQL_ERROR_DUPLICATE_INDEX = -6008;
    private static final int MAXDB_MISSING_PRIVILEGE_DBA = -5001;

    /**
     * Joins the lines of each statement. Inside the SQL the breaks only act as whitespace, but
     * they make the echoed text readable.
     */
    private static final String LSEP = System.getProperty("line.separator");

    public CreateMsgServerTables() {
        m_noecho = true;
    }

    /**
     * Options come as "-name value" pairs: -driver, -url, -user, -password and -schema.
     */
    public static void main(String[] args) throws Exception {
        // Pairs consecutive arguments as key and value. For example, ten arguments give five
        // entries. With an odd count, the loop bound i + 1 < args.length drops the last, unpaired
        // argument.
        Hashtable options = new Hashtable();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        // Requires exactly ten arguments and all five keys. For example, "-url" given twice with
        // "-schema" missing still makes ten arguments, but containsAll fails, so usage is printed
        // and the process exits with status 1.
        if (args.length != 10 || !options.keySet().containsAll(List.of("-driver", "-url", "-user", "-password", "-schema"))) {
            System.err.println("usage: CreateMsgServerTables -driver <class> -url <url> -user <user> -password <password> -schema <schema>");
            System.exit(1);
        }
        // Loads the driver class before any connection is requested, so DriverManager can find a
        // driver for the url. A ClassNotFoundException propagates out of main.
        Class.forName((String) options.get("-driver"));
        new CreateMsgServerTables().createTables((String) options.get("-driver"), (String) options.get("-url"),
            (String) options.get("-user"), (String) options.get("-password"), (String) options.get("-schema"));
    }

    /**
     * Entry point for callers other than main. It records the connection settings and the database
     * kind, then delegates to the private createTables, which reads only these fields.
     */
    public void createTables(String jdbcDriver,
                             String url,
                             String msgServerUsername,
                             String msgServerPassword,
                             String msgSchema)
                             throws SQLException {

        m_jdbcDriver = jdbcDriver;
        m_url = url;
        m_msgServerUsername = msgServerUsername;
        m_msgServerPassword = msgServerPassword;
        m_msgSchema = msgSchema;

        // The checks run in this order and the first match wins. A driver not recognized by any of
        // them leaves m_database and m_databaseType unchanged.
        if (DBConnectionPool.isJDBCDriverMaxDB(m_jdbcDriver)) {
            m_database = MAXDB;
            m_databaseType = "persistent";
        } else if (DBConnectionPool.isJDBCDriverMinDB(m_jdbcDriver)) {
            m_database = MINDB;
            m_databaseType = "transient";
        } else if (DBConnectionPool.isJDBCDriverTransientStorage(m_jdbcDriver)) {
            m_database = TRANSIENT_STORAGE;
            m_databaseType = "transient";
        }


        createTables();
    }

    /**
     * Returns at once for transient storage, before any connection is opened. Otherwise it
     * connects with the user name and password each wrapped in double quotes. The statements run
     * in a fixed order: schema and lookup and destination tables once per instance, then the other
     * tables, version rows, send-order index and, for MaxDB or MinDB, the sequence.
     */
    private void createTables() throws SQLException {

        // nothing to do for transient
        if(m_database == TRANSIENT_STORAGE) return;

        // username and password for MsgServer
        Connection con = DriverManager.getConnection(m_url,
            "\"" + m_msgServerUsername + "\"",
            "\"" + m_msgServerPassword + "\"");
        String cmd = null;
        // On MaxDB the consumer table's client column gets a UNIQUE constraint; on other databases
        // the token is empty and the column is unconstrained.
        String uniqueToken = (m_database == MAXDB) ? " UNIQUE" : "";
        // On MaxDB the unique (name, is_queue) rule is appended inside the destination table
        // definition. Otherwise this is empty and the separate CREATE UNIQUE INDEX below supplies
        // it.
        String destinationConstraint = (m_database == MAXDB) ? "," + LSEP + "   CONSTRAINT msgserver_destination_index UNIQUE (name, is_queue)": "";

        try {
            Statement stmt = con.createStatement();
            // With auto-commit off, every statement and version insert is committed together at
            // the commit after the sequence step. If an exception escapes before that, the finally
            // block closes the connection without committing.
            con.setAutoCommit(false);
            if (!m_noecho) {
                System.out.println();
            }
            // For a driver of unknown kind this prints "creating null tables ...", because
            // m_databaseType was never set.
            System.out.println("creating " + m_databaseType + " tables ...");

            // Create schema, table "jndi_lookup" and destination table
            // (only once per instance)
            if (!m_lookupAndDestinExists) {
                // The flag is set before the statements run. It stays true even if they fail,
                // since executeIgnoreError reports failures without throwing.
                m_lookupAndDestinExists = true;
                {

                    // The schema name is double-quoted here and in every later statement, so the
                    // same delimited identifier is used throughout.
                    cmd = "CREATE SCHEMA \"" + m_msgSchema + "\"";
                    if (!m_noecho) {
                        System.out.println(LSEP + cmd);
                    }
                    // A schema that already exists makes this fail. The run still continues,
                    // because executeIgnoreError never throws.
                    executeIgnoreError(stmt, cmd);
                    cmd = "CREATE TABLE \"" + m_msgSchema + "\"" + ".jndi_lookup" +
                          LSEP + "  (name    CHAR(100) ASCII NOT NULL," + LSEP +
                          "   content LONG BYTE NOT NULL," + LSEP +
                          "   PRIMARY KEY (name))";
                    if (!m_noecho) {
                        System.out.println(LSEP + cmd);
                    }

                    executeIgnoreError(stmt, cmd);

                    // destination table
                    cmd = "CREATE TABLE \"" + m_msgSchema + "\". msgserver_destination" +
                          LSEP + "  (id       FIXED(20) NOT NULL," + LSEP +
                          "   name     CHAR (80) ASCII NOT NULL," + LSEP +
                          "   is_queue FIXED (1) NOT NULL," + LSEP +
                          "   PRIMARY KEY (id)" + destinationConstraint + ")";
                    if (!m_noecho) {
                        System.out.println(LSEP + cmd);
                    }
                    // The destination table holds the destination name and the is_queue flag, so a
                    // queue and a topic may share a name under the unique (name, is_queue) rule.
                    executeIgnoreError(stmt, cmd);
                    // MaxDB gets the unique (name, is_queue) index as a table
                    // constraint above; other databases get a separate index
                    if(m_database != MAXDB) {
                        // Runs only when the table-level constraint above was left out, so each
                        // database ends with exactly one unique rule on (name, is_queue).
                        cmd = "CREATE UNIQUE INDEX \"" + m_msgSchema +
                              "\".msgserver_destination_index" + LSEP +
                              "    ON \"" + m_msgSchema +
                              "\".msgserver_destination (name, is_queue)";
                        if (!m_noecho) {
                            System.out.println(LSEP + cmd);
                        }

                        executeIgnoreError(stmt, cmd);
                    }
                }
            }
            // consumer table, stores list of all consumers
            cmd = "CREATE TABLE  \"" + m_msgSchema + "\".msgserver_consumer" + LSEP +
                  "  (id           FIXED(20) NOT NULL," + LSEP +
                  "   client       CHAR (80) ASCII NOT NULL" + uniqueToken + "," +
                  LSEP +
                  "   destination  FIXED(20) NOT NULL," + LSEP +
                  "   type         INTEGER   NOT NULL," + LSEP +
                  "   state        INTEGER," + LSEP +
                  "   subscription CHAR (200)," + LSEP +
                  "   msgSelector  CHAR(1024)," + LSEP +
                  "   nolocal      FIXED(1)," + LSEP +
                  "   PRIMARY KEY (id))";

            if (!m_noecho) {
                System.out.println(LSEP + cmd);
            }
            // The client column length and UNIQUE token come from the earlier variables, so this
            // statement differs between MaxDB and other databases.
            executeIgnoreError(stmt, cmd);

            // message table
            cmd = "CREATE TABLE  \"" + m_msgSchema + "\".msgserver_message" + LSEP +
                  "  (id               FIXED(20) NOT NULL," + LSEP +
                  "   small_message    VARCHAR(2048) BYTE," + LSEP +
                  "   big_message      LONG BYTE," + LSEP +
                  "   messageType      INTEGER   NOT NULL," + LSEP +
                  "   destination      FIXED(20) NOT NULL," + LSEP +
                  "   jmsTimestamp     FIXED(20)," + LSEP +
                  "   jmsExpiration    FIXED(20)," + LSEP +
                  "   jmsPriority      INTEGER," + LSEP +
                  "   jmsCorrelationId VARCHAR(256)," + LSEP +
                  "   jmsType          VARCHAR(256)," + LSEP +
                  "   jmsMessageId     VARCHAR(256)," + LSEP +
                  "   timeToLive       FIXED(20)," + LSEP +
                  "   msgLength        FIXED(20)," + LSEP +
                  "   is_queue_msg     FIXED (1)," + LSEP +
                  "   userDefPropLen   INTEGER," + LSEP +
                  "   small_properties VARCHAR(512) BYTE," + LSEP +
                  "   PRIMARY KEY (id))";

            if (!m_noecho) {
                System.out.println(LSEP + cmd);
            }
            // The message table has small_message and big_message columns, and small_properties
            // plus the separate msgproperties table, for property data.
            executeIgnoreError(stmt, cmd);

            cmd = "CREATE TABLE  \"" + m_msgSchema + "\".msgserver_msgproperties" + LSEP +
                  "  (messageId         FIXED(20) NOT NULL," + LSEP +
                  "   medium_properties VARCHAR(2048) BYTE," + LSEP +
                  "   big_properties    LONG BYTE," + LSEP +
                  "   PRIMARY KEY (messageId))";

            if (!m_noecho) {
                System.out.println(LSEP + cmd);
            }
            executeIgnoreError(stmt, cmd);

            // send order table
            cmd = "CREATE TABLE  \"" + m_msgSchema + "\".msgserver_sendorder" + LSEP +
                  "  (message               FIXED(20) NOT NULL," + LSEP +
                  "   topic_consumer        FIXED(20) NOT NULL," + LSEP +
                  "   consumer              FIXED(20) NOT NULL," + LSEP +
                  "   destination           FIXED(20) NOT NULL," + LSEP +
                  "   trans_sequence        FIXED(20) NOT NULL," + LSEP +
                  "   msg_sequence          FIXED(20) NOT NULL," + LSEP +
                  "   is_queueOrder         FIXED (1) NOT NULL," + LSEP +
                  "   is_inProcess          FIXED (1) NOT NULL," + LSEP +
                  "   is_delivered          FIXED (1) NOT NULL," + LSEP +
                  "   msgserver_transaction FIXED(20) NOT NULL," + LSEP +
                  "   priority              INTEGER   NOT NULL," + LSEP +
                  "   expires               FIXED(20) NOT NULL," + LSEP +
                  "   has_active_consumer   FIXED (1) NOT NULL," + LSEP +
                  " PRIMARY KEY (message, topic_consumer))";
            if (!m_noecho) {
                System.out.println(LSEP + cmd);
            }

            // The primary key (message, topic_consumer) allows one send-order row per message and
            // topic consumer.
            executeIgnoreError(stmt, cmd);

            cmd = "CREATE TABLE  \"" + m_msgSchema + "\".msgserver_transactions" + LSEP +
                  "  (message               FIXED(20) NOT NULL," + LSEP +
                  "   consumer              FIXED(20) NOT NULL," + LSEP +
                  "   destination           FIXED(20) NOT NULL," + LSEP +
                  "   is_queueOrder         FIXED (1) NOT NULL," + LSEP +
                  "   msgserver_transaction FIXED(20) NOT NULL," + LSEP +
                  "   priority              INTEGER   NOT NULL," + LSEP +
                  "   expires               FIXED(20) NOT NULL," + LSEP +
                  "   PRIMARY KEY (message, consumer))";
            if (!m_noecho) {
                System.out.println(LSEP + cmd);
            }

            executeIgnoreError(stmt, cmd);


            // destination authorization table
            cmd = "CREATE TABLE  \"" + m_msgSchema + "\".msgserver_dest_auth" + LSEP +
                  "  (dest_id               FIXED(20) NOT NULL," + LSEP +
                  "   dest_user             VARCHAR(128) NOT NULL," + LSEP +
                  "   dest_password         VARCHAR(128) NOT NULL," + LSEP +
                  "   dest_read             FIXED (1) NOT NULL," + LSEP +
                  "   PRIMARY KEY (dest_id, dest_user,dest_password,dest_read))";

            if (!m_noecho) {
                System.out.println(LSEP + cmd);
            }
            // Every column of the authorization table is part of the primary key, so only a fully
            // identical row is a duplicate.
            executeIgnoreError(stmt, cmd);

            cmd = "CREATE TABLE  \"" + m_msgSchema + "\".msgserver_tables_version" +  LSEP +
                  "   (table_name            CHAR(255) NOT NULL," + LSEP +
                  "   version               CHAR(16) NOT NULL,"  + LSEP +
                  "   PRIMARY KEY (table_name))";

            if (!m_noecho) {
                System.out.println(LSEP + cmd);
            }
            executeIgnoreError(stmt, cmd);

            // insert version entries
            executeIgnoreError(stmt, "INSERT INTO \"" + m_msgSchema + "\".msgserver_tables_version VALUES ('jndi_lookup', '" + Server.getVersion()+"')");
            // Each insert stores a table name with Server.getVersion(). On a rerun the table_name
            // primary key rejects the row, and executeIgnoreError decides whether that failure is
            // printed.
            executeIgnoreError(stmt, "INSERT INTO \"" + m_msgSchema + "\".msgserver_tables_version VALUES ('MSGSERVER_DESTINATION', '" + Server.getVersion() + "')");
            executeIgnoreError(stmt, "INSERT INTO \"" + m_msgSchema + "\".msgserver_tables_version VALUES ('MSGSERVER_CONSUMER', '" + Server.getVersion() + "')");
            executeIgnoreError(stmt, "INSERT INTO \"" + m_msgSchema + "\".msgserver_tables_version VALUES ('MSGSERVER_MESSAGE', '" + Server.getVersion() + "')");
            executeIgnoreError(stmt, "INSERT INTO \"" + m_msgSchema + "\".msgserver_tables_version VALUES ('MSGSERVER_MSGPROPERTIES', '" + Server.getVersion() + "')");
            executeIgnoreError(stmt, "INSERT INTO \"" + m_msgSchema + "\".msgserver_tables_version VALUES ('MSGSERVER_SENDORDER', '" + Server.getVersion() + "')");
            executeIgnoreError(stmt, "INSERT INTO \"" + m_msgSchema + "\".msgserver_tables_version VALUES ('MSGSERVER_TRANSACTIONS', '" + Server.getVersion() + "')");
            executeIgnoreError(stmt, "INSERT INTO \"" + m_msgSchema + "\".msgserver_tables_version VALUES ('MSGSERVER_DEST_AUTH', '" + Server.getVersion() + "')");
            executeIgnoreError(stmt, "INSERT INTO \"" + m_msgSchema + "\".msgserver_tables_version VALUES ('MSGSERVER_TABLES_VERSION', '" + Server.getVersion() + "')");

            // index on the send order table
            cmd = "CREATE INDEX msgserver_sendorder_index ON \"" + m_msgSchema + "\".msgserver_sendorder" +
                  LSEP + "  (priority       DESC," + LSEP +
                  "   trans_sequence ASC," + LSEP +
                  "   msg_sequence   ASC," + LSEP +
                  "   message        ASC)";
            // The index sorts send-order rows by priority descending, then trans_sequence,
            // msg_sequence and message ascending.
            if (!m_noecho) {
                System.out.println(LSEP + cmd);
            }
            executeIgnoreError(stmt, cmd);

            // sequence for generating ids (statement 74, read from every persistent database);
            // MinDB gets it with its default options
            if (m_database == MAXDB || m_database == MINDB) {
                // Only MaxDB gets explicit increment, range and nocycle options. For example, with
                // m_database == MINDB the statement ends right after msgserver_seq.
                cmd = "CREATE SEQUENCE \"" + m_msgSchema + "\".msgserver_seq" + ((m_database == MAXDB)
                       ? " increment by 1 minvalue 1 maxvalue 9223372036853 nocycle" : "");

                if (!m_noecho) {
                    System.out.println(LSEP + cmd);
                }
                executeIgnoreError(stmt, cmd);

            }
            // Commits everything issued above in one step, including the version rows. The success
            // line below prints even if some statements failed, since failures were only printed.
            con.commit();
            System.out.println("... tables created.");
        } finally {
            // Closes the connection whether the run completed or an exception escaped.
            con.close();
        }
    }

    /**
     * Runs one statement and never rethrows SQLException. An error whose code is not in the five
     * constants is printed with toString() followed by a blank line, and the caller goes on to its
     * next statement.
     */
    private void executeIgnoreError(Statement stmt, String cmd) {
        try {
            stmt.execute(cmd);
        } catch (SQLException e) {
            // ignore "already exists" and missing DBA privilege errors
            if ( e.getErrorCode() != MAXDB_SQL_ERROR_DUPLICATE_TABLE &&
                 e.getErrorCode() != MAXDB_SQL_ERROR_DUPLICATE_KEY &&
                 e.getErrorCode() != MAXDB_SQL_ERROR_DUPLICATE_NAME &&
                 e.getErrorCode() != MAXDB_SQL_ERROR_DUPLICATE_INDEX &&
                 e.getErrorCode() != MAXDB_MISSING_PRIVILEGE_DBA)
                {
                    System.out.println(e.toString());
                    System.out.println();
                }
        }
    }
}
