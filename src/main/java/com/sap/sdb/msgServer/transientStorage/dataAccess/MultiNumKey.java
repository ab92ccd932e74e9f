/*
 * Multi-column numeric key stored in a long array indexed by column number, with m_initializedCols
 * marking the highest column written and so the key's length. compareTo orders keys column by
 * column with a shorter prefix first. isGreaterStopKey reports true only at a column where this
 * key is larger. The stream methods carry the count and then the array.
 */
package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.common.DatabaseInputStream;
import com.sap.sdb.msgServer.transientStorage.common.DatabaseOutputStream;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseKey;

import java.io.IOException;

public class MultiNumKey
extends AnyKey
{
	/**
	 * highest column number set so far (index 0 of m_keyCols is not used)
	 */
	private int m_initializedCols = 0;
	
	private long[] m_keyCols;

	MultiNumKey()
	{
		m_keyCols = null;
	}
	
	public MultiNumKey(int maxKeyCol)
	{
		// One slot per column number from 1 to maxKeyCol; slot 0 is never read by compareTo,
		// isGreaterStopKey or toString.
		m_keyCols = new long[maxKeyCol+1];
		m_keyCols[0] = 0;
	}
	
	public void addCol(int colNo, long keyValue)
	{
		if (colNo < m_keyCols.length)
		{
			m_keyCols[colNo] = keyValue;
		}
		else
		{
			super.addCol(colNo, keyValue);
		}
		// Columns below the highest one set but never passed to addCol keep the array default 0.
		if (m_initializedCols < colNo) m_initializedCols = colNo;
	}
	
	public int compareTo(Object o)
	{
		MultiNumKey other = (MultiNumKey)o;
		// The loop bound comes from this key's array. For example, (5, 9) against (5) is equal at
		// column 1 and returns 1 at column 2, because the other key has only one column set.
		for (int colNo = 1; colNo < m_keyCols.length; ++colNo)
		{
			if (colNo > m_initializedCols)
			{
				return (m_initializedCols == other.m_initializedCols) ? 0 : -1;
			}
			if (colNo > other.m_initializedCols)
			{
				return 1;
			}
			if (m_keyCols[colNo] < other.m_keyCols[colNo])
			{
				return -1;
			}
			else if (m_keyCols[colNo] > other.m_keyCols[colNo])
			{
				return 1;
			}
		}
		return 0;
	}
	
	/**
	 * @param stopKey
	 * @return true if m_keyCols is greater stopKey, false if equals or less
	 */
	public boolean isGreaterStopKey(DatabaseKey stopKey)
	{
		MultiNumKey other = (MultiNumKey)stopKey;
		for (int colNo = 1; colNo < m_keyCols.length; ++colNo)
		{
			// Running past either key's set columns returns false, so (5) against stop key (5, 1)
			// and (5, 2) against (5) both give false.
			if ((colNo > m_initializedCols) || (colNo > other.m_initializedCols))
			{
				return false;
			}
			else if (m_keyCols[colNo] < other.m_keyCols[colNo])
			{
				return false;
			}
			else if (m_keyCols[colNo] > other.m_keyCols[colNo])
			{
				return true;
			}
		}
		return false;
	}
	
	void readFromStream(DatabaseInputStream inStream) throws IOException
	{
		m_initializedCols = inStream.readInt();
		// Mirrors writeToStream after its tag byte: count first, then the array.
		m_keyCols = inStream.readLongArray();
	}
	
	public String toString()
	{
		if (m_initializedCols == 0)
		{
			return "<empty>";
		}
		StringBuffer str = new StringBuffer(128);
		for (int colNo = 1; colNo <= m_initializedCols; ++colNo)
		{
			str.append(m_keyCols[colNo]);
			if (colNo < m_initializedCols)
			{
				str.append(" ");
			}
		}
		return str.toString();
	}
	
	void writeToStream(DatabaseOutputStream outStream) throws IOException
	{
		// key type tag of this key class in the stream
		outStream.writeByte(6);
		outStream.writeInt(m_initializedCols);
		outStream.writeLongArray(m_keyCols);
	}
}
