/*
 * Implements a JMS map message whose body is one Hashtable mapping names to boxed values, strings
 * and byte arrays. The typed setters call checkForWrite and then store a boxed value. The typed
 * getters read an entry back and convert it where the widening or string-parsing branches allow;
 * otherwise they throw MessageFormatException. The whole table is written to and read from the
 * network streams in a single call, and clearBody empties it after calling setReadWrite.
 */
package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.ReceiveStream;
import com.sap.sdb.msgServer.util.SendStream;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;

public class MapMessageImpl extends MessageImpl implements MapMessage {
    
    /**
     * Holds the body entries; replaced wholesale by readMessageContentsFromStream and never left
     * null.
     */
    private Hashtable myObjects;

    public MapMessageImpl() 
    {
        super(2);
        myObjects = new Hashtable();
    }

    /**
     * Constructor a received Message.
     */
    public MapMessageImpl(long messageID, boolean isQueueMessage) 
    {
        // Used for received messages; the map starts empty until the stream contents are read in.
        super(messageID, isQueueMessage, 2);
        myObjects = new Hashtable();
    }

    /* (non-Javadoc)
     * @see javax.jms.Message#clearBody()
     */
    public void clearBody() throws JMSException {
        setReadWrite();
        myObjects.clear();
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#getBoolean(java.lang.String)
     */
    public boolean getBoolean(String name) throws JMSException { 
        // A Boolean is returned as is, and a String is parsed with Boolean.valueOf, so "TRUE"
        // gives true and "yes" gives false.
        Object data = myObjects.get(name);
        if (data instanceof Boolean) {
            return ((Boolean)data).booleanValue();
        }       
        if (data instanceof String) {
        	return Boolean.valueOf((String)data).booleanValue();
        }
        // A missing name is treated as a null string, which Boolean.valueOf reads as false.
        if (data == null) {
            return Boolean.valueOf((String)data).booleanValue();
        }
        throw new MessageFormatException("Conversion from " 
                + data.getClass().getName() + 
                " to boolean not possible");
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#getByte(java.lang.String)
     */
    public byte getByte(String name) throws JMSException {
        Object data = myObjects.get(name);
        if (data instanceof Byte) {
            return ((Byte)data).byteValue();
        }
        // String values are parsed, so "12" gives 12, while "300" or "x" throw
        // NumberFormatException.
        if (data instanceof String) {
        	return Byte.parseByte((String)data);
        }        
        // A missing name goes through Byte.valueOf with null, which throws NumberFormatException
        // instead of returning a default.
        if (data == null) {
            return Byte.valueOf((String)data).byteValue();
        }
        throw new MessageFormatException("Conversion from " 
                + data.getClass().getName() + 
                " to byte not possible");
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#getBytes(java.lang.String)
     */
    public byte[] getBytes(String name) throws JMSException 
    {
        // Returns a copy of the stored array, so changes made by the caller do not show up in the
        // message. A missing name gives null.
        Object data = myObjects.get(name);
        // Only a byte[] entry converts; any other stored type throws MessageFormatException.
        if (data == null) {
            return null;
        }
        if (data instanceof byte[]) {
            return ((byte[]) data).clone();
        }
        throw new MessageFormatException("Conversion from " 
                + data.getClass().getName() + 
                " to byte[] not possible");
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#getChar(java.lang.String)
     */
    public char getChar(String name) throws JMSException 
    {
        Object data = myObjects.get(name);
        // Only a Character entry converts; any other stored type throws MessageFormatException.
        if (data instanceof Character) {
            return ((Character)data).charValue();
        }
        throw new MessageFormatException("Conversion from " 
                + data.getClass().getName() + 
                " to char not possible");
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#getDouble(java.lang.String)
     */
    public double getDouble(String name) throws JMSException 
    {
        Object data = myObjects.get(name);
        // Float widens to double; for example, a stored 1.5f returns 1.5.
        if (data instanceof Double) {
            return ((Double)data).doubleValue();
        }
        if (data instanceof Float) {
            return ((Float)data).doubleValue();
        }
        if (data instanceof String) {
        	return Double.parseDouble((String)data);
        }
        // A missing name reaches Double.valueOf with null, which throws instead of returning 0.
        if (data == null) {
            return Double.valueOf((String)data).doubleValue();
        }
        throw new MessageFormatException("Conversion from " 
                + data.getClass().getName() + 
                " to double not possible");
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#getFloat(java.lang.String)
     */
    public float getFloat(String name) throws JMSException 
    {
        Object data = myObjects.get(name);
        // Only Float and String convert; a stored Double throws MessageFormatException because no
        // narrowing branch exists.
        if (data instanceof Float) {
            return ((Float)data).floatValue();
        }
        if (data instanceof String) {
        	return Float.parseFloat((String)data);
        }
        if (data == null) {
            return Float.valueOf((String)data).floatValue();
        }
        throw new MessageFormatException("Conversion from " 
                + data.getClass().getName() + 
                " to float not possible");
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#getInt(java.lang.String)
     */
    public int getInt(String name) throws JMSException 
    {
        Object data = myObjects.get(name);
        // Integer, Short and Byte widen to int; a stored Long is not narrowed and throws
        // MessageFormatException.
        if (data instanceof Integer) {
            return ((Integer)data).intValue();
        }
        if (data instanceof Short) {
            return ((Short)data).intValue();
        }       
        if (data instanceof Byte) {
            return ((Byte)data).intValue();
        }       
        if (data instanceof String) {
        	return Integer.parseInt((String)data);
        }
        // Null is handled as a string, so a missing name throws NumberFormatException.
        if (data == null) {
            return Integer.valueOf((String)data).intValue();
        }
        throw new MessageFormatException("Conversion from " 
                + data.getClass().getName() + 
                " to int not possible");
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#getLong(java.lang.String)
     */
    public long getLong(String name) throws JMSException 
    {
        Object data = myObjects.get(name);
        // Accepts every integral wrapper; for example, a stored Short of 7 returns 7L.
        if (data instanceof Long) {
            return ((Long)data).longValue();
        }
        if (data instanceof Integer) {
            return ((Integer)data).longValue();
        }
        if (data instanceof Short) {
            return ((Short)data).longValue();
        }       
        if (data instanceof Byte) {
            return ((Byte)data).longValue();
        }       
        if (data instanceof String) {
        	return Long.parseLong((String)data);
        }
        if (data == null) {
            return Long.valueOf((String)data).longValue();
        }
        throw new MessageFormatException("Conversion from " 
                + data.getClass().getName() + 
                " to long not possible");
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#getMapNames()
     */
    public Enumeration getMapNames() throws JMSException 
    {
        return Collections.enumeration(myObjects.keySet());
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#getObject(java.lang.String)
     */
    public Object getObject(String name) throws JMSException 
    {
        // Returns the stored object itself, including a stored byte[] without the copy that
        // getBytes makes.
        return myObjects.get(name);
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#getShort(java.lang.String)
     */
    public short getShort(String name) throws JMSException 
    {
        // Short and Byte convert, and strings are parsed with Short.parseShort, so "40000" throws
        // NumberFormatException.
        Object data = myObjects.get(name);
        if (data instanceof Short) {
            return ((Short)data).shortValue();
        }
        if (data instanceof String) {
        	return Short.parseShort((String)data);
        }
        if (data instanceof Byte) {
            return ((Byte)data).shortValue();
        }       
        if (data == null) {
            return Short.valueOf((String)data).shortValue();
        }
        throw new MessageFormatException("Conversion from " 
                + data.getClass().getName() + 
                " to short not possible");
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#getString(java.lang.String)
     */
    public String getString(String name) throws JMSException 
    {
        Object data = myObjects.get(name);
        // A missing name returns null, and every boxed primitive is turned into its toString form;
        // a byte[] throws MessageFormatException.
        if (data instanceof String || data == null) {
            return (String) data;
        }
        if (data instanceof Boolean) {
            return ((Boolean) data).toString();
        }
        if (data instanceof Short) {
            return ((Short) data).toString();
        }
        if (data instanceof Character) {
            return ((Character) data).toString();
        }
        if (data instanceof Double) {
            return ((Double) data).toString();
        }
        if (data instanceof Float) {
            return ((Float) data).toString();
        }
        if (data instanceof Long) {
            return ((Long) data).toString();
        }
        if (data instanceof Integer) {
            return ((Integer) data).toString();
        }
        if (data instanceof Byte) {
            return ((Byte) data).toString();
        }       
        throw new MessageFormatException("Conversion from " 
                + data.getClass().getName() + 
                " to String not possible");
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#itemExists(java.lang.String)
     */
    public boolean itemExists(String name) throws JMSException 
    {
        // A Hashtable holds no null values, so this is true exactly when an entry exists under the
        // name.
        return myObjects.get(name) != null;
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#setBoolean(java.lang.String, boolean)
     */
    public void setBoolean(String name, boolean value) throws JMSException 
    {
        // In every setter, checkForWrite runs before the store, so if it throws, the table keeps
        // its old value.
        checkForWrite();
        myObjects.put(name, new Boolean(value));
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#setByte(java.lang.String, byte)
     */
    public void setByte(String name, byte value) throws JMSException 
    {
        checkForWrite();
        myObjects.put(name, new Byte(value));
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#setBytes(java.lang.String, byte[])
     */
    public void setBytes(String name, byte[] value) throws JMSException 
    {
        checkForWrite();
        // Stores a clone, so later changes to the caller's array do not reach the message.
        myObjects.put(name, value.clone());
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#setBytes(java.lang.String, byte[], int, int)
     */
    public void setBytes(String name, byte[] value, int offset, int length)
        throws JMSException 
    {
        checkForWrite();
        // For example, a 10-byte array with offset 4 and length 6 passes because 4 + 6 is not over
        // 10, while length 7 would throw.
        if (value.length < offset + length) {
            throw new JMSException ("byte[] buffer: offset or length invalid");
        }
        byte buf[] = new byte[length];
        System.arraycopy(value, offset, buf, 0, length);
        // The stored copy does not follow later changes to the caller's array, like
        // setBytes(name, value), which also stores a copy.
        myObjects.put(name, buf);
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#setChar(java.lang.String, char)
     */
    public void setChar(String name, char value) throws JMSException 
    {
        checkForWrite();
        myObjects.put(name, new Character(value));
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#setDouble(java.lang.String, double)
     */
    public void setDouble(String name, double value) throws JMSException 
    {
        checkForWrite();
        myObjects.put(name, new Double(value));
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#setFloat(java.lang.String, float)
     */
    public void setFloat(String name, float value) throws JMSException 
    {
        checkForWrite();
        myObjects.put(name, new Float(value));
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#setInt(java.lang.String, int)
     */
    public void setInt(String name, int value) throws JMSException 
    {
        checkForWrite();
        myObjects.put(name, new Integer(value));
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#setLong(java.lang.String, long)
     */
    public void setLong(String name, long value) throws JMSException 
    {
        checkForWrite();
        myObjects.put(name, new Long(value));
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#setObject(java.lang.String, java.lang.Object)
     */
    public void setObject(String name, Object value) throws JMSException 
    {
        checkForWrite();
        // Stores the object as given, with no type check, so a typed getter may reject it later
        // with MessageFormatException.
        myObjects.put(name, value);
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#setShort(java.lang.String, short)
     */
    public void setShort(String name, short value) throws JMSException 
    {
        checkForWrite();
        myObjects.put(name, new Short(value));
    }

    /* (non-Javadoc)
     * @see javax.jms.MapMessage#setString(java.lang.String, java.lang.String)
     */
    public void setString(String name, String value) throws JMSException 
    {
        checkForWrite();
        myObjects.put(name, value);
    }

    void readMessageContentsFromStream (ReceiveStream in) throws IOException 
    {
        // Replaces the whole map with the one read from the stream, dropping any earlier entries.
        // An empty map is read back as null.
        myObjects = in.readHashtable();
        // Keeps myObjects non-null, so the getters and getMapNames can always dereference it.
        if (myObjects == null) {
            myObjects = new Hashtable();
        }
    }

    void writeMessageContentsToStream(SendStream out) throws IOException 
    {
        // Writes the table as stored; readMessageContentsFromStream reads it back.
        out.writeHashtable(myObjects);
    }
}
