/*
 * Single-column string key with an initialized flag. An uninitialized key sorts before any
 * initialized one and never exceeds a stop key. Otherwise String.compareTo decides both compareTo
 * and isGreaterStopKey. Only column 1 is stored here; other column numbers are passed to
 * AnyKey.addCol.
 */
package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.common.DatabaseInputStream;
import com.sap.sdb.msgServer.transientStorage.common.DatabaseOutputStream;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseKey;

import java.io.IOException;

public class PrimaryCharKey
extends AnyKey
{
	private boolean m_initialized;
	
	private String m_charCol;

	/**
	 * Used when readFromStream fills both fields afterwards.
	 */
	PrimaryCharKey()
	{
		m_initialized = false;
		m_charCol = null;
	}
	
	public PrimaryCharKey(String keyValue)
	{
		m_charCol = keyValue;
		m_initialized = true;
	}
	
	public void addCol(int colNo, String keyValue)
	{
		if (colNo == 1)
		{
			m_charCol = keyValue;
			m_initialized = true;
		}
		else
		{
			super.addCol(colNo, keyValue);
		}
	}
	
	public int compareTo(Object o)
	{
		PrimaryCharKey other = (PrimaryCharKey)o;
		if (!m_initialized)
		{
			// Two uninitialized keys are equal.
			return other.m_initialized ? -1 : 0;
		}
		else if (!other.m_initialized)
		{
			return 1;
		}
		return m_charCol.compareTo(other.m_charCol);
	}

	/**
	 * @param stopKey
	 * @return true if this is greater than stopKey, false if equals/less than..
	 */
	public boolean isGreaterStopKey(DatabaseKey stopKey)
	{
		PrimaryCharKey other = (PrimaryCharKey)stopKey;
		if ((!m_initialized) || (!other.m_initialized))
		{
			return false;
		}
		// Strict comparison: a stop key with an equal string gives false.
		return (m_charCol.compareTo(other.m_charCol) > 0);
	}
	
	void readFromStream(DatabaseInputStream inStream) throws IOException
	{
		// Reads the flag and then the string, the order writeToStream writes them after its tag
		// byte.
		m_initialized = inStream.readBoolean();
		m_charCol = inStream.readString();
	}
	
	public String toString()
	{
		return m_initialized
			? "'" + m_charCol + "'"
			: "<empty>";
	}
	
	void writeToStream(DatabaseOutputStream outStream) throws IOException
	{
		// key type tag of this key class in the stream
		outStream.writeByte(1);
		outStream.writeBoolean(m_initialized);
		outStream.writeString(m_charCol);
	}
}
