/*
 * Serves JDBC column reads from a single current Row and resolves column names against metadata
 * arrays that a subclass supplies through initMetaData when triggerInitMetaData is called. Each
 * typed getter records the requested index, checks it against the current row and delegates to the
 * matching Row accessor, so wasNull reports on the column read last. Column numbers start at 1,
 * and name-array slot 0 is never used as a column.
 */
package com.sap.sdb.msgServer.transientStorage.common;

import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

public abstract class ResultSetRowHandling extends ResultSetDummy {
  private Row      m_currRow;
  private int      m_currColNo;
  private String[] m_schemaList;
  /**
   * Either one entry per column, indexed like the name list, or a single entry at index 0 that
   * applies to every column.
   */
  private String[] m_tabIdentifierList;
  /**
   * Slot 0 is unused: column i sits at index i, so the column count is length - 1.
   */
  private String[] m_colNameList;
  private byte[]   m_colTypeList;
  /**
   * Built lazily by findColumn; clearReferences drops it along with the other metadata.
   */
  private HashMap  m_colNameMap;
  
  public int findColumn(String columnName) throws SQLException{
    // Relies on triggerInitMetaData having filled the name list before the loop reads its length.
    if (m_colNameMap == null){
      if (m_colNameList == null){
        triggerInitMetaData();
      }
      m_colNameMap = new HashMap();
      // Registers each column under its bare name and under its qualified name, e.g. names {_,
      // "A", "B"} with identifiers {"T"} give A and T.A mapped to 1, and B and T.B mapped to 2.
      for (int i = 1; i < m_colNameList.length; ++i){
        Integer currColNo = new Integer(i);
        String tabIdentifier = 
               (m_tabIdentifierList.length > 1) ?
               m_tabIdentifierList[i] : 
               m_tabIdentifierList[0];
        // For duplicate bare names the later put replaces the earlier one, so the higher column
        // number wins.
        m_colNameMap.put(m_colNameList[i], currColNo);
        m_colNameMap.put(tabIdentifier + "." + m_colNameList[i], currColNo);
      }
    }
    Integer colNo = (Integer)m_colNameMap.get(columnName);
    if (colNo == null){
      throw ErrorMsg.newSQLException(
            "Unknown result column name '" + columnName + "'", 
            ErrorMsg.RC_UNKNOWN_COLUMN_NAME);
    }
    return colNo.intValue();
  }

  
  public byte[] getBytes(int columnIndex) throws SQLException{
    // Stored before the check so the range check validates this index and a later wasNull looks at
    // the same column.
    m_currColNo = columnIndex;
    checkResultRow();
    return m_currRow.getBinaryCol(columnIndex);
  }

  public double getDouble(int columnIndex) throws SQLException{
    m_currColNo = columnIndex;
    checkResultRow();
    return m_currRow.getDoubleCol(columnIndex);
  }

  public long getLong(int columnIndex) throws SQLException{
    m_currColNo = columnIndex;
    checkResultRow();
    return m_currRow.getNumericCol(columnIndex);
  }

  public ResultSetMetaData getMetaData() throws SQLException{
    if (m_colNameList == null){
      triggerInitMetaData();
    }
    return new ResultSetMetaDataImpl(this);
  }
  
  public Object getObject(int columnIndex) throws SQLException{
    m_currColNo = columnIndex;
    checkResultRow();
    return m_currRow.getObjectCol(columnIndex);
  }

  public String getString(int columnIndex) throws SQLException{
    m_currColNo = columnIndex;
    checkResultRow();
    return m_currRow.getCharCol(columnIndex);
  }
  
  public boolean wasNull() throws SQLException{
    // Right after setCurrentRow the stored index is 0, so wasNull throws until a getter has read a
    // column.
    checkResultRow();
    return m_currRow.isNull(m_currColNo);
  }
  
  public ResultSetRowHandling(){
    clearReferences();
  }
  
  private void checkResultRow() throws SQLException{
    if (m_currRow == null){
      throw ErrorMsg.newSQLException(
            "Result row not specified", ErrorMsg.RC_UNKNOWN_OBJECT);
    }
    // Valid indexes run from 1 to the row's highest column number, inclusive.
    if (!(m_currColNo >= 1 && m_currColNo <= m_currRow.getMaxColNo())){
      throw ErrorMsg.newSQLException(
            "Invalid column index " + m_currColNo, 
            ErrorMsg.RC_UNKNOWN_COLUMN_NAME);
    }
  }
  
  
  public void clearReferences(){
    m_currColNo           = 0;
    m_currRow             = null;
    m_schemaList          = null;
    m_tabIdentifierList   = null;
    m_colNameList         = null;
    m_colTypeList         = null;
    m_colNameMap          = null;
  }
  
  /**
   * this method is more efficient than the standard method getMetaData().
   */
  int getColumnCount(){
    // Uses the metadata when it is present, otherwise the row's highest column number, and -1 when
    // neither is set; for example, a name list of length 4 gives 3.
    return m_colNameList != null
           ? m_colNameList.length - 1
           : m_currRow != null 
             ? m_currRow.getMaxColNo()
             : -1;
  }

  public String[] getColumnNameList(){return m_colNameList;}
  public byte[]   getColumnTypeList(){return m_colTypeList;}
  public Row      getCurrentRow(){return m_currRow;}
  public String[] getSchemaList(){return m_schemaList;}
  public String[] getTabIdentifierList(){return m_tabIdentifierList;}
  
  public void initMetaData(String[] schemaList, 
                           String[] tabIdentifierList, 
                           String[] colNameList, 
                           byte[]   colTypeList){
    m_schemaList        = schemaList;
    m_tabIdentifierList = tabIdentifierList;
    m_colNameList       = colNameList;
    m_colTypeList       = colTypeList;
  }

  public void resetCurrentRow(){
    m_currRow     = null;
    m_currColNo   = 0;
  }
  
  public void setCurrentRow(Row currentRow){
    m_currRow     = currentRow;
    // A new row makes the previous column index meaningless, so it is reset.
    m_currColNo   = 0;
  }
  
  /**
   * Called when the column metadata is needed but not yet initialized.
   */
  public abstract void triggerInitMetaData() throws SQLException;

  
}
