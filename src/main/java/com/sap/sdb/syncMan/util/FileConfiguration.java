/*
 * Reads option values from the XML configuration file named at construction by searching the
 * inherited DOM node myConfigFile for elements with a given tag name, at any depth. A single value
 * comes from the first matching element in document order. A list takes every match in that order.
 * Each value is the element's whole text content, including that of nested elements, with leading
 * and trailing whitespace trimmed.
 */
package com.sap.sdb.syncMan.util;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.sap.sdb.msgServer.util.Configurations;

/**
 * The XML configuration file of SyncService: each option is an element named as the option,
 * e.g. <database_url>jdbc:mysql://host/db</database_url>; a list option repeats its element.
 */
public class FileConfiguration extends Configurations implements Configuration {

    public FileConfiguration(String configFileName) throws IOException,
                                                           ParserConfigurationException,
                                                           SAXException {
        super(configFileName);
    }

    public String getStringByTagName(String tagName) {
        NodeList nodes = myConfigFile.getElementsByTagName(tagName);
        return nodes.getLength() > 0 ? getText(nodes.item(0)) : null;
    }

    public String[] getStringArrayByTagName(String tagName) {
        NodeList nodes = myConfigFile.getElementsByTagName(tagName);
        // An absent tag gives null here rather than an empty array, so callers must check for null
        // before using the result.
        if (nodes.getLength() == 0) return null;
        String[] values = new String[nodes.getLength()];
        for (int i = 0; i < values.length; i++) {
            values[i] = getText(nodes.item(i));
        }
        return values;
    }

    private static String getText(Node node) {
        return node.getTextContent().trim();
    }
}
