/*
 * Menu action that, when run, has the unit control display the new master unit dialog; label and
 * tooltip use one resource string.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class NewRepUnitAction extends Action {

	UnitControl myUnitsControl;
	
	public NewRepUnitAction() {
		setText(Resources.getString("RepUnitAction.Menu.New"));	
		setToolTipText(Resources.getString("RepUnitAction.Menu.New"));	
	}
		
	public void run() {		
		myUnitsControl.displayNewMasterUnitDialog();
	}
	
	/**
	 * Must be set before the action runs.
	 */
	public void setControl(UnitControl lc) {
	  this.myUnitsControl = lc;
	}
}
