/*
 * Menu action with a localized label; when run, it asks the UnitControl given through setControl
 * to delete the unit table.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class DeleteUnitTableAction extends Action  {
    
    UnitControl myUnitsControl;
    
    public DeleteUnitTableAction() {
        setText(Resources.getString("RepUnitAction.Menu.DeleteTable"));
        setToolTipText(Resources.getString("RepUnitAction.Menu.DeleteTable"));
     }
    
    /**
     * setControl must be called before run; until then myUnitsControl is null.
     */
    public void run() {
        myUnitsControl.deleteUnitTable();
    }
    
    public void setControl(UnitControl UnitsControl)  {
        myUnitsControl = UnitsControl;
    }
    
}
