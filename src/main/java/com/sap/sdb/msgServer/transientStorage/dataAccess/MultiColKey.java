/*
 * Multi-column key backed by a Row, where each column holds a null, char, numeric or object value
 * and the Row's column state says which. addCol fills columns and keeps m_initializedCols at the
 * highest column number written. compareTo, isGreaterStopKey and toString treat that number as the
 * key's length, so a key with only leading columns set acts as a prefix. compareTo gives an order
 * in which a shorter prefix sorts before a longer one, while isGreaterStopKey answers true only
 * when a differing column proves this key larger. writeToStream and readFromStream carry the
 * column count and the Row in the same order.
 */
package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.common.ColumnType;
import com.sap.sdb.msgServer.transientStorage.common.DatabaseInputStream;
import com.sap.sdb.msgServer.transientStorage.common.DatabaseOutputStream;
import com.sap.sdb.msgServer.transientStorage.common.Row;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseKey;

import java.io.IOException;
import java.sql.SQLException;

public class MultiColKey
extends AnyKey
{
	/**
	 * highest column number set so far
	 */
	private int m_initializedCols = 0;
	
	private Row m_keyCols;

	/**
	 * Leaves m_keyCols null for readFromStream to fill; addCol, compareTo and isGreaterStopKey
	 * dereference the Row and need it set first.
	 */
	MultiColKey()
	{
		m_keyCols = null;
	}
	
	public MultiColKey(int keyColums)
	{
		m_keyCols = new Row(keyColums, keyColums);
	}
	
	/**
	 * @param colNo
	 * @param keyValue
	 */
	public void addCol(int colNo, long keyValue)
	{
		m_keyCols.setNumericCol(colNo, keyValue);
		// Keeps the highest number, not a count: addCol(3, ...) alone sets it to 3 with columns 1
		// and 2 never passed in.
		if (m_initializedCols < colNo) m_initializedCols = colNo;
	}
	
	/**
	 * @param colNo
	 * @param keyValue
	 */
	public void addCol(int colNo, String keyValue)
	{
		m_keyCols.setCharCol(colNo, keyValue);
		if (m_initializedCols < colNo) m_initializedCols = colNo;
	}
	
	/**
	 * @param colNo
	 * @param keyValue
	 */
	public void addCol(int colNo, Object keyValue)
	{
		m_keyCols.setObjectCol(colNo, keyValue);
		if (m_initializedCols < colNo) m_initializedCols = colNo;
	}
	
	public int compareTo(Object o)
	{
		// Walks columns from 1 and returns at the first difference. When this key runs out of set
		// columns it is equal only if both keys set the same number, else smaller, so key (5)
		// sorts before (5, 'a'). A null column sorts before a non-null one with magnitude 2 (-2 or
		// 2) rather than 1. The argument must be a MultiColKey because of this cast.
		MultiColKey other = (MultiColKey)o;
		for (int colNo = 1; colNo <= m_keyCols.getMaxColNo(); ++colNo)
		{
			if (colNo > m_initializedCols)
			{
				return (m_initializedCols == other.m_initializedCols) ? 0 : -1;
			}
			if (colNo > other.m_initializedCols)
			{
				return 1;
			}
			try
			{
				// column states: 0 = null, 2 = char, 4 = numeric, others = object
				byte thisColState = m_keyCols.getColumnState(colNo);
				// The other column is null while this one is not, so this key is greater.
				if (other.m_keyCols.isNull(colNo) && (thisColState != 0))
				{
					return 2;
				}
				
				int compareResult;
				switch (thisColState)
				{
					case 0:
					{
						// A null column here returns -2 unless the other key's column is null too.
						if (!other.m_keyCols.isNull(colNo))
						{
							return -2;
						}
						// Both columns are null, so they count as equal and the scan moves to the
						// next column.
						break;
					}
					case 2:
					{
						compareResult = m_keyCols.getCharCol(colNo).compareTo(other.m_keyCols.getCharCol(colNo));
						if (compareResult != 0)
						{
							return compareResult;
						}
						break;
					}
					case 4:
					{
						//overflow of difference using long difference here possible..
						long thisNumber = m_keyCols.getNumericCol(colNo);
						long otherNumber = other.m_keyCols.getNumericCol(colNo);
						if (thisNumber < otherNumber)
						{
							return -1;
						}
						else if (thisNumber > otherNumber)
						{
							return 1;
						}
						break;
					}
					default:
					{
						compareResult = ColumnType.compareObject(m_keyCols.getObjectCol(colNo), other.m_keyCols.getObjectCol(colNo));
						if (compareResult != 0)
						{
							return compareResult;
						}
					}
				}
			}
			catch (SQLException ex)
			{
				// A column that cannot be read makes this key compare as smaller.
				return -1;
			}
		}
		return 0;
	}
	/**
	 * @param stopKey
	 * @return true if this is greater than stopKey, false if equals/less than
	 * or NULL in one of the key columns for current key..
	 */
	public boolean isGreaterStopKey(DatabaseKey stopKey)
	{
		// Returns false as soon as either key runs out of set columns or either column is null, so
		// reaching the end of the stop key never counts as exceeding it. For example (5, 'b')
		// against stop key (5) gives false, while (6) against (5, 'x') gives true at column 1.
		MultiColKey other = (MultiColKey)stopKey;
		for (int colNo = 1; colNo <= m_keyCols.getMaxColNo(); ++colNo)
		{
			if ((colNo > m_initializedCols) || (colNo > other.m_initializedCols))
			{
				return false;
			}
			try
			{
				byte thisColState = m_keyCols.getColumnState(colNo);
				if ((thisColState == 0) || (other.m_keyCols.isNull(colNo)))
				{
					return false;
				}
				
				int compareResult;
				switch (thisColState)
				{
					case 2:
					{
						compareResult = m_keyCols.getCharCol(colNo).compareTo(other.m_keyCols.getCharCol(colNo));
						if (compareResult != 0)
						{
							return (compareResult > 0);
						}
						break;
					}
					case 4:
					{
						//overflow of difference using long difference here possible..
						long thisNumber = m_keyCols.getNumericCol(colNo);
						long otherNumber = other.m_keyCols.getNumericCol(colNo);
						if (thisNumber < otherNumber)
						{
							return false;
						}
						else if (thisNumber > otherNumber)
						{
							return true;
						}
						break;
					}
					default:
					{
						Object thisObj = m_keyCols.getObjectCol(colNo);
						Object otherObj = other.m_keyCols.getObjectCol(colNo);
						// An object column that is null on either side ends the check with false,
						// matching the null handling above.
						if ((thisObj != null) && (otherObj != null))
						{
							compareResult = ColumnType.compareObject(thisObj, otherObj);
							if (compareResult != 0)
							{
								return (compareResult > 0);
							}
						}
						else
						{
							return false;
						}
					}
				}
			}
			catch (SQLException ex)
			{
				// A column that cannot be read stops the scan with false.
				return false;
			}
		}
		return false;
	}
	
	/**
	 * @param inStream
	 * @throws IOException
	 */
	void readFromStream(DatabaseInputStream inStream) throws IOException
	{
		// Reads the same fields in the same order as writeToStream, but not its leading tag byte.
		m_initializedCols = inStream.readInt();
		m_keyCols = Row.createFromStream(inStream);
	}
	
	public String toString()
	{
		if (m_initializedCols == 0)
		{
			return "<empty>";
		}
		StringBuffer str = new StringBuffer(128);
		// Lists columns 1 through m_initializedCols separated by spaces, so numeric 7 followed by
		// char ab gives "7 'ab'". State-0 columns print as undef, and an unreadable column prints
		// a notice instead of ending the loop.
		for (int colNo = 1; colNo <= m_initializedCols; ++colNo)
		{
			try
			{
				byte colState = m_keyCols.getColumnState(colNo);
				switch (colState)
				{
					case 0:
					{
						str.append("undef");
						break;
					}
					case 2:
					{
						str.append("'");
						str.append(m_keyCols.getCharCol(colNo));
						str.append("'");
						break;
					}
					case 4:
					{
						str.append(m_keyCols.getNumericCol(colNo));
						break;
					}
					default:
					{
						str.append("obj[");
						str.append(m_keyCols.getObjectCol(colNo));
						str.append("]");
					}
				}
			}
			catch (SQLException ex) 
			{
				str.append("[key column ");
				str.append(colNo);
				str.append(" not exists]");
			}
			
			if (colNo < m_initializedCols)
			{
				str.append(" ");
			}
		}
		return str.toString();
	}
	
	/**
	 * @param outStream
	 * @throws IOException
	 */
	void writeToStream(DatabaseOutputStream outStream) throws IOException
	{
		// key type tag of this key class in the stream
		outStream.writeByte(5);
		// Count first, then the Row, which readFromStream reads back in that order.
		outStream.writeInt(m_initializedCols);
		m_keyCols.writeToStream(outStream);
	}
}
