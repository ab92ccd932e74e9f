/*
 * Turns a source table into a replicated one and removes that setup again. Marking creates a
 * shadow table, a version table and a conflict table in the sync schema, then installs insert,
 * update and delete triggers. The triggers copy each change into the shadow table as REP_TYPE 0
 * (insert), 1 (update), 3 (before image) or 2 (delete), keep per-row version numbers and record
 * the table in REPLICATION_TRANSACTION_LIST. markMaxDBTableForRep builds procedural trigger bodies
 * from shared fragment builders, while markMinDBTableForRep declares class-based triggers that
 * receive table names and column lists as settings; the unmark methods drop the same objects.
 * Logging goes through a singleton holding an optional ProtocolViewer, so createInstance must run
 * before any static method that logs. Further helpers pack 8-byte ids, name queues and topics,
 * build an MD5 password and name replication and conflict type codes.
 */
package com.sap.sdb.syncMan.util;

import com.sap.sdb.programmargs.Convert;
import com.sap.sdb.syncMan.tool.ProtocolViewer;
import com.sap.sdb.syncMan.tool.Resources;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

//
//  Helper Class for building the SQL-Statements for the SyncMan
//
public class SQLBuilder implements SQLNames
{
    //----------------------------------------------------------------------
    // singleton
    //----------------------------------------------------------------------
    private static SQLBuilder s_sqlBuilder = null;



    //----------------------------------------------------------------------
    //  Ptr to Textframe for UI information output
    //----------------------------------------------------------------------
    private Object m_textFrame = null;

    // errorcodes  for ddl
    static final int MYSQL_SQL_ERROR_DUPLICATE_TABLE=1050;
    static final int MYSQL_SQL_ERROR_DUPLICATE_INDEX=1061;

    public static final int MAXDB_DUPLICATE_SECONDARY_KEY=250;

    /**
     * These are compared with SQLException.getErrorCode(); executeCreateTable and
     * markMaxDBTableForRep each skip only their duplicate code, so repeating a mark call does not
     * fail on objects that already exist.
     */
    static final int MAXDB_SQL_ERROR_DUPLICATE_TABLE=-6000;
    static final int MAXDB_SQL_ERROR_DUPLICATE_INDEX=-6008;
    static final int MAXDB_SQL_ERROR_DUPLICATE_INDEX_COL=-7055;
    static final int MAXDB_SQL_ERROR_DUPLICATE_NAME=-6006;

    static final int MAXDB_SQL_ERROR_REPLICATION_TABLE_NOT_ALLOWED=-7083;
    public static final int MAXDB_SQL_ERROR_DUPLICATE_KEY=200;

    public static final int MYSQL_SQL_ERROR_DUPLICATE_KEY=1062;
    /**
     * This has the same value as MAXDB_SQL_ERROR_DUPLICATE_TABLE, so a check against either
     * constant accepts exactly the same errors.
     */
    static final int MINDB_SQL_ERROR_DUPLICATE_TABLE=-6000;
    //----------------------------------------------------------------------
    // constants
    //----------------------------------------------------------------------
    // names of triggers for replicated tables
    private static final String REP_INSERT_TRIGGER_PREFIX="IT";
    /**
     * Each prefix is put in front of the shadow table name to name one procedural trigger, so the
     * create and drop builders must use the same prefix for the same event.
     */
    private static final String REP_UPDATE_TRIGGER_PREFIX="UT";
    private static final String REP_DELETE_TRIGGER_PREFIX="DT";
    /**
     * CRLF ends every generated line, and several substring trims count its two characters, so
     * changing it shifts what those trims cut off.
     */
    private static final String LINE_SEP="\r\n";
    private static final String DEST_PREFIX="DEST";
    //----------------------------------------------------------------------
    // ctor
    //----------------------------------------------------------------------
    private SQLBuilder(Object textFrame) {
        // A null frame is allowed and sends all output from the write methods to standard output.
        m_textFrame=textFrame;
    }

    //----------------------------------------------------------------------
    // create the singleton
    //----------------------------------------------------------------------
    public static synchronized void createInstance(Object textFrame) throws Exception {
        // A second call is rejected instead of replacing the frame, so destroyInstance must run
        // before createInstance can run again.
        if ( s_sqlBuilder != null ) throw new IllegalStateException("SQLBuilder singleton already created.");
        s_sqlBuilder = new SQLBuilder(textFrame);
    }
    //----------------------------------------------------------------------
    // check if the singleton is created
    //----------------------------------------------------------------------
    public static synchronized boolean isCreated()
    {
        if(s_sqlBuilder!=null)
            return true;
        else
            return false;
    }
    //----------------------------------------------------------------------
    // destroy the singleton
    //----------------------------------------------------------------------
    public static synchronized void destroyInstance() {
        // destroy the created instance
        if (s_sqlBuilder == null) throw new IllegalStateException("SQLBuilder singleton not created.");
        // After this, every logging call and hasLogWindow throws IllegalStateException through
        // getInstance until createInstance runs again.
        s_sqlBuilder = null;
    }
    //----------------------------------------------------------------------
    // get access to singleton
    //----------------------------------------------------------------------
    private static SQLBuilder getInstance() {
        // Every static logging helper reaches the frame through here, so calling one before
        // createInstance throws instead of printing.
        if (s_sqlBuilder == null) throw new IllegalStateException("SQLBuilder singleton not created.");
        return s_sqlBuilder;
    }
    //----------------------------------------------------------------------
    // write a message to the protocol window
    //----------------------------------------------------------------------
    public static void writeProt(Exception ex)
    {
        // The whole stack trace text is written as one message with the color flag set to true.
        writeProt(getStackTraceAsString(ex),true);
    }
    //----------------------------------------------------------------------
    // write a message to the protocol window
    //----------------------------------------------------------------------
    public static void writeProtAsync(Exception ex)
    {
        // This does the same as writeProt(Exception) but hands the text to the viewer's
        // asynchronous println.
        writeProtAsync(getStackTraceAsString(ex),true);
    }
    //----------------------------------------------------------------------
    // write a message to the protocol window
    //----------------------------------------------------------------------
    public static void writeProt(String msg, boolean color)
    {
        // With a frame, the message appears only while the viewer is visible and is dropped
        // otherwise; without a frame it goes to standard output. The frame is cast to
        // ProtocolViewer, so a frame of any other type throws ClassCastException.
        if ( getInstance().m_textFrame != null )
        {
            if(((ProtocolViewer)getInstance().m_textFrame).isVisible())
            {
                ((ProtocolViewer)getInstance().m_textFrame).println(msg,color);
            }
        }
        else
        {
            // print to the console
            System.out.println(msg);
        }
    }

    /**
     * Reports whether a frame was passed to createInstance; like every accessor, it throws when
     * the singleton does not exist.
     */
    public static boolean hasLogWindow()
    {
        return (getInstance().m_textFrame != null);
    }
    //----------------------------------------------------------------------
    // write a message to the protocol window
    //----------------------------------------------------------------------
    public static void writeProtAsync(String msg, boolean color)
    {
        // Unlike writeProt, this skips the visibility check and always passes the message to
        // printlnasync; the mark and unmark methods send their progress lines this way.
        if ( getInstance().m_textFrame != null )
        {
            ((ProtocolViewer)getInstance().m_textFrame).printlnasync(msg,color);

        }
        else
        {
            // print to the console
            System.out.println(msg);
        }
    }

    /**
     * Does nothing unless the frame is a visible ProtocolViewer; in that case it empties the
     * viewer and prints the welcome text from Resources again.
     */
    public static void clearLog()
    {
        if(getInstance().m_textFrame instanceof ProtocolViewer)
            if ( getInstance().m_textFrame != null )
            {
                if(((ProtocolViewer)getInstance().m_textFrame).isVisible())
                {
                    ((ProtocolViewer)getInstance().m_textFrame).clear();
                    ((ProtocolViewer)getInstance().m_textFrame).println(Resources.getString("SyncManGUI.Welcome"),false);
                }
            }

    }

