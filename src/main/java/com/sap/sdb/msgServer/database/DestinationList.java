package com.sap.sdb.msgServer.database;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.service.JmsService;
import com.sap.sdb.msgServer.util.DestinationAuth;
import com.sap.sdb.msgServer.util.DestinationEntity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;

/**
 * Registry of the known JMS destinations and their sequence numbers.
 * This is a singleton class.
 *  <i>Thread safety : </i><b>thread safe</b>
 */

public class DestinationList
{

    /**
     * The singleton <code>DestinationList</code> instance within the JVM.
     */
    private static DestinationList sDestination = null;

    /** Trailing wildcard accepted in the name filter of listDestinations */
    public static final String WILD_CARD = "%";

    /**
     * Registered destinations. Note that this structure is protected by
     * synchronizing on the DestinationList class
     */
    private Hashtable myDestinations = new Hashtable(10);

    /**
     * Sequence numbers for destinations. Note that this structure is protected
     * by synchronizing on the DestinationList class
     */
    private Hashtable mySequenceNumberForDest = new Hashtable(100);
    /**
     * Transaction ids are split into a hi part fetched from the database and a lo part counted
     * locally from 0 to MAX_LOW_SEQ-1.
     */
    private long myHiSequenceNumberForTans;
    private long myLoSequenceNumberForTans;

    /**
     * Range of the lo part, so each hi value covers one million ids; hi 7 and lo 42 give
     * 7,000,042.
     */
    private final static int MAX_LOW_SEQ = 1000000;

    /**
     * Indexes into the two-element Long array kept per destination ID in mySequenceNumberForDest.
     */
    private final static int SEQ_HI = 0;
    private final static int SEQ_LO = 1;

    private DestinationList()
    {
    }

    /**
     * Creates and initializes the <code>DestinationList</code>
     * singleton instance, which becomes available within the JVM. This method
     * can be called once and only once within the JVM.
     *@exception SQLException Thrown if there is a database problem when initializing the new instance.
     *@throws IllegalStateException if called more than once.
     */
    public synchronized static void createInstance(UserConnection dbConnection)
    throws SQLException
    {
        if (sDestination != null)
        {
            throw new IllegalStateException("Destination singleton already created.");
        }

        // The instance must be assigned before init and reinitTransSeq run, because both reach it
        // through getInstance(), which throws while sDestination is null.
        sDestination = new DestinationList();
        try
        {
            init(dbConnection);
            // Lo starts at 0 and is incremented before use, so the first transaction id is hi *
            // MAX_LOW_SEQ + 1.
            reinitTransSeq(dbConnection);
        }
        catch (SQLException ex)
        {
            sDestination = null;
            throw ex;
        }
    }


    /**
     * Destroys the current singleton instance for this class within the JVM.
     * Removes the <code>DestinationList</code> instance. */
    public synchronized static void destroyInstance()
    {
        if (sDestination == null)
        {
            throw new IllegalStateException("Destination singleton not created.");
        }

        // Until createInstance is called again, every method that goes through getInstance()
        // throws IllegalStateException.
        sDestination = null;
    }

    /**
     * Returns the singleton instance for this class within the JVM.
     *@return the singleton instance for this class.
     *@exception IllegalStateException if the method is called by the client
     * while the singleton instance has not been created.
     */
    private static DestinationList getInstance()
    {
        if (sDestination == null)
        {
            throw new IllegalStateException("Destination singleton not created.");
        }

        return sDestination;
    }


    /**
     * Adds a new destination to the singleton instance.
     * @param dbConnection Current DB connection used by enclosing thread.
     * @param dest DestinationEntity to be registered.
     */
    private synchronized static void addDestination(UserConnection dbConnection,DestinationEntity dest)
    throws SQLException
    {
              // A new destination starts with lo 0 and a freshly fetched hi, so its first message
              // number is hi * MAX_LOW_SEQ + 1.
              Long destId = new Long(dest.getID());
              Long[] seq = new Long[2];
              seq[SEQ_LO] = new Long(0);
              seq[SEQ_HI] = new Long(getNewSequence(dbConnection,0));
             // The key joins name and queue flag, so a queue and a topic with the same name are
             // separate entries, e.g. "orders,IsQueue:true". Sequences are keyed by ID instead.
             getInstance().myDestinations.put(dest.getName() + ",IsQueue:" + (new Boolean(dest.isQueue())).toString()
             , dest);
             getInstance().mySequenceNumberForDest.put(destId,seq);
    }


