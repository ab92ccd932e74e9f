/*
 * Menu action with a localized label; when run, it asks the UnitControl given through setControl
 * to delete the current design node.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class DeleteRepUnitAction extends Action  {
    
    UnitControl myUnitsControl;
    
    public DeleteRepUnitAction() {
        setText(Resources.getString("RepUnitAction.Menu.Delete"));
        setToolTipText(Resources.getString("RepUnitAction.Menu.Delete"));
     }
    
    /**
     * Needs setControl first, because myUnitsControl starts out null.
     */
    public void run() {
        myUnitsControl.deleteDesignNode();
    }
    
    public void setControl(UnitControl UnitsControl)  {
        myUnitsControl = UnitsControl;
    }
    
}
