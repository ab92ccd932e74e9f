/*
 * Menu action whose run forwards to the unit control's client resync; label and tooltip share one
 * resource string.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class ReSyncUnitAction extends Action {
	UnitControl myUnitsControl;
	
	public ReSyncUnitAction() {
		setText(Resources.getString("RepUnitAction.Menu.ReSync"));	
		setToolTipText(Resources.getString("RepUnitAction.Menu.ReSync"));	
	}
		
	public void run() {		
		myUnitsControl.reSyncClient();
	}
	
	/**
	 * Set the control before the action can run.
	 */
	public void setControl(UnitControl lc) {
	  this.myUnitsControl = lc;
	}


}
