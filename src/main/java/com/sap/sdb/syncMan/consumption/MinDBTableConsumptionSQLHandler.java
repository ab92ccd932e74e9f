/*
 * Applies replicated row changes, carried by RowReceiveMessage objects, to one replicated table
 * and to its companion version, shadow, transaction-list and audit tables. The constructor
 * composes every SQL text once from the table's key and non-key column metadata. Each public
 * method then takes a PreparedStatement cached per Connection, binds the values it needs (mostly
 * the key values from the message's data map, in column order) and executes it. Updates are the
 * exception: their statement text depends on which columns the message carries, so they are cached
 * per connection and per column-presence signature. Cache lookups and statement creation are
 * synchronized on the handler instance.
 */
package com.sap.sdb.syncMan.consumption;

import com.sap.sdb.syncMan.definition.ReplicationTable;
import com.sap.sdb.syncMan.message.RowReceiveMessage;
import com.sap.sdb.syncMan.util.ConnectionPool;
import com.sap.sdb.syncMan.util.DebugOutput;
import com.sap.sdb.syncMan.util.SQLBuilder;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Every Hashtable cache here except m_updateCache maps a Connection to the single
 * PreparedStatement built from the matching SQL field, so a statement is prepared at most once per
 * connection and SQL text.
 */
public class MinDBTableConsumptionSQLHandler extends TableConsumptionSQLHandler {


  /**
   * Filled lazily by getCachedPStatement; holds the data-table insert for each connection.
   */
  private Hashtable m_insertCache = new Hashtable();

  /**
   * Holds the data-table delete-by-key statement for each connection.
   */
  private Hashtable m_deleteCache = new Hashtable();

  /**
   * This and the following caches up to m_auditMsgCache are created in the constructor rather than
   * at declaration; each uses the same Connection-to-statement mapping as m_insertCache.
   */
  private Hashtable m_updateVersionCache;

  private Hashtable m_insertVersionCache;

  private Hashtable m_deleteFromVersionTableCache;

  private Hashtable m_insertShadowTableEntryForRefreshCache;

  private Hashtable m_insertShadowTableEntryForRefreshEchoCache;

  private Hashtable m_insertTransactionTableEntryForRefreshCache;

  private Hashtable m_rowVersionMatchesCache;

  private Hashtable m_setSourceClientIDInShadowTableCache;

  private Hashtable m_updateColumnGroupVersionInShadowTableCache;

  private Hashtable m_columnGroupVersionMatchesCache;

  private Hashtable m_setReceivedVersionsCache;

  private Hashtable m_setReceivedVersionsInShadowTableCache;

  private Hashtable m_auditMsgCache;

  /**
   * Two-level cache: Connection to a Hashtable that maps an update signature string (built in
   * paramUpdate) to the prepared update for that combination of columns.
   */
  private Hashtable m_updateCache = new Hashtable();


  /**
   * Data-table key predicate. With keys A and B it reads ` where "A"= ?  and "B"= ? `, one
   * placeholder per key in key order.
   */
  private String m_keyClauseSQL;

  /**
   * Same predicate against the version, shadow and audit tables, whose key copies carry a leading
   * underscore: ` where "_A"= ?  and "_B"= ? `.
   */
  private String m_versionKeyClauseSQL;

  /**
   * Only the "update <table> " prefix; paramUpdate appends a SET clause, m_keyClauseSQL and an
   * optional before-image qualification.
   */
  private String m_updateStartSQL;

  /**
   * Uses the "insert into T set col=?, ..." form, with keys first and then non-keys, matching the
   * binding order in paramInsert.
   */
  private String m_insertStmtSQL;

  private String m_deleteStmtSQL;

  /**
   * Sets COL_GROUP_VERSION from parameter 1; the keys follow from parameter 2.
   */
  private String m_updateVersionSQL;

  /**
   * Sets ROW_VERSION, COL_GROUP_VERSION, ROW_CREATOR and LAST_UPDATER as parameters 1 to 4; the
   * underscore key columns follow from parameter 5.
   */
  private String m_insertVersionSQL;

  private String m_deleteFromVersionTableSQL;

  /**
   * Insert-select that copies the current data row and its version row into the shadow table; see
   * the constructor for its parameter layout.
   */
  private String m_insertShadowTableEntryForRefreshSQL;

  private String m_insertShadowTableEntryForRefreshEchoSQL;

  private String m_insertTransactionTableEntryForRefreshSQL;

  private String m_rowVersionSQL;

  /**
   * m_rowVersionSQL extended with creator and version equality tests, so a returned row means both
   * match.
   */
  private String m_rowVersionMatchesSQL;

  private String m_updateColumnGroupVersionInShadowTableSQL;

  private String m_setSourceClientIDInShadowTableSQL;

  private String m_columnGroupVersionMatchesSQL;

  private String m_setReceivedVersionsSQL;

  private String m_setReceivedVersionsInShadowTableSQL;

  private String m_auditMsgSQL;


