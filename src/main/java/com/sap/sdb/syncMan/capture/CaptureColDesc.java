package com.sap.sdb.syncMan.capture;

import com.sap.sdb.syncMan.message.RowSendMessage;
import com.sap.sdb.syncMan.util.SQLNames;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Describes a column that is captured in the table capture context.
 */
class CaptureColDesc implements SQLNames {
  private String m_columnName;
  private long m_columnID;
  private int m_columnType;
  private int m_keyPos;
  private int m_resultColNo;
  private boolean m_versioned;
  private boolean m_hasAnyConstraint;
  private Long m_columnGroupID;
  private CaptureColConstraint[] m_constraints = null;

  /**
   * A KEY_POS of -1 marks a column that is not part of the key.
   */
  private static final int NOKEY = -1;

  /**
   * Set up a column description based on the colDescResult.
   *
   * @param columnName the name of the column
   * @param colDescResult the result of the column select query, currently
   *        positioned at the row to be used for building the column description
   * @param colNameIndex an index for the name in the query result
   * @param keyColList a list where the column description is added
   *        if it belongs to a key
   */
  CaptureColDesc(String columnName, ResultSet colDescResult,
                 HashMap colNameIndex, LinkedList keyColList)
    throws SQLException {

    m_columnName = columnName;
    m_columnID = colDescResult.getLong("COLUMN_ID");
    m_columnType = colDescResult.getInt("SQL_TYPE");
    m_versioned = (colDescResult.getInt("COLUMN_GROUP_VERSIONED") == 1);
    m_keyPos = colDescResult.getInt("KEY_POS");
    m_hasAnyConstraint = false;

    long groupID = colDescResult.getLong("COLUMN_GROUP_ID");
    // Versioned columns and the group IDs -1 and -2 all yield no column group (null).
    m_columnGroupID = ((m_versioned || (groupID == -1) || (groupID == -2))
                       ? null
                       : new Long(groupID));

    // colNameIndex maps a column name to its position in the capture result. A name that is not
    // indexed aborts construction.
    Integer resultColNo = (Integer) colNameIndex.get(m_columnName);
    if(resultColNo == null) {
      throw new SQLException("unknown column name: " + m_columnName);
    } else {
      m_resultColNo = resultColNo.intValue();
    }

    // Key columns are appended in construction order, not in KEY_POS order.
    if(m_keyPos != NOKEY) {
      keyColList.addLast(this);
    }
  }

  /**
   * Set up the constraint array for checking unqualified clients.
   *
   * @param constraintList the list to create the array from
   */
  void addConstraintList(LinkedList constraintList) {
    // An empty list leaves m_constraints null, which turns off all constraint checks for this
    // column.
    if(constraintList.size() <= 0) return;

    m_hasAnyConstraint = true;
    m_constraints = new CaptureColConstraint[constraintList.size()];
    Iterator iter = constraintList.iterator();

    for(int i=0; i<m_constraints.length; i++) {
      m_constraints[i] = (CaptureColConstraint)iter.next();
    }
  }

  /**
   * Add the data for the column to the row message.
   *
   * @param captureRow the capture result row
   * @param msg the message being built
   * @param imageType 0 for a before image, 1 for an after image
   * @return the number of unqualified clients added to the message
   */
  int addDataToMsg(Connection con, CaptureResultRow captureRow,
                   RowSendMessage msg, byte imageType) throws SQLException {
    int unqualifiedClientsCount = 0;

    // A position below 1 means the column is not in the capture row; nothing is added and 0 is
    // returned.
    if(m_resultColNo < 1) {
      return unqualifiedClientsCount;
    }

    // Constraints are checked only against the after image (imageType 1); before image values
    // never make a client unqualified.
    if((imageType == 1) && (m_constraints != null)) {
      // check unqualified clients for unupdated column
      unqualifiedClientsCount = checkConstraints(con, captureRow, m_resultColNo, msg);
    }

    msg.addColumn(m_columnID, m_columnType, captureRow, m_resultColNo, imageType);

    return unqualifiedClientsCount;
  }

  /**
   * Add the after image data for the column at the given position to the
   * row message.
   *
   * @param captureRow the capture result row
   * @param colNo the position of the column in the capture row
   * @param msg the message being built
   */
  void addDataToMsg(Connection con, CaptureResultRow captureRow,
                    int colNo, RowSendMessage msg) throws SQLException {

    // Uses the value at colNo rather than m_resultColNo and always adds it as an after image.
    if(m_constraints != null) {
      // check unqualified clients for updated column
      checkConstraints(con, captureRow, colNo, msg);
    }

    msg.addColumn(m_columnID, m_columnType, captureRow, colNo, (byte)1);
  }

  /**
   * Add the before image data for the column to the row message.
   *
   * @param row the capture result row
   * @param msg the message being built
   */
  void addGroupBeforeImageToMsg(CaptureResultRow row, RowSendMessage msg)
    throws SQLException {

    msg.addColumn(m_columnID, m_columnType, row, m_resultColNo, (byte)0);
  }