    /**
     * Removes a destination from the singleton instance.
     * @param destName Name of destination to be removed.
     * @param isQueue  True when a queue
     * @return The ID of the destination just removed.
     */
    private synchronized static Long removeDestination(String destName,boolean isQueue)
    {
          Long retval = null;

          // Only the name entry is removed here; mySequenceNumberForDest is left unchanged.
          DestinationEntity dest = (DestinationEntity) getInstance().myDestinations.remove(destName
	         + ",IsQueue:" + (new Boolean(isQueue)).toString());

    	  if (dest != null)
	      {
            retval = new Long(dest.getID());
	      }

         return retval;
    }


    /**
     * Returns the ID of a destination associated with this singleton instance.
     * @param destName Name of the destination.
     * @param isQueue  True if is a queue destination
     * @return The ID of the destination or -1 when the destination is unknown.
     */
    public static long getDestinationID(String destName, boolean isQueue)
    {
    	DestinationEntity dest = (DestinationEntity) getInstance().myDestinations.get(destName
	    + ",IsQueue:" + (new Boolean(isQueue)).toString());

    	// Callers test for a negative result to detect an unknown destination.
    	if (dest == null)
        {
           return -1;
        } else
	    {
           return dest.getID();
	    }
   }


    /**
     * Returns a destination data object associated with this singleton instance.
     * The destination is indicated by its <code>NAME</code> and the <code>ISQUEUE</code> flag.
     * @param destName Name of the destination.
     * @param isQueue  True if is a queue destination
     * @return The destination data object or <code>null</code> when the destination is unknown.
     */
    public static DestinationEntity getDestination(String destName, boolean isQueue)
    {
	   DestinationEntity dest = (DestinationEntity) getInstance().myDestinations.get(destName
	    + ",IsQueue:" + (new Boolean(isQueue)).toString());


	   return dest;
    }
    
    
    /**
     * Returns a list of destinations associated with this singleton instance. Can be
     * used to filter based on destination type.
     * 
     * @param isQueue  True if queue destinations are to be returned
     * @param destName Name of the destination. Set to the empty string to get all names.
     * @return Vector The destination names
     */
    public static Vector listDestinations(boolean isQueue, String destName)
    {
    	// destName must not be null. Only a trailing % is a wildcard and turns the filter into a
    	// prefix match ("ord%" matches "orders"); "" or "%" alone returns every name of the
    	// requested type.
    	int nameLength = destName.length();
    	boolean wildCard =false;
    	
    	if (destName.endsWith(WILD_CARD))
    	{
    		nameLength--;
    		destName = destName.substring(0, nameLength);
    		wildCard = true;
    	}
    	
    	String isQueueString =  ",IsQueue:" + (new Boolean(isQueue)).toString();
    	String destKey = null;
    	String destKeyName = null;
    	int lastIndex = -1;
    	Vector destinations = new Vector();
    	
    	Enumeration e = getInstance().myDestinations.keys();
    	
    	while (e.hasMoreElements())
    	{
    		destKey = (String) e.nextElement();
    		// Keys have the form <name>,IsQueue:<true|false>
    		lastIndex = destKey.lastIndexOf(isQueueString);
    		if (lastIndex > -1)
    		{
    			destKeyName = destKey.substring(0, lastIndex);
    			
    			if (nameLength == 0)
    				destinations.add(destKeyName);
    			else if (wildCard)
    			{
    				// The length check keeps substring from throwing on names shorter than the
    				// prefix.
    				if (nameLength <= destKeyName.length() && destKeyName.substring(0, nameLength).equals(destName))
    					destinations.add(destKeyName);
    			}
    			else if (destKeyName.equals(destName))
    				destinations.add(destKeyName);
    		}
    	}
    	
    	return destinations;
    }