    //----------------------------------------------------------------------
    // mark  table for mindb replication
    //----------------------------------------------------------------------
    public static void markMinDBTableForRep(Connection dbTarget, String syncUser, String syncSchema, String tableOwner, String table, Vector repColumns,
                                            long unitID, boolean isMaster,String shadowTableName, String versionTableName, String auditTableName) throws SQLException
    {
        // create shadow table and TRIGGER STUFF
        internalMarkForForRep(dbTarget, syncSchema, tableOwner, table, repColumns, shadowTableName, versionTableName, auditTableName);

        // This runs only after the three tables exist. On a master database the insert builder
        // throws an SQLException whose error code is 0, the filter below rethrows it, and so only
        // the tables are created there.
        Statement stmt = dbTarget.createStatement();
        try
        {
        // create trigger

        writeProtAsync("Create MinDB Trigger",false);

        // insert

        try
        {
            // Each trigger gets its own try so that error -3008 on one trigger does not stop the
            // next; any other code is rethrown and leaves the later triggers uncreated.
            stmt.execute( buildCreateMinDBInsertTrigger(syncUser, syncSchema, tableOwner, table, shadowTableName, versionTableName, repColumns, unitID, isMaster));
        }
        catch(SQLException ex)
        {
            if( ex.getErrorCode() != -3008 )
                throw ex;
        }

        // update

        try
        {
            stmt.execute( buildCreateMinDBUpdateTrigger(syncUser, syncSchema, tableOwner, table, shadowTableName, versionTableName, repColumns, unitID, isMaster));
        }
        catch(SQLException ex)
        {
            if( ex.getErrorCode() != -3008 )
                throw ex;
        }
        // delete

        try
        {
            stmt.execute( buildCreateMinDBDeleteTrigger(syncUser, syncSchema, tableOwner, table, shadowTableName, versionTableName, repColumns, unitID, isMaster));
        }
        catch(SQLException ex)
        {
            if( ex.getErrorCode() != -3008 )
                throw ex;
        }

        }
        finally
        {
            stmt.close();
        }
    }
    //----------------------------------------------------------------------
    // mark table for maxdb replication
    //----------------------------------------------------------------------
    public static void markMaxDBTableForRep(Connection dbTarget, String syncUser, String syncSchema, String tableOwner, String table, Vector repColumns,
                                            long unitID, boolean isMaster,String shadowTableName, String versionTableName, String auditTableName) throws SQLException
    {
        // create shadow table and TRIGGER STUFF
        internalMarkForForRep(dbTarget, syncSchema, tableOwner, table, repColumns, shadowTableName, versionTableName, auditTableName);


        // The order matches markMinDBTableForRep, but procedural trigger bodies are created here.
        // Each create ignores only MAXDB_SQL_ERROR_DUPLICATE_NAME, so running this again on a
        // table that is already marked succeeds.
        Statement stmt = dbTarget.createStatement();
        try
        {
        // create trigger
        writeProtAsync("Lock table "+table,false);
        writeProtAsync("Create MaxDB Trigger",false);
        // insert

        try
        {
            // isMaster changes the generated bodies: a non-master returns at once for the sync
            // user, while a master lets the sync user through but skips version-table writes for
            // that user.
            stmt.execute( buildCreateMaxDBInsertTrigger(syncUser, syncSchema, tableOwner, table, shadowTableName, versionTableName, repColumns, unitID, isMaster));
        }
        catch(SQLException ex)
        {
            if( ex.getErrorCode() != MAXDB_SQL_ERROR_DUPLICATE_NAME )
                throw ex;
        }
        // update
        try
        {
            stmt.execute( buildCreateMaxDBUpdateTrigger(syncUser, syncSchema, tableOwner, table, shadowTableName, versionTableName, repColumns, unitID, isMaster));
        }
        catch(SQLException ex)
        {
            if( ex.getErrorCode() != MAXDB_SQL_ERROR_DUPLICATE_NAME )
                throw ex;
        }
        // delete
        try
        {
            stmt.execute( buildCreateMaxDBDeleteTrigger(syncUser, syncSchema, tableOwner, table, shadowTableName, versionTableName, repColumns, unitID, isMaster));
        }
        catch(SQLException ex)
        {
            if( ex.getErrorCode() != MAXDB_SQL_ERROR_DUPLICATE_NAME )
                throw ex;
        }
        }
        finally
        {
            stmt.close();
        }
    }
    //----------------------------------------------------------------------
    // mark table for replication
    //----------------------------------------------------------------------
    private static void internalMarkForForRep(Connection dbTarget, String syncSchema, String tableOwner, String table, Vector repColumns,
                                              String shadowTableName,String versionTableName, String auditTableName) throws SQLException
    {
        // Each create skips only its own duplicate-table error, so the others still run. The
        // shadow table comes first, and its builder throws for tables without key
        // columns before any statement runs.
        Statement stmt = dbTarget.createStatement();

        try
        {
            //
            // create shadow table, however protect against duplicate tables
            //
            writeProtAsync("Create shadow table  "+shadowTableName,false);
            executeCreateTable(stmt, buildCreateTable(syncSchema, tableOwner, table, shadowTableName, repColumns));

            //
            // create version table
            //
            writeProtAsync("Create version table "+versionTableName,false);
            // The version table repeats only the key columns, so its builder also throws when no
            // column has keyPos above zero.
            executeCreateTable(stmt, buildCreateVersionTable(syncSchema, tableOwner, table, versionTableName, repColumns));
            //
            // create audit table
            //
            writeProtAsync("Create conflict table "+auditTableName,false);
            // The audit builder has no key check of its own; by this point keys are known to
            // exist, because the two builders above would already have thrown.
            executeCreateTable(stmt, buildCreateAuditTable(syncSchema, auditTableName, repColumns));

        }
        finally
        {
            stmt.close();
        }
    }

    //----------------------------------------------------------------------
    // create one table, ignoring an existing table
    //----------------------------------------------------------------------
    private static void executeCreateTable(Statement stmt, String sql) throws SQLException
    {
        try
        {
            stmt.execute(sql);
        }
        catch(SQLException ex)
        {
            // Only the duplicate-table code is ignored; any other failure, including a rejected
            // generated statement, reaches the caller and stops the remaining creates.
            if( ex.getErrorCode() != MAXDB_SQL_ERROR_DUPLICATE_TABLE )
                throw ex;
        }
    }

    //----------------------------------------------------------------------
    // unmark table for maxdb replication
    //----------------------------------------------------------------------
    public static void unMarkMaxTableForRep(Connection dbTarget, String syncSchema, String sourceUser, String table, String shadowTableName,String versionTableName, String auditTableName) throws SQLException
    {
        // Tables and transaction-list rows are removed before the triggers, in a separate try, so
        // an ignored error in that phase does not prevent the trigger drops.
        internalUnMarkTableForRep(dbTarget,syncSchema,sourceUser,table,shadowTableName,versionTableName,auditTableName);

        // delete triggers
        try
        {
            Statement stmt = dbTarget.createStatement();
            try
            {
            // drop trigger
            writeProtAsync("Drop Trigger",false);
            // The three drops run in order inside one try; when one fails with -4019 or -4004, the
            // exception is ignored and the drops after it in this block do not run.
            stmt.execute( buildDropMaxDBInsertTrigger(sourceUser, table, shadowTableName));
            stmt.execute( buildDropMaxDBUpdateTrigger(sourceUser, table, shadowTableName));
            stmt.execute( buildDropMaxDBDeleteTrigger(sourceUser, table, shadowTableName));
            }
            finally
            {
                stmt.close();
            }
        }
        catch(SQLException ex)
        {
            // ignore the error "trigger do not exist"
            if( ex.getErrorCode() != -4019 && ex.getErrorCode() != -4004 )
                throw ex;
        }
    }
    //----------------------------------------------------------------------
    // unmark table for mindb replication
    //----------------------------------------------------------------------
    public static void unMarkMinTableForRep(Connection dbTarget, String syncSchema, String sourceUser, String table,String shadowTableName,String versionTableName, String auditTableName) throws SQLException
    {
        // The class-based triggers are dropped by event and table alone, so no shadow table name
        // is needed, and only -4019 is ignored here.
        internalUnMarkTableForRep(dbTarget,syncSchema,sourceUser,table,shadowTableName,versionTableName,auditTableName);

        // delete triggers
        try{
            Statement stmt = dbTarget.createStatement();
            try
            {
            // drop trigger
            writeProtAsync("Drop Trigger",false);
            stmt.execute( buildDropMinDBInsertTrigger(sourceUser, table));
            stmt.execute( buildDropMinDBUpdateTrigger(sourceUser, table));
            stmt.execute( buildDropMinDBDeleteTrigger(sourceUser, table));
            }
            finally
            {
                stmt.close();
            }
        }
        catch(SQLException ex)
        {
            // ignore the error "trigger do not exist"
            if( ex.getErrorCode() != -4019 )
                throw ex;
        }
    }
    //----------------------------------------------------------------------
    // drop the replication tables and the transaction list entries
    //----------------------------------------------------------------------
    private static void internalUnMarkTableForRep(Connection dbTarget, String syncSchema, String sourceUser, String table,String shadowTableName,String versionTableName, String auditTableName) throws SQLException
    {
        try
        {
            Statement stmt = dbTarget.createStatement();
            try
            {
            writeProtAsync("Drop shadow table "+shadowTableName,false);
            // All four steps share one Statement and one try, so an ignored -4004 from any step
            // ends the block before the steps after it run.
            stmt.execute( buildDropTable(syncSchema, shadowTableName));

            writeProtAsync("Drop version table "+versionTableName,false);
            stmt.execute( buildDropVersionTable(syncSchema, versionTableName));

            writeProtAsync("Drop Conflict table "+auditTableName,false);
            stmt.execute( buildDropAuditTable(syncSchema, auditTableName));

            writeProtAsync("Delete transactions "+"REPLICATION_TRANSACTION_LIST",false);
            // Deletes the list rows that buildTransListTrigger wrote for this owner and table,
            // whatever transaction wrote them.
            stmt.execute( buildDeleteTransactions(syncSchema, sourceUser, table ));
            }
            finally
            {
                stmt.close();
            }
        }
        catch(SQLException ex)
        {
            // ignore the error "table does not exist"
            if( ex.getErrorCode() != -4004 )
                throw ex;
        }
    }

    //----------------------------------------------------------------------
    // build an array of 8 bytes from a long id value
    //----------------------------------------------------------------------
    public static byte[] newByteArrayFromID(long id) {
        // The bytes are big-endian, most significant first. Example: id 258 gives 0,0,0,0,0,0,1,2,
        // because 258 = 1*256 + 2.
        byte[] bytes = new byte[8];

        bytes[0] = (byte) (id >>> 56);
        bytes[1] = (byte) (id >>> 48);
        bytes[2] = (byte) (id >>> 40);
        bytes[3] = (byte) (id >>> 32);
        bytes[4] = (byte) (id >>> 24);
        bytes[5] = (byte) (id >>> 16);
        bytes[6] = (byte) (id >>>  8);
        bytes[7] = (byte) (id >>>  0);

        return bytes;
    }

    //----------------------------------------------------------------------
    // transformes an array of 8 bytes to a long id
    //----------------------------------------------------------------------
    public static long getIDFromByteArray(byte[] bytes) {
        // Arrays shorter than eight bytes give -1, and any bytes after the eighth are ignored.
        if (bytes.length < 8) return -1;
        // This reverses newByteArrayFromID: byte 0 keeps its sign so negative ids come back
        // intact, and the other bytes are masked with 255 before shifting. Example:
        // 0,0,0,0,0,0,1,2 gives (1<<8)+2 = 258. Bytes 5 to 7 are shifted as ints, which fits
        // because no shift reaches 32 bits.
        return (((long)bytes[0] << 56) +
                ((long)(bytes[1] & 255) << 48) +
                ((long)(bytes[2] & 255) << 40) +
                ((long)(bytes[3] & 255) << 32) +
                ((long)(bytes[4] & 255) << 24) +
                ((bytes[5] & 255) << 16) +
                ((bytes[6] & 255) << 8) +
                ((bytes[7] & 255) << 0));
    }

