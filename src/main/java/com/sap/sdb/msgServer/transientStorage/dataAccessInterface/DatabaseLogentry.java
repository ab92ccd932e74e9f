package com.sap.sdb.msgServer.transientStorage.dataAccessInterface;

/**
 * The interface for a logrecord to be used for logging of data modifications on a database level.
 * <p>The following data modifications will be logged:
 * <ol>
 * <li>insertion of a new record into the database,
 * <li>deletion of a database record (or parts of it),
 * <li>modification of database record's columns.
 * </ol>
 * <p>This interface presents single log record entries for
 * updates, insertions and deletions, both to the backend and to the frontend DBMS system.
 * <p>The only information which must be stored into such a logentry object is a copy of
 * the database record which is modified. Other information can be derived from that record.
 * Method which are common to such objects are defined in this interface.
 * <p>
 * Used internally for the MS Transient Storage only. Since this interface is
 * hidden behind a public interface it can be independently specialized and thus
 * easily replaced.</p>
 * <p> To reduce logging overhead DatabaseLogentries store just a backup copy (or &quot;before image&quot;)
 * of the supplied DatabaseTableRow. This is sufficient as they are always
 * applied to a backup copy (or &quot;after image&quot;) of the currently active row.
 *
 * @see   com.sap.sdb.msgServer.transientStorage.dataAccessInterface.DatabaseTableRow
 */
public interface DatabaseLogentry {



    /**
     * Get the before image row of the logentry.
     *
     * @return     The before image row of the logentry.
     */
    public DatabaseTableRow getBeforeImageRow();
}
