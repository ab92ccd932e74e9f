package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.common.ColumnType;
import com.sap.sdb.msgServer.transientStorage.common.DatabaseRow;
import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * This class creates the multiple ResultSetImpl-objects for the different
 * DatabaseMetaData-functions
 */
public abstract class TableMetaData {

    /**
     * The name of the pseudo schema used for the meta data tables
     */
    private final static String SCHEMA_NAME = "DatabaseMetaData";

    /**
     * The table identifier strings of the different metadata tables
     */
    private final static String TABNAME_GET_CATALOGS = "getCatalogs";

    /**
     * These identifiers appear as the table name in the metadata of each generated result set.
     */
    private final static String TABNAME_GET_COLUMNS = "getColumns";

    private final static String TABNAME_GET_INDEX = "getIndexInfo";

    private final static String TABNAME_GET_KEY = "getPrimaryKeys";

    private final static String TABNAME_GET_SCHEMAS = "getSchemas";

    private final static String TABNAME_GET_TABLES = "getTables";

    /**
     * The value of the TABLE_CATALOG column.
     */
    private final static String DEFAULT_CATALOG_NAME = "";

    /**
     * The wildcard pattern for unqualified search
     */
    private final static String WILDCARD_SYMBOL = "%";

    /**
     * This function creates the ResultSet for the DatabaseMetaData-function
     * getCatalogs
     * @return A ResultSetImpl containing the catalog information
     */
    public static ResultSetImpl getCatalogsResultSet() throws SQLException {
        // MAX_NUM_COL is the highest column typed 4 (0 when there is none), and MAX_OBJ_COL is the
        // last column number. Keep both in step with the lists when adding columns.
        final int MAX_NUM_COL = 0;
        
        final int MAX_OBJ_COL = 1;
        
        String[] schemaList = {SCHEMA_NAME};
        String[] tableList = {TABNAME_GET_CATALOGS};
        // Slot 0 of the name and type lists is a placeholder, because columns are numbered from 1.
        String[] colNameList = {null, "TABLE_CAT"};
        byte[] colTypeList = {0, 2};
        ResultSetImpl result = new ResultSetImpl(MAX_NUM_COL, MAX_OBJ_COL,  schemaList, tableList, colNameList, colTypeList);
        DatabaseRow row = result.getNewResultRow();
        //Our implementation does not support catalogs except for the catalog 
        //with the name of the "empty-string"-value
        row.setCharCol(1, DEFAULT_CATALOG_NAME);
        // Exactly one row is returned, for the empty-named catalog.
        result.addRow(row);
        result.resultCreated();
        return result;
    }

