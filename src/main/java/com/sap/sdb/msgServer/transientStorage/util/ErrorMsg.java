/*
 * Collects numeric return codes and builds SQLExceptions that carry one of them as the vendor
 * error code, with no SQL state. The exception form and the not-supported form both delegate to
 * the message form.
 */
package com.sap.sdb.msgServer.transientStorage.util;

import java.sql.SQLException;

public abstract class ErrorMsg
{
    public static final int RC_CONNECTION_ERROR = -8000;
    public static final int RC_CONVERSION_ERROR = -3999;
    public static final int RC_DUPLICATE_KEY = 200;
    public static final int RC_DUPLICATE_SECONDARY_KEY = 250;
    public static final int RC_DUPLICATE_INDEX_NAME = -6008;
    public static final int RC_DUPLICATE_TABLE_NAME = -6000;
    public static final int RC_DUPLICATE_USER_SCHEMA_NAME = -6006;
    public static final int RC_INVALID_PRIMARY_KEY = -7009;
    public static final int RC_INVALID_STATEMENT = -3008;
    public static final int RC_HOST_FILE_IO_ERROR = -903;
    public static final int RC_KEY_UPDATE_NOT_ALLOWED = -7042;
    public static final int RC_LOCK_COLLISION = 400;
    public static final int RC_LOCK_REQUEST_TIMEOUT = 500;
    public static final int RC_MISSING_PRIVILEGE = -5001;
    public static final int RC_UNKNOWN_OBJECT = -4001;
    public static final int RC_UNKNOWN_COLUMN_NAME = -4005;
    public static final int RC_UNKNOWN_TABLE_NAME = -4004;
    public static final int RC_UNKNOWN_USER_CONNECTION = -4008;
    public static final int RC_UNKNOWN_USER_SCHEMA_NAME = -4003;
    public static final int RC_NOT_SUPPORTED = -9000;
    public static final int RC_SYSTEM_ERROR = -9999;

    /**
     * The code becomes the SQLException's vendor code, so callers read it back with getErrorCode;
     * the SQL state is left null.
     */
    public static SQLException newSQLException(String errorMsg,
                                                      int      retcode)
    {
        return new SQLException(errorMsg,
                                null,
                                retcode);
    }

    /**
     * Uses the exception's toString, which holds its class name and message, as the text.
     */
    public static SQLException newSQLException(Exception ex,
                                               int       retcode)
    {
        return newSQLException(ex.toString(),
                               retcode);
    }

    public static SQLException notSupported(String msg)
    {
        // Example: notSupported("savepoints") yields the message "savepoints not supported" with
        // code -9000.
        SQLException e =
                newSQLException(new StringBuffer()
                                .append(msg)
                                .append(" not supported")
                                .toString(),
                                RC_NOT_SUPPORTED);
        return e;
    }
}
