/*
 * Single-column long key with an initialized flag, ordered like the string key: uninitialized keys
 * first, then numeric order. isGreaterStopKey needs both keys initialized and this value strictly
 * larger. Column numbers other than 1 are passed to AnyKey.addCol, and the stream methods carry
 * the flag and the value.
 */
package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.common.DatabaseInputStream;
import com.sap.sdb.msgServer.transientStorage.common.DatabaseOutputStream;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseKey;

import java.io.IOException;

public class PrimaryNumKey
extends AnyKey
{
	private boolean m_initialized;
	
	private long m_numericCol;

	PrimaryNumKey()
	{
		// m_numericCol keeps its default 0 here and is still written by writeToStream.
		m_initialized = false;
	}
	
	public PrimaryNumKey(long keyValue)
	{
		m_numericCol = keyValue;
		m_initialized = true;
	}

	public void addCol(int colNo, long keyValue)
	{
		if (colNo == 1)
		{
			m_numericCol = keyValue;
			m_initialized = true;
		}
		else
		{
			super.addCol(colNo, keyValue);
		}
	}
	
	public int compareTo(Object o)
	{
		PrimaryNumKey other = (PrimaryNumKey)o;
		if (!m_initialized)
		{
			return other.m_initialized ? -1 : 0;
		}
		else if (!other.m_initialized)
		{
			return 1;
		}
		// Compares with < and > so that values such as Long.MIN_VALUE and Long.MAX_VALUE order
		// correctly, where a subtraction would overflow.
		if (m_numericCol < other.m_numericCol)
		{
			return -1;
		}
		else if (m_numericCol > other.m_numericCol)
		{
			return 1;
		}
		return 0;
	}

	/**
	 * @param stopKey
	 * @return true if this is greater than stopKey, false if equals/less than..
	 */
	public boolean isGreaterStopKey(DatabaseKey stopKey)
	{
		PrimaryNumKey other = (PrimaryNumKey)stopKey;
		if ((!m_initialized) || (!other.m_initialized))
		{
			return false;
		}
		// Strict comparison: an equal stop key gives false.
		return (m_numericCol > other.m_numericCol);
	}
	
	void readFromStream(DatabaseInputStream inStream) throws IOException
	{
		m_initialized = inStream.readBoolean();
		// Same order as writeToStream after its tag byte.
		m_numericCol = inStream.readLong();
	}
	
	public String toString()
	{
		return m_initialized
			? Long.toString(m_numericCol)
			: "<empty>";
	}
	
	void writeToStream(DatabaseOutputStream outStream) throws IOException
	{
		// key type tag of this key class in the stream
		outStream.writeByte(2);
		outStream.writeBoolean(m_initialized);
		outStream.writeLong(m_numericCol);
	}
}
