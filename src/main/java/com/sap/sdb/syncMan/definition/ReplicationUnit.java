/*
 * Groups the replicated tables of one unit with its direction, master flag and inbound destination
 * credentials. addTable registers each table in two indexes, one keyed by TableName and one by
 * numeric id. init then initializes every table reachable through the name index, so it belongs
 * after the last addTable. Schema-wide settings such as the JNDI properties come from the owning
 * schema.
 */
package com.sap.sdb.syncMan.definition;

import com.sap.sdb.syncMan.util.SQLNames;
import com.sap.sdb.syncMan.util.TableName;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class ReplicationUnit implements SQLNames
{
  private ReplicationSchema m_schema = null;
  private boolean m_master = false;
  private int m_unitType = -1;
  private long m_unitID = -1;
  private String m_unitName = null;
  private String m_inDestName = null;
  private String m_inDestPass = null;
  private Hashtable m_tablesByName = null;
  private Hashtable m_tablesById = null;

  public ReplicationUnit(ReplicationSchema schema, long unitID,
      String unitName, int unitType, boolean isMaster, String inDestId,
      String inDestPass) throws Exception
  {
    m_schema = schema;
    m_master = isMaster;
    m_unitType = unitType;
    m_unitID = unitID;
    m_unitName = unitName;
    m_inDestName = inDestId;
    m_inDestPass = inDestPass;
    m_tablesByName = new Hashtable();
    m_tablesById = new Hashtable();
  }

  public ReplicationSchema getSchema()
  {
    return m_schema;
  }

  public long getUnitID()
  {
    return m_unitID;
  }

  public String getUnitName()
  {
    return m_unitName;
  }

  public int getUnitType()
  {
    return m_unitType;
  }

  public String getInboundDestName()
  {
    return m_inDestName;
  }

  public String getInboundDestPass()
  {
    return m_inDestPass;
  }

  /**
   * This is a Hashtable lookup, so the argument must equal (by equals and hashCode) the TableName
   * of a registered table; otherwise it returns null.
   */
  public ReplicationTable getTableByName(TableName tabName)
  {
    return (ReplicationTable) m_tablesByName.get(tabName);
  }

  public ReplicationTable getTableById(long tabId)
  {
    return (ReplicationTable) m_tablesById.get(new Long(tabId));
  }

  /**
   * Counts distinct ids: adding a second table under an id already in use replaces the first one
   * in this index.
   */
  public int getTableCount()
  {
    return m_tablesById.size();
  }

  public Enumeration getTableEnum()
  {
  	return m_tablesById.elements();
  }

  // unit types: 0 outbound, 1 inbound, 2 both directions
  public boolean isOutbound()
  {
    return ((m_unitType == UNIT_TYPE_OUT) ||
	    (m_unitType == UNIT_TYPE_INOUT));
  }

  /**
   * The both-directions type makes isInbound and isOutbound both return true.
   */
  public boolean isInbound()
  {
    return ((m_unitType == UNIT_TYPE_IN) ||
	    (m_unitType == UNIT_TYPE_INOUT));
  }

  public boolean isMaster()
  {
    return m_master;
  }

  public Properties getJndiProperties()
  {
    return m_schema.getJndiProps();
  }

  /**
   * The same table is indexed both by its TableName and by id; tableName is not used.
   */
  public void addTable(ReplicationTable table, String tableName, long tableID)
  {
    m_tablesByName.put(table.getTableName(),table);
    m_tablesById.put(new Long(tableID),table);
  }
  
  /**
   * Walks the name index, so a table displaced there by a later table with an equal TableName is
   * not initialized.
   */
  public void init()
  {
  	Enumeration en = m_tablesByName.elements();
  	while (en.hasMoreElements()) {
      ReplicationTable table = (ReplicationTable)en.nextElement();
      table.init();
    }
  }
}
