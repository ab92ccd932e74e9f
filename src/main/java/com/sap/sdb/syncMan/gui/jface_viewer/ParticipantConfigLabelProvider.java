/*
 * Renders each ParticipantConfig row in four text columns: host, database, SSL flag and JDBC
 * driver. It gives no images.
 */
package com.sap.sdb.syncMan.gui.jface_viewer;

import com.sap.sdb.syncMan.design.ParticipantConfig;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ParticipantConfigLabelProvider extends LabelProvider implements ITableLabelProvider {
	public String getColumnText(Object element, int columnIndex) {
		String result = "";
		ParticipantConfig pc = (ParticipantConfig)element;
			switch (columnIndex) {
				case 0 :
					result = pc.getHost();
				break;
				case 1 :
					result = pc.getDataBase();
				break;
				case 2 :
					// The boolean SSL setting becomes a check-style "X" or a blank.
					result = pc.getUseSSL() ? "X":"";
				break;
				case 3 :
					result = pc.jdbcDriver();
				break;
				// Other indexes keep the initial empty string.
				default :
				break;
			}
		return result;
	}
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}
}