  /**
   * Throws whatever the table-name accessors throw. Relies on the inherited key and non-key name
   * arrays and counts already being filled by the superclass constructor.
   */
  public MinDBTableConsumptionSQLHandler(ReplicationTable table)throws Exception {
    super( table );
    // construct hashtables
    m_updateVersionCache = new Hashtable();
    m_insertVersionCache = new Hashtable();
    m_deleteFromVersionTableCache = new Hashtable();
    m_insertShadowTableEntryForRefreshCache = new Hashtable();
    m_insertShadowTableEntryForRefreshEchoCache = new Hashtable();
    m_insertTransactionTableEntryForRefreshCache = new Hashtable();
    m_rowVersionMatchesCache = new Hashtable();
    m_setSourceClientIDInShadowTableCache = new Hashtable();
    m_updateColumnGroupVersionInShadowTableCache = new Hashtable();
    m_columnGroupVersionMatchesCache = new Hashtable();
    m_setReceivedVersionsCache = new Hashtable();
    m_setReceivedVersionsInShadowTableCache = new Hashtable();
    m_auditMsgCache = new Hashtable();
    // construct statements;
    // key clause
    m_keyClauseSQL = " where ";
    m_versionKeyClauseSQL = " where ";
    // start update, insert and delete statements
    String insertStartSQL = new StringBuffer().append("insert into ").append(table.getTableName().getSQLTableName()).append(" ").toString();
    m_updateStartSQL = new StringBuffer().append("update ").append(table.getTableName().getSQLTableName()).append(" ").toString();
    String deleteStartSQL = new StringBuffer().append("delete from  ").append(table.getTableName().getSQLTableName()).append(" ").toString();
    // lock clause and key clause
    String lockUnlockTrail = " key ";
    // Builds a key-lock clause ending in "in exclusive mode". Below, only m_keyClauseSQL and
    // m_versionKeyClauseSQL feed the stored statements.
    for ( int key_idx=0; key_idx < m_key_count; key_idx++) {
        lockUnlockTrail = new StringBuffer().append(lockUnlockTrail).append("\"").append(m_keyNames[key_idx]).append("\"").append("= ? ").toString();
      if (key_idx < m_key_count - 1)
        lockUnlockTrail = new StringBuffer().append(lockUnlockTrail).append(", ").toString();
    }
    lockUnlockTrail = new StringBuffer().append(lockUnlockTrail).append("in exclusive mode").toString();
    for ( int key_idx=0; key_idx < m_key_count; key_idx++) {
        m_keyClauseSQL = new StringBuffer().append(m_keyClauseSQL).append("\"").append(m_keyNames[key_idx]).append("\"").append("= ? ").toString();
      if (key_idx < m_key_count - 1)
          m_keyClauseSQL = new StringBuffer().append(m_keyClauseSQL).append(" and ").toString();
    }
    for ( int key_idx=0; key_idx < m_key_count; key_idx++) {
        m_versionKeyClauseSQL = new StringBuffer().append(m_versionKeyClauseSQL).append("\"_").append(m_keyNames[key_idx]).append("\"").append("= ? ").toString();
      if (key_idx < m_key_count - 1)
          m_versionKeyClauseSQL = new StringBuffer().append(m_versionKeyClauseSQL).append(" and ").toString();
    }
    // set extension
    String insert_set_exprSQL = "set ";
    // Keys are joined with "," only between entries, and every non-key adds its own leading comma.
    // With keys A,B and non-key C this gives `set "A"=?,"B"=?,"C"=?`.
    for (int i = 0;  i < m_key_count; i++) {
      if (i != 0) {
          insert_set_exprSQL = new StringBuffer().append(insert_set_exprSQL).append(",").toString();
      }
        insert_set_exprSQL = new StringBuffer().append(insert_set_exprSQL).append("\"").append(m_keyNames[i]).append("\"").append("=?").toString();
    }
    for (int i = 0;  i < m_non_key_count; i++) {
        insert_set_exprSQL = new StringBuffer().append(insert_set_exprSQL).append(",").toString();
        insert_set_exprSQL = new StringBuffer().append(insert_set_exprSQL).append("\"").append(m_nonKeyNames[i]).append("\"").append("=?").toString();
    }
    // insert statement
    m_insertStmtSQL = new StringBuffer().append(insertStartSQL).append(insert_set_exprSQL).toString();
    m_deleteStmtSQL = new StringBuffer().append(deleteStartSQL).append(m_keyClauseSQL).toString();
    // create the update version statement
    m_updateVersionSQL = new StringBuffer().append("update ").append(table.getVersionTableName().getSQLTableName()).append(" set \"").append("COL_GROUP_VERSION").append("\"=? ").append(m_versionKeyClauseSQL).toString();
    // create the delete statement for version table
    m_deleteFromVersionTableSQL = new StringBuffer().append("delete from ").append(table.getVersionTableName().getSQLTableName()).append(m_versionKeyClauseSQL).toString();
    // create the insert statement for version table
    String insert_version_set_exprSQL = " set \"ROW_VERSION\"=?, \"COL_GROUP_VERSION\"=?, \"ROW_CREATOR\"=?, \"LAST_UPDATER\"=? ";
    String insert_version_key_setSQL = " ";
    // Each key assignment begins with ", " so it attaches after LAST_UPDATER; with key A the full
    // SET list ends `..."LAST_UPDATER"=?  , "_A"=? `.
    for (int i = 0;  i < m_key_count; i++) {
        insert_version_key_setSQL = new StringBuffer().append(insert_version_key_setSQL).append(", \"_").append(m_keyNames[i]).append("\"").append("=? ").toString();
    }
    m_insertVersionSQL = new StringBuffer().append("insert into ").append(table.getVersionTableName().getSQLTableName()).append(insert_version_set_exprSQL).append(insert_version_key_setSQL).toString();
    // Limits the update to shadow rows written by the current transaction (REP_TRANSID =
    // TRANSACTION) whose UPDATER_ID is still -2. Parameter 4 overwrites UPDATER_ID, so a second
    // run on the same rows finds nothing left to match.
    m_setReceivedVersionsInShadowTableSQL = new StringBuffer().append("update ").append(table.getShadowTableName().getSQLTableName()).append(" set ").append("\"").append("ROW_VERSION").append("\"=?, ").append("\"").append("COL_GROUP_VERSION").append("\"=?, ").append("\"").append("ROW_CREATOR").append("\"=?, ").append("\"").append("UPDATER_ID").append("\"=? ").append(m_versionKeyClauseSQL).append(" and \"").append("REP_TRANSID").append("\" = TRANSACTION").append(" and \"").append("UPDATER_ID").append("\" = ").append(-2).toString();
    // create the set version statement
    m_setReceivedVersionsSQL = new StringBuffer().append("update ").append(table.getVersionTableName().getSQLTableName()).append(insert_version_set_exprSQL).append(m_versionKeyClauseSQL).toString();
    // create insert statement for shadow table
    m_insertShadowTableEntryForRefreshSQL = new StringBuffer().append("insert into ").append(table.getShadowTableName().getSQLTableName()).append("( ").toString();
    for (int i = 0;  i < m_key_count; i++) {
        m_insertShadowTableEntryForRefreshSQL = new StringBuffer().append(m_insertShadowTableEntryForRefreshSQL).append("\"_").append(m_keyNames[i]).append("\"").append(",").toString();
    }
    for (int i = 0;  i < m_non_key_count; i++) {
        m_insertShadowTableEntryForRefreshSQL = new StringBuffer().append(m_insertShadowTableEntryForRefreshSQL).append("\"_").append(m_nonKeyNames[i]).append("\"").append(",").toString();
    }
    // The select supplies the data columns from alias d, then TRANSACTION and the next sequence
    // value, two placeholders for REP_TYPE and REP_CHANGE, and ROW_CREATOR, ROW_VERSION,
    // COL_GROUP_VERSION and LAST_UPDATER (as UPDATER_ID) from version alias v.
    m_insertShadowTableEntryForRefreshSQL = new StringBuffer().append(m_insertShadowTableEntryForRefreshSQL).append("\"REP_TRANSID\", \"REP_COUNTER\", \"REP_TYPE\", \"REP_CHANGE\", \"ROW_CREATOR\", \"ROW_VERSION\", \"COL_GROUP_VERSION\", \"UPDATER_ID\" ) select ").toString();
    for (int i = 0;  i < m_key_count; i++) {
        m_insertShadowTableEntryForRefreshSQL = new StringBuffer().append(m_insertShadowTableEntryForRefreshSQL).append("d.\"").append(m_keyNames[i]).append("\"").append(", ").toString();
    }
    for (int i = 0;  i < m_non_key_count; i++) {
        m_insertShadowTableEntryForRefreshSQL = new StringBuffer().append(m_insertShadowTableEntryForRefreshSQL).append("d.\"").append(m_nonKeyNames[i]).append("\"").append(", ").toString();
    }
    m_insertShadowTableEntryForRefreshSQL = new StringBuffer().append(m_insertShadowTableEntryForRefreshSQL).append("TRANSACTION, ").append(m_sequenceSQLName).append(".NEXTVAL, ").append("?, ").append("?, ").append("v.\"").append("ROW_CREATOR").append("\", ").append("v.\"").append("ROW_VERSION").append("\", ").append("v.\"").append("COL_GROUP_VERSION").append("\", ").append("v.\"").append("LAST_UPDATER").append("\"").append(" from ").append(table.getTableName().getSQLTableName()).append(" d, ").append(table.getVersionTableName().getSQLTableName()).append(" v").append(" where ").toString();
    // Key value predicates come first, so keys bind from parameter 3, right after REP_TYPE and
    // REP_CHANGE. Each one is always followed by " and " because the join predicates come next.
    for ( int key_idx=0; key_idx < m_key_count; key_idx++) {
        m_insertShadowTableEntryForRefreshSQL = new StringBuffer().append(m_insertShadowTableEntryForRefreshSQL).append("d.\"").append(m_keyNames[key_idx]).append("\"").append("=?").toString();
        m_insertShadowTableEntryForRefreshSQL = new StringBuffer().append(m_insertShadowTableEntryForRefreshSQL).append(" and ").toString();
    }
    // Joins data to version rows on d."A" = v."_A" for each key, so the select yields nothing when
    // either row is absent.
    for ( int key_idx=0; key_idx < m_key_count; key_idx++) {
        m_insertShadowTableEntryForRefreshSQL = new StringBuffer().append(m_insertShadowTableEntryForRefreshSQL).append("d.\"").append(m_keyNames[key_idx]).append("\"").append("= ").append("v.\"").append("_").append(m_keyNames[key_idx]).append("\"").toString();
      if (key_idx < m_key_count - 1)
          m_insertShadowTableEntryForRefreshSQL = new StringBuffer().append(m_insertShadowTableEntryForRefreshSQL).append(" and ").toString();
    }
    // create echo insert statement for shadow table
    m_insertShadowTableEntryForRefreshEchoSQL = new StringBuffer().append("insert into ").append(table.getShadowTableName().getSQLTableName()).append("( ").append("\"").append("REP_TRANSID").append("\", \"").append("REP_COUNTER").append("\", \"").append("REP_TYPE").append("\", \"").append("ROW_CREATOR").append("\", \"").append("ROW_VERSION").append("\", \"").append("UPDATER_ID").append("\" ").append(" ) values ( ").append("TRANSACTION, ").append(m_sequenceSQLName).append(".NEXTVAL, ").append(6).append(", ").append(" ?, ").append(" ?, ").append(" ? ").append(" ) ").toString();
    // Create the insert statement for transaction table.
    m_insertTransactionTableEntryForRefreshSQL = new StringBuffer().append("insert into \"").append(table.getUnit().getSchema().getSchemaName()).append("\".").append("\"").append("REPLICATION_TRANSACTION_LIST").append("\"").append(" ( ").append("\"").append("REP_TRANSID").append("\"").append(", ").append("\"").append("TABLE_SCHEMA").append("\"").append(", ").append("\"").append("TABLE_NAME").append("\"").append(", ").append("\"").append(("REP_SEQ")).append("\"").append(" ) values ( ").append("TRANSACTION, ").append("'").append(table.getTableName().getOwner()).append("' , ").append("'").append(table.getTableName().getIdentifier()).append("' , ").append(m_sequenceSQLName).append(".NEXTVAL ) update duplicates").toString();
    // create the get version information statement
    m_rowVersionSQL = new StringBuffer().append("select \"ROW_CREATOR\", \"ROW_VERSION\" from ").append(table.getVersionTableName().getSQLTableName()).append(m_versionKeyClauseSQL).toString();
    // create the row version match statement
    m_rowVersionMatchesSQL = new StringBuffer().append(m_rowVersionSQL).append(" and ").append("\"").append("ROW_CREATOR").append("\"").append(" = ?").append(" and ").append("\"").append("ROW_VERSION").append("\"").append(" = ?").toString();
    // create the set source client id statement
    m_setSourceClientIDInShadowTableSQL = new StringBuffer().append("update ").append(table.getShadowTableName().getSQLTableName()).append(" set ").append("\"").append("UPDATER_ID").append("\"").append("=? ").append(m_versionKeyClauseSQL).append(" and ").append("\"").append("REP_TRANSID").append("\"").append(" = TRANSACTION").append(" and ").append("\"").append("UPDATER_ID").append("\"").append(" = ").append(-2).toString();
    // create the update column group version in shadow table statement
    m_updateColumnGroupVersionInShadowTableSQL = new StringBuffer().append("update ").append(table.getShadowTableName().getSQLTableName()).append(" set ").append("\"").append("COL_GROUP_VERSION").append("\"=?, \"UPDATER_ID\"").append("=? ").append(m_versionKeyClauseSQL).append(" and ").append("\"").append("REP_TRANSID").append("\"").append(" = TRANSACTION").append(" and ").append("\"").append("UPDATER_ID").append("\"").append(" = ").append(-2).toString();
    // create the get column group version statement
    m_columnGroupVersionMatchesSQL = new StringBuffer().append("select \"COL_GROUP_VERSION\" from ").append(table.getVersionTableName().getSQLTableName()).append(m_versionKeyClauseSQL).toString();
    // create the audit message statement
    m_auditMsgSQL = new StringBuffer().append("insert into ").append(table.getAuditTableName().getSQLTableName()).append("( ").toString();
    for (int i = 0; i < m_key_count; i++) {
        m_auditMsgSQL = new StringBuffer().append(m_auditMsgSQL).append("\"_").append(m_keyNames[i]).append("\"").append(",").toString();
    }
    m_auditMsgSQL = new StringBuffer().append(m_auditMsgSQL).append("\"LAST_UPDATER\", \"AUDIT_TIME\", \"CONFLICT_TYPE\", \"ROW_CREATOR\", \"ROW_VERSION\", \"REP_TYPE\"  ) values ( ").toString();
    // With two keys the parameters are: 1-2 keys, 3 LAST_UPDATER, 4 CONFLICT_TYPE, 5 ROW_CREATOR,
    // 6 ROW_VERSION, 7 REP_TYPE.
    for (int i = 0; i < m_key_count; i++) {
        m_auditMsgSQL = new StringBuffer().append(m_auditMsgSQL).append(" ?, ").toString();
    }
    m_auditMsgSQL = new StringBuffer().append(m_auditMsgSQL).append(" ?, TIMESTAMP,  ?,  ?,  ?,  ?  ) ").toString();
  }

