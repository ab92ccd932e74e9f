package com.sap.sdb.msgServer.transientStorage;

import com.sap.sdb.msgServer.transientStorage.common.DatabaseRow;
import com.sap.sdb.msgServer.transientStorage.dataAccess.ResultSetImpl;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.TreeMap;

public class ResultSetTransSelect extends ResultSetImpl {
	
	private int            m_orderByColNo;
	private TreeMap        m_resultTree;
	
	public void         close () throws SQLException {
		m_resultTree = null;
	}
	
	public boolean      last() {
	   return false;
	}
	
   ResultSetTransSelect (final int maxNumericColNo, final int orderByColNo) {
      super (maxNumericColNo, 0/*NO ADDITIONAL COLS*/, null/*tableName*/, null/*rowTypeList*/, null/*indexToBuild*/, null/*conImpl*/);
      m_orderByColNo = orderByColNo;
      m_resultTree   = new TreeMap();
   }
   
   public int addRow (final DatabaseRow resultRow) {
      try {
         // Rows are keyed by the order-by column, so a later row with the same value replaces the
         // earlier one. If the column cannot be read, the row is left out.
         final Long key = new Long(resultRow.getNumericCol(m_orderByColNo));
         m_resultTree.put(key, resultRow);
      } catch (SQLException ex) {}
      // Returns the number of distinct keys, not the number of calls.
      return m_resultTree.size();
   }
   
   public void resultCreated() {
      if (m_resultTree.size() <= 0) {
         return;
      }
      
      final Iterator iter = m_resultTree.values().iterator();
      // Rows are delivered in ascending order of the order-by column.
      setIteratorAndResultSize(iter, m_resultTree.size());
   }
}
