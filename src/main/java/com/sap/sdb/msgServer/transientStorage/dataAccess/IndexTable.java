package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.common.DatabaseInputStream;
import com.sap.sdb.msgServer.transientStorage.common.DatabaseOutputStream;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.ConnectionHandle;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseKey;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseTable;
import com.sap.sdb.msgServer.transientStorage.util.Console;
import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * An IndexTable contains the complete contents of an index, sorted by index key.
 */
public class IndexTable
{
    private boolean m_isUnique;         /* Flag that indicates a unique index */
    private int m_indexNo;              /* Number of the index */
    private int [] m_indexColNoList;    /* Number list of index columns and their order (first entry is not used) */
    private boolean [] m_isColAscList;  /* Ascending index column flags (needed at runtime only) */
    private String m_indexName;         /* Name of index */
    private TreeMap m_indexTree;        /* Sorted map containing a map entry for each entry of the index table */

    IndexTable ()
    {
        m_isUnique = false;
        m_indexNo = -1;
        m_indexColNoList = null;
        m_isColAscList = null;
        m_indexName = null;
        m_indexTree = new TreeMap ();
    }

    IndexTable (DatabaseTable tab, String indexName, int indexNo, boolean isUnique, LinkedList indexColumnNames, LinkedList isColAscList) throws SQLException
    {
        m_isUnique = isUnique;
        m_indexName = indexName;
        m_indexNo = indexNo;
        m_indexTree = new TreeMap ();

        int maxIndexCols = indexColumnNames.size ();
        m_indexColNoList = new int [1 + maxIndexCols];
        m_isColAscList = new boolean [1 + maxIndexCols];
        m_indexColNoList [0] = -1; /* not used */
        m_isColAscList [0] = false;

        Iterator colIter = indexColumnNames.iterator ();
        Iterator ascIter = isColAscList.iterator ();
        int indexCol = 0;
        while (colIter.hasNext ())
        {
            indexCol++;
            m_indexColNoList [indexCol] = tab.getColumnNo ((String) colIter.next ());
            m_isColAscList [indexCol] = ((Boolean) ascIter.next ()).booleanValue ();
        }
    }

    IndexKey checkUniqueGetKey (TableRow row) throws SQLException
    {
        IndexKey indexKey = new IndexKey (m_isUnique, m_indexNo, row, m_indexColNoList, m_isColAscList);
        if (! m_isUnique)
            return indexKey;
        if (m_indexTree.containsKey (indexKey))
            throw newDuplIndexException (indexKey);
        return indexKey;
    }

    IndexKey checkUniqueGetKey (ConnectionHandle connection, TableRow row) throws SQLException
    {
        IndexKey indexKey = new IndexKey (m_isUnique, m_indexNo, row, m_indexColNoList, m_isColAscList);
        if (! m_isUnique)
            return indexKey;

            /* Return duplicated index exception only if the previous index entry for the same key is not deleted or has a lock collision */
        TableRow existingRow = findIndexRow (indexKey);
        if (existingRow != null && (! existingRow.isDeleted () || existingRow.isLockCollision (connection)))
            throw newDuplIndexException (indexKey);
        return indexKey;
    }

    TableRow findIndexRow (DatabaseKey indexKey)
    {
        return (TableRow) m_indexTree.get (indexKey);
    }

    /**
     * Return the index position of a table column (return -1 for invalid column number)
     */
    public int getIndexColumnNo (int rowColNo)
    {
        for (int indexCol = 1; indexCol < m_indexColNoList.length; indexCol++)
            if (m_indexColNoList [indexCol] == rowColNo)
                return indexCol;
        return -1;
    }

    /**
     * Return an Iterator for all contents of the index.
     */
    public Iterator getIndexIterator ()
    {
        return m_indexTree.values ().iterator ();
    }

    /**
     * Return an Iterator containing all index rows which are greater or equal than a specific start key.
     */
    public Iterator getIndexIteratorGreaterEqual (DatabaseKey startKey)
    {
        if (startKey == null ||((IndexKey) startKey).isEmpty ())
            return getIndexIterator ();
        SortedMap treeTail = m_indexTree.tailMap (startKey);
        return treeTail.values ().iterator ();
    }

