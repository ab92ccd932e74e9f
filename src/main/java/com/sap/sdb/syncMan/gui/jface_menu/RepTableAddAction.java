package com.sap.sdb.syncMan.gui.jface_menu;

import com.sap.sdb.syncMan.gui.jface_controls.ReplicationTableControl;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.action.Action;

/**
 * This class extends Action class represents Replication table
 * add action.
 *
 */
public class RepTableAddAction extends Action {

	/** Instance of ReplicationTableControl class */
	ReplicationTableControl _replicationTableControl;
	
	/**
	 * Sets the action name and tool tip name of replication table 
	 * actions like ADD
	 */
	public RepTableAddAction() {
		// Label and tooltip use the same resource key, so they always show the same text.
		setText(Resources.getString("RepTableAction.Dialog.Add"));
		setToolTipText(Resources.getString("RepTableAction.Dialog.Add"));	
	}
		
	/**
	 * Calls the displayImportRepTableDialog method to 
	 * which represents add replication table action
	 */
	public void run() {		
		// setControl must be called before the action runs, or this throws NullPointerException.
		_replicationTableControl.displayImportRepTableDialog();
	}
	
	/**
     * Creates instance of replication table control class
     * 
     * @param replicationTableControl instance of replication 
     *        table control class.
     */
	public void setControl(ReplicationTableControl replicationTableControl) {
	  this._replicationTableControl = replicationTableControl;
	}

}
