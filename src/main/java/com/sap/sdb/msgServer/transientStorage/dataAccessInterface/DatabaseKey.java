package com.sap.sdb.msgServer.transientStorage.dataAccessInterface;

/**
 * The interface for primary and index keys of the TransientStorage.
 * <p>
 * Used internally for the MS Transient Storage only. Since this interface is
 * hidden behind a public interface it can be independently specialized and thus
 * easily replaced.</p>
 * <p>
 * DatabaseKeys must be assigned to each DatabaseTableRow and DatabaseTable. An IndexKey
 * is created for each DatabaseTableRow in a Index and is discarded as soon as that
 * DatabaseTableRow is removed from the Index.</p>
 * <p>
 * In order to find, remove or update a DatabaseTableRow in a DatabaseTable or Index a
 * DatabaseKey for that particular DatabaseTableRow must be created and the corresponding
 * method may be called.</p>
 * <p>
 * Any DatabaseKey corresponds to exactly one DatabaseTableRow either via the
 * DatabaseTable <code>findRow(DatabaseKey key)</code> method or via the Index method
 * <code>findRow(DatabaseKey key)</code>.</p>
 * <p>
 * A DatabaseKey is built based on the DatabaseTable this key refers to, i.e., the
 * number of keys and the types of those keys (for the latter only Object, Character
 * and Numeric are possible), as none of those can change as long as a DatabaseTable
 * is used in the database.</p>
 *
 * @see com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseTable
 * @see com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseTableRow
 */
public interface DatabaseKey extends Comparable {



    /**
     * Add a completely or partially packed long value to the key.
     * <p>Keys use arrays for all storage and the values must be packed according
     * to definition of the respective database, as the DatabaseKey does not know
     * the details. Similarly, the <code>Comparable</code> interface methods compare
     * two DatabaseKeys using the fact that they are compared cell by cell which
     * means that all elements stored in them must be comparable with their respective
     * counterparts. The same is true for the <code>readFromStream</code> and
     * <code>writeToStream</code> methods.</p>
     *
     * <p>This method supplies the most efficient way to add a 64 bit value to the key</p>
     *
     * @param keyColNo  The key column to be added.
     * @param value     Value to be added.
     */
    void addCol(int keyColNo, long value);



    /**
     * Add a String value to the key.
     *
     * @param keyColNo  The key column to be added.
     * @param value     Value to be added.
     */
    void addCol(int keyColNo, String value);



    /**
     * Add an Object value to the key.
     *
     * @param keyColNo  The key column to be added.
     * @param value     Value to be added.
     * @see   com.sap.sdb.msgServer.transientStorage.common.Row
     */
    void addCol(int keyColNo, Object value);



    /**
     * Get index number (0 for primary, &gt; 0 for others).
     *
     * @return index number (0 for primary, &gt; 0 for others).
     */
    int getIndexNo();



    /**
     * Check if the key is greater than the <code>stopKey</code> pattern.
     *
     * @param stopKey  The pattern.
     * @return         <code>true</code> if key is greater than <code>stopKey</code>, <code>false</code> if not.
     */
    boolean isGreaterStopKey(DatabaseKey stopKey);



    /**
     * Construct a printable representation of the DatabaseKey
     *
     * @return A String &quot;(a,b,c)&quot; for a DatabaseKey with three columns with values a,b and c.
     */
    public String toString();
}
