package com.sap.sdb.syncMan.util;

import com.sap.sdb.syncMan.SyncService;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Class which creates the MaxDB metadata for SyncMan
 */
public class CreateSyncManTables
{

    /* type of database */
    private int m_database = 0;

    /* JDBC driver to be used */
    private String m_jdbcDriver;

    /* user schema for SyncMan metadata */
    private String m_schema;

    /* no logging of sql commands */
    private boolean m_noecho;

    /* type of a numeric column */
    private String m_numericType;

    /* column code type char */
    private String m_columnCodeTypeChar;

    /* column code type byte */
    private String m_columnCodeTypeByte;
    
    /* not null */
    private String m_columnNotNull;
    
    /* connection */
    private Connection m_connection = null;

    /* Database types */
    private final static int MAXDB = 1;
    /**
     * install assigns these codes to m_database from the driver name. A value of 0 matches none of
     * them, so every error is rethrown for it, and it gets no schema qualifier exception, no
     * sequence and no design tables.
     */
    private final static int MINDB = 2;
    private final static int MYSQL = 3;
    
    /**
     * Line separator as read from "line.separator" system property. Used as a
     * line separator in CREATE DBPROC.
     */
    private final static String lineSep = System.getProperty("line.separator",
         "\r\n");
    
	/**
	 * Creates a new instance of this database creator.
	 * @param connection Sync service database connection.
	 * @param jdbcDriver Sync service code database driver.
	 * @param schema The schema to use.
	 * @param noecho If {@code true}, SQL statements are not printed.
	 * @param createDesignTables If {@code true}, design tables are created.
	 * @param createRunTimeTables If {@code true}, runtime tables are going to be created.
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
    public CreateSyncManTables(final Connection connection,
            final String jdbcDriver, final String schema,
            final boolean noecho, boolean createDesignTables, boolean createRunTimeTables) throws ClassNotFoundException,
        SQLException
    {
        // The caller's connection is kept and used for every statement. Only dropSchema closes it.
        this.m_connection = connection;
        this.m_noecho = noecho;
        this.m_schema = schema;
        this.m_jdbcDriver = jdbcDriver;

        // All the work runs inside the constructor. Once an instance exists, the driver has been
        // loaded and the requested objects are created and committed. A failure comes out of the
        // constructor as an exception, after a rollback.
        install(createDesignTables, createRunTimeTables);
    }

    /**
     * Drops the SyncMan runtime tables and, for MaxDB, the Designer tables,
     * the dbproc and the sequence. The connection is closed afterwards.
     * 
     * @throws SQLException
     *             When an SQL error occurs.
     */
    public void dropSchema() throws SQLException
    {
        try
        {
            final Statement statement = this.m_connection.createStatement();
            if (!this.m_noecho)
                System.out.println();

            // This line and the closing message are printed even when noecho is set.
            System.out.println("drop tables ...");

            /* drop the runtime tables */
            dropTable(statement, "REPLICATION_CLIENT_CONSTRAINT");
            dropTable(statement, "REPLICATION_TABLE_COLUMNS");
            dropTable(statement, "REPLICATION_TABLES");
            dropTable(statement, "REPLICATION_TRANSACTION_LIST");
            dropTable(statement, "REPLICATION_UNITS");
            dropTable(statement, "REPLICATION_IGNORE_LIST");
            dropTable(statement, "REPLICATION_DROPPED_TRIGGERS");
            dropTable(statement, "REPLICATION_TABLE_VERSIONS");

            // Designer tables are dropped for MaxDB and MinDB, which matches the databases they are
            // created for.
            if (this.m_database == MAXDB || this.m_database == MINDB)
            {
                dropTable(statement, "RD_REP_TABLE");
                dropTable(statement, "RD_PARTICIPANT");
                dropTable(statement, "RD_PARTICIPANT_CONFIG");
                dropTable(statement, "RD_PARTICIPANT_TABLE");
                dropTable(statement, "RD_TABLE_COLUMN");
                dropTable(statement, "RD_TABLE_COLUMN_GROUP");
                dropTable(statement, "RD_PARTICIPANT_AUTH");
                dropTable(statement, "RD_TABLE_VERSIONS");
            }

            // The dbproc is dropped here only for MaxDB, the sequence for MaxDB and MinDB. Their
            // errors are ignored like the table drops.
            if (this.m_database == MAXDB || this.m_database == MINDB)
            {
                String cmd = "DROP dbproc \"" + this.m_schema + "\"." + "DROPPED_SYSTEM_TRIGGERS";
                if (!this.m_noecho && this.m_database == MAXDB)
                    System.out.println("   " + cmd);
                if (this.m_database == MAXDB)
                    executeIgnoreError(statement, cmd);

                cmd = "DROP SEQUENCE \"" + this.m_schema + "\"." +
                    "REPLICATION_ID";
                if (!this.m_noecho)
                    System.out.println("   " + cmd);
                executeIgnoreError(statement, cmd);
            }

            // This commit and the rollback below only govern the drops because createMetaTables
            // turned autocommit off on this same connection during construction.
            this.m_connection.commit();
            System.out.println("... tables dropped.");
        }
        catch (SQLException ex)
        {
            this.m_connection.rollback();
            // As in createMetaTables, only the message text survives. The original error code and
            // SQL state are not passed on.
            throw new SQLException(ex.toString());
        }
        finally
        {
            // The connection is closed on both success and failure. After dropSchema the instance
            // cannot run any more SQL.
            this.m_connection.close();
        }
    }

