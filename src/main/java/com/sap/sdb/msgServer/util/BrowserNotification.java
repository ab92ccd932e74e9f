/*
 * Carries a browse request for a named destination, with the last message ID seen and a browser
 * ID. The two type constants, queue or topic, travel as the request type.
 */
package com.sap.sdb.msgServer.util;

import java.io.IOException;

public class BrowserNotification extends Notification {

	private StreamString _destName;
	private long _lastMessageID;
	private long _id;
	
	public static final int QUEUE_BROWSER_NOTIFICATION = 0;
	public static final int TOPIC_BROWSER_NOTIFICATION = 1;
	
	BrowserNotification()
	{
		super();
		_destName = null;
		_lastMessageID = 0;
		_id = 0;
	}

	/**
	 * The type argument, one of the two constants, becomes the request type, and it is passed
	 * together with the string "rec".
	 */
	public BrowserNotification( String destName, long lastMessageID, long id, int type ) {
		super(type, "rec");
		this._destName = StreamString.create(destName);
		this._lastMessageID = lastMessageID;
		this._id = id;
	}

	public String getDestName() {
		return StreamString.getString(_destName);
	}

	public long getLastMessageID() {
		return _lastMessageID;
	}

	public long getID()
	{
		return _id;
	}

	void readFromStream(ReceiveStream in)
		throws IOException {

		super.deserialize(in);

		//read attributes
		_destName = in.readStreamString();
		_lastMessageID = in.readLong();
		_id = in.readLong();
	}

	/**
	 * The payload length is the destination string's length plus 16 for the two longs, written in
	 * the order readFromStream reads them.
	 */
	void writeToStream(SendStream out)
		throws IOException {

		//header
		super.serialize(out,
					   15, //signature
					     SendStream.getStreamStringLength(_destName)
					   + 8 //last MessageID 
					   + 8 //ID
					  );

		//attributes
		out.writeStreamString(_destName);
		out.writeLong(_lastMessageID);
		out.writeLong(_id);
	}

}
