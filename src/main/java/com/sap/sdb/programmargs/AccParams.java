/*
 * Keeps the thirteen settings of one access key in an array. On top of ToolParams' file handling
 * it maps them to properties named key, a dot and the setting name. Saving copies the array into
 * the properties and encrypts the two password settings with a Crypt keyed by the access key.
 * Loading copies them back and decrypts the passwords.
 */
package com.sap.sdb.programmargs;

import java.util.Iterator;
import java.util.Properties;

/**
 * The connection settings stored under one access key in the file "syncmanacc" in the user's home
 * directory, as entries "key.Name". Passwords are stored encrypted with the access key.
 */
public class AccParams extends ToolParams {

    private static final String FILE = "syncmanacc";

    private static final String[] NAMES = {
        "DBHost", "DBName", "DBUser", "DBPassword", "DB_SSL", "Msg_SSL", "MsgSvrAdminPort",
        "MsgAdminPassword", "MsgServer", "JndiServer", "JndiPort", "MsgPort", "SyncAdminPort" };
    /**
     * Indexes into NAMES and m_values of the two settings stored encrypted. They must stay in step
     * with the order of NAMES.
     */
    private static final int DB_PASSWORD = 3;
    private static final int MSG_ADMIN_PASSWORD = 7;

    private final String m_key;
    private final Crypt m_crypt;
    // the settings, in the order of NAMES
    private String[] m_values = new String[NAMES.length];

    /**
     * The key both prefixes the property names and keys the Crypt. A null secProvider makes Crypt
     * use its default provider.
     */
    public AccParams(String key, String secProvider) throws Exception {
        super(FILE, "Synchronization Manager Access Keys");
        m_key = key;
        m_crypt = new Crypt(key, secProvider);
    }

    /**
     * No defaults are set, so a setting without an entry loads as null.
     */
    protected void setDefaults(Properties defaults) {
    }

    protected void updatePropertiesFromSettings() {
        for (int i = 0; i < NAMES.length; i++) {
            // A null setting is stored as an empty string because Properties refuses null values.
            // After a reload it reads back as "" rather than null.
            String value = m_values[i] == null ? "" : m_values[i];
            if (i == DB_PASSWORD || i == MSG_ADMIN_PASSWORD) value = encrypt(value);
            m_properties.setProperty(m_key + "." + NAMES[i], value);
        }
    }

    protected void updateSettingsFromProperties() {
        for (int i = 0; i < NAMES.length; i++) {
            String value = m_properties.getProperty(m_key + "." + NAMES[i]);
            // Missing entries stay null and are not decrypted. A present password entry must be
            // the hex text that Crypt produced.
            if (value != null && (i == DB_PASSWORD || i == MSG_ADMIN_PASSWORD)) value = decrypt(value);
            m_values[i] = value;
        }
    }

    private String encrypt(String value) {
        try {
            return m_crypt.crypt(value);
        } catch (Exception ex) {
            // The checked failure becomes unchecked because the hook methods declare no
            // exceptions.
            throw new IllegalStateException("cannot encrypt password: " + ex);
        }
    }

    private String decrypt(String value) {
        try {
            return m_crypt.decrypt(value);
        } catch (Exception ex) {
            throw new IllegalStateException("cannot decrypt password of access key " + m_key + ": " + ex);
        }
    }

    /**
     * Removes the entries of this key and clears the settings.
     */
    public void deleteParams() {
        if (m_properties != null) {
            // stringPropertyNames returns a set detached from the properties, so removing entries
            // inside the loop does not disturb the iteration.
            for (Iterator it = m_properties.stringPropertyNames().iterator(); it.hasNext();) {
                String name = (String) it.next();
                // The dot keeps key "a" from also deleting the entries of key "ab".
                if (name.startsWith(m_key + ".")) m_properties.remove(name);
            }
        }
        // The file itself changes only when saveParameters runs afterwards.
        m_values = new String[NAMES.length];
    }

    /**
     * True if the loaded file holds entries of the given key.
     */
    public boolean containsKey(String key) {
        // Only DBHost is checked. Saving with updated properties writes every name, DBHost
        // included.
        return m_properties != null && m_properties.getProperty(key + "." + NAMES[0]) != null;
    }

    public String getDBHost() { return m_values[0]; }
    public void setDBHost(String value) { m_values[0] = value; }
    public String getDBName() { return m_values[1]; }
    public void setDBName(String value) { m_values[1] = value; }
    public String getDBUser() { return m_values[2]; }
    public void setDBUser(String value) { m_values[2] = value; }
    public String getDBPassword() { return m_values[DB_PASSWORD]; }
    public void setDBPassword(String value) { m_values[DB_PASSWORD] = value; }
    public String getDB_SSL() { return m_values[4]; }
    public void setDB_SSL(String value) { m_values[4] = value; }
    public String getMsg_SSL() { return m_values[5]; }
    public void setMsg_SSL(String value) { m_values[5] = value; }
    public String getMsgSvrAdminPort() { return m_values[6]; }
    public void setMsgSvrAdminPort(String value) { m_values[6] = value; }
    public String getMsgAdminPassword() { return m_values[MSG_ADMIN_PASSWORD]; }
    public void setMsgAdminPassword(String value) { m_values[MSG_ADMIN_PASSWORD] = value; }
    public String getMsgServer() { return m_values[8]; }
    public void setMsgServer(String value) { m_values[8] = value; }
    public String getJndiServer() { return m_values[9]; }
    public void setJndiServer(String value) { m_values[9] = value; }
    public String getJndiPort() { return m_values[10]; }
    public void setJndiPort(String value) { m_values[10] = value; }
    public String getMsgPort() { return m_values[11]; }
    public void setMsgPort(String value) { m_values[11] = value; }
    public String getSyncAdminPort() { return m_values[12]; }
    public void setSyncAdminPort(String value) { m_values[12] = value; }
}
