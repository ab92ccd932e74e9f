package com.sap.sdb.syncMan.util;

/**
 The interface <code>SQLNames</code> contains SQL specific
 constants such as table and column names.
 Here you will find all constants needed for the
 generation of SQL-Commands.
 */
public interface SQLNames{

    /**
    * NO_VERSION is used, if the row version can not be determined.
    */
    public static final long NO_VERSION = -1;

    /**
     * UNDEF_UNIT_ID is used, when no UnitId is set.
     */
    public static final long UNDEF_UNIT_ID = -1;

    /**
     * MASTER_ID is used to indicate a MASTER_SYNC
     */
    public static final long MASTER_ID = 0;
    /**
     * The prefix for each message queue table
     */
    public static final String QUEUE_PREFIX = "SYNC_QUEUE_";

    /**
     * The prefix for each message topic table
     */
    public static final String TOPIC_PREFIX = "SYNC_TOPIC_";

    /**
     * The prefix for SynchronizationService tables
     */
     public static final String SYNC_PREFIX = "SYNC_";

    /**
     * The separator sign between source column name and
     * shadow-, version- and audit-table column names
     */
    public static final String COLUMN_PREFIX = "_";

    /**
     * The replication id column name.
     */
    public static final String REPLICATION_ID = "REPLICATION_ID";

    /**
     * The sequence value column name in shadow table
     */
    public static final String REPLICATION_SEQ_VAL = "REP_SEQ_VAL";

    /**
     * The string replacing UnitName to mark initial copy
     * on all units.
     */
     public static final String WILDCARD_UNIT_INITIAL_COPY = "allunits" ;

    /**
     * Constraint table name and column names.
     */
    public static final String CONSTR_TABLENAME = "REPLICATION_CLIENT_CONSTRAINT";
     /**
      * CLIENT_ID, TABLE_ID and COLUMN_ID together name the table column a constraint row belongs
      * to; TYPE and the two VALUE columns hold the constraint itself.
      */
     public static final String CONSTR_CLIENT_ID = "CLIENT_ID";
     public static final String CONSTR_TABLE_ID = "TABLE_ID";
     public static final String CONSTR_COLUMN_ID = "COLUMN_ID";
     public static final String CONSTR_TYPE = "CONSTRAINT_TYPE";
     public static final String CONSTR_VALUE1 = "CONSTRAINT_VALUE1";
     public static final String CONSTR_VALUE2 = "CONSTRAINT_VALUE2";


    /**
     * Table containing the columns of replicated tables.
     */
    public static final String REPCOL_TABLENAME = "REPLICATION_TABLE_COLUMNS";
     public static final String REPCOL_PARTICIPANT_ID = "PARTICIPANT_ID";
     public static final String REPCOL_UNIT_ID = "UNIT_ID";
     /**
      * TABLE_ID is the same column name in REPLICATION_TABLE_COLUMNS, REPLICATION_TABLES and
      * REPLICATION_CLIENT_CONSTRAINT.
      */
     public static final String REPCOL_TABLE_ID = "TABLE_ID";
     public static final String REPCOL_COLUMN_ID = "COLUMN_ID";
     public static final String REPCOL_COLUMN_GROUP_ID = "COLUMN_GROUP_ID";
     public static final String REPCOL_COLUMN_NAME = "COLUMN_NAME";
     public static final String REPCOL_SQL_TYPE = "SQL_TYPE";
     /**
      * The column is named COL_PRECISION, not PRECISION, so the literal differs from the constant
      * name and must stay as it is.
      */
     public static final String REPCOL_PRECISION = "COL_PRECISION";
     public static final String REPCOL_TYPE_NAME = "TYPE_NAME";
     public static final String REPCOL_SCALE = "SCALE";
     public static final String REPCOL_KEY_POS = "KEY_POS";
     public static final String REPCOL_POS = "POS";
     /**
      * Same literal as REPCOL_COLUMN_GROUP_ID, so both constants address one and the same column.
      */
     public static final String REPCOL_GROUP_ID = "COLUMN_GROUP_ID";
     public static final String REPCOL_GROUP_VERS="COLUMN_GROUP_VERSIONED";

