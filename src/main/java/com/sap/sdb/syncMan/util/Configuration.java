package com.sap.sdb.syncMan.util;

/**
 * A source of option values named by tag, such as the XML file of the -config option.
 */
public interface Configuration {

    /**
     * The text of the first element with this name, or null.
     */
    String getStringByTagName(String tagName);

    /**
     * The texts of all elements with this name, or null if there is none.
     */
    String[] getStringArrayByTagName(String tagName);
}
