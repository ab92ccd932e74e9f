/*
 * Answers cell queries for the participant configuration table, finding each property by its
 * position in the column name list given at construction. canModify rejects every cell, so no
 * editor opens and modify has nothing to store.
 */
package com.sap.sdb.syncMan.gui.jface_viewer;

import com.sap.sdb.syncMan.design.ParticipantConfig;

import java.util.List;

import org.eclipse.jface.viewers.ICellModifier;

public class ParticipantConfigCellModifier implements ICellModifier {
	List     _configColumnNames;

	public ParticipantConfigCellModifier(List  configColumnNames) {
			_configColumnNames = configColumnNames;
	}

	public boolean canModify(Object element, String property) {
		return false;
	}

	public Object getValue(Object element, String property) {
		int columnIndex = _configColumnNames.indexOf(property);
		Object result = null;
		ParticipantConfig pc = (ParticipantConfig)element;
		switch (columnIndex) {
			case 0 :
				result = pc.getHost();
				break;
			case 1 :
				result = pc.getDataBase();
				break;
			case 2 :
				// SSL becomes "X" when enabled and an empty string otherwise, the same as
				// ParticipantConfigLabelProvider displays.
				result = pc.getUseSSL()? "X":"";
			break;
			case 3 :
				result = pc.jdbcDriver();
			break;
			// An unknown property gives index -1 and a null value.
			default :
				break;
		}
		return result;
	}

	public void modify(Object element, String property, Object value) {

	}
}
