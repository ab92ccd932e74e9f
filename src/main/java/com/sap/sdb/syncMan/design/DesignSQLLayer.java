/*
 * Static data-access layer for a replication design store. Each method builds SQL around a
 * ConDataBase, binds values on a PreparedStatement and maps rows to or from Participant,
 * ParticipantConfig, ReplicationTable, UnitTable, ColumnGroup and Column objects. Design records
 * live in the RD_ tables on the source connection. installReplicationUnit and
 * unInstallReplicationUnit also write the REPLICATION_ tables on a target connection and call
 * SQLBuilder to mark or unmark tables there. Numeric keys are bound through setNumericParam, and
 * stored users and passwords pass through the connection's crypt object. No method calls commit,
 * so the caller's connection decides when writes become durable.
 */
package com.sap.sdb.syncMan.design;

import com.sap.sdb.programmargs.Convert;
import com.sap.sdb.syncMan.message.SyncManMessage;
import com.sap.sdb.syncMan.tool.ConDataBase;
import com.sap.sdb.syncMan.tool.ConMessageServer;
import com.sap.sdb.syncMan.tool.Resources;
import com.sap.sdb.syncMan.util.ColumnDesc;
import com.sap.sdb.syncMan.util.GenUID;
import com.sap.sdb.syncMan.util.SQLBuilder;
import com.sap.sdb.syncMan.util.SQLNames;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The table and column name constants used unqualified throughout come from the SQLNames interface
 * this class implements, which is why it implements it while every member here is static.
 */
public class DesignSQLLayer implements SQLNames {

    /**
     * Platform line separator, appended after each failed participant in the error text that
     * createDestinations collects, so every failure appears on its own line.
     */
    private static final String LINE_SEP = System.getProperty("line.separator");

    /**
     * The only constructor is private, so the class is used solely through its static methods and
     * never instantiated.
     */
    private DesignSQLLayer() {
    }

    /**
     * Check if a master participant with the given name exists in
     * RD_PARTICIPANT store.
     * 
     * @param dbCon
     * @param participantName
     * @return true, if master participant exists.
     * @throws SQLException
     */
    public static boolean existsMasterParticipantName(ConDataBase dbCon,
                                                      String participantName)
            throws SQLException {
        // Stays false unless the query returns at least one row; the selected participant ID is
        // never read, so several masters sharing the name still simply give true.
        boolean ret = false;

        // Only rows with IS_MASTER = 1 are considered, so a client participant that happens to use
        // the same name does not make this method return true. The name itself is bound as a
        // parameter, not spliced into the text.
        String SQL = new StringBuffer().append("select ").append(PARTICIPANT_ID)
                .append(" from ").append(dbCon.buildTableQualifier(RD_PARTICIPANT))
                .append(" where ").append("IS_MASTER").append(" = 1").append(" and ").append(PARTICIPANT_NAME).append("=?")
                .toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        stmt.setString(1, participantName);

        ResultSet result = stmt.executeQuery();
        if (result.next()) {
            ret = true;
        }
        result.close();
        stmt.close();

        return ret;
    }

    /**
     * Insert replication participant configurations like host and database.
     * Passwords are not stored here.
     * 
     * @param dbCon
     * @param config
     * @throws SQLException
     */
    public static void insertParticipantConfig(ConDataBase dbCon,
                                               ParticipantConfig config)
            throws SQLException {
        // Positional insert without a column list: the four values are host, database, SSL flag
        // and driver class, the same order in which selectParticipantConfigs reads SERVER_NODE,
        // DATA_BASE, USE_SSL and JDBC_DRIVER back. No duplicate check is done here;
        // insertParticipantConfigWithCheck adds one.
        String SQL = new StringBuffer().append("insert into ")
                .append(dbCon.buildTableQualifier(RD_PARTICIPANT_CONFIG))
                .append(" values (?,?,?,?)").toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        stmt.setString(1, config.getHost());
        stmt.setString(2, config.getDataBase());
        stmt.setBoolean(3, config.getUseSSL());
        stmt.setString(4, config.jdbcDriver());

        stmt.execute();
        stmt.close();
    }

    /**
     * Insert participant config, if it does not exist yet.
     * 
     * @param dbCon
     * @param config
     * @throws SQLException
     */
    public static void insertParticipantConfigWithCheck(ConDataBase dbCon,
                                                        ParticipantConfig config)
            throws SQLException {
        // Looks up the host and database pair first and inserts only when selectParticipantConfig
        // returns null. An existing entry therefore keeps its stored SSL flag and driver even if
        // config carries different ones; alterParticipantConfig is the method that changes those
        // two fields.
        ParticipantConfig test = selectParticipantConfig(dbCon, config.getHost(),
                config.getDataBase());
        if (test == null) {
            insertParticipantConfig(dbCon, config);
        }
    }

    /**
     * May overwrite with new USE_SSL flag and JDBC driver class name
     * 
     * @param dbCon
     * @param config
     * @throws SQLException
     */
    public static void alterParticipantConfig(ConDataBase dbCon,
                                              ParticipantConfig config)
            throws SQLException {
        // Host and database only select the row and are never changed. If no row matches, the
        // update touches nothing and no error is raised, because the statement's update count is
        // not examined.
        String SQL = new StringBuffer().append("update ")
                .append(dbCon.buildTableQualifier(RD_PARTICIPANT_CONFIG))
                .append(" set ").append(USE_SSL).append("=?,").append(JDBC_DRIVER).append("=? ")
                .append("where ").append(SERVER_NODE).append("=? and ")
                .append(DATA_BASE).append("=?").toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);

        stmt.setBoolean(1, config.getUseSSL());
        stmt.setString(2, config.jdbcDriver());
        stmt.setString(3, config.getHost());
        stmt.setString(4, config.getDataBase());

