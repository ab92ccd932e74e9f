package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.common.DatabaseInputStream;
import com.sap.sdb.msgServer.transientStorage.common.DatabaseOutputStream;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseKey;

import java.io.IOException;

/**
 * Key class for an index, which contains only string columns
 */
public class MultiCharKey extends AnyKey
{
    private int m_initializedCols; /* Number of initialized columns (stored in array m_keyCols) */
    private String [] m_keyCols;

    MultiCharKey ()
    {
        m_keyCols = null;
    }

    public MultiCharKey (int maxKeyCol)
    {
        m_initializedCols = 0;
        m_keyCols = new String [maxKeyCol + 1];
    }

    public MultiCharKey (String firstKeyValue, String secondKeyValue)
    {
        this (2);
        m_keyCols [1] = firstKeyValue;
        m_keyCols [2] = secondKeyValue;
        m_initializedCols = 2;
    }

    /**
     * Add a column to a MultiCharKey object.
     */
    public void addCol (int colNo, String keyValue)
    {
        if (colNo < m_keyCols.length)
            m_keyCols [colNo] = keyValue;
        else
            super.addCol (colNo, keyValue);

        if (m_initializedCols < colNo)
            m_initializedCols = colNo;
    }

    /**
     * Compare two MultiCharKey objects
     */
    public int compareTo (Object o)
    {
        MultiCharKey other = (MultiCharKey) o;
        for (int colNo = 1; colNo < m_keyCols.length; colNo++)
        {
            if (colNo > m_initializedCols)
                return m_initializedCols == other.m_initializedCols ? 0 : -1;
            if (colNo > other.m_initializedCols)
                return 1;

            int compareResult = m_keyCols [colNo].compareTo (other.m_keyCols [colNo]);
            if (compareResult != 0)
                return compareResult;
        }
        return 0;
    }

    /**
     * Check if this key is greater than a stop key
     *
     * @param   stopKey         Last valid key value for an iteration
     *
     * @return  true    if this key is greater than the stop key
     */
    public boolean isGreaterStopKey (DatabaseKey stopKey)
    {
        MultiCharKey other = (MultiCharKey) stopKey;
        for (int colNo = 1; colNo < m_keyCols.length; colNo++)
        {
            if (colNo > m_initializedCols || colNo > other.m_initializedCols)
                return false; /* shorter keys (prefix keys) are never greater than the stop key */

            int compareResult = m_keyCols [colNo].compareTo (other.m_keyCols [colNo]);
            if (compareResult != 0)
                return compareResult > 0;
        }
        return false;   /* all compared columns are equal -> this key is not greater than the stop key */
    }

    void readFromStream (DatabaseInputStream inStream) throws IOException
    {
        m_initializedCols  = inStream.readInt ();
        m_keyCols = inStream.readStringArray ();
    }

    public String toString ()
    {
        if (m_initializedCols == 0)
            return "<empty>";
        StringBuffer str = new StringBuffer (128);
        for (int colNo = 1; colNo <= m_initializedCols; colNo++)
        {
            str.append ("'");
            str.append (m_keyCols [colNo]);
            str.append ("'");
            if (colNo < m_initializedCols)
                str.append (" ");
        }
        return str.toString ();
    }

    /**
     * Write this key to stream.
     */
    void writeToStream (DatabaseOutputStream outStream) throws IOException
    {
        outStream.writeByte (4);
        outStream.writeInt (m_initializedCols);
        outStream.writeStringArray (m_keyCols);
    }
}