    /**
     * Loads all destinations from the database into the current singleton instance.
     * @param dbConnection Current DB connection used by enclosing thread.
     * @exception SQLException Thrown if there is a database problem when initializing.
     */
    private static void init(UserConnection dbConnection) throws SQLException
    {

        // Each row supplies ID, name and queue flag in columns 1 to 3.
        DeliveryPreparedStmt stmt = dbConnection.getAvailablePreparedStmt(22);
        DestinationEntity dest;

        ResultSet row = stmt.executeQuery();
        try
        {
        Server.log("init destination list ...");

        while (row.next())
        {
            dest = new DestinationEntity();
            dest.setID(row.getLong(1));
            dest.setName(row.getString(2));
            dest.setQueue(row.getBoolean(3));

            // Add authentication info to destination
            setDestinationAuthentication(dbConnection,dest);

            // If several rows share name and type, only the first is registered.
            if (getDestinationID(dest.getName(), dest.isQueue())<0)
            {
               addDestination(dbConnection,dest);
            }
        }

        }
        finally
        {
            row.close();
        }

    }


   /** Reloads a given destination from the database.
    *   @param dbConnection Current DB connection used by enclosing thread.
    *   @param name Name of the destination.
    *   @param isQueue Is the destination a queue.
    *   @return The destination or <code>null</code> if not found.
    *   @exception SQLException Thrown if there is a database problem.
    */
   public static DestinationEntity reinit(UserConnection dbConnection,String name,boolean isQueue)
   throws SQLException
   {
        DestinationEntity retval = null;

        // Only the first matching row is used.
        DeliveryPreparedStmt stmt = dbConnection.getAvailablePreparedStmt(21);
        stmt.setString(1,name);
        stmt.setBoolean(2,isQueue);

        DestinationEntity dest;
        ResultSet row = stmt.executeQuery();

        try
        {
        if (row.next())
        {
            dest = new DestinationEntity();
            dest.setID(row.getLong(1));
            dest.setQueue(isQueue);
            dest.setName(name);

            // Add authentication info to destination
            setDestinationAuthentication(dbConnection,dest);

            // The freshly read entity is returned even when an entry already in the list is kept
            // instead.
            retval = dest;

            // Make certain we do not duplicate something placed in the hash by another thread
            if (getDestinationID(name, isQueue)<0)
            {
               addDestination(dbConnection,dest);
            }
        }

        }
        finally
        {
            row.close();
        }


        return retval;
   }


   /**
    * Method to set destination authentication
    * @param dbConnection Current DB connection used by enclosing thread.
    * @param dest Destintion data object to be updated.
    * @exception SQLException Thrown if there is a database problem when initializing.
    */
   private static void setDestinationAuthentication(UserConnection dbConnection,DestinationEntity dest)
   throws SQLException
   {
        DeliveryPreparedStmt stmt = dbConnection.getAvailablePreparedStmt(23);
        stmt.setLong(1,dest.getID());

        ResultSet row = stmt.executeQuery();

        try
        {
        // Each row adds one authentication entry; with no rows the destination gets none.
        while (row.next())
        {
	    dest.setDestinationAuth(new DestinationAuth(row.getString(1)
		                                               ,row.getString(2)
                                                       ,row.getBoolean(3)));
        }

        }
        finally
        {
            row.close();
        }

   }


