/*
 * Menu action with a localized label; when run, it asks the UnitControl given through setControl
 * to activate all participants.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class ActivateAllParticipantsAction extends Action  {
    
    UnitControl myUnitsControl;
    
    public ActivateAllParticipantsAction() {
        setText(Resources.getString("RepParticipantAction.Menu.ActivateAllParticpants"));
        setToolTipText(Resources.getString("RepParticipantAction.Menu.ActivateAllParticpants"));
     }
    
    /**
     * setControl must be called before run; otherwise myUnitsControl is still null.
     */
    public void run() {
        myUnitsControl.activateAllParticipants();
    }
    
    public void setControl(UnitControl UnitsControl)  {
        myUnitsControl = UnitsControl;
    }
    
}