    /**
     * Builds the shadow table DDL. Each replicated column is copied under an underscore-prefixed
     * name, followed by REP_TRANSID, REP_COUNTER, REP_TYPE, REP_CHANGE and four version columns.
     * The key is transaction, counter and type, not the source key, so one source row can have
     * many change rows.
     */
    private static String buildCreateTable(String syncSchema,String owner,String table, String shadowTableName, Vector repColumns)  throws SQLException
    {
        String keys = "";
        String temp="create table \"" + syncSchema + "\".\""+ shadowTableName +"\"(" + LINE_SEP;


        // An empty column list is rejected before any column is read; a list without key columns
        // is rejected after the loop.
        if(repColumns.size()<1)
            throw new SQLException("Table "+owner+"."+table+" has no replication columns");

        // i is declared outside the loop because its final value, the column count, sets the width
        // of REP_CHANGE below.
        int i=0;

        for(i=0;i<repColumns.size();i++)
        {
            ColumnDesc col=(ColumnDesc)repColumns.get(i);
            String colName = col.columnName();
            String colTypeName = col.typeName();

            // The underscore names are also what the triggers' key clauses compare against, so the
            // prefix must stay the same across all builders.
            temp = temp + '\"'+'_' + colName + '\"' + ' ';

            // Types that need a length get it from precision(): CHAR and VARCHAR as (precision),
            // FLOAT as (precision) and FIXED as (precision,scale); any other type name is copied
            // unchanged.
            if(colTypeName.startsWith("CHAR") || colTypeName.startsWith("VARCHAR"))
            {
                // A type name with empty parentheses gets the precision put inside them, and the
                // rest of the name is kept. Example: VARCHAR() BYTE with precision 30 becomes
                // VARCHAR (30) followed by BYTE.
                int parenthesis=colTypeName.indexOf("()");
                // VARCHAR() type
                if(parenthesis>0)
                {
                    // build the right type
                    temp = temp + (colTypeName.substring(0,parenthesis)) + ' ';
                    temp = temp + "("+col.precision() + ") ";
                    temp = temp + colTypeName.substring(parenthesis+2,colTypeName.length()) + ' ';
                }
                else  // old varchar type
                    temp = temp + colTypeName + " ("+col.precision() + ") ";
            }
            // special code for floating point type
            else if (colTypeName.startsWith("FLOAT"))
            {
                // float (4), float(8)
                temp = temp + colTypeName +" ("+col.precision() + ") ";
            }
            else if(colTypeName.startsWith("FIXED"))
            {
                // fixed (1,2)
                temp = temp + colTypeName +" ("+col.precision() + ","+ col.scale()+") ";
            }
            else
            {

                temp = temp + colTypeName +" ";
            }

            // the next columns comes
            temp = temp + ", " + LINE_SEP;
            // A keyPos above zero marks a key column, and at least one key column is required.
            if(col.keyPos()>0)
                keys = keys + '\"'+'_' + colName + '\"' + ',';
        }

        // check if there are keys defined !
        if(keys.length()<1)
            throw new SQLException("Table "+owner+"."+table+" has no primary keys");

        // Removes the trailing comma of the last key name.
        keys=keys.substring(0,keys.length()-1); // strip last ,

        // build the replication columns
        temp = temp + "REP_TRANSID char (6) byte, "+LINE_SEP;
        temp = temp + "REP_COUNTER fixed (20,0) not null, "+LINE_SEP;
        // REP_COUNTER receives a REPLICATION_ID sequence value, and REP_TYPE receives the event
        // code written by the triggers: 0 insert, 1 update, 2 delete, 3 before image.
        temp = temp + "REP_TYPE int, "+LINE_SEP;
        // REP_CHANGE holds one byte per column, which the update trigger sets to 01 or FF. Its
        // width is at least 20: three columns give char(20) and 25 columns give char(25).
        temp = temp + "REP_CHANGE char("+Math.max(i,20)+") byte, " + LINE_SEP; // define at least 20 bytes



        // add version columns
        // row creator id
        temp = temp + "ROW_CREATOR fixed (20)"+ " ," + LINE_SEP;
        // row version number
        temp = temp + "ROW_VERSION fixed (20)"+ " ," + LINE_SEP;
        // id of last updater
        temp = temp + "UPDATER_ID fixed (20)"+ " ," + LINE_SEP;
        // column group version number
        temp = temp + "COL_GROUP_VERSION fixed (20)"+ " ," + LINE_SEP;

        // define primary key for shadow table
        temp = temp + "primary key (REP_TRANSID,REP_COUNTER,REP_TYPE)" +LINE_SEP;

        temp=temp+ ')';

        return(temp);

    }
    //----------------------------------------------------------------------
    // create unique destination name from dest-id for sync servers
    //----------------------------------------------------------------------

    public static String makeQueueDestName(long destId)
    {
        // Both names end in the decimal id, so destId 7 gives SYNC_QUEUE_DEST_7 here and
        // SYNC_TOPIC_DEST_7 in makeTopicDestName; the same id never gives the same name for a
        // queue and a topic.
        return "SYNC_QUEUE_DEST_"+String.valueOf(destId);

    }

    public static String makeTopicDestName(long destId)
    {
        return "SYNC_TOPIC_DEST_"+String.valueOf(destId);

    }

    /**
     * Builds the version table: only the key columns, with the same type mapping as the shadow
     * table, then ROW_CREATOR, ROW_VERSION, LAST_UPDATER and COL_GROUP_VERSION. It is keyed on the
     * underscore key names, giving one row per source row, and the triggers read and update it by
     * that key.
     */
    private static String buildCreateVersionTable(String syncSchema,String owner,String table, String versionTableName, Vector repColumns)  throws SQLException
    {

        String keys = "";
        String keyCols="";
        String temp="create table \"" + syncSchema + "\".\""+versionTableName+"\" (" + LINE_SEP;

        for(int i=0;i<repColumns.size();i++)
        {
            ColumnDesc col=(ColumnDesc)repColumns.get(i);
            String colTypeName = col.typeName();

            if(col.keyPos()>0)
            {
                keys = keys + '\"' + '_'+ col.columnName() + '\"' + ',';
                // keys collects the names for the primary key clause, while keyCols collects each
                // key column together with its type for the column list.
                keyCols= keyCols + '\"' + '_'+ col.columnName() + '\"'+' ';

                if(colTypeName.startsWith("CHAR") || colTypeName.startsWith("VARCHAR"))
                {

                    int parenthesis=colTypeName.indexOf("()");
                    // VARCHAR() type
                    if(parenthesis>0)
                    {
                        // build the right type
                        keyCols= keyCols+(colTypeName.substring(0,parenthesis)) +' ';
                        keyCols= keyCols+ "(" +col.precision() + ") ";
                        keyCols= keyCols+(colTypeName.substring(parenthesis+2,colTypeName.length()))+' ';
                    }
                    else  // old varchar type
                        keyCols= keyCols+colTypeName + " (" +col.precision() + ") ";
                }                // special code for floating point type
                else if (colTypeName.startsWith("FLOAT"))
                {
                    // float (4), float(8)
                    keyCols= keyCols+colTypeName +" ("+col.precision() + ") ";
                }
                else if(colTypeName.startsWith("FIXED"))
                {
                    // fixed (1,2)
                    keyCols= keyCols+colTypeName +" ("+col.precision() + ","+ col.scale()+") ";
                }
                else
                {

                    keyCols= keyCols+colTypeName +" ";
                }

                // the next columns comes
                keyCols= keyCols+", "+ LINE_SEP;
            }
        }

        // check if there are keys defined !
        if(keys.length()<1)
            throw new SQLException("Table "+owner+"."+table+" has no primary keys");

        // Removes the trailing comma so the primary key clause is valid.
        keys=keys.substring(0,keys.length()-1); // strip last char

        // build the key columns
        temp = temp + keyCols;

        // add version columns
        // row creator id
        temp = temp + "ROW_CREATOR fixed (20)"+ " ," + LINE_SEP;
        // row version number
        temp = temp + "ROW_VERSION fixed (20)"+ " ," + LINE_SEP;
        // id of last updater
        temp = temp + "LAST_UPDATER fixed (20)"+ " ," + LINE_SEP;
        // column group version number
        temp = temp + "COL_GROUP_VERSION fixed (20)"+ " ," + LINE_SEP;

        // define primary key for version table
        temp = temp + "primary key ("+keys+")" +LINE_SEP;

        temp=temp+ ')';

        return(temp);

    }
    /**
     * Builds the conflict table: key columns with their types, then LAST_UPDATER, AUDIT_TIME,
     * CONFLICT_TYPE, ROW_CREATOR, ROW_VERSION and REP_TYPE. It has no primary key, so one source
     * row may appear many times.
     */
    private static String buildCreateAuditTable(String syncSchema, String auditTableName, Vector repColumns)  throws SQLException
    {
        String keyCols="";

        String temp="create table \"" + syncSchema + "\".\""+auditTableName+"\" (" + LINE_SEP;

        for(int i=0;i<repColumns.size();i++)
        {
            ColumnDesc col=(ColumnDesc)repColumns.get(i);
            String colTypeName = col.typeName();

            if(col.keyPos()>0)
            {
                keyCols= keyCols + '\"' + '_'+ col.columnName() + '\"' + ' ';

                if(colTypeName.startsWith("CHAR") || colTypeName.startsWith("VARCHAR"))
                {

                    int parenthesis=colTypeName.indexOf("()");
                    // VARCHAR() type
                    if(parenthesis>0)
                    {
                        // build the right type
                        keyCols= keyCols+(colTypeName.substring(0,parenthesis)) +' ';
                        keyCols= keyCols+ "(" +col.precision() + ") ";
                        keyCols= keyCols+(colTypeName.substring(parenthesis+2,colTypeName.length()))+' ';
                    }
                    else  // old varchar type
                        keyCols= keyCols+colTypeName + " (" +col.precision() + ") ";
                }
                // special code for floating point type
                else if (colTypeName.startsWith("FLOAT"))
                {
                    // float (4), float(8)
                    keyCols= keyCols+colTypeName +" ("+col.precision() + ") ";
                }
                else if(colTypeName.startsWith("FIXED"))
                {
                    // fixed (1,2)
                    keyCols= keyCols+colTypeName +" ("+col.precision() + ","+ col.scale()+") ";
                }
                else
                {

                    keyCols= keyCols+colTypeName +" ";
                }

                // the next columns comes
                keyCols= keyCols+", "+ LINE_SEP;
            }
        }


        // build the key columns
        temp = temp + keyCols;

        // add version columns
        // last updater
        temp = temp + "LAST_UPDATER fixed (20)"+ " ," + LINE_SEP;

        // auditime
        temp = temp + "AUDIT_TIME timestamp ," + LINE_SEP;

        // conflict type
        temp = temp + "CONFLICT_TYPE int ," + LINE_SEP;


        // row creator id
        temp = temp + "ROW_CREATOR fixed (20)"+ " ," + LINE_SEP;
        // row version number
        temp = temp + "ROW_VERSION fixed (20)"+ " ," + LINE_SEP;


        // repl type
        temp = temp + "REP_TYPE int" + LINE_SEP;

        temp=temp+ ')';

        return(temp);

    }