    /**
     * Generates the SyncMan metadata.
     * @param createDesignTables If {@code true}, design tables are created.
     * @param createRunTimeTables If {@code true}, runtime tables are going to be created.
     * @throws SQLException Thrown if a database error occurs.
     */
    private void createMetaTables(boolean createDesignTables, boolean createRunTimeTables) throws SQLException
    {
        Statement statement = null;
        try
        {
            statement = this.m_connection.createStatement();

            // Autocommit is turned off before the first DDL so that the single commit or rollback
            // at the end covers the whole run. dropSchema later relies on this setting, because it
            // never changes autocommit itself.
            this.m_connection.setAutoCommit(false);

            if (!this.m_noecho) {
				System.out.println();
				System.out.println("creating database objects ...");
			}

            /* create schema */
            createSchema(statement);

            if (createRunTimeTables == true)
            {
                /* create unit table */
                String columns = "UNIT_ID" + " " +
                    this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
                    "UNIT_NAME" + " CHAR (100) " + this.m_columnNotNull + ", " +
                    "UNIT_TYPE" + " " + this.m_numericType + "  (1) " + this.m_columnNotNull + ", " +
                    "IS_MASTER" + " " + this.m_numericType + "  (1) " + this.m_columnNotNull + ", " +
                    "INBOUND_DEST_ID" + " CHAR (100) " + this.m_columnCodeTypeChar + ", " +
                    "UNIT_INBOUND_DEST_PASS" + " CHAR (100) " + this.m_columnCodeTypeChar + ", " +
                    "OUTBOUND_DEST_ID" + " CHAR (100) " + this.m_columnCodeTypeChar + ", " +
                    "UNIT_OUTBOUND_DEST_PASS" + " CHAR (100) " + this.m_columnCodeTypeChar + ", " +
                    "INSTALLED_CLIENTS" + " " + this.m_numericType + " (10) , " +
                    "UNIT_PROT" + " INTEGER " + this.m_columnNotNull + ", " +
                    "PRIMARY KEY (" + "UNIT_ID" + ")";
                // Column types differ by database. For example, UNIT_ID becomes "UNIT_ID FIXED
                // (20) NOT NULL" on MaxDB, "UNIT_ID FIXED (20) " (nullable) on MinDB, and "UNIT_ID
                // DECIMAL (20) NOT NULL" on MySQL. The ASCII code type is added only on MaxDB and
                // MinDB.
                createTable(statement, "REPLICATION_UNITS", columns);
                // createIndex names this INDEX_REPLICATION_UNITS, unique over (UNIT_NAME,
                // IS_MASTER). Any second createIndex call on the same table would get the same
                // name and be accepted as already existing.
                createIndex(statement, "REPLICATION_UNITS", "UNIT_NAME" + ", " +
                    "IS_MASTER");

                /* create table info table */
                columns = "UNIT_ID" + " " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
                    "TABLE_ID" + " " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
                    "TABLE_SCHEMA" + " CHAR (100) " + this.m_columnNotNull + ", " + 
                    "TABLE_NAME" + " CHAR (100) " + this.m_columnNotNull + ", " + 
                    "SHADOW_TABLE_NAME" + " CHAR (100) , " + 
                    "VERSION_TABLE_NAME" + " CHAR (100) , " +
                    "AUDIT_TABLE_NAME" + " CHAR (100) , " + 
                    "PRIMARY KEY (" + "UNIT_ID" + ", " +
                    "TABLE_ID" + ")"; 
                createTable(statement, "REPLICATION_TABLES", columns);
                createIndex(statement, "REPLICATION_TABLES", "UNIT_ID" + ", " +
                    "TABLE_SCHEMA" + ", " + "TABLE_NAME");

                /* create table column table */
                columns = "UNIT_ID" + " " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
                    "TABLE_ID" + " " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " +
                    "COLUMN_ID" + " " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
                    "COLUMN_NAME" + " CHAR (100) " + this.m_columnNotNull + ", " + 
                    "SQL_TYPE" + " " + this.m_numericType + "  (5) " + this.m_columnNotNull + ", " +
                    "COL_PRECISION" + " " + this.m_numericType + "  (5) " + this.m_columnNotNull + ", " +
                    "SCALE" + " " + this.m_numericType + "  (5) " + this.m_columnNotNull + ", " +
                    "key_pos" + " " + this.m_numericType + "  (3) " + this.m_columnNotNull + ", " +
                    "column_group_id" + " " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " +
                    "column_group_versioned" + " " + this.m_numericType + "  (1) " + this.m_columnNotNull + ", " +
                    "PRIMARY KEY (" + "UNIT_ID" + ", " +
                    "TABLE_ID" + ", " +
                    "COLUMN_ID" + ")"; 
                createTable(statement, "REPLICATION_TABLE_COLUMNS", columns);
                createIndex(statement, "REPLICATION_TABLE_COLUMNS", "UNIT_ID" + ", " +
                    "TABLE_ID" + ", " + "COLUMN_NAME");

                /* create table constraint table */
                columns = "CLIENT_ID" + " " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
                    "TABLE_ID" + " " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
                    "COLUMN_ID" + " " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
                    "CONSTRAINT_TYPE" + " " + this.m_numericType + "  (3) " + this.m_columnNotNull + ", " + 
                    "CONSTRAINT_VALUE1" + " CHAR (255) " + this.m_columnNotNull + ", " + 
                    "CONSTRAINT_VALUE2" + " CHAR (255), " +
                    "PRIMARY KEY (" + "CLIENT_ID" + ", " +
                    "TABLE_ID" + ", " +
                    "COLUMN_ID" + ")"; 
                createTable(statement, "REPLICATION_CLIENT_CONSTRAINT", columns);

                /* create tx list */
                columns = "REP_TRANSID" + " CHAR   (6) " + this.m_columnCodeTypeByte + " " + this.m_columnNotNull + ", " +
                    "TABLE_SCHEMA" + " CHAR (100) " + this.m_columnNotNull + ", " + 
                    "TABLE_NAME" + " CHAR (100) " + this.m_columnNotNull + ", " + 
                    "REP_SEQ" + " " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " +
                    "PRIMARY KEY (" + "REP_TRANSID" + ", " +
                    "TABLE_SCHEMA" + ", " +
                    "TABLE_NAME" + ")"; 
                // REP_TRANSID is a CHAR (6) column declared BYTE on MaxDB/MinDB, so it holds raw
                // bytes there; on MySQL, CHAR (6) BINARY is text with a binary collation.
                createTable(statement, "REPLICATION_TRANSACTION_LIST", columns);

                /* create ignore list */
                columns = "UNIT_ID" + " " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
                    "LAST_UPDATER" + " " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
                    "ROW_CREATOR" + " " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
                    "ROW_VERSION" + " " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " +
                    "REF_COUNT" + " " + this.m_numericType + " (10) " + this.m_columnNotNull + ", " +
                    "PRIMARY KEY (" + "UNIT_ID" + ", " +
                    "LAST_UPDATER" + ", " +
                    "ROW_CREATOR" + ", " +
                    "ROW_VERSION" + ")";
                createTable(statement, "REPLICATION_IGNORE_LIST", columns);

                /* create dropped system triggers */
                columns = "DROP_TIME" + " Timestamp " + this.m_columnNotNull + ", " +
                    "TABLE_NAME" + " CHAR (100) " + this.m_columnNotNull + ", " +
                    "TABLE_SCHEMA" + " CHAR (100) " + this.m_columnNotNull;
                createTable(statement, "REPLICATION_DROPPED_TRIGGERS", columns);

                /* create table with version numbers */
                columns = "TABLE_NAME" + " CHAR (128) , " +
                    "VERSION" + " CHAR (16) , " +
                    "PRIMARY KEY (" + "TABLE_NAME" + ")"; 
                // Errors from createTable still propagate. Only the version inserts that follow
                // are allowed to fail quietly.
                createTable(statement, "REPLICATION_TABLE_VERSIONS", columns);

                /* add version entries */
                final String version = SyncService.getVersion();

                // The version rows go through executeIgnoreError. On a rerun, the primary key on
                // TABLE_NAME rejects the duplicate and the error is swallowed, so an existing row
                // keeps its older version string. These inserts must come after
                // REPLICATION_TABLE_VERSIONS is created.
                executeIgnoreError(statement, "INSERT INTO " + schemaPrefix() +
                    "REPLICATION_TABLE_VERSIONS" + " VALUES ('" +
                    "REPLICATION_CLIENT_CONSTRAINT" + "', '" + version + "')");

                executeIgnoreError(statement, "INSERT INTO " + schemaPrefix() +
                    "REPLICATION_TABLE_VERSIONS" + " VALUES ('" +
                    "REPLICATION_TABLE_COLUMNS" + "', '" + version + "')");

                executeIgnoreError(statement, "INSERT INTO " + schemaPrefix() +
                    "REPLICATION_TABLE_VERSIONS" + " VALUES ('" +
                    "REPLICATION_TABLES" + "', '" + version + "')");

                executeIgnoreError(statement, "INSERT INTO " + schemaPrefix() +
                    "REPLICATION_TABLE_VERSIONS" + " VALUES ('" +
                    "REPLICATION_TRANSACTION_LIST" + "', '" + version + "')");

                executeIgnoreError(statement, "INSERT INTO " + schemaPrefix() +
                    "REPLICATION_TABLE_VERSIONS" + " VALUES ('" +
                    "REPLICATION_UNITS" + "', '" + version + "')");
                
                executeIgnoreError(statement, "INSERT INTO " + schemaPrefix() +
                    "REPLICATION_TABLE_VERSIONS" + " VALUES ('" +
                    "REPLICATION_IGNORE_LIST" + "', '" + version + "')");
                
                executeIgnoreError(statement, "INSERT INTO " + schemaPrefix() +
                    "REPLICATION_TABLE_VERSIONS" + " VALUES ('" +
                    "REPLICATION_DROPPED_TRIGGERS" + "', '" + version + "')");
                
                executeIgnoreError(statement, "INSERT INTO " + schemaPrefix() +
                    "REPLICATION_TABLE_VERSIONS" + " VALUES ('" +
                    "REPLICATION_TABLE_VERSIONS" + "', '" + version + "')");

                // The dbproc exists only for MaxDB and only when runtime tables are requested.
                // Error -6006 is accepted, so an existing procedure is kept unchanged.
                if (this.m_database == MAXDB)
                {
                    /* create DBPROC for dropped MaxDB triggers */
                    String cmd = "create dbproc \"" + this.m_schema + "\"." +
                        "DROPPED_SYSTEM_TRIGGERS" + lineSep +
                        " ( in schema    char(32), " + lineSep +
                        " in tablename char(32)) " + lineSep +
                        " as var " + lineSep + " stmt     CHAR(256); " + lineSep +
                        " stmt = 'INSERT INTO \"" + this.m_schema + "\"." +
                        "REPLICATION_DROPPED_TRIGGERS" + lineSep +
                        "    VALUES (TIMESTAMP, ''' || " +lineSep +
                        "    SCHEMA || ''',''' || TABLENAME || ''')';  " +
                        lineSep + " EXECUTE stmt; " + lineSep + " IF $RC <> 0 " +
                        lineSep + " THEN " + lineSep + "     STOP ($RC); ";
                    if (!this.m_noecho)
                        System.out.println("   " + cmd);

                    try
                    {
                        statement.execute(cmd);
                        System.out.println("created dbproc " +
                            "DROPPED_SYSTEM_TRIGGERS");
                    }
                    catch (SQLException se)
                    {
                        /* Accept error -6006 (dbproc already exists) */
                        if (se.getErrorCode() != SQLBuilder.MAXDB_SQL_ERROR_DUPLICATE_NAME)
                            throw se;
                    }
                }

                // MySQL gets neither a sequence nor the dbproc.
                if ((this.m_database == MAXDB) || (this.m_database == MINDB))
                {
                    /* create sequence */
                    String cmd = "";
                    if (this.m_database == MAXDB)
                    {
                        // The maxvalue is 2^63 - 1, the largest Java long, so every ID fits in a
                        // long. With nocycle the sequence raises an error when exhausted instead
                        // of wrapping. Cache 1000 preallocates values, so IDs may skip after a
                        // restart.
                        cmd = "create sequence \"" + this.m_schema + "\"." +
                            "REPLICATION_ID" + " increment by 1 nominvalue " +
                            "maxvalue 9223372036854775807 nocycle cache 1000";
                    }
                    if (this.m_database == MINDB)
                    {
                        // MinDB gets the sequence with its default options. The error codes
                        // accepted for an existing sequence differ by database.
                        cmd = "create sequence \"" + this.m_schema + "\"." +
                            "REPLICATION_ID";
                    }
                    if (!this.m_noecho)
                        System.out.println("   " + cmd);
                    
                    try
                    {
                        statement.execute(cmd);
                        System.out.println("created sequence " +
                            "REPLICATION_ID");
                    }
                    catch (SQLException se)
                    {
                        /* accept error -6006 (SEQUENCE already exists, MaxDB) */
                        /* accept error -6000 (SEQUENCE already exists, MinDB) */
                        if ((se.getErrorCode() != SQLBuilder.MAXDB_SQL_ERROR_DUPLICATE_NAME) &&
                            (se.getErrorCode() != -6000))
                            throw se;
                    }
                }
            }

            /* create design tables */
            if (((this.m_database == MAXDB || this.m_database == MINDB) && createDesignTables == true))
                createDesignTables(statement);

            // Design tables are created for MAXDB and MINDB, the design databases the GUI accepts;
            // the createDesignTables flag has no effect for MySQL. This one commit covers both the
            // runtime and the design objects.
            this.m_connection.commit();

            if (!this.m_noecho)
                System.out.println("... all created.");
        }
        catch (SQLException ex)
        {
            this.m_connection.rollback();
            // Only the text of the original exception is kept. Its vendor error code and SQL state
            // are lost, so callers cannot test getErrorCode() on what is thrown here.
            throw new SQLException(ex.toString());
        }
        finally
        {
            if (statement != null)
                statement.close();
        }
    }

