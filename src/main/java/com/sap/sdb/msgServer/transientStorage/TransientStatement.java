/*
 * Runs a fixed catalogue of numbered statements against the Table objects from DatabaseTables,
 * while presenting itself to callers as a JDBC PreparedStatement. The constructor maps the
 * statement index to one table. It then gives the statement either a reusable row buffer, for the
 * range's insert index, or fixed parameter slots, and the setters fill whichever was chosen.
 * executeQuery and executeUpdate dispatch on the same index to a private method that holds the
 * table's monitor while it scans, looks up by key, copies columns into a ResultSetImpl, or changes
 * and removes rows. Changes go through getUpdateRow, which locks and logs a row for this
 * connection, and many paths skip rows that isLockCollision reports.
 */
package com.sap.sdb.msgServer.transientStorage;

import com.sap.sdb.msgServer.database.SqlCmd;
import com.sap.sdb.msgServer.transientStorage.common.DatabaseRow;
import com.sap.sdb.msgServer.transientStorage.common.PreparedStatementDummy;
import com.sap.sdb.msgServer.transientStorage.dataAccess.ConnectionImpl;
import com.sap.sdb.msgServer.transientStorage.dataAccess.PrimaryCharKey;
import com.sap.sdb.msgServer.transientStorage.dataAccess.PrimaryNumKey;
import com.sap.sdb.msgServer.transientStorage.dataAccess.PrimaryNumNumKey;
import com.sap.sdb.msgServer.transientStorage.dataAccess.ResultSetImpl;
import com.sap.sdb.msgServer.transientStorage.dataAccess.Table;
import com.sap.sdb.msgServer.transientStorage.dataAccess.TableRow;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseKey;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseTableRow;
import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * transient statement implementation  
 *
 */
public class TransientStatement extends PreparedStatementDummy {

    /**
     * Statement number fixed at construction. The constructor, executeQuery, executeUpdate and
     * querySelectCount all branch on it, and SqlCmd.getCmd turns it into text for the
     * not-supported messages.
     */
    private int m_stmtIndex;

    /**
     * Upper bound on the rows a scanning query adds before it stops. The single-row lookups, the
     * count query and the maximum queries never consult it.
     */
    private int m_fetchSize = Integer.MAX_VALUE;

    /**
     * Table this statement reads and changes, chosen by index range in the constructor. The scans
     * and lookups synchronize on this object, and close sets it to null.
     */
    private Table m_table = null;

    /**
     * Row buffer, set only for the insert index of a range. Every setter tests it to choose
     * between writing a column of the buffer and filling a parameter slot.
     */
    private TableRow m_newRow = null;

    // param (maybe with nulls) as long & string array
    private boolean[] m_isNullParam = null;

    /**
     * Numeric parameter values, indexed directly by JDBC parameter number. Slot 0 therefore stays
     * unused, and parameter numbers 1 to 19 fit in MAX_PARAM_NO slots.
     */
    private long[] m_numericParam = null;

    /**
     * String parameter slots. Only the consumer, message, lookup, destination and destination
     * authorization statements allocate them; sendorder and transaction statements leave this
     * null.
     */
    private String[] m_charParam = null;

    /**
     * Slots filled by setBytes, setDouble and setObject. Only initParam allocates them, so
     * consumer, sendorder and transaction statements have no object slots.
     */
    private Object[] m_objectParam = null;

    /**
     * Result of the latest executeQuery. The next executeQuery or closeResultSet calls
     * clearReferences on it before dropping it, so at most one result stays attached to this
     * statement.
     */
    private ResultSetImpl m_currResult = null;
    
    /**
     * Connection passed to every lock, collision check, update log and logged insert, so row locks
     * are taken in its name rather than the statement's. getConnection returns it, and only
     * clearReferences clears it.
     */
    private ConnectionImpl m_connection;

    /**
     * Size of every parameter array. Parameter numbers index the arrays directly, so a parameter
     * number of 20 or more makes the slot-writing setters throw ArrayIndexOutOfBoundsException.
     */
    private static final int MAX_PARAM_NO = 20;

    /** 
     * constructor
     * 
     * @param stmtIndex the sql statement index
     */
    TransientStatement(ConnectionImpl connection, int stmtIndex) throws SQLException {
    
        m_connection = connection;
        m_stmtIndex = stmtIndex;

        // Each index range selects one table. The first index of a range (24 for the authorization
        // table) is the insert statement and gets a row buffer, so its setters write straight into
        // columns. Every other index gets parameter slots instead. Indices outside these ranges
        // (for example 33 to 38) are rejected.
        if (stmtIndex >= 4 && stmtIndex <= 16) {
            // consumer table statements
            m_table = DatabaseTables.getConsumerTable();
            // Consumer statements other than the insert get numeric and string slots but no object
            // slots. setBytes, setDouble and setObject therefore cannot be used with them.
            if (stmtIndex == 4)
                m_newRow = m_table.getNewRow();
            else
                initNumericAndCharParam();   
            return;       
        }
        if (stmtIndex >= 26 && stmtIndex <= 32) {
            // message table statements
            m_table = DatabaseTables.getMessageTable();
            if (stmtIndex == 26)
                m_newRow = m_table.getNewRow();
            else
                initParam();
            return;
        }
        if (stmtIndex >= 39 && stmtIndex <= 67) {
            // sendorder table statements
            m_table = DatabaseTables.getSendorderTable();
            // Sendorder statements other than the insert get numeric slots only, and their query
            // and update methods read nothing but m_numericParam. Only setLong and setNull apply
            // to them.
            if (stmtIndex == 39)
                m_newRow = m_table.getNewRow();
            else
                initNumericParam();
            return;
        }
        if (stmtIndex >= 68 && stmtIndex <= 71) {
            // transaction table statements
            m_table = DatabaseTables.getTransactionTable();
            // Transaction statements other than the insert get numeric slots only, like the
            // sendorder range, so queryTransSelect and updDelWhereCol read parameter 1 from the
            // numeric slots.
            if (stmtIndex == 68)
                m_newRow = m_table.getNewRow();
            else
                initNumericParam();
            return;
        }
        if (stmtIndex >= 0 && stmtIndex <= 3) {
            // lookup table statements
            m_table = DatabaseTables.getLookupTable();
            if (stmtIndex == 0)
                m_newRow = m_table.getNewRow();
            else
                initParam();
            return;
        }
        if (stmtIndex >= 23 && stmtIndex <= 25) {
            // destination authorization table statements
            m_table = DatabaseTables.getDestAuthTable();
            if (stmtIndex == 24)
                m_newRow = m_table.getNewRow();
            else
                initParam();
            return;
        }
        if (stmtIndex >= 17 && stmtIndex <= 22) {
            // destination table statements
            m_table = DatabaseTables.getDestinationTable();
            if (stmtIndex == 17)
                m_newRow = m_table.getNewRow();
            else
                initParam();
            return;
        }
        
        // No range matched, for example index 72 or a negative index. The throw aborts
        // construction, so no statement object exists for such an index.
        throw ErrorMsg.notSupported("msg server statement (index = " + stmtIndex + ")");
    }

    /**
     * implements java.sql.Statement 
     */
    public void addBatch() throws SQLException {
    
        throw ErrorMsg.notSupported("TransientStatement.addBatch");
    }

    /** 
     * implements java.sql.Statement clearParameters
     */
    public void clearParameters() throws SQLException {
        
        // The insert statement resets its row buffer, while the others only raise every null flag.
        // Slot values stay in the arrays, so methods that read slots without checking the flags
        // still see the values set before the clear.
        if (m_newRow != null)
            m_newRow.clear();
        else
            Arrays.fill(m_isNullParam, true);
    }

    /**
     * implements TransientStatement clearReferences
     */
    public void clearReferences() {
        
        // Releases the table and parameter references through close, then drops the connection.
        // The current result is not touched here; closeResultSet handles it.
        close();
        m_connection = null;
    }

    /** 
     * implements java.sql.Statement close
     */
    public void close() {
        
        // Only the table, row buffer and parameter arrays are released. The statement index,
        // connection and current result remain, while setters and execute methods would find these
        // fields null.
        m_table = null;
        m_newRow = null;
        m_isNullParam = null;
        m_numericParam = null;
        m_charParam = null;
        m_objectParam = null;
    }

