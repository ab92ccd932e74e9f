package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.common.DatabaseRow;
import com.sap.sdb.msgServer.transientStorage.common.Row;
import com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseTable;

import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Implementation of ResultSet that is used for ordering the results of a query.
 * A Tree is used to get the ordered result faster. The Use of such a Tree is
 * of course limited to the amount of RAM available.
 */
public class ResultSetOrderBy extends ResultSetImpl {

    /**
     * In order to make rows unique, they are numbered
     */
    private int m_insertCount = 0;

    /**
     * Specifies whether distinct was used
     */
    private boolean m_isSelectDistinct = false;

    /**
     * Used to determine how the results are ordered
     */
    private int[] m_orderByColNo;

    /**
     * Used to determine for which columns the sorting is in ascending order
     */
    private boolean[] m_orderByAsc;

    /**
     * The Tree containing the rows of this ResultSetOrderBy
     */
    private TreeMap m_resultTree;

    /**
     * The method implemented in ResultSetImpl is not applicable for
     * ResultSetOrderBy because of the tree structure.
     * @see
     * com.sap.sdb.msgServer.transientStorage.dataAccess.ResultSetImpl#last()
     */
    public boolean last() {
        // Returns false both before the first addRow and after clearReferences, since the tree is
        // only created by addRow.
        if (m_resultTree == null || m_resultTree.size() <= 0)
            return false;
        // The last key in the tree's ordering is the last row in the requested order, including
        // for descending sort fields.
        Row lastRow = (Row)m_resultTree.get(m_resultTree.lastKey());
        // Only positions the cursor on this row; the iterator is not touched.
        super.setLastRow(lastRow);
        return true;
    }

    /**
     * Create a new result set from the metadata
     * @param isSelectDistinct
     *            Whether distinct was used
     * @param maxNumericColNo
     *            The highest numeric column number in the result set
     * @param maxObjectColNo
     *            The highest object column number in the result set
     * @param orderByColNo
     *            The column-numbers of the orderBy-fields, in the right order
     *            each
     * @param orderByAsc
     *            The sorting fields of the orderBy-fields, in the right order
     *            each
     */
    public ResultSetOrderBy(boolean isSelectDistinct, int maxNumericColNo, int maxObjectColNo, int[] orderByColNo, boolean[] orderByAsc, String[] schemaList,
            String[] tableIdList, String[] columnNameList, byte[] columnTypeList) {
        // Order-by arrays are 1-based in every path: slot 0 is unused, which is why callers put a
        // placeholder such as -1 there.
        super(maxNumericColNo, maxObjectColNo, schemaList, tableIdList, columnNameList, columnTypeList);
        if (!isSelectDistinct) {
            // The caller's arrays are stored as passed, so changing them later changes the sort of
            // rows added afterwards.
            m_orderByColNo = orderByColNo;
            m_orderByAsc = orderByAsc;
        } else
            initDistinctWithOrderBy(columnNameList.length - 1, orderByColNo, orderByAsc);
    }

    /**
     * A ResultSetOrderBy can be constructed from a DatabaseTable
     * @param tab
     *            The table from which the metadata for the resultset is taken
     */
    public ResultSetOrderBy(DatabaseTable tab, boolean isSelectDistinct, int[] orderByColNo, boolean[] orderByAsc) {
        super(tab);
        // Without distinct, only the given order-by columns make up the key.
        if (!isSelectDistinct) {
            m_orderByColNo = orderByColNo;
            m_orderByAsc = orderByAsc;
        } else
            initDistinctWithOrderBy(tab.getMaxColNo(), orderByColNo, orderByAsc);
    }

    /**
     * Doing a distinct in a result set without any order by fields is equal to
     * doing an order by on all rows. The order shall be ascending
     * @param tab
     *            Table from which the new table is created
     */
    public ResultSetOrderBy(DatabaseTable tab) {
        super(tab);
        // getMaxColNo is the highest 1-based column number, so it is passed as is.
        initDistinctWithoutOrderBy(tab.getMaxColNo());
    }

    /**
     * Create a new result set from the metadata
     * @param maxNumericColNo
     *            The highest numeric column number in the result set
     * @param maxObjectColNo
     *            The highest object column number in the result set
     */
    public ResultSetOrderBy(int maxNumericColNo, int maxObjectColNo, String[] schemaList, String[] tableIdList, String[] columnNameList,
            byte[] columnTypeList) {
        super(maxNumericColNo, maxObjectColNo, schemaList, tableIdList, columnNameList, columnTypeList);
        // columnNameList carries an unused slot 0, so the last column number is length - 1.
        initDistinctWithoutOrderBy(columnNameList.length - 1);
    }

