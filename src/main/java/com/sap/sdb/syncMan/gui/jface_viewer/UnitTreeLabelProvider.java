/*
 * Gives each element of the unit tree its label and icon for a JFace viewer. Text comes from the
 * element's toString for the four known node types, and icons are looked up by key in Resources.
 */
package com.sap.sdb.syncMan.gui.jface_viewer;

import com.sap.sdb.syncMan.design.Participant;
import com.sap.sdb.syncMan.design.TablesNode;
import com.sap.sdb.syncMan.design.UnitTable;
import com.sap.sdb.syncMan.design.UnitsNode;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class UnitTreeLabelProvider extends LabelProvider {

	public UnitTreeLabelProvider() {
		super();
	}
	
	public String getText(Object element) {
		if (element instanceof Participant)
			return ((Participant)element).toString();
		else if (element instanceof TablesNode)
			return element.toString();
		else if (element instanceof UnitsNode)
			return element.toString();
		else if (element instanceof UnitTable)
			return (element).toString();
		else
			return "@Error@";
	}
	
	public Image getImage(Object element) {
		if (element instanceof Participant) {
			// The master and installed flags select one of four participant icon keys, so an
			// installed client gets inst_client_part.
			if (((Participant)element).isMaster()) {
				if (((Participant)element).isInstalled()) 
					return Resources.getImage("inst_master_part");
				else
					return Resources.getImage("uninst_master_part");
			}
			else {
				if (((Participant)element).isInstalled()) 
					return Resources.getImage("inst_client_part");
				else
					return Resources.getImage("uninst_client_part");
			}
		}
		else if (element instanceof UnitsNode)	
			return Resources.getImage("unit");
		else if (element instanceof TablesNode)	
			return Resources.getImage((element.toString()).toLowerCase());
		else if (element instanceof UnitTable)	
			return Resources.getImage("table");
		else
			return null;
	}
}
