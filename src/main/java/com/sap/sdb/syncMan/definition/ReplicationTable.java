/*
 * Holds the column layout of one replicated table and the names of its version, shadow and audit
 * tables. The owning unit builds it, passes every column through addColumn, then calls init. init
 * splits the columns into parallel key and non-key arrays that the getters hand out. Until init
 * runs, the counts stay 0 and the arrays stay null. The consumption SQL handler is created on
 * first request and reused afterwards.
 */
package com.sap.sdb.syncMan.definition;

import com.sap.sdb.syncMan.consumption.TableConsumptionSQLHandler;
import com.sap.sdb.syncMan.util.TableName;

import java.util.Enumeration;
import java.util.Hashtable;

public class ReplicationTable
{
  private ReplicationSchema m_ownSchema = null;
  private ReplicationUnit m_ownUnit = null;
  private TableName m_table = null;
  private TableName m_version_table = null;
  private TableName m_shadow_table = null;
  private TableName m_audit_table = null;
  private Hashtable m_columnsById = null;
  private Hashtable m_keyColumnsById = null;
  private Hashtable m_columnTypesById = null;
  private Long[] m_keyIDs = null;
  private int[] m_keyTypes= null;
  private String[] m_keyNames = null;
  private Long[] m_nonKeyIDs = null;
  private int[] m_nonKeyTypes = null;
  private String[] m_nonKeyNames = null;
  private int m_col_count = 0;
  private int m_key_count = 0;
  private int m_non_key_count = 0;

  private TableConsumptionSQLHandler m_conSqlHandler = null;

  /**
   * The replicated table keeps the owner it was given, while the version, shadow and audit tables
   * are always placed under the unit's schema name.
   */
  public ReplicationTable(ReplicationUnit unit, String tableOwner, String tableName, String repliName,
    String shadowName, String auditName) throws Exception
  {
  	this.m_ownUnit = unit;
    this.m_ownSchema = unit.getSchema();
    
    m_conSqlHandler = null; //create lazy if needed

    m_table = new TableName(tableOwner, tableName);
    m_version_table = new TableName(m_ownSchema.getSchemaName(),repliName);
    m_shadow_table = new TableName(m_ownSchema.getSchemaName(),shadowName);
    m_audit_table = new TableName(m_ownSchema.getSchemaName(),auditName);
        
    m_columnsById = new Hashtable();
    m_keyColumnsById = new Hashtable();
    m_columnTypesById = new Hashtable();
  }

  /**
   * Must run after the last addColumn call, because columns added later do not appear in the
   * arrays. With 5 columns of which 2 are keys, the key arrays get length 2 and the non-key arrays
   * length 3. At each index, the ID, name and type arrays describe the same column. Their order is
   * the Hashtable's key enumeration order, not the order of the addColumn calls.
   */
  void init()
  {
    m_col_count = m_columnsById.size();
    m_key_count = m_keyColumnsById.size();
    m_non_key_count = m_col_count - m_key_count;
    
    m_keyIDs = new Long[m_key_count];
    m_keyTypes= new int[m_key_count];
    m_keyNames = new String[m_key_count];
    m_nonKeyIDs = new Long[m_non_key_count];
    m_nonKeyTypes = new int[m_non_key_count];
    m_nonKeyNames = new String[m_non_key_count];
    
    int key_idx = 0;
    int nonkey_idx = 0;
    Enumeration en = this.getColumnIdEnum();
    while (en.hasMoreElements()) {
    	Long col_id_obj = (Long) en.nextElement();
	  	String col_name = getColumnById(col_id_obj);
	    // Each column needs a non-null type, because this lookup unboxes an Integer.
	    int col_type = getColumnTypeById(col_id_obj);
	    if (isKeyColumnById(col_id_obj)) {
		    m_keyIDs[key_idx] = col_id_obj;
		    m_keyNames[key_idx] = col_name;
		    m_keyTypes[key_idx] = col_type;
		    key_idx++;
	    }
	    else {
		    m_nonKeyIDs[nonkey_idx] = col_id_obj;
		    m_nonKeyNames[nonkey_idx] = col_name;
		    m_nonKeyTypes[nonkey_idx] = col_type;
		    nonkey_idx++;
	    }
	  }
  }

  private String getColumnById(Long columnId)
  {
    return (String)m_columnsById.get(columnId);
  }

  private int getColumnTypeById(Long columnId)
  {
    return (Integer)m_columnTypesById.get(columnId);
  }

  public int getColumnCount()
  {
    return m_col_count;
  }

  private boolean isKeyColumnById(Long columnId)
  {
    return (m_keyColumnsById.get(columnId) != null);
  }

  public int getKeyColumnCount()
  {
    return m_key_count;
  }

  private Enumeration getColumnIdEnum()
  {
    return m_columnsById.keys();
  }

  public ReplicationUnit getUnit()
  {
    return m_ownUnit;
  }

  public TableName getTableName()
  {
    return m_table;
  }

  public TableName getVersionTableName()
  {
    return m_version_table;
  }

  public TableName getShadowTableName()
  {
    return m_shadow_table;
  }

  public TableName getAuditTableName()
  {
    return m_audit_table;
  }

  /**
   * A creation failure surfaces as an unchecked RuntimeException that carries only the original
   * message; the original exception is not attached as its cause.
   */
  public TableConsumptionSQLHandler getTableConsumptionSQLHandler()
  {
  	if (m_conSqlHandler == null) { //create lazy if needed
  		try {
      m_conSqlHandler = TableConsumptionSQLHandler.createHandler(m_ownSchema, m_ownUnit, this);  			
  		}
  		catch (Exception ex) {
  			RuntimeException rt = new RuntimeException(ex.getMessage());
        rt.fillInStackTrace();
        throw rt;
  		}
  	}
    return m_conSqlHandler;
  }

  /**
   * A repeated colId replaces the stored name and type, but a key flag once set stays, since a
   * false isInKey never removes the key entry.
   */
  void addColumn(Long colId, String colName, Integer colType, boolean isInKey)
  {
    m_columnsById.put(colId, colName);
    m_columnTypesById.put(colId, colType);
    if (isInKey)
      m_keyColumnsById.put(colId, colName);
  }
  
  public Long[] getKeyIDs() {
    return m_keyIDs;
  }
  
  public int[] getKeyTypes() {
    return m_keyTypes;
  }
  
  public String[] getKeyNames() {
    return m_keyNames;
  }
  
  public Long[] getNonKeyIDs() {
    return m_nonKeyIDs;
  }
  
  public int[] getNonKeyTypes() {
    return m_nonKeyTypes;
  }
  
  public String[] getNonKeyNames() {
    return m_nonKeyNames;
  }
}