    /**
    * Table for storing the dropped triggers
    */
    public static final String DROPPED_TRIGGERS = "REPLICATION_DROPPED_TRIGGERS";
     public static final String DBPROC_DROPPED_SYSTEM_TRIGGERS = "DROPPED_SYSTEM_TRIGGERS";

    /**
     * Table containing the relation between the various
     * communication partners and the replicated tables.
     */
    public static final String REPTAB_TABLENAME = "REPLICATION_TABLES";
      
       public static final String REPTAB_UNIT_ID = "UNIT_ID";
       public static final String REPTAB_TABLE_ID = "TABLE_ID";
       
       /**
        * TABLE_SCHEMA and TABLE_NAME are also the column names in REPLICATION_TRANSACTION_LIST,
        * and TABLE_NAME again in REPLICATION_TABLE_VERSIONS.
        */
       public static final String REPTAB_SOURCE_SCHEMA = "TABLE_SCHEMA";
       public static final String REPTAB_SOURCE_TABNAME = "TABLE_NAME";
       public static final String REPTAB_SHADOW_TABNAME = "SHADOW_TABLE_NAME";
       public static final String REPTAB_VERSION_TABNAME = "VERSION_TABLE_NAME";
       public static final String REPTAB_AUDIT_TABNAME = "AUDIT_TABLE_NAME";

    /**
     * The prefix for each shadow table
     */
    public static final String SHADOW_TABLENAME_PREFIX = "_R_";

    /**
     * The commonly used shadow column names.
     */
    public static final String SHADOW_TRANSID = "REP_TRANSID";
    /**
     * REP_TRANSID is also the transaction id column of REPLICATION_TRANSACTION_LIST, and REP_TYPE
     * is also the action column name of the audit tables.
     */
    public static final String SHADOW_COUNTER = "REP_COUNTER";
    public static final String SHADOW_ACTION_TYPE = "REP_TYPE";
    public static final String SHADOW_CHANGED_COLUMNS = "REP_CHANGE";
    public static final String SHADOW_ROW_CREATOR = "ROW_CREATOR";
    /**
     * ROW_CREATOR and ROW_VERSION carry the same names in shadow, version and audit tables and in
     * REPLICATION_IGNORE_LIST.
     */
    public static final String SHADOW_ROW_VERSION = "ROW_VERSION";
    public static final String SHADOW_UPDATER = "UPDATER_ID";
    public static final String SHADOW_COL_GROUP_VERSION = "COL_GROUP_VERSION";
    public static final int SHADOW_CHANGED_COLUMNS_MIN_LENGTH = 20;

    /**
     * The prefix for each version table
     */
    public static final String VERS_TABLENAME_PREFIX = "_R_V_";

    /**
     * The commonly versiontable column names.
     */
    public static final String VERS_ROW_CREATOR = "ROW_CREATOR";
    /**
     * Version table names begin with "_R_V_" and audit table names with "_R_A_", and both start
     * with the shadow prefix "_R_"; a test for "_R_" alone matches all three kinds.
     */
    public static final String VERS_ROW_VERSION = "ROW_VERSION";
    public static final String VERS_LAST_UPDATER = "LAST_UPDATER";
    public static final String VERS_COL_GROUP_VERSION = "COL_GROUP_VERSION";

    /**
     * The prefix for each audit table
     */
    public static final String AUDIT_TABLENAME_PREFIX = "_R_A_";

