/*
 * Base for queue and topic destinations and their temporary forms. It holds the destination name
 * and moves it on the wire as a one-byte kind code followed by the name. getDestinationFromStream
 * reads the code and hands the rest of the stream to the matching subclass reader, and serialize
 * writes the same layout for a given code.
 */
package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.ReceiveStream;
import com.sap.sdb.msgServer.util.SendStream;

import java.io.IOException;
import java.io.Serializable;
import java.io.StreamCorruptedException;

import javax.jms.Destination;

public abstract class DestinationImpl implements Destination, Serializable {
	/**
	 * Kind codes written as the first byte of a serialized destination; getDestinationFromStream
	 * maps them back to the subclass readers.
	 */
	static final int DESTINATION_QUEUE = 1;
	static final int DESTINATION_TOPIC = 2;
	static final int DESTINATION_TEMP_QUEUE = 3;
	static final int DESTINATION_TEMP_TOPIC = 4;

	private String myName;

	DestinationImpl() {
		myName = null;
	}

	DestinationImpl(String name) {
		myName = name;
	}

    public String getDestinationName() 
    {
        return myName;
    }

    void deserialize(ReceiveStream in) throws IOException 
    {
        myName = in.readString();
    }

    static public DestinationImpl getDestinationFromStream(ReceiveStream in)
        throws IOException 
	{
		// Any other code, for example 0 or 5, throws StreamCorruptedException.
		int destinationClassType = in.readByte();
		switch (destinationClassType) {
			case DESTINATION_QUEUE :
				return QueueImpl.readFromStream(in);
			case DESTINATION_TOPIC :
				return TopicImpl.readFromStream(in);
			case DESTINATION_TEMP_QUEUE :
				return TemporaryQueueImpl.readFromStream(in);
			case DESTINATION_TEMP_TOPIC :
				return TemporaryTopicImpl.readFromStream(in);
			default :
				throw new StreamCorruptedException(
						"unknown Destination class type: "+ destinationClassType);
		}
	}

	void serialize(SendStream out, int destination) throws IOException 
	{
		out.writeByte(destination);
		out.writeString(myName);
	}

	public abstract void writeToStream(SendStream out) throws IOException;

	/**
	 * Destinations of the same kind and name are equal, wherever they were created.
	 */
	public boolean equals(Object obj) {
		// Requires exactly the same class, so a queue and a temporary queue with the same name are
		// not equal; String.valueOf lets null names be compared without a NullPointerException.
		return (obj != null) && (obj.getClass() == getClass())
				&& String.valueOf(myName).equals(String.valueOf(((DestinationImpl) obj).myName));
	}

	public int hashCode() {
		// Hashes the same string form of the name that equals compares, so equal destinations get
		// equal hashes.
		return String.valueOf(myName).hashCode();
	}

	public String toString() {
		return myName;
	}
}
