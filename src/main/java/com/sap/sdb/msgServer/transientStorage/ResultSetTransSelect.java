package com.sap.sdb.msgServer.transientStorage;

import com.sap.sdb.msgServer.transientStorage.common.DatabaseRow;
import com.sap.sdb.msgServer.transientStorage.dataAccess.IndexKey;
import com.sap.sdb.msgServer.transientStorage.dataAccess.ResultSetImpl;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.TreeMap;

public class ResultSetTransSelect extends ResultSetImpl {
	
	private int[]          m_orderByColNo;
	private TreeMap        m_resultTree;
	private static final boolean[] ASCENDING = {false, true};
	
	public void         close () throws SQLException {
		m_resultTree = null;
	}
	
	public boolean      last() {
	   return false;
	}
	
   ResultSetTransSelect (final int maxNumericColNo, final int orderByColNo) {
      super (maxNumericColNo, 0/*NO ADDITIONAL COLS*/, null/*tableName*/, null/*rowTypeList*/, null/*indexToBuild*/, null/*conImpl*/);
      m_orderByColNo = new int[] {-1, orderByColNo};
      m_resultTree   = new TreeMap();
   }
   
   public int addRow (final DatabaseRow resultRow) {
      // Rows are keyed by the order-by column and the running count, so rows with equal values
      // are all kept, in the order they were added.
      m_resultTree.put(new IndexKey(resultRow, m_orderByColNo, ASCENDING, m_resultTree.size()), resultRow);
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
