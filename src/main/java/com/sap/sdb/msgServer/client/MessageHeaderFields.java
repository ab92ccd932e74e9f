package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.DeliveryModeImpl;
import com.sap.sdb.msgServer.util.ReceiveStream;
import com.sap.sdb.msgServer.util.SendStream;
import com.sap.sdb.msgServer.util.StreamString;

import java.io.IOException;

/**
 * The MessageHeaderFields class contains the fields of the header of a JMS message
 *
 */

public class MessageHeaderFields {

	private boolean myJMSRedelivered;
	private int myJMSDeliveryMode;
	private int myJMSPriority;
	private long myJMSExpiration;
	private long myJMSTimestamp;

	/**
	 * Text fields are held as StreamString; setters convert with StreamString.create and getters
	 * back with StreamString.getString.
	 */
	private StreamString myJMSMessageID;
	private StreamString myJMSCorrelationID;
	private StreamString myJMSType;

	public MessageHeaderFields() {
		// initialize all members with default values
		myJMSRedelivered = false;
		// 2 equals javax.jms.DeliveryMode.PERSISTENT, the JMS default delivery mode.
		myJMSDeliveryMode = 2;
		myJMSPriority = 0;
		myJMSExpiration = 0;
		myJMSTimestamp = 0;
		myJMSMessageID = null;
		myJMSCorrelationID = null;
		myJMSType = null;
	}

	/**
	 * returns the correlation ID of a message <CODE>(java.lang.String)</CODE>
	 * @return the correlationID of the message <CODE>(java.lang.String)</CODE>
	 */
	public String getJMSCorrelationID() {
		return StreamString.getString(myJMSCorrelationID);
	}

	/**
	 * returns the message delivery mode for this message
	 * @return the delivery mode
	 */
	public int getJMSDeliveryMode() {
		return myJMSDeliveryMode;
	}

	/**
	 * returns the message's expiration value
	 * <CODE>(long)</CODE>
	 * @return the message's expiration value
	 */
	public long getJMSExpiration() {
		return myJMSExpiration;
	}

	/**
	 * returns a message's ID
	 * <CODE>(java.lang.String)</CODE>
	 * @return the message's ID
	 */
	public String getJMSMessageID() {
		return StreamString.getString(myJMSMessageID);
	}

	/**
	 * returns the message's priority level
	 * <CODE>(int)</CODE>
	 * @return the message's priority level
	 */
	public int getJMSPriority() {
		return myJMSPriority;
	}

	/**
	 * returns an indication if the message is
	 * redelivered <CODE>(boolean)</CODE>
	 * @return indication if a message is redelivered
	 */
	public boolean getJMSRedelivered() {
		return myJMSRedelivered;
	}

	/**
	 * returns the message's timestamp <CODE>(long)</CODE>
	 * @return the message's timestamp
	 */
	public long getJMSTimestamp() {
		return myJMSTimestamp;
	}

	/**
	 * returns the message's type identifier <CODE>(java.lang.String)</CODE>
	 * @return the message's type identifier
	 */
	public String getJMSType() {
		return StreamString.getString(myJMSType);
	}

	/**
	 * sets the correlation ID for a  message
	 * @param correlationID	the message's correlationID <CODE>(java.lang.String)</CODE>
	 */
	public void setJMSCorrelationID(String correlationID) {
		myJMSCorrelationID = StreamString.create(correlationID);
	}

	/**
	 * sets the message delivery mode
	 * @param deliveryMode		the message's delivery mode
	 */
	public void setJMSDeliveryMode(int deliveryMode) {
		// An invalid mode is ignored silently and the previous mode is kept.
		if (DeliveryModeImpl.isValid(deliveryMode))
			myJMSDeliveryMode = deliveryMode;
	}

	/**
	 * sets the message's expiration value
	 * @param expiration	the message's expiration value
	 */
	public void setJMSExpiration(long expiration) {
		myJMSExpiration = expiration;
	}

	/**
	 * sets the message's ID
	 * @param id	the message's ID <CODE>(java.lang.String)</CODE>
	 */
	public void setJMSMessageID(String id) {
		myJMSMessageID = StreamString.create(id);
	}

	/**
	 * sets the message's priority level
	 * @param priority	the message's priority level
	 */
	public void setJMSPriority(int priority) {
		// No range check; any int is stored and written to the stream.
		myJMSPriority = priority;
	}

	/**
	 * specifies whether a message is redelivered or not
	 * @param redelivered	an indication of whether this is a redelivered message
	 */
	public void setJMSRedelivered(boolean redelivered) {
		myJMSRedelivered = redelivered;
	}

	/**
	 * sets the message timestamp
	 * @param timestamp	the message timestamp
	 */
	public void setJMSTimestamp(long timestamp) {
		myJMSTimestamp = timestamp;
	}

	/**
	 * sets the message's type
	 * @param type	the message type identifier supplied by the client
	 */
	public void setJMSType(String type) {
		myJMSType = StreamString.create(type);
	}

	//*****************************************
	// Stream serialization
	//*****************************************

	/**
	 * 
	 * @return size of current object
	 */
	int getWriteToStreamLength() {
		// Fixed part is 25 bytes: 1 boolean, 2 ints of 4, 2 longs of 8 (1 + 8 + 16). The three
		// strings add their encoded lengths. Must stay in step with writeToStream.
		return 1 + 4 + 4 + 8 + 8 + SendStream.getStreamStringLength(myJMSMessageID)
				+ SendStream.getStreamStringLength(myJMSCorrelationID) + SendStream.getStreamStringLength(myJMSType);
	}

	/**
	 * read the MessageHeaderFields
	 * @param in	ReceiveStream which to read from
	 */
	void readFromStream(ReceiveStream in) throws IOException {
		// Field order must match writeToStream exactly, or every later field is misread.
		myJMSRedelivered = in.readBoolean();
		myJMSDeliveryMode = in.readInt();
		myJMSPriority = in.readInt();
		myJMSExpiration = in.readLong();
		myJMSTimestamp = in.readLong();
		myJMSMessageID = in.readStreamString();
		myJMSCorrelationID = in.readStreamString();
		myJMSType = in.readStreamString();
	}

	/**
	 * write the header fields as they are set
	 * @param out	SendStream
	 */
	void writeToStream(SendStream out) throws IOException {
		// Writes the stored redelivered flag.
		writeToStream(out, myJMSRedelivered);
	}

	/**
	 * write the MessageHeaderFields with redelivery flag
	 * @param out	SendStream
	 * @param redelivery value for JMSRedelivered
	 */
	void writeToStream(SendStream out, boolean redelivery) throws IOException {
		// The redelivery argument is written in place of the stored flag without changing it.
		out.writeBoolean(redelivery);
		out.writeInt(myJMSDeliveryMode);
		out.writeInt(myJMSPriority);
		out.writeLong(myJMSExpiration);
		out.writeLong(myJMSTimestamp);
		out.writeStreamString(myJMSMessageID);
		out.writeStreamString(myJMSCorrelationID);
		out.writeStreamString(myJMSType);
	}
}
