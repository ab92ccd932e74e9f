/*
 * Menu action with a localized label; when run, it tells the MonitorControl given through
 * setControl to deactivate destinations.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.MonitorControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class DeactivateDestinationAction extends Action  {
    
    MonitorControl myMonitorControl;
    
    public DeactivateDestinationAction() {
        setText(Resources.getString("Deactivate.Destinations"));
        setToolTipText(Resources.getString("Deactivate.Destinations"));
     }
    
    /**
     * Needs setControl first, because myMonitorControl starts out null.
     */
    public void run() {
        myMonitorControl.deactivateDestination();
    }
    
    public void setControl(MonitorControl MonitorControl)  {
        myMonitorControl = MonitorControl;
    }
    
}
