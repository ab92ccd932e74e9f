/*
 * Menu action with a localized label; when run, it asks the MonitorControl given through
 * setControl to delete a destination.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.MonitorControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class DeleteDestinationAction extends Action  {
    
    MonitorControl myMonitorControl;
    
    public DeleteDestinationAction() {
        setText(Resources.getString("Delete.Destination"));
        setToolTipText(Resources.getString("Delete.Destination"));
     }
    
    /**
     * setControl must be called beforehand, because myMonitorControl starts out null.
     */
    public void run() {
        myMonitorControl.deleteDestination();
    }
    
    public void setControl(MonitorControl MonitorControl)  {
        myMonitorControl = MonitorControl;
    }
    
}
