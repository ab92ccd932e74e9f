/*
 * Holds the attributes of a consumer, each paired with a flag recording whether its setter has
 * been called. isValid is true only after every one of the eight setters has run at least once.
 * Values left at their defaults do not count, and setting a field to null still counts as set.
 */
package com.sap.sdb.msgServer.util;

import com.sap.sdb.msgServer.Resources;

public class ConsumerEntity {
	
	public static final int CONSUMER_STATE_DELETED = 0;
	public static final int CONSUMER_STATE_INACTIVE = 1;
	public static final int CONSUMER_STATE_ACTIVE = 2;
	
	private long mID;
	private String mClient;
	private long mDestination;
	private int mType;
	private int mState;
	private String mSubscription;
	private String mMsgSelector;
	private boolean mNoLocal;
	
	//mark fields as being set
	private boolean mIDIsSet = false;
	private boolean mClientIsSet = false;
	private boolean mDestinationIsSet = false;
	private boolean mTypeIsSet = false;
	private boolean mStateIsSet = false;
	private boolean mSubscriptionIsSet = false;
	private boolean mMsgSelectorIsSet = false;
	private boolean mNoLocalIsSet = false;
	
	public ConsumerEntity() {
	}
	
	public void setClient(String client) {
		mClient = client;
		mClientIsSet = true;
	}
	
	public String getClient() {
		return mClient;
	}
	
	/**
	 * Returns the client text up to its first slash. For example, "host:1234/q1" yields
	 * "host:1234". A client without a slash is returned whole, and a null client yields null.
	 */
	public StreamString getClientNetworkAddress() {
		String retStr = mClient;
		
		StreamString retval = null;
		
		if (retStr != null) {
			int firstSlash = retStr.indexOf("/");
			if (firstSlash != -1) {
				retStr = retStr.substring(0, firstSlash);
			}
			retval = new StreamString(retStr);
		}
		return(retval);
	}
	
	public void setID(long ID) {
		mID = ID;
		mIDIsSet = true;
	}
	
	public long getID() {
		return mID;
	}
	
	public void setSubscription(String subscription) {
		mSubscription = subscription;
		mSubscriptionIsSet = true;
	}
	
	public String getSubscription() {
		return mSubscription;
	}
	
	public void setDestination(long destID) {
		mDestination = destID;
		mDestinationIsSet = true;
	}
	
	public long getDestination() {
		return mDestination;
	}
	
	public void setType(int type) {
		mType = type;
		mTypeIsSet = true;
	}
	
	public int getType() {
		return mType;
	}
	
	public void setMessageSelector(String msgSelector) {
		mMsgSelector = msgSelector;
		mMsgSelectorIsSet = true;
	}
	
	public String getMessageSelector() {
		return mMsgSelector;
	}
	
	public void setState(int state) {
		mState = state;
		mStateIsSet = true;
	}
	
	public int getState() {
		return mState;
	}
	
	/**
	 * Maps each of the three state constants to its resource text. Any other value, including an
	 * unset state of 0, falls into the comparisons as usual: 0 gives the deleted text, and numbers
	 * outside 0 to 2 give the invalid-state text.
	 */
	public String getStateAsString() {
		if (mState == CONSUMER_STATE_DELETED) {
			return(Resources.getString("ConsumerEntity.deleted"));
		}
		else if (mState == CONSUMER_STATE_INACTIVE) {
			return(Resources.getString("ConsumerEntity.inactive"));
		}
		else if (mState == CONSUMER_STATE_ACTIVE) {
			return(Resources.getString("ConsumerEntity.active"));
		}
		return Resources.getString("ConsumerEntity.invalid_state");
		}
	
	public void setNoLocal(boolean noLocal) {
		mNoLocal = noLocal;
		mNoLocalIsSet = true;
	}
	
	public boolean getNoLocal() {
		return mNoLocal;
	}
	
	/**
	 * An object from the no-argument constructor is invalid until all of its setters have been
	 * called.
	 */
	public boolean isValid() {
		return(mIDIsSet && mClientIsSet && mDestinationIsSet &&
				mTypeIsSet && mStateIsSet && mSubscriptionIsSet &&
				mMsgSelectorIsSet && mNoLocalIsSet);
	}
}
