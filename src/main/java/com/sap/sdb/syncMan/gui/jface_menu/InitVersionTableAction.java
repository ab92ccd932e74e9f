/*
 * Menu action whose run asks the UnitControl given through setControl to initialize the version
 * table.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class InitVersionTableAction extends Action  {
    
    UnitControl myUnitsControl;
    
    public InitVersionTableAction() {
        // The leading & makes the first character of the label the menu mnemonic.
        setText("&"+Resources.getString("InitMasterVersions"));
        setToolTipText("&"+Resources.getString("InitMasterVersions"));
     }
    
    /**
     * Needs setControl first, because myUnitsControl starts out null.
     */
    public void run() {
        myUnitsControl.initVersionTable();
    }
    
    public void setControl(UnitControl UnitsControl)  {
        myUnitsControl = UnitsControl;
    }
    
}