    /**
     * This function creates the ResultSet for the DatabaseMetaData-function
     * getColumns
     * @param catalog
     *            The DatabaseCatalog to be used for the table search
     * @param schemaPattern
     *            The table owner, null if any table owner is allowed
     * @param tablePattern
     *            The Table identifier, null if any table identifier is allowed
     * @param columnPattern
     *            The Column identifier, null if any column identifier is
     *            allowed
     * @return The ResultSetImpl that contains the column information
     */
    public static ResultSetImpl getColumnsResultSet(DatabaseCatalog catalog, String schemaPattern, String tablePattern, String columnPattern) throws SQLException {
        final int MAX_NUM_COL = 17;
        
        final int MAX_OBJ_COL = 18;
        
        //the columns on which the result has to be ordered, see JDBC spec:  
        //- catalog (useless), 
        //- schema, 
        //- table name, 
        //- position;
        final int[] orderByColNo = {-1, 2, 3, 17};

        // Slot 0 pairs with the -1 placeholder and is not used for sorting.
        final boolean[] orderByAsc = {false, true, true, true};
        
        String[] schemaList = {SCHEMA_NAME};
        String[] tableList = {TABNAME_GET_COLUMNS};
        String[] colNameList = {
                null,
                "TABLE_CAT",
                "TABLE_SCHEM",
                "TABLE_NAME",
                "COLUMN_NAME",
                "DATA_TYPE",
                "TYPE_NAME",
                "COLUMN_SIZE",
                "BUFFER_LENGTH",
                "DECIMAL_DIGITS",
                "NUM_PREC_RADIX",
                "NULLABLE",
                "REMARKS",
                "COLUMN_DEF",
                "SQL_DATA_TYPE",
                "SQL_DATETIME_SUB",
                "CHAR_OCTET_LENGTH",
                "ORDINAL_POSITION",
                "IS_NULLABLE"};
        byte[] colTypeList = {
                0,
                2,
                2,
                2,
                2,
                4,
                2,
                4,
                2,
                4,
                4,
                4,
                2,
                2,
                4,
                4,
                4,
                4,
                2};
        // The columns typed 4 are filled with setNumericCol and those typed 2 with setCharCol; the
        // rest stay unset.
        ResultSetOrderBy result = new ResultSetOrderBy(false, MAX_NUM_COL, MAX_OBJ_COL, orderByColNo, orderByAsc, schemaList, tableList,
                colNameList, colTypeList);
        
        // Only null, "" or "%" select every column. Any other pattern must equal the column name
        // exactly, so "A%" only matches a column literally named "A%".
        boolean isAnyColumn = isWildCardPattern(columnPattern);
        LinkedList tabList = getTableList(catalog, schemaPattern, tablePattern);
        Iterator iter = tabList.iterator();
        while (iter.hasNext()) {
            Table tab = (Table) iter.next();
            // Holding the table's monitor keeps the column count and names read in one pass from
            // changing under other holders of the same lock.
            synchronized (tab) {
                final int maxCols = tab.getMaxColNo();
                for (int colNo = 1; colNo <= maxCols; colNo++) {
                    String colName = tab.getColumnName(colNo);
                    if (isAnyColumn || colName.equals(columnPattern)) {
                        DatabaseRow row = result.getNewResultRow();
                        byte colType = tab.getColumnType(colNo);
                        int precision = ColumnType.getPrecision(colType);
                        row.setCharCol(2, tab.getSchemaName());
                        row.setCharCol(3, tab.getTableIdentifier());
                        row.setCharCol(4, tab.getColumnName(colNo));
                        row.setNumericCol(5, ColumnType.getSQLType(colType));
                        row.setCharCol(6, ColumnType.getTypeName(colType));
                        row.setNumericCol(7, precision);
                        // NULLABLE is reported as 2 for every column.
                        row.setNumericCol(11, 2L);
                        //Need for the order by
                        row.setNumericCol(17, colNo);
                        //IS_NULLABLE is left empty
                        row.setCharCol(18, "");
                        //For column types 3 and 4 the decimal digits show the precision
                        if (colType == 3 || colType == 4) 
                            row.setNumericCol(9, precision);
                        // The order-by tree sorts the rows by schema, table and column position,
                        // whatever the order of the table list.
                        result.addRow(row);
                    }
                }
            }
        }
        // Must follow the last addRow: it hands the sorted rows to the superclass and fixes the
        // result size.
        result.resultCreated();
        return result;
    }