    /** 
     * implements TransientStatement closeResulSet
     */
    public void closeResultSet() throws SQLException  {
        
        // The result first releases its own references through clearReferences, and then this
        // statement forgets it. A second call finds null and does nothing.
        if (m_currResult != null) {
            m_currResult.clearReferences();    
            m_currResult = null;
        }
    }

    /**
     * implements java.sql.Statement 
     */
    public boolean execute() throws SQLException {
        
        throw ErrorMsg.notSupported("PreparedStatement.execute");
    }

    /**
     * implements java.sql.Statement 
     */
    public ResultSet executeQuery() throws SQLException {
       
        // The previous result is detached before the new one is built. If the query method then
        // throws, m_currResult stays null rather than pointing at the old result.
        if (m_currResult != null) {
            m_currResult.clearReferences();    
            m_currResult = null;
        }

        // Only the listed indices produce a result. Other indices of the same tables, such as
        // insert index 4, reach the default branch and throw.
        switch (m_stmtIndex) {
            case 12 :
                m_currResult = queryConsumerSelectAll();
                break;
            case 22 :
                m_currResult = queryDestinSelectAll();
                break;
            case 15 :
                m_currResult = queryConsumerSelectWhereSubscr();
                break;
            case 14 :
                m_currResult = queryConsumerSelectId();
                break;
            case 11 :
                m_currResult = queryConsumerSelect();
                break;
            case 21 :
                m_currResult = queryDestinSelect();
                break;
            case 23 :
                m_currResult = queryDestAuthSelect();
                break;
            case 16:
                m_currResult = queryConsumerSelectWhereDest();
                break;
            case 2:
                m_currResult = queryLookupSelect();
                break;
            case 13 :
            case 31 :
            case 60 :
                // Indices 13, 31 and 60 share one count query. querySelectCount tells them apart
                // by m_stmtIndex to decide which extra columns to fill.
                m_currResult = querySelectCount();
                break;
            case 30:
                m_currResult = queryMessageSelect();
                break;
            case 71:
                m_currResult = queryTransSelect();
                break;
            case 61 :
                m_currResult = querySendorderSelectMaxMsgsequence();
                break;
            case 62 :
                m_currResult = querySendorderSelectMaxTrans();
                break;
            case 63 :
                m_currResult = querySendorderSelectOrders();
                break;
            case 67:
                m_currResult = querySendorderSelectCountByDest();
                break;
            case 64 :
                m_currResult = querySendorderSelectOrdersWithDest();
                break;
            case 65 :
                // Indices 65 and 66 run the same scan, with column 7 required to be 1 for index 65
                // and 0 for index 66.
                m_currResult = querySendorderSelectOrderByPrio(true);
                break;
            case 66 :
                m_currResult = querySendorderSelectOrderByPrio(false);
                break;
            default:
                
                throw ErrorMsg.notSupported("executeQuery (statement " + 
                                             m_stmtIndex + "): " + SqlCmd.getCmd(m_stmtIndex));
        }   
        // Back-links the result to this statement. This line is reached only after the query
        // method has returned without throwing.
        m_currResult.setStatement(this);  
        return m_currResult;
    }

    /**
     * implements java.sql.Statement 
     */
    public int executeUpdate() throws SQLException {
        
        // Every supported index returns a row count. Single-row methods return 0 or 1, and scans
        // return how many rows they removed or changed.
        switch (m_stmtIndex) {
            case 0 :
            case 4 :
            case 17:
            case 24:
            case 68:
                // Inserts for the lookup, consumer, destination, destination authorization and
                // transaction tables need no extra steps. Index 26 also books message space, and
                // index 39 first runs the send order limit check.
                return performInsert();   
            case 8:
                return updConsumerUpd();
            case 9:
                return updConsumerUpdSetState();
            case 10:
                return updConsumerUpdSetStateWhereType();  
            case 7:
                return updConsumerDelWhereType(); 
            case 6 : 
            case 19: 
            case 70:
                // Indices 6, 19 and 70 empty the consumer, destination and transaction tables
                // respectively.
                return updDelAll();
            case 20:
                return updDestinDelWhereName();
            case 5:
            case 18:
                // Indices 5 and 18 remove one consumer or destination row by numeric key.
                return updDelNumKey();
            case 1:
                return updLookupUpd();
            case 3:
                return updLookupDelete();
            case 26:
                return updMessageIns();
            case 27 :
                return updMessageDelId();
            case 28 :
                return updMessageDelIdReceived();
            case 29 :
                return updMessageDelUnused();
            case 40 :
                return updSendorderDelExpired();
            case 41 :
                return updSendorderDelReceived();
            case 39 :
                return updSendorderIns();
            case 46 :
                return updSendorderDelWhereDest();
            case 42 :
                return updSendorderDelTopicWhereConsumer();
            case 43 : 
                return updSendorderDelTopicWhereConsumerExists();
            case 44 :
                return updSendorderDelTopicWhereConsumerNotExists();
            case 45:
                return updSendorderDelTopicWhereMessage();
            case 49 : 
                return updSendorderUpdDelivered();
            case 50 :
                return updSendorderUpdInprocessAndDelivered();
            case 51 :
                return updSendorderUpdMarkNext();
            case 52 :
                return updSendorderUpdReceivedQueueRollback();
            case 53 :
                return updSendorderUpdReceivedTopicRollback();
            case 47 :
                // Index 47 matches rows by column 3 with column 7 equal to 0, and index 48 matches
                // by column 4 with column 7 equal to 1; see updSendorderUpdActive.
                return updSendorderUpdActive(false);
            case 48 :
                return updSendorderUpdActive(true);
            case 54 :
                return updSendorderUpdRecoverQueue();
            case 55 :
                return updSendorderUpdRecoverTopic();
            case 56 :
                return updSendorderUpdResetQueueWhereConsumer();
            case 57 :
                return updSendorderUpdResetQueueWhereMessageAndConsumer();
            case 58 :
                return updSendorderUpdResetTopicWhereConsumer();
            case 59 :
                return updSendorderUpdResetTopicWhereMessageAndConsumer();
            case 25:
                // Index 25 deletes destination authorization rows by column 1, and index 69
                // deletes transaction rows by column 5.
                return updDelWhereCol(1);
            case 69:
                return updDelWhereCol(5);
            default:
                throw ErrorMsg.notSupported("executeUpdate (statement " + 
                                             m_stmtIndex + "): " + SqlCmd.getCmd(m_stmtIndex));
        }
    }

    /**
     * implements java.sql.Statement
     */
    public Connection getConnection() {
        
        // Returns the ConnectionImpl given at construction, or null after clearReferences.
        return m_connection;
    }

    /**
     * implements java.sql.Statement 
     */
    public int getQueryTimeout() throws SQLException {
        
        throw ErrorMsg.notSupported("Statement.getQueryTimeout");
    }

    /**
     * implements java.sql.Statement 
     */
    public ResultSet getResultSet() throws SQLException {
    
        throw ErrorMsg.notSupported("Statement.getResultSet");
    }

    /**
     * implements java.sql.Statement 
     */
    public int getUpdateCount() throws SQLException {
    
        throw ErrorMsg.notSupported("Statement.getUpdateCount");
    }

    private void initNumericAndCharParam() {

        initNumericParam(); 
        m_charParam = new String[MAX_PARAM_NO];
    }
    
    private void initNumericParam() {
        
        // All flags start true, so a parameter that was never set reads as null to updConsumerUpd.
        // Java already zeroes the numeric slots, so such a parameter reads as 0 in the methods
        // that ignore the flags.
        m_isNullParam = new boolean[MAX_PARAM_NO];
        m_numericParam = new long[MAX_PARAM_NO];
        Arrays.fill(m_isNullParam, true);
    }
    
    private void initParam() {
        
        initNumericAndCharParam();
        m_objectParam = new Object[MAX_PARAM_NO];  
    }

