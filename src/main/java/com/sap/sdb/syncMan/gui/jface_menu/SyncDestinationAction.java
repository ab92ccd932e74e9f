/*
 * Menu action that updates message server destinations through a static UnitControl method,
 * passing it both connection objects taken from the control.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class SyncDestinationAction extends Action {
	UnitControl _unitControl;
	
	public SyncDestinationAction() {
		setText(Resources.getString("MsgServer.Destination"));
		setToolTipText(Resources.getString("MsgServer.Destination"));	
	}
		
	/**
	 * Both connections are fetched at run time, so the update uses whatever the control holds when
	 * the action fires.
	 */
	public void run() {		
		 // Update Msg Server Destinations
		UnitControl.updateMsgServerDestinations(_unitControl.getConMetaData(), _unitControl.getConMessageServer());
	}
	
	public void setControl(UnitControl lc) {
	  this._unitControl = lc;
	}

}
