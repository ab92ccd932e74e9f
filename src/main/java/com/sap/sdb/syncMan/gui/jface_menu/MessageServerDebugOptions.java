/*
 * Menu action whose label and tooltip come from one resource string; running it asks the monitor
 * control to show its debug options.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.MonitorControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class MessageServerDebugOptions extends Action {

	MonitorControl myMonitorControl;
	
	public MessageServerDebugOptions() {
		setText(Resources.getString("Message.Server.Debug"));	
		setToolTipText(Resources.getString("Message.Server.Debug"));		
	}
		
	public void run() {		
		myMonitorControl.showDebugOptions();
	}
	
	/**
	 * Must be called before run, which uses this control without a null check.
	 */
	public void setControl(MonitorControl lc) {
	  this.myMonitorControl = lc;
	}
}
