/*
 * Builds and runs the MySQL statements that apply received replication row messages to a data
 * table and to its version, shadow, audit and transaction-list tables. The constructor assembles
 * all fixed SQL text once, from the table's names and its key and non-key column arrays. Each
 * public method then fetches a PreparedStatement prepared once per Connection, binds the message's
 * values through setParam in placeholder order, and executes it. Updates differ: their SQL depends
 * on which columns the message carries and on its before image, so paramUpdate caches one
 * statement per signature string per connection. Statement lookup is synchronized on the handler;
 * the caller's thread then binds and runs the statement, and every later call on that connection
 * reuses it with new values.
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
import java.sql.Types;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * MySQL SQL handler for consuming a table.<p> Inherits TableConsumptionSQLHandler by adding consumption-specific INSERT, UPDATE,
 * DELETE statements pre-constructed.*/
public class MySQLTableConsumptionSQLHandler
  extends TableConsumptionSQLHandler
{

  // data table command caches
  private Hashtable m_insertCache;
  /**
   * These caches, like m_insertCache above, each map a Connection to the PreparedStatement
   * prepared on it from the matching SQL field below, filled lazily by getCachedPStatement.
   */
  private Hashtable m_deleteCache;
  /**
   * Unlike the others, maps a Connection to a further Hashtable from update signature string to
   * PreparedStatement, filled by paramUpdate, because update SQL varies per message.
   */
  private Hashtable m_updateCache;
  private Hashtable m_updateVersionCache;
  private Hashtable m_insertVersionCache;
  private Hashtable m_deleteFromVersionTableCache;
  private Hashtable m_lockDataRowCache;
  private Hashtable m_unlockDataRowCache;
  private Hashtable m_insertShadowTableEntryForRefreshCache;
  private Hashtable m_insertShadowTableEntryForRefreshEchoCache;
  private Hashtable m_insertTransactionTableEntryForRefreshCache;
  private Hashtable m_rowVersionMatchesCache;
  private Hashtable m_setSourceClientIDInShadowTableCache;
  private Hashtable m_updateColumnGroupVersionInShadowTableCache;
  private Hashtable m_columnGroupVersionMatchesCache;
  private Hashtable m_setReceivedVersionsCache;
  private Hashtable m_setReceivedVersionsInShadowTableCache;
  // audit table command caches
  private Hashtable m_auditMsgCache;
  // cached SQL commands
  private String m_keyClauseSQL;
  /**
   * Same form as m_keyClauseSQL but names the key columns with a leading underscore, as the
   * version and shadow tables store them, e.g. `_A` for data key `A`.
   */
  private String m_versionKeyClauseSQL;
  /**
   * Prefix shared by every update that paramUpdate composes; the SET list and the before-image
   * qualifier are appended per signature.
   */
  private String m_updateStartSQL;
  private String m_insertStmtSQL;
  private String m_deleteStmtSQL;
  private String m_updateVersionSQL;
  private String m_insertVersionSQL;
  private String m_deleteFromVersionTableSQL;
  private String m_lockDataRowSQL;
  private String m_unlockDataRowSQL;
  private String m_insertShadowTableEntryForRefreshSQL;
  private String m_insertShadowTableEntryForRefreshEchoSQL;
  private String m_insertTransactionTableEntryForRefreshSQL;
  private String m_rowVersionSQL;
  private String m_rowVersionMatchesSQL;
  private String m_updateColumnGroupVersionInShadowTableSQL;
  private String m_setSourceClientIDInShadowTableSQL;
  private String m_columnGroupVersionMatchesSQL;
  private String m_setReceivedVersionsSQL;
  private String m_setReceivedVersionsInShadowTableSQL;
  private String m_auditMsgSQL;

  /**
   * MySQL forms of MaxDB's TRANSACTION and sequence NEXTVAL. MySQL offers no id of the current
   * transaction: the session's connection id stands in, its last 6 hex digits as the 6 characters
   * of REP_TRANSID (CHAR (6) BINARY, text with a binary collation on MySQL). uuid_short() gives
   * increasing numbers without a sequence object.
   */
  private static final String TRANSACTION = "lpad(right(hex(connection_id()), 6), 6, '0')";
  /**
   * Neither expression takes a parameter, so statements embedding them have no placeholder for
   * these values. For TRANSACTION, connection id 6699 is hex 1A2B and is padded to '001A2B'; a
   * larger id keeps only its low 6 hex digits.
   */
  private static final String NEXTVAL = "uuid_short()";

  /**
   * Builds every fixed statement text from the table's names and the inherited key and non-key
   * arrays; nothing is prepared here, since statements are prepared per connection on first use.
   */
  public MySQLTableConsumptionSQLHandler(ReplicationTable _table)
    throws Exception
  {
    super( _table );

    // Each cache starts empty and gains an entry for a connection the first time the matching
    // method runs on it.
    m_insertCache = new Hashtable();
    m_deleteCache = new Hashtable();
    m_updateCache = new Hashtable();
    m_updateVersionCache = new Hashtable();
    m_insertVersionCache = new Hashtable();
    m_deleteFromVersionTableCache = new Hashtable();
    m_lockDataRowCache = new Hashtable();
    m_unlockDataRowCache = new Hashtable();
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

    // Both clauses start as " where " and gain one "= ?" term per key, joined by " and ".
    m_keyClauseSQL = " where ";
    m_versionKeyClauseSQL = " where ";

    String insertStartSQL = "insert into " + _table.getTableName().getSQLTableName() + " ";
    m_updateStartSQL = "update " + _table.getTableName().getSQLTableName() + " ";
    String deleteStartSQL = "delete from  " + _table.getTableName().getSQLTableName() + " ";

    // Has no placeholders, so unlockDataRow binds nothing before running it.
    m_unlockDataRowSQL = "unlock tables";

    // With keys A and B this yields " where `A`= ?  and `B`= ? ", so key values bind at positions
    // 1 and 2 wherever this clause holds the first placeholders, as in the delete and lock
    // statements.
    for ( int key_idx = 0; key_idx< this.m_key_count; ++key_idx )
    {
      m_keyClauseSQL += "`" + m_keyNames[key_idx] + "`" + "= ? ";
      if ( key_idx < this.m_key_count - 1 )
      {
        m_keyClauseSQL += " and ";
      }
    }

    // Locks the row of the message's key until commit, like MaxDB's "lock row".
    m_lockDataRowSQL = "select 1 from " + _table.getTableName().getSQLTableName() + m_keyClauseSQL + " for update";

    // With keys A and B this yields " where `_A`= ?  and `_B`= ? "; the version, shadow and
    // row-version statements below all reuse it.
    for ( int key_idx = 0; key_idx< this.m_key_count; ++key_idx )
    {
      m_versionKeyClauseSQL += "`_" + m_keyNames[key_idx] + "`" + "= ? ";
      if ( key_idx < this.m_key_count - 1 )
      {
        m_versionKeyClauseSQL += " and ";
      }
    }

    /* INSERT construction */

    String insert_set_exprSQL = "set ";

    // Keys come before non-key columns: keys A, B and non-key C give "set `A`=?,`B`=?,`C`=?", the
    // order in which paramInsert binds.
    for ( int i = 0; i < m_key_count; ++i )
    {
      if ( i != 0 )
      {
        insert_set_exprSQL += ",";
      }
      insert_set_exprSQL += "`" + m_keyNames[i] + "`" + "=?";
    }
    for ( int i = 0; i < m_non_key_count; ++i )
    {
      insert_set_exprSQL += ",";
      insert_set_exprSQL += "`" + m_nonKeyNames[i] + "`" + "=?";
    }

    m_insertStmtSQL = insertStartSQL + insert_set_exprSQL;

    /* DELETE construction */

    m_deleteStmtSQL = deleteStartSQL + m_keyClauseSQL;

    /* UPDATE construction */

    /* the update expression is of different form and is composed later.
       See paramUpdate(Connection,RowReceiveMessage). */

    /* VERSION UPDATE construction */

    m_updateVersionSQL = "update " + _table.getVersionTableName().getSQLTableName() +
      " set `" + "COL_GROUP_VERSION" + "`=? " + m_versionKeyClauseSQL;

    /* VERSION DELETE construction */

    m_deleteFromVersionTableSQL = "delete from " + _table.getVersionTableName().getSQLTableName() + m_versionKeyClauseSQL;

    /* VERSION INSERT construction */

    String insert_version_set_exprSQL = " set `ROW_VERSION`=?, `COL_GROUP_VERSION`=?, `ROW_CREATOR`=?, `LAST_UPDATER`=? ";
    // The set list just above makes ROW_VERSION, COL_GROUP_VERSION, ROW_CREATOR and LAST_UPDATER
    // placeholders 1 to 4; each key added below starts with a comma, so the keys continue that
    // list from position 5.
    String insert_version_key_setSQL = " ";

    for ( int i = 0; i < m_key_count; ++i )
    {
      insert_version_key_setSQL += ", `_" + m_keyNames[i] + "`" + "=? ";
    }

    // For one key A the text is "insert into <version table> set `ROW_VERSION`=?,
    // `COL_GROUP_VERSION`=?, `ROW_CREATOR`=?, `LAST_UPDATER`=?  , `_A`=? ".
    m_insertVersionSQL = "insert into " + _table.getVersionTableName().getSQLTableName() +
    insert_version_set_exprSQL + insert_version_key_setSQL;

    /* SHADOW TABLE and VERSION TABLE received versions construction */

    m_setReceivedVersionsInShadowTableSQL = "update " + _table.getShadowTableName().getSQLTableName() + " set " +
      "`" + "ROW_VERSION" + "`=?, " +
      "`" + "COL_GROUP_VERSION" + "`=?, " +
      "`" + "ROW_CREATOR" + "`=?, " +
      "`" + "UPDATER_ID" + "`=? " +
      m_versionKeyClauseSQL + " and " +
      "`" + "REP_TRANSID" + "` = " + TRANSACTION +
      " and " +
      "`" + "UPDATER_ID" + "` = " + -2;
    // Reuses the version insert's set list as an UPDATE, so setReceivedVersions binds the same
    // four values first and the keys from 5. The shadow form just above sets UPDATER_ID instead of
    // LAST_UPDATER and adds two literal filters, so it only changes rows whose REP_TRANSID equals
    // this session's TRANSACTION value and whose UPDATER_ID is still -2.
    m_setReceivedVersionsSQL = "update " + _table.getVersionTableName().getSQLTableName() +
      insert_version_set_exprSQL + m_versionKeyClauseSQL;

    /* INSERT REFRESH construction */

    m_insertShadowTableEntryForRefreshSQL = "insert into " + _table.getShadowTableName().getSQLTableName() + "( ";
    // The target list starts with the shadow table's underscore copies of every key column and
    // then every non-key column.
    for (int i = 0; i < m_key_count; i++) {
        m_insertShadowTableEntryForRefreshSQL = m_insertShadowTableEntryForRefreshSQL + "`_" + m_keyNames[i] + "`" + ",";
    }

    for (int i = 0; i < m_non_key_count; i++) {
        m_insertShadowTableEntryForRefreshSQL = m_insertShadowTableEntryForRefreshSQL + "`_" + m_nonKeyNames[i] + "`" + ",";
    }

        // Eight bookkeeping columns follow, and the select list built below must supply them in
        // this same order.
        m_insertShadowTableEntryForRefreshSQL = m_insertShadowTableEntryForRefreshSQL +
        "`REP_TRANSID`, `REP_COUNTER`, `REP_TYPE`, `REP_CHANGE`, `ROW_CREATOR`, `ROW_VERSION`, `COL_GROUP_VERSION`, `UPDATER_ID` ) select ";

    // The select list mirrors the column list, reading each data column from the data table alias
    // d in the same key-then-non-key order.
    for (int i = 0; i < m_key_count; i++) {
        m_insertShadowTableEntryForRefreshSQL = m_insertShadowTableEntryForRefreshSQL + "d.`" + m_keyNames[i] + "`" + ", ";
    }

    for (int i = 0; i < m_non_key_count; i++) {
        m_insertShadowTableEntryForRefreshSQL = m_insertShadowTableEntryForRefreshSQL + "d.`" + m_nonKeyNames[i] + "`" + ", ";
    }

    // REP_TRANSID and REP_COUNTER come from TRANSACTION and NEXTVAL inside the SQL; REP_TYPE and
    // REP_CHANGE are placeholders 1 and 2, bound before the keys; the last four values come from
    // version row v, with LAST_UPDATER feeding UPDATER_ID.
    m_insertShadowTableEntryForRefreshSQL = m_insertShadowTableEntryForRefreshSQL +
        TRANSACTION + ", " + NEXTVAL + ", " + "?, " + "?, " +
        "v.`" + "ROW_CREATOR" + "`, " +
        "v.`" + "ROW_VERSION" + "`, " +
        "v.`" + "COL_GROUP_VERSION" + "`, " +
        "v.`" + "LAST_UPDATER" + "`" +
        " from " + _table.getTableName().getSQLTableName() + " d, " +
        _table.getVersionTableName().getSQLTableName() + " v" +
        " where ";

    // Each key gets "=?" and then " and ", even the last one, because the join conditions below
    // always follow; the key values therefore bind from position 3.
    for (int key_idx = 0; key_idx < this.m_key_count; key_idx++) {
        m_insertShadowTableEntryForRefreshSQL = m_insertShadowTableEntryForRefreshSQL + "d.`" + m_keyNames[key_idx] + "`" + "=?";
        m_insertShadowTableEntryForRefreshSQL = m_insertShadowTableEntryForRefreshSQL + " and ";
    }

    // Joins the data row to its version row key by key, so nothing is inserted when either row is
    // missing. Keys A and B end the text with "d.`A`= v.`_A` and d.`B`= v.`_B`".
    for (int key_idx = 0; key_idx < this.m_key_count; key_idx++) {
        m_insertShadowTableEntryForRefreshSQL = m_insertShadowTableEntryForRefreshSQL + "d.`" + m_keyNames[key_idx] + "`" + "= " + "v.`" + "_" + m_keyNames[key_idx] + "`";
        if (key_idx < this.m_key_count - 1) {
        m_insertShadowTableEntryForRefreshSQL = m_insertShadowTableEntryForRefreshSQL + " and ";
        }
    }

    /* INSERT REFRESH ECHO construction */

    m_insertShadowTableEntryForRefreshEchoSQL = "insert into " + _table.getShadowTableName().getSQLTableName() + "( " +
    "`" + "REP_TRANSID" + "`, `" +
    "REP_COUNTER" + "`, `" +
    "REP_TYPE" + "`, `" +
    "ROW_CREATOR" + "`, `" +
    "ROW_VERSION" + "`, `" +
    "UPDATER_ID" +
    "` " +
   " ) values ( " +
   TRANSACTION + ", " + NEXTVAL + ", " +
   6 + ", " +
   " ?, " +
   " ?, " +
   " ? " +
   " ) ";

  /* TRANSACTION TABLE INSERT REFRESH construction */
  m_insertTransactionTableEntryForRefreshSQL = "insert into `" + _table.getUnit().getSchema().getSchemaName() + "`.`" +
  "REPLICATION_TRANSACTION_LIST" + "` ( " +
  "`" + "REP_TRANSID" + "`, " +
  "`" + "TABLE_SCHEMA" + "`, " +
  "`" + "TABLE_NAME" + "`, " +
  "`" + "REP_SEQ" + "`" +
  " ) values ( " +
  TRANSACTION + ", '" +_table.getTableName().getOwner() + "' , '" + _table.getTableName().getIdentifier() + "' , " +
  NEXTVAL +
  " ) on duplicate key update `REP_SEQ` = values(`REP_SEQ`)";

    /* ROW VERSION construction */

    m_rowVersionSQL = "select `" +
      "ROW_CREATOR" + "`, `" +
      "ROW_VERSION" + "` from " + _table.getVersionTableName().getSQLTableName() +
      m_versionKeyClauseSQL;

    /* ROW VERSION MATCHES construction */

    m_rowVersionMatchesSQL = m_rowVersionSQL + " and " +
      "`" + "ROW_CREATOR" + "`" + " = ?" + " and " +
      "`" + "ROW_VERSION" + "`" + " = ?";

    /* SHADOW TABLE UPDATE construction */

    m_setSourceClientIDInShadowTableSQL = "update " + _table.getShadowTableName().getSQLTableName() + " set " +
      "`" + "UPDATER_ID" + "`" +
      "=? " +
      m_versionKeyClauseSQL + " and " +
      "`" + "REP_TRANSID" + "`" +
      " = " + TRANSACTION +
      " and " +
      "`" + "UPDATER_ID" + "`" +
      " = " + -2;

    /* SHADOW TABLE UPDATE COL GROUP VERSION construction */

    m_updateColumnGroupVersionInShadowTableSQL = "update " + _table.getShadowTableName().getSQLTableName() + " set " +
      "`" + "COL_GROUP_VERSION" + "`=?, `" + "UPDATER_ID" + "`" +
      "=? " +
      m_versionKeyClauseSQL + " and " +
      "`" + "REP_TRANSID" + "`" +
      " = " + TRANSACTION +
      " and " +
      "`" + "UPDATER_ID" + "`" +
      " = " + -2;

    /* COL GROUP VERSION MATCHES construction */

    m_columnGroupVersionMatchesSQL = "select `" +
      "COL_GROUP_VERSION" + "` from " + _table.getVersionTableName().getSQLTableName() +
      m_versionKeyClauseSQL;

    /* AUDIT MESSAGE construction */

    m_auditMsgSQL = "insert into " + _table.getAuditTableName().getSQLTableName() +
       "( ";

    // Audit rows store the key in underscore columns, then six fixed columns; AUDIT_TIME is one of
    // them but is filled by now() rather than by a placeholder.
    for (int i = 0; i < m_key_count; i++) {
      m_auditMsgSQL = m_auditMsgSQL + "`_" + m_keyNames[i] + "`" + ",";
    }

    m_auditMsgSQL = m_auditMsgSQL +
        "`LAST_UPDATER`, `AUDIT_TIME`, `CONFLICT_TYPE`, `ROW_CREATOR`, `ROW_VERSION`, `REP_TYPE`  ) values ( ";

    // One placeholder per key, so the five trailing values bind at positions m_key_count+1 to
    // m_key_count+5.
    for (int i = 0; i < m_key_count; i++) {
      m_auditMsgSQL = m_auditMsgSQL + " ?, ";
    }

    // AUDIT_TIME is filled by now() in the SQL, so it has no placeholder. Five parameters
    // follow the keys.
    m_auditMsgSQL = m_auditMsgSQL + " ?, " + "now()" + ", " + " " +" ?, "+" ?, "+" ?, "+" ?" + "  ) ";
  }

  // END CONSTRUCTOR ========================================================


  public boolean executeInsertMessage( Connection konnek, RowReceiveMessage msg )
    throws Exception
  {
    // Returns true only when the insert added a row. A failure that ConnectionPool.isDuplicateKey
    // classifies as a duplicate key is swallowed and yields false, while any other SQLException
    // propagates to the caller.
    boolean retval = false;
    int changeCount = 0;
    PreparedStatement pstmt = null;

    pstmt = paramInsert( konnek, msg );

    // ignore duplicate conflict
    try
    {
      changeCount = pstmt.executeUpdate();
    }
    catch (SQLException sqle)
    {
      if ( ! ConnectionPool.isDuplicateKey( sqle ) )
      {
        throw sqle;
      }
      // duplicate row exists, do nothing
      changeCount = 0;
    }

    retval = changeCount > 0;

    return retval;
  }

  /**
   * Runs the statement paramUpdate composes and returns false when no row matched the key and, if
   * the message had a before image, its old values, so the caller sees that nothing changed.
   */
  public boolean executeUpdateMessage( Connection konnek, RowReceiveMessage msg )
    throws Exception
  {
    boolean retval = false;
    int changeCount = 0;
    PreparedStatement pstmt = null;

    /* No need to catch as duplicate row cannot exist */

    pstmt = paramUpdate( konnek, msg );
    changeCount = pstmt.executeUpdate();

    retval = changeCount > 0;

    return retval;
  }

  /**
   * Deletes by full key and returns false when no row matched it.
   */
  public boolean executeDeleteMessage (Connection konnek, RowReceiveMessage msg)
    throws Exception
  {

    boolean retval = false;
    int changeCount = 0;
    PreparedStatement pstmt = null;

    pstmt = paramDelete( konnek, msg );
    changeCount = pstmt.executeUpdate();

    retval = changeCount > 0;

    return retval;
  }

  /**
   * Sets only COL_GROUP_VERSION in the version row: the version is parameter 1 and the keys follow
   * from 2, matching m_updateVersionSQL.
   */
  public void updateColumnGroupVersionInVersionTable (Connection konnek, RowReceiveMessage msg)
    throws Exception
  {
    HashMap data = msg.getData();

    long version = msg.getColGroupVersion();

    PreparedStatement pstmt = getCachedPStatement( konnek, m_updateVersionCache, m_updateVersionSQL );

    pstmt.setLong( 1, version );

    for (int i = 0; i < this.m_key_count; i++) {
      Object dobj = data.get( this.m_keyIDs[i] );

      setParam( dobj, i + 2, pstmt, m_keyTypes[i] );
    }

    pstmt.executeUpdate();
  }

  /**
   * Removes the version row for the message's key; keys bind from position 1 because the statement
   * is just the delete plus the version key clause.
   */
  public void deleteVersion (Connection konnek, RowReceiveMessage msg)
      throws Exception
    {
      PreparedStatement pstmt = getCachedPStatement( konnek, m_deleteFromVersionTableCache, m_deleteFromVersionTableSQL );

      for (int i = 0; i < this.m_key_count; i++) {
        Object dobj = msg.getData().get( this.m_keyIDs[i] );

        setParam( dobj, i + 1, pstmt, m_keyTypes[i] );
      }

      pstmt.executeUpdate();
    }

  /**
   * Creates the version row from the message's row version, column-group version and creator.
   * LAST_UPDATER is always written as 0 here, whereas setReceivedVersions writes the message's
   * updater id.
   */
  public void insertVersion( Connection konnek, RowReceiveMessage msg )
    throws Exception
  {
    PreparedStatement insertstmt = getCachedPStatement( konnek, m_insertVersionCache, m_insertVersionSQL );

    HashMap data = msg.getData();

    insertstmt.setLong( 1, msg.getRowVersion() );
    insertstmt.setLong( 2, msg.getColGroupVersion() );
    insertstmt.setLong( 3, msg.getRowCreatorID() );
    insertstmt.setLong( 4, 0L );

    for ( int i = 0; i < m_key_count; ++i )
    {
      Object dobj = data.get( m_keyIDs[i] );

      setParam( dobj, i + 5, insertstmt, m_keyTypes[i] );
    }

    insertstmt.executeUpdate();
  }

  /**
   * Selects the version row by key plus ROW_CREATOR and ROW_VERSION, so any returned row means
   * both stored values equal the message's. Keys bind first: with two keys the creator is
   * parameter 3 and the version is 4.
   */
  public boolean rowVersionMatches( Connection konnek, RowReceiveMessage msg )
    throws Exception
  {
    boolean retval = false;
    HashMap data = msg.getData();

    PreparedStatement pstmt = getCachedPStatement( konnek, m_rowVersionMatchesCache, m_rowVersionMatchesSQL );

    for ( int i = 0; i < m_key_count; ++i )
    {
      Object dobj = data.get( m_keyIDs[i] );

      this.setParam( dobj, i + 1, pstmt, m_keyTypes[i] );
    }

    pstmt.setLong( m_key_count + 1, msg.getRowCreatorID() );
    pstmt.setLong( m_key_count + 2, msg.getRowVersion() );

    ResultSet result = pstmt.executeQuery();

    // Only the existence of a row is checked; the selected columns are never read.
    if ( result.next() )
    {
      retval = true;
    }

    result.close();

    return retval;
  }

  /**
   * Runs the SELECT ... FOR UPDATE on the message's key and closes the result at once, because
   * only the lock the query takes is wanted; a key with no row returns an empty result and raises
   * no error.
   */
  public void lockDataRow( Connection konnek, RowReceiveMessage msg )
      throws Exception
  {
    PreparedStatement pstmt = getCachedPStatement( konnek, m_lockDataRowCache, m_lockDataRowSQL );
    HashMap data = msg.getData();
    for ( int i = 0; i < m_key_count; ++i )
    {
      setParam( data.get( m_keyIDs[i] ), i + 1, pstmt, m_keyTypes[i] );
    }
    pstmt.executeQuery().close();
  }

  /**
   * Executes m_unlockDataRowSQL as it stands, binding nothing from the message.
   */
  public void unlockDataRow( Connection konnek, RowReceiveMessage msg )
      throws Exception
  {
    PreparedStatement pstmt = getCachedPStatement( konnek, m_unlockDataRowCache, m_unlockDataRowSQL );
    pstmt.executeUpdate();
  }

  /**
   * Copies the current data row and its version fields into the shadow table through the INSERT
   * ... SELECT built in the constructor. REP_TYPE is 4 when an echo is required and 5 otherwise,
   * REP_CHANGE is the updater id converted to bytes, and the keys bind from position 3.
   */
  public void insertShadowTableEntryForRefresh( Connection konnek, RowReceiveMessage msg, boolean requireEcho )
      throws Exception
  {
      HashMap data = msg.getData();

      PreparedStatement pstmt = getCachedPStatement( konnek, m_insertShadowTableEntryForRefreshCache, m_insertShadowTableEntryForRefreshSQL );

      pstmt.setInt( 1, requireEcho ? 4 : 5 );
      pstmt.setBytes( 2, SQLBuilder.newByteArrayFromID( msg.getUpdaterId() ) );

      for (int i = 0; i < this.m_key_count; i++) {
        Object dobj = data.get( this.m_keyIDs[i] );
        setParam( dobj, i + 3, pstmt, m_keyTypes[i]);
      }

      // howMuch feeds only the verbose log; it is 0 when the data row or the version row is
      // missing, because the join then selects nothing.
      int howMuch = pstmt.executeUpdate();

      if ( DebugOutput.isVerboseConsumptionMsg() )
      {
        DebugOutput.println( "consumption INFO : insertShadowTableEntryForRefresh has updated : " +
          howMuch +
          " row(s) :::" +
          msg.toString() );
      }
  }

  /**
   * Records this session's transaction for the table in REPLICATION_TRANSACTION_LIST with a fresh
   * uuid_short() as REP_SEQ; when the insert hits an existing unique key, that row's REP_SEQ is
   * replaced instead. Nothing is bound, since the schema, owner and table name are literals in the
   * SQL.
   */
  public void insertTransactionTableEntryForRefresh( Connection konnek )
      throws Exception
  {
      PreparedStatement pstmt = getCachedPStatement( konnek, m_insertTransactionTableEntryForRefreshCache, m_insertTransactionTableEntryForRefreshSQL );

      pstmt.executeUpdate();
  }

  /**
   * Inserts a shadow row of REP_TYPE 6 that carries no column data, only this session's
   * transaction id, a new counter, and the message's creator, row version and updater id as
   * parameters 1 to 3.
   */
  public void insertShadowTableEntryForRefreshEcho( Connection konnek, RowReceiveMessage msg )
      throws Exception
  {
      PreparedStatement pstmt = getCachedPStatement( konnek, m_insertShadowTableEntryForRefreshEchoCache, m_insertShadowTableEntryForRefreshEchoSQL );

      pstmt.setLong( 1, msg.getRowCreatorID() );
      pstmt.setLong( 2, msg.getRowVersion() );
      pstmt.setLong( 3, msg.getUpdaterId() );

      pstmt.executeUpdate();
  }

  /**
   * Uses the same SQL and the same per-connection cache entry as
   * insertTransactionTableEntryForRefresh, so the two calls run an identical statement.
   */
  public void insertTransactionTableEntryForRefreshEcho( Connection konnek )
      throws Exception
  {
      PreparedStatement pstmt = getCachedPStatement( konnek, m_insertTransactionTableEntryForRefreshCache, m_insertTransactionTableEntryForRefreshSQL );

      pstmt.executeUpdate();
  }
  /**
   * Writes the message's updater id into shadow rows for this key that this session's transaction
   * wrote with UPDATER_ID -2; the id is parameter 1, the keys follow from 2, and both filters are
   * literals.
   */
  public void setSourceClientIDInShadowTable( Connection konnek, RowReceiveMessage msg )
    throws Exception
  {
    HashMap data = msg.getData();

    PreparedStatement pstmt = getCachedPStatement( konnek, m_setSourceClientIDInShadowTableCache, m_setSourceClientIDInShadowTableSQL );

    pstmt.setLong( 1, msg.getUpdaterId() );

    for ( int i = 0; i < m_key_count; ++i )
    {
      Object dobj = data.get( m_keyIDs[i] );

      setParam( dobj, i + 2, pstmt, m_keyTypes[i] );
    }

    pstmt.executeUpdate();
  }


  /**
   * Overwrites the version row's four version fields with the message's values, including its
   * updater id as LAST_UPDATER; a missing version row is not created, because the update then
   * changes 0 rows.
   */
  public void setReceivedVersions( Connection konnek, RowReceiveMessage msg )
    throws Exception
  {
    PreparedStatement updtstmt = getCachedPStatement( konnek, m_setReceivedVersionsCache, m_setReceivedVersionsSQL );

    HashMap data = msg.getData();

    updtstmt.setLong( 1, msg.getRowVersion() );
    updtstmt.setLong( 2, msg.getColGroupVersion() );
    updtstmt.setLong( 3, msg.getRowCreatorID() );
    updtstmt.setLong( 4, msg.getUpdaterId() );

    for ( int i = 0; i < m_key_count; ++i )
    {
      Object dobj = data.get( m_keyIDs[i] );

      setParam( dobj, i + 5, updtstmt, m_keyTypes[i] );
    }

    updtstmt.executeUpdate();
  }

  /**
   * Shadow counterpart of setReceivedVersions, with the same four values and key positions,
   * limited to rows of this session's transaction whose UPDATER_ID is still -2; UPDATER_ID itself
   * is among the columns it sets.
   */
  public void setReceivedVersionsInShadowTable( Connection konnek, RowReceiveMessage msg )
    throws Exception
  {
    PreparedStatement updtstmt = getCachedPStatement( konnek, m_setReceivedVersionsInShadowTableCache, m_setReceivedVersionsInShadowTableSQL );

    HashMap data = msg.getData();

    updtstmt.setLong( 1, msg.getRowVersion() );
    updtstmt.setLong( 2, msg.getColGroupVersion() );
    updtstmt.setLong( 3, msg.getRowCreatorID() );
    updtstmt.setLong( 4, msg.getUpdaterId() );

    for ( int i = 0; i < m_key_count; ++i )
    {
      Object dobj = data.get( m_keyIDs[i] );

      setParam( dobj, i + 5, updtstmt, m_keyTypes[i] );
    }

    updtstmt.executeUpdate();
  }

  /**
   * Sets COL_GROUP_VERSION and UPDATER_ID (parameters 1 and 2) on this session's shadow rows for
   * the key that still carry UPDATER_ID -2, with the keys bound from 3.
   */
  public void updateColumnGroupVersionInShadowTable( Connection konnek, RowReceiveMessage msg )
    throws Exception
  {
    HashMap data = msg.getData();

    PreparedStatement pstmt = getCachedPStatement( konnek, m_updateColumnGroupVersionInShadowTableCache, m_updateColumnGroupVersionInShadowTableSQL );

    pstmt.setLong( 1, msg.getColGroupVersion() );
    pstmt.setLong( 2, msg.getUpdaterId() );

    for ( int i = 0; i < m_key_count; ++i )
    {
      Object dobj = data.get( m_keyIDs[i] );

      setParam( dobj, i + 3, pstmt, m_keyTypes[i] );
    }

    pstmt.executeUpdate();
  }

  /**
   * Decides whether the message's column-group version directly follows the stored one. A message
   * value of -1 matches without a query. Otherwise the stored COL_GROUP_VERSION is read by key:
   * stored 4 matches message 5 but not 6 or 4. A missing version row throws an Exception instead
   * of returning false.
   */
  public boolean columnGroupVersionMatches( Connection konnek, RowReceiveMessage msg )
    throws Exception
  {
    boolean retval = false;

    // Column Group Version == -1 always matches.
    if ( msg.getColGroupVersion() == -1L )
    {
      retval = true;
    }
    else
    {
      HashMap data = msg.getData();

      PreparedStatement pstmt = getCachedPStatement( konnek, m_columnGroupVersionMatchesCache, m_columnGroupVersionMatchesSQL );

      for ( int i = 0; i < m_key_count; ++i )
      {
        Object dobj = data.get( m_keyIDs[i] );

        setParam( dobj, i + 1, pstmt, m_keyTypes[i] );
      }

      ResultSet result = pstmt.executeQuery();

      if ( ! result.next() )
      {
        result.close();

        throw new Exception( "consumption ERROR : version table entry not found, sync message :" +
                             msg.toString() );
      }
      else
      {
        long version = result.getLong( 1 );

        result.close();

        retval = (version == msg.getColGroupVersion() - 1);
      }
    }

    return retval;
  }

  /**
   * Writes one audit row per call. When the message has no data map, every key is bound as SQL
   * NULL of its column type, so the row is still written.
   */
  public void auditMsg( Connection konnek, RowReceiveMessage msg, int conflictType )
    throws Exception
  {
    HashMap data = msg.getData();

    PreparedStatement pstmt = getCachedPStatement( konnek, m_auditMsgCache, m_auditMsgSQL );

    if ( data == null )
    {
      for ( int i = 0; i < m_key_count; ++i )
      {
        setParam( null, i + 1, pstmt, m_keyTypes[i] );
      }
    }
    else
    {
      for ( int i = 0; i < m_key_count; ++i )
      {
        Object dobj = data.get( m_keyIDs[i] );

        setParam( dobj, i + 1, pstmt, m_keyTypes[i] );
      }
    }

    // The order follows m_auditMsgSQL, which skips AUDIT_TIME; with two keys, positions 3 to 7
    // hold the updater id, conflict type, row creator, row version and action type.
    pstmt.setLong( m_key_count + 1, msg.getUpdaterId() );
    pstmt.setInt( m_key_count + 2, conflictType );
    pstmt.setLong( m_key_count + 3, msg.getRowCreatorID() );
    pstmt.setLong( m_key_count + 4, msg.getRowVersion() );
    pstmt.setInt( m_key_count + 5, msg.getActionType() );

    pstmt.executeUpdate();
  }


  // CACHING INFRASTRUCTURE

  private PreparedStatement paramDelete ( Connection konnek, RowReceiveMessage msg )
        throws Exception
  {
      // Binds the keys only, in key-clause order; the caller executes the returned statement.
      HashMap data = msg.getData();

      PreparedStatement pstmt = getCachedPStatement( konnek, m_deleteCache, m_deleteStmtSQL );

      for (int i = 0; i < this.m_key_count; ++i ) {
          Object dobj = data.get( this.m_keyIDs[i] );

          setParam( dobj, i + 1, pstmt, m_keyTypes[i] );
      }

      return pstmt;
    }

  /**
   * Returns an UPDATE for this message with every parameter bound; the caller runs it. It sets
   * only the non-key columns present in the data map, finds the row by key, and, when the before
   * image is non-empty, requires each column listed there to still hold its old value.
   */
  private PreparedStatement paramUpdate( Connection konnek, RowReceiveMessage msg )
      throws Exception
  {
    HashMap data = msg.getData();
    HashMap beforeimg = msg.getBeforeImageData();

    // Example: non-keys C, D, E; data holds C and E; before image holds C=5 and D=null. The first
    // half, "101", marks the columns to set. The second half uses '1' for a present non-null old
    // value, 'n' for a present null and '0' for an absent one, giving "1011n0".
    StringBuffer sigbuf = new StringBuffer( "" );

    // construct image signature

    for ( int i = 0; i < m_non_key_count; ++i)
    {
      if ( data.containsKey( m_nonKeyIDs[i] ) )
      {
        sigbuf.append( "1" );
      }
      else
      {
        sigbuf.append( "0" );
      }
    }

    // Without a before image the signature has only m_non_key_count characters, so it never equals
    // one built with a before image, and the two forms are cached apart.
    if ( beforeimg != null && !beforeimg.isEmpty())
    {
      for ( int i = 0; i < m_non_key_count; ++i)
      {
       if ( beforeimg.containsKey( m_nonKeyIDs[i] ) )
       {
         // Null old values are kept apart because "col = ?" bound to NULL never matches in SQL;
         // they need "is NULL" and take no parameter.
         sigbuf.append(beforeimg.get( m_nonKeyIDs[i] ) == null ? "n" : "1" );
       }
       else
       {
         sigbuf.append( "0" );
       }
      }
    }

    String sig = sigbuf.toString();

    PreparedStatement pstmt;
    int paridx;
    int i;

    // The lock covers the lookup and filling of the per-connection signature table, so two threads
    // cannot both create it; binding below runs after the lock is released.
    synchronized (this)
    {
      pstmt = null;

      Hashtable khash;

      khash = (Hashtable) m_updateCache.get( konnek );

      if ( khash == null )
      {
        khash = new Hashtable();
        m_updateCache.put( konnek, khash );
      }
      else
      {
        // find compiled update statement.
        pstmt = (PreparedStatement) khash.get( sig );
      }

      // First use of this signature on this connection. For the example above with keys A and B,
      // the SQL becomes "update T set `C`=?,`E`=? where `A`= ?  and `B`= ?  and `C`=? and `D` is
      // NULL".
      if ( pstmt == null )
      {
        StringBuffer set_exprSQL_buf = new StringBuffer( "set " );

        boolean set_comma = false;

        // construct update SET expression
        for ( i = 0; i < m_non_key_count; ++i )
        {
          if ( sig.charAt( i ) != '0' )
          {
            if ( set_comma )
            {
              set_exprSQL_buf.append( "," );
            }
            else
            {
              set_comma = true;
            }

            set_exprSQL_buf.append( "`" );
            set_exprSQL_buf.append( m_nonKeyNames[i] );
            set_exprSQL_buf.append( "`=?" );
          }
        }

        String beforeQualSQL = "";

        // construct "before image" qualifier
        if ( beforeimg != null && !beforeimg.isEmpty())
        {
          StringBuffer beforeQualSQL_buf = new StringBuffer( "" );

          for ( i = 0; i < m_non_key_count; ++i )
          {
            // The before-image half of the signature starts at offset m_non_key_count.
            char sigchar = sig.charAt( m_non_key_count + i );
            if ( sigchar != '0' )
            {
              beforeQualSQL_buf.append( " and " );
              beforeQualSQL_buf.append( "`" );
              beforeQualSQL_buf.append( m_nonKeyNames[i] );

              if ( sigchar == '1')
              {
                beforeQualSQL_buf.append( "`=?" );
              }
              else if ( sigchar == 'n')
              {
                beforeQualSQL_buf.append( "` is NULL" );
              }
            }
          }

          beforeQualSQL = beforeQualSQL_buf.toString();
        }

        String stmtSQL = m_updateStartSQL + set_exprSQL_buf.toString()+ m_keyClauseSQL + beforeQualSQL;

        if ( DebugOutput.isVerboseConsumption() )
        {
          DebugOutput.println( "consumption INFO : update not cached, msg : " + msg.toString() );
          DebugOutput.println( "consumption INFO : update not cached, sig : " + sig );
          DebugOutput.println( "consumption INFO : update not cached, SQL : " + stmtSQL );
          DebugOutput.println( "consumption INFO : update not cached, key : " + m_keyClauseSQL );
          DebugOutput.println( "consumption INFO : update not cached, b4Q : " + beforeQualSQL );
        }

        pstmt = konnek.prepareStatement( stmtSQL );
        khash.put( sig, pstmt );
      }

      paridx = 1; // initial index
      i = 0;
    }

    // Binding follows the order in which the SQL was assembled: set columns, then keys, then the
    // '1' before-image columns. In the example that is new C, new E, A, B and old C at positions 1
    // to 5.
    for ( ; i < m_non_key_count; ++i )
    {
      if ( sig.charAt( i ) != '0' )
      {
        setParam( data.get( m_nonKeyIDs[i] ), paridx++, pstmt, m_nonKeyTypes[i] );
      }
    }

    for ( i = 0; i < m_key_count; ++i )
    {
      setParam( data.get( m_keyIDs[i] ), paridx++, pstmt, m_keyTypes[i] );
    }

    if ( beforeimg != null && !beforeimg.isEmpty())
    {
      for ( i = 0; i < m_non_key_count; ++i )
      {
        // Only '1' entries bind a value; 'n' entries were written as "is NULL" and have no
        // placeholder.
        if ( sig.charAt( m_non_key_count + i ) == '1')
        {
          setParam( beforeimg.get( m_nonKeyIDs[i] ), paridx++, pstmt, m_nonKeyTypes[i] );
        }
      }
    }

    return pstmt;
  }

  /**
   * Binds every key, then every non-key column, in the insert's set order; a column missing from
   * the data map is looked up as null and bound as SQL NULL by setParam.
   */
  private PreparedStatement paramInsert( Connection konnek, RowReceiveMessage msg )
      throws Exception
  {
    HashMap data = msg.getData();

    PreparedStatement pstmt = getCachedPStatement( konnek, m_insertCache, m_insertStmtSQL );

    int paridx = 1;

    for ( int i = 0; i < m_key_count; ++i )
    {
      Object dobj = data.get( m_keyIDs[i] );

      setParam( dobj, paridx++, pstmt, m_keyTypes[i] );
    }

    for ( int i = 0; i < m_non_key_count; ++i )
    {
      Object dobj = data.get( m_nonKeyIDs[i] );
      setParam( dobj, paridx++, pstmt, m_nonKeyTypes[i]);
    }

    return pstmt;
  }


  /**
   * Returns the statement prepared on this connection for SQL, preparing and storing it on first
   * use. Because the method is synchronized on the handler, concurrent first calls on one cache
   * and connection prepare a single statement.
   */
  private synchronized PreparedStatement getCachedPStatement( Connection konnek,
                                                              Hashtable cache,
                                                              String SQL )
    throws Exception
  {
    PreparedStatement retval = (PreparedStatement) cache.get( konnek );

    if ( retval == null )
    {
      if ( DebugOutput.isVerboseConsumption() )
      {
        DebugOutput.println( "consumption INFO : statement not cached, SQL : " + SQL +
                             " thread : " + Thread.currentThread() );
      }

      retval = konnek.prepareStatement( SQL );
      cache.put( konnek, retval );
    }

    return retval;
  }

  /**
   * Binds one value by its column's java.sql.Types code, and null becomes setNull with that code.
   * Binary types expect byte[]; character, decimal and floating types expect String; INTEGER
   * expects Integer and SMALLINT expects Short; a value of another class fails with
   * ClassCastException.
   */
  private void setParam( Object dobj, int paridx, PreparedStatement pstmt, int sql_type )
    throws Exception
  {
    if ( dobj == null )
    {
      pstmt.setNull( paridx, sql_type );
    }
    else // set the actual parameter type
    {
      switch ( sql_type )
      {
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
        {
          byte[] x = (byte[]) dobj;
          pstmt.setBytes( paridx, x );
          break;
        }

        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
        case Types.VARCHAR:
        {
          String x = (String) dobj;

          pstmt.setString( paridx, x );
          break;
        }

        case Types.INTEGER:
        {
          int x = ( (Integer) dobj ).intValue();
          pstmt.setInt( paridx, x );
          break;
        }

        case Types.SMALLINT:
        {
          short x = ( (Short) dobj ).shortValue();
          pstmt.setShort( paridx, x );
          break;
        }

        // Any other type code is dispatched on the value's runtime class: a Boolean for a BIT
        // column goes through setBoolean, a Timestamp through setTimestamp, and anything else
        // through setObject with the type code.
        default:
          if ( dobj instanceof Boolean )
          {
            pstmt.setBoolean( paridx, ( (Boolean) dobj ).booleanValue() );
          }
          else if ( dobj instanceof Time )
          {
            pstmt.setTime( paridx, (Time) dobj );
          }
          else if ( dobj instanceof Date )
          {
            pstmt.setDate( paridx, (Date) dobj );
          }
          else if ( dobj instanceof Timestamp )
          {
            pstmt.setTimestamp( paridx, (Timestamp) dobj );
          }
          else
          {
            pstmt.setObject( paridx, dobj, sql_type );
          }

      }
    }
  }
}
