package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.ReceiveStream;
import com.sap.sdb.msgServer.util.SendStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.Enumeration;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageNotWriteableException;

/**
 * A JMS message without a body, and the base of the message types with one.
 * <P>
 * The destination, the reply-to destination, the user defined properties and the body are
 * serialized once into the "contents bytes" when the client sends the message. The server keeps
 * them as they are, stores them and hands them on to the consumers; it reads back only the
 * destinations and the properties, for the authorization and the message selectors. The header
 * fields travel beside the contents, since the server sets some of them (timestamp, delivery
 * mode) and stores them in columns of their own.
 * <P>
 * On the wire a message is: class type byte, message ID, queue flag, time to live, header fields,
 * contents bytes. The class type tells the reader which subclass to build.
 */
public class MessageImpl implements Message {

    static final int MESSAGE = 0;
    static final int BYTES_MESSAGE = 1;
    static final int MAP_MESSAGE = 2;

    private int myClassType;
    private long myMessageID;
    private boolean myIsQueueMessage;
    private long myTimeToLive;
    private MessageHeaderFields myHeader;
    private MessageProperties myProperties;
    private DestinationImpl myDestination;
    private DestinationImpl myReplyTo;
    private boolean myIsReadOnly;

    /**
     * Serialized destinations, properties and body; built by initSendToServer, read from the
     * stream or from the database otherwise.
     */
    private byte[] myContents;
    private int myContentsSize;
    private byte[] myPropertyBytes;

    public MessageImpl()
    {
        this(MESSAGE);
    }

    public MessageImpl(int classType)
    {
        this(-1, false, classType);
    }

    /**
     * Constructor of a received message.
     */
    public MessageImpl(long messageID, boolean isQueueMessage, int classType)
    {
        myClassType = classType;
        myMessageID = messageID;
        myIsQueueMessage = isQueueMessage;
        myTimeToLive = 0;
        myHeader = new MessageHeaderFields();
        myProperties = new MessageProperties();
        myIsReadOnly = false;
    }

    /**
     * Builds the subclass for a class type; the base class stands for messages without a body.
     */
    private static MessageImpl newMessage(int classType, long messageID, boolean isQueueMessage)
        throws IOException
    {
        switch (classType) {
            case MESSAGE :
                return new MessageImpl(messageID, isQueueMessage, classType);
            case BYTES_MESSAGE :
                return new BytesMessageImpl(messageID, isQueueMessage);
            case MAP_MESSAGE :
                return new MapMessageImpl(messageID, isQueueMessage);
            default :
                throw new StreamCorruptedException("unknown message class type: " + classType);
        }
    }

    //*****************************************
    // Stream serialization
    //*****************************************

    /**
     * Reads a message a client sent. The body stays in the contents bytes.
     */
    public static MessageImpl receiveFromClient(ReceiveStream in) throws IOException
    {
        return receive(in, false);
    }

    /**
     * Reads a message the server delivers, including its body.
     */
    public static MessageImpl receiveFromServer(ReceiveStream in) throws IOException
    {
        return receive(in, true);
    }

    private static MessageImpl receive(ReceiveStream in, boolean withBody) throws IOException
    {
        int classType = in.readByte();
        MessageImpl message = newMessage(classType, in.readLong(), in.readBoolean());
        message.myTimeToLive = in.readLong();
        message.myHeader.readFromStream(in);
        byte[] contents = in.readByteArray();
        message.readContents(contents, contents.length, withBody);
        return message;
    }

    /**
     * Rebuilds a message from the columns of the message table. The caller sets the header fields.
     */
    public static MessageImpl newMessageUsingSqlColumns(long messageID, boolean isQueueMessage,
                                                        int classType, int size, byte[] data)
        throws JMSException
    {
        try {
            MessageImpl message = newMessage(classType, messageID, isQueueMessage);
            message.readContents(data, size, false);
            return message;
        } catch (IOException ex) {
            throw new JMSException("Message <" + messageID + "> not readable: " + ex);
        }
    }

    private void readContents(byte[] contents, int size, boolean withBody) throws IOException
    {
        myContents = contents;
        myContentsSize = size;
        ReceiveStream in = new ReceiveStream(new ByteArrayInputStream(contents, 0, size));
        myDestination = in.isNullObject() ? null : DestinationImpl.getDestinationFromStream(in);
        myReplyTo = in.isNullObject() ? null : DestinationImpl.getDestinationFromStream(in);
        myPropertyBytes = in.readByteArray();
        myProperties.readFromStream(new ReceiveStream(new ByteArrayInputStream(myPropertyBytes)));
        if (withBody) {
            readMessageContentsFromStream(in);
        }
    }