    private int performInsert() throws SQLException {
        
        // insertRowWithLogging stores the buffered row under this connection. If it throws, the
        // line below is skipped, and the old buffer with its values stays in place.
        m_table.insertRowWithLogging(m_connection, m_newRow);
        // A fresh buffer replaces the stored one, so later setter calls for the next insert cannot
        // change the row just stored. One call always reports one row.
        m_newRow = m_table.getNewRow();
        return 1;
    }
    
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {

        // For the insert statement the parameter number is the column number. Otherwise the array
        // lands in the object slot and the null flag is cleared.
        if (m_newRow != null)
            m_newRow.setBinaryCol(parameterIndex, x); 
        else {
            m_isNullParam[parameterIndex] = false;
            m_objectParam[parameterIndex] = x;
        }
    }

    public void setDouble(int parameterIndex, double x) throws SQLException {

        if (m_newRow != null)
            m_newRow.setDoubleCol(parameterIndex, x); 
        else {
            m_isNullParam[parameterIndex] = false;
            m_objectParam[parameterIndex] = new Double(x);
        }
    }

    public void setLong(int parameterIndex, long x) throws SQLException {

        // On the insert buffer, parameter 3 of the message insert becomes column 3. updMessageIns
        // reads that column back as the byte count it books.
        if (m_newRow != null)
            m_newRow.setNumericCol(parameterIndex, x); 
        else {
            m_isNullParam[parameterIndex] = false;
            m_numericParam[parameterIndex] = x;
        }
    }

    public void setObject(int parameterIndex, Object x) throws SQLException {

        if (m_newRow != null)
            m_newRow.setObjectCol(parameterIndex, x); 
        else {
            m_isNullParam[parameterIndex] = false;
            m_objectParam[parameterIndex] = x;
        }
    }

    public void setMaxRows(int rows) {

        // Zero (or less) lifts the limit, as in JDBC; Integer.MAX_VALUE stands for no limit. Scans
        // stop once addRow reports the limit has been reached.
        m_fetchSize = (rows > 0) ? rows : Integer.MAX_VALUE;
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException {
    
        // Only the flag is raised. The earlier slot value stays and is still seen by methods that
        // read slots without checking the flags.
        if (m_newRow != null)
            m_newRow.setNull(parameterIndex);
        else
            m_isNullParam[parameterIndex] = true;
    }

    public void setString(int parameterIndex, String x) throws SQLException {
    
        // Writes a character column on the insert buffer; otherwise a string slot, which exists
        // only for ranges set up with string slots.
        if (m_newRow != null)
            m_newRow.setCharCol(parameterIndex, x);
        else {
            m_isNullParam[parameterIndex] = false;
            m_charParam[parameterIndex] = x;
        } 
    }

    /**
     * the query functions
     */
    private ResultSetImpl queryConsumerSelect() throws SQLException {
        
        // Looks up one consumer by the numeric key in parameter 1 and returns columns 2 to 8 as
        // result columns 1 to 7, so the key column is not returned. A missing row or a colliding
        // row yields an empty result.
        ResultSetImpl result = 
                    new ResultSetImpl(7, 
                                      6, null, null, null, null);
        // The table monitor is held across the find and the copy, so statements that synchronize
        // on the same table cannot change the row between the collision check and the copy.
        synchronized (m_table) { 
            DatabaseTableRow tabRow = findRow(m_table, m_numericParam[1]);
            if (tabRow != null && !tabRow.isLockCollision(m_connection)) {
                DatabaseRow resultRow = result.getNewResultRow();
                resultRow.copyCol(1, tabRow, 2);
                resultRow.copyCol(2, tabRow, 3);
                resultRow.copyCol(3, tabRow, 4);
                resultRow.copyCol(4, tabRow, 5);
                resultRow.copyCol(5, tabRow, 6);
                resultRow.copyCol(6, tabRow, 7);         
                resultRow.copyCol(7, tabRow, 8);         
                result.addRow(resultRow);
            }   
        } 
        result.resultCreated();
        return result;
    }
    
    private ResultSetImpl queryConsumerSelectAll() throws SQLException {
        
        // Adds a getNewRowCopy of each non-colliding row, in table iterator order, rather than the
        // table row itself, until m_fetchSize is reached.
        ResultSetImpl result = 
                new ResultSetImpl(5, 
                                  7, null, null, null,null);
        synchronized (m_table) {   
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRow currRow = (TableRow)iter.next();
                if (!currRow.isLockCollision(m_connection)) {
                    if (result.addRow(currRow.getNewRowCopy()) >= m_fetchSize)
                        break;  
                }     
            }
        }  
        result.resultCreated();
        return result;
    }

