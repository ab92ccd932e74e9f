package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.common.ColumnType;
import com.sap.sdb.msgServer.transientStorage.common.DatabaseRow;
import com.sap.sdb.msgServer.transientStorage.common.Row;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseKey;

import java.sql.SQLException;

/**
 * Key class for an index, which could contain several columns
 */
public class IndexKey extends AnyKey
{
    private boolean m_isUnique;         /* Flag that indicates a unique index */
    private int m_indexNo;              /* Number of index */
    private int m_initializedCols;      /* Number of initialized columns (stored in m_indexCols [1..]) */
    private Row m_indexCols;            /* Columns of an index */
    private DatabaseKey m_primaryKey;   /* Primary key; only filled for non-unique indexes */
    private boolean [] m_isColAscList;  /* Ascending index column flags (needed at runtime only) */

    IndexKey ()
    {
        m_isUnique = false;
        m_indexNo = -1;
        m_initializedCols = 0;
        m_indexCols = null;
        m_isColAscList = null;
        m_primaryKey = null;
    }

    IndexKey (boolean isUnique, int indexNo, int [] indexColNoList, boolean [] isColAscList)
    {
        m_isUnique = isUnique;
        m_indexNo = indexNo;
        m_initializedCols = 0;
        m_primaryKey = null;
        m_isColAscList = isColAscList;
        m_indexCols = new Row (indexColNoList.length - 1, indexColNoList.length - 1);
    }

    /**
     * Construct index key from a row; mostly used for a btree-key to insert a new table row
     */
    public IndexKey (boolean isUnique, int indexNo, TableRow row, int [] indexColNoList, boolean [] isColAscList)
    {
        this (isUnique, indexNo, indexColNoList, isColAscList);

        for (int colNo = 1; colNo < indexColNoList.length; colNo++)
            m_indexCols.copyCol (colNo, row, indexColNoList [colNo]);
        m_initializedCols = indexColNoList.length - 1;

        if (! isUnique)
            m_primaryKey = row.getKey ();
    }

    /**
     * Construct index key from a database row; a row number >= 0 makes a non-unique key with the row number as primary key
     */
    public IndexKey (DatabaseRow row, int [] indexColNoList, boolean [] isColAscList, int rowNo)
    {
        this (rowNo < 0, -1, indexColNoList, isColAscList);

        for (int colNo = 1; colNo < indexColNoList.length; colNo++)
            m_indexCols.copyCol (colNo, row, indexColNoList [colNo]);
        m_initializedCols = indexColNoList.length - 1;

        if (rowNo >= 0)
            setRowNo (rowNo);
    }

    /**
     * Add a column (integer value) to an index key (mostly used to construct a key for a start index position)
     */
    public void addCol (int colNo, long keyValue)
    {
        m_indexCols.setNumericCol (colNo, keyValue);
        if (m_initializedCols < colNo)
            m_initializedCols = colNo;
    }

    /**
     * Add a column (string value) to an index key (mostly used to construct a key for a start index position)
     */
    public void addCol (int colNo, String keyValue)
    {
        m_indexCols.setCharCol (colNo, keyValue);
        if (m_initializedCols < colNo)
            m_initializedCols = colNo;
    }

    /**
     * Add a column (java object value) to an index key (mostly used to construct a key for a start index position)
     */
    public void addCol (int colNo, Object keyValue)
    {
        m_indexCols.setObjectCol (colNo, keyValue);
        if (m_initializedCols < colNo)
            m_initializedCols = colNo;
    }

    /**
     * Compare two index keys
     */
    public int compareTo (Object o)
    {
        IndexKey other = (IndexKey) o;
        int compareResult = compareToIndexPart (other);
        if (compareResult != 0)
            return compareResult;

        if (m_isUnique)
            return 0;

        if (m_primaryKey == null)
            return other.m_primaryKey == null ? 0 : -1;

        if (other.m_primaryKey == null)
            return 1;

        return m_primaryKey.compareTo (other.m_primaryKey);
    }

    /**
     * Compare only the index parts of two index keys and return the compare result.
     */
    public int compareToIndexPart (IndexKey other)
    {
        int colNo;
        for (colNo = 1; colNo <= m_indexCols.getMaxColNo (); colNo++)
        {
            if (colNo > m_initializedCols)
                return m_initializedCols == other.m_initializedCols ? 0 : -1;
            if (colNo > other.m_initializedCols)
                return 1;

            try
            {
                int compareResult;
                byte thisColState = m_indexCols.getColumnState (colNo);
                if (other.m_indexCols.isNull (colNo) && thisColState != 0)
                    return 2;  /* the other key has no value in this column */

                switch (thisColState)
                {
                    case 0:
                        return -2;
                    case 4:
                    {
                        long thisNumber = m_indexCols.getNumericCol (colNo);
                        long otherNumber = other.m_indexCols.getNumericCol (colNo);
                        if (thisNumber < otherNumber)
                            return convertCompareResult (-1, colNo);
                        else if (thisNumber > otherNumber)
                            return convertCompareResult (1, colNo);
                        break;
                    }
                    case 2:
                    {
                        compareResult = m_indexCols.getCharCol (colNo).compareTo (other.m_indexCols.getCharCol (colNo));
                        if (compareResult != 0)
                            return convertCompareResult (compareResult, colNo);
                        break;
                    }
                    default:
                    {
                        compareResult = ColumnType.compareObject (m_indexCols.getObjectCol (colNo), other.m_indexCols.getObjectCol (colNo));
                        if (compareResult != 0)
                            return convertCompareResult (compareResult, colNo);
                    }
                }
            }
            catch (SQLException ex)
            {
                return -3;
            }
        }
        return 0;
    }

