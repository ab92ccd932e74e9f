/*
 * Menu action whose label and tooltip share one resource string; running it has the unit control
 * display the new client participant dialog.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class NewParticipantAction extends Action {

	UnitControl myUnitsControl;
	
	public NewParticipantAction() {
		setText(Resources.getString("RepParticipantAction.Menu.NewParticpant"));	
		setToolTipText(Resources.getString("RepParticipantAction.Menu.NewParticpant"));		
	}
		
	public void run() {		
		myUnitsControl.displayNewClientParticipantDialog();	
	}
	
	/**
	 * Call before run, which dereferences this control without a null check.
	 */
	public void setControl(UnitControl lc) {
	  this.myUnitsControl = lc;
	}
}
