package com.sap.sdb.msgServer.util;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads an XML configuration file; each value is the text of an element named after the option.
 */
public class Configurations {
    protected Document myConfigFile;

    public Configurations(String configFileName) throws IOException,
                                                        ParserConfigurationException,
                                                        SAXException {
        myConfigFile = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(configFileName));
    }
}