    /**
     * Builds the after-insert trigger. It declares TRANS and the version variables, stores the
     * current transaction, fills the version variables and inserts all new values into the shadow
     * table with REP_TYPE 0. It then inserts the key and version numbers into the version table
     * and records the table in the transaction list. Each insert has its own catch, which stops
     * the statement on any nonzero return code.
     */
    private static String buildCreateMaxDBInsertTrigger(String syncUser,String syncSchema,String owner,String table,String shadowTableName,String versionTableName,Vector repColumns,long unitID,boolean bMaster)
    {
        String createTrigger="";
        String versionTable="";

        createTrigger = "create trigger " + '\"'+ REP_INSERT_TRIGGER_PREFIX + shadowTableName + '\"'+ " for " + '\"'+ owner +"\".\"" + table + '\"'+ " after insert execute"+ LINE_SEP;
        createTrigger = createTrigger + "(" + LINE_SEP;
        createTrigger = createTrigger + "var" + LINE_SEP;
        createTrigger =createTrigger + "TRANS"+" char(6) byte;"  +LINE_SEP;
        createTrigger = createTrigger + versionVariables();
        createTrigger =createTrigger + "try"+ LINE_SEP;
        // if it is repuser, exit trigger immedeatly
        createTrigger = createTrigger +checkForRepUser(bMaster, syncUser);
        createTrigger = createTrigger +"set "+"TRANS"+" = transaction;"+ LINE_SEP;

        // create an insert into version table
        if(bMaster)
            versionTable="if user != \'"+syncUser+"\' then"+LINE_SEP;

        versionTable=versionTable + "\t"+"insert into" +" \"" + syncSchema + "\".\"" + versionTableName + '\"'+LINE_SEP;
        versionTable=versionTable + "\t"+"values ("; // leave buffer

        String keyClause = " where "; // build col1=:col1 and col2=:col2

        String triggerColumns="";
        String colName=null;

        // updater id: 0 on the master database
        String IDs = (bMaster) ? String.valueOf(0L) : ":UPDATER_ID";

        // This becomes true when any non-key column reports versioned(), and it makes
        // initVersionValuesForInsert start the column group version at 0 instead of -1.
        boolean bOneVersionCol = false;

        ColumnDesc col=null;

        for(int i=0;i<repColumns.size();i++)
        {
            col = (ColumnDesc)repColumns.get(i);
            colName = col.columnName();

            // build the column names
            triggerColumns=triggerColumns + ":\""+ colName + "\"," +LINE_SEP+"\t";

            // build the insert for versioning
            if(col.keyPos()>0)
            {
                // Key columns go into both value lists. The shadow list takes every column in
                // repColumns order, so it must match the column order buildCreateTable produced
                // from the same vector.
                versionTable=versionTable+ ":\""+ colName + "\"," +LINE_SEP+"\t";
                // build key clause
                keyClause = keyClause + '\"'+ '_'+colName + '\"' + " = " + ':' + '\"'+ colName + '\"' + " and " +LINE_SEP+"\t";
            }
            else if(!bOneVersionCol)
            {
                bOneVersionCol = (col.versioned());
            }
        }

        // remove last "and "
        keyClause = keyClause.substring(0,keyClause.length()-8);


        // The version variables are assigned here, before the inserts below read them.
        createTrigger = createTrigger +initVersionValuesForInsert(syncUser, syncSchema, unitID, bMaster, bOneVersionCol);


        // 1. insert into every column into the shadow table


        createTrigger = createTrigger+"    insert into "+ '\"'+ syncSchema  +"\".\""+shadowTableName+'\"'+LINE_SEP;
        // The value list follows the shadow table layout: the source columns, then TRANS, the next
        // REPLICATION_ID value as counter, 0 as REP_TYPE, a NULL change mask and the four version
        // variables.
        createTrigger = createTrigger+"\t"+"values ("+triggerColumns;

        // 2. insert into every key column into the version table
        versionTable = versionTable+IDs+",:"+"ROW_VERSION"+LINE_SEP+"\t";

        // The order matches the version table: creator, version, last updater, column group
        // version. Creator and updater both take IDs, which is 0 on a master and the UPDATER_ID
        // variable (set to unitID) elsewhere.
        versionTable = versionTable+ ","+IDs+",:"+"COL_GROUP_VERSION"+")"+";"+LINE_SEP+"\t";


        // transaction
        createTrigger = createTrigger+':'+"TRANS"+","+LINE_SEP+"\t";
        // rep sequence
        createTrigger = createTrigger+'\"'+ syncSchema + "\".\""+"REPLICATION_ID"+"\".NextVal"+","+LINE_SEP+"\t";
        // type
        createTrigger = createTrigger+0+","+LINE_SEP+"\t";
        // bitmask
        createTrigger = createTrigger+"NULL";

        //replication-master version columns
        createTrigger = createTrigger+versionColumnsToInsert();


        createTrigger = createTrigger+");" + LINE_SEP;
        // Any nonzero return code aborts the triggering statement through stop, passing on the
        // original code and message.
        createTrigger = createTrigger+"  catch"+ LINE_SEP;
        createTrigger = createTrigger+"  if $rc <> 0"+ LINE_SEP;
        createTrigger = createTrigger+"    Then stop ($rc,'Insert Trigger Error:'"+"& $ERRMSG);"+ LINE_SEP;

        // The version insert runs in its own try after the shadow insert, so each insert reports
        // its failure under its own catch.
        createTrigger = createTrigger+"try"+LINE_SEP+versionTable+LINE_SEP+"  catch"+ LINE_SEP;
        createTrigger = createTrigger+"  if $rc <> 0"+ LINE_SEP;
        createTrigger = createTrigger+"    Then stop ($rc,'Insert Trigger Error:'"+"& $ERRMSG);"+ LINE_SEP;

        // Every procedural body ends with this fragment, which reads TRANS, so TRANS must be
        // declared and set in each body.
        createTrigger = createTrigger+ buildTransListTrigger(syncSchema, owner, table);

        createTrigger=createTrigger+ ") internal"+ LINE_SEP;

        return (createTrigger);
    }

