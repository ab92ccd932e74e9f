/*
 * Menu action with a localized label; when run, it asks the UnitControl given through setControl
 * to initialize the client version with the loader.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class InitClientVersionWithLoaderAction extends Action  {
    
    UnitControl myUnitsControl;
    
    public InitClientVersionWithLoaderAction() {
        setText(Resources.getString("RepUnitAction.Menu.SyncClientVersionWithLoader"));
        setToolTipText(Resources.getString("RepUnitAction.Menu.SyncClientVersionWithLoader"));
     }
    
    /**
     * setControl must be called before run; until then myUnitsControl is null.
     */
    public void run() {
        myUnitsControl.initClientVersionWithLoader();
    }
    
    public void setControl(UnitControl UnitsControl)  {
        myUnitsControl = UnitsControl;
    }
    
}
