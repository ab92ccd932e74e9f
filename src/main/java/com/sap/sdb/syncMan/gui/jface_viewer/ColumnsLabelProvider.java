/*
 * Supplies the text for each cell of the columns table from a Column, by column index 0 to 6, and
 * gives no images.
 */
package com.sap.sdb.syncMan.gui.jface_viewer;

import com.sap.sdb.syncMan.design.Column;
import com.sap.sdb.syncMan.util.ColumnDesc;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ColumnsLabelProvider extends LabelProvider implements ITableLabelProvider {

	public String getColumnText(Object element, int columnIndex) {
		String result = "";
		Column col = (Column)element;
			switch (columnIndex) {
				case 0 :
					result = col.masterColumnName();
				break;
				case 1 :
					result = col.columnName();
				break;
				case 2 :
					// Non-positive types show a blank cell, and a positive type is used directly
					// as the index into ColumnDesc.constraints, e.g. type 7 shows constraints[7].
					if (col.constraintType()>0) result = ColumnDesc.constraints[col.constraintType()];
					else
						result = "";
				break;
				case 3 :
					result = col.constraintValue1();
				break;
				case 4 :
					result = col.constraintValue2();
				break;
				case 5 :
					result = String.valueOf(col.typeName());
				break;
				case 6 :
					result = String.valueOf(col.keyPos());
				break;
				default :
					// Any index outside 0 to 6 renders this marker text rather than a blank cell.
					result = "This should not be displayed: ERROR";
				break;
			}

		return result;
	}
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}
}