    /**
     * Builds the after-update trigger. It rejects updates to key columns, builds one change byte
     * per column and reads the row's version data. It then raises or marks the column group
     * version in the version table and writes an update row (REP_TYPE 1). On non-masters with an
     * unversioned non-key column it also writes a before-image row (REP_TYPE 3), then copies
     * changed LOB values and records the transaction.
     */
    private static String buildCreateMaxDBUpdateTrigger(String syncUser,
            String syncSchema,
            String owner,
            String table,
            String shadowTableName,
            String versionTableName,
            Vector repColumns,
            long unitID,
            boolean bMaster)
    {

        String colOldNames="";
        String colNames="";
        String updateFlag="\t"+LINE_SEP;
        String keyUpdate="if ";
        String keyClause = " where ";

        String updateLongs="";

        // The first loop only classifies non-key columns; these flags decide which variables,
        // branches and LOB updates the generated body contains.
        boolean oneBlob=false;
        boolean bOneBeforeImageCol = false;
        boolean bOneVersionCol = false;
        boolean bOneNoVersionCol = false;

        int i=0;

        ColumnDesc col=null;
        String colName=null;
        // special handling for master database

        String IDs = (bMaster) ? String.valueOf(0L) : String.valueOf(unitID);

        // determine first which kinds of non key columns exist

        for(i=0;i<repColumns.size();i++)
        {
            col = (ColumnDesc)repColumns.get(i);
            if(col.keyPos()<1)
            {
                if(!bOneVersionCol)
                    bOneVersionCol = (col.versioned());

                if(!bOneNoVersionCol)
                    bOneNoVersionCol = !(col.versioned());

                if(!oneBlob) // search for at least one blob
                    oneBlob=col.isLOB();
            }
        }


        for(i=0;i<repColumns.size();i++)
        {
            col = (ColumnDesc)repColumns.get(i);
            colName = col.columnName();

            // Each column gets a new-image value: key columns always take the new value, LOB
            // columns take NULL and are filled later through updateLongs, and other columns use
            // decode on their byte of :change, so only columns marked x'01' carry a value.
            // Example: the third column reads substr(:change,3,1).
            if(col.keyPos()>0)
            {
                // Collects one isupdatedcolumn test per key column. The key clause matches the
                // version row by the old key values, which equal the new ones because key updates
                // are stopped.
                keyUpdate= keyUpdate + "isupdatedcolumn(" + '\"'+ colName + '\"' + ") or "+LINE_SEP;
                keyClause= keyClause+ '\"'+ '_'+colName + '\"' + " = " + ':' + "Old."+'\"'+colName+ '\"' + " and "+LINE_SEP+"\t";
            }

            // new image column
            if(col.keyPos()>0)
                colNames= colNames+":New.\""+ colName + "\"," +LINE_SEP+"\t";
            else
                // check for lob, than we do not replicate it
                if(col.isLOB())
                    // no value
                    colNames= colNames+"NULL,"+ LINE_SEP+"\t";
                else
                    colNames= colNames+"decode(substr(:change," + (i+1) + ",1),x'01',:New.\""+ colName + "\"),"+ LINE_SEP+"\t";

            // values for before image
            if(!bMaster)
            {
                // Before-image values are collected only on non-masters: unversioned columns take
                // their old value and versioned ones take null. A key column adds its old value
                // but does not set bOneBeforeImageCol, so keys alone never produce a before-image
                // row.
                if(!col.versioned())
                {
                    colOldNames= colOldNames+":Old.\""+ colName + "\"," +LINE_SEP+"\t";
                    if(!bOneBeforeImageCol && col.keyPos()<1)
                        bOneBeforeImageCol = true;
                }
                // null values for versioned before image columns
                else
                    colOldNames= colOldNames+"null,"+LINE_SEP+"\t";
            }

            // bitmask

            if(col.keyPos()<1)
            {
                // This appends one byte to change per column, in repColumns order, so byte i+1
                // belongs to column i: x'01' for an updated non-key column, x'FF' otherwise, and
                // always x'FF' for keys. Example: columns (key, a, b) with only b updated give FF
                // FF 01.
                updateFlag=updateFlag+"if isupdatedcolumn("+'\"'+colName+'\"'+")"+" then"+LINE_SEP+"\t";
                updateFlag=updateFlag+"begin"+LINE_SEP+"\t";
                // versionColChanged is declared and tested only when both versioned and
                // unversioned non-key columns exist, so it is set only in that mixed case.
                if(col.versioned() && bOneVersionCol && bOneNoVersionCol)
                    updateFlag=updateFlag+"set "+"versionColChanged" + " = 1;"+LINE_SEP+"\t"; // mark as update 1 row version col
                updateFlag=updateFlag+"set change = change || x'01';"+LINE_SEP+"\t";
                updateFlag=updateFlag+"end"+LINE_SEP+"\t";
                updateFlag=updateFlag+"else"+LINE_SEP+"\t";
                updateFlag=updateFlag+"begin"+LINE_SEP+"\t";
                updateFlag=updateFlag+"set change = change || x'FF';"+LINE_SEP+"\t";
                updateFlag=updateFlag+"end;"+LINE_SEP;
            }
            else
                updateFlag=updateFlag+"set change = change || x'FF';"+LINE_SEP;

        }
        // build the version table update statement
        String updateVersionTable="";
        // updateVersionTable writes a new column group version and the updater, while
        // updateUpdaterID writes only the updater. On a master each is preceded by a user test, so
        // the sync user's updates leave the version table unchanged.
        if(bMaster)
            updateVersionTable="if user != \'"+syncUser+"\' then"+LINE_SEP;

        updateVersionTable=updateVersionTable+"\t" + "update \"" +syncSchema+"\"."+"\""+versionTableName+ "\""+ " set " + "COL_GROUP_VERSION" + "=:"+"new_col_version"+","+"LAST_UPDATER" + "="+IDs + LINE_SEP+"\t";

        String updateUpdaterID="";
        if(bMaster)
            updateUpdaterID="if user != \'"+syncUser+"\' then"+LINE_SEP;
        // Update Updater ID
        updateUpdaterID=updateUpdaterID+"update \"" +syncSchema+"\"."+"\""+versionTableName+ "\""+ " set " + "LAST_UPDATER" + "="+ IDs+
                        LINE_SEP+"\t";

        // remove "and " at the end of the key clause
        keyClause = keyClause.substring(0,keyClause.length()-8);


        // handle long values (blob/clob)
        if(oneBlob)
        {
            // LOB columns are NULL in the shadow insert and are written afterwards by updating
            // that same shadow row, found by TRANS, REP_SEQ_VAL and REP_TYPE 1. This happens only
            // when the column's change byte is x'01', and return code 100 is not treated as an
            // error here.
            for(i=0;i<repColumns.size();i++)
            {
                col = (ColumnDesc)repColumns.get(i);
                colName = col.columnName();

                if(col.keyPos()<1)
                    if(col.isLOB())
                    {


                        updateLongs=updateLongs+"if (substr(change,"+(i+1)+",1) = x'01') then"+LINE_SEP+"begin"+LINE_SEP;
                        updateLongs=updateLongs+"try"+LINE_SEP;
                        updateLongs=updateLongs+"\tupdate " + '\"'+ syncSchema  +"\"."+"\"" + shadowTableName+'\"' +
                                    " set " + '\"'+ '_'+colName + '\"' + " = " + ':' + "New."+'\"'+colName+ '\"'+LINE_SEP+"\t"+
                                    " where " + "REP_TRANSID"+"=" + ':'+"TRANS" + LINE_SEP+"\t"+
                                    " and "+"REP_COUNTER"+"="+ ':'+"REP_SEQ_VAL"+LINE_SEP+"\t"+
                                    " and "+"REP_TYPE"+"="+1+";"+LINE_SEP+"\t";
                        updateLongs=updateLongs+"catch"+LINE_SEP+"  if $rc <> 100"+ LINE_SEP;
                        // The message shows the zero-based index i, while the substr position
                        // above is i+1.
                        updateLongs = updateLongs+"    Then stop ($rc,'Update Trigger Set Long Column("+i+") Error:'"+"& $ERRMSG);"+ LINE_SEP;
                        updateLongs=updateLongs+"end;"+LINE_SEP;

                    }
            }
        }

        String createTrigger="";
        createTrigger = "create trigger "+ '\"'+ REP_UPDATE_TRIGGER_PREFIX + shadowTableName + '\"' + " for "  + '\"' + owner + "\".\"" + table + '\"' + " after update execute"+LINE_SEP;
        createTrigger = createTrigger + "(" + LINE_SEP;
        createTrigger = createTrigger + "var"+LINE_SEP;

        if(bOneVersionCol && bOneNoVersionCol)
            createTrigger = createTrigger + "versionColChanged" + " fixed(1,0);"+LINE_SEP;
        // special variables
        createTrigger = createTrigger + "TRANS"+" char(6) byte;"  +LINE_SEP+"new_col_version"+" fixed(20,0);"+LINE_SEP;

        createTrigger = createTrigger + versionVariables();

        createTrigger = createTrigger + "REP_SEQ_VAL" + " FIXED(20,0);"+ LINE_SEP;
        // After the loops i equals repColumns.size(), so change has exactly one byte per column;
        // five columns give change char(5) byte. Unlike REP_CHANGE, there is no minimum of 20.
        createTrigger = createTrigger + "change char("+i+") byte;"+LINE_SEP;
        createTrigger = createTrigger + "try"+LINE_SEP;

        createTrigger = createTrigger+checkForRepUser(bMaster,syncUser);
        // change starts empty and grows by one byte per column in the updateFlag block, which runs
        // after this.
        createTrigger = createTrigger + "  set change = x'';" + LINE_SEP;
        // REP_SEQ_VAL is taken once and reused for the update row, the before-image row and the
        // LOB updates, which find the update row by this value.
        createTrigger = createTrigger + "  set " + "REP_SEQ_VAL" + " = " + '\"'+ syncSchema + '\"'+ '.' + '\"'+"REPLICATION_ID" + '\"'+".NextVal;" + LINE_SEP;
        createTrigger = createTrigger + "  set "+"TRANS"+" = transaction;"+LINE_SEP;
        if(bOneVersionCol && bOneNoVersionCol)
            createTrigger = createTrigger + "  "+"versionColChanged"+" = 0;"+LINE_SEP+LINE_SEP; // reset marker


        // temp collects the body that follows the key check, in this order: change bytes, version
        // defaults, version fetch, version table update, shadow insert.
        String temp = updateFlag;


        // The defaults are set first, and the fetch overwrites ROW_CREATOR, ROW_VERSION and
        // COL_GROUP_VERSION only when a version row exists for the key; otherwise they stay at the
        // values set here.
        temp = temp + initVersionValuesForDeleteOrUpdate(syncUser, unitID, bMaster);

        temp = temp + getLastUpdateVersion(syncSchema, versionTableName, keyClause);


        // The version block is generated whenever the table has a non-key column; a table whose
        // columns are all keys skips it.
        if(bOneVersionCol || bOneNoVersionCol)
            temp=temp+"\r\ntry\r\n";

        if(bOneVersionCol && bOneNoVersionCol)
            temp=temp+"if "+"versionColChanged" +" = 1 then \r\nbegin \r\n";

        // For a versioned change, the fetched column group version plus one is written back with
        // the updater id. Example: a fetched COL_GROUP_VERSION of 4 becomes 5 in the version table
        // and in the shadow row.
        if(bOneVersionCol)
        {

            // increment the column group version
            temp = temp+"set "+"new_col_version"+" = "+"COL_GROUP_VERSION"+"+1;"+LINE_SEP;
            temp = temp+updateVersionTable+keyClause+";"+LINE_SEP;

        }

        if(bOneVersionCol && bOneNoVersionCol)
            temp=temp+"end"+LINE_SEP+"else"+LINE_SEP+"begin"+LINE_SEP;

        // For an unversioned-only change, new_col_version is -1 and only LAST_UPDATER is written.
        // In the mixed case versionColChanged chooses between this branch and the one above.
        if(bOneNoVersionCol)
        {
            temp = temp+"set "+"new_col_version"+" = -1;"+LINE_SEP;
            temp = temp+updateUpdaterID+keyClause+";"+LINE_SEP;
        }

        if(bOneVersionCol && bOneNoVersionCol)
            temp=temp+"end;"+LINE_SEP;

        if(bOneVersionCol || bOneNoVersionCol)
        {
            temp=temp+"catch"+LINE_SEP+"  if $rc <> "+ 100+ LINE_SEP; // ignore if there is no entry in the version table
            temp=temp+"    Then stop ($rc,'Update Trigger Error:'"+"& $ERRMSG);"+ LINE_SEP+LINE_SEP;
        }

        // insert statement for normal update
        temp = temp + "insert into \"" + syncSchema +"\".\"" + shadowTableName+"\"";
        temp = temp +LINE_SEP+"\t"+"values ("; // leave buffer
        temp = temp + colNames;

        // Cuts the separator after the last test: " or " plus CRLF is six characters, and cutting
        // five leaves one space before then. Example for keys A and B: if isupdatedcolumn("A") or
        // CRLF isupdatedcolumn("B")  then stop.
        keyUpdate = keyUpdate.substring(0,keyUpdate.length()-5);
        // The stop code -7083 equals MAXDB_SQL_ERROR_REPLICATION_TABLE_NOT_ALLOWED, so a caller
        // can compare the error from a key update with that constant.
        keyUpdate = keyUpdate + " then stop (-7083,'Replicated table not allowed: Primary Key Update');"+LINE_SEP;

        // reject primary key updates
        createTrigger=createTrigger+keyUpdate+temp;


        // if only master, do not transfer before image
        String beforeImage = "";
        if(!bMaster)
        {
            // if we have before image columns, we have to send the before image
            if(bOneBeforeImageCol)
            {
                // INSERT NEW BEFORE IMAGE TYPE 3
                // we look at the values before update
                beforeImage = beforeImage + LINE_SEP + "  insert into \"" + syncSchema +"\".\"" + shadowTableName+"\"";
                beforeImage = beforeImage +LINE_SEP+"\t"+"values ("; // leave buffer
                beforeImage = beforeImage + colOldNames;
            }
        }

        // Closes the update row's value list with TRANS, REP_SEQ_VAL, REP_TYPE 1, the change bytes
        // and the version variables, using new_col_version as column group version, in shadow
        // table column order.
        createTrigger=createTrigger +":"+"TRANS"+","+LINE_SEP+"\t"+":"+"REP_SEQ_VAL"+","+LINE_SEP+"\t"+1+","+LINE_SEP+"\t"+":change,"+LINE_SEP+"\t"+":"+"ROW_CREATOR"+","+LINE_SEP+"\t"+":"+"ROW_VERSION"+","+LINE_SEP+"\t"+":"+"UPDATER_ID"+","+LINE_SEP+"\t"+":"+"new_col_version"+");"+LINE_SEP;

        if(!bMaster && bOneBeforeImageCol)
        {
            createTrigger=createTrigger+beforeImage;

            // The before-image row shares REP_SEQ_VAL with the update row but has REP_TYPE 3, so
            // both fit the shadow key. Its change mask and first three version values are NULL,
            // and it keeps the fetched COL_GROUP_VERSION.
            createTrigger = createTrigger +":"+"TRANS"+","+LINE_SEP+
                            "\t"+':'+"REP_SEQ_VAL"+","+LINE_SEP+
                            "\t"+3+","+LINE_SEP+
                            "\t"+"NULL"+","+LINE_SEP+ // changebits
                            "\t"+"NULL"+","+LINE_SEP+ // creator, version, updater
                            "\t"+"NULL"+","+LINE_SEP+
                            "\t"+"NULL"+","+LINE_SEP+
                            "\t"+':'+"COL_GROUP_VERSION"+");"+LINE_SEP;
        }

        // catch errors of the shadow table inserts
        createTrigger=createTrigger+"  catch"+LINE_SEP+"  if $rc <> 0"+ LINE_SEP;
        createTrigger = createTrigger+"    Then stop ($rc,'Update Trigger (Insert Shadow Values) Error:'"+"& $ERRMSG);"+ LINE_SEP+LINE_SEP;

        // update blobs - do like setting of long columns
        createTrigger=createTrigger+updateLongs;

        createTrigger=createTrigger+ buildTransListTrigger(syncSchema, owner, table);

        createTrigger=createTrigger+ ") internal"+LINE_SEP;

        return (createTrigger);
    }

