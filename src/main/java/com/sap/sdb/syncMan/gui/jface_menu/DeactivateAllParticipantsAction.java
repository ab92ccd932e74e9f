/*
 * Menu action with a localized label; when run, it asks the UnitControl given through setControl
 * to deactivate all participants.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class DeactivateAllParticipantsAction extends Action  {
    
    UnitControl myUnitsControl;
    
    public DeactivateAllParticipantsAction() {
        setText(Resources.getString("RepParticipantAction.Menu.DeactivateAllParticpants"));
        setToolTipText(Resources.getString("RepParticipantAction.Menu.DeactivateAllParticpants"));
     }
    
    /**
     * setControl must be called before run; until then myUnitsControl is null.
     */
    public void run() {
        myUnitsControl.deactivateAllParticipants();
    }
    
    public void setControl(UnitControl UnitsControl)  {
        myUnitsControl = UnitsControl;
    }
    
}
