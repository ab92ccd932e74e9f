/*
 * Menu action with a localized label; when run, it asks the MonitorControl given through
 * setControl to fetch the messages.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.MonitorControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class GetMessagesAction extends Action  {
    
    MonitorControl myMonitorControl;
    
    public GetMessagesAction() {
        setText(Resources.getString("Message.Server.GetMessages"));
        setToolTipText(Resources.getString("Message.Server.GetMessages"));
     }
    
    /**
     * Needs setControl first, because myMonitorControl starts out null.
     */
    public void run() {
        myMonitorControl.getMessages();
    }
    
    public void setControl(MonitorControl MonitorControl)  {
        myMonitorControl = MonitorControl;
    }
    
}
