/*
 * Menu action labeled with the localized About text. Its run calls displayAbout on the GUI passed
 * to the constructor.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.SyncManGUI;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class AboutAction extends Action  {
    
    SyncManGUI mSyncGUI;
    
    public AboutAction(SyncManGUI repGUI)  {
        mSyncGUI = repGUI;
        setText(Resources.getString("Session.Application.About"));
        setToolTipText(Resources.getString("Session.Application.About"));
    }

    public void run()  {
        mSyncGUI.displayAbout();
    }
    
}
