package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.MonitorControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

/**
 * This class extends Action class to represents the status of the
 * message server
 *
 */

public class ShowMSStatusAction extends Action {
	
	/** Instance of MonitorControl class */
	MonitorControl _monitorControl;
	
	/**
	 * Sets the action name and tool tip name of message server status action
	 */
	public ShowMSStatusAction () {
		// Label and tooltip share one resource key, so they always match.
		setText(Resources.getString("Message.Server.Status"));
		setToolTipText(Resources.getString("Message.Server.Status"));	
	}
	
	/**
	 * calls showStatus() method of MonitorControl class 
	 * which represent status of the message server
	 */
	public void run() {		
		 // show Status
		_monitorControl.showStatus();			
	}
	
	/**
	 * Creates instance of MonitorControl class
	 * 
	 * @param monitorControl - the monitor control to use
	 */
	public  void setControl(MonitorControl monitorControl) {
		// Must be set before run is called, or showStatus throws NullPointerException.
		this._monitorControl = monitorControl;
	}
}
