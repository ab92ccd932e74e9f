/*
 * Menu action that opens the participant dialog for the participant the unit control currently has
 * selected.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class ParticipantPropertiesAction extends Action {

	UnitControl _unitsControl;
	
	public ParticipantPropertiesAction() {
		setText(Resources.getString("ParticipantPropertiesAction.Menu.ParticpantProperties"));
		setToolTipText(Resources.getString("ParticipantPropertiesAction.Menu.ParticpantProperties"));		
	}
		
	/**
	 * The selection is read each time the action runs, not when it is created, so it follows the
	 * control's current state.
	 */
	public void run() {		
		_unitsControl.displayParticipantDialog(_unitsControl.getSelectedParticipant(), false);		
	}
	
	public void setControl(UnitControl lc) {
		_unitsControl = lc;
	}
}
