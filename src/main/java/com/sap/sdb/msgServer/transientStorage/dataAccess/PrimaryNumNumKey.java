/*
 * Two-column long key where m_initializedCols (0, 1 or 2) marks how many leading columns count, so
 * a key with one column acts as a prefix. compareTo orders by column 1 then column 2, placing a
 * shorter prefix first. isGreaterStopKey needs a strictly larger column within the columns both
 * keys have. writeToStream and readFromStream always carry both longs together with the count.
 */
package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.common.DatabaseInputStream;
import com.sap.sdb.msgServer.transientStorage.common.DatabaseOutputStream;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseKey;

import java.io.IOException;

public class PrimaryNumNumKey
extends AnyKey
{
	private int m_initializedCols;
	
	private long m_numericCol1;
	
	private long m_numericCol2;

	PrimaryNumNumKey()
	{
		m_initializedCols = 0;
	}
	
	public PrimaryNumNumKey(long keyValue1, long keyValue2)
	{
		m_numericCol1 = keyValue1;
		m_numericCol2 = keyValue2;
		m_initializedCols = 2;
	}
	
	/**
	 * Prefix key with only column 1; m_numericCol2 stays 0 and is ignored by compareTo,
	 * isGreaterStopKey and toString.
	 */
	public PrimaryNumNumKey(long firstKeyValue)
	{
		m_numericCol1 = firstKeyValue;
		m_initializedCols = 1;
	}
	
	public void addCol(int colNo, long keyValue)
	{
		if (colNo == 1)
		{
			m_numericCol1 = keyValue;
			// Setting column 1 never lowers a count of 2.
			if (m_initializedCols < 1) m_initializedCols = 1;
		}
		else if (colNo == 2)
		{
			m_numericCol2 = keyValue;
			// Column 2 sets the count to 2 whether or not column 1 was set.
			m_initializedCols = 2;
		}
		else
		{
			super.addCol(colNo, keyValue);
		}
	}
	
	public int compareTo(Object o)
	{
		PrimaryNumNumKey other = (PrimaryNumNumKey)o;
		if (m_initializedCols == 0)
		{
			return (other.m_initializedCols == 0) ? 0 : -1;
		}
		else if (other.m_initializedCols == 0)
		{
			return 1;
		}
		if (m_numericCol1 < other.m_numericCol1)
		{
			return -1;
		}
		else if (m_numericCol1 > other.m_numericCol1)
		{
			return 1;
		}
		// With column 1 equal, a one-column key is smaller than a two-column key, so (5) < (5, 3),
		// and two one-column keys are equal.
		if (m_initializedCols == 1)
		{
			return (other.m_initializedCols == 1) ? 0 : -1;
		}
		else if (other.m_initializedCols == 1)
		{
			return 1;
		}
		if (m_numericCol2 < other.m_numericCol2)
		{
			return -1;
		}
		else if (m_numericCol2 > other.m_numericCol2)
		{
			return 1;
		}
		return 0;
	}


	/**
	 * @param stopKey
	 * @return true if this is greater than stopKey, false if equals/less than
	 * or if this or the stopKey is not initialized completely..
	 */
	public boolean isGreaterStopKey(DatabaseKey stopKey)
	{
		PrimaryNumNumKey other = (PrimaryNumNumKey)stopKey;
		if ((m_initializedCols == 0) || (other.m_initializedCols == 0))
		{
			return false;
		}
		if (m_numericCol1 < other.m_numericCol1)
		{
			return false;
		}
		else if (m_numericCol1 > other.m_numericCol1)
		{
			return true;
		}
		// With equal first columns, a prefix on either side gives false. For example, (5, 4)
		// against stop key (5) is false, while (6) against (5, 9) already returned true above.
		if ((m_initializedCols == 1) || (other.m_initializedCols == 1))
		{
			return false;
		}
		return (m_numericCol2 > other.m_numericCol2);
	}
	
	void readFromStream(DatabaseInputStream inStream) throws IOException
	{
		m_initializedCols = inStream.readInt();
		m_numericCol1 = inStream.readLong();
		// Reads the count and both longs in writeToStream's order after its tag byte.
		m_numericCol2 = inStream.readLong();
	}
	
	public String toString()
	{
		if (m_initializedCols == 0)
		{
			return "<empty>";
		}
		if (m_initializedCols == 1)
		{
			return Long.toString(m_numericCol1);
		}
		return new StringBuffer()
				.append(m_numericCol1)
				.append(" ")
				.append(m_numericCol2).toString();
	}
	
	void writeToStream(DatabaseOutputStream outStream) throws IOException
	{
		// key type tag of this key class in the stream
		outStream.writeByte(3);
		outStream.writeInt(m_initializedCols);
		outStream.writeLong(m_numericCol1);
		outStream.writeLong(m_numericCol2);
	}
}
