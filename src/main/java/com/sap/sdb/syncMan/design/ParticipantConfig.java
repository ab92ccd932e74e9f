package com.sap.sdb.syncMan.design;

/**
 * 
 * Participant configuration that is not saved in the database.
 * This particularly includes the JDBC Driver propagated from the master
 * and needed for the creation of triggers and procedures for replication.
 */
public class ParticipantConfig {
	private String m_Host;
	private String m_DataBase;
	private String m_JDBCDriver;
	private boolean m_UseSSL;
	// the JDBC driver options
	private String mJDBCDriverOptions;
	
	/**
	 * Constructor
	 */
	public ParticipantConfig(String host, String dataBase, boolean useSSL,
			String jdbcDriver) {
		// The two constructors differ only in where useSSL sits, so the boolean's position picks
		// which one is called. Neither sets the driver options, which stay null until
		// setJDBCDriverOptions.
		m_Host = host;
		m_DataBase = dataBase;
		m_UseSSL = useSSL;
		m_JDBCDriver = jdbcDriver;
	}
	
	/**
	 * Constructor
	 * @param server database host
	 * @param dataBase database name
	 * @param jdbcDriver
	 * @param useSSL use SSL connection
	 */
	public ParticipantConfig(String server, String dataBase, String jdbcDriver,
							 boolean useSSL){
		m_Host = server;
		m_DataBase = dataBase;
		m_JDBCDriver = jdbcDriver;
		m_UseSSL = useSSL;
	}
	/**
	 * Get database host
	 * @return
	 */
	public String getHost(){
		return m_Host;
	}
	/**
	 * Set database host
	 * @param host
	 */
	public void setHost(String host){
		// Unlike Participant.setHost, no localhost default is applied; null and empty are stored
		// as given.
		m_Host = host;
	}
	/**
	 * Returns the JDBC driver for this participant
	 * @return
	 */
	public String jdbcDriver(){
		return m_JDBCDriver;
	}
	/**
	 * Set the jdbc driver for this participant
	 * @param jdbcDriver
	 */
	public void setJDBCDriver(String jdbcDriver){
		m_JDBCDriver = jdbcDriver;
	}
	
	/**
	 * Get the JDBC driver options
	 * @return
	 */
	public String jdbcDriverOptions(){
		return mJDBCDriverOptions;
	}
	
	/**
	 * Set the JDBC driver options
	 * @param jdbcDriverOptions
	 */
	public void setJDBCDriverOptions(String jdbcDriverOptions){
		mJDBCDriverOptions = jdbcDriverOptions;
	}
	/**
	 * Returns the database for a participant
	 * @return
	 */
	public String getDataBase(){
		return m_DataBase;
	}
	/**
	 * Set the database for a participant
	 * @param dataBase the database name
	 */
	public void setDataBase(String dataBase){
		m_DataBase = dataBase;
	}
	
	/**
	 * Returns whether the connection for a participant is secured via SSL.
	 * 
	 * @return
	 */
	public boolean getUseSSL(){
		return m_UseSSL;
	}
	/**
	 * Sets whether the connection for a participant is secured via SSL.
	 * @param useSSL
	 */
	public void setUseSSL(boolean useSSL){
		m_UseSSL = useSSL;
	}
}
