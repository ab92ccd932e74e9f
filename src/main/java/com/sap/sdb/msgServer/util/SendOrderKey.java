/*
 * Value key made of a message ID, a consumer ID and a queue flag, with equality over all three and
 * a fixed binary layout. serialize writes two longs and a boolean, and deserialize reads them back
 * in that order. getSerializationLength gives the 17 bytes (8 + 8 + 1) this layout takes.
 */
package com.sap.sdb.msgServer.util;

import java.io.IOException;

public class SendOrderKey {
	
	private long    myMessageID;
	private long    myConsumerID;
	private boolean myIsQueueMessage;

	public SendOrderKey(long messageID, long consumerID, boolean isQueueMessage) {
		myMessageID    = messageID;
		myConsumerID   = consumerID;
		myIsQueueMessage = isQueueMessage;
	}
	
	public long getMessageID() {
		return myMessageID;
	}
	
	public long getConsumerID() {
		return myConsumerID;
	}
	
	public boolean isQueueMessage() {
		return myIsQueueMessage;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof SendOrderKey)) {
			return false;
		}
		SendOrderKey other = (SendOrderKey)obj;
		return (myMessageID == other.myMessageID) && (myConsumerID == other.myConsumerID) && (myIsQueueMessage == other.myIsQueueMessage);
	}
	
	public int hashCode() {
		// Hashes the message ID alone, which stays consistent with equals because equal keys share
		// it; keys that differ only in consumer or flag land in the same bucket.
		return new Long(myMessageID).hashCode();
	}

	static SendOrderKey deserialize(ReceiveStream in) throws IOException {
		SendOrderKey key = new SendOrderKey(0L, 0L, false);
		key.myMessageID  = in.readLong();
		key.myConsumerID = in.readLong();
		key.myIsQueueMessage = in.readBoolean();
		return key;
	}
	
	static int getSerializationLength() {
		return SendReceiveStreamConstants.LONG_SIZE + SendReceiveStreamConstants.LONG_SIZE + SendReceiveStreamConstants.BOOLEAN_SIZE;
	}
	
	void serialize(SendStream out) throws IOException {
		out.writeLong(myMessageID);
		out.writeLong(myConsumerID);
		out.writeBoolean(myIsQueueMessage);
	}
}
