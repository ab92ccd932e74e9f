/*
 * Admin notification that carries a destination's name, its queue and temporary flags, and an int
 * subtype. writeToStream writes a header with type code 6 and the payload length, followed by the
 * fields in a fixed order. readFromStream must read them back in that same order. The
 * authentication list is never written to the stream, so a deserialized instance always has an
 * empty list.
 */
package com.sap.sdb.msgServer.util;

import java.io.IOException;
import java.util.Vector;

public class DestinationAdminNotification extends AdminNotification {
	
	private StreamString m_DestinationName;
	
	private boolean m_IsQueue;
	
	private boolean m_IsTempDest;
	
	private int m_Type;
	
	/**
	 * Transient and absent from writeToStream; entries added through setDestinationAuth stay on
	 * the local object only.
	 */
	private transient Vector m_authentication; //Vector with DestinationAuth
 
	//constant values for sub types
	final public static transient int CREATE_DESTINATION = 0;
	final public static transient int DROP_DESTINATION = 1;
	final public static transient int GET_SENDORDER_COUNT = 2;
	

	/**
	 * Used on the receiving side, where readFromStream fills the fields afterward.
	 */
	DestinationAdminNotification() {
		m_DestinationName = null;
		m_IsQueue = false;
		m_IsTempDest = false;
		m_Type = 0;
		m_authentication = new Vector();
	}
	
	public DestinationAdminNotification(int type,
	                                    boolean isQueue,
                                        boolean isTempDest,
                                        String destinationName) {
		super(type);
		// The type is stored here as well as passed to super, because it is written again as the
		// payload's trailing int.
		m_Type = type;
		m_DestinationName = StreamString.create(destinationName);
		m_IsQueue = isQueue;
		m_IsTempDest = isTempDest;	
		m_authentication = new Vector();
	}
	
	public Vector getAuthentication() {
		return m_authentication;
	}
	
	public boolean getIsQueue() {
		return(m_IsQueue);
	}
	
	public boolean getIsTempDest() {
		return(m_IsTempDest);
	}
	
	public String getDestinationName() {
		return(StreamString.getString(m_DestinationName));
	}
	
	void readFromStream(ReceiveStream in) throws IOException {
		
		super.deserialize(in);
		m_DestinationName = in.readStreamString();
		m_IsQueue = in.readBoolean();
		m_IsTempDest = in.readBoolean();
		m_Type = in.readInt();
	}

	/**
	 * The payload is the encoded name length plus one byte for each boolean plus 4 for the int.
	 */
	void writeToStream(SendStream out) throws IOException {
	
		//payload length: destination name + two booleans + int
		super.serialize(out, 6,
						SendStream.getStreamStringLength(m_DestinationName) +
						2 + 4);
		
		out.writeStreamString(m_DestinationName);
		out.writeBoolean(m_IsQueue);
		out.writeBoolean(m_IsTempDest);
		out.writeInt(m_Type);
	}

	public void setDestinationAuth(DestinationAuth auth) {
		m_authentication.add(auth);
	}	
}
