/*
 * Applies replicated row changes on a master unit, one message at a time, inside the current
 * database and messaging transaction. Each insert, update or delete locks its data row and is
 * checked against row and column group versions and against a critical phase kept by a
 * ConsumptionIgnoreList. Rejected changes are recorded as conflict types; some also queue a
 * refresh request by writing shadow and transaction table entries. Every message ends in
 * auditAndLog and then messageProcessed on the listener, which may commit the transaction.
 */
package com.sap.sdb.syncMan.consumption;

import com.sap.sdb.syncMan.message.RowReceiveMessage;

/**
 *  Data consumption for master units
 *
 */

public class ConsumptionUpdateHandlerMasterThread extends ConsumptionUpdateHandlerThread
{

  private static final String THREAD_NAME = "ConsumptionUpdateHandlerMasterThread";
  
  /**
   * Only inbound units get a list; for other units it stays null and the three critical-phase
   * helpers at the end do nothing.
   */
  private ConsumptionIgnoreList m_ignoreList = null;
  
	/**
	 *  constructor
	 *  @param listener ConsumptionMessageListener
	 * @throws Exception 
	 */
	protected ConsumptionUpdateHandlerMasterThread(ConsumptionMessageListener listener) throws Exception
	{
		super(listener, THREAD_NAME);
		if(m_unit.isInbound())
			m_ignoreList = new ConsumptionIgnoreList(m_konnek, m_unit);
	}
	
