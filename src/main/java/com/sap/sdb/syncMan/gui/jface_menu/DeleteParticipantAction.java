/*
 * Menu action with a localized label; when run, it asks the UnitControl given through setControl
 * to delete the selected participant.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class DeleteParticipantAction extends Action  {
    
    UnitControl myUnitsControl;
    
    public DeleteParticipantAction() {
        setText(Resources.getString("RepParticipantAction.Menu.Delete"));
        setToolTipText(Resources.getString("RepParticipantAction.Menu.Delete"));
     }
    
    /**
     * setControl must be called before run; until then myUnitsControl is null.
     */
    public void run() {
        myUnitsControl.deleteSelectedParticipant();
    }
    
    public void setControl(UnitControl UnitsControl)  {
        myUnitsControl = UnitsControl;
    }
    
}
