/*
 * Labels the monitor tree. Participants are shown as host:database and every other node by its
 * string form, and icons are chosen by type or by the leading text of that string.
 */
package com.sap.sdb.syncMan.gui.jface_viewer;

import com.sap.sdb.syncMan.design.Participant;
import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class MonitorTreeLabelProvider extends LabelProvider {

	public MonitorTreeLabelProvider() {
		super();
	}

	public String getText(Object element) {

	    if (element instanceof com.sap.sdb.syncMan.design.Participant) {
	        // For example, host "dbhost" and database "SYNCDB" give "dbhost:SYNCDB".
	        return new StringBuffer().append(((Participant)element).getHost()).append(":").append(((Participant)element).getDataBase()).toString();
	    }
	    else
			return element.toString();
	}


	public Image getImage(Object element) {

	    // Checks run top to bottom and the first match wins. The Participant type test comes
	    // first; the Participant, Message, SYNC_ and Consumer prefixes are fixed text, while the
	    // three table groups compare against resource strings.
	    if (element instanceof com.sap.sdb.syncMan.design.Participant) return Resources.getImage("group");
	    if (element.toString().startsWith("Participant")) return Resources.getImage("database");
	    if (element.toString().startsWith("Message")) return Resources.getImage("ms_server");
	    if (element.toString().startsWith("SYNC_TOPIC_")) return Resources.getImage("topic");
	    if (element.toString().startsWith("SYNC_QUEUE_")) return Resources.getImage("queue");
	    if (element.toString().startsWith(Resources.getString("Monitor.Audit_Tables"))) return Resources.getImage("table");
	    if (element.toString().startsWith(Resources.getString("Monitor.Shadow_Tables"))) return Resources.getImage("table");
	    if (element.toString().startsWith(Resources.getString("Monitor.Version_Tables"))) return Resources.getImage("table");
	    if (element.toString().startsWith("Consumer")) return Resources.getImage("in_1");

		// Nodes that match nothing get no icon.
		return null;
	}

}
