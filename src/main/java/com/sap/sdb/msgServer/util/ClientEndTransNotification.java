package com.sap.sdb.msgServer.util;

import java.io.IOException;
import java.util.Vector;

/** 
 * notification sent from client to server at the end of a transaction (commit or rollback)
 */
public class ClientEndTransNotification extends Notification {

	//number of transient messages sent by the client
	private int myTransientSentCount;

	//number of persistent messages sent by the client
	private int myPersistentSentCount;

	//ID of the transaction
	private long myTransactionID;

	//contains references to the received transient messages by the client
	private Vector myWriteTransientSendOrderKeys = null;

	//contains references to the received persistent messages by the client
	private Vector myWritePersistentSendOrderKeys = null;

	//contains references to the received transient messages by the client
	private SendOrderKey[] myReadTransientSendOrderKeys = null;

	//contains references to the received persistent messages by the client
	private SendOrderKey[] myReadPersistentSendOrderKeys = null;

	/** define the notification type ROLLBACK = 0*/
	public final static int ROLLBACK = 0;
	/** define the notification type COMMIT = 1*/
	public final static int COMMIT = 1;
	
	/** 
	 * constructor
	 */
	public ClientEndTransNotification() {
		// This constructor leaves both write vectors null, so it only suits an instance filled by
		// readFromStream. addReceivedMessage, initForWrite, isEmptyAtClientSide and writeToStream
		// need the capacity constructor.
		super("ack");
		myTransactionID = -1;
		myTransientSentCount = 0;
		myPersistentSentCount = 0;
	}

	/**
	 * constructor
	 * @param aCapacity The initial capacity of the lists of received messages
	 */
	public ClientEndTransNotification(int aCapacity) {
		super("ack");
		myWriteTransientSendOrderKeys = new Vector(aCapacity);
		myWritePersistentSendOrderKeys = new Vector(aCapacity);
		// Must run after the vectors exist, because initForWrite clears them. The transaction ID
		// starts as -1 until set.
		initForWrite(-1);
	}

	/**
	 * a tuple of session queue id and order number of the received message is appended 
	 * to the list of persistent or transient messages
	 * @param aSendOrderKey	This tuple is appended to the list of received message 
	 * @param modeDelivery		Specifies if message is transient (1) or persistent
	 */
	public void addReceivedMessage(final SendOrderKey aSendOrderKey, final int modeDelivery) {
		// Only 1 (JMS DeliveryMode.NON_PERSISTENT) counts as transient. Every other value,
		// including invalid ones, goes to the persistent list.
		if (modeDelivery == 1) {
			myWriteTransientSendOrderKeys.add(aSendOrderKey);
		}
		else {
			myWritePersistentSendOrderKeys.add(aSendOrderKey);
		}
	}

	/**
	 * increase the counter of sent messages
	 * @param modeDelivery		Specifies if message is transient (1) or persistent
	 */
	public void incrSentMessage(final int modeDelivery) {
		if (modeDelivery == 1)
			myTransientSentCount++;
		else
			myPersistentSentCount++;
	}

	/**
	 * initialize this notification for writing mode
	 * @param aTransactionID The ID of the transaction where ClientEndTransNotification is used
	 */
	public void initForWrite(final long aTransactionID) {
		myTransactionID = aTransactionID;
		myTransientSentCount = 0;
		myPersistentSentCount = 0;
		// Clearing instead of reallocating keeps the vectors' capacity when the notification is
		// reused for the next transaction.
		myWriteTransientSendOrderKeys.clear();
		myWritePersistentSendOrderKeys.clear();
	}
	
	/**
	 * return the number of persistent sent messages to server
	 * @return Number of persistent sent messages
	 */
	public int getPersistentSentCount() {
		return myPersistentSentCount;
	}

	/**
	 * get list of references for persistent or transient messages read from the stream.
	 * @param modeDelivery Specifies if message is transient (1) or persistent
	 * @return an array of SendOrderKey that contains a list of identifications of messages
	 */
	public SendOrderKey[] getSendOrderKeys(final int modeDelivery) {
		// Returns null if the list read was empty or readFromStream has not been called. Callers
		// must check for null, not for an empty array.
		return ((modeDelivery == 1)? 
					myReadTransientSendOrderKeys: myReadPersistentSendOrderKeys);
	}

