package com.sap.sdb.msgServer.msgselector;

import com.sap.sdb.msgServer.client.MessageHeaderFields;
import com.sap.sdb.msgServer.client.MessageProperties;
import com.sap.sdb.msgServer.msgselector.parsing.Dataobject;
import com.sap.sdb.msgServer.msgselector.parsing.Datatype;
import com.sap.sdb.msgServer.msgselector.parsing.LanguageDefinition;
import com.sap.sdb.msgServer.msgselector.parsing.Set;

import java.util.Enumeration;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;

/**
 * Representation of message headers and properties used as the basis for JMS message selectors.
 * 
 */
public class GlobalContextData implements Dataobject, LanguageDefinition {
	
	/**
	 * List of all standard headers that are available to selectors
	 */
	private static final String[] MSG_HDR_NAMES = {
		"JMSDeliveryMode", 
		"JMSPriority", 
		"JMSMessageID",
		"JMSTimestamp", 
		"JMSCorrelationID",
		"JMSType"
	};
	
	/**
	 * List of data types of all standard headers (8194 = string, 8197 = number)
	 */
	private static final int[] MSG_HDR_TYPES = {
		8194, 
		8197, 
		8194,
		8197, 
		8194, 
		8194
	};
	
    /**
     * Reference to message header fields
     */
    private MessageHeaderFields m_header = null;
    
    /**
     * Reference to message property data
     */
    private MessageProperties   m_props   = null;
    
    /**
     * Model of the runtime type of the current instance
     */
    private Datatype m_dtype = null;
    	

	/**
	 * Construct a GlobalContextData for all headers and properties
	 * of a message.
	 */
	public GlobalContextData(
		MessageHeaderFields header, 
		MessageProperties   props) throws JMSException {
		
		m_header = header;
		m_props  = props;

		// The six standard headers always come first, so header names shadow any property of the
		// same name, both here and in getAttributeAsObject.
		int hlen = MSG_HDR_NAMES.length;					// get amount of headers
		// The property count must equal the number of names the enumeration yields. More names
		// would run past the arrays, and fewer would leave null names at the end.
		int plen = m_props.getPropCount();					// get amount of properties
		// Example: 6 headers plus 3 properties give 9 attributes, with the properties at indices 6
		// to 8.
		int attlen = hlen + plen;						    // calculate number of all attributes
		String[] att_names = new String[attlen];			// attribute names
		int[]    att_types = new int   [attlen];			// attribute types
		
		String name  = null;
		Object value = null;
		
		System.arraycopy(MSG_HDR_NAMES, 0, att_names, 0, hlen);	// get headers
		System.arraycopy(MSG_HDR_TYPES, 0, att_types, 0, hlen);	// get types of headers
		
		Enumeration prop_enum = m_props.getPropertyNames();
		int i = hlen;
		while (prop_enum.hasMoreElements()){
             // get property name and property value
            name = (String)prop_enum.nextElement();
            // A JMSException from reading a property leaves the constructor, so no instance is
            // created.
            value = m_props.getObjectProperty(name);
            
            // The type is taken from the runtime class of the value, not from the name.
            att_names[i] = name;
            
            // match property value to a general type
            if (value instanceof String){
                att_types[i] = 8194;
            }else if (value instanceof Boolean){
                att_types[i] = 8193;
            }else if (value instanceof Short){
                att_types[i] = 8197;  // use Number for generic types
            }else if (value instanceof Character){
                att_types[i] = 8194;  // use String for generic types
            }else if (value instanceof Double){
                att_types[i] = 8195;  // use Double for generic types
            }else if (value instanceof Float){
                // Float shares the Double type because getAttributeAsObject returns Float values
                // widened to Double.
                att_types[i] = 8195;  // use Double for generic types
            }else if (value instanceof Long) {
                // Long, Integer, Short and Byte share the number type; getAttributeAsObject
                // returns all of them as Long.
                att_types[i] = 8197;  // use Number for generic types
            }else if (value instanceof Integer){
                att_types[i] = 8197;  // use Number for generic types
            }else if (value instanceof Byte){
                att_types[i] = 8197;  // use Number for generic types
            }else{
                // no standard value type: use undefined type
                att_types[i] = -1;
            }
            
            ++i;                                                    // increase loop variable
        } 

		// set attributes of this message as "global context data"
		m_dtype = new Datatype("", att_names, att_types);		
	}

