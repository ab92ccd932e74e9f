package com.sap.sdb.syncMan.capture;

import com.sap.sdb.syncMan.util.ColumnDesc;
import com.sap.sdb.syncMan.util.SQLNames;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A constraint on a capture column for one client: checks whether a column
 * value qualifies a row for that client.
 */
class CaptureColConstraint implements SQLNames {
  /**
   * Type codes: 1 to 6 compare (=, !=, >, >=, <, <=), 7 is between, 8 is in, 9 is not in, 10 is
   * like.
   */
  private boolean m_compareFirstValue;
  private Long m_clientUnitID;
  private int m_constraintType;
  private String m_constraintValue;
  private String m_constraintValue2 = null;

  /**
   * Create a constraint based on the current row of a result set.
   *
   * @param constraintResult a query result positioned at the row describing
   *        a constraint
   */
  CaptureColConstraint(ResultSet constraintResult)
    throws SQLException {

    m_clientUnitID = new Long(constraintResult.getLong("CLIENT_ID"));
    m_constraintType = constraintResult.getInt("CONSTRAINT_TYPE");
    m_constraintValue = constraintResult.getString("CONSTRAINT_VALUE1");
    m_constraintValue2 = (m_constraintType == ColumnDesc.CONSTRAINT_BETWEEN)
      ? constraintResult.getString("CONSTRAINT_VALUE2")  // between type uses a second constraint value
      : null;
    // Types 1 to 7 use String.compareTo, which compares by characters, not by number:
    // "10".compareTo("9") is negative, so 10 fails a "> 9" constraint.
    m_compareFirstValue =
      (m_constraintType != ColumnDesc.CONSTRAINT_IN)    // not 'in'
      && (m_constraintType != ColumnDesc.CONSTRAINT_NOT_IN) // not 'not in'
      && (m_constraintType != ColumnDesc.CONSTRAINT_LIKE); // not 'like'
  }

  /**
   * Checks if the current value for the column violates the constraint
   * of the client.
   *
   * @param con the connection to use for comparing values in case of 'in',
   *        'not in' and 'like' constraints
   * @param value the value of the column as string
   * @param isNull whether the value of the column is null
   * @return the ID of the client in case the constraint is violated,
   *         otherwise null
   */
  Long checkUnqualifiedClient(Connection con, String value, boolean isNull) {
    int compareResult;

    // A null column value makes the client unqualified whatever the constraint type.
    if((isNull) || (value == null)) {  // a null value never qualifies
      return m_clientUnitID;
    } else {                           // compare the value
      if(m_compareFirstValue) {
        compareResult = value.compareTo(m_constraintValue);
      } else if(m_constraintType == ColumnDesc.CONSTRAINT_LIKE) {      // 'like'
        return matchesLike(con, value) ? null : m_clientUnitID;
      } else if(m_constraintType == ColumnDesc.CONSTRAINT_IN
                || m_constraintType == ColumnDesc.CONSTRAINT_NOT_IN) {     // 'in' or 'not in'
        return matchesIn(con, value) ? null : m_clientUnitID;
      } else {
        return m_clientUnitID;
      }
    }

    switch(m_constraintType) {
    case ColumnDesc.CONSTRAINT_EQUALS:
      // qualified if column value = constraint value
      return (compareResult == 0 ? null : m_clientUnitID);
    case ColumnDesc.CONSTRAINT_NOT_EQUALS:
      // qualified if column value != constraint value
      return (compareResult != 0 ? null : m_clientUnitID);
    case ColumnDesc.CONSTRAINT_GREATER:
      // qualified if column value > constraint value
      return (compareResult > 0 ? null : m_clientUnitID);
    case ColumnDesc.CONSTRAINT_GREATER_EQUALS:
      // qualified if column value >= constraint value
      return (compareResult >= 0 ? null : m_clientUnitID);
    case ColumnDesc.CONSTRAINT_LESS:
      // qualified if column value < constraint value
      return (compareResult < 0 ? null : m_clientUnitID);
    case ColumnDesc.CONSTRAINT_LESS_EQUALS:
      // qualified if column value <= constraint value
      return (compareResult <= 0 ? null : m_clientUnitID);
    // Between includes both ends: the value qualifies when value1 <= value <= value2.
    case ColumnDesc.CONSTRAINT_BETWEEN: // 'between'
      if(compareResult < 0) {
        return m_clientUnitID;
      }
      // qualified if column value <= second constraint value
      compareResult = value.compareTo(m_constraintValue2);
      return (compareResult <= 0 ? null : m_clientUnitID);
    }

    // A type code outside 1 to 10 always marks the client unqualified.
    return m_clientUnitID;
  }

  /**
   * Returns true when the query yields a row, so for 'not in' true means the value is absent from
   * the list. A non-numeric value against an unquoted list, or any SQL error, returns false, and
   * the client is then unqualified.
   */
  private boolean matchesIn(Connection con, String value) {
    boolean quotedList = (m_constraintValue.indexOf("'") >= 0);
    String inToken = (m_constraintType == ColumnDesc.CONSTRAINT_IN) ? " IN (" : " NOT IN (";

    // the constraint value is a list placed in parentheses
    StringBuffer sql = new StringBuffer()
      .append("SELECT 1 FROM dual WHERE ?")
      .append(inToken)
      .append(m_constraintValue)
      .append(")");
    try {
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      try {
        if(quotedList) {
          stmt.setString(1, value);
        } else {
          // an unquoted list holds numeric values
          stmt.setBigDecimal(1, new BigDecimal(value.trim()));
        }
        ResultSet dummyResult = stmt.executeQuery();
        boolean matches = dummyResult.next();
        dummyResult.close();

        return matches;
      } finally {
        stmt.close();
      }
    } catch(NumberFormatException ex) {
      return false;
    } catch(SQLException ex) {
      return false;
    }
  }

  /**
   * The stored constraint value becomes the LIKE pattern. An SQL error returns false, which marks
   * the client unqualified.
   */
  private boolean matchesLike(Connection con, String value) {
    StringBuffer sql = new StringBuffer()
      .append("SELECT 1 FROM dual WHERE ? LIKE '")
      .append(m_constraintValue)
      .append("'");
    try {
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      try {
        stmt.setString(1, value);
        ResultSet dummyResult = stmt.executeQuery();
        boolean matches = dummyResult.next();
        dummyResult.close();

        return matches;
      } finally {
        stmt.close();
      }
    } catch(SQLException ex) {
      return false;
    }
  }
}
