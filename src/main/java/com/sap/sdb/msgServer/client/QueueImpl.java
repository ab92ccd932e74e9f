package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.ReceiveStream;
import com.sap.sdb.msgServer.util.SendStream;

import java.io.IOException;

import javax.jms.Queue;

/**
 * A queue, known by its name. The server binds one into JNDI as "jms.queue.name" when the queue
 * is created.
 */
public class QueueImpl extends DestinationImpl implements Queue {

    QueueImpl()
    {
        super();
    }

    public QueueImpl(String name)
    {
        super(name);
    }

    public String getQueueName()
    {
        return getDestinationName();
    }

    static QueueImpl readFromStream(ReceiveStream in) throws IOException
    {
        QueueImpl queue = new QueueImpl();
        queue.deserialize(in);
        return queue;
    }

    public void writeToStream(SendStream out) throws IOException
    {
        serialize(out, DESTINATION_QUEUE);
    }
}