  /**
   * Checks the value of the column against all constraints and adds the
   * clients whose constraint is violated to the message.
   *
   * @param captureRow the capture result row
   * @param captureColNo the position of the column in the capture row
   * @param msg the message to add the unqualified clients to
   * @return the number of violated constraints
   */
  private int checkConstraints(Connection con, CaptureResultRow captureRow,
                               int captureColNo, RowSendMessage msg)
    throws SQLException {

    // wasNull reports on the most recent read, so it must come directly after getString.
    String colValue = captureRow.getString(captureColNo);
    boolean isNull = captureRow.wasNull();

    int violationCount = 0;
    Long unqualifiedClient;

    // Every constraint is evaluated. A client with several violated constraints is added once per
    // violation, and each violation is counted.
    for(int i=0; i < m_constraints.length; i++) {
      unqualifiedClient = m_constraints[i].checkUnqualifiedClient(con,
                                                                  colValue,
                                                                  isNull);
      if(unqualifiedClient != null) {
        violationCount++;
        msg.addUnqualifiedClient(unqualifiedClient);
      }
    }
    return violationCount;
  }

  /**
   * Returns the ID of the column group.
   *
   * @return the ID of the column group this column belongs to, or null
   *         if the column is not part of a column group (or is versioned)
   */
  Long getColGroupID() {
    return m_columnGroupID;
  }

  /**
   * Returns the ID of the column.
   *
   * @return the ID of the column
   */
  long getID() {
    return m_columnID;
  }

  /**
   * Returns the name of the column.
   *
   * @return the name of the column
   */
  String getName() {
    return m_columnName;
  }

  boolean hasConstraint() {
    return m_hasAnyConstraint;
  }

    /**
     * Determines whether the column is part of the unique key.
     *
     * @return true, if the column is part of the unique key, otherwise false
     */
  boolean isKeyCol() {
    return m_keyPos != NOKEY;
  }

  /**
   * Returns true, if the column was updated.
   *
   * @param colUpdateFlags the update flags per capture column, 1 marks an
   *        updated column
   * @return 'true', if the column was updated, otherwise 'false'
   */
  boolean isUpdatedCol(byte[] colUpdateFlags) {
    // Flags are indexed from 0 and result positions from 1: position 3 reads colUpdateFlags[2]. A
    // null or too short array counts as not updated.
    return ((colUpdateFlags != null)
            && (m_resultColNo <= colUpdateFlags.length))
      ? (colUpdateFlags[m_resultColNo-1] == 1)
      : false;
  }

  boolean isVersionedCol() {
    return m_versioned;
  }

  /**
   * Writes the key column value from the capture row into both prepared
   * statements at the specified parameter position.
   *
   * @param paramNo the position in the prepared statements for the value
   * @param captureRow the current capture row
   * @param prepStmtDeleteShadowRows the first prepared statement
   * @param prepStmtSelectSourceRow the second prepared statement
   */
  void setPrepStmtKeyCol(int paramNo, CaptureResultRow captureRow,
                         PreparedStatement prepStmtDeleteShadowRows,
                         PreparedStatement prepStmtSelectSourceRow)
    throws SQLException {

    // Both statements get the same value at the same parameter position, so their key predicates
    // must list key columns in the same order. NUMERIC is read as long and DECIMAL as double.
    switch(m_columnType) {
    case Types.BIGINT:
    case Types.NUMERIC:
    case Types.INTEGER:
    case Types.SMALLINT:
      {
        long x = captureRow.getLong(m_resultColNo);
        prepStmtDeleteShadowRows.setLong(paramNo, x);
        prepStmtSelectSourceRow.setLong(paramNo, x);
        break;
      }
    case Types.LONGVARBINARY:
    case Types.VARBINARY:
    case Types.BINARY:
      {
        byte[] x = captureRow.getBytes(m_resultColNo);
        prepStmtDeleteShadowRows.setBytes(paramNo, x);
        prepStmtSelectSourceRow.setBytes(paramNo, x);
        break;
      }
    case Types.LONGVARCHAR:
    case Types.CHAR:
    case Types.VARCHAR:
      {
        String x = captureRow.getString(m_resultColNo);
        prepStmtDeleteShadowRows.setString(paramNo, x);
        prepStmtSelectSourceRow.setString(paramNo, x);
        break;
      }
    case Types.DECIMAL:
    case Types.FLOAT:
    case Types.REAL:
    case Types.DOUBLE:
      {
        double x = captureRow.getDouble(m_resultColNo);
        prepStmtDeleteShadowRows.setDouble(paramNo, x);
        prepStmtSelectSourceRow.setDouble(paramNo, x);
        break;
      }
    case Types.DATE:
      {
        Date x = captureRow.getDate(m_resultColNo);
        prepStmtDeleteShadowRows.setDate(paramNo, x);
        prepStmtSelectSourceRow.setDate(paramNo, x);
        break;
      }
    case Types.TIME:
      {
        Time x = captureRow.getTime(m_resultColNo);
        prepStmtDeleteShadowRows.setTime(paramNo, x);
        prepStmtSelectSourceRow.setTime(paramNo, x);
        break;
      }
    case Types.TIMESTAMP:
      {
        Timestamp x = captureRow.getTimestamp(m_resultColNo);
        prepStmtDeleteShadowRows.setTimestamp(paramNo, x);
        prepStmtSelectSourceRow.setTimestamp(paramNo, x);
        break;
      }
    default:
      {
        // Any other type is passed through getObject and setObject, which leaves the conversion to
        // the driver.
        Object x = captureRow.getObject(m_resultColNo);
        prepStmtDeleteShadowRows.setObject(paramNo, x);
        prepStmtSelectSourceRow.setObject(paramNo, x);
        break;
      }
    }
  }
}
