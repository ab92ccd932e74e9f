package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.ReceiveStream;
import com.sap.sdb.msgServer.util.SendStream;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

/**
 * A queue that lives as long as the connection that created it. A copy read from a stream (a
 * reply-to address) has no connection and cannot be deleted.
 */
public class TemporaryQueueImpl extends QueueImpl implements TemporaryQueue {

    private transient ConnectionImpl myConnection;

    TemporaryQueueImpl()
    {
        super();
    }

    TemporaryQueueImpl(String name, ConnectionImpl connection)
    {
        super(name);
        myConnection = connection;
    }

    public void delete() throws JMSException
    {
        if (myConnection == null) {
            throw new JMSException("TemporaryQueue " + getQueueName() + " not created by this client");
        }
        myConnection.removeTemporaryQueue(this);
    }

    static TemporaryQueueImpl readFromStream(ReceiveStream in) throws IOException
    {
        TemporaryQueueImpl queue = new TemporaryQueueImpl();
        queue.deserialize(in);
        return queue;
    }

    public void writeToStream(SendStream out) throws IOException
    {
        serialize(out, DESTINATION_TEMP_QUEUE);
    }
}
