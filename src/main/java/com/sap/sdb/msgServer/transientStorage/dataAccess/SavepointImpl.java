package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * This class represents the Savepoint Implementation which is written to the
 * transaction log before a client requests a savepoint
 */
public class SavepointImpl extends Logentry implements Savepoint {

    /**
     * The savepoint’s id
     */
    private int m_id;

    /**
     * The name of the savepoint
     */
    private String m_name;

    /**
     * Constructor sets member m_id and m_name
     * @param id
     *            The savepoint’s id
     * @param name
     *            The name of the savepoint
     */
    SavepointImpl(int id, String name) {
        // name may be null; that marks an unnamed savepoint.
        m_id = id;
        m_name = name;
    }

    /**
     * Retrieves the generated ID for the savepoint that this Savepoint object
     * represents.
     * @return The ID of this Savepoint object
     */
    public int getSavepointId() throws SQLException {
        // The id is returned for named and unnamed savepoints alike.
        return m_id;
    }

    /**
     * Retrieves the name of the savepoint that this Savepoint object represents
     * 
     * @return The name of this Savepoint object
     * @throws java.sql.SQLException
     *             If this is an un-named savepoint
     */
    public String getSavepointName() throws SQLException {
        // Per the Savepoint contract, an unnamed savepoint has no name to return, so this fails
        // with error code -3999.
        if (m_name == null) {
            throw ErrorMsg.newSQLException("Unnamed savepoint", -3999);
        }
        return m_name;

    }

}
