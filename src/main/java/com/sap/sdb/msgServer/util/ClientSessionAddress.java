package com.sap.sdb.msgServer.util;

import java.io.IOException;

/** 
 * serves as clientSessionAddress used in several notifcations in several directions (client to server, server 
 * to client)
 */
public class ClientSessionAddress {
	
	//ID of the client
	private StreamString myClientID = null;
	
	//ID of the queue
	private StreamString myQueueID = null;
	
	//ID of the port corresponding to the client
	private int myPort = 0;
	
	//address of the client as StreamString
	private StreamString myAddressAsStringStream;
	
	//address of the client as String
	private String myAddressAsString = null;

	/** 
	 * constructor
	 */
	public ClientSessionAddress() {
		// All IDs start null, and isValid stays false until setAddress or deserialize assigns both
		// IDs.
		myAddressAsStringStream = null;
	}

	/**
	 * return the ID of the client
	 * @return The ID of the client
	 */
	public StreamString getClientID() {
		return myClientID;
	}

	/**
	 * return the ID of port corresponding to the client address
	 * @return The ID of the port corresponding to the client address
	 */
	public int getClientPort() {
		return myPort;
	}

	/** 
	 * return the ID of the client as String
	 * @return The ID of the client as String
	 */
	private String getClientIDString() {
		return StreamString.getString(myClientID);
	}

	/** 
	 * return the id of the queue
	 * @return The ID of the queue
	 */
	public String getQueueID() {
		return StreamString.getString(myQueueID);
	}

	/**
	 * set the client address
	 * @param aClientSessionAddress sets address to the address of aClientSessionAddress
	 */ 
	public void setAddress(final ClientSessionAddress aClientSessionAddress) {
		// The StreamString references are shared with the source address, not duplicated.
		myClientID = aClientSessionAddress.myClientID;
		myQueueID = aClientSessionAddress.myQueueID;
		// Only setAddress fills the cached string forms. toString and toStreamString return these
		// caches once they are set.
		myAddressAsString = getClientIDString() + "/" + getQueueID();
		myAddressAsStringStream = new StreamString(myAddressAsString);
		myPort = getPortFromClientAdress();
	}

	/** 
	 * set the client address
	 * @param aClientID The ID of the client
	 * @param aQueueID The ID of the queue
	 */
	public void setAddress(final StreamString aClientID, final String aQueueID) {
		myClientID = aClientID;
		myQueueID = StreamString.create(aQueueID);
		myAddressAsString = getClientIDString() + "/" + getQueueID();
		myAddressAsStringStream = new StreamString(myAddressAsString);
		myPort = getPortFromClientAdress();
	}

	/**
	 * extract the port number from the client address
	 */
	private int getPortFromClientAdress(){
		String aClientID = myClientID.getString();
		// Without a colon, indexOf returns -1 and the whole ID is parsed as the port.
		String port = aClientID.substring(aClientID.indexOf(":")+1);
		return(new Integer(port));
	}
	
	/** 
	 * return true if the client address is valid
	 * @return True if the client address is valid.
	 */
	public boolean isValid() {
		return ((myClientID != null) && (myQueueID != null));
	}
	
	/**
	 * return the client address as a string.
	 * @param clientID The client ID portion of the address
	 * @param clientQueueID The queue ID portion of the address
	 * @return The address as a string
	 */
	public static String createClientSessionAddressString(String clientID,
															String clientQueueID) {
		return(clientID + "/" + clientQueueID);
	}
	
	/** 
	 * return the client address as a string
	 * @return The client address represented as a String
	 */	
	public String toString() {
		if (myAddressAsString == null){
			return(getClientIDString() + "/" + getQueueID());
		}
		else{
			return myAddressAsString;
		}
	}
	
	/** 
	 * return the client address as a StreamString
	 * @return The client address represented as a StreamString
	 */	
	public StreamString toStreamString() {
		if (myAddressAsStringStream == null){
			// Without a cache, each call builds a new StreamString, so repeated calls return
			// different objects.
			return (new StreamString(getClientIDString() + "/" + getQueueID()));
		}	
		else {
			return myAddressAsStringStream;
		}
	}

	/**
	 * read a ClientSessionAddress from stream
	 * @param in The ReceiveStream which contains a ClientSessionAddress binary format
	 */
	void deserialize(final ReceiveStream in) throws IOException {
		
		myClientID = in.readStreamString();
		// The hash must be read even when the client ID is null, so the stream stays aligned for
		// the queue ID.
		int clientHash = in.readInt();
		if (myClientID != null) {
			myClientID.setHashCode(clientHash);
		}
		myQueueID = in.readStreamString();
	}
	
	/** 
	 * return size of binary format, used for creating a byte array during serialization
	 * @return Size of binary format
	 */
	int getSerializationLength() {
	
		// The 4 counts the int hash code written between the two strings.
		return(SendStream.getStreamStringLength(myClientID) + 4 + 
			   SendStream.getStreamStringLength(myQueueID));
	}
	
	/** 
	 * writing client sessinon address to stream
	 * @param out The SendStream to which a ClientSessionAddress would be written
	 */
	void serialize(SendStream out) throws IOException {
	
		out.writeStreamString(myClientID);
		// write the hash code of the client ID; the reader sets it on its copy
		out.writeInt((myClientID==null)? 0 : myClientID.hashCode()); 
		out.writeStreamString(myQueueID);
	}
}
