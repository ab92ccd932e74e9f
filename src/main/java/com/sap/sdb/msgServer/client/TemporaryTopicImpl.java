package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.ReceiveStream;
import com.sap.sdb.msgServer.util.SendStream;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

/**
 * A topic that lives as long as the connection that created it. A copy read from a stream (a
 * reply-to address) has no connection and cannot be deleted.
 */
public class TemporaryTopicImpl extends TopicImpl implements TemporaryTopic {

    private transient ConnectionImpl myConnection;

    TemporaryTopicImpl()
    {
        super();
    }

    TemporaryTopicImpl(String name, ConnectionImpl connection)
    {
        super(name);
        myConnection = connection;
    }

    public void delete() throws JMSException
    {
        if (myConnection == null) {
            throw new JMSException("TemporaryTopic " + getTopicName() + " not created by this client");
        }
        myConnection.removeTemporaryTopic(this);
    }

    static TemporaryTopicImpl readFromStream(ReceiveStream in) throws IOException
    {
        TemporaryTopicImpl topic = new TemporaryTopicImpl();
        topic.deserialize(in);
        return topic;
    }

    public void writeToStream(SendStream out) throws IOException
    {
        serialize(out, DESTINATION_TEMP_TOPIC);
    }
}
