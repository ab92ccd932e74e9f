/*
 * Supplies editor values for the unit table, with schema at column 0 and name at column 1, found
 * by property position in the control's getUnitTableColumnNames list. canModify returns false for
 * every cell, so modify stores nothing.
 */
package com.sap.sdb.syncMan.gui.jface_viewer;

import com.sap.sdb.syncMan.design.UnitTable;
import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;

import org.eclipse.jface.viewers.ICellModifier;

public class UnitTableCellModifier implements ICellModifier {

	UnitControl    mUnitsControl;
	boolean        mReadOnly;

	public UnitTableCellModifier(UnitControl parent) {
		mUnitsControl = parent;
	}

	public void setReadOnly(boolean readOnly)	{
		this.mReadOnly = readOnly;
	}

	public boolean canModify(Object element, String property) {
		return false;
	}

	public Object getValue(Object element, String property) {
		// An unknown property gives index -1 and a null value.
		int columnIndex = mUnitsControl.getUnitTableColumnNames().indexOf(property);
		Object result = null;
		UnitTable table = (UnitTable)element;
		switch (columnIndex) {
			case 0 :
				result = table.getSchema();
			break;
			case 1 :
				result = table.getName();
			break;
			default :
			break;
		}
		return result;
	}

	public void modify(Object element, String property, Object value) {

	}
}
