package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.SyncManGUI;
import com.sap.sdb.syncMan.tool.ConMessageServer;
import com.sap.sdb.syncMan.tool.Resources;
import com.sap.sdb.syncMan.util.SQLBuilder;

import java.io.IOException;

import org.eclipse.jface.action.Action;

/**
 * This class represents establish or
 * a new or the last used message server connection
 *
 */
public class MSConnectAction extends Action {
	
	/** Instance of SyncManGUI class */
	private SyncManGUI m_SyncGUI;
	
	/** ConMessageServer object is instantiated of message server connection */
	private ConMessageServer m_connection;

	/** ConMessageServer objects is instantiated of Last used message server connection */
	private ConMessageServer m_LRU_connection;
	
	
	/**
	 * Creates Message server connection and last used connections
	 * 
	 * @param syncGUI - object of SyncManGUI
	 * @param MSConnection - object of message server connection
	 */
	public MSConnectAction(SyncManGUI syncGUI, ConMessageServer MSConnection) {
		m_SyncGUI = syncGUI;
		m_connection = MSConnection;
		m_LRU_connection = null;
	}

	/**
	 * sets connection on last used message server connection
	 * if it's true otherwise it will create a new message 
	 * server connection
	 */
	public void run() {
		// Toggles the connection: connects when not connected, otherwise disconnects. Both paths
		// redraw the message server toolbar items only when no IOException occurs.
		if (m_connection.isConnected() == false) {
			// (re)connect Message Server
			try {
				// If last-used connection data was set, it replaces the current parameters before
				// connecting. Otherwise the parameters already held by m_connection are used.
				if (m_LRU_connection != null) {
					m_connection.setConnectParam(m_LRU_connection.getMsgHost(), m_LRU_connection.getMsgPort(), m_LRU_connection.getJndiHost(), m_LRU_connection.getJndiPort(), m_LRU_connection.getAdminPort(), m_LRU_connection.getPassWord(), m_LRU_connection.getUseSSL());
				}
				m_connection.connect();
				// Only a connection that reports itself connected after connect() is added to the
				// last-used list and logged.
				if (m_connection.isConnected()) {
					// add to last recently used connections 
					m_SyncGUI.addLRU_MSG(m_connection);
						
					// success message
					SQLBuilder.writeProt(new StringBuffer().append(Resources.getString("ConnectAction.MessageServer.Connected")).append(m_connection.toString()).toString(), false);
				}
			}
			catch (IOException ex) {
				// try to close specified connection
				if (m_connection.isConnected()) {
					// The failed attempt may have left the connection open, so it is closed first.
					// If closing also fails, only that second error is logged.
					try {
						m_connection.disconnect();
						SQLBuilder.writeProt("Disconnected from message server.", false);
					}
					catch (IOException ex2) {
						SQLBuilder.writeProt(ex2);
						return;
					}				
					
				}
					
				// write to protocol
				SQLBuilder.writeProt(ex);
				// Returning here skips the toolbar redraw at the end of run.
				return;
			}
		}
		else {
			// disconnect connected Message Server
			try {
				m_connection.disconnect();
				SQLBuilder.writeProt("Disconnected from message server.", false);
				
				// show last used connection data
				
				if(m_LRU_connection != null) {
					// Whenever last-used data is set, disconnecting reconnects at once with that
					// data.
					m_connection.setConnectParam(m_LRU_connection.getMsgHost(), m_LRU_connection.getMsgPort(),m_LRU_connection.getJndiHost(), m_LRU_connection.getJndiPort(), m_LRU_connection.getAdminPort(), m_LRU_connection.getPassWord(), m_LRU_connection.getUseSSL());
					m_connection.connect();
				}
			}
			catch (IOException ex) {
				// write to protocol
				SQLBuilder.writeProt(ex);
				// Returning here skips the toolbar redraw.
				return;
			}
		}
	
		// draw toolbar items
		m_SyncGUI.drawMessageServerItems();
}

	
	/**
	 * Sets the last used connection data
	 * @param lruMsg connection data
	 */

	public void setLRUConnection(ConMessageServer lruMsg) {
		// Passing null makes run connect with m_connection's own parameters again.
		m_LRU_connection = lruMsg;
	}

}