    /**
     * Creates design tables.
     * 
     * @param statement
     *            Database statement.
     * @throws SQLException Thrown if a database error occurs.
     */
    private void createDesignTables(final Statement statement)
        throws SQLException
    {
    	
        /* create rd_participant table */
        String columns = "design_id" + "        " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
            "participant_id" + "   " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
            "participant_name" + " CHAR (128) " + this.m_columnNotNull + ", " + 
            "participant_type" + " " + this.m_numericType + "  (1) " + this.m_columnNotNull + ", " + 
            "server_node" + "      CHAR (128) " + this.m_columnNotNull + ", " + 
            "data_base" + "        CHAR (128) " + this.m_columnNotNull + ", " + 
            "rep_user" + "         CHAR (128) " + this.m_columnNotNull + ", " +
            "rep_password" + "     CHAR (128) " + this.m_columnNotNull + ", " +
            "is_master" + "        " + this.m_numericType + "  (1) " + this.m_columnNotNull + ", " +
            "is_installed" + "     " + this.m_numericType + "  (1) " + this.m_columnNotNull + ", " +
            "PARTICPANT_PROT" + " INTEGER " + this.m_columnNotNull + ", " + 
            "PRIMARY KEY (" + "participant_id" + ")";
        createTable(statement, "RD_PARTICIPANT", columns);

        /* create indices for this table */
        createIndexEx(statement, "INDEX_RD_PARTICIPANT_1", "RD_PARTICIPANT", "participant_name" +
            ", " + "design_id");
        createIndexEx(statement, "INDEX_RD_PARTICIPANT_2",
            "RD_PARTICIPANT", "participant_name" +
                ", " + "server_node" +
                ", " + "data_base" );

        /* create rd_participant_table table */
        columns = "DESIGN_ID" + " " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
            "participant_id" + "  " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
            "rep_table_id" + "   " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " +
            "table_id" + "        " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
            "table_server" + "\t   CHAR (128) " + this.m_columnNotNull + ", " + 
            "table_database" + "  CHAR (128) " + this.m_columnNotNull + ", " +
            "table_schema" + "    CHAR (64) " + this.m_columnNotNull + ", " + 
            "table_name" + "      CHAR (64) " + this.m_columnNotNull + ", " + 
            "is_master_table" + " " + this.m_numericType + "  (1) " + this.m_columnNotNull + ", " + 
            "PRIMARY KEY (" + "design_id" + ", " + "participant_id" + ", " +
            "table_id" + ")";
        createTable(statement, "RD_PARTICIPANT_TABLE", columns);

        /* create indices for this table */
        createIndex(statement, "RD_PARTICIPANT_TABLE",
            "table_server" + "," + 
            "table_database" + "," +
            "table_schema" + ", " + 
            "table_name" +
            ", " + "participant_id");

        /* create rd_participant_config table */
        columns = "server_node" + " CHAR (128) " + this.m_columnNotNull + ", " + 
            "data_base" + "   CHAR (128) " + this.m_columnNotNull + ", " + 
            "use_ssl" + " " + this.m_numericType + "  (1) " + this.m_columnNotNull + ", " + 
            "jdbc_driver" + " CHAR (255) " + this.m_columnNotNull + ", " + 
            "PRIMARY KEY (" + "server_node" + ", " + "data_base" + ")";
        createTable(statement, "RD_PARTICIPANT_CONFIG", columns);

        /* create rd_participant_auth table */
        columns = "DESIGN_ID" + " " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
            "RD_DEST_IS_QUEUE" + " " + this.m_numericType + "  (1) " + this.m_columnNotNull + ", " + 
            "RD_DEST_READ_PASS" + " CHAR (100) , " +
            "RD_DEST_WRITE_PASS" + " CHAR (100) , " +
            "PRIMARY KEY (" + "DESIGN_ID" + "," + "RD_DEST_IS_QUEUE" + ")"; 
        createTable(statement, "RD_PARTICIPANT_AUTH", columns);

        /* create designer tables with version numbers */
        columns = "TABLE_NAME" + " CHAR (128) , " +
            "VERSION" + " CHAR (16) , " +
            "PRIMARY KEY (" + "TABLE_NAME" + ")"; 
        createTable(statement, "RD_TABLE_VERSIONS", columns);

        /* create rd_rep_table table */
        columns = "rep_table_server" + " CHAR (128) " + this.m_columnNotNull + ", " + 
            "rep_table_database" + " CHAR (128) " + this.m_columnNotNull + ", " +
            "rep_table_schema" + " CHAR (64) " + this.m_columnNotNull + ", " + 
            "rep_table_name" + "  CHAR (64) " + this.m_columnNotNull + ", " + 
            "rep_table_id" + "    " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
            "PRIMARY KEY (" + "rep_table_id" + ")";
        createTable(statement, "RD_REP_TABLE", columns);

        /* create indices for this table */
        createIndex(statement, "RD_REP_TABLE", "rep_table_server" +
            "," + "rep_table_database" +
            "," + "rep_table_schema" +
            ", " + "rep_table_name");

        /* create table column groups table */
        columns = "participant_id" + "    " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
            "table_id" + "          " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
            "column_group_id" + "   " + this.m_numericType + " (20) " + this.m_columnNotNull + ", " + 
            "column_group_name" + " CHAR (128) " + this.m_columnNotNull + ", " + 
            "has_keycols" + "       " + this.m_numericType + "  (1) " + this.m_columnNotNull + ", " + 
            "is_versioned" + "      " + this.m_numericType + "  (1) " + this.m_columnNotNull + ", " + 
            "for_replication" + "   " + this.m_numericType + "  (1) " + this.m_columnNotNull + ", " + 
            "contains_blob" + "     " + this.m_numericType + "  (1) " + this.m_columnNotNull + ", " + 
            "PRIMARY KEY (" + "participant_id" + "," +
            "table_id" + "," +
            "column_group_id" + ")";
        createTable(statement, "RD_TABLE_COLUMN_GROUP", columns);

        /* create indices for this table */
        createIndex(statement, "RD_TABLE_COLUMN_GROUP", "participant_id" +
            ", " + "table_id" +
            ", " + "column_group_name");

        /* create rd_table_column table */
        columns = "PARTICIPANT_ID" + "  " + this.m_numericType + "(20) " + this.m_columnNotNull + ", " + 
            "TABLE_ID" + "  " + this.m_numericType + "(20) " + this.m_columnNotNull + ", " + 
            "COLUMN_GROUP_ID" + "  " + this.m_numericType + "(20) " + this.m_columnNotNull + ", " + 
            "COLUMN_ID" + "  " + this.m_numericType + "(20) " + this.m_columnNotNull + ", " + 
            "COLUMN_NAME" + "  CHAR(128) " + this.m_columnNotNull + ", " + 
            "SQL_TYPE" + "  " + this.m_numericType + " (5) " + this.m_columnNotNull + ", " + 
            "TYPE_NAME" + "  CHAR (20) " + this.m_columnNotNull + ", " +
            "COL_PRECISION" + "  " + this.m_numericType + " (5) " + this.m_columnNotNull + ", " +
            "SCALE" + "  " + this.m_numericType + " (5) " + this.m_columnNotNull + ", " +
            "POS" + "  " + this.m_numericType + " (3) " + this.m_columnNotNull + ", " +
            "KEY_POS" + "  " + this.m_numericType + " (3) " + this.m_columnNotNull + ", " +
            "CONSTRAINT_TYPE" + "  " + this.m_numericType + " (3) " + this.m_columnNotNull + ", " +
            "CONSTRAINT_VALUE1" + "  CHAR(255) " + this.m_columnNotNull + ", " + 
            "CONSTRAINT_VALUE2" + "  CHAR(255), " +
            "PRIMARY KEY (" + "participant_id" + ", " +
            "table_id" + "," +
            "column_group_id" + ", " +
            "column_id" + ")";
        createTable(statement, "RD_TABLE_COLUMN", columns);

        /* create indices for this table */
        createIndex(statement, "RD_TABLE_COLUMN", "participant_id" +
            ", " + "table_id" +
            ", " + "column_name");

        /* add version entries */
        if (!this.m_noecho)
            System.out.println("insert version values ...");
        // All design version rows get the same version string, stored as a literal in a CHAR (16)
        // column.
        final String version = SyncService.getVersion();

	    executeIgnoreError(statement, "INSERT INTO " + schemaPrefix() +
	        "RD_TABLE_VERSIONS" + " VALUES ('" +
	        "RD_REP_TABLE" + "', '" + version + "')");
	    
	    executeIgnoreError(statement, "INSERT INTO " + schemaPrefix() +
	        "RD_TABLE_VERSIONS" + " VALUES ('" +
	        "RD_PARTICIPANT" + "', '" + version + "')");
	    
	    executeIgnoreError(statement, "INSERT INTO " + schemaPrefix() +
	        "RD_TABLE_VERSIONS" + " VALUES ('" +
	        "RD_PARTICIPANT_CONFIG" + "', '" + version + "')");
	    
	    executeIgnoreError(statement, "INSERT INTO " + schemaPrefix() +
	        "RD_TABLE_VERSIONS" + " VALUES ('" +
	        "RD_PARTICIPANT_TABLE" + "', '" + version + "')");
	    
	    executeIgnoreError(statement, "INSERT INTO " + schemaPrefix() +
	        "RD_TABLE_VERSIONS" + " VALUES ('" +
	        "RD_TABLE_COLUMN" + "', '" + version + "')");
	    
	    executeIgnoreError(statement, "INSERT INTO " + schemaPrefix() +
	        "RD_TABLE_VERSIONS" + " VALUES ('" +
	        "RD_TABLE_COLUMN_GROUP" + "', '" + version + "')");
	   
	    executeIgnoreError(statement, "INSERT INTO " + schemaPrefix() +
	        "RD_TABLE_VERSIONS" + " VALUES ('" +
	        "RD_PARTICIPANT_AUTH" + "', '" + version + "')");

	    // On a rerun these inserts hit the TABLE_NAME primary key and are ignored, so the stored
	    // versions are not refreshed.
	    executeIgnoreError(statement, "INSERT INTO " + schemaPrefix() +
	        "RD_TABLE_VERSIONS" + " VALUES ('" +
	        "RD_TABLE_VERSIONS" + "', '" + version + "')");

    }