        stmt.execute();
        stmt.close();
    }

    /**
     * Removes a host/database configuration unless some participant still uses that pair. Returns
     * the delete's update count (0 when no config row matched) or -1 when the pair is still in use
     * and no delete was attempted.
     */
    public static int deleteParticipantConfig(ConDataBase dbCon, String server,
                                              String database)
            throws SQLException {
        // Any RD_PARTICIPANT row of any design with this server and database keeps the
        // configuration alive. Callers such as deleteParticipant and deleteUnitNode delete their
        // participant rows first, so this check then only sees other participants sharing the same
        // pair.
        boolean exists = existsUnitNode(dbCon, server, database);
        if (!exists) {
            String SQL = new StringBuffer().append("delete from ")
                    .append(dbCon.buildTableQualifier(RD_PARTICIPANT_CONFIG))
                    .append("where ").append(SERVER_NODE).append("=? and ")
                    .append(DATA_BASE).append("=?").toString();
            PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);

            stmt.setString(1, server);
            stmt.setString(2, database);

            // executeUpdate gives the number of removed configuration rows, normally 0 or 1 since
            // insertParticipantConfigWithCheck avoids duplicates.
            int updateCount = stmt.executeUpdate();
            stmt.close();
            return updateCount;
        }
        // -1 tells the caller that the configuration was kept because a participant still
        // references it; deleteParticipant and deleteUnitNode ignore this value.
        return -1;
    }

    /**
     * Select all database tables prepared for replication. Result is filtered by
     * table name filter.
     * 
     * @param dbCon
     * @param schema
     * @param filter
     * @return Vector containing ReplicationTable objects
     * @throws SQLException
     */
    public static Vector selectRepTables(ConDataBase dbCon, SchemaNode schema,
                                         String filter)
            throws SQLException {
        // The vector is filled in the order the query returns rows, which is ascending table name.
        Vector tables = new Vector();

        // filter is used as a LIKE pattern, so callers must supply their own wildcards; a plain
        // name without % or _ matches only that exact table name. The schema comes from
        // schema.toString().
        String SQL = new StringBuffer().append("select ").append(REP_TABLE_ID)
                .append(",").append(REP_TABLE_NAME)
                .append(" from ").append(dbCon.buildTableQualifier(RD_REP_TABLE))
                .append("where ").append(REP_TABLE_SCHEMA).append(" =?")
                .append(" and ").append(REP_TABLE_NAME).append(" like ?")
                .append(" order by ").append(REP_TABLE_NAME).append(" asc ").toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        stmt.setString(1, schema.toString());
        stmt.setString(2, filter);

        ResultSet result = stmt.executeQuery();

        while (result.next()) {
            long tableID = result.getLong(1);
            String name = result.getString(2);

            // Server and database are not read from the row but taken from the node tree: the
            // schema's parent supplies the database and the parent's parent the server, so schema
            // must have two ancestors above it.
            ReplicationTable table = new ReplicationTable(tableID,
                    schema.getParent().getParent().toString(), schema.getParent()
                            .toString(), schema.toString(), name);

            // Each table is linked back to the schema node it was listed under, so callers can
            // walk from a table up to its schema.
            table.setParent(schema);
            tables.add(table);
        }

        result.close();
        stmt.close();

        return tables;
    }

    /**
     * Get the ReplicationTable object for a given server, database schema and
     * table name.
     * 
     * @param dbCon
     * @param server
     * @param database
     * @param schema
     * @param table
     * @return ReplicationTable, null if it does not exist.
     * @throws SQLException
     */
    public static ReplicationTable selectRepTable(ConDataBase dbCon,
                                                  String server,
                                                  String database,
                                                  String schema,
                                                  String table)
            throws SQLException {
        ReplicationTable repTable = null;

        // All four parts of the qualified name must match. Only the first matching row is used;
        // with no match repTable stays null and null is returned.
        String SQL = new StringBuffer().append("select ").append(REP_TABLE_ID)
                .append(" from ").append(dbCon.buildTableQualifier(RD_REP_TABLE))
                .append("where ").append(REP_TABLE_SERVER).append(" = ? and ")
                .append(REP_TABLE_DATABASE).append(" =? and ")
                .append(REP_TABLE_SCHEMA).append(" =?").append(" and ")
                .append(REP_TABLE_NAME).append(" = ?").toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        stmt.setString(1, server);
        stmt.setString(2, database);
        stmt.setString(3, schema);
        stmt.setString(4, table);

        ResultSet result = stmt.executeQuery();

        // Only the ID is read; the other fields of the returned object are the arguments the
        // caller passed in.
        if (result.next()) {
            long tableID = result.getLong(1);

            repTable = new ReplicationTable(tableID, server, database, schema,
                    table);
        }
        result.close();
        stmt.close();

        return repTable;
    }

    /**
     * Get the schemas having tables prepared for replication
     * 
     * @param dbCon
     * @param db
     *            parent DataBaseNode
     * @return Vector containing SchemaNode objects
     * @throws SQLException
     */
    public static Vector selectRepTableSchema(ConDataBase dbCon,
                                              DataBaseNode db)
            throws SQLException {
        Vector schemas = new Vector();

        // Schemas are collected from every RD_REP_TABLE row with no filter on server or database,
        // so db is used only as the parent of each SchemaNode. DISTINCT plus ascending order gives
        // one node per schema name, sorted.
        String SQL = new StringBuffer().append("select distinct ")
                .append(REP_TABLE_SCHEMA).append(" from ")
                .append(dbCon.buildTableQualifier(RD_REP_TABLE))
                .append(" order by ").append(REP_TABLE_SCHEMA)
                .append(" asc").toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);

        ResultSet result = stmt.executeQuery();
        while (result.next()) {
            String schema = result.getString(1);
            // Every schema node is created under the same db node passed in by the caller.
            SchemaNode node = new SchemaNode(db, schema);
            schemas.add(node);
        }
        result.close();
        stmt.close();

        return schemas;
    }

    /**
     * Select column groups of a table including their columns. The single
     * column group comes first, the others are ordered by name.
     * 
     * @param dbCon
     * @param participantID
     * @param tableID
     * @return Vector containing ColumnGroup objects
     * @throws Exception
     */
    public static Vector selectColumnGroupsOfTable(ConDataBase dbCon,
                                                   long participantID,
                                                   long tableID)
            throws Exception {
        Vector cgs = new Vector();

        // First of two passes: it selects only the group whose ID is -2, so that group, when
        // present, lands at index 0 of the returned vector. The ID is compared as the quoted
        // literal '-2' rather than bound.
        String SQL = new StringBuffer().append("select ")
                .append(COLUMN_GROUP_ID).append(",").append(COLUMN_GROUP_NAME)
                .append(",").append(HAS_KEYCOLS).append(",").append(IS_VERSIONED).append(",")
                .append(FOR_REPLICATION)
                .append(" from ").append(dbCon.buildTableQualifier(RD_TABLE_COLUMN_GROUP))
                .append(" where ").append(PARTICIPANT_ID).append("=? ")
                .append(" and ").append(TABLE_ID).append(" =?").append(" and ")
                .append(COLUMN_GROUP_ID).append(" ='").append(-2)
                .append("'").toString();

        // Participant and table IDs go through setNumericParam so their binding follows the
        // connection's database version.
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        setNumericParam(1, stmt, dbCon, participantID);
        setNumericParam(2, stmt, dbCon, tableID);

        ResultSet result = stmt.executeQuery();
        while (result.next()) {
            long columnGroupID = result.getLong(1);
            String columnGroupName = result.getString(2);
            boolean keyCols = result.getBoolean(3);
            boolean versioned = result.getBoolean(4);
            boolean forReplication = result.getBoolean(5);

            ColumnGroup cg = new ColumnGroup(columnGroupName, columnGroupID);
            cg.setForReplication(forReplication);
            cg.setVersioned(versioned);
            cg.setKeyCols(keyCols);
            // The group is added before its columns are loaded; selectColumnsOfColumnGroup then
            // fills it with a separate query while this result set is still open.
            cgs.add(cg);

            // look for Columns
            selectColumnsOfColumnGroup(dbCon, participantID, tableID, cg);
        }
        result.close();
        stmt.close();

        // Second pass: every group except -2, sorted by UPPER(name) so ordering ignores case, e.g.
        // names Beta, alpha, Gamma come back as alpha, Beta, Gamma. COLUMN_GROUP_NAME is selected
        // twice, but only the first five columns are read.
        SQL = new StringBuffer().append("select ")
                .append(COLUMN_GROUP_ID).append(",").append(COLUMN_GROUP_NAME)
                .append(",").append(HAS_KEYCOLS).append(",").append(IS_VERSIONED).append(",")
                .append(FOR_REPLICATION).append(",").append(COLUMN_GROUP_NAME)
                .append(" from ").append(dbCon.buildTableQualifier(RD_TABLE_COLUMN_GROUP))
                .append(" where ").append(PARTICIPANT_ID).append("=? ")
                .append(" and ").append(TABLE_ID).append(" =?").append(" and ")
                .append(COLUMN_GROUP_ID).append(" !='")
                .append(-2)
                .append("'")
                .append(" order by ").append("UPPER(")
                .append(COLUMN_GROUP_NAME).append(") asc ").toString();

        stmt = dbCon.getConnection().prepareStatement(SQL);
        setNumericParam(1, stmt, dbCon, participantID);
        setNumericParam(2, stmt, dbCon, tableID);

        result = stmt.executeQuery();
        while (result.next()) {
            long columnGroupID = result.getLong(1);
            String columnGroupName = result.getString(2);
            boolean keyCols = result.getBoolean(3);
            boolean versioned = result.getBoolean(4);
            boolean forReplication = result.getBoolean(5);

            ColumnGroup cg = new ColumnGroup(columnGroupName, columnGroupID);
            cg.setForReplication(forReplication);
            cg.setVersioned(versioned);
            cg.setKeyCols(keyCols);

            // Groups from this pass are appended after the first pass's group, preserving the
            // case-insensitive name order.
            cgs.add(cg);
            // look for Columns
            selectColumnsOfColumnGroup(dbCon, participantID, tableID, cg);
        }
        result.close();
        stmt.close();

        return cgs;
    }

    /**
     * Check if a column used by another UnitTable for any replication.
     * 
     * @param dbCon
     * @param table
     *            column belongs to.
     * @param col
     * @return column description if column is used by another table,
     *         otherwise null.
     * @throws Exception
     */
    public static ColumnDesc isColumnForAnyReplication(ConDataBase dbCon,
                                                       UnitTable table,
                                                       Column col)
            throws Exception {
        // columnGroupID is never read from the database in this method, so the returned ColumnDesc
        // always carries -1 as its group ID.
        long columnGroupID = -1;
        boolean forReplication = false;
        boolean isVersioned = false;

        // Looks for column groups of other tables (TABLE_ID differs) flagged for replication that
        // contain a column with col's column ID. The same rep table ID is excluded in both the
        // outer query and the subquery.
        String SQL = new StringBuffer().append("select ")
                .append("for_replication").append(",").append("is_versioned").append(" from ")
                .append(dbCon.buildTableQualifier(RD_TABLE_COLUMN_GROUP))
                .append(" where ").append(TABLE_ID).append(" <>?")
                .append(" and ").append(FOR_REPLICATION).append(" = '1'")
                .append(" and ").append(COLUMN_GROUP_ID).append(" in (")
                .append("select ").append(COLUMN_GROUP_ID).append(" from ")
                .append(dbCon.buildTableQualifier(RD_TABLE_COLUMN)).append(" where ")
                .append(TABLE_ID).append(" <> ?").append(" and ")
                .append(COLUMN_ID).append(" =?)")
                .toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        // Parameters 1 and 2 are both the unit table's rep table ID, matching the two TABLE_ID <>
        // ? tests; parameter 3 is the column ID.
        setNumericParam(1, stmt, dbCon, table.getRepTableID());
        setNumericParam(2, stmt, dbCon, table.getRepTableID());
        setNumericParam(3, stmt, dbCon, col.columnID());

        ResultSet result = stmt.executeQuery();
        // The loop stops at the first row whose replication flag is true, so isVersioned is taken
        // from that same group; since the query already filters FOR_REPLICATION = '1', this is
        // normally the first row.
        while (result.next()) {
            forReplication = result.getBoolean(1);
            isVersioned = result.getBoolean(2);
            if (forReplication) {
                break;
            }
        }
        result.close();
        stmt.close();

        // A hit yields a description built from col's own metadata plus the found group's
        // versioned flag; no hit means no other table replicates this column and null is returned.
        if (forReplication) {
            return new ColumnDesc(col.columnName(), col.columnID(),
                    columnGroupID, col.sqlType(), col.typeName(),
                    col.precision(), col.scale(), col.pos(), col.keyPos(),
                    isVersioned,
                    col.constraintType(),
                    col.constraintValue1(),
                    col.constraintValue2());
        }

        return null;
    }

    /**
     * Get the columns of a column group of a table. The columns are ordered by
     * position.
     * 
     * @param dbCon
     * @param participantID
     * @param tableID
     * @param cg
     *            object to which the columns are added.
     * @throws Exception
     */
    private static void selectColumnsOfColumnGroup(ConDataBase dbCon,
                                                   long participantID,
                                                   long tableID,
                                                   ColumnGroup cg)
            throws Exception {
        // Selects one group's columns for one participant and table, ordered by POS, so cg
        // receives them in ascending position. COLUMN_GROUP_ID is selected as the twelfth column
        // but not read, since every row belongs to cg.
        String SQL = new StringBuffer().append("select ").append(COLUMN_ID)
                .append(",").append(COLUMN_NAME).append(",").append(SQL_TYPE)
                .append(",").append(TYPE_NAME).append(",").append(COL_PRECISION)
                .append(",").append(SCALE).append(",").append(POS).append(",")
                .append(KEY_POS).append(",").append(CONSTRAINT_TYPE).append(",")
                .append(CONSTRAINT_VALUE1).append(",").append(CONSTRAINT_VALUE2)
                .append(",").append(COLUMN_GROUP_ID)
                .append(" from ").append(dbCon.buildTableQualifier(RD_TABLE_COLUMN)).append(" where ")
                .append(PARTICIPANT_ID).append("=? and ").append(TABLE_ID).append("=? and ")
                .append(COLUMN_GROUP_ID).append("=? ").append("order by ")
                .append(POS).append(",").append(COLUMN_GROUP_ID).append(" asc ").toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        setNumericParam(1, stmt, dbCon, participantID);
        setNumericParam(2, stmt, dbCon, tableID);
        // The group ID comes from cg itself, so cg must already carry the ID under which its
        // columns were stored.
        setNumericParam(3, stmt, dbCon, cg.columnGroupID());
        ResultSet result = stmt.executeQuery();

        while (result.next()) {
            long columnID = result.getLong(1);
            String columnName = result.getString(2);
            int sqlType = result.getInt(3);
            String typeName = result.getString(4);
            int precision = result.getInt(5);
            int scale = result.getInt(6);
            int pos = result.getInt(7);
            int keyPos = result.getInt(8);
            int constraintType = result.getInt(9);
            String constraintValue1 = result.getString(10);
            String constraintValue2 = result.getString(11);

            // Constraint type and both constraint values are copied as stored; nothing is checked
            // or normalised here.
            Column col = new Column(columnID, columnName, sqlType, typeName,
                    precision, scale, pos, keyPos, constraintType,
                    constraintValue1, constraintValue2);
            // Columns are appended to cg; the group object is both input (its ID) and output (its
            // column list).
            cg.addColumn(col);
        }
        result.close();
        stmt.close();
    }

    // ********************************************************** //
    // unit tables, columns, columngroups, participant-information //
    // ********************************************************** //
    /**
     * update number of replication clients. Master participant only. Other
     * participants does not keep tracks about the number of clients.
     * 
     * @param dbCon
     * @param clientCount
     * @param participantID
     * @throws SQLException
     */
    private static void alterClientCount(ConDataBase dbCon, long clientCount,
                                         long participantID)
            throws SQLException {
        // Updates only a REPLICATION_UNITS row with this UNIT_ID and IS_MASTER = 1, so a client
        // unit's row is never changed. Both callers pass participant.getDesignID() as
        // participantID, so the master unit row must carry that value as its UNIT_ID for the count
        // to be stored.
        String UPDATE_UNIT = new StringBuffer().append("update ")
                .append(dbCon.buildTableQualifier(REPLICATION_UNITS))
                .append(" set ").append(INSTALLED_CLIENTS).append("=? ")
                .append("where ").append(UNIT_ID).append("=? and ")
                .append(IS_MASTER).append("=1").toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(UPDATE_UNIT);
        setNumericParam(1, stmt, dbCon, clientCount);
        setNumericParam(2, stmt, dbCon, participantID);

        // The update count is ignored: if no master unit row matches, nothing changes and no error
        // is raised.
        stmt.executeUpdate();
        stmt.close();

    }

    /**
     * Update name and constraint of a column.
     */
    public static void alterColumn(ConDataBase dbCon, long participantID,
                                   long tableID, Column col)
            throws Exception {
        // Only the name and the three constraint fields change; type, precision, scale, position
        // and key position stay as they were inserted. The row is identified by participant, table
        // and column ID.
        String SQL = new StringBuffer().append("UPDATE ")
                .append(dbCon.buildTableQualifier(RD_TABLE_COLUMN))
                .append(" set ").append(COLUMN_NAME).append("=?,")
                .append(CONSTRAINT_TYPE).append("=?,")
                .append(CONSTRAINT_VALUE1).append("=?,")
                .append(CONSTRAINT_VALUE2).append("=?").append(" where ")
                .append(PARTICIPANT_ID).append("=? and ")
                .append(TABLE_ID).append("=? and ")
                .append(COLUMN_ID).append("=?").toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        stmt.setString(1, col.columnName());
        stmt.setInt(2, col.constraintType());
        stmt.setString(3, col.constraintValue1());
        stmt.setString(4, col.constraintValue2());
        setNumericParam(5, stmt, dbCon, participantID);
        setNumericParam(6, stmt, dbCon, tableID);
        setNumericParam(7, stmt, dbCon, col.columnID());

        // The statement is closed before the count check, so it is released whether or not the
        // check below throws.
        int result = stmt.executeUpdate();
        stmt.close();
        // Exactly one row must change. With 0 (no such column) or 2 or more matching rows an
        // SQLException is thrown whose text is the count, e.g. 0 column updated.
        if (result != 1) {
            throw new SQLException(new StringBuffer().append(result).append(" column updated.")
                            .toString());
        }
    }

    /**
     * Select columns of a Unit table regardless of their column group.
     * 
     * @param dbCon
     * @param participantID
     * @param tableID
     * @param forReplication
     *            selects the columns of column groups with this replication
     *            flag.
     * @return Vector of Column objects
     * @throws Exception
     */
    public static Vector selectColumnsOfUnitTable(ConDataBase dbCon,
                                                  long participantID,
                                                  long tableID,
                                                  boolean forReplication)
            throws Exception {
        // The replication flag is spliced into the SQL text as literal 1 or 0 rather than bound,
        // giving FOR_REPLICATION=1 for true and FOR_REPLICATION=0 for false.
        String temp = "0";

        if (forReplication) {
            temp = "1";
        }
        // Joins RD_TABLE_COLUMN to RD_TABLE_COLUMN_GROUP on COLUMN_GROUP_ID and keeps columns
        // whose group has the requested replication flag, so columns of all matching groups come
        // back in one list ordered by POS.
        String SQL = new StringBuffer().append("select ").append(COLUMN_ID)
                .append(",").append(COLUMN_NAME).append(",").append(SQL_TYPE)
                .append(",").append(TYPE_NAME).append(",").append(COL_PRECISION)
                .append(",").append(SCALE).append(",").append(POS).append(",")
                .append(KEY_POS).append(",").append(CONSTRAINT_TYPE).append(",")
                .append(CONSTRAINT_VALUE1).append(",").append(CONSTRAINT_VALUE2)
                .append(" from ").append(dbCon.buildTableQualifier(RD_TABLE_COLUMN))
                .append(", ").append(dbCon.buildTableQualifier(RD_TABLE_COLUMN_GROUP)).append(" ")
                .append(" where ")
                .append("RD_TABLE_COLUMN").append(".").append(PARTICIPANT_ID)
                .append("=? ").append("AND ")
                .append(dbCon.buildTableQualifier(RD_TABLE_COLUMN)).append(".").append(TABLE_ID)
                .append("=? ").append("AND ")
                .append(dbCon.buildTableQualifier(RD_TABLE_COLUMN_GROUP)).append(".").append(PARTICIPANT_ID)
                .append("=? ").append("AND ")
                .append(dbCon.buildTableQualifier(RD_TABLE_COLUMN_GROUP)).append(".").append(TABLE_ID)
                .append("=? ").append("AND ")
                .append(dbCon.buildTableQualifier(RD_TABLE_COLUMN)).append(".").append(COLUMN_GROUP_ID)
                .append("=")
                .append(dbCon.buildTableQualifier(RD_TABLE_COLUMN_GROUP)).append(".").append(COLUMN_GROUP_ID)
                .append(" AND ")
                .append(dbCon.buildTableQualifier(RD_TABLE_COLUMN_GROUP)).append(".").append(FOR_REPLICATION)
                .append("=").append(temp).append(" order by ")
                .append(POS).append(" asc ").toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        // Participant and table IDs are bound twice, once for each joined table, which is why
        // parameters 3 and 4 repeat the values of 1 and 2. installTableOfParticipant passes -1 as
        // participantID to read design-level groups.
        setNumericParam(1, stmt, dbCon, participantID);
        setNumericParam(2, stmt, dbCon, tableID);
        setNumericParam(3, stmt, dbCon, participantID);
        setNumericParam(4, stmt, dbCon, tableID);

        ResultSet result = stmt.executeQuery();

        // Columns from different groups are interleaved by position, unlike
        // selectColumnGroupsOfTable, which keeps them per group.
        Vector cols = new Vector();
        while (result.next()) {
            long columnID = result.getLong(1);
            String columnName = result.getString(2);
            int sqlType = result.getInt(3);
            String typeName = result.getString(4);
            int precision = result.getInt(5);
            int scale = result.getInt(6);
            int pos = result.getInt(7);
            int keyPos = result.getInt(8);
            int constraintType = result.getInt(9);
            String constraintValue1 = result.getString(10);
            String constraintValue2 = result.getString(11);

            Column col = new Column(columnID, columnName, sqlType, typeName,
                    precision, scale, pos, keyPos, constraintType,
                    constraintValue1, constraintValue2);
            cols.add(col);
        }
        result.close();
        stmt.close();

        return cols;
    }

    /**
     * Select all participant configurations.
     * 
     * @param dbCon
     * @return Vector of ParticipantConfig objects.
     * @throws SQLException
     */
    public static Vector selectParticipantConfigs(ConDataBase dbCon)
            throws SQLException {
        // Returns every stored configuration, ordered by host and then by database, so the listing
        // is stable between calls.
        String SQL = new StringBuffer().append("select ").append(SERVER_NODE)
                .append(",").append(DATA_BASE)
                .append(",").append(USE_SSL)
                .append(",").append(JDBC_DRIVER)
                .append(" from ").append(dbCon.buildTableQualifier(RD_PARTICIPANT_CONFIG))
                .append(" order by ").append(SERVER_NODE).append(",")
                .append(DATA_BASE).append(" asc ").toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        ResultSet result = stmt.executeQuery();

        Vector participants = new Vector();
        while (result.next()) {
            String host = result.getString(1);
            String database = result.getString(2);
            boolean useSSL = result.getBoolean(3);
            String jdbcDriver = result.getString(4);

            ParticipantConfig part = new ParticipantConfig(host, database, useSSL, jdbcDriver);
            participants.add(part);
        }
        result.close();
        stmt.close();

        return participants;
    }

    /**
     * Checks if a unit node exists.
     * 
     * @param dbCon
     * @param server
     * @param database
     * @return true if a participant with this server and database exists.
     * @throws SQLException
     */
    public static boolean existsUnitNode(ConDataBase dbCon, String server,
                                         String database)
            throws SQLException {
        // Selects a constant 1, so only the existence of a row matters. Any participant of any
        // design, master or client, on that server and database makes this true.
        String SQL = new StringBuffer().append("select 1").
                append(" from ").append(dbCon.buildTableQualifier(RD_PARTICIPANT)).
                append(" where ").append(SERVER_NODE).append("=? and ").
                append(DATA_BASE).append("=? ").toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        stmt.setString(1, server);
        stmt.setString(2, database);

        ResultSet result = stmt.executeQuery();
        // If the driver returned no result set, the method returns false without closing the
        // statement; an empty result set is handled by the next() branch below.
        if (result == null) {
            return false;
        }
        if (result.next()) {
            result.close();
            stmt.close();
            return true;
        }
        result.close();
        stmt.close();

        return false;
    }

    /**
     * Count replication units
     * 
     * @param dbCon
     * @return number of units, -1 if no result.
     * @throws SQLException
     */
    public static long selectClientUnitCount(ConDataBase dbCon)
            throws SQLException {
        // count(*) returns a single row, so the result is the number of all REPLICATION_UNITS
        // rows, master unit included; the -1 path only applies when no result set is returned.
        long count = 0;

        String SQL = new StringBuffer().append("select count(*) from ").
                append(dbCon.buildTableQualifier(REPLICATION_UNITS)).toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);

        ResultSet result = stmt.executeQuery();
        // A missing result set yields -1 and leaves the statement unclosed; an empty table yields
        // 0 through count(*).
        if (result == null) {
            return -1;
        }
        if (result.next()) {
            count = result.getLong(1);
        }
        result.close();
        stmt.close();

        return count;
    }

    /**
     * Count all installed clients
     * 
     * @param dbCon
     * @param designID
     * @return number of installed clients, -1 if no result.
     * @throws SQLException
     */
    public static long selectInstalledClientCount(ConDataBase dbCon,
                                                  long designID)
            throws SQLException {
        long count = 0;

        // Counts non-master participants of the design whose IS_INSTALLED flag is 1. E.g. a master
        // plus three clients of which two are installed gives 2; the master never counts.
        String SQL = new StringBuffer().append("select count(*) from ").
                append(dbCon.buildTableQualifier(RD_PARTICIPANT)).
                append(" where design_id =? and ").
                append(IS_MASTER).append(" = 0 and ").
                append(IS_INSTALLED).append("=1").toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        setNumericParam(1, stmt, dbCon, designID);

        ResultSet result = stmt.executeQuery();
        if (result == null) {
            return -1;
        }
        if (result.next()) {
            count = result.getLong(1);
        }
        result.close();
        stmt.close();

        return count;
    }

    /**
     * Get stored passwords for JMS destination.
     * 
     * @param dbCon
     * @param destID
     * @param isQueueDest
     *            true if destination is a queue.
     * @return return array of read and write password. Returns null if it does
     *         not exist.
     * @throws SQLException
     */
    public static String[] selectMsgDestPasswords(ConDataBase dbCon,
                                                  long destID,
                                                  boolean isQueueDest)
            throws SQLException {
        // destID is compared with DESIGN_ID, so it must be a design ID. isQueueDest picks the
        // queue row or the topic row that insertDestAuth wrote for that design.
        String SQL = new StringBuffer().append("select ").append(RD_DEST_READ_PASS)
                .append(",").append(RD_DEST_WRITE_PASS).append(" from ")
                .append(dbCon.buildTableQualifier(RD_PARTICIPANT_AUTH)).append(" where ")
                .append(DESIGN_ID).append("=? and ").append(RD_DEST_IS_QUEUE)
                .append("=?").toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        // setLong is used directly here instead of setNumericParam, so the design ID is always
        // bound as a long.
        stmt.setLong(1, destID);
        stmt.setBoolean(2, isQueueDest);

        ResultSet result = stmt.executeQuery();

        if (result == null) {
            return null;
        }
        // Only the first row is read. Index 0 holds the read password and index 1 the write
        // password, following the select column order; no row returns null.
        if (result.next()) {
            String[] ret = new String[2];

            ret[0] = result.getString(1);
            ret[1] = result.getString(2);
            result.close();
            stmt.close();

            return ret;
        }
        result.close();
        stmt.close();

        return null;
    }

    /**
     * Select one write password. The same write password is used on all JMS
     * destinations.
     * 
     * @param dbCon
     * @return a write password, null if none exists.
     * @throws SQLException
     */
    public static String selectTheOneAnyOnlyMsgDestWritePass(ConDataBase dbCon)
            throws SQLException {
        // No filter at all: the write password of whichever row comes first is returned.
        // insertDestAuth relies on this to reuse one write password for every destination it
        // creates; null means no row exists yet.
        String SQL = new StringBuffer().append("select ").append(RD_DEST_WRITE_PASS).
                append(" from ").append(dbCon.buildTableQualifier(RD_PARTICIPANT_AUTH)).toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);

        ResultSet result = stmt.executeQuery();

        if (result == null) {
            return null;
        }
        // Only the first row is read.
        if (result.next()) {
            String ret = result.getString(1);
            result.close();
            stmt.close();

            return ret;
        }
        result.close();
        stmt.close();

        return null;
    }

    /**
     * Returns the configuration of a participant database, based on host and
     * database name.
     * 
     * @param dbCon
     * @param server
     * @param database
     * @return ParticipantConfig object, null if not found.
     * @throws SQLException
     */
    public static ParticipantConfig selectParticipantConfig(ConDataBase dbCon,
                                                            String server,
                                                            String database)
            throws SQLException {
        ParticipantConfig part = null;

        // Host and database are the lookup key, and only the SSL flag and driver class are read.
        String SQL = new StringBuffer().append("select ").append(USE_SSL).append(",")
                .append(JDBC_DRIVER).append(" from ")
                .append(dbCon.buildTableQualifier(RD_PARTICIPANT_CONFIG)).append(" where ")
                .append(SERVER_NODE).append("=? and ")
                .append(DATA_BASE).append("=?").toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        stmt.setString(1, server);
        stmt.setString(2, database);

        ResultSet result = stmt.executeQuery();
        if (result.next()) {
            boolean useSSL = result.getBoolean(1);
            String jdbcDriver = result.getString(2);

            // The returned object echoes the caller's server and database strings together with
            // the stored SSL flag and driver; no match leaves part null.
            part = new ParticipantConfig(server, database, useSSL, jdbcDriver);
        }
        result.close();
        stmt.close();

        return part;
    }

    /**
     * Select participants from replication store, including passwords.
     * 
     * @param dbCon
     * @param designID
     *            ignored if not positive.
     * @param master
     * @param clients
     * @return Vector of Participant objects
     * @throws SQLException
     */
    public static Vector selectParticipants(ConDataBase dbCon, long designID,
                                            boolean master, boolean clients)
            throws SQLException {
        // Asking for neither masters nor clients would select nothing, so it is rejected with an
        // SQLException before any SQL is built.
        if (!master && !clients) {
            throw new SQLException("At least master or client unit has to be selected");
        }

        Vector parts = new Vector();

        String SQL = new StringBuffer().append("select ").append(DESIGN_ID)
                .append(",").append(PARTICIPANT_ID).append(",").append(
                PARTICIPANT_NAME).append(",").append(PARTICIPANT_TYPE)
                .append(",").append(SERVER_NODE).append(",").append(DATA_BASE)
                .append(",").append(REP_USER).append(",").append(REP_PASSWORD)
                .append(",").append(IS_MASTER).append(",").append(IS_INSTALLED)
                .append(" from ").append(dbCon.buildTableQualifier(RD_PARTICIPANT))
                .toString();

        // A positive designID restricts the listing to one design; 0 or a negative ID lists
        // participants of all designs.
        if (designID > 0) {
            SQL = new StringBuffer().append(SQL).append(" where ").append(DESIGN_ID)
                    .append("=? ").toString();
        }

        // Exactly one of master and clients set means an IS_MASTER = ? condition is added; with
        // both set no IS_MASTER filter is needed.
        if (master && !clients || !master && clients) { // only master or only
            // slaves
            if (designID > 0) {
                // The design clause already ends with a space, so "and" joins directly after it;
                // without a design clause a where is opened here instead.
                SQL = new StringBuffer().append(SQL).append("and").toString();
            } else {
                SQL = new StringBuffer().append(SQL).append(" where").toString();
            }
            SQL = new StringBuffer().append(SQL).append(" ").append(IS_MASTER)
                    .append("=?").toString();
        }
        // Masters sort first (IS_MASTER descending), then by participant name, host and database,
        // so a single design's listing begins with its master.
        SQL = new StringBuffer().append(SQL)
                .append(" order by ")
                .append(IS_MASTER)
                .append(" desc")
                .append(", ")
                .append(PARTICIPANT_NAME)
                .append(",").append(SERVER_NODE).append(",")
                .append(DATA_BASE).append(" asc ").toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);

        // Parameter positions follow the clauses added above: the design ID takes position 1 when
        // present, pushing the master flag to 2. E.g. designID 7, master only binds 1 = 7, 2 =
        // true; designID -1, clients only binds 1 = false.
        if (designID > 0) {
            setNumericParam(1, stmt, dbCon, designID);
        }

        if (master && !clients || !master && clients) {
            if (designID > 0) {
                stmt.setBoolean(2, master);
            } else {
                stmt.setBoolean(1, master);
            }
        }
        /*
         * else nothing - both master and clients have to be selected
         */

        ResultSet result = stmt.executeQuery();
        // With no result set the empty vector is returned and the statement stays open.
        if (result == null) {
            return parts;
        }

        while (result.next()) {
            long newDesignID = result.getLong(1);
            long unitID = result.getLong(2);
            String unitName = result.getString(3);
            int unitType = result.getInt(4);
            String host = result.getString(5);
            String database = result.getString(6);

            // User and password are stored encrypted and decrypted row by row. A failure of either
            // decrypt aborts the whole listing with an SQLException carrying only the original
            // exception's text.
            String cRepUser = result.getString(7);
            String repUser = "";
            String cRepPassword = result.getString(8);
            String repPassword = "";
            try {
                repPassword = dbCon.getCryptObject().decrypt(cRepPassword);
                repUser = dbCon.getCryptObject().decrypt(cRepUser);
            } catch (Exception ex) {
                throw new SQLException(ex.toString());
            }
            // Master and installed flags are read after decryption, so a decrypt failure stops
            // processing before the row is used.
            boolean isMaster = result.getBoolean(9);
            boolean isInstalled = result.getBoolean(10);

            Participant part = new Participant(newDesignID, unitID, unitName,
                    unitType, host, database, repUser, repPassword, isMaster, isInstalled);
            parts.add(part);
        }
        result.close();
        stmt.close();

        return parts;
    }

    /**
     * Get unit representing master database.
     * 
     * @param dbCon
     * @param unitName
     * @return Participant object, null if not found.
     * @throws SQLException
     */
    public static Participant selectMasterParticipantByName(ConDataBase dbCon,
                                                            String unitName)
            throws SQLException {
        // Only IS_MASTER = 1 rows match the name. If several masters share it, the first row
        // returned is used.
        String SQL = new StringBuffer().append("select ").append(DESIGN_ID)
                .append(",").append(PARTICIPANT_ID).append(",").
                append(PARTICIPANT_TYPE).append(",").append(SERVER_NODE)
                .append(",").append(DATA_BASE).append(",").append(REP_USER)
                .append(",").append(REP_PASSWORD).append(",").
                append(IS_INSTALLED).append(" from ").
                append(dbCon.buildTableQualifier(RD_PARTICIPANT)).
                append(" where ").append(IS_MASTER).append("=1 and ").
                append(PARTICIPANT_NAME).append(" = ?").toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        stmt.setString(1, unitName);

        ResultSet result = stmt.executeQuery();
        if (result == null) {
            return null;
        }
        if (result.next()) {
            long newDesignID = result.getLong(1);
            long unitID = result.getLong(2);
            int unitType = result.getInt(3);
            String host = result.getString(4);
            String database = result.getString(5);
            String cRepUser = result.getString(6);
            String repUser = "";
            String cRepPassword = result.getString(7);
            String repPassword = "";
            try {
                repPassword = dbCon.getCryptObject().decrypt(cRepPassword);
                repUser = dbCon.getCryptObject().decrypt(cRepUser);
            } catch (Exception ex) {
                throw new SQLException(ex.toString());
            }
            boolean isInstalled = result.getBoolean(8);

            // isMaster is passed as true because the query matched only master rows; the unit name
            // is the one the caller supplied.
            Participant part = new Participant(newDesignID, unitID, unitName,
                    unitType, host, database, repUser, repPassword, true, isInstalled);
            result.close();
            stmt.close();

            return part;
        }
        result.close();
        stmt.close();

        return null;
    }

    /**
     * Get participant representing client database. designID gives the link to a
     * replication. The name of the unit replication clients is not unique over
     * all replications.
     * 
     * @param dbCon
     * @param unitName
     * @param designID
     * @return Participant object, null if not found.
     * @throws SQLException
     */
    public static Participant selectClientParticipantByName(ConDataBase dbCon,
                                                            String unitName,
                                                            long designID)
            throws SQLException {
        // Matches only client rows (IS_MASTER = 0) inside the given design; the first matching row
        // is used and null means none.
        String SQL = new StringBuffer().append("select ").
                append(PARTICIPANT_ID).append(",").
                append(PARTICIPANT_TYPE).append(",").append(SERVER_NODE).
                append(",").append(DATA_BASE).append(",").
                append(REP_USER).append(",").append(REP_PASSWORD).append(",").
                append(IS_INSTALLED).append(" from ").
                append(dbCon.buildTableQualifier(RD_PARTICIPANT)).
                append(" where ").append(IS_MASTER).append("=0 and ").
                append(DESIGN_ID).append("=? and ").
                append(PARTICIPANT_NAME).append(" = ?").toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        // The design ID is bound with setLong directly, before the name.
        stmt.setLong(1, designID);
        stmt.setString(2, unitName);

        ResultSet result = stmt.executeQuery();
        if (result == null) {
            return null;
        }
        if (result.next()) {
            long unitID = result.getLong(1);
            int unitType = result.getInt(2);
            String host = result.getString(3);
            String database = result.getString(4);
            String cRepUser = result.getString(5);
            String repUser = "";
            String cRepPassword = result.getString(6);
            String repPassword = "";
            try {
                repPassword = dbCon.getCryptObject().decrypt(cRepPassword);
                repUser = dbCon.getCryptObject().decrypt(cRepUser);
            } catch (Exception ex) {
                throw new SQLException(ex.toString());
            }
            boolean isInstalled = result.getBoolean(7);

            // isMaster is false because only client rows were matched; the design ID and name come
            // from the arguments.
            Participant part = new Participant(designID, unitID, unitName,
                    unitType, host, database, repUser, repPassword, false, isInstalled);
            result.close();
            stmt.close();

            return part;
        }
        result.close();
        stmt.close();

        return null;
    }

    /**
     * Get client dispatcher - represented by participant's key. Parent
     * designnode is supposed to be known.
     * 
     * @param dbCon
     * @param participantID
     * @return Participant object
     * @throws SQLException
     */
    public static Participant selectParticipant(ConDataBase dbCon,
                                                long participantID)
            throws SQLException {
        Participant part = null;

        // Looks up by PARTICIPANT_ID alone, across all designs, and reads every other field of the
        // participant.
        String SQL = new StringBuffer().append("select ").append(DESIGN_ID)
                .append(",").append(PARTICIPANT_NAME).append(",").
                append(PARTICIPANT_TYPE).append(",").append(SERVER_NODE)
                .append(",").append(DATA_BASE).append(",").append(REP_USER)
                .append(",").append(REP_PASSWORD).append(",").append(IS_MASTER)
                .append(",").append(IS_INSTALLED).append(" from ")
                .append(dbCon.buildTableQualifier(RD_PARTICIPANT))
                .append(" where ").append(PARTICIPANT_ID).append("=? ").toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        setNumericParam(1, stmt, dbCon, participantID);

        ResultSet result = stmt.executeQuery();
        if (result == null) {
            return part;
        }
        // The loop overwrites part on each row, so if several rows share the ID the last one
        // returned wins; no row leaves part null.
        while (result.next()) {
            long designID = result.getLong(1);
            String unitName = result.getString(2);
            int unitType = result.getInt(3);
            String host = result.getString(4);
            String database = result.getString(5);
            String cRepUser = result.getString(6);
            String repUser = "";
            String cRepPassword = result.getString(7);
            String repPassword = "";
            try {
                repPassword = dbCon.getCryptObject().decrypt(cRepPassword);
                repUser = dbCon.getCryptObject().decrypt(cRepUser);
            } catch (Exception ex) {
                throw new SQLException(ex.toString());
            }
            boolean isMaster = result.getBoolean(8);
            boolean isInstalled = result.getBoolean(9);

            part = new Participant(designID, participantID, unitName, unitType,
                    host, database, repUser, repPassword, isMaster, isInstalled);
        }

        result.close();
        stmt.close();

        return part;
    }

    /**
     * Count installed participants of a replication including master.
     * 
     * @param dbCon
     * @param designID
     * @return number of installed participants, -1 if no result.
     * @throws SQLException
     */
    public static long selectNumberOfInstalledParticipants(ConDataBase dbCon,
                                                           long designID)
            throws SQLException {
        // -1 survives only when no result set or no row is returned; count(*) otherwise yields 0
        // or more. The master is counted, since IS_MASTER is not filtered.
        long count = -1;

        String SQL = new StringBuffer().append("select count(*) from ")
                .append(dbCon.buildTableQualifier(RD_PARTICIPANT))
                .append(" where ").append(DESIGN_ID)
                .append("=? and ").append(IS_INSTALLED).append("=1")
                .toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        setNumericParam(1, stmt, dbCon, designID);

        ResultSet result = stmt.executeQuery();
        if (result == null) {
            return count;
        }
        if (result.next()) {
            count = result.getLong(1);
        }
        result.close();
        stmt.close();

        return count;
    }

    /**
     * Select all tables of one unit participant.
     * 
     * @param dbCon
     * @param designID
     * @param participantID
     * @return Vector of UnitTable objects.
     * @throws SQLException
     */
    public static Vector selectUnitTables(ConDataBase dbCon,
                                          long designID,
                                          long participantID)
            throws SQLException {
        // Reads the RD_PARTICIPANT_TABLE associations of one participant in one design, without
        // ordering and without column groups; callers such as installTableOfParticipant load
        // groups afterwards with loadColumnGroups.
        String SQL = new StringBuffer().append("select ")
                .append(REP_TABLE_ID).append(",").append(TABLE_ID)
                .append(",").append(TABLE_SERVER).append(",").
                append(TABLE_DATABASE).append(",").append(TABLE_SCHEMA)
                .append(",").append(TABLE_NAME).append(",").append(
                IS_MASTER_TABLE).append(" from ")
                .append(dbCon.buildTableQualifier(RD_PARTICIPANT_TABLE))
                .append(" where ").append(DESIGN_ID)
                .append("=? and ").append(PARTICIPANT_ID)
                .append("=?").toString();
        Vector tables = new Vector();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);

        setNumericParam(1, stmt, dbCon, designID);
        setNumericParam(2, stmt, dbCon, participantID);
        ResultSet result = stmt.executeQuery();
        if (result == null) {
            return tables;
        }

        while (result.next()) {
            long repTableID = result.getLong(1);
            long tableID = result.getLong(2);
            String server = result.getString(3);
            String database = result.getString(4);
            String schema = result.getString(5);
            String name = result.getString(6);
            boolean isMasterTab = result.getBoolean(7);

            // Design and participant IDs are taken from the arguments; the rest comes from the
            // row.
            UnitTable table = new UnitTable(designID, participantID,
                    repTableID, tableID, server, database, schema, name, isMasterTab);
            tables.add(table);
        }
        result.close();
        stmt.close();

        return tables;
    }

    /**
     * Get informations of one unit table, based on schema and table name.
     * 
     * @param dbCon
     * @param designID
     * @param participantID
     * @param schema
     * @param table
     * @return UnitTable object, null if not found.
     * @throws SQLException
     */
    public static UnitTable selectUnitTable(ConDataBase dbCon,
                                            long designID,
                                            long participantID,
                                            String schema,
                                            String table)
            throws SQLException {

        // Looks up one association by schema and name within a design and participant; only the
        // first matching row is used.
        String SQL = new StringBuffer().append("select ")
                .append(REP_TABLE_ID).append(",").append(TABLE_ID)
                .append(",").append(TABLE_SERVER).append(",").
                append(TABLE_DATABASE).append(",").append(IS_MASTER_TABLE)
                .append(" from ").append(dbCon.buildTableQualifier(RD_PARTICIPANT_TABLE))
                .append(" where ").append(DESIGN_ID).append("=? and ").
                append(PARTICIPANT_ID).append("=? and ")
                .append(TABLE_SCHEMA).append("=? and ").
                append(TABLE_NAME).append("=?").toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        // Design and participant IDs are bound as their decimal text with setString, e.g. 42
        // becomes "42", rather than through setNumericParam.
        stmt.setString(1, Long.toString(designID));
        stmt.setString(2, Long.toString(participantID));
        stmt.setString(3, schema);
        stmt.setString(4, table);

        ResultSet result = stmt.executeQuery();
        if (result == null) {
            return null;
        }
        if (result.next()) {
            long repTableID = result.getLong(1);
            long tableID = result.getLong(2);
            String server = result.getString(3);
            String database = result.getString(4);

            boolean isMasterTab = result.getBoolean(5);
            UnitTable unitTable = new UnitTable(designID, participantID,
                    repTableID, tableID, server, database, schema, table, isMasterTab);
            result.close();
            stmt.close();

            return unitTable;
        }
        result.close();
        stmt.close();

        return null;
    }

    /**
     * Get informations of one unit table, based on the table ID.
     * 
     * @param dbCon
     * @param designID
     * @param participantID
     * @param tableID
     * @return UnitTable object, null if not found.
     * @throws SQLException
     */
    public static UnitTable selectUnitTable(ConDataBase dbCon,
                                            long designID,
                                            long participantID,
                                            long tableID)
            throws SQLException {

        // Same lookup as the name-based variant, but keyed by table ID, so schema and name are
        // read from the row.
        String SQL = new StringBuffer().append("select ").
                append(REP_TABLE_ID).append(",").append(TABLE_SERVER)
                .append(",").append(TABLE_DATABASE).
                append(",").append(TABLE_SCHEMA).
                append(",").append(TABLE_NAME).append(",").append(IS_MASTER_TABLE)
                .append(" from ").
                append(dbCon.buildTableQualifier(RD_PARTICIPANT_TABLE)).
                append(" where ").append(DESIGN_ID).append("=? and ").
                append(PARTICIPANT_ID).append("=? and ").
                append(TABLE_ID).append("=?").toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        // All three IDs are bound as decimal text with setString, as in the name-based variant.
        stmt.setString(1, Long.toString(designID));
        stmt.setString(2, Long.toString(participantID));
        stmt.setString(3, Long.toString(tableID));

        ResultSet result = stmt.executeQuery();
        if (result == null) {
            return null;
        }
        if (result.next()) {
            long repTableID = result.getLong(1);
            String server = result.getString(2);
            String database = result.getString(3);
            String schema = result.getString(4);
            String table = result.getString(5);

            boolean isMasterTab = result.getBoolean(6);
            UnitTable unitTable = new UnitTable(designID, participantID,
                    repTableID, tableID, server, database, schema, table, isMasterTab);
            result.close();
            stmt.close();

            return unitTable;
        }
        result.close();
        stmt.close();

        return null;
    }

    /**
     * Gets the number of installations of a table by units whose type is not
     * 1.
     * 
     * @param dbCon
     * @param schema
     * @param name
     * @return number of installed tables, -1 if no result.
     * @throws SQLException
     */
    private static long tablesInstalled(ConDataBase dbCon,
                                        String schema,
                                        String name)
            throws SQLException {
        // Joins REPLICATION_UNITS to REPLICATION_TABLES on UNIT_ID and counts registrations of
        // schema.name by units whose UNIT_TYPE is not 1. Units of type 1 never get marked tables
        // (see installTableOfParticipant), so they are left out of the count.
        String SELECT_INSTALLED_TABLE_COUNT = new StringBuffer().
                append("select count(*) from ").
                append(dbCon.buildTableQualifier(REPLICATION_UNITS)).
                append(", ").
                append(dbCon.buildTableQualifier(REPLICATION_TABLES)).
                append(" where ").
                append(REPLICATION_TABLES).
                append(".").append(TABLE_SCHEMA).append(" = ? and ").
                append(REPLICATION_TABLES).
                append(".").append(TABLE_NAME).append(" = ? and ").
                append(REPLICATION_UNITS).
                append(".").append(UNIT_ID).append(" = ").
                append(REPLICATION_TABLES).
                append(".").append(UNIT_ID).append(" and ").
                append(REPLICATION_UNITS).
                append(".").append(UNIT_TYPE).
                append(" != ").append(1).
                toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SELECT_INSTALLED_TABLE_COUNT);
        stmt.setString(1, schema);
        stmt.setString(2, name);
        stmt.execute();

        ResultSet result = stmt.executeQuery();
        // -1 marks no result. Callers compare with < 1 (install) and < 2 (uninstall), so -1 is
        // treated like "not installed anywhere".
        long count = -1;
        if (result != null) {
            if (result.next()) {
                count = result.getLong(1);
            }
        }
        if (result != null) {
            result.close();
        }
        stmt.close();

        return count;
    }

    /**
     * Unmarks the replicated tables of a participant unit, unless they are
     * still used by other units.
     * 
     * @param dbCon
     * @param participant
     */
    private static void unmarkTablesOfPaticipantUnit(ConDataBase dbCon,
                                                     Participant participant)
            throws SQLException {
        // For a min database UNIT_ID is appended to the select list; the loop below reads only the
        // first five columns in both cases.
        String minDBUnit = (dbCon.isMinDB()) ? ", " + UNIT_ID : "";
        String SQL0 = new StringBuffer().
                append("select ").
                append(TABLE_SCHEMA).append(", ").
                append(TABLE_NAME).append(", ").
                append(SHADOW_TABLE_NAME).append(", ").
                append(VERSION_TABLE_NAME).append(", ").
                append(AUDIT_TABLE_NAME).
                append(minDBUnit).
                append(" from ").
                append(dbCon.buildTableQualifier(REPLICATION_TABLES)).
                append(" where ").append(UNIT_ID).append(" = ?").
                append(" order by ").
                append(UNIT_ID).append(" asc, ").
                append(TABLE_SCHEMA).append(" asc, ").
                append(TABLE_NAME).append(" asc").
                toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL0);
        setNumericParam(1, stmt, dbCon, participant.getParticipantID());
        stmt.execute();

        ResultSet result = stmt.executeQuery();
        if (result == null) {
            return;
        }

        // Each REPLICATION_TABLES row of this unit supplies the table and the names of its shadow,
        // version and audit tables for unmarking.
        while (result.next()) {
            String schema = result.getString(1);
            String name = result.getString(2);
            String shadowTableName = result.getString(3);
            String versionTableName = result.getString(4);
            String auditTableName = result.getString(5);

            // unmark table if it is installed and not used by other
            // unit replications
            if (participant.getParticipantType() == 2 ||
                    participant.getParticipantType() == 0) {
                // Only types 2 and 0 had tables marked by installTableOfParticipant, so only they
                // unmark. A client always unmarks (1 is below 2). A master counts installs first;
                // its own row is still present, so 1 means no other unit uses the table, while 2
                // or more keeps the marking.
                long installed = 1;
                if (participant.isMaster()) {
                    installed = tablesInstalled(dbCon, schema, name);
                }
                if (installed < 2) {
                    // Min and max databases use separate SQLBuilder routines, matching the mark
                    // routines chosen in installTableOfParticipant.
                    if (dbCon.isMinDB()) {
                        SQLBuilder.unMarkMinTableForRep(dbCon.getConnection(),
                                dbCon.getSyncSchema(),
                                schema,
                                name,
                                shadowTableName,
                                versionTableName,
                                auditTableName);
                    } else {
                        SQLBuilder.unMarkMaxTableForRep(dbCon.getConnection(),
                                dbCon.getSyncSchema(),
                                schema,
                                name,
                                shadowTableName,
                                versionTableName,
                                auditTableName);
                    }
                }
            } // else not supported
        }
        result.close();
        stmt.close();
    }

    /**
     * Delete all participants of a design node including their column groups,
     * columns, configurations, destination authorizations and table
     * associations.
     * 
     * @param dbCon
     * @param designID
     * @throws Exception
     */
    public static void deleteUnitNode(ConDataBase dbCon, long designID)
            throws Exception {
        // Participants are read before their rows are deleted, because the loop below still needs
        // each one's ID, host, database and master flag.
        Vector repPart = selectParticipants(dbCon, designID, true, true);

        // Deletes every participant of the design, master and clients, in one statement.
        String SQL = new StringBuffer().append("delete from ")
                .append(dbCon.buildTableQualifier(RD_PARTICIPANT)).append(" where ")
                .append(DESIGN_ID).append("=?").toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        setNumericParam(1, stmt, dbCon, designID);

        stmt.execute();
        stmt.close();

        // Each participant's leftovers are removed one by one after its RD_PARTICIPANT row is
        // gone.
        for (int i = 0; i < repPart.size(); i++) {
            Participant part = (Participant) repPart.get(i);
            // tableID -1 means no table restriction, so these remove all column groups and columns
            // stored under the participant's ID.
            deleteColumnGroups(dbCon, part.getParticipantID(), -1);
            deleteColumns(dbCon, part.getParticipantID(), -1);
            // Runs after the participant rows are gone, so a configuration survives only if a
            // participant of another design still uses the same host and database.
            deleteParticipantConfig(dbCon, part.getHost(), part.getDataBase());
            // Destination passwords are keyed by design, so removing them once for the master
            // clears the design's queue and topic rows.
            if (part.isMaster()) {
                deleteDestAuth(dbCon, part);
            }
        }

        // The table associations go last; this call removes only RD_PARTICIPANT_TABLE rows, since
        // groups and columns were handled in the loop.
        deleteAllTablesOfDesignNode(dbCon, designID);
    }

    /**
     * Delete one unit participant including deleting its table associations
     * and the columns of them.
     * 
     * @param dbCon
     * @param part
     *            of parent replication design.
     * @throws SQLException
     */
    public static void deleteParticipant(ConDataBase dbCon, Participant part)
            throws SQLException {

        /*
         * REPLICATION TABLES NOT reduced - table prepared for replication.
         */

        String SQL;
        // Removes exactly one participant row, identified by both design and participant ID. The
        // REPLICATION_ tables on any target are not touched here.
        SQL = new StringBuffer().append("delete from ")
                .append(dbCon.buildTableQualifier(RD_PARTICIPANT))
                .append(" where ")
                .append(DESIGN_ID).append("=?").append(" and ")
                .append(PARTICIPANT_ID).append("=?").toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);

        setNumericParam(1, stmt, dbCon, part.getDesignID());
        setNumericParam(2, stmt, dbCon, part.getParticipantID());
        stmt.execute();
        stmt.close();

        // Removes the participant's table associations along with all column groups and columns
        // stored under its ID.
        deleteAllTablesOfParticipant(dbCon, part.getDesignID(),
                part.getParticipantID());

        // Runs after the participant row is deleted, so the configuration is removed only if no
        // other participant shares host and database; the result code is ignored.
        deleteParticipantConfig(dbCon, part.getHost(), part.getDataBase());
    }

    /**
     * Remove replication unit, its tables, columns and client constraints.
     * 
     * @param dbConSource
     *            connection to the source database.
     * @param dbConTarget
     *            connection to the database on which the unit is installed.
     * @param participant
     *            to be uninstalled.
     * @param maintainClientCount
     *            if true, the client count of the master is decreased.
     * @throws SQLException
     */
    public static void unInstallReplicationUnit(ConDataBase dbConSource,
                                                ConDataBase dbConTarget,
                                                Participant participant,
                                                boolean maintainClientCount)
            throws SQLException {
        // Unmarking has to come first: it reads this unit's REPLICATION_TABLES rows, and for a
        // master it counts installs that still include them. The deletes below remove those rows.
        unmarkTablesOfPaticipantUnit(dbConTarget, participant);

        // This and the next two deletes run on the target and are keyed by the participant ID as
        // UNIT_ID, removing the unit row, its table registrations and its column registrations.
        String DELETE_UNIT = new StringBuffer().
                append("delete from ").
                append(dbConTarget.buildTableQualifier(REPLICATION_UNITS)).
                append(" where ").append(UNIT_ID).append(" = ?").
                toString();
        PreparedStatement stmt = dbConTarget.getConnection().prepareStatement(DELETE_UNIT);
        setNumericParam(1, stmt, dbConTarget, participant.getParticipantID());

        stmt.executeUpdate();
        stmt.close();

        // The participant's table registrations go next, after unmarking has finished reading
        // them.
        String DELETE_TABLES = new StringBuffer().
                append("delete from ").
                append(dbConTarget.buildTableQualifier(REPLICATION_TABLES)).
                append(" where ").append(UNIT_ID).append(" = ?").
                toString();
        PreparedStatement stmt2 = dbConTarget.getConnection().prepareStatement(DELETE_TABLES);
        setNumericParam(1, stmt2, dbConTarget, participant.getParticipantID());

        stmt2.executeUpdate();
        stmt2.close();

        // Column registrations written by insertReplicationColumn are removed by the same unit ID.
        String DELETE_COLS = new StringBuffer().
                append("delete from ").
                append(dbConTarget.buildTableQualifier(REPLICATION_TABLE_COLUMNS)).
                append(" where ").append(UNIT_ID).append(" = ?").
                toString();
        PreparedStatement stmt3 = dbConTarget.getConnection().prepareStatement(DELETE_COLS);
        setNumericParam(1, stmt3, dbConTarget, participant.getParticipantID());

        stmt3.executeUpdate();
        stmt3.close();

        // remove constraints done at REPLICATION_CLIENT_CONSTRAINT table too
        String DELETE_CONSTRAINTS = new StringBuffer().
                append("delete from ").
                append(dbConSource.buildTableQualifier(REPLICATION_CLIENT_CONSTRAINT)).
                append(" where ").append(CLIENT_ID).append(" = ?").
                toString();
        // installTableOfParticipant stores client constraints on the source and, when the URLs
        // differ, also on the target, so both copies are removed, source first.
        PreparedStatement stmt4 = dbConSource.getConnection().prepareStatement(DELETE_CONSTRAINTS);
        setNumericParam(1, stmt4, dbConTarget, participant.getParticipantID());
        stmt4.executeUpdate();
        stmt4.close();

        // Second delete of client constraints, this time on the target connection.
        DELETE_CONSTRAINTS = new StringBuffer().
                append("delete from ").
                append(dbConTarget.buildTableQualifier(REPLICATION_CLIENT_CONSTRAINT)).
                append(" where ").append(CLIENT_ID).append(" = ?").
                toString();
        PreparedStatement stmt5 = dbConTarget.getConnection().prepareStatement(DELETE_CONSTRAINTS);
        setNumericParam(1, stmt5, dbConTarget, participant.getParticipantID());
        stmt5.executeUpdate();
        stmt5.close();

        // Masters are not part of the client count. For a client uninstall the installed client
        // count is re-read from the source and reduced by one, then written to the master unit
        // row, e.g. 3 becomes 2.
        if (!participant.isMaster() && maintainClientCount) {
            long installedClientCount = selectInstalledClientCount(dbConSource,
                    participant.getDesignID());
            installedClientCount--;
            alterClientCount(dbConSource, installedClientCount,
                    participant.getDesignID());
        }
    }

    /**
     * Install or update a replication unit.<br>
     * 
     * @param dbConSource
     *            the connection on the source server
     * @param dbConTarget
     *            the connection to the target server
     * @param participant
     *            the participant to install
     * @throws Exception
     *             exceptions from called DB methods or thrown by
     *             installTableOfParticipant
     */
    public static void installReplicationUnit(ConDataBase dbConSource,
                                              ConDataBase dbConTarget,
                                              Participant participant)
            throws Exception {
        // Every character of the unit name must be a Java identifier part (letters, digits,
        // underscore, dollar and similar). E.g. unit_1 passes, while unit-1 is rejected at '-'. An
        // empty name passes this loop.
        for (int i = 0; i < participant.getParticipantName().length(); i++) {
            if (!Character.isJavaIdentifierPart(participant.getParticipantName().charAt(i))) {
                throw new SQLException(new StringBuffer().append("Character '").
                        append(participant.getParticipantName().charAt(i)).
                        append("'").append(" not allowed in unit name: ").
                        append(participant.getParticipantName()).toString());
            }
        }

        // Ten positional values: ID, name, type, master flag, in-destination, its password,
        // out-destination, its password, installed client count and message version.
        String INSERT_UNIT = new StringBuffer().append("insert into ").
                append(dbConTarget.buildTableQualifier(REPLICATION_UNITS)).
                append(" VALUES (?,?,?,?,?,?,?,?,?,?)").toString();

        // A client's unit row is inserted with 0; only a master records the current installed
        // client count.
        long installedClientCount = 0;
        // the master unit keeps the number of installed clients
        if (participant.isMaster()) {
            installedClientCount = selectInstalledClientCount(dbConSource,
                    participant.getDesignID());
        }

        // pass stays null for any type other than 0, 1 and 2, which leads to NULL in both password
        // columns below.
        String pass[] = null;
        // Types 2 and 1 read the queue passwords for a master and the topic passwords for a
        // client; type 0 inverts the choice.
        if (participant.getParticipantType() == 2 ||
                participant.getParticipantType() == 1) {
            pass = selectMsgDestPasswords(dbConSource, participant.getDesignID(), participant.isMaster());
        }
        if (participant.getParticipantType() == 0) {
            pass = selectMsgDestPasswords(dbConSource, participant.getDesignID(), !participant.isMaster());
        }
        PreparedStatement stmt = dbConTarget.getConnection().prepareStatement(INSERT_UNIT);
        setNumericParam(1, stmt, dbConTarget, participant.getParticipantID());
        stmt.setString(2, participant.getParticipantName());
        stmt.setInt(3, participant.getParticipantType());
        stmt.setBoolean(4, participant.isMaster());
        stmt.setString(5, participant.getInDest());
        // A password is written only when the password pair exists, the specific entry is not null
        // and its destination is set; otherwise SQL NULL is stored.
        if (pass == null ||
                pass[0] == null ||
                participant.getInDest() == null) {
            stmt.setNull(6, Types.VARCHAR);
        } else {
            stmt.setString(6, pass[0]);
        }
        stmt.setString(7, participant.getOutDest());
        // The out-destination password follows the same rule using pass[1], the write password.
        if (pass == null ||
                pass[1] == null ||
                participant.getOutDest() == null) {
            stmt.setNull(8, Types.VARCHAR);
        } else {
            stmt.setString(8, pass[1]);
        }
        // For a client this is 0; the master's stored count is maintained through alterClientCount
        // instead.
        setNumericParam(9, stmt, dbConTarget, installedClientCount);
        // The current message version from SyncManMessage is recorded with the unit.
        stmt.setInt(10, SyncManMessage.getMessageVersion());
        stmt.execute();
        stmt.close();

        // A client raises the master's count: the installed client count is read from the source
        // and written back plus one, e.g. 2 becomes 3.
        if (!participant.isMaster()) {
            installedClientCount = selectInstalledClientCount(dbConSource, participant.getDesignID());
            installedClientCount++;
            alterClientCount(dbConSource, installedClientCount, participant.getDesignID());
        }

        // Tables are installed one at a time after the unit row exists; an exception stops the
        // loop with earlier inserts left in place for the caller's transaction handling.
        Vector tables = participant.getTables(dbConSource);
        for (int i = 0; i < tables.size(); i++) {
            UnitTable table = (UnitTable) tables.get(i);
            // unitTableCount counts participants on this participant's host and database that hold
            // a non-master association of the table in any design. More than one means another
            // participant on the same database already uses it.
            long count = unitTableCount(dbConSource, participant, table);
            // A count above 1 stops installation with an exception naming schema.table and
            // host.database.
            if (count > 1) {
                throw new Exception(new StringBuffer().append(table.getSchema())
                        .append(".").append(table.getName()).append(" ")
                        .append("usage count is ").append(count).append(" by the client ")
                        .append(participant.getHost()).append(".").append(participant.getDataBase())
                        .toString());
            }
            // Registers the table on the target, marks it for replication where the participant
            // type requires it, and stores its columns.
            installTableOfParticipant(dbConSource, dbConTarget, participant, table);

        }
    }

    /**
     * Add a table to the replication system.
     * 
     * @param dbCon
     * @param schema
     * @param name
     * @throws Exception
     *             if no replication columns could be found or the insertion
     *             failed
     */
    public static void insertRepTable(ConDataBase dbCon,
                                      String schema,
                                      String name)
            throws Exception {
        // Defaults for the column loop; each is overwritten from metadata before use.
        int sqlType = Types.OTHER;
        int precision = -1;
        int scale = -1;
        int pos = -1;
        int keyPos = -1;
        String typeName = "";

        // The table ID and each column ID are drawn from GenUID.getNext.
        long repTableID = GenUID.getNext();
        ReplicationTable newRepTable = new ReplicationTable(repTableID,
                dbCon.getHost(), dbCon.getDataBase(), schema, name);
        String columnName = null;

        // Maps column name to primary key sequence so the column loop can look up each key
        // position by name.
        Hashtable primKeys = new Hashtable();

        DatabaseMetaData dbMeta = dbCon.getConnection().getMetaData();
        // Both metadata calls use a null catalog and the exact schema and table name as patterns;
        // the result sets are closed in the finally block.
        ResultSet result = dbMeta.getColumns(null, schema, name, null);
        ResultSet resultKey = dbMeta.getPrimaryKeys(null, schema, name);

        // The blob group's ID is the number of groups the new table holds right after
        // construction, so it takes the next index after those.
        long columnGroupID = newRepTable.getColumnGroups().size();

        ColumnGroup blobColumnGroup = new ColumnGroup(
                "Blob Columns",
                columnGroupID);

        try {
            newRepTable.addColumnGroup(blobColumnGroup);

            // Key columns are collected first, because the column loop below needs each column's
            // key position as it goes.
            while (resultKey.next()) {
                columnName = resultKey.getString("COLUMN_NAME");
                keyPos = resultKey.getInt("KEY_SEQ");
                primKeys.put(columnName, new Integer(keyPos));
            }

            while (result.next()) {
                columnName = result.getString("COLUMN_NAME");
                typeName = result.getString("TYPE_NAME");
                sqlType = result.getInt("DATA_TYPE");
                precision = result.getInt("COLUMN_SIZE");
                scale = result.getInt("DECIMAL_DIGITS");
                pos = result.getInt("ORDINAL_POSITION");

                // Non-key columns get keyPos -1; key columns keep their 1-based KEY_SEQ, e.g. the
                // second column of a two-column key gets 2.
                Integer temp = (Integer) primKeys.
                        get(columnName);
                if (temp != null) {
                    keyPos = temp.intValue();
                } else {
                    keyPos = -1;
                }

                // Each column gets its own new ID from GenUID.
                long columnID = GenUID.getNext();
                // New columns start with constraint type 0 and empty constraint values;
                // alterColumn can change them later.
                Column col = new Column(columnID, columnName, sqlType, typeName, precision, scale, pos, keyPos, 0, "", "");

                newRepTable.addColumn(col);

                // LONGVARBINARY and LONGVARCHAR columns are moved into the blob group.
                if (col.sqlType() == Types.LONGVARBINARY ||
                        col.sqlType() == Types.LONGVARCHAR) {

                    // The first blob column makes the blob group the versioned group, unless the
                    // table already has a versioned group.
                    if (newRepTable.versionedColumnGroup() == null) {
                        // the blob column group becomes the versioned
                        // column group
                        newRepTable.setVersionedColumnGroup(blobColumnGroup, true);
                    }
                    newRepTable.assignColumnToColumnGroup(blobColumnGroup, col);
                }
            }

            // Fails when the key, blob and single groups are all empty, for instance when metadata
            // finds no such table; the catch below rewraps the message.
            if (newRepTable.keyColumnGroup().columnCount() < 1 &&
                    blobColumnGroup.columnCount() < 1 &&
                    newRepTable.singleColumnGroup().columnCount() < 1) {
                throw new Exception(
                        new StringBuffer().append("No columns available for table ")
                        .append(schema).append(".").append(name).toString());
            }
            // remove blobColumnGroup from RepTable, if it does not contain any
            // columns.
            if (blobColumnGroup.columnCount() < 1) {
                // Removing the empty group keeps an empty Blob Columns group out of the store.
                newRepTable.removeColumnGroup(blobColumnGroup);
            }

            // The private overload writes the table row, its groups and their columns.
            insertRepTable(dbCon, newRepTable);
        } catch (Exception ex) {
            // Every failure, including the ones thrown above, is rewrapped with schema and table
            // name; the original exception survives only as text.
            throw new Exception(new StringBuffer()
                    .append("Addition of columns for table ")
                    .append(schema).append(".").append(name).append("  failed due to:")
                    .append(ex.toString()).toString());
        } finally {
            // Both metadata result sets are closed here whether or not insertion succeeded, and
            // close errors are ignored.
            try {
                if (result != null) {
                    result.close();
                }
            } catch (SQLException ex) {
                // ignore close exception
            }
            try {
                if (resultKey != null) {
                    resultKey.close();
                }
            } catch (SQLException ex) {
                // ignore close exception
            }
        }
    }

    /**
     * Insert the table and its column groups. Called by
     * insertRepTable(ConDataBase, String, String).
     * 
     * @param dbCon
     * @param repTable
     * @throws SQLException
     */
    private static void insertRepTable(ConDataBase dbCon,
                                       ReplicationTable repTable)
            throws SQLException {
        // Five positional values: host, database, schema, name, and the table ID last.
        String SQL = new StringBuffer().append("insert into ")
                .append(dbCon.buildTableQualifier(RD_REP_TABLE))
                .append(" VALUES (?,?,?,?,?)").toString();
        long tableID = repTable.getTableID();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);

        // Host and database come from the connection at construction time in the public
        // insertRepTable.
        stmt.setString(1, repTable.getHost());
        stmt.setString(2, repTable.getDataBase());
        stmt.setString(3, repTable.getSchema());

        stmt.setString(4, repTable.getName());
        // The table ID goes last, matching the position of REP_TABLE_ID in this positional insert.
        setNumericParam(5, stmt, dbCon, tableID);
        stmt.execute();
        stmt.close();

        // Design-level groups are stored with participant ID -1. The single and key groups are
        // written explicitly before every group in getColumnGroups.
        insertColumnGroup(dbCon, -1, repTable.getTableID(),
                repTable.singleColumnGroup());
        insertColumnGroup(dbCon, -1, repTable.getTableID(),
                repTable.keyColumnGroup());

        // insert the other, non key column groups.
        for (int cgs = 0; cgs < repTable.getColumnGroups().size(); cgs++) {
            // Each remaining group is written with its columns through insertColumnGroup.
            ColumnGroup temp = (ColumnGroup) repTable.getColumnGroups().get(cgs);
            insertColumnGroup(dbCon, -1, repTable.getTableID(), temp);
        }
    }

    /**
     * Insert a column group.
     * 
     * @param dbCon
     * @param participantID
     * @param tableID
     * @param cg
     * @throws SQLException
     */
    private static void insertColumnGroup(ConDataBase dbCon,
                                          long participantID,
                                          long tableID,
                                          ColumnGroup cg)
            throws SQLException {
        // Eight positional values: participant, table, group ID, name, key flag, versioned flag,
        // replication flag and whether the group holds a blob column.
        String SQL = new StringBuffer().append("insert into ").
                append(dbCon.buildTableQualifier(RD_TABLE_COLUMN_GROUP)).
                append(" VALUES (?,?,?,?,?,?,?,?)").toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        setNumericParam(1, stmt, dbCon, participantID);
        setNumericParam(2, stmt, dbCon, tableID);
        setNumericParam(3, stmt, dbCon, cg.columnGroupID());
        stmt.setString(4, cg.columnGroupName());
        stmt.setBoolean(5, cg.keyCols());
        stmt.setBoolean(6, cg.versioned());
        stmt.setBoolean(7, cg.forReplication());
        // The blob marker is computed by the group from its current columns, so it reflects
        // columns assigned before this call.
        stmt.setBoolean(8, cg.containsBlobColumn());
        stmt.execute();
        stmt.close();

        // Each column is inserted under the same participant, table and group IDs; a failure
        // midway leaves the group row and earlier columns in place.
        Enumeration enumCols = cg.columns();
        while (enumCols.hasMoreElements()) {
            Column col = (Column) enumCols.nextElement();
            insertColumnOfColumngGroup(dbCon, participantID, tableID,
                    cg.columnGroupID(), col);
        }

    }

    /**
     * Update column group.
     * 
     * @param dbCon
     * @param participantID
     *            ignored if not positive.
     * @param tableID
     *            ignored if not positive.
     * @param cg
     * @throws SQLException
     */
    public static void alterColumnGroup(ConDataBase dbCon,
                                        long participantID,
                                        long tableID,
                                        ColumnGroup cg)
            throws SQLException {
        // Only FOR_REPLICATION is updated. The WHERE clause is built from whichever IDs are
        // positive and always ends with the group ID.
        String SQL = new StringBuffer().
                append("update ").
                append(dbCon.buildTableQualifier(RD_TABLE_COLUMN_GROUP)).
                append(" set ").
                append(FOR_REPLICATION).
                append("=? where").toString();
        // A positive participant ID adds its condition first, followed by "and " when a table
        // condition follows.
        if (participantID > 0) {
            SQL = new StringBuffer().append(SQL).
                    append(" ").append(PARTICIPANT_ID).
                    append("=? ").toString();
            if (tableID > 0) {
                SQL = new StringBuffer().append(SQL).append("and ").toString();
            }
        }
        if (tableID > 0) {
            SQL = new StringBuffer().append(SQL).append(" ").append(TABLE_ID).
                    append("=? ").toString();
        }
        // Both IDs negative is rejected. E.g. (5, 9) yields PARTICIPANT_ID=? and TABLE_ID=? and
        // COLUMN_GROUP_ID=?, while (-1, 9) yields TABLE_ID=? and COLUMN_GROUP_ID=?.
        if (tableID < 0 && participantID < 0) {
            throw new SQLException("Please specify at least a participantID or a tableID.");
        }
        // The group ID condition is appended in every case, so the update touches only one group
        // per matching participant and table.
        SQL = new StringBuffer().append(SQL).append(" and ").
                append(COLUMN_GROUP_ID).append("=?").toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        stmt.setBoolean(1, cg.forReplication());

        // Parameter numbers follow the clauses present: the flag is always 1, the group ID comes
        // last at 3 or 4.
        if (participantID > 0) {
            setNumericParam(2, stmt, dbCon, participantID);
            if (tableID > 0) {
                setNumericParam(3, stmt, dbCon, tableID);
                setNumericParam(4, stmt, dbCon, cg.columnGroupID());
            } else {
                setNumericParam(3, stmt, dbCon, cg.columnGroupID());
            }
        } else {
            setNumericParam(2, stmt, dbCon, tableID);
            setNumericParam(3, stmt, dbCon, cg.columnGroupID());
        }
        stmt.execute();
        stmt.close();
    }

    /**
     * Writes one RD_TABLE_COLUMN row: participant, table, group and column IDs, then the column
     * fields in the order selectColumnsOfColumnGroup reads them back.
     */
    private static void insertColumnOfColumngGroup(ConDataBase dbCon,
                                                   long participantID,
                                                   long tableID,
                                                   long columnGroupID,
                                                   Column column)
            throws SQLException {
        PreparedStatement stmt = null;

        try {
            String SQL = new StringBuffer().
                    append("insert into ").
                    append(dbCon.buildTableQualifier(RD_TABLE_COLUMN)).
                    append(" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)").toString();
            stmt = dbCon.getConnection().prepareStatement(SQL);
            setNumericParam(1, stmt, dbCon, participantID);
            setNumericParam(2, stmt, dbCon, tableID);
            setNumericParam(3, stmt, dbCon, columnGroupID);
            setNumericParam(4, stmt, dbCon, column.columnID());
            stmt.setString(5, column.columnName());
            stmt.setInt(6, column.sqlType());
            stmt.setString(7, column.typeName());
            stmt.setInt(8, column.precision());
            stmt.setInt(9, column.scale());
            stmt.setInt(10, column.pos());
            stmt.setInt(11, column.keyPos());
            stmt.setInt(12, column.constraintType());
            stmt.setString(13, column.constraintValue1());
            stmt.setString(14, column.constraintValue2());
            stmt.execute();
            stmt.close();

        } catch (SQLException ex) {
            // The failure is rethrown with the table ID prefixed; the original exception is kept
            // only as text.
            throw new SQLException(
                    new StringBuffer().append("Addition of columns for table id ").
                    append(tableID).append("  failed due to:").
                    append(ex.toString()).toString());
        }
    }

    /**
     * Sets one schema on every RD_PARTICIPANT_TABLE row of the participant, in all designs since
     * DESIGN_ID is not filtered; column groups and columns are not touched.
     */
    public static void setUnitTableSchemas(ConDataBase dbCon,
                                           long participantID,
                                           String schema)
            throws SQLException {
        String SQL = new StringBuffer().append("update  ").append(dbCon.buildTableQualifier(RD_PARTICIPANT_TABLE)).
                append(" set ").append(TABLE_SCHEMA).append(" = ? where ").
                append(PARTICIPANT_ID).append(" =?").toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        stmt.setString(1, schema);
        setNumericParam(2, stmt, dbCon, participantID);

        stmt.execute();
        stmt.close();
    }

    /**
     * Insert the association of table to unit including its column groups.
     * 
     * @param dbCon
     * @param table
     *            to insert
     * @throws SQLException
     *             error on insertion
     */
    public static void insertUnitTable(ConDataBase dbCon, UnitTable table)
            throws SQLException {
        // Nine positional values: design, participant, rep table ID, table ID, host, database,
        // schema, name and the master table flag.
        String SQL = new StringBuffer().append("insert into ")
                .append(dbCon.buildTableQualifier(RD_PARTICIPANT_TABLE))
                .append(" values (?,?,?,?,?,?,?,?,?)").toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        setNumericParam(1, stmt, dbCon, table.getDesignID());
        setNumericParam(2, stmt, dbCon, table.getParticipantID());
        setNumericParam(3, stmt, dbCon, table.getRepTableID());
        setNumericParam(4, stmt, dbCon, table.getTableID());
        stmt.setString(5, table.getHost());
        stmt.setString(6, table.getDataBase());
        stmt.setString(7, table.getSchema());
        stmt.setString(8, table.getName());
        stmt.setBoolean(9, table.getIsMasterTable());
        stmt.execute();
        stmt.close();

        // Column groups are written under this association's participant ID, so each participant
        // holds its own copy apart from the design-level groups stored with -1.
        for (int i = 0; i < table.getColumnGroups().size(); i++) {
            ColumnGroup cg = (ColumnGroup) table.getColumnGroups().get(i);
            insertColumnGroup(dbCon, table.getParticipantID(),
                    table.getTableID(), cg);
        }
    }

    /**
     * Deletes Replication Table. And the columns too.
     * 
     * @param dbCon
     * @param tableID
     *            of table to be removed
     * @throws SQLException
     */
    public static void deleteRepTable(ConDataBase dbCon, long tableID)
            throws SQLException {
        // Removes the RD_REP_TABLE row, then all groups and columns stored with this table ID,
        // whatever participant they belong to.
        String SQL = new StringBuffer().append("delete from ")
                .append(dbCon.buildTableQualifier(RD_REP_TABLE))
                .append(" where ").append(REP_TABLE_ID)
                .append("=?").toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        setNumericParam(1, stmt, dbCon, tableID);

        stmt.execute();
        stmt.close();
        // Participant -1 means no participant restriction in deleteColumnGroups and deleteColumns.
        deleteColumnGroups(dbCon, -1, tableID);
        deleteColumns(dbCon, -1, tableID);
    }

    /**
     * How often is this table used by non master tables of participants on
     * the same server and database.
     * 
     * @param dbCon
     * @return usage count, -1 if no result.
     */
    private static long unitTableCount(ConDataBase dbCon,
                                       Participant unit,
                                       UnitTable table)
            throws SQLException {
        long count = -1;

        // Counts participants on the unit's host and database that hold a non-master association
        // of schema.name in any design; the unit itself counts when it holds one.
        String SQL = new StringBuffer().append("select count(*) from ")
                .append(dbCon.buildTableQualifier(RD_PARTICIPANT))
                .append(" where ").append(SERVER_NODE).append("=? and ")
                .append(DATA_BASE).append("=?")
                .append(" and ").append(PARTICIPANT_ID)
                .append(" IN")
                .append("(select ").append(PARTICIPANT_ID).append(" from ")
                .append(dbCon.buildTableQualifier(RD_PARTICIPANT_TABLE))
                .append(" where ").append(TABLE_SCHEMA)
                .append("=?").append(" and ").append(TABLE_NAME)
                .append("=?").append(" and ").append(IS_MASTER_TABLE) // not for master table
                .append("=0)").toString();

        // Host and database come from the participant, schema and name from the table association.
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        stmt.setString(1, unit.getHost());
        stmt.setString(2, unit.getDataBase());
        stmt.setString(3, table.getSchema());
        stmt.setString(4, table.getName());
        stmt.execute();

        ResultSet result = stmt.executeQuery();

        // count(*) returns one row; -1 remains only if none arrives.
        if (result.next()) {
            count = result.getLong(1);
        }
        result.close();
        stmt.close();

        return count;
    }

    /**
     * Returns the number of unit tables for a given replication table.
     * 
     * @param dbCon
     * @param repTableID
     *            the identification
     * @return usage count of table.
     * @throws SQLException
     */
    public static long selectTableUsageCount(ConDataBase dbCon, long repTableID)
            throws SQLException {
        long count = -1;

        // Counts associations of the rep table across all designs and participants, masters
        // included.
        String SQL = new StringBuffer().append("select ").append("count(*)")
                .append(" from ").append(dbCon.buildTableQualifier(RD_PARTICIPANT_TABLE))
                .append(" where ").append(REP_TABLE_ID)
                .append("=?").toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        setNumericParam(1, stmt, dbCon, repTableID);
        stmt.execute();

        ResultSet result = stmt.executeQuery();

        if (result.next()) {
            count = result.getLong(1);
        }
        result.close();
        stmt.close();

        return count;
    }

    /**
     * Delete one table of a design node including its column groups and
     * columns.
     * 
     * @param dbCon
     * @param designID
     * @param tableID
     * @throws SQLException
     */
    public static void deleteTablesOfDesignNode(ConDataBase dbCon,
                                                long designID,
                                                long tableID)
            throws SQLException {
        // Removes the table's association for every participant of the design, then all groups and
        // columns with that table ID, regardless of participant or design.
        String SQL = new StringBuffer().
                append("delete from ").
                append(dbCon.buildTableQualifier(RD_PARTICIPANT_TABLE)).
                append(" where ").
                append(DESIGN_ID).
                append("=? and ").
                append(TABLE_ID).
                append("=?").
                toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        setNumericParam(1, stmt, dbCon, designID);
        setNumericParam(2, stmt, dbCon, tableID);

        stmt.execute();
        stmt.close();
        // Groups and columns are deleted by table ID only, using -1 to skip the participant
        // condition.
        deleteColumnGroups(dbCon, -1, tableID);
        deleteColumns(dbCon, -1, tableID);
    }

    /**
     * Delete all tables of one participant.
     * 
     * @param dbCon
     * @param designID
     * @param participantID
     * @throws SQLException
     */
    private static void deleteAllTablesOfParticipant(ConDataBase dbCon,
                                                     long designID,
                                                     long participantID)
            throws SQLException {
        // Prepares the association delete for the design and participant; it runs only after
        // groups and columns are gone.
        String SQL = new StringBuffer().
                append("delete from ").
                append(dbCon.buildTableQualifier(RD_PARTICIPANT_TABLE)).
                append(" WHERE ").
                append(DESIGN_ID).append("=?").
                append(" and ").append(PARTICIPANT_ID).append("=?").
                toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        setNumericParam(1, stmt, dbCon, designID);
        setNumericParam(2, stmt, dbCon, participantID);

        // tableID -1 means every table, so this removes all groups and columns stored under the
        // participant's ID in any design.
        deleteColumnGroups(dbCon, participantID, -1);
        deleteColumns(dbCon, participantID, -1);

        stmt.execute();
        stmt.close();
    }

    /**
     * Delete all table associations of one design node.
     * 
     * @param dbCon
     * @param designID
     * @throws SQLException
     */
    public static void deleteAllTablesOfDesignNode(ConDataBase dbCon,
                                                   long designID)
            throws SQLException {
        // Only association rows are removed here; deleteUnitNode removes groups and columns per
        // participant before it calls this.
        String SQL = new StringBuffer().
                append("delete from ").
                append(dbCon.buildTableQualifier(RD_PARTICIPANT_TABLE)).
                append(" where ").append(DESIGN_ID).append("=?").toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        setNumericParam(1, stmt, dbCon, designID);

        // TODO: delete all column groups and columns too
        stmt.execute();
        stmt.close();
    }

    /**
     * Deletes related column groups for participantID and/or tableID. Values
     * that are not positive are ignored.
     * 
     * @param dbCon
     * @param participantID
     * @param tableID
     */
    private static void deleteColumnGroups(ConDataBase dbCon,
                                           long participantID,
                                           long tableID)
            throws SQLException {
        // Builds the WHERE clause from the positive IDs. E.g. (5, -1) gives WHERE
        // PARTICIPANT_ID=?, (-1, 9) gives WHERE TABLE_ID=?, and (5, 9) gives both joined by and.
        String SQL = new StringBuffer().
                append("delete from ").
                append(dbCon.buildTableQualifier(RD_TABLE_COLUMN_GROUP)).
                append(" WHERE").toString();
        if (participantID > 0) {
            SQL = new StringBuffer().append(SQL).
                    append(" ").append(PARTICIPANT_ID).
                    append("=? ").toString();
            if (tableID > 0) {
                SQL = new StringBuffer().append(SQL).append("and ").toString();
            }
        }
        if (tableID > 0) {
            SQL = new StringBuffer().append(SQL).append(" ").append(TABLE_ID).
                    append("=?").toString();
        }
        // Both IDs negative is rejected before anything is prepared, so a call can never delete
        // every group.
        if (tableID < 0 && participantID < 0) {
            throw new SQLException("Please specify at least a participantID or a tableID.");
        }

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);

        // Parameter 1 is the participant ID when positive, otherwise the table ID; the table ID
        // moves to 2 only when both are given.
        if (participantID > 0) {
            setNumericParam(1, stmt, dbCon, participantID);
            if (tableID > 0) {
                setNumericParam(2, stmt, dbCon, tableID);
            }
        } else {
            setNumericParam(1, stmt, dbCon, tableID);
        }
        stmt.execute();
        stmt.close();
    }

    /**
     * Same clause building and parameter binding as deleteColumnGroups, applied to
     * RD_TABLE_COLUMN; both IDs negative throws before anything is prepared.
     */
    private static void deleteColumns(ConDataBase dbCon,
                                      long participantID,
                                      long tableID)
            throws SQLException {
        String SQL = new StringBuffer().append("delete from ").
                append(dbCon.buildTableQualifier(RD_TABLE_COLUMN)).
                append(" WHERE").toString();
        if (participantID > 0) {
            SQL = new StringBuffer().append(SQL).append(" ").
                    append(PARTICIPANT_ID).append("=? ").toString();
            if (tableID > 0) {
                SQL = new StringBuffer().append(SQL).append("and ").toString();
            }
        }
        if (tableID > 0) {
            SQL = new StringBuffer().append(SQL).append(" ").
                    append(TABLE_ID).append("=?").toString();
        }
        if (tableID < 0 && participantID < 0) {
            throw new SQLException("Please specify at least a participantID or a tableID.");
        }

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);

        if (participantID > 0) {
            setNumericParam(1, stmt, dbCon, participantID);
            if (tableID > 0) {
                setNumericParam(2, stmt, dbCon, tableID);
            }
        } else {
            setNumericParam(1, stmt, dbCon, tableID);
        }
        stmt.execute();
        stmt.close();
    }

    /**
     * Update user table.
     * 
     * @param dbCon
     * @param table
     * @return update count
     * @throws SQLException
     */
    public static int alterUnitTable(ConDataBase dbCon, UnitTable table)
            throws SQLException {
        // Renames schema and table of one association, identified by design, participant and table
        // ID.
        String SQL = new StringBuffer().append("update ")
                .append(dbCon.buildTableQualifier(RD_PARTICIPANT_TABLE))
                .append(" set ").append(TABLE_SCHEMA)
                .append("=?").append(",").append(TABLE_NAME)
                .append("=?")
                .append("where ").append(DESIGN_ID)
                .append("=? and ").append(PARTICIPANT_ID)
                .append("=? and ").append(TABLE_ID)
                .append("=?").toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);

        stmt.setString(1, table.getSchema());
        stmt.setString(2, table.getName());
        setNumericParam(3, stmt, dbCon, table.getDesignID());
        setNumericParam(4, stmt, dbCon, table.getParticipantID());
        setNumericParam(5, stmt, dbCon, table.getTableID());

        // The update count is returned unchecked, so a caller sees 0 when no association matched.
        int updateCount = stmt.executeUpdate();
        stmt.close();
        return updateCount;
    }

    /**
     * Update parameters of participant or master unit.
     * 
     * @param dbCon
     * @param part
     * @return update count, should be one.
     * @throws Exception
     */
    public static int alterParticipant(ConDataBase dbCon, Participant part)
            throws Exception {
        // Rewrites all editable fields of one participant, identified by design and participant
        // ID; the master flag and message version keep their stored values.
        String SQL = new StringBuffer().
                append("update ").append(dbCon.buildTableQualifier(RD_PARTICIPANT)).
                append(" set ").
                append(PARTICIPANT_NAME).append("=?,").
                append(PARTICIPANT_TYPE).append("=?,").
                append(SERVER_NODE).append("=?,").
                append(DATA_BASE).append("=?,").
                append(REP_USER).append("=?,").
                append(REP_PASSWORD).append("=?,").
                append(IS_INSTALLED).append("=?").
                append("where ").
                append(DESIGN_ID).append("=? and ").
                append(PARTICIPANT_ID).append("=?").toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        stmt.setString(1, part.getParticipantName());
        stmt.setInt(2, part.getParticipantType());
        stmt.setString(3, part.getHost());
        stmt.setString(4, part.getDataBase());
        String cRepUser = "";
        // User and password are encrypted before storage, the reverse of the decrypt calls in the
        // select methods; an encryption failure propagates as the declared Exception.
        cRepUser = dbCon.getCryptObject().crypt(part.getUser());
        stmt.setString(5, cRepUser);
        String cRepPassWord = "";
        cRepPassWord = dbCon.getCryptObject().crypt(part.getPassWord());
        stmt.setString(6, cRepPassWord);
        stmt.setBoolean(7, part.isInstalled());
        setNumericParam(8, stmt, dbCon, part.getDesignID());
        setNumericParam(9, stmt, dbCon, part.getParticipantID());

        // Returns the update count for the caller to check; 0 means no participant matched.
        int updateCount = stmt.executeUpdate();
        stmt.close();
        return updateCount;
    }

    /**
     * Set User Unit installed or not installed.
     * 
     * @param dbCon
     * @param part
     * @return update count, should be one.
     * @throws SQLException
     */
    public static int alterInstalledFlagForParticipant(ConDataBase dbCon,
                                                       Participant part)
            throws SQLException {
        // Only IS_INSTALLED changes, taken from part.isInstalled().
        String SQL = new StringBuffer().
                append("update ").append(dbCon.buildTableQualifier(RD_PARTICIPANT)).
                append(" set ").
                append(IS_INSTALLED).append("=?").
                append("where ").
                append(DESIGN_ID).append("=? and ").
                append(PARTICIPANT_ID).append("=?").toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        stmt.setBoolean(1, part.isInstalled());
        setNumericParam(2, stmt, dbCon, part.getDesignID());
        setNumericParam(3, stmt, dbCon, part.getParticipantID());

        int updateCount = stmt.executeUpdate();
        stmt.close();
        return updateCount;
    }

    /**
     * All columns and column groups of a table prepared for replication are
     * deleted and inserted again.
     * 
     * @param dbCon
     * @param table
     * @throws SQLException
     */
    public static void alterRepTable(ConDataBase dbCon, ReplicationTable table)
            throws SQLException {
        // Deletes by table ID only, so groups and columns with this ID held by participants are
        // removed too, while only the design-level groups (participant -1) are written back.
        deleteColumnGroups(dbCon, -1, table.getTableID());
        deleteColumns(dbCon, -1, table.getTableID());
        // The single and key groups are re-inserted explicitly, then every group of
        // getColumnGroups, the same sequence as the private insertRepTable.
        insertColumnGroup(dbCon, -1, table.getTableID(), table.singleColumnGroup());
        insertColumnGroup(dbCon, -1, table.getTableID(), table.keyColumnGroup());

        // insert the other, non key column groups.
        for (int i = 0; i < table.getColumnGroups().size(); i++) {
            // Each group is inserted with its current columns, so the stored state mirrors the
            // in-memory table.
            ColumnGroup cg = (ColumnGroup) table.getColumnGroups().get(i);
            insertColumnGroup(dbCon, -1, table.getTableID(), cg);
        }
    }

    /**
     * Insert participant. The table associations (UnitTables) of the master
     * may be copied.
     * 
     * @param dbCon
     * @param part
     * @param copyTablesFromMaster
     *            if true, table associations of master are copied, otherwise
     *            not.
     * @throws Exception
     */
    public static void insertParticipant(ConDataBase dbCon,
                                         Participant part,
                                         boolean copyTablesFromMaster)
            throws Exception {
        // Eleven positional values; user and password are stored encrypted and the last value is
        // the current message version.
        String SQL = new StringBuffer().append("insert into ").
                append(dbCon.buildTableQualifier(RD_PARTICIPANT)).
                append(" values (?,?,?,?,?,?,?,?,?,?,?)").toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        setNumericParam(1, stmt, dbCon, part.getDesignID());
        setNumericParam(2, stmt, dbCon, part.getParticipantID());
        stmt.setString(3, part.getParticipantName());
        stmt.setInt(4, part.getParticipantType());
        stmt.setString(5, part.getHost());
        stmt.setString(6, part.getDataBase());
        String cRepUser = "";
        cRepUser = dbCon.getCryptObject().crypt(part.getUser());
        stmt.setString(7, cRepUser);
        String cRepPassWord = "";
        cRepPassWord = dbCon.getCryptObject().crypt(part.getPassWord());
        stmt.setString(8, cRepPassWord);
        stmt.setBoolean(9, part.isMaster());
        stmt.setBoolean(10, part.isInstalled());
        // Records the message version of this program with the participant row.
        stmt.setInt(11, SyncManMessage.getMessageVersion());

        stmt.execute();
        stmt.close();

        // Copying needs the design's single master, so masters only are selected for the
        // participant's design.
        if (copyTablesFromMaster) {
            Vector repPart = selectParticipants(dbCon, part.getDesignID(), true, false);
            // More than one master for a design is refused. With no master, get(0) below throws
            // ArrayIndexOutOfBoundsException.
            if (repPart.size() > 1) {
                throw new Exception(new StringBuffer()
                        .append("More than one master participant <").append(part
                        .getDesignID()).append(">").toString());
            }
            // If the new participant is itself a master, it was just inserted and is the one found
            // here.
            Participant partMaster = (Participant) repPart.get(0);

            Vector tables = selectUnitTables(dbCon, partMaster.getDesignID(),
                    partMaster.getParticipantID());
            // Each master association is copied to the new participant as a non-master table,
            // together with its column groups.
            for (int j = 0; j < tables.size(); j++) {
                UnitTable table = (UnitTable) tables.get(j);

                selectColumnGroupsOfTable(dbCon, table.getParticipantID(),
                        table.getTableID());
                // Groups are loaded before the participant ID is switched, so they are read under
                // the master's ID and written under the new participant's ID.
                table.loadColumnGroups(dbCon);
                // Reusing the loaded table object means only the participant ID and master flag
                // differ from the master's association.
                table.setParticipantID(part.getParticipantID());
                table.setIsMasterTable(false);
                insertUnitTable(dbCon, table); // insert table with cgs
            }
        }
        // update the configuration table too
        ParticipantConfig config = new ParticipantConfig(part.getHost(),
                part.getDataBase(),
                "com.sap.dbtech.jdbc.DriverSapDB",
                false);
        // The config built from host and database is stored unless an entry for that pair already
        // exists.
        insertParticipantConfigWithCheck(dbCon, config);
        // Destination passwords are created once per design, by its master.
        if (part.isMaster()) {
            insertDestAuth(dbCon, part);
        }
    }

    /**
     * Remove generated passwords for the JMS destinations of a design.
     * 
     * @param dbConSource
     * @param participant
     */
    private static void deleteDestAuth(ConDataBase dbConSource,
                                       Participant participant)
            throws SQLException {
        // Removes both the queue and topic password rows of the design.
        String DELETE_DEST_AUTH = new StringBuffer().
                append("delete from ").
                append(dbConSource.buildTableQualifier(RD_PARTICIPANT_AUTH)).
                append(" where ").append(DESIGN_ID).append("=?").
                toString();
        PreparedStatement stmt = dbConSource.getConnection().
                prepareStatement(DELETE_DEST_AUTH);
        // The design ID is bound directly with setLong.
        stmt.setLong(1, participant.getDesignID());
        stmt.execute();
        stmt.close();
    }

    /**
     * Insert message server passwords for message destinations.
     * 
     * @param dbConSource
     * @param participant
     * @throws Exception
     */
    private static void insertDestAuth(ConDataBase dbConSource,
                                       Participant participant)
            throws Exception {
        // insert dest authorizations
        String INSERT_DEST_AUTH = new StringBuffer().
                append("insert into ").
                append(dbConSource.buildTableQualifier(RD_PARTICIPANT_AUTH)).
                append(" VALUES (?,?,?,?)").toString();
        // One prepared statement serves for both the queue and the topic row.
        PreparedStatement stmt = dbConSource.getConnection().
                prepareStatement(INSERT_DEST_AUTH);

        // passwords are generated randomly
        byte[] pw = new byte[16];
        // Each password is 16 random bytes converted with Convert.bytesToHexStr; the buffer is
        // refilled before every use, so each read password differs.
        SecureRandom random = new SecureRandom();

        // the write password is shared by all destinations
        String writePass = selectTheOneAnyOnlyMsgDestWritePass(dbConSource);
        // The existing write password is reused if any row exists, so a new one is generated only
        // when the table is empty.
        if (writePass == null) {
            random.nextBytes(pw);
            writePass = Convert.bytesToHexStr(pw);
        }

        // Parameter 1 is set once and kept for both executions below.
        stmt.setLong(1, participant.getDesignID()); // designID is reference key

        // Types 2 and 1 get a queue row and types 2 and 0 a topic row, so type 2 gets both. These
        // are the rows selectMsgDestPasswords returns by queue flag.
        if (participant.getParticipantType() == 2 ||
                participant.getParticipantType() == 1) { // insert JMS dest queue
            random.nextBytes(pw);
            stmt.setBoolean(2, true); // true -> queue
            stmt.setString(3, Convert.bytesToHexStr(pw)); // read access
            stmt.setString(4, writePass); // write access
            stmt.execute();
        }
        // The topic row reuses the same write password but gets a fresh read password.
        if (participant.getParticipantType() == 2 ||
                participant.getParticipantType() == 0) { // insert JMS dest topic
            random.nextBytes(pw);
            stmt.setBoolean(2, false);
            stmt.setString(3, Convert.bytesToHexStr(pw)); // read access
            stmt.setString(4, writePass); // write access
            stmt.execute();
        }
        // Other participant types insert no row at all.
        stmt.close();
    }

    /**
     * Installs one table of a participant on the target database.
     * 
     * @param dbConSource
     * @param dbConTarget
     * @param participant
     * @param table
     * @throws Exception
     */
    private static void installTableOfParticipant(ConDataBase dbConSource,
                                                  ConDataBase dbConTarget,
                                                  Participant participant,
                                                  UnitTable table)
            throws Exception {
        // check if the table exist on db
        DatabaseMetaData dbMeta = dbConTarget.getConnection().getMetaData();
        // The table must exist on the target; otherwise an SQLException naming schema.table and
        // the target URL is thrown before anything is written.
        ResultSet result = dbMeta.getTables(null, table.getSchema(), table.getName(), null);
        String dbTableID = "";
        // next() merely tests for at least one metadata row; no field of it is read.
        if (!result.next()) {
            result.close();
            throw new SQLException(
                    new StringBuffer().append("Table ").append(table.getSchema())
                    .append(".").append(table.getName()).append(" does not exist on ")
                    .append(dbMeta.getURL()).toString());
        }
        result.close();

        String shadowTableName = "";
        String auditTableName = "";
        String versionTableName = "";
        Vector repColumns = null;
        Vector repAnyColumns = null;

        // Groups are loaded from the source store so that repColumns holds the columns of groups
        // flagged for replication, ordered by position.
        table.loadColumnGroups(dbConSource);
        repColumns = createReplicationColumns(table.getColumnGroups());

        // For a master table the marked column set is built from other tables' replication: each
        // replicated design-level column is kept if isColumnForAnyReplication finds it in a
        // replicated group of another table.
        if (table.getIsMasterTable()) {
            Vector cols = selectColumnsOfUnitTable(dbConSource, -1, table
                    .getRepTableID(), true);
            // Only columns with a description from isColumnForAnyReplication are added, so the
            // master's set can be smaller than repColumns.
            repAnyColumns = new Vector();
            for (int i = 0; i < cols.size(); i++) {
                Column col = (Column) cols.get(i);
                ColumnDesc anyColDesc = isColumnForAnyReplication(dbConSource, table, col);
                if (anyColDesc != null) {
                    repAnyColumns.add(anyColDesc);
                }
            }
        } else {
            // A client uses its own replication columns for marking as well as for registration.
            repAnyColumns = repColumns;
        }

        // Only types 2 and 0 get shadow, audit and version tables; other types go straight to
        // registering the table with empty helper names.
        if (participant.getParticipantType() == 2 ||
                participant.getParticipantType() == 0) {
            // install system table
            if (dbConTarget.isMaxDB()) {
                // On a max database the suffix is the database's own table ID as a hex string from
                // selectTableID.
                dbTableID = selectTableID(dbConTarget, table.getSchema(), table.getName());
            }
            // On a min database the suffix is the stored table ID, e.g. 42 gives _R_42, _R_A_42
            // and _R_V_42.
            if (dbConTarget.isMinDB()) {
                dbTableID = Long.toString(table.getTableID());
            }
            shadowTableName = new StringBuffer().append("_R_").append(dbTableID).
                    toString();
            auditTableName = new StringBuffer().append("_R_A_").append(dbTableID).
                    toString();
            versionTableName = new StringBuffer().append("_R_V_").append(dbTableID).
                    toString();

            // A client always marks. A master marks only if no unit of type other than 1 has
            // registered the table yet; its own registration is inserted after this check, so a
            // first install counts 0.
            long isInstalled = 0;
            if (participant.isMaster()) {
                isInstalled = tablesInstalled(dbConTarget,
                        table.getSchema(),
                        table.getName());
            }

            // Values of 0 and -1 both lead to marking, since -1 means no count row came back.
            if (isInstalled < 1) {
                if (dbConTarget.isMinDB()) {
                    SQLBuilder.markMinDBTableForRep(dbConTarget.getConnection(),
                            dbConTarget.getUser(),
                            dbConTarget.getSyncSchema(),
                            table.getSchema(),
                            table.getName(),
                            repAnyColumns,
                            participant.getParticipantID(),
                            participant.isMaster(),
                            shadowTableName,
                            versionTableName,
                            auditTableName);
                } else if (dbConTarget.isMaxDB()) {
                    SQLBuilder.markMaxDBTableForRep(dbConTarget.getConnection(),
                            dbConTarget.getUser(),
                            dbConTarget.getSyncSchema(),
                            table.getSchema(),
                            table.getName(),
                            repAnyColumns,
                            participant.getParticipantID(),
                            participant.isMaster(),
                            shadowTableName,
                            versionTableName,
                            auditTableName);
                } else {
                    // A target that is neither a min nor a max database cannot be marked, so
                    // installation stops here.
                    throw new SQLException("Invalid database type");
                }
            }
        }

        // register replication table in REPLICATION_TABLES on targetDB
        String INSERT_TABLE = new StringBuffer().append("insert into ")
                .append(dbConTarget.buildTableQualifier(REPLICATION_TABLES)).append("(").append(UNIT_ID)
                .append(", ").append(TABLE_ID).append(", ").append(TABLE_SCHEMA).append(", ").append(TABLE_NAME)
                .append(", ").append(SHADOW_TABLE_NAME).append(", ").append(VERSION_TABLE_NAME).append(", ")
                .append(AUDIT_TABLE_NAME).append(")")
                .append(" values (?,?,?,?,?,?,?)").toString();

        // Registers the table for this unit. Types other than 2 and 0 store empty helper names,
        // which selectRepSystemTables later skips.
        PreparedStatement stmt = dbConTarget.getConnection().prepareStatement(INSERT_TABLE);
        setNumericParam(1, stmt, dbConTarget, participant.getParticipantID());
        setNumericParam(2, stmt, dbConTarget, table.getTableID());
        stmt.setString(3, table.getSchema());
        stmt.setString(4, table.getName());
        // Helper table names are stored so unmarkTablesOfPaticipantUnit can pass them back to
        // SQLBuilder when uninstalling.
        stmt.setString(5, shadowTableName);
        stmt.setString(6, versionTableName);
        stmt.setString(7, auditTableName);
        stmt.execute();
        stmt.close();

        // insert the columns
        for (int i = 0; i < repColumns.size(); i++) {
            // Every replication column is registered on the target; insertReplicationColumn first
            // checks that the column exists there.
            ColumnDesc col = (ColumnDesc) repColumns.get(i);
            insertReplicationColumn(dbConTarget, table, col);
            /*
             * store column constraints of clients, to know which subset is
             * imaged at the target database.
             */
            if (!participant.isMaster() && col.constraintType() != ColumnDesc.CONSTRAINT_NONE) {
                // Only clients store constraints, and only for columns with a constraint; these
                // rows tell which subset the target holds.
                insertClientColumnConstraint(dbConSource, table, col);
                // Source and target are treated as the same database when their metadata URLs are
                // equal ignoring case; in that case the source row is not written a second time.
                if (!dbConSource.getConnection().getMetaData().getURL().equalsIgnoreCase(dbConTarget.getConnection().getMetaData().getURL())) {
                    /*
                     * source and target are different databases, so the
                     * constraint is stored on the target too.
                     */
                    insertClientColumnConstraint(dbConTarget, table, col);
                }
            }
        }
    }

    /**
     * Insert client column constraint to REPLICATION_CLIENT_CONSTRAINT.
     * 
     * @param dbCon
     * @param table
     * @param column
     * @throws SQLException
     */
    private static void insertClientColumnConstraint(ConDataBase dbCon,
                                                     UnitTable table,
                                                     ColumnDesc column)
            throws SQLException {
        // The client ID is table.getParticipantID(), the value unInstallReplicationUnit deletes
        // by.
        String SQL = new StringBuffer().append("insert into ")
                .append(dbCon.buildTableQualifier(REPLICATION_CLIENT_CONSTRAINT)).append("(").append(CLIENT_ID)
                .append(", ").append(TABLE_ID).append(", ").append(COLUMN_ID).append(", ").append(CONSTRAINT_TYPE)
                .append(", ").append(CONSTRAINT_VALUE1).append(", ").append(CONSTRAINT_VALUE2).append(")")
                .append(" values (?,?,?,?,?,?)").toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        // Table and column IDs identify the constrained column; type and the two values follow.
        setNumericParam(1, stmt, dbCon, table.getParticipantID());
        setNumericParam(2, stmt, dbCon, table.getTableID());
        setNumericParam(3, stmt, dbCon, column.columnID());
        stmt.setInt(4, column.constraintType());
        stmt.setString(5, column.constraintValue1());
        stmt.setString(6, column.constraintValue2());

        stmt.execute();
        stmt.close();
    }

    /**
     * Checks the column on the target through metadata, then inserts one REPLICATION_TABLE_COLUMNS
     * row keyed by the unit table's participant ID. A missing column aborts with an SQLException
     * naming column, table and URL.
     */
    private static void insertReplicationColumn(ConDataBase dbCon,
                                                UnitTable table,
                                                ColumnDesc column)
            throws SQLException {
        // The column is looked up by exact name on the target's schema and table.
        DatabaseMetaData dbMeta = dbCon.getConnection().getMetaData();
        ResultSet result = dbMeta.getColumns(null,
                table.getSchema(),
                table.getName(), column.columnName());
        if (!result.next()) {
            result.close();
            throw new SQLException(
                    new StringBuffer().append("Column ")
                    .append(column.columnName())
                    .append(" of Table ").append(table.getSchema())
                    .append(".").append(table.getName()).append(" does not exist on ")
                    .append(dbMeta.getURL()).toString());
        }
        result.close();

        // Kept outside the try so the error message below can include it.
        long tableID = table.getTableID();
        PreparedStatement stmt = null;
        try {
            String SQL = new StringBuffer().append("insert into ")
                    .append(dbCon.buildTableQualifier(REPLICATION_TABLE_COLUMNS)).append("(").append(UNIT_ID)
                    .append(", ").append(TABLE_ID).append(", ").append(COLUMN_ID).append(", ").append(COLUMN_NAME)
                    .append(", ").append(SQL_TYPE).append(", ").append(COL_PRECISION).append(", ").append(SCALE)
                    .append(", ").append(KEY_POS).append(", ").append(COLUMN_GROUP_ID).append(", ")
                    .append(COLUMN_GROUP_VERSIONED).append(")")
                    .append(" values (?,?,?,?,?,?,?,?,?,?)").toString();

            stmt = dbCon.getConnection().prepareStatement(SQL);
            setNumericParam(1, stmt, dbCon, table.getParticipantID());
            setNumericParam(2, stmt, dbCon, tableID);
            setNumericParam(3, stmt, dbCon, column.columnID());
            stmt.setString(4, column.columnName());
            stmt.setInt(5, column.sqlType());
            stmt.setInt(6, column.precision());
            stmt.setInt(7, column.scale());
            stmt.setInt(8, column.keyPos());
            setNumericParam(9, stmt, dbCon, column.columnGroupID());
            // The versioned flag was copied from the owning group in createReplicationColumns.
            stmt.setBoolean(10, column.versioned());
            stmt.execute();
            stmt.close();
        } catch (SQLException ex) {
            throw new SQLException(
                    new StringBuffer().append("Addition of columns for table id ")
                    .append(tableID).append("  failed due to:")
                    .append(ex.toString()).toString());
        }
    }

    /**
     * Get SAP DBs Object ID
     * 
     * @param dbCon
     * @param schema
     * @param name
     * @return table ID as hex string
     * @throws SQLException
     */
    public static String selectTableID(ConDataBase dbCon,
                                       String schema,
                                       String name)
            throws SQLException {
        // ret stays null when no catalog row matches; the check at the end turns that into an
        // exception.
        String ret = null;
        ResultSet result = null;
        try {
            // Reads the ID from the database catalog view domain.tables, where it is a byte value.
            String cmd = "select tableid from domain.tables where schemaname =? and tablename =?";

            PreparedStatement stmt = dbCon.getConnection().prepareStatement(cmd);
            stmt.setString(1, schema);
            stmt.setString(2, name);
            stmt.execute();
            // The result is taken with getResultSet after execute; it is closed in finally, the
            // statement inside the try.
            result = stmt.getResultSet();

            if (result.next()) {
                // The raw ID bytes become a hex string; installTableOfParticipant uses it as the
                // suffix of the helper table names.
                ret = Convert.bytesToHexStr(result.getBytes(1));
            }
            stmt.close();
        } catch (SQLException ex) {
            throw new SQLException(
                    new StringBuffer().append("Table ID for table ")
                    .append(schema).append(".").append(name).append("  failed due to:").append(ex.toString()).toString());
        } finally {
            try {
                if (result != null) {
                    result.close();
                }
            } catch (SQLException ex) {
                // ignore close exception
            }
        }

        // A missing row is reported as an SQLException rather than returning null, so callers
        // always receive a usable ID.
        if (ret == null) {
            throw new SQLException(
                    new StringBuffer().append("Table ID for table ")
                    .append(schema).append(".").append(name).append("  failed due to NULL value").toString());
        }

        return ret;
    }

    /**
     * Get the current time of the database in milliseconds.
     * 
     * @param dbCon
     * @return database time stamp
     * @throws SQLException
     */
    public static long getTimeStamp(Connection dbCon)
            throws SQLException {
        // Stays 0 only until the single row is read; a missing row throws instead of returning 0.
        long databaseTimeStamp = 0;
        // Asks the database for its own time split into fields; microseconds divided by 1000 give
        // milliseconds, e.g. 123456 becomes 123.
        String SQL = "SELECT " +
                "year(timestamp), " +
                "month(timestamp), " +
                "day(timestamp), " +
                "hour(timestamp), " +
                "minute(timestamp), " +
                "second(timestamp), " +
                "microsecond(timestamp)/1000 " +
                "FROM dual";
        PreparedStatement stmt = dbCon.prepareStatement(SQL);
        ResultSet result = stmt.executeQuery();
        if (result.next()) {
            // The fields are rebuilt in a GregorianCalendar in the JVM's default time zone, with
            // the month shifted to Java's 0-based numbering (1 becomes 0), then the milliseconds
            // are added.
            databaseTimeStamp =
                    (new GregorianCalendar(result.getInt(1), result.getInt(2) - 1,
                    result.getInt(3), result.getInt(4), result.getInt(5),
                    result.getInt(6)).getTime()).getTime() + result.getInt(7);
            result.close();
            stmt.close();
        } else {
            if (result != null) {
                result.close();
            }
            throw new SQLException("No valid Result for Database Time.");
        }

        return databaseTimeStamp;
    }

    /**
     * Creates a collection of column descriptions from column groups.
     * 
     * @param getColumnGroups
     * @return column descriptions ordered by position
     */
    private static Vector createReplicationColumns(Vector getColumnGroups) {
        // Descriptions are collected from all groups into one list ordered by position.
        Vector cols = new Vector();

        for (int cgCount = 0; cgCount < getColumnGroups.size(); cgCount++) {
            ColumnGroup cg = (ColumnGroup) getColumnGroups.get(cgCount);
            // Only groups flagged for replication contribute columns.
            if (cg.forReplication()) {
                Enumeration enumCols = cg.columns();
                while (enumCols.hasMoreElements()) {
                    Column col = (Column) enumCols.nextElement();
                    int i;
                    // Finds the first entry with a larger position, an insertion sort that keeps
                    // equal positions in arrival order. E.g. inserting position 2 into [1, 3]
                    // gives [1, 2, 3].
                    for (i = 0; i < cols.size(); i++) {
                        ColumnDesc colTest = (ColumnDesc) cols.get(i);
                        if (colTest.pos() > col.pos()) {
                            break;
                        }
                    }
                    // Group ID and versioned flag come from the owning group, not from the column.
                    cols.add(i, new ColumnDesc(col.columnName(),
                            col.columnID(),
                            cg.columnGroupID(),
                            col.sqlType(),
                            col.typeName(),
                            col.precision(),
                            col.scale(),
                            col.pos(),
                            col.keyPos(),
                            cg.versioned(),
                            col.constraintType(),
                            col.constraintValue1(),
                            col.constraintValue2()));
                }
            }
        }

        return cols;
    }

    /**
     * Explicit commit is the responsibility of caller.
     * 
     * @param dbCon
     * @param user
     * @param password
     * @throws SQLException
     */
    public static void createRepUser(Connection dbCon, String user,
                                     String password)
            throws SQLException {
        // user name and password are given as quoted identifiers
        String SQL = new StringBuffer().append("create user ").append(quoteIdentifier(user))
                .append(" password ").append(quoteIdentifier(password)).append(" resource not exclusive replication").
                toString();
        // No parameters are bound, because user and password sit in the text as quoted
        // identifiers, e.g. a"b becomes "a""b".
        PreparedStatement stmt = dbCon.prepareStatement(SQL);
        stmt.execute();
        stmt.close();
    }

    /**
     * Encloses a value in double quotes, doubling embedded quotes.
     * 
     * @param value
     * @return quoted identifier
     */
    private static String quoteIdentifier(String value) {
        // String.valueOf turns null into the text null, so a null value yields the identifier
        // "null" instead of an exception.
        return new StringBuffer().append("\"")
                .append(String.valueOf(value).replace("\"", "\"\""))
                .append("\"").toString();
    }

    /**
     * Explicit commit probably needed.
     * 
     * @param dbCon
     * @param user
     * @throws SQLException
     */
    public static void dropRepUser(Connection dbCon, String user)
            throws SQLException {
        // embedded quotes are doubled inside the quoted identifier
        String SQL = new StringBuffer().append("drop user \"").append(String.valueOf(user).replace("\"", "\"\"")).
                append("\"").toString();
        // Same quoting as quoteIdentifier, written inline; the statement has no parameters.
        PreparedStatement stmt = dbCon.prepareStatement(SQL);
        stmt.execute();
        stmt.close();
    }

    /**
     * Select the installed replication tables having audit, shadow and version
     * tables.
     * 
     * @param dbCon
     * @return Vector of InstalledRepTable objects
     * @throws Exception
     */
    public static Vector selectRepSystemTables(ConDataBase dbCon)
            throws Exception {
        // Returned empty if the driver gives no result set.
        Vector tables = new Vector();

        // Reads every REPLICATION_TABLES row on this connection, for all units.
        String SQL = new StringBuffer().append("select ")
                .append(TABLE_SCHEMA).append(",").append(TABLE_NAME)
                .append(",").append(AUDIT_TABLE_NAME).append(",").append(
                SHADOW_TABLE_NAME).append(",").append(VERSION_TABLE_NAME)
                .append(" from ").append(dbCon.buildTableQualifier(REPLICATION_TABLES))
                .toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);

        ResultSet result = stmt.executeQuery();
        if (result == null) {
            return tables;
        }

        while (result.next()) {
            String schema = result.getString(1);
            String name = result.getString(2);
            String audit = result.getString(3);
            String shadow = result.getString(4);
            String version = result.getString(5);

            // Rows missing any helper name, such as those registered for types other than 2 and 0
            // with empty names, are skipped. A table registered by several units appears once per
            // row.
            if (audit != null && audit.length() > 0 &&
                    shadow != null && shadow.length() > 0 &&
                    version != null && version.length() > 0) {
                InstalledRepTable table = new InstalledRepTable(
                        schema, name, shadow, version, audit);

                tables.add(table);
            }
        }

        result.close();
        stmt.close();

        return tables;
    }

    /**
     * Gets table count from the specified table (audit, version or shadow)
     * 
     * @param dbCon
     * @param name
     * @return 0 if no entries are found.
     * @throws SQLException
     */
    public static long selectTableCount(ConDataBase dbCon,
                                        String name)
            throws SQLException {
        // name is qualified by buildTableQualifier and placed in the SQL text, because table names
        // cannot be bound as parameters.
        String SQL = new StringBuffer().append("select count (*) from ").
                append(dbCon.buildTableQualifier(name)).toString();
        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        ResultSet result = stmt.executeQuery();

        if (result == null) {
            return 0;
        }

        long shadowCount = 0;
        // count(*) returns one row, so the loop leaves that count; 0 remains only if no row
        // arrives.
        while (result.next()) {
            shadowCount = result.getLong(1);
        }

        result.close();
        stmt.close();

        return shadowCount;
    }

    /**
     * Gets the distinct set of participant databases. For master participants
     * the password of the given connection is used.
     * 
     * @param dbCon
     * @return a vector of unique participants, where the unitname is not set.
     * @throws SQLException
     */
    public static Vector selectDistinctParticipants(ConDataBase dbCon)
            throws SQLException {
        Vector parts = new Vector();

        // DISTINCT applies to all five columns, so one host and database can appear more than once
        // if stored with different encrypted users, passwords or master flags.
        String SQL = new StringBuffer().append("select distinct ")
                .append(SERVER_NODE).append(",").append(DATA_BASE)
                .append(",").append(REP_USER).append(",").append(REP_PASSWORD)
                .append(",").append(IS_MASTER).append(" from ")
                .append(dbCon.buildTableQualifier(RD_PARTICIPANT)).toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);

        ResultSet result = stmt.executeQuery();

        while (result.next()) {
            String host = result.getString(1);
            String database = result.getString(2);
            String cRepUser = result.getString(3);
            String cRepPassword = result.getString(4);
            boolean isMaster = result.getBoolean(5);
            String repUser = "";
            String repPassword = "";
            try {
                repUser = dbCon.getCryptObject().decrypt(cRepUser);
                // A master gets the connection's own password instead of the stored one; a client
                // gets its decrypted stored password.
                if (isMaster) {
                    repPassword = dbCon.getPassWord();
                } else {
                    repPassword = dbCon.getCryptObject().decrypt(cRepPassword);
                }
            } catch (Exception ex) {
                throw new SQLException(ex.toString());
            }

            // name is missing in result
            // TODO: we need the design unit ID too.
            Participant part = new Participant(-1, -1, "", -1, host, database, repUser,
                    repPassword, isMaster, false);
            // Design ID, participant ID and type are -1 and installed is false, because the query
            // does not read them.
            parts.add(part);
        }
        result.close();
        stmt.close();

        return parts;
    }

    /**
     * Get the participants based on given table of a replication system.
     * 
     * @param dbCon
     * @param schema
     * @param name
     * @return Vector of Participants
     * @throws SQLException
     */
    public static Vector selectParticipantsOfTable(ConDataBase dbCon,
                                                   String schema,
                                                   String name)
            throws SQLException {
        Vector parts = new Vector();

        // Joins participants to their table associations on design and participant ID and keeps
        // those holding schema.name; a participant appears once per matching association.
        String SQL = new StringBuffer().append("select ")
                .append(dbCon.buildTableQualifier(RD_PARTICIPANT)).append(".").append(DESIGN_ID).append(",")
                .append(dbCon.buildTableQualifier(RD_PARTICIPANT)).append(".").append(PARTICIPANT_ID).append(",")
                .append(PARTICIPANT_NAME).append(",").append(PARTICIPANT_TYPE).append(",")
                .append(SERVER_NODE).append(",").append(DATA_BASE).append(",")
                .append(REP_USER).append(",").append(REP_PASSWORD).append(",")
                .append(IS_MASTER).append(",").append(IS_INSTALLED).append(" from ")
                .append(dbCon.buildTableQualifier(RD_PARTICIPANT)).append(",")
                .append(dbCon.buildTableQualifier(RD_PARTICIPANT_TABLE))
                .append(" where ").append(dbCon.buildTableQualifier(RD_PARTICIPANT)).append(".").append(DESIGN_ID)
                .append("=").append(dbCon.buildTableQualifier(RD_PARTICIPANT_TABLE)).append(".").append(DESIGN_ID)
                .append(" and ").append(dbCon.buildTableQualifier(RD_PARTICIPANT)).append(".").append(PARTICIPANT_ID)
                .append("=").append(dbCon.buildTableQualifier(RD_PARTICIPANT_TABLE)).append(".").append(PARTICIPANT_ID)
                .append(" and ").append(dbCon.buildTableQualifier(RD_PARTICIPANT_TABLE)).append(".table_schema=? ").
                append(" and ").append(dbCon.buildTableQualifier(RD_PARTICIPANT_TABLE)).append(".table_name=? ").
                toString();

        PreparedStatement stmt = dbCon.getConnection().prepareStatement(SQL);
        stmt.setString(1, schema);
        stmt.setString(2, name);

        ResultSet result = stmt.executeQuery();
        if (result == null) {
            return parts;
        }

        // Each row is decrypted and built like in selectParticipants; a decrypt failure aborts the
        // whole listing.
        while (result.next()) {
            long designID = result.getLong(1);
            long participantID = result.getLong(2);
            String unitName = result.getString(3);
            int unitType = result.getInt(4);
            String host = result.getString(5);
            String database = result.getString(6);

            String cRepUser = result.getString(7);
            String repUser = "";
            String cRepPassword = result.getString(8);
            String repPassword = "";
            try {
                repPassword = dbCon.getCryptObject().decrypt(cRepPassword);
                repUser = dbCon.getCryptObject().decrypt(cRepUser);
            } catch (Exception ex) {
                throw new SQLException(ex.toString());
            }
            boolean isMaster = result.getBoolean(9);
            boolean isInstalled = result.getBoolean(10);

            Participant part = new Participant(designID, participantID, unitName,
                    unitType, host, database, repUser, repPassword, isMaster, isInstalled);
            parts.add(part);
        }
        result.close();
        stmt.close();

        return parts;
    }

    /**
     * Add a table for replication to all participants of a design.
     * 
     * @param dbCon
     * @param designID
     * @param repTable
     * @throws Exception
     */
    public static void tableForReplication(ConDataBase dbCon,
                                           long designID,
                                           ReplicationTable repTable)
            throws Exception {
        Participant part = null;
        // All participants of the design, master included, receive the association.
        Vector repPart = selectParticipants(dbCon, designID, true, true);

        // One UnitTable object is reused: before each insert only its participant ID and master
        // flag change.
        UnitTable table = repTable.createUnitTable(designID, -1);

        for (int i = 0; i < repPart.size(); i++) {
            part = (Participant) repPart.get(i);
            table.setParticipantID(part.getParticipantID());
            table.setIsMasterTable(part.isMaster());
            // insertUnitTable also writes the table's column groups under the current participant
            // ID, so each participant gets its own copy.
            insertUnitTable(dbCon, table);
        }
    }

    /**
     * Creates the required JMS destinations for all replications.
     * 
     * @param dbCon
     * @param msCon
     *            is the connection to the message server
     * @param asyncUse
     *            if true protocol files are marked as Async protocols.
     * @throws Exception
     */
    public static void createDestinations(ConDataBase dbCon,
                                          ConMessageServer msCon,
                                          boolean asyncUse)
            throws Exception {
        Participant part;
        Participant masterParticipant;
        // find the master participants of all replications
        Vector masterParticipants = selectParticipants(dbCon, -1, true, false);
        // designID -1 with masters only lists the master of every design; each design is then
        // handled with all its participants.
        for (int j = 0; j < masterParticipants.size(); j++) {
            masterParticipant = (Participant) masterParticipants.get(j);
            // Participants come master first, so the master's destinations are created before the
            // clients subscribe.
            Vector repPart = selectParticipants(dbCon,
                    masterParticipant.getDesignID(), true, true);
            // TODO: check if all participants of one replication have the same
            // SSL status

            String exceptionStatus = "";
            // Failures are collected per participant instead of stopping at the first one.
            for (int i = 0; i < repPart.size(); i++) {
                part = (Participant) repPart.get(i);
                try {
                    createOneDestination(dbCon, msCon, part, asyncUse);
                } catch (Exception ex) {
                    // Each message names the participant and the original exception text, ended by
                    // LINE_SEP.
                    exceptionStatus +=
                            "Could not create message destination for :" + "'" +
                            part.getParticipantName() + "' due to " +
                            ex.toString() + LINE_SEP;
                }
            }
            // The collected text is thrown after the design's loop, so designs later in the list
            // are not processed once one design had an error.
            if (exceptionStatus.length() > 0) {
                throw new Exception(exceptionStatus);
            }
        }
    }

    /**
     * Create destinations for a single participant.
     * 
     * @param dbCon
     * @param msCon
     * @param part
     * @param asyncUse
     *            if true protocol files are marked as Async protocols.
     * @throws Exception
     */
    public static void createOneDestination(ConDataBase dbCon,
                                            ConMessageServer msCon,
                                            Participant part,
                                            boolean asyncUse)
            throws Exception {
        // pass holds the read password at index 0 and the write password at index 1.
        String[] pass = null;
        String msg = "";

        // Participants not marked as installed get no destinations at all.
        if (part.isInstalled()) {
            // Type 2: a client subscribes to the master's topic; the master creates its inbound
            // queue and its outbound topic.
            if (part.getParticipantType() == 2) {
                if (!part.isMaster()) {
                    // subscribe the client to the topic of the master
                    pass = selectMsgDestPasswords(dbCon, part.getDesignID(), false);
                    // The topic read password is passed; a design with no topic row leaves pass
                    // null, which throws a NullPointerException here.
                    createDurableSubscriptions(msCon, part, pass[0], asyncUse);
                } else {
                    // create the queue to the master
                    pass = selectMsgDestPasswords(dbCon,
                            part.getDesignID(),
                            true);

                    // The queue is created under the master's in-destination. The read password
                    // goes through makeMsgSvrPassword with the destination name, the write
                    // password with a fixed string.
                    msCon.
                            send(new StringBuffer().append(
                            Resources.getString("MessageServer.cmd_create_queue")).
                            append(" ").append(part.getInDest()).append(
                            " ").append(SQLBuilder.makeMsgSvrPassword(pass[0],
                            part.getInDest())).append(",").append(
                            SQLBuilder.makeMsgSvrPassword(pass[1],
                            "com.sap.sdb.syncMan.util.0CAFFE")).toString(), true);
                    // Each create is also logged, to the async protocol when asyncUse is set,
                    // otherwise to the normal protocol.
                    msg = new StringBuffer().append(
                            Resources.getString("MessageServer.cmd_create_queue")).
                            append(" ").append(part.getInDest()).append(
                            Resources.getString("MessageServer.on_message_server")).
                            toString();
                    if (asyncUse) {
                        SQLBuilder.writeProtAsync(msg, false);
                    } else {
                        SQLBuilder.writeProt(msg, false);
                    }
                    // The topic password pair replaces the queue pair before the topic is created.
                    pass = selectMsgDestPasswords(dbCon, part.getDesignID(), false);
                    // create the topic from the master to the clients
                    msCon.send(new StringBuffer().
                            append(Resources.getString("MessageServer.cmd_create_topic")).
                            append(" ").
                            append(part.getOutDest()).
                            append(" ").
                            append(SQLBuilder.makeMsgSvrPassword(pass[0], part.getOutDest())).
                            append(",").
                            append(SQLBuilder.makeMsgSvrPassword(pass[1], "com.sap.sdb.syncMan.util.0CAFFE")).
                            toString(), true);
                    // Log text for the topic, built from the same resource strings as for the
                    // queue.
                    msg = new StringBuffer().
                            append(Resources.getString("MessageServer.cmd_create_topic")).append(" ").
                            append(part.getOutDest()).
                            append(Resources.getString("MessageServer.on_message_server")).
                            toString();
                    if (asyncUse) {
                        SQLBuilder.writeProtAsync(msg, false);
                    } else {
                        SQLBuilder.writeProt(msg, false);
                    }

                }
            } else if (part.getParticipantType() == 1) {
                // Type 1: the master only creates its inbound queue, while a client subscribes.
                if (part.isMaster()) {
                    // create the queue to the master
                    pass = selectMsgDestPasswords(dbCon, part.getDesignID(), true);

                    // The same queue command as for type 2, built with the queue password pair.
                    msCon.send(new StringBuffer().
                            append(Resources.getString("MessageServer.cmd_create_queue")).
                            append(" ").
                            append(part.getInDest()).
                            append(" ").
                            append(SQLBuilder.makeMsgSvrPassword(pass[0], part.getInDest())).
                            append(",").
                            append(SQLBuilder.makeMsgSvrPassword(pass[1], "com.sap.sdb.syncMan.util.0CAFFE")).
                            toString(), true);
                    msg = new StringBuffer().
                            append(Resources.getString("MessageServer.cmd_create_queue")).append(" ").
                            append(part.getInDest()).
                            append(Resources.getString("MessageServer.on_message_server")).
                            toString();
                    if (asyncUse) {
                        SQLBuilder.writeProtAsync(msg, false);
                    } else {
                        SQLBuilder.writeProt(msg, false);
                    }

                } else {
                    // subscribe the client to the topic of the master
                    pass = selectMsgDestPasswords(dbCon, part.getDesignID(), false);
                    // Clients of type 1 subscribe with the topic read password.
                    createDurableSubscriptions(msCon, part, pass[0], asyncUse);
                }

            } else if (part.getParticipantType() == 0 && part.isMaster()) {
                // the master creates the topic
                pass = selectMsgDestPasswords(dbCon,
                        part.getDesignID(),
                        false);
                // Type 0: only the master acts, creating its outbound topic; a type 0 client gets
                // nothing here.
                msCon.send(new StringBuffer().
                        append(Resources.getString("MessageServer.cmd_create_topic")).
                        append(" ").
                        append(part.getOutDest()).
                        append(" ").
                        append(SQLBuilder.makeMsgSvrPassword(pass[0], part.getOutDest())).
                        append(",").
                        append(SQLBuilder.makeMsgSvrPassword(pass[1], "com.sap.sdb.syncMan.util.0CAFFE")).
                        toString(), true);
                // Logged like the other creates.
                msg = new StringBuffer().
                        append(Resources.getString("MessageServer.cmd_create_topic")).append(" ").
                        append(part.getOutDest()).
                        append(Resources.getString("MessageServer.on_message_server")).
                        toString();
                if (asyncUse) {
                    SQLBuilder.writeProtAsync(msg, false);
                } else {
                    SQLBuilder.writeProt(msg, false);
                }
            }

        }
    }

    /**
     * Create a durable subscription of a client to the topic of the master.
     * 
     * @param msCon
     * @param part
     * @param msgReadPass
     * @param asyncUse
     *            if true protocol files are marked as Async protocols.
     * @throws Exception
     */
    private static void createDurableSubscriptions(ConMessageServer msCon,
                                                   Participant part,
                                                   String msgReadPass,
                                                   boolean asyncUse)
            throws Exception {
        // The subscription name is the participant ID in decimal, e.g. 17 becomes "17".
        String subscription = String.valueOf(part.getParticipantID());

        // Only clients of type 2 or 1 subscribe; masters and other types fall through without any
        // action.
        if ((part.getParticipantType() == 2 ||
                part.getParticipantType() == 1) &&
                !part.isMaster()) {
            // The client subscribes to its own in-destination, opened with the read password
            // passed through makeMsgSvrPassword.
            msCon.createDurableTopicSubscriber(part.getInDest(),
                    subscription,
                    SQLBuilder.makeMsgSvrPassword(msgReadPass, part.getInDest()),
                    part.getParticipantID());
            String msg = new StringBuffer().
                    append(Resources.getString("MessageServer.create_durable_topic_subscriber")).
                    append(subscription).
                    append(Resources.getString("MessageServer.on_message_server_for"))
                    .append(part.getParticipantName()).toString();
            if (asyncUse) {
                SQLBuilder.writeProtAsync(msg, false);
            } else {
                SQLBuilder.writeProt(msg, false);
            }

        }
    }

    /**
     * Parse the design ID out of the translated name.
     * 
     * @param name
     * @return design ID, -1 if the name contains no ID.
     */
    public static long parseDesignID(String name) {
        // The ID is the text after the last underscore, e.g. unit_42 gives 42. No underscore, or
        // one only at index 0, gives -1.
        int temp = name.lastIndexOf("_");
        if (temp < 1) {
            return -1;
        } else {
            // Everything after the underscore is taken; unit_ gives an empty string.
            String unit = name.substring(temp + 1, name.length());

            // Text that is not a decimal number, including an empty string, makes the Long
            // constructor throw NumberFormatException.
            return new Long(unit).longValue();
        }
    }

    /**
     * Sets the password of a master participant from the connection and looks
     * up the participant configuration if it is not set yet.
     * 
     * @param dbCon
     * @param part
     * @return boolean true if host, database (if needed), user and password
     *         are known.
     * @throws SQLException
     */
    public static boolean checkParticipantParameters(ConDataBase dbCon,
                                                     Participant part)
            throws SQLException {
        // A master always takes the connection's password, replacing any it held before.
        if (part.isMaster()) {
            part.setPassWord(dbCon.getPassWord());
        }

        ParticipantConfig config = null;

        // A config already attached to the participant is used as it is.
        config = part.getConfig();

        // The stored config is looked up only when none is attached; a miss returns false before
        // any field is checked, and a hit is attached to the participant.
        if (config == null) {
            config = selectParticipantConfig(dbCon, part.getHost(), part.getDataBase());
            if (config == null) {
                return false;
            } else {
                part.setConfig(config);
            }
        }

        // The database name is required by default.
        boolean needDB = true;
        // A driver class starting with com.sap.sdb.minDB marks a configuration where the database
        // name may be empty.
        if (config.jdbcDriver().startsWith("com.sap.sdb.minDB")) {
            needDB = false;
        }

        // All required fields must be non-empty. E.g. host h, empty database, user u and password
        // p pass only when needDB is false; none of these fields may be null.
        if (part.getHost().length() >= 1 &&
                (!needDB || part.getDataBase().length() >= 1) &&
                part.getUser().length() >= 1 &&
                part.getPassWord().length() >= 1) {
            return true;
        }
        return false;
    }

    /**
     * setNumericParam
     * 
     * Because of a MySQL limitation we need either setLong or setString
     * according to the specific Version of MySQL.
     * 
     * @param i
     *            int, actual Parameterindex
     * @param stmt
     *            PreparedStatement, where we want to set the parameter
     * @param dbCon
     *            ConDataBase, the connection where stmt was prepared
     * @param value
     *            long, the value to set
     * @throws SQLException
     */
    private static void setNumericParam(int i,
                                        PreparedStatement stmt,
                                        ConDataBase dbCon,
                                        long value)
            throws SQLException {
        // MySQL versions above 4.0 (5.x, or 4.1 and later) get setLong, older ones the decimal
        // text. E.g. on 4.0 the value 42 is bound as "42", on 4.1 as a long.
        if (dbCon.isMySQL()) {
            // MySQL prior 4.1 has a problem with setLong
            if (dbCon.getDatabaseMajorVersion() > 4 ||
                    (dbCon.getDatabaseMajorVersion() == 4 &&
                    dbCon.getDatabaseMinorVersion() > 0)) {
                stmt.setLong(i, value);
            } else {
                stmt.setString(i, Long.toString(value));
            }
        } else {
            // Every other database binds the long directly.
            stmt.setLong(i, value);
        }
    }

}