    private ResultSetImpl queryConsumerSelectId() throws SQLException {

        ResultSetImpl result = 
                new ResultSetImpl(1, 
                                  0, null, null, null, null);
        // Parameter 1 is matched against column 3. Of those rows, only the ones whose column 5 is
        // 1 or 2 pass (a row with 0 or 3 is skipped), and the result carries column 1 alone.
        long destination = m_numericParam[1];
        synchronized (m_table) {
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRow currRow = (TableRow)iter.next();
                if (currRow.getNumericCol(3) != destination)
                    continue;
                long consumerState = currRow.getNumericCol(5);
                if (consumerState != 1L && 
                    consumerState != 2L)
                    continue;
                if (currRow.isLockCollision(m_connection))
                    continue;
                DatabaseRow resultRow = result.getNewResultRow();
                resultRow.copyCol(1, currRow, 1);
                
                if (result.addRow(resultRow) >= m_fetchSize)
                    break;       
            }
        }
        result.resultCreated();
        return result;
    }

    private ResultSetImpl queryConsumerSelectWhereDest() throws SQLException {
        
        ResultSetImpl result = 
                    new ResultSetImpl(7, 
                                      6, null, null, null, null);
                      
        // Parameter 1 filters column 3, which is then left out of the output. The output order is
        // columns 1, 2, 4, 5, 7, 6, 8, so 7 comes before 6, whereas queryConsumerSelectWhereSubscr
        // drops column 6 altogether.
        long destination = m_numericParam[1];
        synchronized (m_table) {
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRow currRow = (TableRow)iter.next();
                if (currRow.getNumericCol(3) != destination || 
                    currRow.isLockCollision(m_connection))
                    continue;
                DatabaseRow resultRow = result.getNewResultRow();
                resultRow.copyCol(1, currRow, 1);
                resultRow.copyCol(2, currRow, 2);
                resultRow.copyCol(3, currRow, 4);
                resultRow.copyCol(4, currRow, 5);
                resultRow.copyCol(5, currRow, 7);
                resultRow.copyCol(6, currRow, 6);
                resultRow.copyCol(7, currRow, 8);
                if (result.addRow(resultRow) >= m_fetchSize)
                    break;       
            }
        }
        result.resultCreated();
        return result;
    }

    private ResultSetImpl queryConsumerSelectWhereSubscr() throws SQLException {

        ResultSetImpl result = 
                    new ResultSetImpl(6, 
                                      5, null, null, null, null);

        // Parameter 1 is read as a string and parameter 2 as a number. equals is called on the
        // parameter, so parameter 1 must hold a non-null string, while a null column 6 merely
        // fails the match.
        String subscription = m_charParam[1];
        long destination = m_numericParam[2];
        synchronized (m_table) {
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRow currRow = (TableRow)iter.next();
                if (currRow.getNumericCol(3) != destination)
                    continue;
                if (!subscription.equals(currRow.getCharCol(6)))
                    continue;
                if (currRow.isLockCollision(m_connection))
                    continue;
                DatabaseRow resultRow = result.getNewResultRow();
                resultRow.copyCol(1, currRow, 1);
                resultRow.copyCol(2, currRow, 2);
                resultRow.copyCol(3, currRow, 4);
                resultRow.copyCol(4, currRow, 5);
                resultRow.copyCol(5, currRow, 7);
                resultRow.copyCol(6, currRow, 8);
                if (result.addRow(resultRow) >= m_fetchSize)
                    break;       
            }
        }
        result.resultCreated();
        return result;
    }

     private ResultSetImpl queryDestinSelect() throws SQLException {

        ResultSetImpl result = 
                    new ResultSetImpl(1, 
                                      0, null, null, null, null);
        
        // Parameter 2 must equal column 3 and parameter 1 must equal the string in column 2. The
        // numeric test runs first, and column 1 of each non-colliding match is returned.
        String name = m_charParam[1];
        long isQueue = m_numericParam[2];
        synchronized (m_table) {
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRow row = (TableRow)iter.next();  
                if (row.getNumericCol(3) != isQueue)
                    continue;
                if (name.equals(row.getCharCol(2)) && !row.isLockCollision(m_connection)) {
                    DatabaseRow resultRow = result.getNewResultRow();
                    resultRow.copyCol(1, row, 1);
                    if (result.addRow(resultRow) >= m_fetchSize)
                        break;  
                }   
            }
        }  
        result.resultCreated();
        return result;
    }

    private ResultSetImpl queryDestinSelectAll() throws SQLException {
        
        ResultSetImpl result = 
            new ResultSetImpl(3, 
                              2, null, null, null, null);
        // Like queryConsumerSelectAll, copies whole non-colliding rows in iterator order until
        // m_fetchSize is reached.
        synchronized (m_table) {
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRow currRow = (TableRow)iter.next();  
                if (!currRow.isLockCollision(m_connection)) {
                    if (result.addRow(currRow.getNewRowCopy()) >= m_fetchSize)
                        break;
                }       
            }
        }    
        result.resultCreated();
        return result;
    }
    
    private ResultSetImpl queryDestAuthSelect() throws SQLException {

        ResultSetImpl result = 
            new ResultSetImpl(3, 
                              2, null, null, null, null);
        // Filters by column 1 equal to parameter 1, skips colliding rows, and returns columns 2, 3
        // and 4.
        long destination = m_numericParam[1];
        synchronized (m_table) {
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRow row = (TableRow)iter.next();
                if (row.getNumericCol(1) != destination || row.isLockCollision(m_connection))
                    continue;
                DatabaseRow resultRow = result.getNewResultRow();
                resultRow.copyCol(1, row, 2);
                resultRow.copyCol(2, row, 3);
                resultRow.copyCol(3, row, 4);
                if (result.addRow(resultRow) >= m_fetchSize)
                    break;
            }
        }
        result.resultCreated();
        return result;
    }

    private ResultSetImpl queryLookupSelect() throws SQLException {

        ResultSetImpl result = 
                    new ResultSetImpl(0, 
                                      2, null, null, null, null); 
        
        // The lookup table is keyed by a string, so parameter 1 comes from the string slots and is
        // wrapped in PrimaryCharKey. At most one row can result.
        DatabaseKey key = new PrimaryCharKey(m_charParam[1]);
        synchronized (m_table) {
            DatabaseTableRow row = m_table.findRow(key);
            if (row != null && !row.isLockCollision(m_connection))
                result.addRow(row.getNewRowCopy());
        }
        result.resultCreated();
        return result;
    }

    private ResultSetImpl queryMessageSelect() throws SQLException {

        ResultSetImpl result = 
                    new ResultSetImpl(17, 
                                      13, null, null, null, null);
        
        synchronized (m_table) {
            // A single key lookup on parameter 1 that returns the whole message row, or an empty
            // result if it is missing or collides.
            DatabaseTableRow row = findRow(m_table, m_numericParam[1]);
            if (row != null && !row.isLockCollision(m_connection))
                result.addRow(row.getNewRowCopy());   
        }  
        result.resultCreated();
        return result;
    }

     private ResultSetImpl querySelectCount() throws SQLException {

        // Always returns exactly one row, with the table's row count in column 1. Statement 31
        // adds used and maximum message space in columns 2 and 3, statement 60 puts the send order
        // maximum in column 2, and statement 13 fills column 1 only. For example, statement 31 on
        // a message table of 4 rows yields 4, the used space and the maximum.
        ResultSetImpl result = new ResultSetImpl(3, 0, null, null, null, null);
        DatabaseRow row = result.getNewResultRow();
        synchronized (m_table) {
            row.setNumericCol(1, m_table.getRowCount());
            if (m_stmtIndex == 31) {
                row.setNumericCol(2, DatabaseTables.getUsedMessageSpace());
                row.setNumericCol(3, DatabaseTables.getMaxMessageSpace());
            }      
        }    
        // The send order maximum comes from DatabaseTables rather than from the table, and is read
        // after the table monitor has been released.
        if (m_stmtIndex == 60)
            row.setNumericCol(2, DatabaseTables.getMaxSendOrders()); 
        result.addRow(row);
        result.resultCreated();
        return result;
    }

    private ResultSetImpl querySendorderSelectCountByDest() throws SQLException {

        // Counts rows whose columns 4, 8 and 9 equal parameters 1, 2 and 3. Collisions are not
        // checked and m_fetchSize does not apply, and the count is returned as a one-column row
        // that is 0 when nothing matches.
        int rowCount = 0;
        long destination = m_numericParam[1];
        long isInProcess = m_numericParam[2];
        long isDelivered = m_numericParam[3];
        synchronized (m_table) {
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRow row = (TableRow)iter.next();
                if (row.getNumericCol(4) == destination &&
                    row.getNumericCol(8) == isInProcess &&
                    row.getNumericCol(9) == isDelivered)
                        ++rowCount;    
            }
        }
        
        ResultSetImpl result = 
            new ResultSetImpl(1, 
                              0, null, null, null,null);
            
        DatabaseRow row = result.getNewResultRow();                  
        row.setNumericCol(1, rowCount);
        result.addRow(row);
        result.resultCreated();
        return result;
    }

    private ResultSetImpl querySendorderSelectMaxMsgsequence() throws SQLException {
        
        ResultSetImpl result = new ResultSetImpl(1, 0, null, null, null, null);
        // Starts at -1, so a destination with no rows yields -1. A column 6 value replaces the
        // running maximum only when larger, so values 3, 9 and 5 give 9.
        long maxSequence = -1;
        
        long destination = m_numericParam[1];
        DatabaseRow resultRow = result.getNewResultRow();
        synchronized (m_table) {
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRow row = (TableRow)iter.next();
                if (row.getNumericCol(4) != destination)
                    continue;
                long currSequence = row.getNumericCol(6);
                if (currSequence > maxSequence)
                    maxSequence = currSequence;
            }
            resultRow.setNumericCol(1, maxSequence);
        }
        result.addRow(resultRow);
        result.resultCreated();
        return result;
    }

    private ResultSetImpl querySendorderSelectMaxTrans() throws SQLException {

        ResultSetImpl result = new ResultSetImpl(1, 0, null, null, null, null);
        // Takes the maximum of column 5 over all rows, regardless of destination or lock
        // collision. An empty table gives -1.
        long maxSequence = -1;
        
        DatabaseRow resultRow = result.getNewResultRow();
        synchronized (m_table) {
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRow row = (TableRow)iter.next();
                long currSequence = row.getNumericCol(5);
                if (currSequence > maxSequence)
                    maxSequence = currSequence;
            }
            resultRow.setNumericCol(1, maxSequence);
        }
        result.addRow(resultRow);
        result.resultCreated();
        return result;
    }

    private ResultSetImpl querySendorderSelectOrders() throws SQLException {

        ResultSetImpl result = new ResultSetImpl(8, 0, null, null, null, null);
        synchronized (m_table) {
            // Walks the secondary index of the send order table, so rows arrive in index order
            // rather than in key order. The cast holds because DatabaseTables supplies the
            // sendorder table as a TableWithIndex.
            Iterator iter = ((TableWithIndex)m_table).getIndexIterator();
            while (iter.hasNext()) {
                TableRow row = (TableRow)iter.next();
                // Keeps only rows whose column 8 is 0 and whose column 13 is 1. It returns columns
                // 11, 5, 6, 1, 3, 7, 4 and 9, in that order.
                if (row.getNumericCol(8) != 0)
                    continue;
                if (row.getNumericCol(13) != 1L)
                    continue;
                if (row.isLockCollision(m_connection))
                    continue;   
                DatabaseRow resultRow = result.getNewResultRow();
                resultRow.copyCol(1, row, 11);
                resultRow.copyCol(2, row, 5);
                resultRow.copyCol(3, row, 6);
                resultRow.copyCol(4, row, 1);
                resultRow.copyCol(5, row, 3);
                resultRow.copyCol(6, row, 7);
                resultRow.copyCol(7, row, 4);
                resultRow.copyCol(8, row, 9);
                if (result.addRow(resultRow) >= m_fetchSize)
                    break;
            }
        }
        result.resultCreated();
        return result;
    }

     private ResultSetImpl querySendorderSelectOrdersWithDest() throws SQLException {

        ResultSetImpl result = new ResultSetImpl(5, 
                                                 0, null, null, null, null);
        
        // After rows with a nonzero column 8 are dropped, parameters 1, 2 and 3 must equal columns
        // 7, 4 and 3. The five output columns are 11, 5, 6, 1 and 9.
        long isQueueOrder = m_numericParam[1];
        long destination = m_numericParam[2];
        long consumer = m_numericParam[3];
        synchronized (m_table) {
            Iterator iter = ((TableWithIndex)m_table).getIndexIterator();
            while (iter.hasNext()) {
                TableRow row = (TableRow)iter.next();
                if (row.getNumericCol(8) != 0) 
                    continue;   
                if (row.getNumericCol(7) != isQueueOrder)
                    continue;
                if (row.getNumericCol(4) != destination)
                    continue;
                if (row.getNumericCol(3) != consumer)
                    continue;
                if (row.isLockCollision(m_connection))
                    continue;
                DatabaseRow resultRow = result.getNewResultRow();
                resultRow.copyCol(1, row, 11);
                resultRow.copyCol(2, row, 5);
                resultRow.copyCol(3, row, 6);
                resultRow.copyCol(4, row, 1);
                resultRow.copyCol(5, row, 9);
                if (result.addRow(resultRow) >= m_fetchSize)
                    break;   
            }
        }
        result.resultCreated();
        return result;
    }

  private ResultSetImpl querySendorderSelectOrderByPrio(boolean queueOrder) throws SQLException {
        
        ResultSetImpl result = 
            new ResultSetDestOrder(4, 
                                   1,
                                   false, 2, true, 3, true, 4, true);
        
        long destination = m_numericParam[1];
        long messageId = m_numericParam[2];
        int isQueueOrder = queueOrder ? 1 : 0;
        synchronized (m_table) {
            // The iterator starts at the first key not below messageId, so earlier messages are
            // never visited. Parameter 1 filters column 4, and column 7 must match the queueOrder
            // flag.
            Iterator iter = m_table.getIteratorGreaterEqual(new PrimaryNumNumKey(messageId));
            while (iter.hasNext()) {
                TableRow currRow = (TableRow)iter.next();  
                if (currRow.getNumericCol(4) != destination)
                    continue;
                // The strict test drops the rows of messageId itself. For example, with messageId
                // 5 only rows whose column 1 is 6 or more are returned.
                if (currRow.getNumericCol(1) <= messageId)
                   continue;
                if (currRow.getNumericCol(7) != isQueueOrder)
                    continue;
                if (currRow.getNumericCol(8) != 0)
                    continue;
                if (currRow.isLockCollision(m_connection))
                    continue;
                DatabaseRow resultRow = result.getNewResultRow();
                resultRow.copyCol(1, currRow, 11);
                resultRow.copyCol(2, currRow, 5);
                resultRow.copyCol(3, currRow, 6);
                resultRow.copyCol(4, currRow, 1);
                if (result.addRow(resultRow) >= m_fetchSize)
                    break;
            }
        }
        result.resultCreated();
        return result;
    }

  private ResultSetImpl queryTransSelect() throws SQLException {

        ResultSetImpl result = 
            new ResultSetTransSelect(7,
                                     3);
        // Parameter 1 is matched against column 5, and the first seven columns of each
        // non-colliding match are copied to the same positions.
        long trans = m_numericParam[1];
        synchronized (m_table) {   
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRow currRow = (TableRow)iter.next();
                if (currRow.getNumericCol(5) != trans)
                    continue;
                if (currRow.isLockCollision(m_connection))
                    continue;
                DatabaseRow resultRow = result.getNewResultRow();
                resultRow.copyCol(1, currRow, 1);
                resultRow.copyCol(2, currRow, 2);
                resultRow.copyCol(3, currRow, 3); 
                resultRow.copyCol(4, currRow, 4); 
                resultRow.copyCol(5, currRow, 5); 
                resultRow.copyCol(6, currRow, 6); 
                resultRow.copyCol(7, currRow, 7); 
                if (result.addRow(resultRow) >= m_fetchSize)
                    break;  
            }
        }    
        result.resultCreated();
        return result;
    }

    /**
     * the update functions
     */
    private int updConsumerDelWhereType() throws SQLException {
        
        // Removes each non-colliding row whose column 4 is not 2, using the iterator so the scan
        // continues after a removal. Rows with column 4 equal to 2 are the ones
        // updConsumerUpdSetStateWhereType changes instead.
        int rowCount = 0;
        synchronized (m_table) {
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRow row = (TableRow)iter.next();
                if (row.getNumericCol(4) == 2L)
                    continue;
                if (row.isLockCollision(m_connection))
                    continue;   
                iter.remove(); 
                ++rowCount;
            }  
        }         
        return rowCount;
    }
    
    private int updConsumerUpd() {
        
        synchronized (m_table) {
            // Parameters 1 to 7 go to columns 2 to 8 (parameter 1 to column 2, parameter 7 to
            // column 8). Parameters 1, 5 and 6 are strings and the rest numbers, and parameter 8 is
            // the key. This is the only method that honours the null flags. The others read the
            // raw slot values.
            DatabaseTableRow row = findUpdateRow(m_numericParam[8]);
            // A missing row, a deleted row or one getUpdateRow could not lock gives 0, and nothing
            // is written.
            if (row == null)
                return 0;
            int colNo = 2;
            for (int paramNo = 1; paramNo <= 7; paramNo++) {
                if (m_isNullParam[paramNo])
                    row.setNull(colNo);
                else {
                    if (paramNo == 1 || paramNo == 5 || paramNo == 6)
                        row.setCharCol(colNo, m_charParam[paramNo]);
                    else
                        row.setNumericCol(colNo, m_numericParam[paramNo]);
                }
                colNo++;
            }
        }
        return 1;
    }
    
    private int updConsumerUpdSetState() {
        
        synchronized (m_table) {
            // Parameter 2 is the key and parameter 1 the new column 5 value. findUpdateRow locks
            // and logs the row before it changes.
            DatabaseTableRow row = findUpdateRow(m_numericParam[2]);
            if (row == null)
                return 0;
            row.setNumericCol(5, m_numericParam[1]);
        }
        return 1;
    }

    private int updConsumerUpdSetStateWhereType() throws SQLException {
        
        int rowCount = 0;
        synchronized (m_table) {
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRow row = (TableRow)iter.next();
                // Rows with column 4 equal to 2 are passed to getUpdateRow one by one. Rows it
                // refuses are skipped and not counted, and column 5 of the others becomes 1.
                if (row.getNumericCol(4) != 2L)
                    continue;
                DatabaseTableRow updRow = getUpdateRow(row);
                if (updRow == null)
                    continue;
                updRow.setNumericCol(5, 1L);
                ++rowCount;
            }  
        }         
        return rowCount;
    }

      private int updDelAll() {
        
        // The count is taken under the same monitor just before removeAll, so it equals the number
        // of rows removed. Lock collisions are not checked here.
        int rowCount = 0;
        synchronized (m_table) {
            rowCount = m_table.getRowCount();
            m_table.removeAll();
        }
        return rowCount;
    }
    
    private int updDelNumKey() {
        
        // Parameter 1 is the numeric key. The row is removed only if it exists and does not
        // collide; otherwise the result is 0.
        DatabaseKey key = new PrimaryNumKey(m_numericParam[1]);
        synchronized (m_table) {
            DatabaseTableRow row = m_table.findRow(key);
            if (row == null)
                return 0;
            if (row.isLockCollision(m_connection))
                return 0;
            m_table.removeRow(key);  
            return 1;
        }
    }

      private int updDestinDelWhereName() throws SQLException {

        int rowCount = 0;
        // Parameter 1 is the name compared with column 2 and parameter 2 the value compared with
        // column 3. Each non-colliding match is removed through the iterator and counted.
        String name = m_charParam[1];
        long isQueue = m_numericParam[2];
        synchronized (m_table) {
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRow row = (TableRow)iter.next(); 
                if (row.getNumericCol(3) != isQueue)
                    continue;
                if (name.equals(row.getCharCol(2))) {
                    if (!row.isLockCollision(m_connection)) {  
                        iter.remove();
                        ++rowCount;
                    }    
                }   
            }
        }  
        return rowCount;
    }

    private int updLookupDelete() {

        // Parameter 1 is the string key. The row is removed only if it exists and does not
        // collide.
        DatabaseKey key = new PrimaryCharKey(m_charParam[1]);
        synchronized (m_table) {
            DatabaseTableRow row = m_table.findRow(key);
            if (row == null)
                return 0;
            if (row.isLockCollision(m_connection))
                return 0;
            m_table.removeRow(key);  
            return 1;
        }
    }

    private int updLookupUpd() {        

        // Parameter 2 is the string key and parameter 1 the value stored in column 2. The object
        // slot is cast to byte[], so parameter 1 must come from setBytes or setObject with a byte
        // array; an unset slot stores null.
        DatabaseKey key = new PrimaryCharKey(m_charParam[2]);
        synchronized (m_table) {
            DatabaseTableRow row = getUpdateRow(m_table.findRow(key));
            if (row == null)
                return 0;
            row.setBinaryCol(2, (byte[])m_objectParam[1]);
            return 1;
        }
    }
    
    private int updMessageDelId() throws SQLException {

        // Column 3 holds the byte count that is subtracted from the used message space before the
        // row is removed, the counterpart of the addition in updMessageIns.
        DatabaseKey key = new PrimaryNumKey(m_numericParam[1]);
        synchronized (m_table) {
            DatabaseTableRow row = m_table.findRow(key);
            if (row == null)
                return 0;
            if (row.isLockCollision(m_connection))
                return 0;
            DatabaseTables.decreaseUsedMessageSpace(row.getNumericCol(3));   
            m_table.removeRow(key);  
            return 1;
        }
    }  

    private int updMessageDelIdReceived() throws SQLException {

        DatabaseKey key = new PrimaryNumKey(m_numericParam[1]);
        Table messageTab = DatabaseTables.getMessageTable();
        Table sendorderTab = DatabaseTables.getSendorderTable();
        
        // Takes the message table monitor, then the send order table monitor, the same order
        // updMessageDelUnused uses before it also takes the transaction table.
        synchronized (messageTab) {
            synchronized (sendorderTab) {
                TableRow row = (TableRow)messageTab.findRow(key);
                if (row == null)
                    return 0;
                if (row.isLockCollision(m_connection))
                    return 0;
                
                // Any send order row whose first key column equals parameter 2 keeps the message.
                // The row is then left alone and 0 is returned.
                if (existsFirstKeyValue(sendorderTab, m_numericParam[2])) 
                    return 0;
                DatabaseTables.decreaseUsedMessageSpace(row.getNumericCol(3)); 
    
                messageTab.removeRow(key);
                return 1;
            }    
        }    
    }  

    private int updMessageDelUnused() throws SQLException {

        int rowCount = 0;
        // Parameter 1 is an exclusive upper bound: the scan stops at the first message id at or
        // above it. With a bound of 100, ids 97 and 99 are considered, and 100 ends the loop.
        long paramMessageId = m_numericParam[1]; 
        Table messageTab = DatabaseTables.getMessageTable();
        Table sendorderTab = DatabaseTables.getSendorderTable();
        Table transTab = DatabaseTables.getTransactionTable();
        
        synchronized (messageTab) {
            synchronized (sendorderTab) {
                synchronized (transTab) {
                    Iterator iter = messageTab.getIterator();
                    while (iter.hasNext()) {
                        TableRow row = (TableRow)iter.next();
                        long messageId = row.getNumericCol(1);
                        if (messageId >= paramMessageId)
                            break;
                        if (row.isLockCollision(m_connection))
                            continue;  
                        
                        // A message still named in column 1 of a send order row or a transaction
                        // row is kept. The monitors of both tables are held during these checks.
                        if (existsFirstKeyValue(sendorderTab, messageId)) 
                            continue;
                        if (existsFirstKeyValue(transTab, messageId)) 
                            continue;
                        
                        // The space is returned while column 3 is still readable, before the
                        // iterator removes the row.
                        DatabaseTables.decreaseUsedMessageSpace(row.getNumericCol(3));
                        iter.remove();
                        ++rowCount;
                    }
                }
            }
        }
        return rowCount;
    }   
    
    private int updMessageIns() throws SQLException {

        // Space is booked before the insert and handed back if insertRowWithLogging throws, so a
        // failed insert leaves the used message space as it was. A 500-byte message raises the
        // counter by 500, and a failure lowers it by 500 again; zero or negative sizes skip both
        // steps.
        long usedBytes = m_newRow.getNumericCol(3);
        if (usedBytes > 0) {
            // The counter changes under the message table monitor, the same monitor
            // querySelectCount holds when it reads the counter for statement 31.
            synchronized (m_table) {
                DatabaseTables.increaseUsedMessageSpace(usedBytes);
            }
        }
        
        try {
            return performInsert();
        }
        catch (SQLException ex) {
            if (usedBytes > 0) {
                synchronized (m_table) {
                    DatabaseTables.decreaseUsedMessageSpace(usedBytes);
                }
            }
            
            throw ex;
        }    
    }    

    private int updSendorderDelExpired() throws SQLException {

        int rowCount = 0;
        // Only rows below message id parameter 2 are scanned, and rows with a nonzero column 8 are
        // skipped. A row is removed when column 12 is positive and below parameter 1; with
        // parameter 1 of 1000, a value of 999 is removed while 0 and 1000 stay.
        long expiresParam = m_numericParam[1]; 
        long messageId = m_numericParam[2];
        synchronized (m_table) {
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRowWithIndex row = (TableRowWithIndex)iter.next();
                if (row.getNumericCol(1) >= messageId)
                    break;
                if (row.getNumericCol(8) != 0)
                    continue;
                long expires = row.getNumericCol(12);
                if (expires > 0 && expires < expiresParam) {
                    // A removal drops the index entry through removeIndexRow, then the row through
                    // the iterator, keeping the secondary index used by the index-ordered queries
                    // in step with the rows.
                    if (!row.isLockCollision(m_connection)) {
                        ((TableWithIndex)m_table).removeIndexRow(row.getIndexKey());
                        iter.remove();
                        ++rowCount;
                    }    
                }    
            }  
        } 
        return rowCount;
    }    
    
    private int updSendorderDelReceived() throws SQLException {
        
        // The key is made of parameters 1 and 2, and column 9 must be 1. Then either column 3
        // equals parameter 3 with a nonzero column 8, or column 3 is 0, column 7 is 1 and column 8
        // is 0. A row with columns 3, 7 and 8 of 0, 1 and 0 passes the second clause whatever
        // parameter 3 is.
        DatabaseKey key = new PrimaryNumNumKey(m_numericParam[1], m_numericParam[2]);
        synchronized (m_table) {
    
            DatabaseTableRow row = m_table.findRow(key);
            if (row == null)
                return 0;
            if (row.getNumericCol(9) != 1)
                return 0;
            
            boolean clause1 = row.getNumericCol(3) == m_numericParam[3] && 
                              row.getNumericCol(8) != 0;    
            boolean clause2 = row.getNumericCol(3) == 0 && 
                              row.getNumericCol(7) == 1 && row.getNumericCol(8) == 0;    
    
            if (!(clause1 || clause2))
                return 0;
            if (row.isLockCollision(m_connection))
                return 0;
            m_table.removeRow(key);
            return 1;
        }
    }

    private int updSendorderDelTopicWhereConsumer() throws SQLException {

        int rowCount = 0;
        // Removes each non-colliding row whose column 7 is 0 and whose column 3 equals parameter
        // 1, deleting the index entry before the row.
        long consumer = m_numericParam[1];
        synchronized (m_table) {
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRowWithIndex row = (TableRowWithIndex)iter.next();
                if (row.getNumericCol(7) != 0)
                    continue;
                if (row.getNumericCol(3) != consumer)
                    continue;
                if (!row.isLockCollision(m_connection)) {
                    ((TableWithIndex)m_table).removeIndexRow(row.getIndexKey());
                    iter.remove();
                    ++rowCount;
                }    
            }
        }
        return rowCount;
    }
    
    private int updSendorderDelTopicWhereConsumerExists() throws SQLException {
        
        int rowCount = 0;
        long messageId = m_numericParam[1];
        Table consumerTab = DatabaseTables.getConsumerTable();  // lock order: consumer, sendorder
        TableWithIndex sendorderTab = DatabaseTables.getSendorderTable();
        synchronized (consumerTab) {
            synchronized (sendorderTab) {
            
                Iterator iter = sendorderTab.getIterator();
                while (iter.hasNext()) {
                    TableRowWithIndex row = (TableRowWithIndex)iter.next();
                    // Only rows below message id parameter 1 are examined, and the loop ends at
                    // the first row at or above it. Rows whose column 7 is nonzero are passed
                    // over.
                    if (row.getNumericCol(1) >= messageId)
                        break;
                    if (row.getNumericCol(7) != 0)
                        continue;
                    if (row.isLockCollision(m_connection))
                        continue;
                    long consumerId = row.getNumericCol(3);
                    // A row goes only if its consumer exists, does not collide and has column 5
                    // equal to 0. The sibling method below removes rows whose consumer is absent
                    // instead.
                    if (!existsConsumer(consumerTab, consumerId, 0L))
                        continue;     
                    
                    sendorderTab.removeIndexRow(row.getIndexKey());
                    iter.remove();
                    ++rowCount;
                }    
            }
        }    
        return rowCount;
    }

    private int updSendorderDelTopicWhereConsumerNotExists() throws SQLException {
            
        int rowCount = 0;
        long messageId = m_numericParam[1];
        Table consumerTab = DatabaseTables.getConsumerTable();  // lock order: consumer, sendorder
        TableWithIndex sendorderTab = DatabaseTables.getSendorderTable();
        synchronized (consumerTab) {
            synchronized (sendorderTab) {
            
                Iterator iter = sendorderTab.getIterator();
                while (iter.hasNext()) {
                    TableRowWithIndex row = (TableRowWithIndex)iter.next();
                    if (row.getNumericCol(1) >= messageId)
                        break;
                    if (row.getNumericCol(7) != 0)
                        continue;
                    if (row.isLockCollision(m_connection))
                        continue;
                    long consumerId = row.getNumericCol(3);
                    // Only a missing consumer row leads to removal. The two-argument
                    // existsConsumer ignores both collisions and column 5.
                    if (existsConsumer(consumerTab, consumerId))
                        continue;     
                    
                    sendorderTab.removeIndexRow(row.getIndexKey());
                    iter.remove();
                    ++rowCount;
                }    
            }
        }    
        return rowCount;
    }   

    private int updSendorderDelTopicWhereMessage() throws SQLException {

        synchronized (m_table) {
            // The key is made of parameters 1 and 2. The row is removed only when its column 7 is
            // 0 and it does not collide.
            DatabaseKey key = new PrimaryNumNumKey(m_numericParam[1], m_numericParam[2]);
            DatabaseTableRow row = m_table.findRow(key);
            if (row == null)
                return 0;
            if (row.getNumericCol(7) != 0)
                return 0;
            if (row.isLockCollision(m_connection))
                return 0;
            m_table.removeRow(key);  
            return 1;
        }
    }
    
    private int updSendorderDelWhereDest() throws SQLException {

        int rowCount = 0;
        // Removes every non-colliding row whose column 4 equals parameter 1, deleting the index
        // entry before the row.
        long destination = m_numericParam[1];
        synchronized (m_table) {
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRowWithIndex row = (TableRowWithIndex)iter.next();
                if (row.getNumericCol(4) != destination)
                    continue;
                if (row.isLockCollision(m_connection))
                    continue;  
                ((TableWithIndex)m_table).removeIndexRow(row.getIndexKey());
                iter.remove();
                ++rowCount;
            }
        }
        return rowCount;
    }
    
    private int updSendorderIns() throws SQLException {
        
            // The limit check runs before the insert, so the buffered row is stored only when
            // checkSendOrderLimit returns normally.
            DatabaseTables.checkSendOrderLimit();
            return performInsert();
    }
    
    private int updSendorderUpdActive(boolean queueWanted) throws SQLException {

        int rowCount = 0;
        long isQueueOrder;
        int destinOrConsumer;
        // With queueWanted, rows need column 7 equal to 1 and are matched on column 4; otherwise
        // column 7 must be 0 and column 3 is matched. Parameter 3 is the expected column 13 value
        // and parameter 1 the new one, so parameters 1, 42 and 0 with queueWanted turn column 13
        // from 0 to 1 on rows whose column 4 is 42.
        if (queueWanted) {
            isQueueOrder = 1; 
            destinOrConsumer = 4;
        }
        else {
            isQueueOrder = 0; 
            destinOrConsumer = 3;
        }

        synchronized (m_table) {
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRow row = (TableRow)iter.next();
                if (row.getNumericCol(7) != isQueueOrder)
                    continue;
                if (row.getNumericCol(destinOrConsumer) != m_numericParam[2])
                    continue;
                if (row.getNumericCol(13) != m_numericParam[3])
                    continue;
                row.setNumericCol(13, m_numericParam[1]);
                ++rowCount;
            }
        }
        return rowCount;
    }
    
    private int updSendorderUpdDelivered() throws SQLException {

        synchronized (m_table) {
            // The key is made of parameters 1 and 2. Column 9 is set to 1 only if column 8 equals
            // parameter 3.
            DatabaseTableRow row = findUpdateRow(m_numericParam[1], m_numericParam[2]);
            if (row == null)
                return 0;
            if (row.getNumericCol(8) != m_numericParam[3])
                return 0;
            row.setNumericCol(9, 1);
        }
        
        return 1;
    }
    
    private int updSendorderUpdInprocessAndDelivered() throws SQLException {

        // Changes a row only while its column 8 is 0: column 8 takes parameter 1, column 3 takes
        // parameter 2, and column 9 becomes 1. updSendorderUpdMarkNext does the same without
        // touching column 9.
        long inProcess = m_numericParam[1];
        long newConsumerId = m_numericParam[2];
        long messageId = m_numericParam[3];
        long topicConsumerId = m_numericParam[4]; 
        synchronized (m_table) {
            DatabaseTableRow row = findUpdateRow(messageId, topicConsumerId);
            if (row == null)
                return 0;
            if (row.getNumericCol(8) != 0)
                return 0;
            row.setNumericCol(8, inProcess);
            row.setNumericCol(3, newConsumerId);
            row.setNumericCol(9, 1);
        }
        return 1;
    }
    
    private int updSendorderUpdMarkNext() throws SQLException {

        // Same key and column 8 precondition as updSendorderUpdInprocessAndDelivered, but column 9
        // is left unchanged.
        long inProcess = m_numericParam[1];
        long newConsumerId = m_numericParam[2];
        long messageId = m_numericParam[3];
        long topicConsumerId = m_numericParam[4]; 
        synchronized (m_table) {
            DatabaseTableRow row = findUpdateRow(messageId, topicConsumerId);
            if (row == null)
                return 0;
            if (row.getNumericCol(8) != 0)
                return 0;
            row.setNumericCol(8, inProcess);
            row.setNumericCol(3, newConsumerId);
        }
        return 1;
    }
    
    private int updSendorderUpdReceivedQueueRollback() throws SQLException {
        
        synchronized (m_table) {
            // Looks up key (parameter 1, 0) and requires column 3 equal to parameter 2, column 7
            // equal to 1, column 9 equal to 1 and a nonzero column 8 before resetting columns 3
            // and 8 to 0.
            DatabaseTableRow row = findUpdateRow(m_numericParam[1], 0);
            if (row == null)
                return 0;
            if (row.getNumericCol(3) != m_numericParam[2])
                return 0;
            if (row.getNumericCol(7) != 1 || row.getNumericCol(9) != 1 || row.getNumericCol(8) == 0)
                return 0;
            row.setNumericCol(3, 0);
            row.setNumericCol(8, 0);
        }
        return 1;
    }    
    
    private int updSendorderUpdReceivedTopicRollback() throws SQLException {
        
        synchronized (m_table) {
            // The key is made of parameters 1 and 2, column 3 must equal parameter 3, and column 7
            // must be 0. Only column 8 is reset, while column 3 keeps its value.
            DatabaseTableRow row = findUpdateRow(m_numericParam[1], m_numericParam[2]);
            if (row == null)
                return 0;
            if (row.getNumericCol(3) != m_numericParam[3])
                return 0;
            if (row.getNumericCol(7) != 0 || row.getNumericCol(9) != 1 || row.getNumericCol(8) == 0)
                return 0;
            row.setNumericCol(8, 0);
        }
        return 1;
    }    
        
     private int updSendorderUpdRecoverQueue() throws SQLException {
        
        int rowCount = 0;
        // Each row with column 7 equal to 1 that getUpdateRow can lock has columns 8, 3 and 13
        // reset to 0. Rows it refuses are skipped and not counted.
        synchronized (m_table) {
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRow row = (TableRow)iter.next();
                if (row.getNumericCol(7) != 1)
                    continue;     
                DatabaseTableRow updRow = getUpdateRow(row);
                if (updRow == null)
                    continue;
                updRow.setNumericCol(8, 0);
                updRow.setNumericCol(3, 0);
                updRow.setNumericCol(13, 0);   
                ++rowCount;
            }
        }
        return rowCount;
    }    
     
     private int updSendorderUpdRecoverTopic() throws SQLException {
        
        int rowCount = 0;
        // The counterpart for rows with column 7 equal to 0 resets columns 8 and 13 but keeps
        // column 3.
        synchronized (m_table) {
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRow row = (TableRow)iter.next();
                if (row.getNumericCol(7) != 0)
                    continue;     
                DatabaseTableRow updRow = getUpdateRow(row);
                if (updRow == null)
                    continue;
                updRow.setNumericCol(8, 0);
                updRow.setNumericCol(13, 0);
                ++rowCount;
            }
        }
        return rowCount;
    }   

    private int updSendorderUpdResetQueueWhereConsumer() throws SQLException {
        
            int rowCount = 0;
            long consumerId = m_numericParam[1];
            synchronized (m_table) {
                Iterator iter = m_table.getIterator();
                while (iter.hasNext()) {
                    TableRow row = (TableRow)iter.next();
                    // Rows are passed to getUpdateRow only when column 8 is nonzero, so rows
                    // already at 0 are neither logged nor counted.
                    if (row.getNumericCol(7) != 1 || row.getNumericCol(3) != consumerId)
                        continue;
                    if (row.getNumericCol(8) != 0) {
                        DatabaseTableRow updRow = getUpdateRow(row);
                        if (updRow == null)
                            continue;
                        updRow.setNumericCol(8, 0);
                        updRow.setNumericCol(3, 0);               
                        ++rowCount;
                    }
                }
            }
            return rowCount;
    }
    
     private int updSendorderUpdResetQueueWhereMessageAndConsumer() throws SQLException {
        
        long messageId = m_numericParam[1];
        long consumerId = m_numericParam[2];
        
        synchronized (m_table) {
            // Checks the row with isLockCollision rather than taking it through getUpdateRow, then
            // resets columns 8 and 3 when column 7 is 1, column 3 equals parameter 2, and column 8
            // is nonzero.
            DatabaseTableRow row = findRow(messageId, 0);
            if (row == null)
                return 0;
            if (row.getNumericCol(7) != 1 || row.getNumericCol(3) != consumerId ||
                row.getNumericCol(8) == 0)
                                                 return 0;
            if (row.isLockCollision(m_connection))
                return 0;
            row.setNumericCol(8, 0);
            row.setNumericCol(3, 0);   
        }
        return 1;
    }    
    
    private int updSendorderUpdResetTopicWhereConsumer() throws SQLException {
        
            int rowCount = 0;
            long consumerId = m_numericParam[1];
            synchronized (m_table) {
                Iterator iter = m_table.getIterator();
                while (iter.hasNext()) {
                    TableRow row = (TableRow)iter.next();
                    // Like the queue variant but for column 7 equal to 0, and only column 8 is
                    // reset.
                    if (row.getNumericCol(7) != 0 || row.getNumericCol(3) != consumerId)
                        continue;
                    if (row.getNumericCol(8) != 0) {
                        DatabaseTableRow updRow = getUpdateRow(row);
                        if (updRow == null)
                            continue;
                        updRow.setNumericCol(8, 0);        
                        ++rowCount;
                    }
                }
            }
            return rowCount;
    }
    
    private int updSendorderUpdResetTopicWhereMessageAndConsumer() throws SQLException {
        
        synchronized (m_table) {
            // The key is made of parameters 1 and 2. Column 8 is reset only when column 7 is 0,
            // column 8 is nonzero and the row does not collide.
            DatabaseTableRow row = findRow(m_numericParam[1], m_numericParam[2]);
            if (row == null)
                return 0;
            if (row.getNumericCol(7) != 0 || row.getNumericCol(8) == 0)
                return 0;
            if (row.isLockCollision(m_connection))
                return 0;
            row.setNumericCol(8, 0);  
        }
        return 1;
    }
    
        private int updDelWhereCol(int colNo) throws SQLException {

        int rowCount = 0;
        // colNo selects the compared column: index 25 passes 1 and index 69 passes 5. With
        // parameter 1 set to 8, every non-colliding row whose chosen column is 8 is removed.
        long value = m_numericParam[1];
        synchronized (m_table) {
            Iterator iter = m_table.getIterator();
            while (iter.hasNext()) {
                TableRow row = (TableRow)iter.next(); 
                if (row.getNumericCol(colNo) != value || row.isLockCollision(m_connection))
                    continue;  
                iter.remove();
                ++rowCount;
            }
        }
        return rowCount;
    }

    /**
     * help functions
     */
    private boolean existsConsumer(Table consumerTab, long id) {
     
        // Existence only: collisions and the state column are not considered.
        DatabaseTableRow consumerRow = findRow(consumerTab, id);
        if (consumerRow == null)
            return false;
        return true; 
    } 

    private boolean existsConsumer(Table consumerTab, long id, long state) throws SQLException {
     
        // Besides existing, the consumer row must not collide with this connection, and its column
        // 5 must equal state.
        DatabaseTableRow consumerRow = findRow(consumerTab, id);
        if (consumerRow == null)
            return false;
        if (consumerRow.isLockCollision(m_connection))
            return false;
        return consumerRow.getNumericCol(5) == state; 
    }

  private boolean existsFirstKeyValue(Table tab, long keyValue1) throws SQLException {
     
        // Builds a key with only column 1 set and starts iterating there. The first row whose
        // column 1 is at least keyValue1 decides: for 7, a first such row with 7 gives true and
        // one with 9 gives false. An exhausted iterator gives false, and collisions are not
        // checked.
        DatabaseKey startKey = tab.getNewKey();
        startKey.addCol(1, keyValue1);
        Iterator iter = tab.getIteratorGreaterEqual(startKey);
        while (iter.hasNext()) {
            TableRow row = (TableRow)iter.next();
            long col1Value = row.getNumericCol(1);
            if (col1Value >= keyValue1)
                return (col1Value == keyValue1);    
        }
        return false;
    }    
    
    private DatabaseTableRow findRow(Table tab, long keyValue) {
        
        // Single numeric-key lookup on any table. The two-argument form below always searches
        // m_table.
        return tab.findRow(new PrimaryNumKey(keyValue));
    } 
    private DatabaseTableRow findRow(long keyValue1, long keyValue2) {
        
        return m_table.findRow(new PrimaryNumNumKey(keyValue1, keyValue2));
    } 
    
    private DatabaseTableRow findUpdateRow(long keyValue) {
     
        // Lookup plus getUpdateRow, so a non-null result is already locked and logged.
        return getUpdateRow(m_table.findRow(new PrimaryNumKey(keyValue)));
    } 

    private DatabaseTableRow findUpdateRow(long keyValue1, long keyValue2) {
     
        return getUpdateRow(m_table.findRow(new PrimaryNumNumKey(keyValue1, keyValue2)));
    } 

    private DatabaseTableRow getUpdateRow(DatabaseTableRow row) {

        // A row is handed out for change only when it exists, lock succeeds for this connection
        // and it is not marked deleted. updateLogging runs before the caller changes any column,
        // and every caller treats null by skipping the row or returning 0.
        if (row != null && row.lock(m_connection) && !row.isDeleted()) {
            m_table.updateLogging(m_connection, row);   
            return row;
        }    
        return null;
    }
}
