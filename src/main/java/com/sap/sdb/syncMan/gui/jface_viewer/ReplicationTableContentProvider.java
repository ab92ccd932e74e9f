package com.sap.sdb.syncMan.gui.jface_viewer;

import com.sap.sdb.syncMan.design.UnitTable;
import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ReplicationTableContentProvider implements IStructuredContentProvider {
	UnitControl  _unitControl;
	public ReplicationTableContentProvider(UnitControl parent)  {
		this._unitControl = parent;
	}

	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
	}

	public void dispose() {
	}

	/**
	 * The input must be a UnitTable. Its column groups are loaded into the table itself, since
	 * UnitControl.applyTableChanges writes the groups it finds there.
	 * On failure the error is logged and null is returned.
	 */
	public Object[] getElements(Object parent) {
		UnitTable table = (UnitTable)parent;
		try	{
			table.loadColumnGroups(_unitControl.getConMetaData());
			return table.getColumnGroups().toArray();
		} catch(Exception e) {
			UnitControl.writeProt(e);
		}
		return null;
	}
}
