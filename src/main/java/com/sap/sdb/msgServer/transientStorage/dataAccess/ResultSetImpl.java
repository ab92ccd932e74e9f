/*
 * Result set held in memory. Rows are added with addRow into a LinkedList, resultCreated then
 * fixes the size and opens an iterator, and next walks that iterator while keeping a 1-based row
 * number. Position 0 means before the first row and resultSize + 1 means after the last, and every
 * position query returns false for an empty result. A caller can instead supply an iterator and
 * size through setIteratorAndResultSize. The current row is held by ResultSetRowHandling through
 * setCurrentRow and resetCurrentRow.
 */
package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.common.DatabaseRow;
import com.sap.sdb.msgServer.transientStorage.common.ResultSetRowHandling;
import com.sap.sdb.msgServer.transientStorage.common.Row;
import com.sap.sdb.msgServer.transientStorage.common.StatementDummy;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseResultSet;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseTable;
import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;

public class ResultSetImpl
extends ResultSetRowHandling
implements DatabaseResultSet
{
	private int m_resultSize = 0;
	private int m_currRowNo = 0;
	private int m_maxNumericColNo;
	private int m_maxObjectColNo;
	
	private Iterator  m_iter = null;
	private LinkedList m_resultList = null;
	private StatementDummy m_stmt = null;
	
	public void beforeFirst()
	{
		// Rewinds by rebuilding the iterator through resultCreated; does nothing on an empty
		// result.
		if (m_resultSize <= 0) return;
		m_currRowNo = 0;
		m_iter = null;
		super.resetCurrentRow();
		resultCreated();
	}

	public void close()
	throws SQLException
	{
		// With a statement attached, closing goes through it; otherwise this object drops its own
		// references.
		if (m_stmt != null)
		{
			m_stmt.closeResultSet();
		}
		else
		{
			clearReferences();
		}
	}

	public boolean first()
	{
		if (m_resultSize <= 0) return false;
		// A cursor already at position 0 needs no rewind.
		if (m_currRowNo != 0)
		{
			beforeFirst();
		}
		return next();
	}
	
	public int getRow()
	{
		return m_currRowNo;
	}
	
	public Statement getStatement()
	throws SQLException
	{
		if (m_stmt == null)
		{
			throw ErrorMsg.newSQLException("Statement is undefined", ErrorMsg.RC_INVALID_STATEMENT);
		}
		return m_stmt;
	}
	
	public boolean isAfterLast()
	{
		return (m_resultSize > 0) && (m_currRowNo > m_resultSize);
	}
	
	public boolean isBeforeFirst()
	{
		return (m_resultSize > 0) && (m_currRowNo == 0);
	}
	
	public boolean isFirst()
	{
		return (m_resultSize > 0) && (m_currRowNo == 1);
	}
	
	public boolean isLast()
	{
		return (m_resultSize > 0) && (m_currRowNo == m_resultSize);
	}

	public boolean last()
	{
		if (m_resultSize <= 0) return false;
		// Jumps straight to the list's last element and drops the iterator; a following next just
		// moves to resultSize + 1 and returns false.
		m_currRowNo = m_resultSize;
		m_iter = null;		//TODO: not supported
		super.setCurrentRow((Row)m_resultList.getLast());
		return true;
	}
	
	public boolean next()
	{
		// Once past the end, repeated calls return false without moving further. The step from the
		// last row to resultSize + 1 clears the current row.
		if ((m_resultSize <= 0) || (m_currRowNo > m_resultSize)) return false;
		++m_currRowNo;
		if (m_currRowNo > m_resultSize)
		{
			super.resetCurrentRow();
			return false;
		}
		super.setCurrentRow((Row)m_iter.next());
		return true;
	}
	
	public ResultSetImpl(int maxNumericColNo, int maxObjectColNo, String[] schemaList, String[] tabIdentifierList, String[] colNameList, byte[] colTypeList)
	{
		//Row is used for generating values to resultSet -> DatabaseRow
		m_maxNumericColNo = maxNumericColNo;
		m_maxObjectColNo = maxObjectColNo;
		
		super.initMetaData(schemaList, tabIdentifierList, colNameList, colTypeList);
	}

	public ResultSetImpl(DatabaseTable tab)
	{
		//Row is used for generating values to resultSet -> DatabaseRow
		m_maxNumericColNo = tab.getMaxNumericColNo();
		m_maxObjectColNo = tab.getMaxObjectColNo();

		String[] colSchemaList = new String[1];
		String[] colTabNameList = new String[1];
		
		colSchemaList[0] = tab.getSchemaName();
		colTabNameList[0] = tab.getTableIdentifier();
		// Casts to Table for the column lists, so tab must be a Table; schema and table name go
		// into one-element lists.
		super.initMetaData(colSchemaList, colTabNameList, ((Table)tab).getColumnNameList(), ((Table)tab).getColumnTypeList());
	}
	
	/**
	 * @param resultRow
	 * @return 1-based index of row, maximum number of rows in result set
	 */
	public int addRow(DatabaseRow resultRow)
	{
		// Rows added here are not visible to next until resultCreated sets m_resultSize.
		if (m_resultList == null)
		{
			m_resultList = new LinkedList();
		}
		
		m_resultList.add(resultRow);
		
		// The list size after adding is the new row's 1-based position.
		return m_resultList.size();
	}
	
	public void clearReferences()
	{
		super.clearReferences();
		
		m_resultSize = 0;
		m_currRowNo = 0;
		m_iter = null;
		m_resultList = null;
		m_stmt = null;
	}	
	
	public Row getLastRow()
	{
		if (last())
		{
			return super.getCurrentRow();
		}
		return null;
	}
	
	public DatabaseRow getNewResultRow()
	{
		// New Row sized by this result's highest numeric and object column numbers.
		return new Row(m_maxNumericColNo, m_maxObjectColNo);
	}
	
	public Row getNextRow()
	{
		// null means there is no further row.
		if (next())
		{
			return super.getCurrentRow();
		}
		return null;
	}
	
	/**
	 * @return number of rows
	 */
	public int getResultSize()
	{
		return m_resultSize;
	}

	public void resultCreated()
	{
		if (m_resultList == null)
		{
			return;
		}

		// Takes a snapshot of the size: rows added after this call are not counted until it runs
		// again.
		m_resultSize = m_resultList.size();
		m_iter = m_resultList.listIterator();
	}
	
	public void setIteratorAndResultSize(Iterator iter, int resultSize)
	{
		m_iter = iter;
		m_resultSize = resultSize;
	}
	
	void setLastRow(Row lastRow)
	{
		// Places the cursor on the given row as the last one without touching the list.
		m_currRowNo = m_resultSize;
		m_iter = null;		//TODO: not supported
		super.setCurrentRow(lastRow);
	}
	
	public void setStatement(StatementDummy stmt)
	{
		m_stmt = stmt;
		
	}
	
	public void triggerInitMetaData()
	{
	}	
}
