package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.ReceiveStream;
import com.sap.sdb.msgServer.util.SendStream;

import java.io.IOException;

import javax.jms.Topic;

/**
 * A topic, known by its name. The server binds one into JNDI as "jms.topic.name" when the topic
 * is created.
 */
public class TopicImpl extends DestinationImpl implements Topic {

    TopicImpl()
    {
        super();
    }

    public TopicImpl(String name)
    {
        super(name);
    }

    public String getTopicName()
    {
        return getDestinationName();
    }

    static TopicImpl readFromStream(ReceiveStream in) throws IOException
    {
        TopicImpl topic = new TopicImpl();
        topic.deserialize(in);
        return topic;
    }

    public void writeToStream(SendStream out) throws IOException
    {
        serialize(out, DESTINATION_TOPIC);
    }
}
