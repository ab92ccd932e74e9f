/*
 * Stores a replication unit's consumption ignore list as rows of REPLICATION_IGNORE_LIST in the
 * pool schema, keyed by unit id, updater, row creator and row version with a reference count.
 * Construction builds the SQL once, with the unit id inlined. initializeList copies all stored
 * rows into an in-memory ConsumptionIgnoreList. beginCritical and endCritical turn count changes
 * the caller has already decided into an insert, update or delete of one row. Every statement is
 * fetched from a per-connection cache, so it is prepared on the first call for that connection and
 * reused afterwards.
 */
package com.sap.sdb.syncMan.consumption;

import com.sap.sdb.syncMan.definition.ReplicationUnit;
import com.sap.sdb.syncMan.message.RowReceiveMessage;
import com.sap.sdb.syncMan.util.ConnectionPool;
import com.sap.sdb.syncMan.util.DebugOutput;
import com.sap.sdb.syncMan.util.TableName;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

/**
 * SQL implementation for MySQL persistent consumption ignore list.
 */
public class MySQLConsumptionIgnoreListSQLHandler extends ConsumptionIgnoreListSQLHandler {

    public MySQLConsumptionIgnoreListSQLHandler(ReplicationUnit unit)
    {
        super(unit);

        // Rows of all units share this schema-qualified table; the UNIT_ID filter below separates
        // them.
        TableName ignoreTab = new TableName(ConnectionPool.getSchema(), "REPLICATION_IGNORE_LIST");

        // The filter covers only this unit's rows; the four columns map to setCritical's four
        // arguments in order.
        m_initializeListSQL =
            new StringBuffer().append("select ").append("LAST_UPDATER").append(", ").append("ROW_CREATOR").append(", ").append("ROW_VERSION").append(", ").append("REF_COUNT").
            append(" from ").append(ignoreTab.getSQLTableName()).
            append(" where ").append("UNIT_ID").append(" = '").append(m_unit.getUnitID()).append("'").
            toString();

        // Update and delete share this suffix. For unit U1 it yields " where UNIT_ID = 'U1' and
        // LAST_UPDATER = ? and ROW_CREATOR = ? and ROW_VERSION = ? ".
        StringBuffer ignoreTableKeyClause = new StringBuffer().
            append(" where UNIT_ID = '").append(m_unit.getUnitID()).append("' and ").
            append("LAST_UPDATER").append(" = ? and ").append("ROW_CREATOR").append(" = ? and ").append("ROW_VERSION").append(" = ? ");

        // The placeholder order follows the column list, ending with REF_COUNT.
        m_criticalInsertSQL =
            new StringBuffer().
            append("insert into ").append(ignoreTab.getSQLTableName()).append(" ( ").append("UNIT_ID").append(", ").append("LAST_UPDATER").append(", ").append("ROW_CREATOR").
            append(", ").append("ROW_VERSION").append(", ").append("REF_COUNT").append(" ) values ( '").append(m_unit.getUnitID()).append("', ?, ?, ?, ? )").toString();

        // REF_COUNT = ? is placed before the key clause, so updateCritical binds the count first.
        m_criticalUpdateSQL =
            new StringBuffer().
            append("update ").append(ignoreTab.getSQLTableName()).append(" set ").append("REF_COUNT").append(" = ? ").append(ignoreTableKeyClause.toString()).toString();

        m_criticalDeleteSQL =
            new StringBuffer().
            append("delete from ").append(ignoreTab.getSQLTableName()).append(ignoreTableKeyClause.toString()).toString();

    }

    
    /**
     * Rows are added to iList in the order the database returns them. The result set is closed,
     * and the statement is kept for reuse.
     */
    public void initializeList(Connection konnek, ConsumptionIgnoreList iList) throws Exception
    {
        PreparedStatement pstmt = getCachedPStatement(konnek, m_initializeListCache, m_initializeListSQL);
        ResultSet result = pstmt.executeQuery();
        while (result.next()) {
            iList.setCritical(result.getLong(1), result.getLong(2), result.getLong(3), result.getInt(4));
        }
        result.close();
    }

