/*
 * Serves as the JFace cell modifier for a column-editing table owned by a
 * ReplicationTablePropertiesDialog, and finds each viewer property's position in the dialog's
 * getColumnNames list. canModify decides for each row which cells open an editor, getValue feeds
 * the editor from the Column, and modify writes the edited value back and asks the dialog to
 * refresh. The mReadOnly flag is fixed at construction and turns all editing off.
 */
package com.sap.sdb.syncMan.gui.jface_viewer;

import com.sap.sdb.syncMan.design.Column;
import com.sap.sdb.syncMan.gui.jface_dialog.ReplicationTablePropertiesDialog;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.TableItem;

public class ColumnsCellModifier implements ICellModifier {
	ReplicationTablePropertiesDialog     myParent;
	boolean                              mReadOnly = false;

	public ColumnsCellModifier(ReplicationTablePropertiesDialog parent, boolean readOnly) {
			myParent = parent;
			mReadOnly = readOnly;
	}

	public boolean canModify(Object element, String property) {

		// Read-only mode rejects every cell before the index lookup, so no editor opens and
		// getValue and modify are not reached through editing.
		if (mReadOnly) return false;

		// A property missing from the dialog's list gives index -1, which falls to default and
		// keeps that cell read-only.
		int columnIndex = myParent.getColumnNames().indexOf(property);
		Column col = (Column)element;

		switch (columnIndex) {
			case  0  :
				return false;
			case 1 :
				return true;
			case 2 :
				// The constraint type cell opens only when the column offers at least one possible
				// constraint.
				if (col.possibleColumnConstraints().length<1) return false;
				return true;
			case 3 :
				// The first constraint value cell opens only once constraintType is non-zero.
				if (col.constraintType()==0) return false;
				return true;
			case 4 :
				// the second value is only editable for constraint type 7
				if (col.constraintType()==0) return false;
				if (col.constraintType()==7) return true;
				return false;
			default :
				return false;
		}
	}

	public Object getValue(Object element, String property) {
		int columnIndex = myParent.getColumnNames().indexOf(property);
		Object result = null;
		Column col = (Column)element;
		switch (columnIndex) {
			case 1 :
				result = col.columnName();
				break;
			case 2 :
				// The type goes to the editor as an Integer, and modify parses it back from the
				// value's string form, e.g. 3 becomes "3" and then 3 again.
				result = new Integer(col.constraintType());
			break;
			case 3 :
				result = col.constraintValue1();
			break;
			case 4 :
				result = col.constraintValue2();
			break;
			default :
			break;
		}
		return result;
	}

	public void modify(Object element, String property, Object value) {
		int     columnIndex	= myParent.getColumnNames().indexOf(property);
		// JFace hands modify the TableItem rather than the row element, so the Column is read from
		// the item's data.
		TableItem item     = (TableItem) element;
		Column col         =  (Column) item.getData();
		switch (columnIndex) {
			case 1:
				col.setColumnName(value.toString());
			break;
			case 2 :
				col.setConstraintType(Integer.parseInt(value.toString()));
			break;
			case 3 :
				col.setConstraintValue1(value.toString());
			break;
			case 4 :
				col.setConstraintValue2(value.toString());
			break;
			default :
			break;
		}
		// refresh runs for every property, including unknown ones that changed nothing.
		myParent.refresh();
	}

}
