/*
 * Renders unit table rows as schema in column 0 and table name in column 1, with blank text for
 * other columns and no images.
 */
package com.sap.sdb.syncMan.gui.jface_viewer;

import com.sap.sdb.syncMan.design.UnitTable;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class UnitTableLabelProvider extends LabelProvider implements ITableLabelProvider {

	public String getColumnText(Object element, int columnIndex) {
		UnitTable table= (UnitTable)element;
		switch (columnIndex) {
			case 0 :
				return table.getSchema();
			case 1 :
				return table.getName();
			default :
				return "";
		}
	}
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}
}