    /**
     * Builds the after-delete trigger. It fetches the deleted row's creator and version and
     * inserts a shadow row with REP_TYPE 2, holding the key values and null for every other
     * column. It then deletes the matching version row and records the transaction.
     */
    private static String buildCreateMaxDBDeleteTrigger(String syncUser,String syncSchema,String owner,String table,String shadowTableName,String versionTableName,Vector repColumns,long unitID,boolean bMaster)
    {

        String createTrigger="";
        createTrigger = "create trigger " + '\"' + REP_DELETE_TRIGGER_PREFIX + shadowTableName + '\"' + " for "  + '\"' + owner + "\".\"" + table + '\"' + " after delete execute"+LINE_SEP;
        createTrigger = createTrigger + "(" + LINE_SEP;
        createTrigger = createTrigger + "var" + LINE_SEP;
        createTrigger = createTrigger + "TRANS"+" char(6) byte;"  +LINE_SEP;

        createTrigger = createTrigger + versionVariables();

        createTrigger =createTrigger + "try"+LINE_SEP;

        createTrigger =createTrigger +checkForRepUser(bMaster,syncUser);

        createTrigger =  createTrigger +"\tset "+"TRANS"+" = transaction;"+LINE_SEP;

        String versionTable = "\t"+"delete "+'\"'+syncSchema+"\"."+"\""+versionTableName+'\"';
        String keyClause = " where ";  // build col1=:col1 and col2=:col2
        String triggerColumns = "";

        for(int i=0;i<repColumns.size();i++)
        {
            ColumnDesc col=(ColumnDesc)repColumns.get(i);
            String colName = col.columnName();
            // Non-key positions get null, so the shadow insert still has one value per source
            // column in buildCreateTable order.
            if(col.keyPos()>0)
            {
                // build the column names
                triggerColumns=triggerColumns + ":\""+ colName + "\"," +LINE_SEP+"\t";
                keyClause = keyClause + '\"'+ '_'+colName + '\"' + " = " + ':' + "Old."+'\"'+colName+ '\"' + " and " +LINE_SEP+"\t";
            }
            else
                triggerColumns=triggerColumns + "null," +LINE_SEP+"\t";
        }

        // Cuts the last " and " plus CRLF and tab, eight characters, so the clause ends after the
        // last comparison. Example with key K: where "_K" = :Old."K".
        keyClause = keyClause.substring(0,keyClause.length()-8);
        versionTable=versionTable +keyClause;
        versionTable=versionTable + ";";

        // ROW_VERSION starts at -1 and is replaced by getLastDeleteVersion when a version row
        // exists.
        createTrigger=createTrigger+ initVersionValuesForDeleteOrUpdate(syncUser, unitID, bMaster);
        createTrigger=createTrigger+ getLastDeleteVersion(syncSchema, versionTableName, keyClause);

        createTrigger=createTrigger+"  insert into " +'\"'+ syncSchema + "\".\"" + shadowTableName + '\"' + LINE_SEP;
        createTrigger=createTrigger+"\t"+"values (";
        createTrigger=createTrigger+ triggerColumns;

        // transaction id
        createTrigger=createTrigger+ ":" +"TRANS" +","+LINE_SEP+ "\t"+'\"'+syncSchema+"\"."+'\"'+"REPLICATION_ID"+"\".NextVal,"+LINE_SEP+"\t"+2+","+LINE_SEP+"\tNULL";

        createTrigger=createTrigger+versionColumnsToInsert();
        createTrigger=createTrigger+");" + LINE_SEP;

        createTrigger=createTrigger+"  catch"+LINE_SEP+"  if $rc <> 0"+ LINE_SEP;
        createTrigger = createTrigger+"    Then stop ($rc,'Delete Trigger Error:'"+"& $ERRMSG);"+ LINE_SEP;


        // version table
        createTrigger=createTrigger+ "try\r\n"+versionTable+"\r\n  catch"+LINE_SEP+"  if $rc <> 100"+ LINE_SEP;
        createTrigger = createTrigger+"    Then stop ($rc,'Delete Trigger Error:'"+"& $ERRMSG);"+ LINE_SEP;

        createTrigger=createTrigger+ buildTransListTrigger(syncSchema, owner, table);

        createTrigger=createTrigger+ ") internal"+LINE_SEP;

        return(createTrigger);
    }

    /**
     * Adds a list row holding the current TRANS, the owner, the table and a new REPLICATION_ID
     * value. With update duplicates, a row with the same key is updated instead of raising an
     * error, and any other nonzero code stops the statement.
     */
    private static String buildTransListTrigger(String syncSchema,String owner, String table)
    {
        String transList="try\r\n"+" insert into "+'\"'+syncSchema+"\"."+"REPLICATION_TRANSACTION_LIST"+ LINE_SEP +
                         " values (:"+"TRANS"+","+LINE_SEP+
                         " '"+owner+"',"+LINE_SEP+
                         " '"+table+"',"+LINE_SEP+
                         " \""+syncSchema+"\"."+"REPLICATION_ID"+".NEXTVAL)"+LINE_SEP+
                         " update duplicates;"+LINE_SEP+
                         "catch"+LINE_SEP+
                         "  if $rc <> 0"+LINE_SEP+
                         "  Then stop ($rc,'Trigger trans list Error:'& $ERRMSG);"+ LINE_SEP;
        return transList;
    }


    /**
     * Deletes every list row for the owner and table, whatever transaction wrote it.
     */
    private static String buildDeleteTransactions(String syncSchema,String owner, String table)
    {
        String deleteTable="delete "+'\"'+syncSchema+"\"."+"REPLICATION_TRANSACTION_LIST"+" where "+
                           "TABLE_SCHEMA"+" = '"+owner+"' and "+
                           " "+"TABLE_NAME"+" = '"+table+'\'';
        return deleteTable;
    }

    /**
     * The three table drops differ only in which name they receive; each quotes both schema and
     * table.
     */
    private static String buildDropTable(String syncSchema,String shadowTableName)
    {
        return "drop table "+'\"'+syncSchema+'\"' + "." +'\"'+shadowTableName+'\"';
    }

    private static String buildDropVersionTable(String syncSchema,String versionTableName)
    {
        return "drop table "+'\"'+syncSchema+'\"' + "." +'\"'+versionTableName+'\"';
    }

    private static String buildDropAuditTable(String syncSchema,String auditTableName)
    {
        return "drop table "+'\"'+syncSchema+'\"' + "." +'\"'+auditTableName+'\"';
    }

    /**
     * Trigger names must match the create builders: the prefix plus the shadow table name, on the
     * quoted owner.table.
     */
    private static String buildDropMaxDBInsertTrigger(String owner, String table, String shadowTableName)
    {
        return "drop trigger " + '\"' + REP_INSERT_TRIGGER_PREFIX+shadowTableName + '\"' + " of "+'\"'+owner+"\".\""+table+ '\"';
    }

    private static String buildDropMaxDBUpdateTrigger(String owner, String table,String shadowTableName)
    {
        return "drop trigger " + '\"' + REP_UPDATE_TRIGGER_PREFIX+shadowTableName + '\"' + " of "+'\"'+owner+"\".\""+table+ '\"';
    }

    private static String buildDropMaxDBDeleteTrigger(String owner, String table,String shadowTableName)
    {
        return "drop trigger " + '\"' + REP_DELETE_TRIGGER_PREFIX+shadowTableName + '\"' + " of "+'\"'+owner+"\".\""+table+'\"';
    }

    /**
     * The class-based triggers are identified by event and table only, the same form the create
     * builders use.
     */
    private static String buildDropMinDBInsertTrigger(String owner, String table)
    {
        return "drop trigger insert for \"" + owner + "\".\"" + table  +'\"';
    }

