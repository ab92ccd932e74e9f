/*
 * Toggles the database connection. When disconnected, it sets the connect parameters, taken from
 * the last used connection if setLRUConnection supplied one, and connects on a background thread.
 * When connected, it disconnects and, if a last used connection is set, reconnects with that
 * connection's parameters. The worker thread writes progress to the log and updates the GUI
 * through the SWT display queue.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.SyncManGUI;
import com.sap.sdb.syncMan.tool.ConDataBase;
import com.sap.sdb.syncMan.tool.Resources;
import com.sap.sdb.syncMan.util.SQLBuilder;

import java.sql.SQLException;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

public class DBConnectAction extends Action  {
    
    private SyncManGUI m_syncGUI;
    private ConDataBase m_connection;
    private ConnectThread m_cThread = null;
    /**
     * Supplies host, database, user, password and SSL flag for the next connect. When it is null,
     * run passes empty strings and false instead.
     */
    private ConDataBase m_LRU_connection;
        
    public DBConnectAction(SyncManGUI gui, ConDataBase dbCon)  {
        m_syncGUI = gui;
        m_connection = dbCon;
        m_LRU_connection = null;
        setText(Resources.getString("Session.Application.DBConnect"));
        setToolTipText(Resources.getString("Session.Application.DBConnect"));
    }
    
    public void run()  {
        try {
            if ( !m_connection.isConnected() ) {
                if ( m_LRU_connection != null ) {
                    // User and password pass through SyncManGUI.quoteQualified, while host and
                    // database are used as stored. A thread is started only when setConnectParam
                    // returns true.
                    boolean b = m_connection.setConnectParam(m_LRU_connection.getHost(), m_LRU_connection.getDataBase(),
                                                             SyncManGUI.quoteQualified(m_LRU_connection.getUser()), SyncManGUI.quoteQualified(m_LRU_connection.getPassWord()), m_LRU_connection.getUseSSL(), true);
                    if ( b == true ) {
                        m_cThread = new ConnectThread("ConnectThread");
                        m_cThread.start();
                    }
                }
                else {
                    boolean b = m_connection.setConnectParam("", "", "", "", false, true);
                    if ( b == true ) {
                        m_cThread = new ConnectThread("ConnectThread");
                        m_cThread.start();
                    }
                }
            }
            else {
                m_connection.disconnect();
                SQLBuilder.writeProt( "Disconnected from "+m_connection.getUrl(), false);
                
                if ( m_LRU_connection != null ) {
                    boolean b = m_connection.setConnectParam(m_LRU_connection.getHost(), m_LRU_connection.getDataBase(),
                                                             SyncManGUI.quoteQualified(m_LRU_connection.getUser()), SyncManGUI.quoteQualified(m_LRU_connection.getPassWord()), m_LRU_connection.getUseSSL(), true);
                    if ( b == true ) {
                        m_cThread = new ConnectThread("ConnectThread");
                        m_cThread.start();
                    }
                }
            }
        }
        catch (SQLException e)
        {
            SQLBuilder.writeProt(e);
        }
        finally
        {
            // The connect itself runs on ConnectThread, so this check sees the state at the moment
            // run returns. After a successful connect, the thread redraws the database items
            // itself.
            if (!m_connection.isConnected())
                m_syncGUI.drawDataBaseItems();
        }
    }
    
    /**
     * Returns true while the most recently started connect thread is still alive, and false if no
     * connect was ever started.
     */
    public synchronized boolean isConnecting() {
        if (m_cThread == null) {
            return false;
        } else {
            return m_cThread.isAlive();
        }
    }
    
    public void setLRUConnection( ConDataBase LRU_connection )
    {
        m_LRU_connection = LRU_connection;
    }

    private class ConnectThread extends Thread {
        public ConnectThread(String name) {
            super(name);
        }
    
        public void run() {
            // Queues the connecting message on the UI thread, while connect runs on this thread so
            // the UI is not blocked.
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    SQLBuilder.writeProtAsync(Resources.getString("ConnectAction.Connecting") + m_connection, false);
                }
            });

            try {
                // Any exception is logged, and the thread goes on to check the state, so a failed
                // connect simply skips the success branch.
                m_connection.connect();
            } catch (Exception ex) {
                SQLBuilder.writeProtAsync(ex);
            }

            if ( m_connection.isConnected() == true ) {
                SQLBuilder.writeProtAsync(Resources.getString("ConnectAction.Database.Connected")+m_connection.getUrl(), false);
                
                // Recording the connection as last used and redrawing are posted to the UI thread,
                // because SWT only allows widget access there.
                Display.getDefault().asyncExec(new Runnable(){
                    public void run() {
                        m_syncGUI.addLRU_DB(m_connection);
                        m_syncGUI.drawDataBaseItems();
                    }
                });
            }
        }
    }
}
