/*
 * Menu action labeled with the localized Exit text; its run closes the GUI passed to the
 * constructor.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.SyncManGUI;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class ExitAction extends Action  {
    
    SyncManGUI mSyncGUI;
    
    public ExitAction(SyncManGUI repGUI)  {
        mSyncGUI = repGUI;
        setText(Resources.getString("Session.Application.Exit"));
        setToolTipText(Resources.getString("Session.Application.Exit"));
    }
    
    public void run()  {
        mSyncGUI.close();
    }
    
}
