/*
 * Menu action with a localized label; when run, it asks the MonitorControl given through
 * setControl to delete a SyncMan table.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.MonitorControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class DeleteTableAction extends Action
{
    MonitorControl _monitorControl;
    
    public DeleteTableAction()
    {
        setText(Resources.getString("Delete.Table"));
        setToolTipText(Resources.getString("Delete.Table"));
    }
    
    /**
     * setControl must be called before run, because _monitorControl starts out null.
     */
    public void run()
    {
        _monitorControl.deleteSyncManTable();
    }
    
    public void setControl(MonitorControl monitorControl)
    {
        _monitorControl = monitorControl;
    }
}
