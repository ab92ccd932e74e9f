/*
 * Describes a destination by name, queue flag and ID, plus a growing list of DestinationAuth
 * entries. The ID is drawn from ServerOID.getNext at construction and marked as set, so isValid
 * only needs setName and setQueue to have been called. setID can replace the ID later.
 */
package com.sap.sdb.msgServer.util;

import com.sap.sdb.msgServer.agents.ServerOID;

import java.util.Vector;

public class DestinationEntity {
	
	private String myName;
	
	private boolean myIsQueue;
	
	private long myID;

	private Vector _authentication; 

	//mark fields as being set
	private boolean myNameIsSet = false;
	private boolean myIsQueueIsSet = false;
	private boolean myIDIsSet = false;

	// constructor
	public DestinationEntity() {
		myID = ServerOID.getNext();
		myIDIsSet = true;
		_authentication = new Vector();
	}

	public String getName() {
		return(myName);
	}
	
	
	public void setName(String name) {
		myName = name;
		myNameIsSet = true;
	}
	

	public boolean isQueue() {
		return(myIsQueue);
	}
	
	public void setQueue(boolean isQueue) {
		myIsQueue = isQueue;
		myIsQueueIsSet = true;
	}
	
	public long getID() {
		return(myID);
	}
	
	public void setID(long ID) {
		myID = ID;
		myIDIsSet = true;
	}
	
	public boolean isValid() {
		return(myIDIsSet && myNameIsSet && myIsQueueIsSet);
	}
	
	public void setDestinationAuth(DestinationAuth auth) {
		_authentication.add(auth);
	}
	
	/**
	 * Returns the internal Vector itself, so changes made by the caller affect this entity.
	 */
	public Vector getAuthentication() {
		return _authentication;
	}	
}