    private static String buildDropMinDBUpdateTrigger(String owner, String table)
    {
        return "drop trigger update for \"" + owner + "\".\"" + table +'\"';
    }

    private static String buildDropMinDBDeleteTrigger(String owner, String table)
    {
        return "drop trigger delete for \"" + owner + "\".\"" + table +'\"';
    }

    /**
     * In non-master bodies this returns at once for the sync user, so statements run as that user
     * write no shadow, version or list rows there. On a master the fragment is empty and the user
     * tests inside the version logic take over.
     */
    private static String checkForRepUser(boolean isMaster,String syncUser)
    {
        if(isMaster)
            return "";
        else
            return "  if user = '"+syncUser+"' then return;"+LINE_SEP;
    }


    /**
     * On a non-master, creator and updater are unitID and ROW_VERSION takes the next
     * REPLICATION_ID value. On a master, the sync user gets creator -2, version -1 and updater -2,
     * while other users get 0, a new sequence value and 0. Example: unitID 12 on a non-master
     * gives ROW_CREATOR = 12 and UPDATER_ID = 12.
     */
    private static String initVersionValuesForInsert(String syncUser, String syncSchema, long unitID, boolean isMaster, boolean bOneVersionCol)
    {
        // COL_GROUP_VERSION is 0 when a versioned non-key column exists and -1 when none does.
        String tmp="\t"+"COL_GROUP_VERSION"+" =";
        String next_row_ver=" = "+'\"'+syncSchema+"\".\""+"REPLICATION_ID"+"\".NextVal;"+LINE_SEP;

        // column group version is -1 if there is no versioned column
        if(!bOneVersionCol)
            tmp=tmp+"-1;"+LINE_SEP;
        else
            tmp=tmp+" 0;"+LINE_SEP;

        // special handling for master databases
        if(!isMaster)
        {
            tmp=tmp+"\t"+"ROW_CREATOR"+" = "+unitID+";"+LINE_SEP;
            tmp=tmp+"\t"+"ROW_VERSION"+next_row_ver;
            tmp=tmp+"\t"+"UPDATER_ID"+" = "+unitID+";"+LINE_SEP;
        }
        else // master database
        {
            tmp=tmp+"\t"+"if user = \'"+syncUser+"\' then"+LINE_SEP+"\tbegin"+LINE_SEP;

            tmp=tmp+"\t\t"+"ROW_CREATOR"+"="+(-2)+";"+LINE_SEP;

            tmp=tmp+"\t\t"+"ROW_VERSION"+"="+(-1)+";"+LINE_SEP;

            tmp=tmp+"\t\t"+"UPDATER_ID"+"="+(-2)+";"+LINE_SEP;

            tmp=tmp+"\tend"+LINE_SEP;
            tmp=tmp+"\t"+"else"+LINE_SEP+"\tbegin"+LINE_SEP;

            tmp=tmp+"\t\t"+"ROW_CREATOR"+"=0;"+LINE_SEP;

            tmp=tmp+"\t\t"+"ROW_VERSION"+next_row_ver;
            tmp=tmp+"\t\t"+"UPDATER_ID"+"=0;"+LINE_SEP;

            tmp=tmp+"\tend;"+LINE_SEP;

        }

        return(tmp);
    }

    //- Set variables in trigger code, depending on replication type and user key
    private static String initVersionValuesForDeleteOrUpdate(String syncUser, long unitID, boolean isMaster)
    {
        // ROW_CREATOR becomes 0 on a master and unitID elsewhere, and ROW_VERSION and
        // COL_GROUP_VERSION become -1. UPDATER_ID follows the insert rules: -2 for the sync user
        // and 0 for others on a master. These are defaults that the version fetch may overwrite.
        String IDs = (isMaster) ? String.valueOf(0L) : String.valueOf(unitID);

        // set creator, version and updater
        String tmp="\t"+"ROW_CREATOR"+" = "+IDs+";"+LINE_SEP;

        tmp=tmp+"\t"+"ROW_VERSION"+"="+(-1)+";"+LINE_SEP;

        if(!isMaster)
            tmp=tmp+"\t"+"UPDATER_ID="+IDs+";"+LINE_SEP;
        else
        {    // distinguish the updater id for the sync user
            tmp=tmp+"\t"+"if user = "+"\'"+syncUser+"\' then"+LINE_SEP+"\tbegin"+LINE_SEP;

            tmp=tmp+"\t\t"+"UPDATER_ID"+"="+(-2)+";"+LINE_SEP;

            tmp=tmp+"\tend"+LINE_SEP;
            tmp=tmp+"\t"+"else"+LINE_SEP+"\tbegin"+LINE_SEP;

            tmp=tmp+"\t\t"+"UPDATER_ID"+"="+"0"+";"+LINE_SEP;

            tmp=tmp+"\tend;"+LINE_SEP;
        }

        tmp=tmp+"\t"+"COL_GROUP_VERSION"+"="+(-1)+";"+LINE_SEP;

        return(tmp);
    }

    /**
     * Reads the version row for the key clause through a cursor and fetches until the return code
     * is no longer 0, so the variables keep the last row fetched. Code 100 ends the loop without
     * an error, and any other code stops the trigger.
     */
    private static String getLastUpdateVersion(String syncSchema,String versionTableName, String keyClause)
    {
        String temp="";

        //create a table cursor and fetch from it ..
        temp = temp+"\ttry\r\n\tDECLARE temp CURSOR FOR " + LINE_SEP;
        temp = temp+"\tSELECT " +
               "ROW_CREATOR" +"," +
               "ROW_VERSION"+"," +
               "COL_GROUP_VERSION"+
               " FROM "+'\"'+syncSchema+"\".\""+versionTableName+'\"'+keyClause+";"+LINE_SEP;

        temp = temp+"\t\tWHILE ($rc = 0) DO"+LINE_SEP;
        temp = temp+"\t"+"BEGIN "+LINE_SEP;
        temp = temp+"\t\t"+"FETCH temp INTO :"+"ROW_CREATOR"+",:"+"ROW_VERSION"+",:"+"COL_GROUP_VERSION"+";" + LINE_SEP;

        temp = temp+"\t"+"END; "+LINE_SEP;
        temp = temp+"\t" + "CLOSE temp; "+LINE_SEP;

        temp=temp+"\t"+"catch"+LINE_SEP+"\t  if $rc <> 100"+ LINE_SEP;
        temp = temp+"\t    Then stop ($rc,'Trigger (Fetch Version) Error:'"+"& $ERRMSG);"+ LINE_SEP;

        return temp;
    }



    /**
     * Works like getLastUpdateVersion but reads only ROW_CREATOR and ROW_VERSION, so in the delete
     * body COL_GROUP_VERSION stays at its -1 default.
     */
    private static String getLastDeleteVersion(String syncSchema,String versionTableName, String keyClause)
    {
        String temp="";

        //create a table cursor and fetch from it ..
        temp = temp+"\ttry\r\n\t\tDECLARE temp CURSOR FOR " + LINE_SEP;
        temp = temp+"\t\t" + "SELECT " +
               "ROW_CREATOR" +"," +
               "ROW_VERSION" +
               " FROM "+'\"'+syncSchema+"\"."+"\""+versionTableName+'\"'+keyClause+";"+LINE_SEP;

        temp = temp+"\t\tWHILE ($rc = 0) DO"+LINE_SEP;
        temp = temp+"\t"+"BEGIN "+LINE_SEP;
        temp = temp+"\t\t"+"FETCH temp INTO :"+"ROW_CREATOR"+",:"+"ROW_VERSION"+";" + LINE_SEP;

        temp = temp+"\t"+"END; "+LINE_SEP;
        temp = temp+"\t" + "CLOSE temp; "+LINE_SEP;

        temp=temp+"\t"+"catch"+LINE_SEP+"\t  if $rc <> 100"+ LINE_SEP;
        temp = temp+"\t    Then stop ($rc,'Trigger (Fetch Version) Error:'"+"& $ERRMSG);"+ LINE_SEP;

        return temp;
    }

    /**
     * Declares the four variables that versionColumnsToInsert reads; each procedural body includes
     * it so that fragment can be appended.
     */
    private static String versionVariables()
    {
        String tmp="";
        tmp = tmp+"ROW_CREATOR"+" fixed(20,0);"+LINE_SEP;
        tmp = tmp+"ROW_VERSION"+" fixed(20,0);"+LINE_SEP;
        tmp = tmp+"UPDATER_ID"+" fixed(20,0);"+LINE_SEP;
        tmp = tmp+"COL_GROUP_VERSION"+" fixed(20,0);"+LINE_SEP;
        return tmp;

    }

    /**
     * Starts with a comma so it can follow the last shadow value, and gives the four version
     * values in shadow table order.
     */
    private static String versionColumnsToInsert()
    {
        String tmp="";
        tmp = tmp+","+LINE_SEP+"\t:"+"ROW_CREATOR"+","+LINE_SEP+"\t:"+"ROW_VERSION"+","+LINE_SEP+"\t:"+"UPDATER_ID"+","+LINE_SEP+"\t:"+"COL_GROUP_VERSION";
        return tmp;
    }