  /**
   * Returns true only when the insert changed a row. A duplicate-key SQLException, as classified
   * by ConnectionPool.isDuplicateKey, is turned into false instead of an exception; any other
   * SQLException propagates. Exceptions from binding in paramInsert are not caught.
   */
  public boolean executeInsertMessage(Connection konnek, RowReceiveMessage msg)throws Exception {
      boolean retval = false;
      int changeCount = 0;
      PreparedStatement pstmt = null;
      pstmt = paramInsert(konnek, msg);
      try {
          changeCount = pstmt.executeUpdate();
      }
      catch (SQLException sqle) {
          if (ConnectionPool.isDuplicateKey(sqle))
              changeCount = 0;
          else
              throw sqle;
      }
      retval = (changeCount > 0);
      return retval;
  }

  /**
   * Returns false when no row matched. That happens when the key is absent or when a before-image
   * condition added by paramUpdate does not hold for the current row.
   */
  public boolean executeUpdateMessage(Connection konnek, RowReceiveMessage msg)throws Exception {
      boolean retval = false;
      int changeCount = 0;
      PreparedStatement pstmt = null;
      pstmt = paramUpdate(konnek, msg);
      changeCount = pstmt.executeUpdate();
      retval = (changeCount > 0);
      return retval;
  }

  /**
   * Returns false when no data row has the message's key.
   */
  public boolean executeDeleteMessage(Connection konnek, RowReceiveMessage msg)throws Exception {
      boolean retval = false;
      int changeCount = 0;
      PreparedStatement pstmt = null;
      pstmt = paramDelete(konnek, msg);
      changeCount = pstmt.executeUpdate();
      retval = changeCount > 0;
      return retval;
  }