    /**
     * This function creates the ResultSet for the DatabaseMetaData-functions
     * getIndexInfo
     * @param catalog
     *            The DatabaseCatalog to be used for the table search
     * @param schema
     *            The schema of the Table for which the index info is to be
     *            fetched
     * @param tabIdentifier
     *            The table identifier of the Table for which the index info is
     *            to be fetched
     * @param unique
     *            True iff unique constraints have to be returned
     * @return The resulting resultset that contains the index information
     * @exception SQLException
     *                When the Table does not exist
     */
    public static ResultSetImpl getIndexResultSet(DatabaseCatalog catalog, String defuserName, String schema, String tabIdentifier, boolean unique)
            throws SQLException {
        final int MAX_NUM_COL = 12;
        
        final int MAX_OBJ_COL = 13;
        
        //the columns on which the result has to be ordered, see JDBC spec:
        //- The table's catalog (useless in this implementation), 
        //- non unique (unique first),
        //- index name
        //- position
        final int[] orderByColNo = {-1, 4, 6, 8};

        // The sort runs on NON_UNIQUE, INDEX_NAME and ORDINAL_POSITION, all ascending.
        final boolean[] orderByAsc = {false, true, true, true};
        
        String[] schemaList = {SCHEMA_NAME};
        String[] tableList = {TABNAME_GET_INDEX};
        String[] colNameList = {
                null,
                "TABLE_CAT",
                "TABLE_SCHEM",
                "TABLE_NAME",
                "NON_UNIQUE",
                "INDEX_QUALIFIER",
                "INDEX_NAME",
                "TYPE",
                "ORDINAL_POSITION",
                "COLUMN_NAME",
                "ASC_OR_DESC",
                "CARDINALITY",
                "PAGES",
                "FILTER_CONDITION"};
        byte[] colTypeList = {
                0,
                2,
                2,
                2,
                4,
                2,
                2,
                4,
                4,
                2,
                2,
                4,
                4,
                2};
        ResultSetOrderBy result = new ResultSetOrderBy(false, MAX_NUM_COL, MAX_OBJ_COL, orderByColNo, orderByAsc, schemaList, tableList,
                colNameList, colTypeList);
        // Throws if tabIdentifier is null or the table does not exist. An empty, null or "%"
        // schema falls back to defuserName.
        Table tab = getTable(catalog, defuserName, schema, tabIdentifier);
        synchronized (tab) {
            Enumeration iter = tab.getIndexTableIterator();
            // A table without an index enumeration yields an empty, still valid result.
            if (iter != null)
                while (iter.hasMoreElements()) {
                    IndexTable index = (IndexTable) iter.nextElement();
                    // When unique is requested, non-unique indexes are skipped entirely.
                    if (unique && !index.isUnique()) {
                        continue;
                    }
                    int isUniqueInt = index.isUnique() ? 0 : 1;
                    // The index's row count is reported as CARDINALITY in column 11.
                    int rowCount = index.getRowCount();
                    int maxIndexCols = index.getMaxIndexColumns();
                    // One row per index column; the 1-based position goes into ORDINAL_POSITION.
                    for (int indexColNo = 1; indexColNo <=maxIndexCols; indexColNo++) {
                        DatabaseRow row = result.getNewResultRow();
                        int colNo = index.getRowColumnNo(indexColNo);
                        String ascOrDesc = index.isAscending(indexColNo) ? "A" : "D";
                        row.setCharCol(2, tab.getSchemaName());
                        row.setCharCol(3, tab.getTableIdentifier());
                        row.setNumericCol(4, isUniqueInt);
                        row.setCharCol(6, index.getIndexName());
                        //We always provide "3" for the tableIndexOther field
                        row.setNumericCol(7, 3);
                        row.setNumericCol(8, indexColNo);
                        row.setCharCol(9, tab.getColumnName(colNo));
                        row.setCharCol(10, ascOrDesc);
                        row.setNumericCol(11, rowCount);
                        result.addRow(row);
                    }
                }
        }
        // a row for the sequential index is prepared but not added to the result
        DatabaseRow row = result.getNewResultRow();
        row.setNumericCol(7, 3);
        result.resultCreated();
        return result;
    }

