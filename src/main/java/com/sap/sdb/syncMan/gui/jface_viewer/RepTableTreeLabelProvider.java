/*
 * Labels the replication table tree with each node's string form and picks an icon by node type.
 * Tables, databases, servers and schemas each have their own resource image, and any other element
 * gets none.
 */
package com.sap.sdb.syncMan.gui.jface_viewer;

import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class RepTableTreeLabelProvider extends LabelProvider {

	public RepTableTreeLabelProvider() {
		super();
	}

	public String getText(Object element) {

		// Text comes straight from toString, so each node class decides how it reads in the tree.
		return element.toString();
	}

	public Image getImage(Object element) {

	    if (element instanceof com.sap.sdb.syncMan.design.ReplicationTable) return Resources.getImage("table");
	    if (element instanceof com.sap.sdb.syncMan.design.DataBaseNode) return Resources.getImage("database");
	    if (element instanceof com.sap.sdb.syncMan.design.ServerNode) return Resources.getImage("server");
	    if (element instanceof com.sap.sdb.syncMan.design.SchemaNode) return Resources.getImage("schema");
		return null;
	}
}