   /**
    * Method to remove a destination and its sequence from the DB.
    * @param dbConnection Current DB connection used by enclosing thread.
    * @param name Name of the destination.
    * @param isQueue Is the destination a queue.
    * @exception SQLException Thrown if there is a database problem.
    * @exception JMSException Thrown if the destination is unknown or could not be deleted.
    */
   public synchronized static void deleteByName(UserConnection dbConnection,String name,boolean isQueue)
   throws SQLException,JMSException
   {

	     // The entry leaves the in-memory list before the database delete, so a failed delete
	     // leaves the destination in the database but not in the list.
	     Long destID = removeDestination(name,isQueue);

         if (destID != null)
         {
            DeliveryPreparedStmt stmt = dbConnection.getAvailablePreparedStmt(18);
            stmt.setLong(1,destID.longValue());

            int rowCount = stmt.executeUpdate();


            // Only the first statement's row count is checked; zero rows from the second statement
            // is accepted.
            if (rowCount == 0)
            {
               throw new JMSException(
               "Could not delete destination or sequence for <" + name + ">,IsQueue:" + (new Boolean(isQueue)).toString() );
            }

            stmt = dbConnection.getAvailablePreparedStmt(25);

            stmt.setLong(1,destID.longValue());

            rowCount = stmt.executeUpdate();

         } else
         {
             // An unknown destination is reported with the same message as a failed delete.
             throw new JMSException(
               "Could not delete destination or sequence for <" + name + ">,IsQueue:" + (new Boolean(isQueue)).toString() );
        }
   }


    /**
     * Method to insert destination into DB, after verifying that all required properties
     * have been set.
     * @param dbConnection Current DB connection used by enclosing thread.
     * @param dest Destintion data object to be inserted.
     * @exception JMSException Thrown if there is a database problem when initializing.
     * or if DestinationEntity is not valid.
     */
    public static void persist(UserConnection dbConnection, DestinationEntity dest)
    throws JMSException
    {
        // An invalid entity is rejected before anything is written.
        if (dest.isValid())
        {

          try
          {
             // The destination row is written before its authentication rows; an SQLException part
             // way through leaves the earlier rows written and the destination not added to the
             // list.
             DeliveryPreparedStmt stmt = dbConnection.getAvailablePreparedStmt(17);

             stmt.setLong(1,dest.getID());
             stmt.setString(2,dest.getName());
             stmt.setBoolean(3,dest.isQueue());

             stmt.executeUpdate();

	     Vector auth = dest.getAuthentication();
	     DestinationAuth oneAuth;

	     for (int i = 0; i < auth.size(); i++)
	     {
	         oneAuth = (DestinationAuth)auth.get(i);

		 stmt = dbConnection.getAvailablePreparedStmt(24);

		 stmt.setLong(1,dest.getID());
		 stmt.setString(2,oneAuth.getUser());
		 stmt.setString(3,oneAuth.getPassword());
		 stmt.setBoolean(4,oneAuth.getIsReadPass());

		 stmt.executeUpdate();
	     }

	     // Update destination list
	     addDestination(dbConnection,dest);

           } catch (SQLException ex)
	   {
              throw new JMSException(ex.toString());
	   }

       } else
       {
          throw new JMSException(
          "attempt to create a destinationEntity record with uninitialized data");

       }
    }



   /**
    * Method returns a sequence number to be used as a transaction ID.
     In order to obtain transactionIDs that do not collide the VM
     interrogates a hi sequence number from the DB every <code>MAX_LOW_SEQ</code>
     calls. The result is <code>hi * MAX_LOW_SEQ + lo</code>.
   * @param dbConnection Current DB connection used by enclosing thread.
   * @return A sequence number to be used as a transaction id.
   *
   */
   public synchronized static long getSequenceNumberForTrans(UserConnection dbConnection)
   throws SQLException
   {
        long newSeq;


        // Lo is incremented before use, so within one hi the ids use lo 1 to 999,999, and after
        // the wrap lo 0 with the new hi.
        getInstance().myLoSequenceNumberForTans = getInstance().myLoSequenceNumberForTans+1;

        if (getInstance().myLoSequenceNumberForTans > MAX_LOW_SEQ-1)
        {
            // hi is fetched first: if that fails, lo stays past the block and the next call
            // fetches again instead of reusing ids of the old hi
            getInstance().myHiSequenceNumberForTans = getNewSequence(dbConnection,
		    getInstance().myHiSequenceNumberForTans);

            getInstance().myLoSequenceNumberForTans = 0;
        }

        // Example: hi 3 and lo 17 give 3,000,017. Ids stay distinct across VMs only while each VM
        // gets distinct hi values.
        newSeq = (getInstance().myHiSequenceNumberForTans * MAX_LOW_SEQ) + getInstance().myLoSequenceNumberForTans;

        return newSeq;

     }


