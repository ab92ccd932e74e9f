package com.sap.sdb.msgServer.util;

import java.io.IOException;

public class DeactivateAdminNotification extends AdminNotification {
	
	//true: to unsubscribe false: to unregister
	private boolean myRemove;
	
	//used by the server for the deactivation of a consumer
	private long myConsumerID;

	//used by the server for the destination in case of a register/unregister consumer 
	private StreamString myReceiverClientAddress;
	
	final public static transient int UNREGISTER_DESTINATION = 0;
	final public static transient int UNSUBSCRIBE_DESTINATION = 1;
	final public static transient int IGNORE_CONSUMER_BY_SENDORDER_POLLING = 2;
	final public static transient int TAKE_INTO_ACCOUNT_CONSUMER_BY_SENDORDER_POLLING = 3;


	/**
	 * The package-private constructor serves readFromStream, which overwrites every field.
	 */
	DeactivateAdminNotification() {
		myRemove = false;
		myConsumerID = 0;
		myReceiverClientAddress = null;
	}
	
	public DeactivateAdminNotification(int type, String receiverClientAddress, 
								  boolean remove, long consumerID) {
		super(type);
		myConsumerID = consumerID;
		myRemove = remove;
		// The receiver address is wrapped in a new StreamString, which is what writeToStream
		// sends.
		myReceiverClientAddress = new StreamString(receiverClientAddress);
	}
	
	public boolean getRemove() {
		return(myRemove);
	}

	public long getConsumerID() {
		return(myConsumerID);
	}

	public StreamString getReceiverClientAddress() {
		return(myReceiverClientAddress);
	}
	
	void readFromStream(ReceiveStream in) throws IOException {
		
		super.deserialize(in);
		// The read order must mirror writeToStream: boolean, long, receiver address.
		myRemove = in.readBoolean();
		myConsumerID = in.readLong();
		myReceiverClientAddress = in.readStreamString();
	}
	
	
	void writeToStream(SendStream out) throws IOException {
	
		//header with type and payload length (boolean + long + receiver address)
		super.serialize(out, 5, 
						9 + SendStream.getStreamStringLength(myReceiverClientAddress));

		// The 9 bytes in the length are 1 for this boolean and 8 for the consumer ID.
		out.writeBoolean(myRemove);
		out.writeLong(myConsumerID);
		out.writeStreamString(myReceiverClientAddress);
	}
}
