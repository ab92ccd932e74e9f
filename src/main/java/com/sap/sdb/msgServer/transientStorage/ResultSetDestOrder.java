/*
 * Result set that sorts its rows in memory. addRow wraps each row in an IndexKey, built from up to
 * four order-by columns with their directions and the running row number, and puts it into a
 * TreeMap. resultCreated then gives the superclass the map's values iterator, in key order, along
 * with the row count. close resets the count and drops the map.
 */
package com.sap.sdb.msgServer.transientStorage;

import com.sap.sdb.msgServer.transientStorage.common.DatabaseRow;
import com.sap.sdb.msgServer.transientStorage.dataAccess.IndexKey;
import com.sap.sdb.msgServer.transientStorage.dataAccess.ResultSetImpl;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.TreeMap;

public class ResultSetDestOrder extends ResultSetImpl {
	
	private int            m_rowCount = 0;
	/**
	 * Slot 0 holds -1 and false, and the four order-by columns sit in slots 1 to 4 with matching
	 * directions in m_orderByAsc.
	 */
	private int[]          m_orderByColNo = new int[5]; 
	private boolean[]      m_orderByAsc = new boolean[5]; 
	private TreeMap        m_resultTree = new TreeMap();
	
	public void         close () throws SQLException {
		m_rowCount = 0;;
		m_resultTree = null;
	}
	
	/**
	 * Always returns false, whatever rows were added.
	 */
	public boolean      last() {
	   return false;
	}
	
	ResultSetDestOrder (final int maxNumericColNo, 
		                       final int orderByColNo1, final boolean orderByIsAscending1, 
		                       final int orderByColNo2, final boolean orderByIsAscending2,
		                       final int orderByColNo3, final boolean orderByIsAscending3,
		                       final int orderByColNo4, final boolean orderByIsAscending4) {
		super (maxNumericColNo, 0/*resultSize*/,null/*tableName*/, null/*rowTypeList*/, null/*indexToBuild*/, null/*conImpl*/);
		m_orderByColNo[0]  = -1;  // no column
		m_orderByAsc[0]    = false;
		m_orderByColNo[1]  = orderByColNo1;
		m_orderByAsc[1]    = orderByIsAscending1;
		m_orderByColNo[2]  = orderByColNo2;
		m_orderByAsc[2]    = orderByIsAscending2;
		m_orderByColNo[3]  = orderByColNo3;
		m_orderByAsc[3]    = orderByIsAscending3;
		m_orderByColNo[4]  = orderByColNo4;
		m_orderByAsc[4]    = orderByIsAscending4;
	}
	
	public int addRow (final DatabaseRow resultRow) {
	   m_rowCount++;

	   // The count is raised first, so the first row is keyed with number 1, the second with 2,
	   // and so on.
	   IndexKey key = new IndexKey(resultRow, m_orderByColNo, m_orderByAsc, m_rowCount);
	   m_resultTree.put(key, resultRow);
	   return m_rowCount;
	   
	}
	
	public void resultCreated() {
		// With no rows, setIteratorAndResultSize is never called.
		if (m_rowCount <= 0) {
		   return;
		}
		
	   final Iterator iter = m_resultTree.values().iterator();
	   setIteratorAndResultSize(iter, m_rowCount);
	}
}
