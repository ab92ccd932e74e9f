package com.sap.sdb.syncMan.gui.jface_viewer;

import com.sap.sdb.syncMan.gui.jface_dialog.ReplicationTablePropertiesDialog;

import java.util.Vector;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ColumnsContentProvider implements IStructuredContentProvider {
	ReplicationTablePropertiesDialog  _dialog;
	public ColumnsContentProvider(ReplicationTablePropertiesDialog dialog)  {
		this._dialog = dialog;
	}

	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
	}

	public void dispose() {
	}

	/**
	 * The input is only a placeholder: the columns are those of the dialog's table. They are null
	 * when loading failed; the dialog has shown the error already.
	 */
	public Object[] getElements(Object parent) {
		Vector columns = _dialog.getColumns();
		if (columns == null)
			return null;
		return columns.toArray();
	}
}