    /**
     * Adds a new row to the result set
     * @param resultRow
     *            The value of the fields of the row
     * @return The new size of the result. The answer is not the new index of the row as the ordering depends on the values of the fields,
     *         not on the number of the row.
     */
    public int addRow(DatabaseRow resultRow) {
        if (m_resultTree == null)
            m_resultTree = new TreeMap();
        // The counter is increased in distinct mode too, but only non-distinct keys use it.
        m_insertCount++;
        // In distinct mode every key carries -1, so rows equal in all columns give equal keys and
        // TreeMap.put keeps one entry. Without distinct, the running insert number separates
        // otherwise equal rows.
        int uniqueRowNo = m_isSelectDistinct ? -1: m_insertCount;
        IndexKey key = new IndexKey(resultRow, m_orderByColNo, m_orderByAsc, uniqueRowNo);
        //add key with a reference to the row into the TreeMap
        m_resultTree.put(key, resultRow);
        // With distinct, adding a duplicate row leaves the returned size unchanged.
        return m_resultTree.size();
    }

    /**
     * Clear references to other objects so that they can be freed by the Java
     * garbage collector
     */
    public void clearReferences() {
        super.clearReferences();
        // A later addRow would start a new, empty tree.
        m_resultTree = null;
    }

    /**
     * Initializes m_orderByColNo and m_orderByAsc
     * In order to select distinct values, we simply do an order by over all columns, ascending
     * To have the order on the same columns as they appear in the result, we add the first order by column numbers to the m_orderByColNo field
     * This puts the fields of the columns on which it is sorted at the beginning of each row thus improving insert-times as the sorting is almost finished after looking at
     * these columns
     * @param maxColumns
     *            The maximum column number
     * @param orderByClauseColNo
     *            The column numbers specified in the order by clause
     * @param orderByClauseAsc
     *            The sorting specified in the order by clause
     */
    private void initDistinctWithOrderBy(int maxColumns, int [] orderByClauseColNo, boolean [] orderByClauseAsc) {
        m_isSelectDistinct = true;
        // Sized maxColumns + 1 so that every column 1..maxColumns has a slot; slot 0 stays 0 and
        // unused.
        m_orderByColNo = new int[maxColumns+1];
        m_orderByAsc = new boolean[maxColumns+1];
        boolean [] used = new boolean[maxColumns+1];
        Arrays.fill(used, false);
        // Copies from index 1 on. The clause may hold at most maxColumns entries after slot 0, and
        // each column number must lie in 1..maxColumns, or the array access throws.
        for (int i = 1; i < orderByClauseColNo.length; i++) {
            m_orderByColNo[i] = orderByClauseColNo[i];
            m_orderByAsc[i] = orderByClauseAsc[i];
            used[orderByClauseColNo[i]] = true;
        }
        // The remaining columns fill the slots after the clause in ascending column order. With
        // maxColumns 4 and a clause {-1, 3}, m_orderByColNo becomes {0, 3, 1, 2, 4}.
        int index = orderByClauseColNo.length;
        for (int colNo = 1; colNo <= maxColumns; colNo++)
            if (index < m_orderByColNo.length)
                if (!used[colNo]) {
                    // Writes the single slot at index, the same as a plain assignment.
                    Arrays.fill(m_orderByColNo, index, index+1, colNo);
                    m_orderByAsc[index++] = true;
                }
    }

    /**
     * Initializes m_orderByColNo and m_orderByAsc
     * To select distinct values, one does simply an order by over all columns, ascending
     * @param maxColumns
     *            The maximum column number
     */
    private void initDistinctWithoutOrderBy(int maxColumns) {
        m_isSelectDistinct = true;
        m_orderByColNo = new int[maxColumns+1];
        m_orderByAsc = new boolean[maxColumns+1];
        // With maxColumns 3 the result is {0, 1, 2, 3}, all ascending.
        for (int colNo = 1; colNo <= maxColumns; colNo++)
            m_orderByColNo[colNo] = colNo;
        Arrays.fill(m_orderByAsc, true);
    }

    /**
     * Called if all rows of the result set are inserted. Fill the list for row
     * numbers with the right numbers
     */
    public void resultCreated() {
        // An empty result returns without handing an iterator to the superclass.
        if (m_resultTree == null || m_resultTree.size() <= 0)
            return;
        // values() yields the rows in key order. The iterator is a live view, so adding rows
        // afterwards makes it throw ConcurrentModificationException.
        Iterator iter = m_resultTree.values().iterator();
        setIteratorAndResultSize(iter, m_resultTree.size());
    }
}