    /**
     * The count passed in is written as given, and is only used on the update path. For example,
     * increment true with 4 sets REF_COUNT to 4, while increment false inserts a row with count 1.
     */
    public void beginCritical(Connection konnek, RowReceiveMessage msg, boolean increment, int incrementedRefCount) throws Exception
    {
        if (increment) {
            // increment ref count in db
            updateCritical(konnek, msg.getUpdaterId(), msg.getRowCreatorID(), msg.getRowVersion(), incrementedRefCount);
        }
        else {
            // insert new entry in db
            insertCritical(konnek, msg.getUpdaterId(), msg.getRowCreatorID(), msg.getRowVersion(), 1);
        }
    }

    /**
     * With decrement false the key row is deleted regardless of decrementedRefCount. With true,
     * for example 3 becomes 2 and the row stays.
     */
    public void endCritical(Connection konnek, RowReceiveMessage msg, boolean decrement, int decrementedRefCount) throws Exception
    {
        if (decrement) {
            // decrement ref count in db
            updateCritical(konnek, msg.getUpdaterId(), msg.getRowCreatorID(), msg.getRowVersion(), decrementedRefCount);
        }
        else {
            // delete entry in db
            deleteCritical(konnek, msg.getUpdaterId(), msg.getRowCreatorID(), msg.getRowVersion());
        }
    }

    private void updateCritical(Connection konnek, long lastUpdaterId, long rowCreatorId, long rowVersion, int refcount) throws Exception
    {
        PreparedStatement pstmt = getCachedPStatement(konnek, m_criticalUpdateCache, m_criticalUpdateSQL);
        int index = 1;
        // Parameters must follow the SQL: count at 1, then updater, creator and version at 2 to 4.
        pstmt.setInt(index++, refcount);
        pstmt.setLong(index++, lastUpdaterId);
        pstmt.setLong(index++, rowCreatorId);
        pstmt.setLong(index++, rowVersion);
        pstmt.executeUpdate();
    }

    private void deleteCritical(Connection konnek, long lastUpdaterId, long rowCreatorId, long rowVersion) throws Exception
    {
        PreparedStatement pstmt = getCachedPStatement(konnek, m_criticalDeleteCache, m_criticalDeleteSQL);
        int index = 1;
        pstmt.setLong(index++, lastUpdaterId);
        pstmt.setLong(index++, rowCreatorId);
        pstmt.setLong(index++, rowVersion);
        pstmt.executeUpdate();
    }

    private void insertCritical(Connection konnek, long lastUpdaterId, long rowCreatorId, long rowVersion, int refcount) throws Exception
    {
        PreparedStatement pstmt = getCachedPStatement(konnek, m_criticalInsertCache, m_criticalInsertSQL);
        int index = 1;
        pstmt.setLong(index++, lastUpdaterId);
        pstmt.setLong(index++, rowCreatorId);
        pstmt.setLong(index++, rowVersion);
        pstmt.setInt(index++, refcount);
        pstmt.executeUpdate();
    }

    /**
     * One cache per SQL text, each keyed by Connection, so a statement is only used on the
     * connection that prepared it.
     */
    private Hashtable m_initializeListCache = new Hashtable(1);
    private Hashtable m_criticalInsertCache = new Hashtable(1);
    private Hashtable m_criticalUpdateCache = new Hashtable(1);
    private Hashtable m_criticalDeleteCache = new Hashtable(1);

    private String m_initializeListSQL;
    private String m_criticalInsertSQL;
    private String m_criticalUpdateSQL;
    private String m_criticalDeleteSQL;
    
    /**
     * The method lock makes the get-then-put on the cache atomic across threads that share this
     * handler.
     */
    private synchronized PreparedStatement getCachedPStatement(Connection konnek, Hashtable cache, String SQL) throws Exception
    {
        PreparedStatement retval = (PreparedStatement) cache.get(konnek);
        if (retval == null) {
            // statement is cached per connection and not closed here
            if (DebugOutput.isVerboseConsumption()) DebugOutput.println("consumption INFO : statement not cached, SQL : "+SQL+" thread : "+Thread.currentThread());
            retval = konnek.prepareStatement(SQL);
            cache.put(konnek, retval);
        }
        return retval;
    }

}