    private int convertCompareResult (int compareResult, int colNo)
    {
        return m_isColAscList [colNo] ? compareResult : (-1) * compareResult;
    }

    /**
     * @return The number of the index which uses this index key
     */
    public int getIndexNo ()
    {
        return m_indexNo;
    }

    public boolean isEmpty ()
    {
        return m_initializedCols < 1;
    }

    /**
     * Check if this key is greater than a stop key
     *
     * @param   stopKey         Last valid key value for an iteration
     *
     * @return  true    if this key is greater than the stop key (but don't consider the primary key!)
     */
    public boolean isGreaterStopKey (DatabaseKey stopKey)
    {
        IndexKey other = (IndexKey) stopKey;
        for (int colNo = 1; colNo <= m_indexCols.getMaxColNo (); colNo++)
        {
            if (colNo > m_initializedCols || colNo > other.m_initializedCols)
                return false; /* shorter keys (prefix keys) are never greater than the stop key */

            try
            {
                int compareResult;
                byte thisColState = m_indexCols.getColumnState (colNo);
                if (thisColState == 0 || other.m_indexCols.isNull (colNo))
                    return false;   /* this key is probably shorter than the stop key */

                switch (thisColState)
                {
                    case 4:
                    {
                        long thisNumber = m_indexCols.getNumericCol (colNo);
                        long otherNumber = other.m_indexCols.getNumericCol (colNo);
                        if (thisNumber < otherNumber)
                            return ! m_isColAscList [colNo];
                        else if (thisNumber > otherNumber)
                            return m_isColAscList [colNo];
                        break;
                    }
                    case 2:
                    {
                        compareResult = m_indexCols.getCharCol (colNo).compareTo (other.m_indexCols.getCharCol (colNo));
                        if (compareResult != 0)
                            return m_isColAscList [colNo] ? compareResult > 0 : compareResult < 0;
                        break;
                    }
                    default:
                    {
                        Object thisObj = m_indexCols.getObjectCol (colNo);
                        Object otherObj = other.m_indexCols.getObjectCol (colNo);
                        if (thisObj == null || otherObj == null)
                            return false;
                        compareResult = ColumnType.compareObject (thisObj, otherObj);
                        if (compareResult != 0)
                            return m_isColAscList [colNo] ? compareResult > 0 : compareResult < 0;
                    }
                }
            }
            catch (SQLException ex)
            {
                return false;
            }
        }
        return false;   /* all compared columns are equal -> this key is not greater than the stop key */
    }

    boolean isUnique ()
    {
        return m_isUnique;
    }

    void setPrimaryKey (DatabaseKey primaryKey)
    {
        if (! m_isUnique)
            m_primaryKey = primaryKey;
    }

    void setRowNo (int rowNo)
    {
        if (! m_isUnique)
            m_primaryKey = new PrimaryNumKey (rowNo);
    }

    public String toString ()
    {
        if (m_initializedCols == 0)
            return "<empty>";
        StringBuffer str = new StringBuffer (128);
        for (int colNo = 1; colNo <= m_initializedCols; colNo++)
        {
            try
            {
                byte colState = m_indexCols.getColumnState (colNo);
                switch (colState)
                {
                    case 0:
                    {
                        str.append ("undef");
                        break;
                    }
                    case 4:
                    {
                        str.append (m_indexCols.getNumericCol (colNo));
                        break;
                    }
                    case 2:
                    {
                        str.append ("'");
                        str.append (m_indexCols.getCharCol (colNo));
                        str.append ("'");
                        break;
                    }
                    default:
                    {
                        str.append ("obj[");
                        str.append (m_indexCols.getObjectCol (colNo));
                        str.append ("]");
                    }
                }
            }
            catch (SQLException ex)
            {
                str.append ("[index column ");
                str.append (colNo);
                str.append (" not exists]");
            }
            if (colNo < m_initializedCols)
                str.append (" ");
        }
        if (m_primaryKey != null)
        {
            str.append (" primKey: ");
            str.append (m_primaryKey.toString ());
        }
        return str.toString ();
    }
}
