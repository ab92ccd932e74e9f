/*
 * Reports fixed JMS and provider version numbers and a provider name through the javax.jms
 * ConnectionMetaData interface. Every value comes from static constants, so all instances answer
 * alike.
 */
package com.sap.sdb.msgServer.client;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

public class ConnectionMetaDataImpl implements ConnectionMetaData {

    public static final int    JMSMajorVersion      = 1;
    public static final int    JMSMinorVersion      = 0;
    public static final String JMSProviderName      = "MaxDB Message Server by SAP AG";
    public static final int    ProviderMajorVersion = 7;
    public static final int    ProviderMinorVersion = 6;
	
	/**
	 * Fixed one-element list shared by all instances; getJMSXPropertyNames enumerates it.
	 */
	private final static Vector SAPDB_JMS_PROP_NAMES = 
        new Vector(Arrays.asList(new String[] {
        		""
        }));
	
	public int getJMSMajorVersion() throws JMSException 
    {
		return JMSMajorVersion;
	}

	public int getJMSMinorVersion() throws JMSException 
    {
        return JMSMinorVersion;
	}

	public String getJMSProviderName() throws JMSException 
    {
        return JMSProviderName;
	}

	/**
	 * Joins the major and minor numbers with a dot; with the constants here, 1 and 0 give "1.0".
	 */
	public String getJMSVersion() throws JMSException 
    {
        return Integer.toString(getJMSMajorVersion()) + "." + 
            Integer.toString(getJMSMinorVersion());
	}

	public Enumeration getJMSXPropertyNames() throws JMSException 
    {
        return SAPDB_JMS_PROP_NAMES.elements();
	}

	public int getProviderMajorVersion() throws JMSException 
    {
		return ProviderMajorVersion;
	}

	public int getProviderMinorVersion() throws JMSException 
    {
		return ProviderMinorVersion;
	}

	/**
	 * Built the same way as getJMSVersion, giving "7.6" from the constants above.
	 */
	public String getProviderVersion() throws JMSException 
    {
        return Integer.toString(getProviderMajorVersion()) +
            "." + Integer.toString(getProviderMinorVersion());
	}
}