  /**
   * Writes the message's column group version into the version row for its key. Nothing checks how
   * many rows changed, so a missing version row passes silently.
   */
  public void updateColumnGroupVersionInVersionTable(Connection konnek, RowReceiveMessage msg) throws Exception {
      HashMap data = msg.getData();
      long version = msg.getColGroupVersion();
      PreparedStatement pstmt = getCachedPStatement(konnek, m_updateVersionCache,
                                                    m_updateVersionSQL);
      pstmt.setLong(1, version);
      for (int i = 0; i < m_key_count; i++) {
          Object dobj = data.get(m_keyIDs[i]);
          // Keys are shifted by one because parameter 1 holds the version; with keys A,B they land
          // at 2 and 3.
          setParam(dobj, i + 2, pstmt, m_keyTypes[i]);
      }
      pstmt.executeUpdate();
  }

  /**
   * Deletes the version row selected by the underscore key columns; no row found is not an error.
   */
  public void deleteVersion(Connection konnek, RowReceiveMessage msg) throws Exception {
      PreparedStatement pstmt = getCachedPStatement(konnek, m_deleteFromVersionTableCache,
                                                    m_deleteFromVersionTableSQL);
      for (int i = 0; i < m_key_count; i++) {
        Object dobj = msg.getData().get(m_keyIDs[i]);
        setParam(dobj, i+1, pstmt, m_keyTypes[i]);
      }
      pstmt.executeUpdate();
  }

