/*
 * Gives a millisecond timestamp, read from the database clock when the persistent side is of type
 * DATABASE_MAXDB and from the local clock otherwise.
 */
package com.sap.sdb.msgServer.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.GregorianCalendar;

public class DataBaseTime
{
    private DataBaseTime() {}
    
    public static long getTimeStamp( UserConnection dbConnection) throws SQLException{
        
        long databaseTimeStamp = 0;
        ResultSet result;
        // 2 = persistent delivery
        if (DBConnectionPool.connectedToSAPDB(2) ){
           
            DeliveryPreparedStmt stmt = dbConnection
            .getPersistentPreparedStmt(72);

            
            result = stmt.executeQuery();
            if( result.next() ) {
                // columns: year, month, day, hour, minute, second, milliseconds
                databaseTimeStamp = (new GregorianCalendar(result.getInt(1), result.getInt(2)-1, result.getInt(3),
                            result.getInt(4), result.getInt(5), result.getInt(6))).getTime().getTime() + result.getInt(7);
                    }
            else{
                throw new SQLException("Error with time function! No result!");
                }
                result.close();
            }
        else{
           databaseTimeStamp =(new Date()).getTime();
           
            }
        return( databaseTimeStamp );
    }
}