	/**
	 * @see com.sap.sdb.msgServer.msgselector.parsing.Dataobject#getAttributeAsBoolean(java.lang.String)
	 */
	public boolean getAttributeAsBoolean(String attrName) {
		// not supported by this class
		throw new RuntimeException("com.sap.sdb.msgServer.msgselector.parsing.Dataobject." +
		"getAttributeAsBoolean(String) is not implemented by com.sap.sdb.msgServer.msgselector.GlobalContextData");
	}

	/**
	 * @see com.sap.sdb.msgServer.msgselector.parsing.Dataobject#getAttributeAsDouble(java.lang.String)
	 */
	public double getAttributeAsDouble(String attrName) {
		// not supported by this class
		throw new RuntimeException("com.sap.sdb.msgServer.msgselector.parsing.Dataobject." +
		"getAttributeAsDouble(String) is not implemented by com.sap.sdb.msgServer.msgselector.GlobalContextData");
	}

	/**
	 * @see com.sap.sdb.msgServer.msgselector.parsing.Dataobject#getAttributeAsObject(java.lang.String)
	 */
	public Object getAttributeAsObject(String attrName) {
		Object retval = null;
		int i = 0;
		// After the loop, i is the header's index, or MSG_HDR_NAMES.length when attrName is not a
		// header.
		for (i = 0; i < MSG_HDR_NAMES.length && !attrName.equals(MSG_HDR_NAMES[i]); i++) {
			// continue... search index of attrName within list of headers
		}
		
		if (i < MSG_HDR_NAMES.length) {
			// we found an attribute in the standard headers
			switch(i) {
			// The delivery mode is returned as a String to match its declared string type, not as
			// the int header value.
			case 0:
				retval = (m_header.getJMSDeliveryMode() == DeliveryMode.PERSISTENT 
						? "PERSISTENT" : "NON_PERSISTENT");
				break;
			case 1:
				// Priority and timestamp are returned as Long, the same numeric form that property
				// values are widened to.
				retval = new Long(m_header.getJMSPriority());
				break;
			case 2:
				retval = m_header.getJMSMessageID();
				break;
			case 3:
				retval = new Long(m_header.getJMSTimestamp());
				break;
			case 4:
				retval = m_header.getJMSCorrelationID();
				break;
			case 5:
				retval = m_header.getJMSType();
				break;
			}
		} else {
			try {
				// A JMSException here is swallowed, and the caller then gets null.
				retval = m_props.getObjectProperty(attrName);
				
				// Integral types are widened to Long and Float to Double, so selectors compare
				// numbers only as Long or Double. Values already of those types pass through
				// unchanged.
				if (retval instanceof Byte) {
                    retval = new Long(((Byte)retval).longValue());
                }else if (retval instanceof Short){
                    retval = new Long(((Short)retval).longValue());
                }else if (retval instanceof Integer){
                    retval = new Long(((Integer)retval).longValue());
                }else if (retval instanceof Float){
                    // The float is widened exactly. For example, 0.1f becomes 0.10000000149011612,
                    // not 0.1.
                    retval = new Double(((Float)retval).floatValue());
                }
			} catch(JMSException ex) {
				// ignore -> will return null;
			}
			
		}
		return retval;
	}

	/**
	 * @see com.sap.sdb.msgServer.msgselector.parsing.Dataobject#getAttributeAsSet(java.lang.String)
	 */
	public Set getAttributeAsSet(String attrName) {
		// not supported by this class
		throw new RuntimeException("com.sap.sdb.msgServer.msgselector.parsing.Dataobject." +
		"getAttributeAsSet(String) is not implemented by com.sap.sdb.msgServer.msgselector.GlobalContextData");
	}

	/**
	 * @see com.sap.sdb.msgServer.msgselector.parsing.Dataobject#getAttributeAsString(java.lang.String)
	 */
	public String getAttributeAsString(String attrName) {
		// not supported by this class
		throw new RuntimeException("com.sap.sdb.msgServer.msgselector.parsing.Dataobject." +
		"getAttributeAsString(String) is not implemented by com.sap.sdb.msgServer.msgselector.GlobalContextData");
	}

	/**
	 * @see com.sap.sdb.msgServer.msgselector.parsing.Dataobject#getDatatype()
	 */
	public Datatype getDatatype() {
		return m_dtype;
	}

	/**
	 * @see com.sap.sdb.msgServer.msgselector.parsing.Dataobject#getID()
	 */
	public String getID() {
		// not supported by this class
		throw new RuntimeException("com.sap.sdb.msgServer.msgselector.parsing.Dataobject." +
		"getID() is not implemented by com.sap.sdb.msgServer.msgselector.GlobalContextData");
	}

}
