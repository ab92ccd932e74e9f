/*
 * Holds the schema and name of one table plus the names of its shadow, version and audit tables;
 * the constructor sets every value and the getters only read them.
 */
package com.sap.sdb.syncMan.design;

/**
 * 
 * This class stores the names of all replication artifacts for a table.
 */
public class InstalledRepTable {
	
	private String m_Schema;
	private String m_Table;
	private String m_Version_Table;
	private String m_Shadow_Table;
	private String m_Audit_Table;
	
	/**
	 * The shadow table name comes before the version table name here, unlike the field order.
	 */
	public InstalledRepTable(String tableSchema, String tableName, String shadowTableName,
                 String versionTableName, String auditTableName){
		
		m_Schema = tableSchema;
		m_Table = tableName;
		m_Shadow_Table = shadowTableName;
		m_Version_Table = versionTableName;
		m_Audit_Table = auditTableName;
	}
	
	public String getAuditTableName(){
		return m_Audit_Table;
	}
	public String getShadowTableName(){
		return m_Shadow_Table;
	}
	public String getVersionTableName(){
		return m_Version_Table;
	}
	/**
	 * Returns only the schema, not a schema-qualified table name.
	 */
	public String getSchemaTableName(){
		return m_Schema;
	}
	public String getTableName(){
		return m_Table;
	}	
	
}
