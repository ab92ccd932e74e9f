/*
 * Lists the tables of a unit for a Participant input. It loads them from the control's metadata
 * connection on each getElements call, using the participant's design and participant IDs.
 */
package com.sap.sdb.syncMan.gui.jface_viewer;

import com.sap.sdb.syncMan.design.Participant;
import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;

import java.util.Vector;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class UnitTableContentProvider implements IStructuredContentProvider {
	UnitControl  _unitControl;
	public UnitTableContentProvider(UnitControl parent)  {
		this._unitControl = parent;
	}

	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
	}

	public void dispose() {
	}

	public Object[] getElements(Object parent) {
		// The cast sits outside the try, so an input that is not a Participant propagates a
		// ClassCastException instead of being logged.
		Participant participant =	(Participant)parent;
		try	{
			Vector tables = com.sap.sdb.syncMan.design.DesignSQLLayer.selectUnitTables(_unitControl.getConMetaData(), participant.getDesignID(), participant.getParticipantID());
				return tables.toArray();
		} catch(Exception e) {
			// A failed query is logged and null is returned instead of an array.
			UnitControl.writeProt(e);
		}
		return null;
	}
}
