/*
 * Applies changes sent from a master to a slave unit, inside the current database and messaging
 * transaction. Outbound units lock each row, check its row version and keep a version row in step
 * with the data; other units apply changes directly. Refresh messages replace the row with the
 * delete and insert statements, and a refresh with acknowledgement also writes echo entries into
 * the shadow and transaction tables. Every message ends in auditAndLog and messageProcessed.
 */
package com.sap.sdb.syncMan.consumption;

import com.sap.sdb.syncMan.message.RowReceiveMessage;

/**
 *  Data consumption for slave units
 *
 */

public class ConsumptionUpdateHandlerSlaveThread extends ConsumptionUpdateHandlerThread
{

  private static final String THREAD_NAME = "ConsumptionUpdateHandlerSlaveThread";
  
	/**
	 *  constructor
	 *  @param listener ConsumptionMessageListener
	 * @throws Exception 
	 */
	protected ConsumptionUpdateHandlerSlaveThread(ConsumptionMessageListener listener) throws Exception
	{
		super(listener, THREAD_NAME);
	}
	
	/**
	 *  handleMsg
	 *  handles the inserts, updates and deletes from a master as applied on a slave 
	 *
	 *  @param msg the RowReceiveMessage to be handled
	 *  @throws Exception
	 */
	protected void handleMsg(RowReceiveMessage msg) throws Exception
	{
		int           updateType   = 0;
		int           conflictType = 0;
		
		updateType = msg.getActionType();
    if (updateType == ACTION_END_OF_TRANS)
      conflictType = AUDIT_SEPARATE_END_OF_TRANS;
    else
    {
  		TableConsumptionSQLHandler sqlHandler = m_unit.getTableById( msg.getTableId() ).getTableConsumptionSQLHandler();
  		boolean                    rowsAffected = false;

  		// Only outbound units lock the row, since only their path checks row versions before
  		// writing.
  		if ( m_unit.isOutbound() )
  			sqlHandler.lockDataRow(m_konnek, msg);
  		
      try
      {
  			if (updateType == ACTION_UPDATE) // update
  			{
  				// A unit that is not outbound applies the update without any version check; a
  				// missing row is recorded as AUDIT_ROW_NOT_FOUND.
  				if ( !m_unit.isOutbound() )  
  				{
    				rowsAffected = sqlHandler.executeUpdateMessage(m_konnek, msg);
    				
    				if (!rowsAffected)
    				  conflictType = AUDIT_ROW_NOT_FOUND;
  				} 
  				else 
  				{
    				boolean rowVersionMatches = sqlHandler.rowVersionMatches(m_konnek, msg);
    				if (rowVersionMatches)
    				{
    					rowsAffected = sqlHandler.executeUpdateMessage(m_konnek, msg);
    					
    					if (rowsAffected)
    					{
    						if ( msg.getColGroupVersion() != -1L )
    							sqlHandler.updateColumnGroupVersionInVersionTable(m_konnek, msg);
    					}
    					else
    				        conflictType = AUDIT_ROW_NOT_FOUND;
    				}
    				else
    					conflictType = AUDIT_ROW_VERSION_MISMATCH;
  				}
  			}
  			else 
  			  if (updateType == ACTION_DELETE) // delete
  			{
  				// On an outbound unit a row version mismatch skips the delete; otherwise the row
  				// is deleted, and a deleted row also loses its version entry.
  				if ( m_unit.isOutbound() &&
  					 !sqlHandler.rowVersionMatches(m_konnek, msg) )
  				{
  					if ( m_unit.isOutbound() )
  					  conflictType = AUDIT_ROW_VERSION_MISMATCH;
  				}
  				else
  				{
  					rowsAffected = sqlHandler.executeDeleteMessage(m_konnek, msg);
  			    
  					if ( m_unit.isOutbound() &&
  						 rowsAffected )
  						sqlHandler.deleteVersion(m_konnek, msg);
  					
  					if (!rowsAffected)
  					  conflictType = AUDIT_ROW_NOT_FOUND;
  				}
  			}
  			else if (updateType == ACTION_INSERT) // insert
  			{
  				rowsAffected = sqlHandler.executeInsertMessage(m_konnek, msg);
  				
  				// A duplicate insert affects no row and writes no version entry, so the existing
  				// row's version stays as it was.
  				if ( m_unit.isOutbound() && rowsAffected )
  					sqlHandler.insertVersion(m_konnek, msg);
  					
  				if (!rowsAffected)
  				    conflictType = AUDIT_DUPLICATE_INSERT;
  			}
  			else if ((updateType == ACTION_REFRESH_WITH_ACK)
  			         || (updateType == ACTION_REFRESH_WITHOUT_ACK))
  			{
  				// replace the row with the refreshed content
  				sqlHandler.executeDeleteMessage(m_konnek, msg);
  				if ( m_unit.isOutbound() )
  					sqlHandler.deleteVersion(m_konnek, msg);
  				// Results of the delete and insert are ignored, so a refresh for a row that
  				// doesn't exist yet still inserts it.
  				sqlHandler.executeInsertMessage(m_konnek, msg);
  				if ( m_unit.isOutbound() )
  					sqlHandler.insertVersion(m_konnek, msg);
                if(updateType == ACTION_REFRESH_WITH_ACK)
                  {
                    // conflictType is still 0 here, so it becomes exactly AUDIT_REFRESH_WITH_ACK.
                    conflictType += AUDIT_REFRESH_WITH_ACK;
                    sqlHandler.insertShadowTableEntryForRefreshEcho(m_konnek, msg);
                    sqlHandler.insertTransactionTableEntryForRefreshEcho(m_konnek);
                  }
  			}
  			else
  				throw new Exception("consumption ERROR : unknown message update type : " + msg.getActionType() + " .");
                  }
      catch(Throwable e)
      {
        // Exceptions are rethrown unchanged, so a failing message skips the audit and
        // messageProcessed.
        throw e;
      }
    }

  		auditAndLog(msg, conflictType);

  		m_listener.messageProcessed();
  }

  /**
   * Slave units keep no ignore list, so a retry has nothing to rebuild.
   */
  public void reinitializeIgnoreList() throws Exception{  }
}
