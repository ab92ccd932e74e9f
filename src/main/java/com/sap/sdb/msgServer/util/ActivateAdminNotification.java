/*
 * Describes a consumer or subscription to activate: destination, subscription, client ID, session
 * queue, listener, selector, consumer ID, and flags for queue, durability, activity and no-local
 * delivery. Strings are kept as StreamString values, wrapped on the way in by StreamString.create
 * and unwrapped on the way out by StreamString.getString. The client ID is the exception: callers
 * pass it in and get it back as a StreamString. writeToStream measures each variable-length field
 * first so the header carries the exact payload size, and readFromStream reads the fields back in
 * the same order.
 */
package com.sap.sdb.msgServer.util;

import java.io.IOException;

public class ActivateAdminNotification extends AdminNotification
{
    private StreamString myDestinationName;
    private StreamString mySubscriptionName;
    private StreamString myClientID;
    private StreamString mySessionQueueID;
    private StreamString myMsgSelector;
    private Integer mySessionListenerID;
    private long myConsumerID;
    private boolean myIsQueue;
    private boolean myIsDurable;
    private boolean myIsActive;
    private boolean myNoLocal;
    /**
     * The stream methods neither write nor read this flag, so it exists only on the instance where
     * setSecondTry was called.
     */
    private boolean mySecondTry;

    /**
     * Sets every field to its empty value; readFromStream later replaces all of them except
     * mySecondTry.
     */
    ActivateAdminNotification()
    {
        super();
        myDestinationName = null;
        mySubscriptionName = null;
        myClientID = null;
        mySessionQueueID = null;
        myMsgSelector = null;
        mySessionListenerID = null;
        myConsumerID = 0;
        myIsQueue = false;
        myIsDurable = false;
        myIsActive = false;
        myNoLocal = false;
        mySecondTry = false;
    }

    public ActivateAdminNotification(String     destinationName,
                                     String     subscriptionName,
                                     StreamString     clientID,
                                     String     sessionQueueID,
                                     Integer    sessionListenerID,
                                     boolean    isQueue,
                                     boolean    isDurable,
                                     long       consumerID,
                                     String     msgSelector,
                                     boolean    isActive,
                                     boolean    bNoLocal)
    {
        // Every activation built through this constructor uses -1 as its request type.
        super(-1);
        myDestinationName = StreamString.create(destinationName);
        mySubscriptionName = StreamString.create(subscriptionName);
        // The client ID is stored exactly as passed, while the other strings are wrapped with
        // StreamString.create.
        myClientID = clientID;
        mySessionQueueID = StreamString.create(sessionQueueID);
        mySessionListenerID = sessionListenerID;
        myIsQueue = isQueue;
        myIsDurable = isDurable;
        myConsumerID = consumerID;
        myMsgSelector = StreamString.create(msgSelector);
        myIsActive = isActive;
        myNoLocal = bNoLocal;
    }

    public boolean getIsDurable()
    {
        return myIsDurable;
    }
	
    public boolean getNoLocal()
    {
        return myNoLocal;
    }

    public boolean getIsQueue()
    {
        return myIsQueue;
    }

    public String getDestinationName()
    {
        return StreamString.getString(myDestinationName);
    }

    public String getSubscriptionName()
    {
        return StreamString.getString(mySubscriptionName);
    }

    public StreamString getClientID()
    {
        return myClientID;
    }

    public String getSessionQueueID()
    {
        return StreamString.getString(mySessionQueueID);
    }

    public Integer getSessionListenerID()
    {
        return mySessionListenerID;
    }

    public long getConsumerID()
    {
        return myConsumerID;
    }

    public String getMessageSelector()
    {
        return StreamString.getString(myMsgSelector);
    }

    public boolean getIsActive()
    {
        return myIsActive;
    }
    
    /**
     * No method in this class clears the flag once it is set.
     */
    public void setSecondTry()
    {
		mySecondTry = true;    	
    }
    
    public boolean getSecondTry()
    {
	    return mySecondTry;	
    }
 	
    /**
     * Fields must be read in exactly the order writeToStream writes them: five strings, the
     * listener Integer, the consumer ID, then four booleans.
     */
    void readFromStream(ReceiveStream in)
            throws IOException
    {
        super.deserialize(in);

        //read attributes
        myDestinationName = in.readStreamString();
        mySubscriptionName = in.readStreamString();
        myClientID = in.readStreamString();
        mySessionQueueID = in.readStreamString();
        myMsgSelector = in.readStreamString();
        mySessionListenerID = in.readInteger();
        myConsumerID = in.readLong();
        myIsQueue = in.readBoolean();
        myIsDurable = in.readBoolean();
        myIsActive = in.readBoolean();
        myNoLocal = in.readBoolean();
    }

    void writeToStream(SendStream out)
            throws IOException
    {
        // Lengths are worked out before serialize because the header records the payload size
        // ahead of the attributes.
        int destLen = SendStream.getStreamStringLength(myDestinationName);
        int subscrLen = SendStream.getStreamStringLength(mySubscriptionName);
        int clientIDLen = SendStream.getStreamStringLength(myClientID);
        int sessqLen = SendStream.getStreamStringLength(mySessionQueueID);
        int selLen = SendStream.getStreamStringLength(myMsgSelector);
        int sessIDLen = SendStream.getIntegerLength(mySessionListenerID);

        // If the six variable fields take 40 bytes together, the header records 40 + 8 + 4 = 52,
        // counting one byte for each of the four booleans.
        super.serialize(out, 4,
                        destLen +
                        subscrLen +
                        clientIDLen +
                        sessqLen +
                        selLen +
                        sessIDLen +
                        8 + //consumerID
                        4 //boolean values
                       );
        //attributes
        out.writeStreamString(myDestinationName);
        out.writeStreamString(mySubscriptionName);
        out.writeStreamString(myClientID);
        out.writeStreamString(mySessionQueueID);
        out.writeStreamString(myMsgSelector);
        out.writeInteger(mySessionListenerID);
        out.writeLong(myConsumerID);
        out.writeBoolean(myIsQueue);
        out.writeBoolean(myIsDurable);
        out.writeBoolean(myIsActive);
        out.writeBoolean(myNoLocal);
    }
}