    /**
     * Serializes destinations, properties and body into the contents bytes, at each send, so a
     * message that is changed and sent again carries its new state.
     * @return the length sendToServer will write
     */
    public int initSendToServer() throws IOException
    {
        ByteArrayOutputStream propertyBytes = new ByteArrayOutputStream();
        SendStream propertyStream = new SendStream(propertyBytes);
        myProperties.writeToStream(propertyStream);
        propertyStream.flush();
        myPropertyBytes = propertyBytes.toByteArray();

        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        SendStream out = new SendStream(contents);
        if (out.isWriteObject(myDestination)) {
            myDestination.writeToStream(out);
        }
        if (out.isWriteObject(myReplyTo)) {
            myReplyTo.writeToStream(out);
        }
        out.writeByteArray(myPropertyBytes);
        writeMessageContentsToStream(out);
        out.flush();
        myContents = contents.toByteArray();
        myContentsSize = myContents.length;
        return getWriteToClientLength();
    }

    public void sendToServer(SendStream out) throws IOException
    {
        writeToStream(out, myHeader.getJMSRedelivered());
    }

    public int getWriteToClientLength()
    {
        return 1 + 8 + 1 + 8 + myHeader.getWriteToStreamLength() + 4 + myContentsSize;
    }

    public void sendToClient(SendStream out, boolean redelivered) throws IOException
    {
        writeToStream(out, redelivered);
    }

    private void writeToStream(SendStream out, boolean redelivered) throws IOException
    {
        out.writeByte(myClassType);
        out.writeLong(myMessageID);
        out.writeBoolean(myIsQueueMessage);
        out.writeLong(myTimeToLive);
        myHeader.writeToStream(out, redelivered);
        out.writeByteArray(myContents, 0, myContentsSize);
    }

    /**
     * Reads the body; a message without a body has nothing to read.
     */
    void readMessageContentsFromStream(ReceiveStream in) throws IOException
    {
    }

    void writeMessageContentsToStream(SendStream out) throws IOException
    {
    }

    //*****************************************
    // Data for client and server
    //*****************************************

    public long getMessageID()
    {
        return myMessageID;
    }

    /**
     * Gives the message a new ID for the next send; the JMSMessageID follows it.
     */
    void setMessageID(long messageID)
    {
        myMessageID = messageID;
        myHeader.setJMSMessageID("ID:" + messageID);
    }

    public boolean isQueueMessage()
    {
        return myIsQueueMessage;
    }

    void setIsQueueMessage(boolean isQueueMessage)
    {
        myIsQueueMessage = isQueueMessage;
    }

    public int getClassType()
    {
        return myClassType;
    }

    public byte[] getMessageContentsBytes()
    {
        return myContents;
    }

    public int getMessageContentsSize()
    {
        return myContentsSize;
    }

    /**
     * Memory a stored message takes: contents, header and a fixed share for the objects.
     */
    public long getBytesUsed()
    {
        return myContentsSize + myHeader.getWriteToStreamLength() + 100;
    }

    /**
     * 0 when there are no properties, so nothing is stored for them.
     */
    public int getUserDefPropSize()
    {
        return (myProperties.getPropCount() == 0 || myPropertyBytes == null) ? 0 : myPropertyBytes.length;
    }

    public byte[] getUserDefPropBytes()
    {
        return myPropertyBytes;
    }

    public MessageHeaderFields getHeaderFields()
    {
        return myHeader;
    }

    public MessageProperties getPropertyList()
    {
        return myProperties;
    }

    public long getMessageTimeToLive()
    {
        return myTimeToLive;
    }

    public void setMessageTimeToLive(long timeToLive)
    {
        myTimeToLive = timeToLive;
    }

    /**
     * A received message is read-only, and its body is read from the start.
     */
    public void prepareForClient() throws JMSException
    {
        myIsReadOnly = true;
        myProperties.setReadOnly();
        reset();
    }

    /**
     * Positions the body at its start for reading; nothing to do without a body.
     */
    public void reset() throws JMSException
    {
        myIsReadOnly = true;
    }

    protected void setReadWrite()
    {
        myIsReadOnly = false;
    }

    protected void checkForWrite() throws JMSException
    {
        if (myIsReadOnly) {
            throw new MessageNotWriteableException("Message body is read-only");
        }
    }

    //*****************************************
    // javax.jms.Message
    //*****************************************

    /**
     * Messages are acknowledged by the session when they are delivered.
     */
    public void acknowledge() throws JMSException
    {
    }

    public void clearBody() throws JMSException
    {
        setReadWrite();
    }

    public void clearProperties() throws JMSException
    {
        myProperties.clear();
    }

    public String getJMSCorrelationID() throws JMSException
    {
        return myHeader.getJMSCorrelationID();
    }

    public byte[] getJMSCorrelationIDAsBytes() throws JMSException
    {
        String id = myHeader.getJMSCorrelationID();
        return (id == null) ? null : id.getBytes();
    }

