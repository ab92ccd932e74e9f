/*
 * Records a client's update of a replicated table as rows in a synchronization shadow table and
 * keeps the matching version-table row current. executeTrigger skips changes made by the sync user
 * and rejects primary-key updates. It then builds a per-column change bitmap and prepares any
 * missing statements, caching them in prepStmtMap under fixed keys so later calls reuse them. Next
 * it reads the row's versioning columns and writes an after-image shadow row, plus a before-image
 * row when BEFORE_IMAGE is 1. Last, it updates the version table and calls insertIntoTransList
 * with the same transaction id and sequence number.
 */
package com.sap.sdb.syncMan.triggerMinDB;

import com.sap.sdb.msgServer.transientStorage.triggerInterface.Trigger;
import com.sap.sdb.msgServer.transientStorage.triggerInterface.TriggerConnection;
import com.sap.sdb.msgServer.transientStorage.triggerInterface.TriggerImageSet;
import com.sap.sdb.msgServer.transientStorage.triggerInterface.TriggerParamSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;

/**
 * Per-update trigger; statement preparation and value binding are private helpers, while sequence
 * numbers, key conditions and the transaction list come from ClientTrigger.
 */
public class ClientUpdateTrigger 
    extends ClientTrigger 
    implements Trigger {

  /**
   * Cache keys for prepStmtMap; all five share one map, so they must stay distinct.
   */
  private static final String STMT_INSERT_SHADOW_TAB_BEFORE 
                       = "insertShadowTabBefore";
  private static final String STMT_INSERT_SHADOW_TAB_AFTER 
                       = "insertShadowTabAfter";
  private static final String STMT_SELECT_VERSION_TAB = "selectVersionTab";
  private static final String STMT_UPDATE_VERSION_TAB_VERSIONED 
                       = "updateVersionTabVersioned";
  private static final String STMT_UPDATE_VERSION_TAB = "updateVersionTab";
  
  /**
   * Runs once per updated row; every SQLException, including the -7083 key-update rejection,
   * propagates to the caller after optional logging.
   */
  public void executeTrigger(TriggerConnection connection, 
                             HashMap prepStmtMap,
                             TriggerParamSet param,
                             TriggerImageSet image) throws SQLException {
    try {
      String syncUser = param.getString("SYNCMAN_USER");
      String syncSchema = param.getString("SYNCMAN_SCHEMA");

      // if an update from synchronization manager, then ignore
      if (connection.getUsername().equals(syncUser)) {
        return;
      }
      int colCount = param.getInt("COLUMN_COUNT");
      int keyCount = param.getInt("KEY_COUNT");
      int beforeImage = param.getInt("BEFORE_IMAGE");
      int verCount = param.getInt("VER_COUNT");

      boolean verColChanged = false;
      // Stays -1 unless version columns changed, and that -1 is still written to COL_GROUP_VERSION
      // of the after row.
      long newColGoupVersion = -1;
      String transID = Long.toString(connection.getTransactionID());
      // One sequence number is shared by the after row, the before row and the transaction list
      // entry.
      String sequenceNo = super.getNextSequenceNo(connection, param,
                                             syncSchema);
      String updaterID = param.getString("UPDATER_ID"); 
      // keyCols contains key of the shadow table set to column name
      HashMap keyCols = new HashMap(keyCount);
      // Any updated key column aborts before anything is written; keyCols is used as a set, with
      // each name mapped to itself.
      for (int i=1; i<=keyCount; i++) {
        int colIndex = image.findColumn(param.getString("KEY" + i));
        if (image.isUpdated(colIndex)) {
          throw new SQLException("Replicated table not allowed: " 
                                 + "Primary Key Update", "", -7083);
        }
        // remember key column name
        String colName = image.getColumnName(colIndex);
        keyCols.put(colName, colName);
      }
      
      // without before image every update is handled as a change of
      // the version columns
      if (beforeImage == 0) {
        verColChanged = true;
      }

      // bitmap for REP_CHANGE, 1 for changed column, -1 for unchanged
      // column
      byte [] change = new byte [colCount]; 
      // change[i-1] belongs to COLi; for example, with COL_COUNT 3 and only COL2 updated the
      // bitmap is {-1, 1, -1}. Key and non-key columns get the same marks; only non-key columns
      // are checked against the version columns.
      for (int i=1; i<=colCount; i++) {
        int colIndex = image.findColumn(param.getString("COL" + i));
        String colName = image.getColumnName(colIndex);
        if (keyCols.get(colName) == null) {
          if (image.isUpdated(colIndex)) {
            change[i-1] = 1;
            // The scan runs only while no version column has been seen yet, so after the first
            // match later columns skip it.
            if (beforeImage == 1 && !verColChanged) {
              // go through all version columns
              for (int j=1; j<=verCount; j++) {
                int verColIndex = image.findColumn(
                                      param.getString("VER" + j));
                // Matching is by image column index, so VERj and COLi match when they name the
                // same column.
                if (verColIndex == colIndex) {
                  verColChanged = true;
                  break;
                }
              }        
            }
          } // updated
          else {
           change[i-1] = -1;
          } // unchanged
        }
        else {
            // shadow table set is key column
          if (image.isUpdated(colIndex)) {
            change[i-1] = 1;
          }
          else {
            change[i-1] = -1;
          }
        }
      } // for
       
      // A null lookup means the statement has not been prepared in this map yet.
      PreparedStatement insertShadowStmtBefore = 
           (PreparedStatement) prepStmtMap.get(STMT_INSERT_SHADOW_TAB_BEFORE);
      PreparedStatement insertShadowStmtAfter = 
           (PreparedStatement) prepStmtMap.get(STMT_INSERT_SHADOW_TAB_AFTER);
      PreparedStatement selectVersionStmt = 
           (PreparedStatement) prepStmtMap.get(STMT_SELECT_VERSION_TAB);
      PreparedStatement updateVersionStmt = null;
      PreparedStatement updateVersionStmtVersioned = null;
      // Only the update statement for the current case is fetched; the other stays null.
      if (verColChanged) {
        updateVersionStmtVersioned 
          = (PreparedStatement) prepStmtMap.get(STMT_UPDATE_VERSION_TAB_VERSIONED);
      }
      else {
        updateVersionStmt 
          = (PreparedStatement) prepStmtMap.get(STMT_UPDATE_VERSION_TAB);
      }
      
      String keyCondition = null;
      // One of the two update statements is always null here, so the key condition is built on
      // every call.
      if (selectVersionStmt == null || updateVersionStmt == null ||
          updateVersionStmtVersioned == null) {
        keyCondition = super.buildKeyCondition(param, keyCount);
      }
      
      // prepare missing statements and cache them
      if (insertShadowStmtAfter == null) {
        insertShadowStmtAfter = 
        prepareShadowTableInsertAfter(connection, param,
                                      syncSchema, colCount);
        prepStmtMap.put(STMT_INSERT_SHADOW_TAB_AFTER, insertShadowStmtAfter);
      }

      // The before-image insert is prepared and cached only when before images are in use, so the
      // map may lack it otherwise.
      if (beforeImage == 1 && insertShadowStmtBefore == null) {
        insertShadowStmtBefore = 
        prepareShadowTableInsertBefore(connection, param,
                                       syncSchema, colCount);
        prepStmtMap.put(STMT_INSERT_SHADOW_TAB_BEFORE, insertShadowStmtBefore);
      }

      if (selectVersionStmt == null) {
        selectVersionStmt = prepareVersionTableSelect(connection, param,
                                                      syncSchema, keyCondition);
        prepStmtMap.put(STMT_SELECT_VERSION_TAB, selectVersionStmt);
      }
    
      if (updateVersionStmt == null && !verColChanged) {
        updateVersionStmt = prepareVersionTableUpdate(connection, param,
                                                      syncSchema, keyCondition);
        prepStmtMap.put(STMT_UPDATE_VERSION_TAB, updateVersionStmt);
      }

      if (updateVersionStmtVersioned == null && verColChanged) {
        updateVersionStmtVersioned 
          = prepareVersionTableUpdateVersioned(connection, param, syncSchema,
                                              keyCondition);
        prepStmtMap.put(STMT_UPDATE_VERSION_TAB_VERSIONED,
                          updateVersionStmtVersioned);
      }

      // insertShadowStmtAfter is not null
      setShadowTableColumnValues(insertShadowStmtAfter, param, image,
                                 colCount, false, keyCols);

      // insertShadowStmtBefore is not null
      if (beforeImage == 1) {
        setShadowTableColumnValues(insertShadowStmtBefore, param, image,
                                   colCount, true, keyCols);
      }
      
      // bind old key values into version table update and select
      // statements
      for (int i=1; i<=keyCount; i++) {
        int colIndex = image.findColumn(param.getString("KEY" + i));
        // Old key values locate the row; keys cannot have changed, since key updates were rejected
        // above.
        String currKeyValue = image.getOldString(colIndex);
        if (verColChanged) {
          updateVersionStmtVersioned.setString(2+i,
                                             currKeyValue);
        }
        else {
          updateVersionStmt.setString(1+i, currKeyValue);
        }
        selectVersionStmt.setString(i, currKeyValue);
      }

      ResultSet result = selectVersionStmt.executeQuery();

      result.next();
      // read table versioning columns values
      String rowCreator  = result.getString(1);
      String rowVersion  = result.getString(2);
      // is 0 if grouping not in use
      long colGoupVersion = result.getLong(3);
      result.close();

      // set version table update parameters
      if (verColChanged) {
        // For example, a stored group version of 4 becomes 5 in the version table and the after
        // row, while the before row keeps 4.
        newColGoupVersion = colGoupVersion + 1; 
        // set index 1 attributes of updated parameterstatement
        updateVersionStmtVersioned.setLong(1, newColGoupVersion);
        updateVersionStmtVersioned.setString(2, updaterID);
      }
      else {
        // set index 1 attributes of updated parameterstatement
        updateVersionStmt.setString(1, updaterID);
      }
      
      // set transaction id
      insertShadowStmtAfter.setString(colCount + 1, transID);
      // set sequence number
      insertShadowStmtAfter.setString(colCount + 2, sequenceNo);
 
      insertShadowStmtAfter.setBytes(colCount + 3, change); 
      insertShadowStmtAfter.setString(colCount + 4, rowCreator); 
      insertShadowStmtAfter.setString(colCount + 5, rowVersion);
      insertShadowStmtAfter.setString(colCount + 6, updaterID);
      insertShadowStmtAfter.setLong(colCount + 7, newColGoupVersion); 
      insertShadowStmtAfter.executeUpdate();

      if (beforeImage == 1) {
        // transid and counter are identical to the after image row
        insertShadowStmtBefore.setString(colCount + 1, transID);
        insertShadowStmtBefore.setString(colCount + 2, sequenceNo);
        // The before insert has only three trailing markers, and its third takes the group version
        // read before this update.
        insertShadowStmtBefore.setLong(colCount + 3, colGoupVersion); 
        insertShadowStmtBefore.executeUpdate();
      }
      
      // The version table is updated only after the shadow rows are inserted, using the parameters
      // bound above.
      if (verColChanged) {
        updateVersionStmtVersioned.executeUpdate();
      }
      else {
        updateVersionStmt.executeUpdate();
      }
 
      // Adds the transaction list entry keyed by the same transaction id and sequence number as
      // the shadow rows.
      insertIntoTransList(connection, prepStmtMap, image, syncSchema, 
                          transID, sequenceNo);
      
    } // try
    catch (SQLException ex) {
      // The stack trace is printed only in verbose mode; the same exception is rethrown so the
      // caller sees the original error code.
      if (connection.isVerboseTrigger()) {
        connection.printStackTrace(ex);
      }
      throw ex;
    }
  }

  /**
   * Builds an insert that quotes each COLi name with a leading underscore and has one marker per
   * column plus seven trailing markers; REP_TYPE is fixed to 1 for the after image. With colCount
   * 2 the statement has 9 markers.
   */
  private PreparedStatement prepareShadowTableInsertAfter(TriggerConnection connection,
                                                          TriggerParamSet param,
                                                          String syncSchema,
                                                          int colCount)
      throws SQLException {
    // build column list and parameter markers
    String colNames = "";
    String colParameters = "";
    for (int i=1; i <= colCount; i++) {
      // Repeated string concatenation is quadratic in colCount, but it runs only when the
      // statement is first prepared.
      colNames += "\"_"+param.getString("COL" + i) + "\", ";
      colParameters += " ?,";
    }
    String sql = "INSERT INTO "+syncSchema+"."+param.getString("SHADOW_TABLE")
                  + "(" + colNames
                 + "REP_TRANSID, REP_COUNTER, REP_TYPE, "
                 + "REP_CHANGE, ROW_CREATOR, ROW_VERSION, UPDATER_ID, "
                 + "COL_GROUP_VERSION) VALUES ("
                 + colParameters
                 + " ?, ?, 1, ? ,"
                 + " ?, ?, ?,"
                 + " ?)";
    if (connection.isVerboseTrigger()) {
      connection.println(sql);
    }
    return connection.prepareStatement(sql);
 
  }

  /**
   * Uses the same column list as the after insert, but REP_TYPE is fixed to 3 and REP_CHANGE,
   * ROW_CREATOR, ROW_VERSION and UPDATER_ID are literal nulls, leaving colCount plus three
   * markers.
   */
  private PreparedStatement prepareShadowTableInsertBefore(TriggerConnection connection,
                                                           TriggerParamSet param,
                                                           String syncSchema,
                                                           int colCount)
      throws SQLException {
    // build column list and parameter markers
    String colNames = "";
    String colParameters = "";
    for (int i=1; i <= colCount; i++) {
      colNames += "\"_"+param.getString("COL" + i) + "\", ";
      colParameters += " ?,";
    }
    String sql = "INSERT INTO "+syncSchema+"."+param.getString("SHADOW_TABLE")
                 + "(" + colNames
                 + "REP_TRANSID, REP_COUNTER, REP_TYPE, "
                 + "REP_CHANGE, ROW_CREATOR, ROW_VERSION, UPDATER_ID, "
                 + "COL_GROUP_VERSION) VALUES (" 
                 + colParameters 
                 + " ?, ?, 3, null, "
                 + " null, null, null,"
                 + "?)";
    if (connection.isVerboseTrigger()) {
      connection.println(sql);
    }
    return connection.prepareStatement(sql);
  }
  
  /**
   * The markers in keyCondition are numbered from 1 and are bound with old key values in
   * executeTrigger.
   */
  private PreparedStatement prepareVersionTableSelect(TriggerConnection connection,
                                                      TriggerParamSet param,
                                                      String syncSchema,
                                                      String keyCondition)
       throws SQLException {
    // read versioning columns of the row
    String sql = "SELECT ROW_CREATOR, ROW_VERSION,COL_GROUP_VERSION "
                 + "FROM "+syncSchema+"."+param.getString("VERSION_TABLE")
                 + " WHERE " + keyCondition;
    if (connection.isVerboseTrigger()) {
      connection.println(sql);
    }
    return connection.prepareStatement(sql);
  }
 
  /**
   * LAST_UPDATER is marker 1, so the key markers start at 2.
   */
  private PreparedStatement prepareVersionTableUpdate(TriggerConnection connection,
                                                      TriggerParamSet param,
                                                      String syncSchema,
                                                      String keyCondition)
       throws SQLException {
    String sql = "UPDATE "+ syncSchema+"."
                 + param.getString("VERSION_TABLE") 
                 + " SET LAST_UPDATER=?"
                 + " WHERE " + keyCondition;
    if (connection.isVerboseTrigger()) {
      connection.println(sql);
    }
    return connection.prepareStatement(sql);
  }
  
  /**
   * COL_GROUP_VERSION and LAST_UPDATER take markers 1 and 2, so the key markers start at 3.
   */
  private PreparedStatement prepareVersionTableUpdateVersioned(TriggerConnection connection,
                                                               TriggerParamSet param,
                                                               String syncSchema,
                                                               String keyCondition)
       throws SQLException {
    // also sets the new column group version
    String sql = "UPDATE "+ syncSchema+"."
                 + param.getString("VERSION_TABLE")
                 + " SET COL_GROUP_VERSION=?"
                 + ",LAST_UPDATER=?"
                 + " WHERE " + keyCondition;
    if (connection.isVerboseTrigger()) {
      connection.println(sql);
    }
    return connection.prepareStatement(sql);
  }
  
  /**
   * Binds parameters 1..colCount of a shadow insert from the row image. For the before row each
   * column gets its old value, or NULL when that is null. For the after row key columns always
   * carry their new value, and other columns carry it only when updated; every other column is
   * bound as NULL.
   */
  private void setShadowTableColumnValues(PreparedStatement prepStmt,
                                          TriggerParamSet param,
                                          TriggerImageSet image,
                                          int colCount,
                                          boolean before,
                                          HashMap keyCols) 
      throws SQLException {
    for (int i=1; i <= colCount; i++) {
      boolean colNull = false;
      int colIndex = image.findColumn(param.getString("COL" + i));
      int colType = image.getColumnType(colIndex);
      
      // use either before or after image of the column
      if (before) {
        if (image.isOldNull(colIndex)) {
          prepStmt.setNull(i, colType);
          colNull = true;
        }
      }
      else {
        boolean colChanged = false;
        String colName = image.getColumnName(colIndex);
        // Key columns count as changed so the after row always identifies its row.
        if (keyCols.get(colName) != null) {
          colChanged = true;
        }
        else {
          // update is relevant if key (shadow) or column changed
          colChanged =  image.isUpdated(colIndex);
        } 
        
        // A column that is new-null and one that was not updated both produce NULL, so a NULL in
        // the after row alone does not show which case applied.
        if (image.isNewNull(colIndex) || !colChanged) {
          // handled like null update
          prepStmt.setNull(i, colType);
          colNull = true;
        }
      }
      // value is read from before/after image depending on before flag
      if (!colNull) {
        // The image accessor is chosen by the column's JDBC type: CHAR and CLOB are read as
        // strings, NUMERIC as long, DOUBLE as double, BINARY and BLOB as bytes, and JAVA_OBJECT as
        // an object.
        switch (colType) {
          case Types.CHAR: 
          case Types.CLOB:
            String stringValue = before 
                               ? image.getOldString(colIndex) 
                               : image.getNewString(colIndex);
            prepStmt.setString(i, stringValue);
          break;

          case Types.NUMERIC:
            long longValue = before
                           ? image.getOldLong(colIndex)
                           : image.getNewLong(colIndex);
            prepStmt.setLong(i, longValue);
          break;

          case Types.DOUBLE:
            double doubleValue = before
                               ? image.getOldDouble(colIndex)
                               : image.getNewDouble(colIndex);
            prepStmt.setDouble(i, doubleValue);
          break;

         case Types.BINARY:
         case Types.BLOB:
            byte[] bytesValue = before
                                ? image.getOldBytes(colIndex)
                                : image.getNewBytes(colIndex);
            prepStmt.setBytes(i, bytesValue);
          break;

         case Types.JAVA_OBJECT:
           Object otherObjectValue = before
                                     ? image.getOldObject(colIndex)
                                     : image.getNewObject(colIndex);
          prepStmt.setObject(i, otherObjectValue);
          break;
          
         default: 
           break;
        }
      }
    }
  }
}
