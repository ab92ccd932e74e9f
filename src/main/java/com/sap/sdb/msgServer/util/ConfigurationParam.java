package com.sap.sdb.msgServer.util;

import java.io.IOException;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads configuration values from an XML file, and a matching key in the command line option table
 * overrides the file.
 */
public class ConfigurationParam extends Configurations {
    // additional command line parameters can be provided
    private Hashtable m_globalCommandlineOptions;
    
	public ConfigurationParam(String configFileName, Hashtable globalCommandlineOptions) 
													 throws IOException,
														   ParserConfigurationException,
														   SAXException {
        super(configFileName);
        m_globalCommandlineOptions = globalCommandlineOptions;
	}
	
	/**
	 * Gets the configuration value for name ensuring it is returned as an integer.
	 * @param tagName The configuration name
	 * @return The integer value or -1 if not found.
	 */
	public int getIntByTagName(String tagName) {
        int retval = -1;
        String paramString;
       
        paramString = getStringByTagName(tagName);
        if (paramString != null){
            // A non-numeric value throws NumberFormatException. A configured -1 cannot be told
            // apart from a missing tag.
            retval = Integer.parseInt(paramString);
        }
        return(retval);
	}
	
	/**
	 * Gets the configuration value for name ensuring it is returned as an long.
	 * @param tagName The configuration name
	 * @return The long value or -1 if not found.
	 */
	public long getLongByTagName(String tagName) {
        long retval = -1;
        String paramString;
       
        paramString = getStringByTagName(tagName);
        if (paramString != null) {
            retval = Long.parseLong(paramString);
        }
        return(retval);
	}

    /**
     * Gets the stored value if NodeList has only one index.
     * @param nodes NodeList with stored value for configuration name
     * @param index The index of the node whose value is desired
     * @return The String value or null if the nodeValue is not found at the index
     */
    public String getNodeListValue(NodeList nodes, int index) {
        String value = null;
    
        // An index outside the list gives null instead of an exception.
        if ((index >= 0) && (index < nodes.getLength())) { 
            NodeList childList = nodes.item(index).getChildNodes();
            // Only the first child's value is taken, so an empty element such as <tag/> gives
            // null.
            if (childList.getLength() > 0) {
                value = childList.item(0).getNodeValue();
            }   
        }   
        return(value);
    }

	/**
	 * Gets the configuration value for name, preferring the command line options
	 * @param tagName The configuration name
	 * @return The value of the tag name as string or null if not found.
	 */
    public String getStringByTagName(String tagName) {
        String retval = null;
        // The command line table wins whenever it holds the key, and key matching is exact and
        // case sensitive.
        if (m_globalCommandlineOptions != null && m_globalCommandlineOptions.containsKey(tagName)) {
            // parameter provided in global storage
            retval = (String)m_globalCommandlineOptions.get(tagName);
        } 
        else {
            NodeList nodes = myConfigFile.getElementsByTagName(tagName);
            // Only the first element with this tag is used, so later duplicates in the file are
            // ignored.
            retval = getNodeListValue(nodes, 0);
        }
        return retval;
	}
}
