/*
 * Edits the column group table of a UnitControl, where column 0 is a replication flag and column 1
 * the group name. Properties are resolved through the control's getTableColumnNames list. Only
 * column 0 is editable, and writing it updates the ColumnGroup and passes that group to the
 * control's updateTableViewer.
 */
package com.sap.sdb.syncMan.gui.jface_viewer;

import com.sap.sdb.syncMan.design.ColumnGroup;
import com.sap.sdb.syncMan.design.SyncTable;
import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.TableItem;

public class ReplicationTableCellModifier implements ICellModifier {

	UnitControl    myUnitsControl;

	public ReplicationTableCellModifier(UnitControl parent) {
		myUnitsControl = parent;
	}

	public boolean canModify(Object element, String property) {
		// column groups with id -2 are never editable
		if (element instanceof ColumnGroup)
			if (((ColumnGroup)element).columnGroupID()==SyncTable.CONST_KEY_GROUP_ID)	return false;

		// An unknown property gives index -1, which falls to default and stays read-only.
		int columnIndex = myUnitsControl.getTableColumnNames().indexOf(property);
			switch (columnIndex) {
				case  0  :
					return true;
				case 1 :
					return false;
				default :
					return false;
			}

	}

	public Object getValue(Object element, String property) {
		int columnIndex = myUnitsControl.getTableColumnNames().indexOf(property);
		Object result = null;
		ColumnGroup cg = (ColumnGroup)element;
		switch (columnIndex) {
			case 0 :
				// The replication flag goes to the editor as Boolean.TRUE or Boolean.FALSE, and
				// modify expects a Boolean back.
				result = cg.forReplication()? Boolean.TRUE : Boolean.FALSE;
			break;
			case 1 :
				result = cg.columnGroupName();
			break;
			default :
				// Unknown columns yield an empty string here rather than null.
				result = "";
		}
		return result;
	}

	public void modify(Object element, String property, Object value) {

		int     columnIndex	= myUnitsControl.getTableColumnNames().indexOf(property);
		TableItem item     = (TableItem) element;
		ColumnGroup cg      =  (ColumnGroup) item.getData();
		if (columnIndex==0) {
			// A value that is not a Boolean raises ClassCastException here, before the viewer is
			// updated.
			cg.setForReplication((Boolean)value);
			// This runs only for column 0; values for other columns leave both the group and the
			// viewer untouched.
			myUnitsControl.updateTableViewer(cg);
		}

	}
}