  /**
   * Creates the version row for the message's key from its row version, column group version and
   * creator.
   */
  public void insertVersion(Connection konnek, RowReceiveMessage msg) throws Exception {
      PreparedStatement insertstmt = getCachedPStatement(konnek, m_insertVersionCache,
                                                         m_insertVersionSQL);
      HashMap data = msg.getData();
      insertstmt.setLong(1, msg.getRowVersion());
      insertstmt.setLong(2, msg.getColGroupVersion());
      insertstmt.setLong(3, msg.getRowCreatorID());
      // LAST_UPDATER of a newly inserted version row is always 0.
      insertstmt.setLong(4, 0);
      for (int i = 0; i < m_key_count; i++) {
          Object dobj = data.get(m_keyIDs[i]);
          setParam(dobj, i+5, insertstmt, m_keyTypes[i]);
      }
      insertstmt.executeUpdate();
  }

  /**
   * Returns true when at least one version row matches the key, creator and row version. Only the
   * existence of a row is tested; its columns are not read.
   */
  public boolean rowVersionMatches(Connection konnek, RowReceiveMessage msg)throws Exception {
      boolean retval = false;
      HashMap data = msg.getData();
      PreparedStatement pstmt = getCachedPStatement(konnek, m_rowVersionMatchesCache,
                                                    m_rowVersionMatchesSQL);
      for (int i = 0; i < m_key_count; i++) {
          Object dobj = data.get(m_keyIDs[i]);
          setParam(dobj, i + 1, pstmt, m_keyTypes[i]);
      }
      pstmt.setLong(m_key_count + 1, msg.getRowCreatorID());
      pstmt.setLong(m_key_count + 2, msg.getRowVersion());
      ResultSet result = pstmt.executeQuery();
      if (result.next())
          retval = true;
      result.close();
      return retval;
  }

  /**
   * Does nothing and returns immediately; no data-row locking is done by this handler.
   */
  public void lockDataRow(Connection konnek, RowReceiveMessage msg)throws Exception {
      return ;
  }

  /**
   * Does nothing and returns immediately, mirroring lockDataRow.
   */
  public void unlockDataRow(Connection konnek, RowReceiveMessage msg)throws Exception {
      return ;
  }

  /**
   * Records a refresh of the current data row in the shadow table by one insert-select. If the
   * data row or its version row is missing for the key, zero rows are inserted without an error,
   * and only the verbose log shows the count.
   */
  public void insertShadowTableEntryForRefresh(Connection konnek, RowReceiveMessage msg, boolean requireEcho) throws Exception {
      HashMap data = msg.getData();
      PreparedStatement pstmt = getCachedPStatement(konnek, m_insertShadowTableEntryForRefreshCache,
                                                    m_insertShadowTableEntryForRefreshSQL);
      // REP_TYPE is 4 when an echo is required and 5 otherwise.
      pstmt.setInt(1, requireEcho ? 4 : 5);
      // REP_CHANGE receives the byte form of the updater ID produced by
      // SQLBuilder.newByteArrayFromID.
      pstmt.setBytes(2, SQLBuilder.newByteArrayFromID(msg.getUpdaterId()));
      for (int i = 0; i < m_key_count; i++) {
          Object dobj = data.get(m_keyIDs[i]);
          setParam(dobj, i + 3, pstmt, m_keyTypes[i]);
      }
      int howMuch = pstmt.executeUpdate();
      if (DebugOutput.isVerboseConsumptionMsg())
          DebugOutput.println(new StringBuffer().append("consumption INFO : insertShadowTableEntryForRefresh has updated : ").append(howMuch).append(" row(s) :::").append(msg.toString()).toString());
  }

  /**
   * Registers the current transaction for this table in the transaction list; the statement has no
   * parameters.
   */
  public void insertTransactionTableEntryForRefresh(Connection konnek)throws Exception {
      PreparedStatement pstmt = getCachedPStatement(konnek, m_insertTransactionTableEntryForRefreshCache,
                                                    m_insertTransactionTableEntryForRefreshSQL);
      pstmt.executeUpdate();
  }

  /**
   * Adds a type-6 shadow entry that carries only creator, row version and updater ID, bound in
   * that order.
   */
  public void insertShadowTableEntryForRefreshEcho(Connection konnek, RowReceiveMessage msg)throws Exception {
      PreparedStatement pstmt = getCachedPStatement(konnek, m_insertShadowTableEntryForRefreshEchoCache,
                                                    m_insertShadowTableEntryForRefreshEchoSQL);
      pstmt.setLong(1, msg.getRowCreatorID());
      pstmt.setLong(2, msg.getRowVersion());
      pstmt.setLong(3, msg.getUpdaterId());
      pstmt.executeUpdate();
  }

