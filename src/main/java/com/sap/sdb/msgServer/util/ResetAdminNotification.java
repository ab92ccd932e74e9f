/*
 * Admin notification that carries a message ID, a consumer ID, and queue and durability flags on
 * top of the AdminNotification header. The package-private constructor makes an empty instance for
 * readFromStream to fill, and readFromStream must read the fields in the same order that
 * writeToStream writes them.
 */
package com.sap.sdb.msgServer.util;

import java.io.IOException;

public class ResetAdminNotification extends AdminNotification {
	
	private boolean myIsQueue;
	private boolean myIsDurable;
	private long    myConsumerID;
	private long    myMessageID;

	// constructor for communication via stream - fields are read later

	ResetAdminNotification() {
		myIsQueue    = false;
		myConsumerID = 0L;
		myMessageID  = 0L;
		myIsDurable  = false;
	}

	// normal constructor for administration

	public ResetAdminNotification(long messageID, long consumerID, boolean isQueue, boolean isDurable) {
		super(-1);
		myMessageID  = messageID;
		myConsumerID = consumerID;
		myIsQueue    = isQueue;
		myIsDurable  = isDurable;
	}

	public boolean getIsDurable() {
		return myIsDurable;
	}

	public boolean getIsQueue() {
		return myIsQueue;
	}

	public long getConsumerID() {
		return myConsumerID;
	}

	public long getMessageID() {
		return myMessageID;
	}

	void readFromStream(ReceiveStream in) throws IOException {
		super.deserialize(in);
		myIsQueue    = in.readBoolean();
		myIsDurable  = in.readBoolean();
		myConsumerID = in.readLong();
		myMessageID  = in.readLong();
	}

	void writeToStream(SendStream out) throws IOException {
		// The 18 equals the bytes written after the header: two booleans of one byte each and two
		// longs of eight bytes each.
		super.serialize(out, 8, 18);
		out.writeBoolean(myIsQueue);
		out.writeBoolean(myIsDurable);
		out.writeLong   (myConsumerID);
		out.writeLong   (myMessageID);
	}

}
