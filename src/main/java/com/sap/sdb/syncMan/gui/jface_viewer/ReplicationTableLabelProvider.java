/*
 * Draws the column group table. Column 0 shows a checked or unchecked image from the group's
 * forReplication flag, column 1 shows the group name, and every other cell is left blank.
 */
package com.sap.sdb.syncMan.gui.jface_viewer;

import com.sap.sdb.syncMan.design.ColumnGroup;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ReplicationTableLabelProvider extends LabelProvider implements ITableLabelProvider {

	/**
	 * Resource keys passed to Resources.getImage for the two states of the replication flag.
	 */
	public static final String CHECKED_IMAGE = "checked";
	public static final String UNCHECKED_IMAGE = "unchecked";

	private Image getImage(boolean isSelected) {

		// For example, forReplication true selects "checked".
		String key = isSelected ? CHECKED_IMAGE : UNCHECKED_IMAGE;

		return Resources.getImage(key);
	}

	public String getColumnText(Object element, int columnIndex) {
		String result = "";
		ColumnGroup cg = (ColumnGroup)element;
		switch (columnIndex) {
			case 1 :
				result = cg.columnGroupName();
			break;
			default :
			break;
		}
		return result;
	}

	public Image getColumnImage(Object element, int columnIndex) {

		// Only column 0 gets an image; the other columns show text only.
		return columnIndex==0? getImage(((ColumnGroup)element).forReplication()) : null;

	}
}