   /**
    * Method to generate a sequence number for a given destination.
    * In order to obtain message sequences that do not collide the VM
    * interrogates a hi sequence number from the DB every <code>MAX_LOW_SEQ</code>
    * calls for every destination. The result is <code>hi * MAX_LOW_SEQ + lo</code>.
    *
    * @param dbConnection Current DB connection used by enclosing thread.
    * @param destID The ID of the destination for which we need a unique
    * message seq number.
    * @return A message seq number or -1 if the destination is unknown.
    */
   public synchronized static long getSequenceNumberForMsg(UserConnection dbConnection, long destID)
   throws SQLException
   {
        long newSeq;
        Long destId = new Long(destID);

        // An unknown destination ID yields -1.
        Long[] seq = (Long[])getInstance().mySequenceNumberForDest.get(destId);

        if (seq != null)
        {
           long  lowSeq = seq[SEQ_LO].longValue();
           long  hiSeq = seq[SEQ_HI].longValue();

           lowSeq++;

           if (lowSeq > MAX_LOW_SEQ-1)
           {
               lowSeq = 0;

               hiSeq = getNewSequence(dbConnection,hiSeq);

               // The new hi is written into the same array held by the map; lo is stored below.
               seq[SEQ_HI] = new Long(hiSeq);

           }

           newSeq = (hiSeq * MAX_LOW_SEQ) + lowSeq;


           seq[SEQ_LO] = new Long(lowSeq);
           // Puts back the same array object the map already holds.
           getInstance().mySequenceNumberForDest.put(destId,seq);


           return newSeq;


        }


      return -1;
   }


   /** Internal method used to reset the lo part and fetch a new hi part
    * of the sequence for transactionIDs.
    */
   private synchronized static void reinitTransSeq(UserConnection dbConnection)
   throws SQLException
   {
		   // Restarts the lo count and fetches a fresh hi, so ids continue from a new
		   // million-sized block.
		   getInstance().myLoSequenceNumberForTans = 0;
		   getInstance().myHiSequenceNumberForTans  =
		       getNewSequence(dbConnection,getInstance().myHiSequenceNumberForTans);

   }

   /**
    * Method gets the next sequence number from the database.
    * Without a delivery connection the old value is incremented by one.
    * If the database read fails, the error is thrown, so no id is handed out twice.
    * @param dbConnection Current DB connection used by enclosing thread.
    * @param oldValue The previous hi sequence value.
    * @return a sequence number.
    */
   private static long getNewSequence(UserConnection dbConnection, long oldValue)
   throws SQLException
   {


      // Stays 1 when the query returns no row, whatever oldValue was.
      long newTransSeq = 1;
      ResultSet result = null;
      
      // With no connection 2 in DBConnectionPool, hi is only incremented locally, e.g. oldValue 4
      // gives 5.
      if (!DBConnectionPool.existsConnection(2))
	      return (oldValue+1);

      try
      {
	      // Read current ID
	      DeliveryPreparedStmt stmt = dbConnection.getDeliveryPreparedStmt(74,2);
	      result = stmt.executeQuery();
	      
	      if (result.next())
	      {
		 // Get value
		 newTransSeq = result.getLong(1);
	      }
      }
      catch (SQLException ex)
      {
	      JmsService.logException(ex);
	      throw ex;
      }
      finally
      {
	      // Close failures are ignored so they cannot replace the returned value.
	      try
	      {
		 if (result != null)
		 {
		    result.close();
		 }
	      }
	      catch (SQLException ex)
	      {
		 // Ignore
	      }
      }

      return newTransSeq;
   }


}