    /**
     * Creates the schema.
     * 
     * @param statement
     *            Database statement.
     * @throws SQLException Thrown if a database error occurs.
     */
    private void createSchema(final Statement statement) throws SQLException
    {
        // MySQL has no separate schema step. Its tables are created unqualified in the
        // connection's current database.
        if (this.m_database == MYSQL)
            return;

        /* schema creation command */
        final String cmd = "CREATE SCHEMA \"" + this.m_schema + "\"";

        if (!this.m_noecho)
            System.out.println("   " + cmd);

        try
        {
            statement.execute(cmd);
        }
        catch (SQLException se)
        {
            /* accept error -6006 (schema already exists, MaxDB and MinDB) */
            if ((this.m_database == MAXDB) || (this.m_database == MINDB))
            {
                // Error -6006 means the schema already exists, so a rerun continues. Any other
                // error aborts the whole install.
                if (se.getErrorCode() != SQLBuilder.MAXDB_SQL_ERROR_DUPLICATE_NAME)
                    throw se;
            }
            else
                throw se;
        }
    }

    /**
     * Creates a table
     * 
     * @param statement
     *            Database statement.
     * @param tabname
     *            Table name.
     * @param colSpec
     *            Table specification.
     * @throws SQLException Thrown if a database error occurs.
     */
    private void createTable(final Statement statement, final String tabname,
        final String colSpec) throws SQLException
    {
        String cmd = "CREATE TABLE ";
        // For MySQL the table name stays unqualified. For the other types it is prefixed with the
        // quoted schema.
        if (this.m_database != MYSQL)
            cmd += "\"" + this.m_schema + "\".";
        cmd += tabname + "(" + colSpec + ")";

        if (!this.m_noecho)
            System.out.println("   " + cmd);
        try
        {
            statement.execute(cmd);
            // Printed even when noecho is set.
            System.out.println("created table " + tabname);
        }
        catch (SQLException se)
        {
            /* accept error -6000 (TABLE already exists, MaxDB and MinDB) */
            /* accept error 1050 (TABLE already exists, MySQL) */
            if ((this.m_database == MAXDB) || (this.m_database == MINDB))
            {
                // An existing table is accepted as it is, even if its columns differ from colSpec.
                // A rerun therefore never alters an existing table.
                if (se.getErrorCode() != SQLBuilder.MAXDB_SQL_ERROR_DUPLICATE_TABLE)
                    throw se;
            }
            else if (this.m_database == MYSQL)
            {
                if (se.getErrorCode() != SQLBuilder.MYSQL_SQL_ERROR_DUPLICATE_TABLE)
                    throw se;
            }
            else
                throw se;
        }
    }