  /**
   * Shares both the cache and the SQL with insertTransactionTableEntryForRefresh, so the two
   * methods use the same prepared statement on a connection.
   */
  public void insertTransactionTableEntryForRefreshEcho(Connection konnek)throws Exception {
      PreparedStatement pstmt = getCachedPStatement(konnek, m_insertTransactionTableEntryForRefreshCache,
                                                    m_insertTransactionTableEntryForRefreshSQL);
      pstmt.executeUpdate();
  }

  /**
   * Stamps the message's updater ID onto this transaction's shadow rows for the key that still
   * have UPDATER_ID -2.
   */
  public void setSourceClientIDInShadowTable(Connection konnek, RowReceiveMessage msg)throws Exception {
      HashMap data = msg.getData();
      PreparedStatement pstmt = getCachedPStatement(konnek, m_setSourceClientIDInShadowTableCache,
                                                    m_setSourceClientIDInShadowTableSQL);
      pstmt.setLong(1, msg.getUpdaterId());
      for (int i=0; i < m_key_count; i++) {
          Object dobj = data.get(m_keyIDs[i]);
          setParam(dobj, i+2, pstmt, m_keyTypes[i]);
      }
      pstmt.executeUpdate();
  }

  /**
   * Overwrites all four version columns of the existing version row. LAST_UPDATER here takes the
   * message's updater ID, while insertVersion uses 0.
   */
  public void setReceivedVersions(Connection konnek, RowReceiveMessage msg)throws Exception {
      PreparedStatement updtstmt = getCachedPStatement(konnek, m_setReceivedVersionsCache,
                                                       m_setReceivedVersionsSQL);
      HashMap data = msg.getData();
      updtstmt.setLong(1, msg.getRowVersion());
      updtstmt.setLong(2, msg.getColGroupVersion());
      updtstmt.setLong(3, msg.getRowCreatorID());
      updtstmt.setLong(4, msg.getUpdaterId());
      for (int i = 0; i < m_key_count; i++) {
          Object dobj = data.get(m_keyIDs[i]);
          setParam(dobj, i+5, updtstmt, m_keyTypes[i]);
      }
      updtstmt.executeUpdate();
  }

  /**
   * Binds the same layout as setReceivedVersions (four values, then keys from 5) against the
   * filtered shadow rows.
   */
  public void setReceivedVersionsInShadowTable(Connection konnek, RowReceiveMessage msg)throws Exception {
      PreparedStatement updtstmt = getCachedPStatement(konnek, m_setReceivedVersionsInShadowTableCache,
                                                       m_setReceivedVersionsInShadowTableSQL);
      HashMap data = msg.getData();
      updtstmt.setLong(1, msg.getRowVersion());
      updtstmt.setLong(2, msg.getColGroupVersion());
      updtstmt.setLong(3, msg.getRowCreatorID());
      updtstmt.setLong(4, msg.getUpdaterId());
      for (int i = 0; i < m_key_count; i++) {
          Object dobj = data.get(m_keyIDs[i]);
          setParam(dobj, i+5, updtstmt, m_keyTypes[i]);
      }
      updtstmt.executeUpdate();
  }

  /**
   * Sets COL_GROUP_VERSION and UPDATER_ID on this transaction's shadow rows for the key that still
   * carry UPDATER_ID -2.
   */
  public void updateColumnGroupVersionInShadowTable(Connection konnek, RowReceiveMessage msg)throws Exception {
      HashMap data = msg.getData();
      PreparedStatement pstmt = getCachedPStatement(konnek, m_updateColumnGroupVersionInShadowTableCache,
                                                    m_updateColumnGroupVersionInShadowTableSQL);
      pstmt.setLong(1, msg.getColGroupVersion());
      pstmt.setLong(2, msg.getUpdaterId());
      for (int i = 0; i < m_key_count; i++) {
          Object dobj = data.get(m_keyIDs[i]);
          setParam(dobj, i+3, pstmt, m_keyTypes[i]);
      }
      pstmt.executeUpdate();
  }

  /**
   * The stored version must be exactly one less than the incoming one. For example, stored 4 with
   * incoming 5 gives true, while incoming 6 or 4 gives false. A missing version row raises an
   * Exception rather than returning false.
   */
  public boolean columnGroupVersionMatches(Connection konnek, RowReceiveMessage msg)throws Exception{
      boolean retval = false;
      if (msg.getColGroupVersion() == -1L)
          // a column group version of -1 skips the version check
          retval = true;
      else {
          HashMap data = msg.getData();
          PreparedStatement pstmt = getCachedPStatement(konnek, m_columnGroupVersionMatchesCache,
                                                        m_columnGroupVersionMatchesSQL);
          for (int i = 0; i < m_key_count; i++) {
              Object dobj = data.get(m_keyIDs[i]);
              setParam(dobj, i + 1, pstmt, m_keyTypes[i]);
          }
          ResultSet result = pstmt.executeQuery();
          if (result.next() == false) {
              // result set is empty entirely
              result.close();
              throw new Exception(new StringBuffer().append("consumption ERROR : version table entry not found, sync message :").append(msg.toString()).toString());
          }  else {
              // result is not empty, get first column
              long version = result.getLong(1);
              result.close();
              // check if record is match for receiving
              retval = version == (msg.getColGroupVersion() - 1);
          }
      }
      return retval;
  }

