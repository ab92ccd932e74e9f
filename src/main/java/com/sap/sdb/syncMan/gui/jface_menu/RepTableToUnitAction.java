/*
 * Menu action that has the unit control display its import dialog for replication tables; label
 * and tooltip come from one resource string.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class RepTableToUnitAction extends Action  {

	UnitControl myUnitsControl;
	
	public RepTableToUnitAction() {
		setText(Resources.getString("RepTableAction.Menu.ToUnit"));
		setToolTipText(Resources.getString("RepTableAction.Menu.ToUnit"));	
	}
		
	public void run() {		
		myUnitsControl.displayImportRepTableDialog();
	}
	
	/**
	 * Needed before run is called.
	 */
	public void setControl(UnitControl lc) {
	  this.myUnitsControl = lc;
	}
}
