/*
 * Holds one pending delivery of a message to a consumer: identifiers, ordering values, the message
 * once it is set, the receiving client address with its derived server channel, and a processing
 * state. The constructor and init set the same fields, so an instance can be re-initialised with
 * init. Re-initialising also returns the state to IN_BUILD_QUEUE and clears the message, address,
 * channel and key. The state changes only through the setIs setters and is read through the is
 * predicates. No setter checks the current state, so any order of calls is accepted.
 */
package com.sap.sdb.msgServer.util;

public class SendNotification {

	// identification of the stored object and pooling

	private long myMessageID;
	private long myConsumerID;
	
	// necessary ordering by:
	//  - destination (queue or topic)
	//  - persistent msg
	//  - transaction within session
	//  - sequence within transaction
	
	private long    myDestination;
	private int     myDeliveryMode;
	private int     myPriority;
	private long    myTransSequence;
	private long    myMsgSequence;
	private boolean myWasAlreadyDelivered;
	private boolean myIsQueueSendNotification;
	
	// the received message
	
	private MessageNotification myMessage;
	
	// target client queue and its server
	
	private StreamString myReceiverClientAddress;
	private StreamString myServerChannel;
	
	// send message state
	
	private int            myMessageState;
	private SendOrderKey   myKey;
	
	// state of message
	
	private static final int IN_BUILD_QUEUE      = 0;
	private static final int USED_BY_MESSAGE_BUILDER  = 1;
	private static final int READY_TO_SEND       = 2;
	private static final int IN_SEND_QUEUE       = 3;
	private static final int USED_BY_SOCKET_WRITER = 4;

	public SendNotification(long messageID, long consumerID, long destination, int modeDelivery, int priority,
						long transSequence, long msgSequence, boolean wasAlreadyDelivered, boolean isQueueSendNotification) {
		init(messageID, consumerID, destination, modeDelivery, priority, transSequence, msgSequence, wasAlreadyDelivered, isQueueSendNotification);
	}

	public void init(long messageID, long consumerID, long destination, int modeDelivery, int priority,
					long transSequence, long msgSequence, boolean wasAlreadyDelivered, boolean isQueueSendNotification) {
		myMessageID             = messageID;
		myConsumerID            = consumerID;
		myDestination           = destination;
		myTransSequence         = transSequence;
		myMsgSequence           = msgSequence;
		myDeliveryMode          = modeDelivery;
		myPriority              = priority;
		myMessageState          = IN_BUILD_QUEUE;
		myWasAlreadyDelivered   = wasAlreadyDelivered;
		myIsQueueSendNotification = isQueueSendNotification;
		myMessage               = null;
		myReceiverClientAddress = null;
		myServerChannel         = null;
		myKey                   = null;
	}

	/**
	 * Resets only the IDs, the destination and the message; delivery mode, priority, sequences,
	 * flags, state, address and key keep their values until init runs.
	 */
	public void clear() {
		myMessageID = 0L;
		myConsumerID = 0L;
		myDestination = 0L;
		myMessage = null;
	}

	public long getConsumerID() {
		return myConsumerID;
	}

	public void setConsumerID(long consumerID) {
		myConsumerID = consumerID;
	}

	public long getDestinationID() {
		return myDestination;
	}

	public int getDeliveryMode() {
		return myDeliveryMode;
	}
	
	public boolean getIsQueueSendNotification() {
		return myIsQueueSendNotification;
	}
	
	public SendOrderKey getKey() {
		return myKey;
	}

	public MessageNotification getMessage() {
		return myMessage;
	}
	
	public long getMessageID() {
		return myMessageID;
	}

	public long getMsgSequence() {
		return myMsgSequence;
	}
	
	public int getPriority() {
		return myPriority;
	}
	
	public long getTransSequence() {
		return myTransSequence;
	}
	
	public boolean getWasAlreadyDelivered() {
		return myWasAlreadyDelivered;
	}
	
	public boolean isBuildMessage() {
		return (myMessageState == USED_BY_MESSAGE_BUILDER);
	}

	public boolean isInSendQueue() {
		return (myMessageState == IN_SEND_QUEUE);
	}

	public boolean isReadyToSend() {
		return (myMessageState == READY_TO_SEND);
	}

	public boolean isSending() {
		return (myMessageState == USED_BY_SOCKET_WRITER);
	}
	
	public void setReceiverClientAddress(StreamString receiverClientAddress) {
		// The address must be stored before the helper runs, because the helper reads the field
		// rather than its argument; a null address sets both fields to null.
		myReceiverClientAddress = receiverClientAddress;
		myServerChannel         = getServerChannelFromClientAdress(receiverClientAddress);
	}
	
	public StreamString getReceiverClientAddress() {
		return myReceiverClientAddress;
	}

	public StreamString getServerChannel() {
		return myServerChannel;
	}

	private StreamString getServerChannelFromClientAdress(StreamString receiverClientAddress) {
	
		if (receiverClientAddress == null) {
			return null;
		}
		
		String channel = myReceiverClientAddress.getString();

		// The channel is the text before the first slash, so an address such as srv1/queueA yields
		// srv1.
		channel = channel.substring(0, channel.indexOf("/"));
		
		return new StreamString(channel);
	}

	public void setMessage(MessageNotification message) {
		myMessage = message;
	}
	
	public void setIsBuildMessage() {
		myMessageState = USED_BY_MESSAGE_BUILDER;
	}
	
	public void setIsInSendQueue() {
		myMessageState = IN_SEND_QUEUE;
	}
	
	public void setIsReadyToSend() {
		myMessageState = READY_TO_SEND;
	}
	
	public void setIsSending() {
		myMessageState = USED_BY_SOCKET_WRITER;
	}

}