  /**
   * Writes one audit row holding the message's key, updater, creator, row version and action type
   * together with the caller's conflictType.
   */
  public void auditMsg(Connection konnek, RowReceiveMessage msg, int conflictType)throws Exception {
      HashMap data = msg.getData();
      PreparedStatement pstmt = getCachedPStatement(konnek, m_auditMsgCache,
                                                    m_auditMsgSQL);
      // A message without data still produces an audit row; every key parameter is bound as NULL.
      if (data == null) {
          for (int i = 0; i < m_key_count; i++) {
              setParam(null, i + 1, pstmt, m_keyTypes[i]);
          }
      } else {
          for (int i = 0; i < m_key_count; i++) {
              Object dobj = data.get(m_keyIDs[i]);
              setParam(dobj, i + 1, pstmt, m_keyTypes[i]);
          }
      }
      pstmt.setLong(m_key_count + 1, msg.getUpdaterId());
      pstmt.setInt(m_key_count + 2, conflictType);
      pstmt.setLong(m_key_count + 3, msg.getRowCreatorID());
      pstmt.setLong(m_key_count + 4, msg.getRowVersion());
      pstmt.setInt(m_key_count + 5, msg.getActionType());
      pstmt.executeUpdate();
  }


  /**
   * Binds only the key values; the statement is cached once per connection.
   */
  private PreparedStatement paramDelete(Connection konnek, RowReceiveMessage msg)throws Exception {
      HashMap data = msg.getData();
      PreparedStatement pstmt = getCachedPStatement(konnek, m_deleteCache,
                                                    m_deleteStmtSQL);
      for(int i=0; i < m_key_count; i++) {
          Object dobj = data.get(m_keyIDs[i]);
          setParam(dobj, i+1, pstmt, m_keyTypes[i]);
      }
      return pstmt;
  }

  /**
   * The signature has one character per non-key column: '1' if the data map contains the column
   * (even with a null value) and '0' otherwise. When a non-empty before image exists, one more
   * character per column follows: '1' for a non-null value, 'n' for null and '0' for absent.
   * Example with non-keys X,Y,Z, data {X,Z} and before image {X=null, Y=7}: "101" + "n10" gives
   * "101n10", which yields `update T set "X"=?,"Z"=? where "A"= ? and "X" is NULL and "Y"=?`.
   */
  private PreparedStatement paramUpdate(Connection konnek, RowReceiveMessage msg)throws Exception {
    int paridx;
    HashMap data = msg.getData();
    HashMap beforeimg = msg.getBeforeImageData();
    // construct the signature
    StringBuffer sigbuf = new StringBuffer("");
    for (int i=0; i < m_non_key_count; i++) {
      if (data.containsKey(m_nonKeyIDs[i]))
        sigbuf.append("1");
      else
        sigbuf.append("0");
    }
    // Without a before image the signature is only m_non_key_count long, so it can never collide
    // with one that carries before-image characters.
    if ((beforeimg != null) && (! beforeimg.isEmpty())) {
      for (int i=0; i < m_non_key_count; i++) {
        if (beforeimg.containsKey(m_nonKeyIDs[i]))
          sigbuf.append((beforeimg.get(m_nonKeyIDs[i]) == null) ? "n" : "1");
        else
          sigbuf.append("0");
      }
    }
    // try to find the prepared statement
    String sig = sigbuf.toString();
    PreparedStatement pstmt = null;
    // Shares the instance lock with getCachedPStatement, so creating the per-connection map and
    // preparing a statement happen under one lock.
    synchronized(this) {
        Hashtable khash = (Hashtable)m_updateCache.get(konnek);
        if (khash == null) {
            khash = new Hashtable();
            m_updateCache.put(konnek, khash);
        } else {
            pstmt = (PreparedStatement)khash.get(sig);
        }
        // construct the statment if it does not exist yet
        if (pstmt == null) {
            // construct the set clause
            StringBuffer set_exprSQL_buf = new StringBuffer("set ");
            boolean set_comma = false;
            for (int j=0; j < m_non_key_count; j++) {
                // Any non-'0' character means the column goes into SET; a present column whose
                // value is null is set to NULL by setParam.
                if (sig.charAt(j) != '0') {
                    if (set_comma)
                        set_exprSQL_buf.append(",");
                    else
                        set_comma = true;
                    set_exprSQL_buf.append("\"");
                    set_exprSQL_buf.append(m_nonKeyNames[j]);
                    set_exprSQL_buf.append("\"=?");
                }
            }
            // construct the qualification with the before image
            String beforeQualSQL = "";
            if (beforeimg != null && beforeimg.isEmpty() == false) {
                StringBuffer beforeQualSQL_buf = new StringBuffer("");
                for (int j=0; j < m_non_key_count; j++) {
                    char sigchar = sig.charAt(m_non_key_count + j);
                    // 'n' produces an "is NULL" test with no placeholder, because "= ?" bound to
                    // NULL would never match.
                    if (sigchar != '0') {
                        beforeQualSQL_buf.append(" and ");
                        beforeQualSQL_buf.append("\"");
                        beforeQualSQL_buf.append(m_nonKeyNames[j]);
                        if (sigchar == '1')
                            beforeQualSQL_buf.append("\"=?");
                        else if (sigchar == 'n')
                            beforeQualSQL_buf.append("\" is NULL");
                    }
                }
                beforeQualSQL = beforeQualSQL_buf.toString();
            }
            // create the statement
            String stmtSQL = new StringBuffer().append(m_updateStartSQL).append(set_exprSQL_buf.toString()).append(m_keyClauseSQL).append(beforeQualSQL).toString();
            if (DebugOutput.isVerboseConsumption()) {
                DebugOutput.println(new StringBuffer().append("consumption INFO : update not cached, msg : ").append(msg.toString()).toString());
                DebugOutput.println(new StringBuffer().append("consumption INFO : update not cached, sig : ").append(sig).toString());
                DebugOutput.println(new StringBuffer().append("consumption INFO : update not cached, SQL : ").append(stmtSQL).toString());
                DebugOutput.println(new StringBuffer().append("consumption INFO : update not cached, key : ").append(m_keyClauseSQL).toString());
                DebugOutput.println(new StringBuffer().append("consumption INFO : update not cached, b4Q : ").append(beforeQualSQL).toString());
            }
            pstmt = konnek.prepareStatement(stmtSQL);
            khash.put(sig, pstmt);
        }
        // Binding below must follow the placeholder order in the text: SET values, then keys, then
        // '1' before-image values.
        paridx = 1;
    }
    // loop through non key values and set them
    for (int i=0; i < m_non_key_count; i++) {
        if (sig.charAt(i) != '0') {
            setParam(data.get(m_nonKeyIDs[i]), paridx++, pstmt, m_nonKeyTypes[i]);
        }
    }
    // loop through key values and set them
    for(int j=0; j < m_key_count; j++) {
        setParam(data.get(m_keyIDs[j]), paridx++, pstmt, m_keyTypes[j]);
    }
    // loop through before image values and set them
    if (beforeimg != null && beforeimg.isEmpty() == false) {
        for (int j=0; j < m_non_key_count; j++) {
            // Only '1' entries get a value; 'n' entries already appear as "is NULL" in the text.
            if (sig.charAt(m_non_key_count + j) == '1') {
            setParam(beforeimg.get(m_nonKeyIDs[j]), paridx++, pstmt, m_nonKeyTypes[j]);
            }
        }
    }
    return pstmt;
  }

