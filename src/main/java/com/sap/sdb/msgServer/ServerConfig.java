package com.sap.sdb.msgServer;

import com.sap.sdb.msgServer.util.ConfigurationParam;

import java.io.IOException;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The message server's settings: the XML configuration file, where a command-line option of the
 * same name wins. A missing value gives the default named by the caller.
 */
public class ServerConfig extends ConfigurationParam {

	public ServerConfig(String configFileName, Hashtable commandlineOptions)
			throws IOException, ParserConfigurationException, SAXException {
		super(configFileName, commandlineOptions);
	}

	public String getAdminPassword() {
		return getStringByTagName("admin.password");
	}

	public String getString(String tagName, String defaultValue) {
		String value = getStringByTagName(tagName);
		return (value == null) ? defaultValue : value.trim();
	}

	public int getInt(String tagName, int defaultValue) {
		return (getStringByTagName(tagName) == null) ? defaultValue : getIntByTagName(tagName);
	}

	public long getLong(String tagName, long defaultValue) {
		return (getStringByTagName(tagName) == null) ? defaultValue : getLongByTagName(tagName);
	}
}
