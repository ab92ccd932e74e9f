/*
 * Base notification for administrative requests: it passes the string "adm" and signature 3 and
 * writes no payload of its own, so the length it gives is 0.
 */
package com.sap.sdb.msgServer.util;

import java.io.IOException;

public class AdminNotification extends Notification {
	
	AdminNotification()
	{
		super();
	}
	
	public AdminNotification(int requestType) {
		super(requestType, "adm");
	}

	void readFromStream( ReceiveStream in )
		throws IOException
	{
		super.deserialize(in);
	}
	
	void writeToStream(SendStream out)
		throws IOException
	{
		super.serialize(out, 3, 0);
	}

}
