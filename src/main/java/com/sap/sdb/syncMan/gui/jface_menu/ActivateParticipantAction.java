/*
 * Menu action with a localized label; when run, it asks the UnitControl given through setControl
 * to activate the selected participant.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class ActivateParticipantAction extends Action  {
    
    UnitControl myUnitsControl;
    
    public ActivateParticipantAction() {
        setText(Resources.getString("RepParticipantAction.Menu.ActivateParticpant"));
        setToolTipText(Resources.getString("RepParticipantAction.Menu.ActivateParticpant"));
     }
    
    /**
     * Requires setControl to have been called first, because myUnitsControl starts out null.
     */
    public void run() {
        myUnitsControl.activateSelectedParticipant();
    }
    
    public void setControl(UnitControl UnitsControl)  {
        myUnitsControl = UnitsControl;
    }
    
}
