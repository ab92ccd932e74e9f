/*
 * Carries one message acknowledgement: the message and consumer IDs, the delivery mode and whether
 * the message came from a queue, encoded after the common Notification header. writeToStream and
 * readFromStream must handle these fields in the same order.
 */
package com.sap.sdb.msgServer.util;

import java.io.IOException;

public class AckOneMessageByClientNotification extends Notification {
	
	public static final transient int ROLLBACK = 0;
	public static final transient int COMMIT = 1;
		
	private long myMessageID;
	private long myConsumerID;
	/**
	 * Held as a byte because it is written as one byte; setDeliveryMode keeps only the low byte of
	 * the int it is given.
	 */
	private byte myDeliveryMode;
	private boolean myIsQueueMessage;

	AckOneMessageByClientNotification() {
		super();
		myMessageID = 0;
		myConsumerID = 0;
	}

	public AckOneMessageByClientNotification(int requestType, int modeDelivery, long messageID, long ConsumerID, boolean isQueueMessage) {
		super(requestType, "ack");
		myMessageID = messageID;
		myConsumerID = ConsumerID;
		myIsQueueMessage = isQueueMessage;
		setDeliveryMode(modeDelivery);
	}

	public long getConsumerID() {
		return myConsumerID;
	}

	public int getDeliveryMode() {
		return myDeliveryMode;
	}

	public long getMessageID() {
		return myMessageID;
	}
	
	public boolean isQueueMessage() {
		return myIsQueueMessage;
	}

	public void setConsumerID(long consumerID) {
		myConsumerID = consumerID;
	}

	public void setDeliveryMode(int modeDelivery) {
		myDeliveryMode = (byte) modeDelivery;
	}
	
	public void setIsQueueMessage(boolean isQueueMessage) {
		myIsQueueMessage = isQueueMessage;
	}

	public void setMessageID(long messageID) {
		myMessageID = messageID;
	}

	void readFromStream(ReceiveStream in)
		throws IOException {

		super.deserialize(in);

		//read attributes
		myDeliveryMode = in.readByte();
		myMessageID = in.readLong();
		myConsumerID = in.readLong();
		myIsQueueMessage = in.readBoolean();
	}

	/**
	 * The payload length given to the header is 1 + 8 + 8 + 1 = 18 bytes, which matches the four
	 * attributes written below; 2 is the signature argument.
	 */
	void writeToStream(SendStream out)
		throws IOException {

		//header
		super.serialize(out,
					   2, //signature
					   + 1 //delivery mode
					   + 8 //message ID
					   + 8 //consumer ID
					   + 1 //isQueueMessage
					);

		//attributes
		out.writeByte(myDeliveryMode);
		out.writeLong(myMessageID);
		out.writeLong(myConsumerID);
		out.writeBoolean(myIsQueueMessage);
	}
}