    /**
     * Declares a class-based trigger naming ClientUpdateTrigger and passes settings: the user and
     * schema, the table names, the REPLICATION_ID sequence, unitID as updater, a before-image flag
     * and numbered key, column and version entries. A master is refused with an SQLException
     * before anything is built.
     */
    private static String buildCreateMinDBUpdateTrigger(String syncUser,
            String syncSchema,
            String owner,
            String table,
            String shadowTableName,
            String versionTableName,
            Vector repColumns,
            long unitID,
            boolean bMaster) throws java.sql.SQLException
    {
        if(bMaster)
            throw new java.sql.SQLException("create MinDB update trigger on table "+owner+"."+table+" of master database not supported");

        String cols = "";
        String keyCols = "";
        String versionedCols = "";
        // before_image becomes 1 as soon as one non-key column is unversioned, the same test that
        // sets bOneBeforeImageCol in the procedural update trigger.
        int beforeImage=0; // insert change list containing only changed columns (no before image)
        int keyColNum=0;
        int verColNum=0;

        // colN numbers every column by its 1-based position, while keyN and verN count only key
        // columns and versioned non-key columns. Example: (ID key, NAME versioned, QTY) gives col1
        // to col3, key1 = 'ID', ver1 = 'NAME' and before_image 1.
        for(int i=0;i<repColumns.size();i++)
        {
            ColumnDesc col=(ColumnDesc)repColumns.get(i);
            String colName = col.columnName();

            // replicated column
            cols = cols+", col"+Integer.toString(i+1)+" = "+'\''+colName+"\' ";

            if( (beforeImage==0 ) && (!col.versioned()) && col.keyPos()<1)
                beforeImage = 1; // get the whole before image

            if(col.keyPos()>0)
            {
                // build the key columns
                keyColNum++;
                keyCols = keyCols+", key"+Integer.toString(keyColNum)+" = "+'\''+colName+"\' ";
            }
            else if (col.versioned())
            {
                verColNum++;
                versionedCols = versionedCols + ", ver"+Integer.toString(verColNum)+" = "+'\''+colName+"\' ";

            }
        }
        // Each generated entry starts with its own comma, so only syncman_user, right after set,
        // has no leading comma.
        String trigger = "create trigger update for " + '\"' + owner + "\".\"" + table + '\"'
                         +" class '"+"com.sap.sdb.syncMan.triggerMinDB.ClientUpdateTrigger"+'\''
                         +LINE_SEP
                         +" set "+LINE_SEP
                         +"syncman_user = "+'\''+syncUser+'\''+LINE_SEP
                         +",syncman_schema = "+'\''+syncSchema+'\''+LINE_SEP
                         +", shadow_table = "+'\''+shadowTableName+'\''+LINE_SEP
                         +", version_table = "+'\''+versionTableName+'\''+LINE_SEP
                         +", sequence_name = "+'\''+"REPLICATION_ID"+'\''+LINE_SEP
                         +", updater_id = "+'\''+Long.toString(unitID)+'\''+LINE_SEP
                         +", before_image = "+Integer.toString(beforeImage)+LINE_SEP
                         +", key_count = "+Integer.toString(keyColNum)+LINE_SEP
                         +keyCols+LINE_SEP
                         +", column_count = "+Integer.toString(repColumns.size())+LINE_SEP
                         +cols
                         +", ver_count = "+Integer.toString(verColNum)+LINE_SEP
                         +versionedCols;

        return trigger;
    }

    /**
     * Carries only the key columns, with no column list, no version list and no before-image flag;
     * a master is refused.
     */
    private static String buildCreateMinDBDeleteTrigger(String syncUser,String syncSchema,String owner,String table,String shadowTableName,String versionTableName,Vector repColumns,long unitID,boolean bMaster) throws java.sql.SQLException
    {
        if(bMaster)
            throw new java.sql.SQLException("create MinDB delete trigger on table "+owner+"."+table+" of master database not supported");

        int keyColNum=0;
        String keyCols="";

        for(int i=0;i<repColumns.size();i++)
        {
            ColumnDesc col=(ColumnDesc)repColumns.get(i);
            String colName = col.columnName();

            if(col.keyPos()>0)
            {
                // build the key columns
                keyColNum++;
                keyCols = keyCols+", key"+Integer.toString(keyColNum)+" = "+'\''+colName+"\' ";
            }
        }

        String deleteTrigger = "create trigger delete for " + '\"' + owner + "\".\"" + table + '\"'
                               +" class '"+"com.sap.sdb.syncMan.triggerMinDB.ClientDeleteTrigger"+'\''
                               +LINE_SEP
                               +" set "+LINE_SEP
                               +"syncman_user = "+'\''+syncUser+'\''+LINE_SEP
                               +",syncman_schema = "+'\''+syncSchema+'\''+LINE_SEP
                               +", shadow_table = "+'\''+shadowTableName+'\''+LINE_SEP
                               +", version_table = "+'\''+versionTableName+'\''+LINE_SEP
                               +", sequence_name = "+'\''+"REPLICATION_ID"+'\''+LINE_SEP
                               +", updater_id = "+'\''+Long.toString(unitID)+'\''+LINE_SEP
                               +", key_count = "+Integer.toString(keyColNum)+LINE_SEP
                               +keyCols+LINE_SEP;

        return deleteTrigger;
    }

    /**
     * Passes unitID as row_creator instead of updater_id, together with the key list and the full
     * column list, but no version list or before-image flag; a master is refused.
     */
    private static String buildCreateMinDBInsertTrigger(String syncUser,String syncSchema,String owner,String table,String shadowTableName,String versionTableName,Vector repColumns,long unitID,boolean bMaster) throws java.sql.SQLException
    {
        if(bMaster)
            throw new java.sql.SQLException("create MinDB insert trigger on table "+owner+"."+table+" of master database not supported");

        int keyColNum=0;
        String keyCols="";
        String cols="";

        for(int i=0;i<repColumns.size();i++)
        {
            ColumnDesc col=(ColumnDesc)repColumns.get(i);
            String colName = col.columnName();

            // replicated column
            cols = cols+", col"+Integer.toString(i+1)+" = "+'\''+colName+"\' ";

            if(col.keyPos()>0)
            {
                // build the key columns
                keyColNum++;
                keyCols = keyCols+", key"+Integer.toString(keyColNum)+" = "+'\''+colName+"\' ";
            }
        }
        String insertTrigger = "create trigger insert for " + '\"' + owner + "\".\"" + table + '\"'
                               +" class '"+"com.sap.sdb.syncMan.triggerMinDB.ClientInsertTrigger"+'\''
                               +LINE_SEP
                               +" set "+LINE_SEP
                               +"syncman_user = "+'\''+syncUser+'\''+LINE_SEP
                               +",syncman_schema = "+'\''+syncSchema+'\''+LINE_SEP
                               +", shadow_table = "+'\''+shadowTableName+'\''+LINE_SEP
                               +", version_table = "+'\''+versionTableName+'\''+LINE_SEP
                               +", sequence_name = "+'\''+"REPLICATION_ID"+'\''+LINE_SEP
                               +", row_creator = "+'\''+Long.toString(unitID)+'\''+LINE_SEP
                               +", key_count = "+Integer.toString(keyColNum)+LINE_SEP
                               +keyCols+LINE_SEP
                               +", column_count = "+Integer.toString(repColumns.size())+LINE_SEP
                               +cols;

        return insertTrigger;
    }

    /**
     * Each char is cut to its low byte before hashing, so 'A' (65) and the char 0x141 both become
     * byte 0x41. Convert.bytesToHexStr turns the digest into the returned text.
     */
    private static String toMD5 (String data) throws NoSuchAlgorithmException
    {
        String md5pw = null;

        char [] charArray = data.toCharArray ();
        byte [] byteArray = new byte [charArray.length];

        // copy the low byte of each character

        for (int i = 0; i < charArray.length; i++)
        {
            byteArray [i] = (byte) charArray [i];
        }

        MessageDigest md5 = MessageDigest.getInstance ("MD5");
        byte [] md5bytes = md5.digest (byteArray);
        md5pw = Convert.bytesToHexStr(md5bytes);

        return md5pw;
    }

    /**
     * The password and salt are joined before hashing, so only their joined text counts: "ab" with
     * salt "c" hashes the same input as "a" with "bc".
     */
    public static String makeMsgSvrPassword(String unitPass, String salt) throws NoSuchAlgorithmException
    {
        return toMD5(unitPass + salt);
    }
    /**
     * printStackTrace writes through an auto-flushing PrintWriter into the byte buffer, and
     * toString decodes that buffer with the platform default charset.
     */
    private static String getStackTraceAsString(Exception ex)
    {
        ByteArrayOutputStream byteStream = null;
        PrintWriter printWriter = null;
        String stackTrace = null;

        byteStream = new ByteArrayOutputStream ();
        printWriter = new PrintWriter (byteStream, true);
        ex.printStackTrace (printWriter);
        printWriter.flush ();
        stackTrace = byteStream.toString ();

        printWriter.close ();

        return stackTrace;
    }
    /**
     * Maps the ACTION_ codes from SQLNames to labels; a value matching none returns text
     * containing the number instead of throwing.
     */
    public static String getReplicationTypeAsString(int type)
    {
        if(type == ACTION_INSERT)
            return "INSERT";
        if(type == ACTION_UPDATE)
            return "UPDATE";
        if(type == ACTION_DELETE)
            return "DELETE";
        if(type == ACTION_UPD_BEFORE_IMAGE)
            return "UPD_BEFORE_IMAGE";
        if(type == ACTION_REFRESH_WITH_ACK)
            return "REFRESH_WITH_ACK";
        if(type == ACTION_REFRESH_WITHOUT_ACK)
            return "REFRESH_WITHOUT_ACK";
        if(type == ACTION_ACK_REFRESH_DONE)
            return "ACK_REFRESH_DONE";
        if(type == ACTION_END_OF_TRANS)
            return "END_OF_TRANS";

        return "unkown replication type:"+Integer.toString(type);
    }

    /**
     * Maps the AUDIT_ conflict codes in the same way; the tests run in the order shown, so if two
     * constants shared a value the earlier label would be returned.
     */
    public static String getConflictTypeAsString(int type)
    {
        if(type==AUDIT_NO_CONFLICT)
            return "NO_CONFLICT";
        if(type==AUDIT_BEFORE_IMAGE_MISMATCH)
            return "BEFORE_IMAGE_MISMATCH";
        if(type==AUDIT_ROW_VERSION_MISMATCH)
            return "ROW_VERSION_MISMATCH";
        if(type==AUDIT_CRITICAL_PHASE)
            return "CRITICAL_PHASE";
        if(type==AUDIT_DUPLICATE_INSERT)
            return "DUPLICATE_INSERT";
        if(type==AUDIT_ACK_REFRESH_DONE)
            return "ACK_REFRESH_DONE";
        if(type==AUDIT_ROW_NOT_FOUND)
            return "ROW_NOT_FOUND";
        if(type==AUDIT_REFRESH_WITH_ACK)
            return "REFRESH_WITH_ACK";

        if(type==AUDIT_SEPARATE_END_OF_TRANS)
            return "SEPARATE_END_OF_TRANS";

        if(type==AUDIT_REFRESH_OUT_OF_ROW_VERSION)
            return "REFRESH_OUT_OF_ROW_VERSION";

        return "unkown conflict type:"+Integer.toString(type);
    }


}
