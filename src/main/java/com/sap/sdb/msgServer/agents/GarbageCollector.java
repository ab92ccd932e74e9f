package com.sap.sdb.msgServer.agents;

import com.sap.sdb.msgServer.database.DBConnectionPool;
import com.sap.sdb.msgServer.database.MessageTable;
import com.sap.sdb.msgServer.database.SendOrderTable;
import com.sap.sdb.msgServer.database.UserConnection;
import com.sap.sdb.msgServer.service.JmsService;
import com.sap.sdb.msgServer.service.ServiceException;

import java.sql.SQLException;

/**
 * A thread that, on each pass, purges expired and orphaned send orders and then orphaned messages,
 * and then sleeps.
 */
public class GarbageCollector extends JmsThread {

  // **************
  // private Data 
  // **************
  
  /**
   * the PAUSE in the run Method 
   */
  long myGarbageCollectingTime; 

  
  // **************
  //  constructor and destructor 
  // **************
  
  public GarbageCollector(JmsService service, long garbageCollectingTime) 
     throws ServiceException {
    
    super(service, "GarbageCollector");
    
    myGarbageCollectingTime = garbageCollectingTime;  
  }


  /**
   * Deletes all expired send orders from the database. 
   * @param dbConnection a database connection
   * @exception ServiceException if retrieving the messages fails
   */
  public void cleanUp (UserConnection dbConnection) 
       throws ServiceException {

    // clean up for both delivery modes
    cleanUp(dbConnection, 2);      
    // The mode-2 pass runs before mode 1. Each pass is skipped when no connection exists for that
    // mode.
    cleanUp(dbConnection, 1);  
  }

  /**
   * Deletes all expired send orders from the database. 
   * @param dbConnection a database connection
   * @exception ServiceException if retrieving the messages fails
   */
  private void cleanUp (UserConnection dbConnection, int modeDelivery) 
       throws ServiceException {
    if (!DBConnectionPool.existsConnection(modeDelivery)) {
      return;
    }
    try {
      log("- Garbage Collector ----------------------------------------");
      // The order matters: orders are deleted before messages, so messages left without orders in
      // this pass are removed too. Each step commits on its own, so earlier deletions stay if a
      // later step fails.
      int rowsDeleted = 
        SendOrderTable.deleteExpiredOrders (
            dbConnection, modeDelivery, JmsService.getTimeStamp());
      log("    Deleted expired Orders:                 " + rowsDeleted);
      dbConnection.commit();

      rowsDeleted = 
        SendOrderTable.deleteAllOrdersWithoutTopicConsumers (
        		dbConnection, modeDelivery);
      log("    Deleted Orders without Topic Consumers: " + rowsDeleted);
      dbConnection.commit();
        
      rowsDeleted = 
        MessageTable.deleteAllMessagesWithoutSendOrder (dbConnection);
      log("    Deleted Messages without SendOrder:     " + rowsDeleted);
      dbConnection.commit();
      
      log("------------------------------------------------------------");
    }
    catch (SQLException ex) {
      // An SQL error stops the remaining steps of this pass and the other mode's pass. Steps
      // committed before it remain.
      logException(ex);
      throw new ServiceException (
        "GarbageCollector:cleanUp", ex.toString());
    }
  }
  
  /**
   * Garbage Collector routine.<br>
   * The Garbage Collector: <br>
   * - removes expired Orders <br>
   * - removes Orders without TopicConsumers <br>
   * - removes Messages without Orders <br>
   */
  public void doWork() throws Exception {

    UserConnection dbConnection = null; 

    try {
    	
      // The connection stays checked out through the sleep below, since it is returned only in
      // finally.
      dbConnection = DBConnectionPool.useConnection();
      cleanUp (dbConnection);
      super.performSleep(myGarbageCollectingTime);
    }
    finally {
      // dbConnection is still null here if useConnection threw.
      DBConnectionPool.returnConnection(dbConnection);
    }
  }
  
  /**
   * Sets the Garbage collecting Time
   * @param garbageCollectingTime the garbage collecting time in ms
   */
  public void setGarbageCollectingTime(long garbageCollectingTime) {
    myGarbageCollectingTime = garbageCollectingTime;
    
    // Interrupts the collector thread, which may be waiting in performSleep with the old interval.
    interrupt();
  }

  
  /**
   * Returns the Garbage collecting Time
   * @return garbageCollectingTime the garbage collecting time in ms
   */
  public long getGarbageCollectingTime() {
    return myGarbageCollectingTime;
  }

}