	/**
	 * get ID of the transaction
	 * @return The ID of the transaction
	 */
	public long getTransactionID() {
		return myTransactionID;
	}

	/**
	 * return the number of transient sent messages to server
	 * @return    number transient sent messages to server
	 */
	public int getTransientSentCount() {
		return myTransientSentCount;
	}

	/**
	 * return whether this notification is empty or not. This method is used at client side
	 * @return true if no messages have been sent or received
	 */
	public boolean isEmptyAtClientSide() {
		return ((myTransientSentCount == 0) && 
				(myPersistentSentCount == 0) && 
				myWriteTransientSendOrderKeys.isEmpty() && 
				myWritePersistentSendOrderKeys.isEmpty());
	}

	/**
	 * set the ID of the transaction
	 * @param aTransactionID The ID of the transaction
	 */
	public void setTransactionID(final long aTransactionID) {
		myTransactionID = aTransactionID;
	}

	/**
	 * read a ClientEndTransNotification from stream
	 * @param in The ReceiveStream which contains a ClientEndTransNotification binary format
	 */
	void readFromStream(final ReceiveStream in) throws IOException {
	
		super.deserialize(in);
		// The read order must match writeToStream exactly: transaction ID, transient count,
		// persistent count, transient keys, persistent keys.
		myTransactionID = in.readLong();
		myTransientSentCount = in.readInt();
		myPersistentSentCount = in.readInt();
		myReadTransientSendOrderKeys = readSendOrderKeyList(in);
		myReadPersistentSendOrderKeys = readSendOrderKeyList(in);
	}

	/**
	 * receive list of SendOrderKeys from stream and create a SendOrderKey array
	 * @param in The ReceiveStream which contains a SendOrderKey
	 * @return The list of SendOrderKeys, or null if the list is empty
	 */
	private SendOrderKey[] readSendOrderKeyList(final ReceiveStream in) throws IOException {
	
		SendOrderKey[] list;
		// Each list is prefixed by its int element count. A count of zero or less yields null
		// instead of an empty array.
		final int size = in.readInt();
		
		if (size > 0) {
			// grow the list with the keys actually read instead of sizing it up front
			final Vector keys = new Vector();
			for (int i = 0; i < size; i++) {
				keys.add(SendOrderKey.deserialize(in));
			}
			list = new SendOrderKey[keys.size()];
			keys.copyInto(list);
		}
		else {
			list = null;
		}
		return(list);
	}

	/**
	 * write SendOrderKeys list to stream
	 * @param out The SendStream to which SendOrderKeys list would be written
	 * @param sendOrderKeys The list SendOrderKeys which would be written
	 */
	private void writeSendOrderKeyList(final SendStream out, final Vector sendOrderKeys) throws IOException {
	
		// A null vector is written as count 0, which readSendOrderKeyList turns back into null.
		int size = ((sendOrderKeys == null) ? 0 : sendOrderKeys.size()); 

		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			SendOrderKey soKey = (SendOrderKey) sendOrderKeys.get(i);
			soKey.serialize(out);
		}
	}

	/**
	 * write a ClientEndTransNotification to stream
	 * @param out The SendStream to which a ClientEndTransNotification would be written
	 */
	void writeToStream(final SendStream out) throws IOException {
	
		//payload length: fixed part plus the serialized SendOrderKeys of both lists
		int length = 24 +
					 SendOrderKey.getSerializationLength()*myWriteTransientSendOrderKeys.size() + 
					 SendOrderKey.getSerializationLength()*myWritePersistentSendOrderKeys.size();

		// The 24 fixed bytes are the 8-byte transaction ID, two 4-byte counters and two 4-byte
		// list counts. For example, 3 transient and 2 persistent keys of length L give 24 + 5*L.
		// The 9 is the type code passed to Notification.serialize.
		super.serialize(out, 9, length);
		out.writeLong(myTransactionID);
		out.writeInt(myTransientSentCount);
		out.writeInt(myPersistentSentCount);
		writeSendOrderKeyList(out, myWriteTransientSendOrderKeys);
		writeSendOrderKeyList(out, myWritePersistentSendOrderKeys);
	}
}