    /**
     * This function creates the ResultSet for the DatabaseMetaData-functions
     * getPrimaryKeys
     * @param catalog
     *            The DatabaseCatalog to be used for the table search
     * @param schema
     *            The owner of the table
     * @param tabIdentifier
     *            The table identifier of the table for which the primary keys
     *            should be returned
     * @exception SQLException
     *                when a table with this identifier does not exist
     * @return The resultset consisting of the primary key information
     */
    public static ResultSetImpl getPrimaryKeysResultSet(DatabaseCatalog catalog, String defuserName, String schema, String tabIdentifier)
            throws SQLException {
        final int MAX_NUM_COL = 5;
        
        final int MAX_OBJ_COL = 6;
        
        //the result is ordered by the column name
        final int[] orderByColNo = {-1, 4};

        // Slot 0 is a placeholder; only COLUMN_NAME is sorted on.
        final boolean[] orderByAsc = {false, true};
        
        String[] schemaList = {SCHEMA_NAME};
        String[] tableList = {TABNAME_GET_KEY};
        String[] colNameList = {null, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME"};
        byte[] colTypeList = {0, 2, 2, 2, 2, 4, 2};
        ResultSetOrderBy result = new ResultSetOrderBy(false, MAX_NUM_COL, MAX_OBJ_COL, orderByColNo, orderByAsc, schemaList, tableList,
                colNameList, colTypeList);
        Table tab = getTable(catalog, defuserName, schema, tabIdentifier);
        synchronized (tab) {
            int[] keyColNoList = tab.getKeyColumnList();
            // The key list is 1-based with slot 0 unused, so length 1 means the table defines no
            // key columns.
            if (keyColNoList.length == 1) {
                //No key columns defined: report the system key
                DatabaseRow row = result.getNewResultRow();
                row.setCharCol(2, tab.getSchemaName());
                row.setCharCol(3, tab.getTableIdentifier());
                row.setCharCol(4, "SYSTEMKEY");
                // The system key is reported as a single key part with KEY_SEQ 1.
                row.setNumericCol(5, 1);
                result.addRow(row);
            } else {
                // KEY_SEQ is the position in the key list, while the rows are ordered by column
                // name. For keys (B, A), row A has KEY_SEQ 2 but comes first.
                for (int keyColNo = 1; keyColNo < keyColNoList.length; keyColNo++) {
                    DatabaseRow row = result.getNewResultRow();
                    row.setCharCol(2, tab.getSchemaName());
                    row.setCharCol(3, tab.getTableIdentifier());
                    row.setCharCol(4, tab.getColumnName(keyColNoList[keyColNo]));
                    row.setNumericCol(5, keyColNo);
                    result.addRow(row);
                }
            }
        }
        result.resultCreated();
        return result;
    }

    /**
     * This function creates the ResultSet for the DatabaseMetaData-function
     * getSchemas
     * @param catalog
     *            The DatabaseCatalog to be searched for the users
     * @return The resultset consisting of the schema information
     */
    public static ResultSetImpl getSchemasResultSet(DatabaseCatalog catalog) throws SQLException {
        final int MAX_NUM_COL = 0;
        
        final int MAX_OBJ_COL = 1;
        
        String[] schemaList = {SCHEMA_NAME};
        String[] tableList = {TABNAME_GET_SCHEMAS};
        String[] colNameList = {null, "TABLE_SCHEM"};
        byte[] colTypeList = {0, 2};
        // A plain ResultSetImpl keeps insertion order, so sorting happens before the rows are
        // added.
        ResultSetImpl result = new ResultSetImpl(MAX_NUM_COL, MAX_OBJ_COL,  schemaList, tableList, colNameList, colTypeList);
        String[] schemas = catalog.getUserOrSchemaList();
        // A null schema list gives an empty result.
        if (schemas != null) {
            // The TreeMap sorts the names and drops duplicates. A null entry makes put throw
            // NullPointerException under natural ordering.
            TreeMap schemaTree = new TreeMap();
            for (int i =0; i<schemas.length; i++)
                schemaTree.put(schemas[i], null);
            Iterator iter = schemaTree.keySet().iterator();
            while (iter.hasNext()) {
                DatabaseRow row = result.getNewResultRow();
                row.setCharCol(1, (String)iter.next());
                result.addRow(row);
            }
        }
        result.resultCreated();
        return result;
    }

    /**
     * Get a table from the catalog
     * @param catalog
     *            The DatabaseCatalog to be used for the table search
     * @param defuserName
     *            The schema used if no schema is specified
     * @param schema
     *            The owner of the Table searched or a wildcard pattern
     * @param tabIdentifier
     *            The table identifier of the Table searched
     * @return The table fulfilling the search condition
     * @exception SQLException
     *                When the Table does not exist
     */
    private static Table getTable(DatabaseCatalog catalog, String defuserName, String schema, String tabIdentifier) throws SQLException {
        // A missing identifier reports -4004, the same code as an unknown table.
        if (tabIdentifier == null)
            throw ErrorMsg.newSQLException("Table identifier not specified", ErrorMsg.RC_UNKNOWN_TABLE_NAME);
        //If the schema is not specified, then use the current user as schema
        TableName tabName = isWildCardPattern(schema)?new TableName(defuserName, tabIdentifier):new TableName(schema, tabIdentifier);
        // A schema given as a wildcard is replaced by defuserName, so this lookup is always for
        // one exact name.
        Table tab = catalog.getTable(tabName);
        if (tab == null)
            throw tabName.getNotFoundException();
        return tab;
    }

    /**
     * Returns a list of all Tables that fulfill the schemaPattern and
     * tabIdentifierForm. If schema or tables are specified directly by name, and
     * both do exist, they will be returned
     * @param catalog
     *            The DatabaseCatalog to be used for the table search
     * @param schemaPattern
     *            The pattern of table owners
     * @param tabIdentifierPattern
     *            The pattern of table identifier
     * @return a list of all Tables that fulfill the schemaPattern and
     *         tabIdentifierForm
     */
    private static LinkedList getTableList(DatabaseCatalog catalog, String schemaPattern, String tabIdentifierPattern) {
        LinkedList qualifiedTabList = new LinkedList();
        boolean isAnySchema = isWildCardPattern(schemaPattern);
        boolean isAnyTable = isWildCardPattern(tabIdentifierPattern);
        // If either part is a wildcard, all tables are scanned and the other part must match
        // exactly. Only when both are given is a direct lookup done.
        if (isAnySchema || isAnyTable) {
            Table [] tabList = catalog.getTableList();
            // A catalog without a table list yields an empty list rather than an exception.
            if (tabList == null)
                return qualifiedTabList;
            for (int i =0; i<tabList.length; i++)
                if ((isAnySchema || tabList[i].getSchemaName().equals(schemaPattern)) && (isAnyTable || tabList[i].getTableIdentifier().equals(tabIdentifierPattern)))
                    qualifiedTabList.add(tabList[i]);
        }
        else {
            TableName tabName = new TableName(schemaPattern, tabIdentifierPattern) ;
            Table tab = catalog.getTable(tabName);
            // Unlike getTable, a missing table gives an empty list, not an error.
            if (tab != null)
                qualifiedTabList.add(tab);
        }
        return qualifiedTabList;
    }

    /**
     * This function creates the ResultSet for the DatabaseMetaData-function
     * getTables
     * @param catalog
     *            The DatabaseCatalog to be used for the table search
     * @param schemaPattern
     *            The table owner, null if any table owner is allowed
     * @param tablePattern
     *            The Table identifier, null if any table identifier is allowed
     * @return The resultset consisting of the table information
     */
    public static ResultSetImpl getTablesResultSet(DatabaseCatalog catalog, String schemaPattern, String tablePattern) throws SQLException {
        final int MAX_NUM_COL = 0;
        
        final int MAX_OBJ_COL = 5;
        
        //the columns on which the result has to be ordered, see JDBC spec: 
        //- catalog (useless), 
        //- schema,
        //- table name
        final int[] orderByColNo = {-1, 2, 3};

        final boolean[] orderByAsc = {false, true, true};
        
        String[] schemaList = {SCHEMA_NAME};
        String[] tableList = {TABNAME_GET_TABLES};
        String[] colNameList = {null, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS"};
        byte[] colTypeList = {0, 2, 2, 2, 2, 2};
        ResultSetOrderBy result = new ResultSetOrderBy(false, MAX_NUM_COL, MAX_OBJ_COL, orderByColNo, orderByAsc, schemaList, tableList,
                colNameList, colTypeList);
        LinkedList tabList = getTableList(catalog, schemaPattern, tablePattern);
        Iterator iter =  tabList.iterator();
        while (iter.hasNext()) {
            Table tab = (Table) iter.next();
            // The row is allocated outside the lock; only the reads from the table happen while
            // holding it.
            DatabaseRow row = result.getNewResultRow();
            synchronized (tab) {
                row.setCharCol(2, tab.getSchemaName());
                row.setCharCol(3, tab.getTableIdentifier());
                // every table is reported with the type TABLE
                row.setCharCol(4, "TABLE");
                row.setCharCol(5, tab.getRemarks());
            }
            // Adding happens after the lock is released, since the row already holds copies of the
            // values read.
            result.addRow(row);
        }
        result.resultCreated();
        return result;
    }

    /**
     * Checks whether the pattern specified by the metadata functions is a
     * wildcard pattern
     * @param pattern
     *            The pattern to be checked
     * @return true, If the pattern is a wildcard pattern, else false
     */
    private static boolean isWildCardPattern(String pattern) {
        // Only null, the empty string or a lone "%" count as wildcards. "%" inside a longer
        // pattern and "_" are not expanded.
        return (pattern==null) || pattern.equals("") || pattern.equals(WILDCARD_SYMBOL);
    }
}