	/**
	 *  handleMsg
	 *  applies the inserts, updates and deletes received by a master unit,
	 *  checking row and column group versions before applying them
	 *
	 *  @param msg the RowReceiveMessage to be handled
	 *  @throws Exception
	 */
	protected void handleMsg(RowReceiveMessage msg) throws Exception
	{
	  int  updateType            = msg.getActionType();
	  // Stays 0 when a change applies cleanly; otherwise holds the AUDIT_ code passed to
	  // auditAndLog.
	  int  conflictType          = 0;
	  
    // An end-of-transaction marker changes no data and only goes through the audit and the
    // processed count.
    if (updateType == ACTION_END_OF_TRANS)
      conflictType = AUDIT_SEPARATE_END_OF_TRANS;
    else
    {
      TableConsumptionSQLHandler sqlHandler = m_unit.getTableById( msg.getTableId() ).getTableConsumptionSQLHandler();
      boolean                    rowsAffected = false;

      try
      {
        // The row lock comes before the version checks, so the checked versions can't change
        // before the change is applied.
        sqlHandler.lockDataRow(m_konnek, msg);

        boolean isInCritical = isInCritical(msg);

        // the row to update is locked at this point
        if (updateType == ACTION_UPDATE) // update
        {
          boolean rowVersionMatches = sqlHandler.rowVersionMatches(m_konnek, msg);
          if (rowVersionMatches)
          {
            if (!isInCritical)
            { 
              boolean columnGroupVersionMatches = sqlHandler.columnGroupVersionMatches(m_konnek, msg);
              // A column group version mismatch leaves rowsAffected false, so it takes the same
              // refresh path below as a missing row.
              if (columnGroupVersionMatches)
                rowsAffected = sqlHandler.executeUpdateMessage(m_konnek, msg);
              
              if (rowsAffected)
              {
            		// A column group version of -1 means none was sent; the shadow table then only
            		// records the source client.
            		if (msg.getColGroupVersion() != -1L)
            		{
                  sqlHandler.updateColumnGroupVersionInVersionTable(m_konnek, msg);
                  sqlHandler.updateColumnGroupVersionInShadowTable( m_konnek, msg);
            		}
            		else
  		            sqlHandler.setSourceClientIDInShadowTable(m_konnek, msg);
              }
              else
              {
                // Starts a critical phase for the row and requests a refresh of it; later changes
                // to that row are rejected as AUDIT_CRITICAL_PHASE until an ACK_REFRESH_DONE ends
                // the phase.
                beginCritical(msg);
                  sqlHandler.insertShadowTableEntryForRefresh(m_konnek, msg, true);
                    sqlHandler.insertTransactionTableEntryForRefresh( m_konnek );
                // Both flags are OR'ed because the update can fail for a missing row or for a
                // mismatched column group version.
                conflictType = AUDIT_ROW_NOT_FOUND | AUDIT_BEFORE_IMAGE_MISMATCH;
              }
            }
            else
              conflictType = AUDIT_CRITICAL_PHASE;
          }
          else
            conflictType = AUDIT_ROW_VERSION_MISMATCH;
        }
        else
          if (updateType == ACTION_DELETE) // delete
          {
            boolean rowVersionMatches = sqlHandler.rowVersionMatches(m_konnek, msg);
            if (rowVersionMatches)
            {
              if (!isInCritical)
              {
                rowsAffected = sqlHandler.executeDeleteMessage(m_konnek, msg);
                
                if (rowsAffected)
                {
                  sqlHandler.setSourceClientIDInShadowTable(m_konnek, msg);
                }
        
                else
                  conflictType = AUDIT_BEFORE_IMAGE_MISMATCH;
              }
              else
                conflictType = AUDIT_CRITICAL_PHASE;
            }
        
            else
              conflictType = AUDIT_ROW_VERSION_MISMATCH;
          }
          else
            if (updateType == ACTION_INSERT) // insert
            {
              if (!isInCritical)
              {
                rowsAffected = sqlHandler.executeInsertMessage(m_konnek, msg);			
                if (rowsAffected)
                {
                  sqlHandler.insertVersion(m_konnek, msg);
                  sqlHandler.setReceivedVersionsInShadowTable(m_konnek, msg);
                }
            
                else
                {
                  // An insert that affects no row counts as a duplicate; the existing row is
                  // refreshed instead, without starting a critical phase.
                  conflictType = AUDIT_DUPLICATE_INSERT;
            
                   // request a refresh of the existing row
                  sqlHandler.insertShadowTableEntryForRefresh(m_konnek, msg, false);
                  sqlHandler.insertTransactionTableEntryForRefresh( m_konnek );
                }
              }
              else
                conflictType = AUDIT_CRITICAL_PHASE;
            }
            else
              if (updateType == ACTION_ACK_REFRESH_DONE)
              {
                conflictType = AUDIT_ACK_REFRESH_DONE;
                // The refresh acknowledgement closes the critical phase begun by beginCritical.
                endCritical(msg);
              }
              else
                throw new Exception("consumption ERROR : unknown message update type : " + msg.getActionType() + " .");
      }
      catch(Throwable e)
      {
        // Exceptions are rethrown unchanged, so a failing message skips both the audit and
        // messageProcessed.
        throw e;
      }
    }
		auditAndLog(msg, conflictType);

		// This must come last, because it may commit the database connection, including the audit
		// written just above.
		m_listener.messageProcessed();
	}

  /**
   * If needed, set new ignore list
   * @throws Exception
   */
  public void reinitializeIgnoreList() throws Exception{
    // Replaces the list after retryMsgTransaction has rolled back the transaction; non-inbound
    // units keep none.
    if(m_unit.isInbound())
      m_ignoreList = new ConsumptionIgnoreList(m_konnek, m_unit);
  }
  
  private void beginCritical(RowReceiveMessage msg) throws Exception{
    if(m_ignoreList != null)
      m_ignoreList.beginCritical(m_konnek, msg);
   }
  
  private boolean isInCritical(RowReceiveMessage msg) throws Exception{
    boolean retval = false;
    if(m_ignoreList != null)
      retval = m_ignoreList.isInCritical(msg);
    return retval;
  }

  private void endCritical(RowReceiveMessage msg) throws Exception{
    if(m_ignoreList != null)
      m_ignoreList.endCritical(m_konnek, msg);
  }
  
}