    /**
     * Creates an index for a table. The index name is derived from the table
     * name ("INDEX_" + tabname).
     * 
     * @param statement
     *            Database statement.
     * @param tabname
     *            Table name.
     * @param colSpec
     *            Table specification.
     * @throws SQLException Thrown if a database error occurs.
     */
    private void createIndex(final Statement statement, final String tabname,
        final String colSpec) throws SQLException
    {
        /* create an index name from table name and "INDEX_" prefix */
        createIndexEx(statement, "INDEX_" + tabname, tabname, colSpec);
    }

    /**
     * Creates an index.
     * 
     * @param statement
     *            Database statement.
     * @param indexName
     *            Index name.
     * @param tableName
     *            Associated table for this index to create.
     * @param colSpec
     *            Column specification for the index.
     * @throws SQLException Thrown if a database error occurs.
     */
    private void createIndexEx(final Statement statement, final String indexName,
        final String tableName, final String colSpec) throws SQLException
    {

        /* create index */
        String cmd = "CREATE UNIQUE INDEX " + indexName + " ON ";
        // Every index is UNIQUE, and its name is never schema-qualified, only the table is.
        if (this.m_database != MYSQL)
            cmd += "\"" + this.m_schema + "\".";
        cmd += tableName + "(" + colSpec + ")";

        if (!this.m_noecho)
            System.out.println("   " + cmd);
        try
        {
            statement.execute(cmd);
            // This prints the name of the index actually created.
            System.out.println("created index " + indexName);
        }
        catch (SQLException se)
        {
            /* accept error -6008 (INDEX already exists, MaxDB and MinDB) */
            /* accept error -7055 (Duplicate Key, MaxDB) */
            /* accept error 1061 (INDEX already exists, MySQL) */
            if ((this.m_database == MAXDB) || (this.m_database == MINDB))
            {
                // Error -7055 is accepted, so if existing rows already break uniqueness, the
                // install continues without that index. Error -6008 lets a rerun keep an existing
                // index.
                if ((se.getErrorCode() != SQLBuilder.MAXDB_SQL_ERROR_DUPLICATE_INDEX)
                    && (se.getErrorCode() != -7055))
                    throw se;
            }
            else if (this.m_database == MYSQL)
            {
                // On MySQL only error 1061 (index exists) is accepted. A duplicate-key failure
                // there aborts the install.
                if (se.getErrorCode() != SQLBuilder.MYSQL_SQL_ERROR_DUPLICATE_INDEX)
                    throw se;
            }
            else
                throw se;
        }
    }

