/*
 * Menu action that, when run, asks the replication table control to delete a replication table;
 * label and tooltip share one resource string.
 */
package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.ReplicationTableControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

public class RepTableDeleteAction extends Action {

	ReplicationTableControl _replicationTableControl;
	
	public RepTableDeleteAction() {
		setText(Resources.getString("RepTableAction.Menu.Delete"));
		setToolTipText(Resources.getString("RepTableAction.Menu.Delete"));	
	}
		
	public void run() {		
		_replicationTableControl.deleteRepTable();
	}
	
	/**
	 * run uses this control directly, so it must be set before the action fires.
	 */
	public void setControl(ReplicationTableControl replicationTableControl) {
	  this._replicationTableControl = replicationTableControl;
	}
}