    /**
     * The commonly auditable table column names.
     */
    public static final String AUDIT_LAST_UPDATER = "LAST_UPDATER";
    public static final String AUDIT_TIMESTAMP = "AUDIT_TIME";
    public static final String AUDIT_CONFLICT_TYPE = "CONFLICT_TYPE";
    public static final String AUDIT_ROW_CREATOR = "ROW_CREATOR";
    public static final String AUDIT_ROW_VERSION = "ROW_VERSION";
    public static final String AUDIT_ACTION_TYPE = "REP_TYPE";
    /**
     * AUDIT_NO_CONFLICT (0) means no flag is set. Every other value is a distinct power of two
     * from 1 to 256, so several fit in one int without collision, e.g. 2 | 8 = 10 is a row version
     * mismatch plus a duplicate insert.
     */
    public static final int AUDIT_NO_CONFLICT = 0;
    public static final int AUDIT_BEFORE_IMAGE_MISMATCH = 1;
    public static final int AUDIT_ROW_VERSION_MISMATCH = 2;
    public static final int AUDIT_CRITICAL_PHASE = 4;
    public static final int AUDIT_DUPLICATE_INSERT = 8;
    public static final int AUDIT_ACK_REFRESH_DONE = 16;
    public static final int AUDIT_ROW_NOT_FOUND = 32;
    public static final int AUDIT_REFRESH_WITH_ACK = 64;
    public static final int AUDIT_SEPARATE_END_OF_TRANS = 128;
    /**
     * Highest flag so far: a new flag must take 512, and all nine flags together give 511.
     */
    public static final int AUDIT_REFRESH_OUT_OF_ROW_VERSION = 256;

    /**
     * The action type values in the shadow table.
     */
    public static final int ACTION_UNDEF = -1;    //Default
    /**
     * The two negative codes lie outside the range 0 to 7 used by the real action codes, so they
     * never collide with a recorded action.
     */
    public static final int UPD_BY_CONSUMPTION = -2; //Update by Consumption
    public static final int ACTION_INSERT = 0;    //INSERT
    public static final int ACTION_UPDATE = 1;    //UPDATE after image
    public static final int ACTION_DELETE = 2;    //DELETE
    public static final int ACTION_UPD_BEFORE_IMAGE = 3;                 //UPDATE before image
    /**
     * Action codes and the AUDIT_* flags with similar names are separate number spaces: a refresh
     * with acknowledgement is 4 here but 64 as an audit flag.
     */
    public static final int ACTION_REFRESH_WITH_ACK = 4; //REFRESH with acknowledgement
    public static final int ACTION_REFRESH_WITHOUT_ACK = 5; //REFRESH without acknowledgement
    public static final int ACTION_ACK_REFRESH_DONE = 6; //ACK of consumed refresh
    public static final int ACTION_END_OF_TRANS = 7;           //END OF TRANSACTION

    /**
     * Transaction list table name and column names.
     */
    public static final String TRANS_TABLENAME = "REPLICATION_TRANSACTION_LIST";
    public static final String TRANS_ID = "REP_TRANSID";
    public static final String TRANS_SOURCE_SCHEMA = "TABLE_SCHEMA";
    public static final String TRANS_SOURCE_TABNAME = "TABLE_NAME";
    public static final String TRANS_SEQUENCE = "REP_SEQ";



    /**
     * Unit table name and column names.
     */
    public static final String UNIT_TABLENAME = "REPLICATION_UNITS";
    public static final String UNIT_ID = "UNIT_ID";
    public static final String UNIT_NAME = "UNIT_NAME";
    public static final String UNIT_TYPE = "UNIT_TYPE";
    public static final String UNIT_IS_MASTER = "IS_MASTER";
    public static final String UNIT_INBOUND_DEST_ID = "INBOUND_DEST_ID";
    /**
     * Unlike INBOUND_DEST_ID, this column name itself carries the UNIT_ prefix; the same holds for
     * the outbound password column.
     */
    public static final String UNIT_INBOUND_DEST_PASS = "UNIT_INBOUND_DEST_PASS";
    public static final String UNIT_OUTBOUND_DEST_ID = "OUTBOUND_DEST_ID";
    public static final String UNIT_OUTBOUND_DEST_PASS = "UNIT_OUTBOUND_DEST_PASS";
    public static final String UNIT_INSTALLED_CLIENTS = "INSTALLED_CLIENTS";
    //Values of table column UNIT_TYPE
    public static final int UNIT_TYPE_NONE = -1;
    /**
     * These are plain codes, not bit flags: UNIT_TYPE_INOUT is 2, while UNIT_TYPE_OUT |
     * UNIT_TYPE_IN gives 0 | 1 = 1. Test for INOUT explicitly.
     */
    public static final int UNIT_TYPE_OUT = 0;
    public static final int UNIT_TYPE_IN = 1;
    public static final int UNIT_TYPE_INOUT = 2;