    public int getJMSDeliveryMode() throws JMSException
    {
        return myHeader.getJMSDeliveryMode();
    }

    public Destination getJMSDestination() throws JMSException
    {
        return myDestination;
    }

    public long getJMSExpiration() throws JMSException
    {
        return myHeader.getJMSExpiration();
    }

    public String getJMSMessageID() throws JMSException
    {
        return myHeader.getJMSMessageID();
    }

    public int getJMSPriority() throws JMSException
    {
        return myHeader.getJMSPriority();
    }

    public boolean getJMSRedelivered() throws JMSException
    {
        return myHeader.getJMSRedelivered();
    }

    public Destination getJMSReplyTo() throws JMSException
    {
        return myReplyTo;
    }

    public long getJMSTimestamp() throws JMSException
    {
        return myHeader.getJMSTimestamp();
    }

    public String getJMSType() throws JMSException
    {
        return myHeader.getJMSType();
    }

    public void setJMSCorrelationID(String correlationID) throws JMSException
    {
        myHeader.setJMSCorrelationID(correlationID);
    }

    public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException
    {
        myHeader.setJMSCorrelationID((correlationID == null) ? null : new String(correlationID));
    }

    public void setJMSDeliveryMode(int deliveryMode) throws JMSException
    {
        myHeader.setJMSDeliveryMode(deliveryMode);
    }

    public void setJMSDestination(Destination destination) throws JMSException
    {
        myDestination = (DestinationImpl) destination;
    }

    public void setJMSExpiration(long expiration) throws JMSException
    {
        myHeader.setJMSExpiration(expiration);
    }

    public void setJMSMessageID(String id) throws JMSException
    {
        myHeader.setJMSMessageID(id);
    }

    public void setJMSPriority(int priority) throws JMSException
    {
        myHeader.setJMSPriority(priority);
    }

    public void setJMSRedelivered(boolean redelivered) throws JMSException
    {
        myHeader.setJMSRedelivered(redelivered);
    }

    public void setJMSReplyTo(Destination replyTo) throws JMSException
    {
        myReplyTo = (DestinationImpl) replyTo;
    }

    public void setJMSTimestamp(long timestamp) throws JMSException
    {
        myHeader.setJMSTimestamp(timestamp);
    }

    public void setJMSType(String type) throws JMSException
    {
        myHeader.setJMSType(type);
    }

    public boolean propertyExists(String name) throws JMSException
    {
        return myProperties.propertyExists(name);
    }

    public boolean getBooleanProperty(String name) throws JMSException
    {
        return myProperties.getBooleanProperty(name);
    }

    public byte getByteProperty(String name) throws JMSException
    {
        return myProperties.getByteProperty(name);
    }

    public short getShortProperty(String name) throws JMSException
    {
        return myProperties.getShortProperty(name);
    }

    public int getIntProperty(String name) throws JMSException
    {
        return myProperties.getIntProperty(name);
    }

    public long getLongProperty(String name) throws JMSException
    {
        return myProperties.getLongProperty(name);
    }

    public float getFloatProperty(String name) throws JMSException
    {
        return myProperties.getFloatProperty(name);
    }

    public double getDoubleProperty(String name) throws JMSException
    {
        return myProperties.getDoubleProperty(name);
    }

    public String getStringProperty(String name) throws JMSException
    {
        return myProperties.getStringProperty(name);
    }

    public Object getObjectProperty(String name) throws JMSException
    {
        return myProperties.getObjectProperty(name);
    }

    public Enumeration getPropertyNames() throws JMSException
    {
        return myProperties.getPropertyNames();
    }

    public void setBooleanProperty(String name, boolean value) throws JMSException
    {
        myProperties.setBooleanProperty(name, value);
    }

    public void setByteProperty(String name, byte value) throws JMSException
    {
        myProperties.setByteProperty(name, value);
    }

    public void setShortProperty(String name, short value) throws JMSException
    {
        myProperties.setShortProperty(name, value);
    }

    public void setIntProperty(String name, int value) throws JMSException
    {
        myProperties.setIntProperty(name, value);
    }

    public void setLongProperty(String name, long value) throws JMSException
    {
        myProperties.setLongProperty(name, value);
    }

    public void setFloatProperty(String name, float value) throws JMSException
    {
        myProperties.setFloatProperty(name, value);
    }

    public void setDoubleProperty(String name, double value) throws JMSException
    {
        myProperties.setDoubleProperty(name, value);
    }

    public void setStringProperty(String name, String value) throws JMSException
    {
        myProperties.setStringProperty(name, value);
    }

    public void setObjectProperty(String name, Object value) throws JMSException
    {
        myProperties.setObjectProperty(name, value);
    }
}