  /**
   * Binds keys and then non-keys by column ID. A column absent from the data map is bound as NULL
   * through setParam.
   */
  private PreparedStatement paramInsert(Connection konnek, RowReceiveMessage msg) throws Exception {
      HashMap data = msg.getData();
      PreparedStatement pstmt = getCachedPStatement(konnek, m_insertCache,
                                                    m_insertStmtSQL);
      int paridx = 1;
      for (int i = 0; i < m_key_count; i++) {
          Object dobj = data.get(m_keyIDs[i]);
          setParam(dobj, paridx++, pstmt, m_keyTypes[i]);
      }
      for (int i = 0; i < m_non_key_count; i++) {
          Object dobj = data.get(m_nonKeyIDs[i]);
          setParam(dobj, paridx++, pstmt, m_nonKeyTypes[i]);
      }
      return pstmt;
  }

  /**
   * Looks the statement up by Connection in the given cache and prepares and stores it on first
   * use. The SQL argument is only read on that first call, so each cache must always be paired
   * with the same SQL text.
   */
  private synchronized PreparedStatement getCachedPStatement(Connection konnek, Hashtable cache, String SQL)throws Exception{
      PreparedStatement retval = (PreparedStatement)cache.get(konnek);
      if (retval == null) {
        if (DebugOutput.isVerboseConsumption())
          DebugOutput.println(new StringBuffer().append("consumption INFO : statement not cached, SQL : ").append(SQL).append(" thread : ").append(Thread.currentThread()).toString());

        retval = konnek.prepareStatement(SQL);
        cache.put(konnek, retval);
      }
      return retval;
  }

  /**
   * Null values are bound with setNull and the declared SQL type before any cast is tried.
   */
  private void setParam(Object dobj, int paridx, PreparedStatement pstmt, int sql_type) throws Exception {
      if ( dobj == null ) {
          pstmt.setNull(paridx, sql_type);
          return;
      }
      // Numeric, decimal, float and character types expect the value as a String and bind it as
      // text; any other object type fails the cast with a ClassCastException.
      switch ( sql_type ) {
        case java.sql.Types.NUMERIC:
        case java.sql.Types.VARCHAR:
        case java.sql.Types.CHAR:
        case java.sql.Types.LONGVARCHAR:
        case java.sql.Types.FLOAT:
        case java.sql.Types.REAL:
        case java.sql.Types.DOUBLE:
        case java.sql.Types.DECIMAL:
            String text = (String)dobj;
            pstmt.setString(paridx, text);
            break;

        case java.sql.Types.VARBINARY:
        case java.sql.Types.BINARY:
        case java.sql.Types.LONGVARBINARY:
            byte[] bytes = (byte[])dobj;
            pstmt.setBytes(paridx, bytes);
            break;

        case java.sql.Types.SMALLINT:
            // Unboxing is safe at this point because null was handled above.
            short shortValue = (Short)dobj;
            pstmt.setShort(paridx, shortValue);
            break;

        case java.sql.Types.INTEGER:
            int intValue = (Integer)dobj;
            pstmt.setInt(paridx, intValue);
            break;

        // For all remaining types, a Boolean binds with setBoolean. Time, Date and Timestamp bind
        // as their toString text, and anything else goes to setObject with the declared type.
        default:
            if (dobj instanceof Boolean) {
                    pstmt.setBoolean(paridx, (Boolean) dobj);
            }
            else if (dobj instanceof Time) {
                    pstmt.setString(paridx, dobj.toString());
            }
            else if (dobj instanceof Date) {
                    pstmt.setString(paridx, dobj.toString());
            }
            else if (dobj instanceof Timestamp) {
                    pstmt.setString(paridx, dobj.toString());
            }
            else
                pstmt.setObject(paridx, dobj, sql_type);
      }

  }
}
