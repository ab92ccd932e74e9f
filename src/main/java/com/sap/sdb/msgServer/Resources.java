package com.sap.sdb.msgServer;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the message server, from the bundle msgServerres.properties.
 */
public class Resources {

	private static final String BUNDLE_NAME = "com/sap/sdb/msgServer/msgServerres";
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * Returns the string from the resource bundle, or '!key!' if not found.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
