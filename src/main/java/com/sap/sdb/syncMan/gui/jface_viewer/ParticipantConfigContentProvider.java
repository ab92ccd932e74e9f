package com.sap.sdb.syncMan.gui.jface_viewer;

import com.sap.sdb.syncMan.design.DesignSQLLayer;
import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.tool.ConDataBase;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ParticipantConfigContentProvider implements IStructuredContentProvider {
	ConDataBase  _conMetaData;
	public ParticipantConfigContentProvider(ConDataBase conMetaData)  {
		this._conMetaData = conMetaData;
	}

	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
	}

	public void dispose() {
	}

	/**
	 * The input is only a placeholder: all participant configurations of the metadata database are
	 * listed. On failure the error is logged and null is returned.
	 */
	public Object[] getElements(Object parent) {
		try	{
			return DesignSQLLayer.selectParticipantConfigs(_conMetaData).toArray();
		} catch(Exception e) {
			UnitControl.writeProt(e);
		}
		return null;
	}
}
