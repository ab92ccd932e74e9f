package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.common.DatabaseInputStream;
import com.sap.sdb.msgServer.transientStorage.common.DatabaseOutputStream;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseKey;

import java.io.IOException;

/**
 * Base of all keys. A key class takes the columns it holds and passes the others up here,
 * where they are refused. In a stream each key is written with a leading type tag byte.
 */
public abstract class AnyKey
implements DatabaseKey
{
	public void addCol(int colNo, long keyValue)
	{
		throw noKeyColumn(colNo);
	}

	public void addCol(int colNo, String keyValue)
	{
		throw noKeyColumn(colNo);
	}

	public void addCol(int colNo, Object keyValue)
	{
		throw noKeyColumn(colNo);
	}

	/**
	 * @return 0, the number of the primary key
	 */
	public int getIndexNo()
	{
		return 0;
	}

	/**
	 * Reads the type tag written by writeToStream and builds the key of that class.
	 */
	static AnyKey createFromStream(DatabaseInputStream inStream) throws IOException
	{
		AnyKey key;
		byte tag = inStream.readByte();
		switch (tag)
		{
			case 1: key = new PrimaryCharKey(); break;
			case 2: key = new PrimaryNumKey(); break;
			case 3: key = new PrimaryNumNumKey(); break;
			case 4: key = new MultiCharKey(); break;
			case 5: key = new MultiColKey(); break;
			case 6: key = new MultiNumKey(); break;
			default: throw new IOException("unknown key type: " + tag);
		}
		key.readFromStream(inStream);
		return key;
	}

	void readFromStream(DatabaseInputStream inStream) throws IOException
	{
		throw new IOException(getClass().getName() + " cannot be read from a stream");
	}

	void writeToStream(DatabaseOutputStream outStream) throws IOException
	{
		throw new IOException(getClass().getName() + " cannot be written to a stream");
	}

	private IllegalArgumentException noKeyColumn(int colNo)
	{
		return new IllegalArgumentException("column " + colNo + " is not part of " + getClass().getName());
	}
}
