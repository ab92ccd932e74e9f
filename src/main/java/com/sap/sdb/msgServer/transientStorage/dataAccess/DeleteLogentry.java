package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseKey;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseTable;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseTableRow;

/**
 * Before-image log entry for a deleted row: removes the row on garbage
 * collection or clears its deletion flag on rollback.
 */
class DeleteLogentry extends Logentry{
  
  private DatabaseTable m_table;
  private DatabaseKey m_key;
  
  DeleteLogentry(DatabaseTable tab, DatabaseKey key){
    m_table = tab;
    m_key   = key;
  }

  /**
   * Deletion is only a flag until this runs. The row is removed only if it is still flagged, so a
   * row whose flag was cleared survives.
   */
  void collectGarbage(){
    synchronized(m_table){
      DatabaseTableRow row = m_table.findRow(m_key);
      if (row != null && row.isDeleted()){
        m_table.removeRow(m_key);
      }
    }
  }  

  /**
   * Undoes the delete by clearing the flag. A row that can no longer be found is skipped. Both
   * methods lock the table object while they work.
   */
  void rollback(){
    synchronized(m_table){
      TableRow row = (TableRow)m_table.findRow(m_key);
      if (row != null) row.setDeleted(false);
    }
  }
  
}