    /**
     * Ignore list table name
     */
    public static final String IGNORE_TABLENAME = "REPLICATION_IGNORE_LIST";
    public static final String IGNORE_LIST_UNIT_ID = "UNIT_ID";
    public static final String IGNORE_LIST_LAST_UPDATER = "LAST_UPDATER";
    public static final String IGNORE_LIST_ROW_CREATOR = "ROW_CREATOR";
    public static final String IGNORE_LIST_ROW_VERSION = "ROW_VERSION";
    public static final String IGNORE_LIST_REF_COUNT = "REF_COUNT";


    /**
    * Trigger transaction marker.
    */
     public static final String TIGGER_TRANS =  "TRANS";


    /**
    * JDBC driver class names and package prefixes
    */
    public static final String MAX_DB_JDBC_DRIVER = "com.sap.dbtech.jdbc.DriverSapDB";
    /**
     * Unlike the two driver names around it, this is a package prefix and not a full class name.
     */
    public static final String MINDB_PACKAGE_PREFIX = "com.sap.sdb.minDB";
    public static final String MYSQL_JDBC_DRIVER = "com.mysql.jdbc.Driver";



    /**
    * Replication definition table names
    */
    public static final String   RD_REP_TABLE =
                                      "RD_REP_TABLE";

    public static final String   RD_PARTICIPANT =
                                      "RD_PARTICIPANT";

    public static final String   RD_UNIT_PROP =
                                      "RD_UNIT_PROP";

    public static final String   RD_PARTICIPANT_CONFIG =
                                      "RD_PARTICIPANT_CONFIG";

    public static final String   RD_PARTICIPANT_TABLE =
                                      "RD_PARTICIPANT_TABLE";

    public static final String   RD_TABLE_COLUMN =
                                      "RD_TABLE_COLUMN";

    public static final String   RD_TABLE_COLUMN_GROUP =
                                      "RD_TABLE_COLUMN_GROUP";

     public static final String RD_AUTH_TABLENAME = "RD_PARTICIPANT_AUTH";

     public static final String RD_DEST_IS_QUEUE = "RD_DEST_IS_QUEUE";
     public static final String RD_DEST_WRITE_PASS = "RD_DEST_WRITE_PASS";
     public static final String RD_DEST_READ_PASS = "RD_DEST_READ_PASS";




      /**
    *Type of the datamodel
    */

    public static final String RD_DESIGN_ID = "DESIGN_ID";


     /** Table for table versions
     */
     public static final String RD_TABLE_VERSIONS = "RD_TABLE_VERSIONS";


    /** Table for table versions
     */
    public static final String TABLE_VERSIONS = "REPLICATION_TABLE_VERSIONS";


    //table versions columns
    public static final String VER_TABLE_NAME = "TABLE_NAME";
    public static final String TABLE_VERISON = "VERSION";

    public static final String UNIT_PROT = "UNIT_PROT";  //all Units
    public static final String PARTICPANT_PROT = "PARTICPANT_PROT";    //all Participants

   // Fully qualified class names for Triggers on Minimum DB clients
    public static final String MINDB_CLIENT_INSERT_TRIGGER="com.sap.sdb.syncMan.triggerMinDB.ClientInsertTrigger";
    /**
     * These strings must match the fully qualified names of the trigger classes; renaming or
     * moving those classes requires changing the strings too.
     */
    public static final String MINDB_CLIENT_UPDATE_TRIGGER="com.sap.sdb.syncMan.triggerMinDB.ClientUpdateTrigger";
    public static final String MINDB_CLIENT_DELETE_TRIGGER="com.sap.sdb.syncMan.triggerMinDB.ClientDeleteTrigger";

    //Salt for the write password
    public static final String WRITE_SALT="<WRITE_SALT>";

    //Database Schema for new Synchronization-Queue-Architecture
    public static final String SYNC_SCHEMA= "SYNCHRONIZATIONSERVICE";

