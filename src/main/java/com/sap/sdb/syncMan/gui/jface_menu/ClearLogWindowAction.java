/*
 * Menu action labeled with the localized ClearLog text. Its run clears the log window through the
 * static SQLBuilder.clearLog rather than through the stored GUI.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.SyncManGUI;
import com.sap.sdb.syncMan.tool.Resources;
import com.sap.sdb.syncMan.util.SQLBuilder;

import org.eclipse.jface.action.Action;

public class ClearLogWindowAction extends Action  {
    
    SyncManGUI mSyncGUI;
    
    public ClearLogWindowAction(SyncManGUI repGUI)  {
        mSyncGUI = repGUI;
        setText(Resources.getString("Session.Application.ClearLog"));
        setToolTipText(Resources.getString("Session.Application.ClearLog"));
    }
    
    public void run()  {
        SQLBuilder.clearLog();
    }
    
}