    /**
     * Drops a table.
     * 
     * @param statement
     *            database statement.
     * @param tabname
     *            table name.
     */
    private void dropTable(final Statement statement, final String tabname)
    {
        final String cmd = "DROP TABLE " + schemaPrefix() + tabname;
        if (!this.m_noecho)
            System.out.println("   " + cmd);
        executeIgnoreError(statement, cmd);
    }

    /**
     * The quoted schema and a dot; empty on MySQL, where the connection's database is the schema
     * and double quotes would make a string literal.
     */
    private String schemaPrefix()
    {
        return (this.m_database == MYSQL) ? "" : "\"" + this.m_schema + "\".";
    }

    /**
     * Executes a database command. Errors are ignored.
     * 
     * @param statement
     *            Database statement.
     * @param cmd
     *            Command to be executed.
     */
    private void executeIgnoreError(final Statement statement, final String cmd)
    {
        try
        {
            // Every SQLException is swallowed here, not only "already exists" errors. Callers get
            // no signal that the statement failed.
            statement.execute(cmd);
        }
        catch (SQLException e)
        {
            /* ignore if, e.g., a sequence does exist already */
            if (!this.m_noecho)
            {
                // A failure is visible only when echo is on. With noecho it passes silently.
                System.out.println(e.toString());
                System.out.println();
            }
        }
    }

