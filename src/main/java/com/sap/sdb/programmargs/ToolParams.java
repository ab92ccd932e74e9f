package com.sap.sdb.programmargs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Settings of a tool kept in a properties file in the user's home directory. Subclasses give the
 * defaults and copy between their fields and m_properties. The constructor calls none of these
 * hooks, since subclass fields are not yet set while it runs.
 */
public abstract class ToolParams {

    protected Properties m_properties = null;
    private final String m_file;
    private final String m_header;

    protected ToolParams(String file, String header) {
        m_file = file;
        m_header = header;
    }

    protected abstract void setDefaults(Properties defaults);

    protected abstract void updatePropertiesFromSettings();

    protected abstract void updateSettingsFromProperties();

    private File getFile() {
        return new File(System.getProperty("user.home"), m_file);
    }

    private void initProperties() {
        if (m_properties == null) {
            Properties defaults = new Properties();
            setDefaults(defaults);
            m_properties = new Properties(defaults);
        }
    }

    /**
     * Reads the file over the defaults. Throws FileNotFoundException when there is no file yet;
     * the defaults are in place then.
     */
    public void loadParameters() throws IOException {
        m_properties = null;
        initProperties();
        File file = getFile();
        if (!file.exists()) throw new FileNotFoundException(file.getPath());
        InputStream in = new FileInputStream(file);
        try {
            m_properties.load(in);
        } finally {
            in.close();
        }
        updateSettingsFromProperties();
    }

    /**
     * Writes the properties to the file, first taking the current settings when updateProperties
     * is true.
     */
    public void saveParameters(boolean updateProperties) throws IOException {
        initProperties();
        if (updateProperties) updatePropertiesFromSettings();
        OutputStream out = new FileOutputStream(getFile());
        try {
            m_properties.store(out, m_header);
        } finally {
            out.close();
        }
    }
}