    // Names as the design layer uses them: runtime tables and columns under their own names
    public static final String REPLICATION_UNITS = UNIT_TABLENAME;
    public static final String REPLICATION_TABLES = REPTAB_TABLENAME;
    public static final String REPLICATION_TABLE_COLUMNS = REPCOL_TABLENAME;
    public static final String REPLICATION_CLIENT_CONSTRAINT = CONSTR_TABLENAME;
    public static final String RD_PARTICIPANT_AUTH = RD_AUTH_TABLENAME;
    public static final String DESIGN_ID = RD_DESIGN_ID;
    public static final String PARTICIPANT_ID = REPCOL_PARTICIPANT_ID;
    public static final String COLUMN_ID = REPCOL_COLUMN_ID;
    public static final String COLUMN_NAME = REPCOL_COLUMN_NAME;
    public static final String COLUMN_GROUP_ID = REPCOL_COLUMN_GROUP_ID;
    public static final String COLUMN_GROUP_VERSIONED = REPCOL_GROUP_VERS;
    public static final String SQL_TYPE = REPCOL_SQL_TYPE;
    public static final String TYPE_NAME = REPCOL_TYPE_NAME;
    public static final String COL_PRECISION = REPCOL_PRECISION;
    public static final String SCALE = REPCOL_SCALE;
    public static final String KEY_POS = REPCOL_KEY_POS;
    public static final String POS = REPCOL_POS;
    public static final String CLIENT_ID = CONSTR_CLIENT_ID;
    public static final String CONSTRAINT_TYPE = CONSTR_TYPE;
    public static final String CONSTRAINT_VALUE1 = CONSTR_VALUE1;
    public static final String CONSTRAINT_VALUE2 = CONSTR_VALUE2;
    public static final String TABLE_ID = REPTAB_TABLE_ID;
    public static final String TABLE_SCHEMA = REPTAB_SOURCE_SCHEMA;
    public static final String TABLE_NAME = REPTAB_SOURCE_TABNAME;
    public static final String SHADOW_TABLE_NAME = REPTAB_SHADOW_TABNAME;
    public static final String VERSION_TABLE_NAME = REPTAB_VERSION_TABNAME;
    public static final String AUDIT_TABLE_NAME = REPTAB_AUDIT_TABNAME;
    public static final String IS_MASTER = UNIT_IS_MASTER;
    public static final String INSTALLED_CLIENTS = UNIT_INSTALLED_CLIENTS;

    // columns of the design tables (CreateSyncManTables)
    public static final String PARTICIPANT_NAME = "PARTICIPANT_NAME";
    public static final String PARTICIPANT_TYPE = "PARTICIPANT_TYPE";
    public static final String SERVER_NODE = "SERVER_NODE";
    public static final String DATA_BASE = "DATA_BASE";
    public static final String REP_USER = "REP_USER";
    public static final String REP_PASSWORD = "REP_PASSWORD";
    public static final String IS_INSTALLED = "IS_INSTALLED";
    public static final String REP_TABLE_ID = "REP_TABLE_ID";
    public static final String TABLE_SERVER = "TABLE_SERVER";
    public static final String TABLE_DATABASE = "TABLE_DATABASE";
    public static final String IS_MASTER_TABLE = "IS_MASTER_TABLE";
    public static final String USE_SSL = "USE_SSL";
    public static final String JDBC_DRIVER = "JDBC_DRIVER";
    public static final String REP_TABLE_SERVER = "REP_TABLE_SERVER";
    public static final String REP_TABLE_DATABASE = "REP_TABLE_DATABASE";
    public static final String REP_TABLE_SCHEMA = "REP_TABLE_SCHEMA";
    public static final String REP_TABLE_NAME = "REP_TABLE_NAME";
    public static final String COLUMN_GROUP_NAME = "COLUMN_GROUP_NAME";
    public static final String HAS_KEYCOLS = "HAS_KEYCOLS";
    public static final String IS_VERSIONED = "IS_VERSIONED";
    public static final String FOR_REPLICATION = "FOR_REPLICATION";

}
