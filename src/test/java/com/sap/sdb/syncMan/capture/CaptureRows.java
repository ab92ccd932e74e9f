package com.sap.sdb.syncMan.capture;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Test access to captured rows: the current row of a result as capture reads it.
 */
public class CaptureRows {

    public static CaptureResultRow of(ResultSet result) throws SQLException {
        return new CaptureResultRow(result, result.getMetaData());
    }
}
