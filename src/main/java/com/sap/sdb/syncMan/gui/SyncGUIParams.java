/*
 * Keeps the GUI window position and size, plus two recently-used lists of database and
 * message-server connections, in a properties file through the ToolParams hooks. setDefaults seeds
 * the geometry. updateSettingsFromProperties parses the geometry and rebuilds both lists from
 * indexed keys, and updatePropertiesFromSettings writes them back in the same key layout. Each
 * list is a MyLRU map keyed by the connection's toString.
 */
package com.sap.sdb.syncMan.gui;

import com.sap.sdb.programmargs.ToolParams;
import com.sap.sdb.syncMan.tool.ConDataBase;
import com.sap.sdb.syncMan.tool.ConMessageServer;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class SyncGUIParams extends ToolParams {

    private int MAX_LRU = 5;

    /**
     * Access-ordered LinkedHashMap (third constructor argument true), so get and put move an entry
     * to the end. removeEldestEntry drops the head once size exceeds MAX_LRU; with five entries, a
     * sixth put evicts the least recently used one.
     */
    protected class MyLRU extends LinkedHashMap {
        private MyLRU() {
            super(MAX_LRU, 1.0f, true);
        }

        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > MAX_LRU;
        }
    }
    
    int m_x = 10;
    int m_y = 10;
    int m_width = 800;
    int m_height = 600;
    private MyLRU m_LRU_DB = null;
    private MyLRU m_LRU_MSG = null;

    private String m_x_name = "gui.x";
    private String m_y_name = "gui.y";
    private String m_width_name = "gui.width";
    private String m_height_name = "gui.height";

    /**
     * Keys are built as prefix + index + suffix, for example db_lru3_host or msg_lru1_adminport.
     */
    private String msg_lru_name = "msg_lru";
    private String db_lru_name = "db_lru";

    SyncGUIParams() {
        super("syncmangui.properties", "Synchronization Manager Properties");
        m_LRU_DB = new MyLRU();
        m_LRU_MSG = new MyLRU();
    }

    protected void setDefaults(Properties defaults) {
        defaults.put(m_x_name, new Integer(m_x).toString());
        defaults.put(m_y_name, new Integer(m_y).toString());
        defaults.put(m_width_name, new Integer(m_width).toString());
        defaults.put(m_height_name, new Integer(m_height).toString());
        m_LRU_DB = new MyLRU();
        m_LRU_MSG = new MyLRU();
    }

    protected void updatePropertiesFromSettings() {
        m_properties.put(m_x_name, new Integer(m_x).toString());
        m_properties.put(m_y_name, new Integer(m_y).toString());
        m_properties.put(m_width_name, new Integer(m_width).toString());
        m_properties.put(m_height_name, new Integer(m_height).toString());

        Iterator it = m_LRU_DB.values().iterator();
        ConDataBase temp;
        // Values iterate eldest first while the index counts down from the size. With three
        // entries the eldest is written as index 3 and the most recently used as index 1.
        int i = m_LRU_DB.values().size();

        while(it.hasNext())
        {
            temp = (ConDataBase) it.next();
            m_properties.put(db_lru_name + i + "_host", temp.getHost());
            m_properties.put(db_lru_name + i + "_database", temp.getDataBase());
            // SSL flags are stored as "1" or "0", and the reader treats only "1" as true.
            m_properties.put(db_lru_name + i + "_ssl", temp.getUseSSL()?"1":"0");
            i--;
        }

        it = m_LRU_MSG.values().iterator();
        ConMessageServer ms;
        i = m_LRU_MSG.values().size();
        while(it.hasNext())
        {
            ms= (ConMessageServer) it.next();
            m_properties.put(msg_lru_name + i + "_msghost", ms.getMsgHost());
            m_properties.put(msg_lru_name + i + "_adminport", String.valueOf(ms.getAdminPort() ));
            m_properties.put(msg_lru_name + i + "_ssl", ms.getUseSSL()?"1":"0");
            i--;
        }
    }

    protected void updateSettingsFromProperties() {
        String tmp = m_properties.getProperty(m_x_name);
        // Each value is parsed with new Integer and unboxed, so a non-numeric value throws
        // NumberFormatException.
        m_x = new Integer(tmp);
        tmp = m_properties.getProperty(m_y_name);
        m_y = new Integer(tmp);
        tmp = m_properties.getProperty(m_width_name);
        m_width = new Integer(tmp);
        tmp = m_properties.getProperty(m_height_name);
        m_height = new Integer(tmp);

        // Keys MAX_LRU down to 1 are read in descending order, and missing indexes are skipped.
        for ( int i = MAX_LRU ; i >= 1 ; i--)
        {
            String host = m_properties.getProperty(db_lru_name + i + "_host");
            String database = m_properties.getProperty(db_lru_name + i + "_database");
            boolean useSSL = false;
            tmp = m_properties.getProperty(db_lru_name + i + "_ssl");
            if ( tmp != null )
                useSSL = tmp.equalsIgnoreCase("1");
            // Host and database are both required, and SSL defaults to false when its key is
            // absent. Because indexes are put from high to low, index 1 is inserted last and
            // becomes the most recent entry again, which restores the saved order.
            if ( host != null && database != null )
            {
                ConDataBase con = new ConDataBase( SyncManGUI.getSecurityProvider(), SyncManGUI.getSyncSchema(), true, true);
                try
                {
                    // User and password are passed as empty strings. If setConnectParam throws
                    // SQLException, this entry is dropped and the loop goes on.
                    con.setConnectParam(host, database, "", "", useSSL, false);
                    m_LRU_DB.put( con.toString(), con );
                }
                catch (SQLException e)
                {
                    ;
                }
            }
        }

        for ( int i = MAX_LRU ; i >= 1 ; i--)
        {
            String msghost = m_properties.getProperty(msg_lru_name + i + "_msghost");
            // The admin port stays -1 when its key is absent, while a non-numeric value makes
            // parseInt throw NumberFormatException.
            int adminport = -1;
            tmp = m_properties.getProperty(msg_lru_name + i + "_adminport");
            if ( tmp != null )
            {
                adminport = Integer.parseInt(tmp);
            }
            tmp = m_properties.getProperty(msg_lru_name + i + "_ssl");
            boolean useSSL = false;
            if ( tmp != null )
                useSSL = tmp.equalsIgnoreCase("1");
            // Only the message host is required; the remaining connection parameters use the
            // defaults marked inline.
            if ( msghost != null)
            {
                ConMessageServer con = new ConMessageServer();
                con.setConnectParam(msghost,
                        -1 /* default msgport */,
                        null /* default configid */,
                        -1 /* default msgtype */,
                        adminport,
                        "",
                        useSSL);
                // Entries whose toString is the same replace one another, and because of access
                // ordering the replacement moves to the end.
                m_LRU_MSG.put( con.toString(), con );
            }
        }
    }

    public int getHeight() {
        return m_height;
    }

    public void setHeight(int height) {
        m_height = height;
    }

    public int getWidth() {
        return m_width;
    }

    public void setWidth(int width) {
        m_width = width;
    }

    public int getX() {
        return m_x;
    }

    public void setX(int x) {
        m_x = x;
    }

    public int getY() {
        return m_y;
    }

    public void setY(int y) {
        m_y = y;
    }

    /**
     * Returns the live map, so callers' get and put reorder it and may evict entries, and the next
     * updatePropertiesFromSettings writes what it then holds.
     */
    public MyLRU getLRU_DB()
    {
        return m_LRU_DB;
    }

    public MyLRU getLRU_MSG()
    {
        return m_LRU_MSG;
    }
}