    /**
     * Performs the installation of SyncMan tables.
     * 
     * @throws ClassNotFoundException
     *             If no class is found for the JDBC driver to be used.
     * @throws SQLException
     *             When an SQL error occurs.
     */
    private void install(boolean createDesignTables, boolean createRunTimeTables)
        throws ClassNotFoundException, SQLException
    {
        if (!this.m_noecho)
            System.out.println();

        // The database type depends only on the driver class name prefix, and the first match
        // wins. If no prefix matches, m_database stays 0 and the switch below sets none of the
        // type strings. A null driver name throws NullPointerException here, before any SQL runs.
        if (this.m_jdbcDriver.startsWith("com.sap.dbtech"))
            this.m_database = MAXDB;
        else if (this.m_jdbcDriver.startsWith("com.sap.sdb.minDB"))
            this.m_database = MINDB;
        else if (this.m_jdbcDriver.startsWith("com.mysql.jdbc.Driver"))
            this.m_database = MYSQL;

        switch (this.m_database)
        {
            case MAXDB:
                System.out.println("connecting to MaxDB ...");
                this.m_numericType = "FIXED";
                this.m_columnCodeTypeChar = "ASCII";
                this.m_columnCodeTypeByte = "BYTE";
                this.m_columnNotNull = "NOT NULL";
                break;
            case MINDB:
                System.out.println("connecting to MinDB ...");
                this.m_numericType = "FIXED";
                this.m_columnCodeTypeChar = "ASCII";
                this.m_columnCodeTypeByte = "BYTE";
                // With an empty NOT NULL clause, every column declared with m_columnNotNull is
                // nullable on MinDB.
                this.m_columnNotNull = "";
                break;
            case MYSQL:
                System.out.println("connecting to MySQL ...");
                this.m_numericType = "DECIMAL";
                // MySQL character columns get no code-type suffix. Byte columns use BINARY instead
                // of BYTE.
                this.m_columnCodeTypeChar = "";
                this.m_columnCodeTypeByte = "BINARY";
                this.m_columnNotNull = "NOT NULL";
                break;
        }

        // The driver class is loaded after the type is detected and before any statement runs. A
        // missing driver ends with ClassNotFoundException and nothing is created.
        Class.forName(this.m_jdbcDriver);
        createMetaTables(createDesignTables, createRunTimeTables);
    }
}
