package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.ReceiveStream;
import com.sap.sdb.msgServer.util.SendStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

/**
 * The user defined properties of a message: a Hashtable from name to a boxed value or a String.
 * On the wire and in the database they are the Hashtable as SendStream.writeHashtable writes it.
 * Getters convert as JMS demands: a value may be read as its own type, a wider one or a String;
 * a missing name reads as null, false, or throws NumberFormatException for numbers.
 */
public class MessageProperties {

    private Hashtable myProperties;
    private boolean myReadOnly;

    public MessageProperties()
    {
        myProperties = new Hashtable();
        myReadOnly = false;
    }

    public int getPropCount()
    {
        return myProperties.size();
    }

    public Enumeration getPropertyNames()
    {
        return myProperties.keys();
    }

    public boolean propertyExists(String name)
    {
        return myProperties.containsKey(name);
    }

    public Object getObjectProperty(String name) throws JMSException
    {
        return myProperties.get(name);
    }

    /**
     * Read-only after receipt; clear() makes the properties writable again.
     */
    public void setReadOnly()
    {
        myReadOnly = true;
    }

    public void clear()
    {
        myProperties.clear();
        myReadOnly = false;
    }

    public boolean getBooleanProperty(String name) throws JMSException
    {
        Object data = getObjectProperty(name);
        if (data instanceof Boolean) {
            return ((Boolean) data).booleanValue();
        }
        if (data == null || data instanceof String) {
            return Boolean.valueOf((String) data).booleanValue();
        }
        throw conversionError(data, "boolean");
    }

    public byte getByteProperty(String name) throws JMSException
    {
        return (byte) getIntegral(name, Byte.class, "byte");
    }

    public short getShortProperty(String name) throws JMSException
    {
        return (short) getIntegral(name, Short.class, "short");
    }

    public int getIntProperty(String name) throws JMSException
    {
        return (int) getIntegral(name, Integer.class, "int");
    }

    public long getLongProperty(String name) throws JMSException
    {
        return getIntegral(name, Long.class, "long");
    }

    public float getFloatProperty(String name) throws JMSException
    {
        Object data = getObjectProperty(name);
        if (data instanceof Float) {
            return ((Float) data).floatValue();
        }
        if (data == null || data instanceof String) {
            return Float.parseFloat((String) data);
        }
        throw conversionError(data, "float");
    }

    public double getDoubleProperty(String name) throws JMSException
    {
        Object data = getObjectProperty(name);
        if (data instanceof Double || data instanceof Float) {
            return ((Number) data).doubleValue();
        }
        if (data == null || data instanceof String) {
            return Double.parseDouble((String) data);
        }
        throw conversionError(data, "double");
    }

    public String getStringProperty(String name) throws JMSException
    {
        Object data = getObjectProperty(name);
        return (data == null) ? null : data.toString();
    }

    /**
     * Byte, Short, Integer and Long widen in that order, so a Long is readable only as long and a
     * Byte as every integral type. A String is parsed as the requested type.
     */
    private long getIntegral(String name, Class type, String typeName) throws JMSException
    {
        final Class[] order = { Byte.class, Short.class, Integer.class, Long.class };
        Object data = getObjectProperty(name);
        if (data == null || data instanceof String) {
            // parsed in the requested type, so that its range is checked
            String text = (String) data;
            return (type == Long.class) ? Long.parseLong(text)
                    : (type == Integer.class) ? Integer.parseInt(text)
                    : (type == Short.class) ? Short.parseShort(text)
                    : Byte.parseByte(text);
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == data.getClass()) {
                return ((Number) data).longValue();
            }
            if (order[i] == type) {
                break;
            }
        }
        throw conversionError(data, typeName);
    }

    private MessageFormatException conversionError(Object data, String typeName)
    {
        return new MessageFormatException("Conversion from " + data.getClass().getName()
                + " to " + typeName + " not possible");
    }

    public void setBooleanProperty(String name, boolean value) throws JMSException
    {
        setObjectProperty(name, Boolean.valueOf(value));
    }

    public void setByteProperty(String name, byte value) throws JMSException
    {
        setObjectProperty(name, Byte.valueOf(value));
    }

    public void setShortProperty(String name, short value) throws JMSException
    {
        setObjectProperty(name, Short.valueOf(value));
    }

    public void setIntProperty(String name, int value) throws JMSException
    {
        setObjectProperty(name, Integer.valueOf(value));
    }

    public void setLongProperty(String name, long value) throws JMSException
    {
        setObjectProperty(name, Long.valueOf(value));
    }

    public void setFloatProperty(String name, float value) throws JMSException
    {
        setObjectProperty(name, Float.valueOf(value));
    }

    public void setDoubleProperty(String name, double value) throws JMSException
    {
        setObjectProperty(name, Double.valueOf(value));
    }

    public void setStringProperty(String name, String value) throws JMSException
    {
        setObjectProperty(name, value);
    }

    /**
     * Only boxed primitives other than Character, and Strings, are property values.
     */
    public void setObjectProperty(String name, Object value) throws JMSException
    {
        if (myReadOnly) {
            throw new MessageNotWriteableException("Message properties are read-only");
        }
        if (!(value instanceof String || value instanceof Boolean || value instanceof Number)) {
            throw new MessageFormatException("Invalid type for a property: "
                    + ((value == null) ? "null" : value.getClass().getName()));
        }
        myProperties.put(name, value);
    }

    /**
     * An empty table is read back as null by ReceiveStream, which stands for no properties here.
     */
    public void readFromStream(ReceiveStream in) throws IOException
    {
        Hashtable properties = in.readHashtable();
        myProperties = (properties == null) ? new Hashtable() : properties;
    }

    public void writeToStream(SendStream out) throws IOException
    {
        out.writeHashtable(myProperties);
    }
}
