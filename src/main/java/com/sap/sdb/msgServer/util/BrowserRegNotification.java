/*
 * Registers or unregisters a browser by ID, with a message selector. Unlike the other
 * notifications here, it keeps the selector as a plain String and uses readString and writeString.
 */
package com.sap.sdb.msgServer.util;

import java.io.IOException;

public class BrowserRegNotification extends Notification {

	private long myID;
	private boolean myRegister;
	private String myMsgSelector;
	
	BrowserRegNotification()
	{
		super();
		myID = 0;
		myRegister = false;
		myMsgSelector = null;
	}

	public BrowserRegNotification( boolean register, long id, String msgSelector) {
		super("adm");
		myID = id;
		myRegister = register;
		myMsgSelector = msgSelector;
	}

	public String getMsgSelector()
	{
		return myMsgSelector;
	}

	public boolean getRegister()
	{
		return myRegister;
	}

	public long getID()
	{
		return myID;
	}

	void readFromStream(ReceiveStream in)
		throws IOException {

		super.deserialize(in);

		//read attributes
		myID = in.readLong();
		myRegister = in.readBoolean();
		myMsgSelector = in.readString();
	}

	/**
	 * Writes the ID, the register flag and then the selector, the order readFromStream expects.
	 */
	void writeToStream(SendStream out)
		throws IOException {

		//header
		super.serialize(out,
					   16, //signature
					   -1 //length not known in advance
					  );

		//attributes
		out.writeLong(myID);
		out.writeBoolean(myRegister);
		out.writeString(myMsgSelector);
	}

}
