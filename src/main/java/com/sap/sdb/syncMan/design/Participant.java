package com.sap.sdb.syncMan.design;

import com.sap.sdb.syncMan.tool.ConDataBase;
import com.sap.sdb.syncMan.util.SQLBuilder;

import java.sql.SQLException;
import java.util.Vector;

/**
 * The Participants class contains information about the participant
 * of a replication design, 
 *
 */
public class Participant {
    /**
     * Transient fields are left out when the object is serialized.
     */
    private transient int _masterParticipantType;
	private boolean _isInstalled;
	private long _designID;
	private long _participantID;
	private boolean _isMaster;
	private String _dataBase;
	private String m_Host;
	private String _user;
	private String _passWord;
	private String _inDest;
	private String _outDest;
	private String _participantName;
	private int _participantType;
	private transient ParticipantConfig _config;
	
	/**
	 * Constructor
	 * @param designID the design id of the sync group the participant
	 * belongs to
	 * @param participantID the participant id of the participant
	 * @param participantName the sync group name of the participant
	 * @param participantType the sync group type of the participant
	 * @param host the database host
	 * @param database the connected database name
	 * @param user the database user
	 */
	public Participant(long designID, long participantID, String participantName, int participantType,
			String host, String database, String user, String passWord, boolean isMaster,
			boolean isInstalled)
	{
		_designID = designID;
		_participantID = participantID;
		_participantName = participantName;
		_participantType = participantType;
		m_Host = host;
 		// An empty host becomes localhost, matching setHost.
 		if (m_Host.length() < 1){
 			m_Host = "localhost";
 		}
		_dataBase = database;
		_user = user;
		// Stored as given; the double-quote wrapping of setPassWord is not applied here.
		_passWord = passWord;
		_isMaster = isMaster;
		_isInstalled = isInstalled;
		// Must run after the type, design ID and master flag are set, since the destination names
		// depend on all three.
		makeDestinationNames();
	}
	public String getDataBase(){
		return _dataBase;
	}
	public long getDesignID(){
		return _designID;
	}
	public boolean isInstalled(){
		return _isInstalled;
	}
	public boolean isMaster(){
		return _isMaster;
	}
	public String getPassWord(){
		return _passWord;
	}
	public String getUser(){
		return _user;
	}
	public String getHost(){
        return m_Host;
    }
	public void setDataBase(String database){
		_dataBase = database;
	}
	public void setIsInstalled(boolean isInstalled){
		_isInstalled = isInstalled;
	}
	public void setIsMaster(boolean master){
		// Destinations depend on the master flag, so they are recomputed here.
		_isMaster = master;
		makeDestinationNames();
	}
	// passwords not starting with a double quote are enclosed in double quotes
	public void setPassWord(String password){
		
		// Example: abc is stored as "abc" with quotes, while a value already starting with a
		// double quote is kept as is. Null and empty are stored unchanged.
		if (password != null && password.length() > 0) {
			if (password.charAt(0) == '"')
				_passWord = password;
			else
				// add double quotes
				_passWord = "\"" + password + "\"";
		}
		else  {
			// password not set
			_passWord = password;	
		}
	}
    /**
     * Set the user name of the participant
     * @param user
     */
	public void setUser(String user){
		_user = user;
	}
    /**
     * Set the host name of the database
     * @param host the host name
     */
	public void setHost(String host){
		if (host == null || host.length() < 1){
			m_Host = "localhost";
		}else{
			m_Host = host;
		}
	}
    /**
     * Prints the members of the class
     */
	public String toString(){
		return _participantName + ":" + m_Host + ";" + _dataBase + ";" + _user;
	}
    /**
     * Set the in and out destination names depending on the design ID
     * and based on the participant configuration
     */
	private void makeDestinationNames(){
		// Type 2 uses both destinations, type 1 only receives and type 0 only sends. Master and
		// non-master swap the topic and queue names, so each side's out is the other's in. Any
		// other type keeps the previous names, which start as null.
		if (_participantType == 2){
			if (_isMaster){
				_outDest = SQLBuilder.makeTopicDestName(_designID);
				_inDest = SQLBuilder.makeQueueDestName(_designID);
			}else{
				_outDest = SQLBuilder.makeQueueDestName(_designID);
				_inDest = SQLBuilder.makeTopicDestName(_designID);
			}
		}else if (_participantType == 1){
			if (_isMaster){
				_outDest = null;
				_inDest = SQLBuilder.makeQueueDestName(_designID);
			}else{
				_outDest = null;
				_inDest = SQLBuilder.makeTopicDestName(_designID);
			}
		}else if (_participantType == 0){
			if (_isMaster){
				_outDest = SQLBuilder.makeTopicDestName(_designID);
				_inDest = null;
			}else{
				_inDest = null;
				_outDest = SQLBuilder.makeQueueDestName(_designID);	
			}
		}
	}

    /**
     * Return the out destination name
     * @return
     */
	public String getOutDest(){
		return _outDest;
	}
    /**
     * Return the in destination name
     * @return
     */
	public String getInDest(){
		return _inDest;
	}
    /**
     * Get the participant ID
     * @return
     */
	public long getParticipantID(){
		return _participantID;
	}
    /**
     * Get the sync group name
     * @return
     */
	public String getParticipantName(){
		return _participantName;
	}
    /**
     * Get the sync group type.
     * @return
     */
	public int getParticipantType(){
        return _participantType;
    }
    /**
     * Returns a vector containing all tables for this Participant 
     * and loads the table pointers of the contained unit tables
     * @param con database connection
     * @return a vector with all the unit tables for this participant
     * @throws SQLException
     */
    public Vector getTables(ConDataBase con) throws SQLException{
        // Queries the database on every call; nothing is cached.
        return DesignSQLLayer.selectUnitTables(con, _designID, _participantID);
    }
    /**
     * Set the participant name
     * @param participantName
     */
	public void setParticipantName(String participantName){
		_participantName = participantName;
	}
    /**
     * Sets the participant type
     * @param participantType
     */
	public void setParticipantType(int participantType){
		_participantType = participantType;
		makeDestinationNames();
	}
    /**
     * Only a master participant node has children
     */
    public boolean hasChildren(){
    	return isMaster();
    }
	/**
	 * Returns the hash code of the participant ID
	 */
	public int hashCode() {
		// Based on the participant ID, which equals always compares.
		return Long.hashCode(_participantID);
	}
	/**
	 * Compares another Participant with this Participant by
	 * using the ParticipantID. In the first step the ParticipantID
	 * has to be set before using this method.
	 */
	public boolean equals(Object obj) {
		// Equality depends on the participant ID. Participants that still share the unset ID -1
		// (as the monitor lists them) are told apart by name, host, database and user.
		if (obj instanceof Participant){
			Participant part = (Participant)obj;
			return (_participantID == (part.getParticipantID()))
				&& (_participantID != -1 || toString().equals(part.toString()));
		}else{
			return false;
		}
	}
	/**
	 * Get participant configuration
	 * @return
	 */
	public ParticipantConfig getConfig(){
		return _config;
	}
	/**
	 * Set participant configuration. This is only used internally
	 * and will not be saved in the database
	 * @param config
	 */
	public void setConfig(ParticipantConfig config){
		_config = config;
	}
    /**
     * Set participant type of master participant
     * @param masterParticipantType
     */
	public void setMasterParticipantType(int masterParticipantType) {
		_masterParticipantType = masterParticipantType;
	}
    /**
     * Get participant type of master participant
     */
	public int getMasterParticipantType() {
		return _masterParticipantType;
	}
}