    String getIndexName ()
    {
        return m_indexName;
    }

    int getIndexNumber ()
    {
        return m_indexNo;
    }

    public int getMaxIndexColumns ()
    {
        return m_indexColNoList.length - 1;
    }

    public DatabaseKey getNewIndexKey ()
    {
        return new IndexKey (m_isUnique, m_indexNo, m_indexColNoList, m_isColAscList);
    }

    public int getRowColumnNo (int indexColNo)
    {
        return (indexColNo > 0 && indexColNo < m_indexColNoList.length) ? m_indexColNoList [indexColNo] : -1;
    }

    public int getRowCount ()
    {
        return m_indexTree.size ();
    }

    void insertIndexRow (TableRow row)
    {
        IndexKey indexKey = (IndexKey) row.getKey (m_indexNo);
        if (indexKey == null)
        {
            indexKey = new IndexKey (m_isUnique, m_indexNo, row, m_indexColNoList, m_isColAscList);
            row.setIndexKey (m_indexNo, indexKey);
        }
        m_indexTree.put (indexKey, row);
    }

    public boolean isAscending (int indexColNo)
    {
        return (indexColNo > 0 && indexColNo < m_indexColNoList.length) ? m_isColAscList [indexColNo] : true;
    }

    public boolean isUnique ()
    {
        return m_isUnique;
    }


    private SQLException newDuplIndexException (DatabaseKey indexKey)
    {
        return ErrorMsg.newSQLException ("Duplicate unique index " + m_indexName.toString () + " (" + indexKey.toString () + ")", ErrorMsg.RC_DUPLICATE_SECONDARY_KEY);
    }

    public synchronized void printContents ()
    {
        Console.println ();
        Console.println ("===== index " + m_indexName + " (entries: " + m_indexTree.size () + ") =====");
        int rowCount = 0;
        Iterator iter = m_indexTree.entrySet ().iterator ();
        while (iter.hasNext ())
        {
            rowCount++;
            Map.Entry currEntry = (Map.Entry) iter.next ();
            AnyKey key = (AnyKey) currEntry.getKey ();
            TableRow row = (TableRow) currEntry.getValue ();
            row.printContents (rowCount);
            Console.println ("      KEY: " + key.toString ());
        }
        Console.println ();
        Console.println ("==== end of " + m_indexName + " =====");
        Console.println ();
    }

    /**
     * Read index metadata from stream.
     */
    void readMetaDataFromStream (DatabaseInputStream inStream) throws IOException
    {
        m_isUnique = inStream.readBoolean ();
        m_indexNo  = inStream.readInt ();
        m_indexColNoList = inStream.readIntArray ();
        m_isColAscList = inStream.readBooleanArray ();
        m_indexName = inStream.readString ();
    }

    void removeAllIndexRows ()
    {
        m_indexTree.clear ();
    }

    void removeIndexRow (DatabaseKey indexKey)
    {
        m_indexTree.remove (indexKey);
    }

    void replaceIndexRow (TableRow row)
    {
        m_indexTree.put (row.getKey (m_indexNo), row);
    }

    void updateRowEntry (TableRow row) throws SQLException
    {
        DatabaseKey oldIndexKey = row.getKey (m_indexNo);
        IndexKey newIndexKey = new IndexKey (m_isUnique, m_indexNo, row, m_indexColNoList, m_isColAscList);
        if (oldIndexKey.compareTo (newIndexKey) == 0)
            return; /* nothing changed for the index */

        m_indexTree.remove (oldIndexKey);

            /* finally we will insert the new key; before we must check for a duplicate for unique indexes */
        if (m_isUnique && m_indexTree.containsKey (newIndexKey))
            throw newDuplIndexException (newIndexKey);

        row.setIndexKey (m_indexNo, newIndexKey);
        m_indexTree.put (newIndexKey, row);
    }

    /**
     * Write index metadata to an output stream.
     */
    void writeMetaDataToStream (DatabaseOutputStream outStream) throws IOException
    {
        outStream.writeBoolean (m_isUnique);
        outStream.writeInt (m_indexNo);
        outStream.writeIntArray (m_indexColNoList);
        outStream.writeBooleanArray (m_isColAscList);
        outStream.writeString (m_indexName);
    }
}
