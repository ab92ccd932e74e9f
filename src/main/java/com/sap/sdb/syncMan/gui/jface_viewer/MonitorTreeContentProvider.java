/*
 * Builds the monitor tree level by level. Each expansion calls getChildren, which identifies the
 * node by type or by string prefix and fetches its children through the message server connection
 * or the metadata database held by the MonitorControl. The root yields two label strings,
 * Participants and Message Server. Message Server expands to destinations, a SYNC_TOPIC_ string to
 * its subscriptions, Participants to the distinct participants, and a Participant to three
 * TablesNode groups for audit, shadow and version tables. Disconnected sources and caught
 * exceptions are written out through writeProt and leave an empty level instead of an error.
 */
package com.sap.sdb.syncMan.gui.jface_viewer;

import com.sap.sdb.syncMan.gui.jface_controls.MonitorControl;
import com.sap.sdb.syncMan.tool.ConMessageServer;
import com.sap.sdb.syncMan.tool.Resources;

import java.util.Vector;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class MonitorTreeContentProvider implements ITreeContentProvider  {

	MonitorControl     _monitorControl;

	public MonitorTreeContentProvider(MonitorControl monitorControl) {

		_monitorControl  = monitorControl;
	}

	public Object[] getChildren(Object parentElement) {

		// Starts empty, so every early return and caught exception still hands the viewer an array
		// rather than null.
		Vector temp = new Vector();

		if (parentElement instanceof java.lang.String)  {
			try {
			// Tested before the SYNC_TOPIC_ prefix. A string matching none of the three prefixes
			// gets no children.
			if (parentElement.toString().startsWith(Resources.getString("Monitor.Message_Server"))) {
				if (!_monitorControl.getConMessageServer().isConnected())  {
					MonitorControl.writeProt("Message Server is not connected.", true);
					return temp.toArray();
				}
				temp = ConMessageServer.loadAllDestinations(_monitorControl.getConMessageServer());
			}
			else
			if (parentElement.toString().startsWith("SYNC_TOPIC_")) {
				if (!_monitorControl.getConMessageServer().isConnected())  {
					MonitorControl.writeProt("Message Server is not connected.", true);
					return temp.toArray();
				}
				// The whole node string is passed as the topic whose subscriptions are loaded.
				temp = ConMessageServer.loadSubscriptions(_monitorControl.getConMessageServer(), parentElement.toString());
			}
			else
 			if (parentElement.toString().startsWith(Resources.getString("Monitor.Participants"))) {
 				try {
					if (!_monitorControl.getConMetaData().isConnected())
					{
						MonitorControl.writeProt("Database is not connected.", true);
						return temp.toArray();
					}
					// The inner catch logs and returns early, while the outer catch covers the
					// message server branches; in both cases temp was never reassigned and is
					// returned empty.
					temp = com.sap.sdb.syncMan.design.DesignSQLLayer.selectDistinctParticipants(_monitorControl.getConMetaData());
 				} catch (Exception x)
 				{
					MonitorControl.writeProt(x);
					return temp.toArray();
 				}
			}
			}
			catch (Exception x) {
				MonitorControl.writeProt(x);
			}
		}
		else
 			if (parentElement instanceof com.sap.sdb.syncMan.design.TablesNode) {
			temp = ((com.sap.sdb.syncMan.design.TablesNode)parentElement).getChildren();
 			}
 			else
 				if (parentElement instanceof com.sap.sdb.syncMan.design.Participant) {
 					try {
 						// Each installed replication table contributes its audit, shadow and
 						// version table names, one to each group.
 						Vector tables = _monitorControl.loadRepSystemTableNames( (com.sap.sdb.syncMan.design.Participant)parentElement );
 						com.sap.sdb.syncMan.design.TablesNode audit = new com.sap.sdb.syncMan.design.TablesNode((com.sap.sdb.syncMan.design.Participant)parentElement, Resources.getString("Monitor.Audit_Tables"));
 						com.sap.sdb.syncMan.design.TablesNode shadow = new com.sap.sdb.syncMan.design.TablesNode((com.sap.sdb.syncMan.design.Participant)parentElement, Resources.getString("Monitor.Shadow_Tables"));
 						com.sap.sdb.syncMan.design.TablesNode version = new com.sap.sdb.syncMan.design.TablesNode((com.sap.sdb.syncMan.design.Participant)parentElement, Resources.getString("Monitor.Version_Tables"));
 						for(int i=0; i<tables.size(); i++) {
 							audit.addChild(((com.sap.sdb.syncMan.design.InstalledRepTable)tables.get(i)).getAuditTableName());
 							shadow.addChild(((com.sap.sdb.syncMan.design.InstalledRepTable)tables.get(i)).getShadowTableName());
 							version.addChild(((com.sap.sdb.syncMan.design.InstalledRepTable)tables.get(i)).getVersionTableName());
 						}
 						// The groups are added only after the whole loop succeeds, so a failure
 						// leaves the participant with no children rather than with partly filled
 						// groups.
 						temp.add(audit);
 						temp.add(shadow);
 						temp.add(version);
 					}
 					catch (Exception x) {
 						MonitorControl.writeProt(x);
 					}
 				}
 				else
				{
 					// Any other element, in practice the viewer input, gets the two top-level
 					// labels, whose strings later select their children by prefix.
 					temp.add(Resources.getString("Monitor.Participants"));
 					temp.add(Resources.getString("Monitor.Message_Server"));
 				}

		return temp.toArray();
	}
	/**
	 * Returns the parent of the argument given
	 */
	public Object getParent(Object element) {
		return null;
	}
	/**
	 * Returns if an element contains child elements
	 */
	public boolean hasChildren(Object element) {

		// Expandability is decided from the element's string form without querying any connection,
		// so a node can show an expander and then open empty.
		if (element.toString().startsWith("SYNC_TOPIC_")) return true;
		if (element.toString().startsWith(Resources.getString("Monitor.Participants"))) return true;
		if (element.toString().startsWith(Resources.getString("Monitor.Message_Server"))) return true;
		if (element.toString().startsWith(Resources.getString("Monitor.Audit_Tables"))) return true;
		if (element.toString().startsWith(Resources.getString("Monitor.Shadow_Tables"))) return true;
		if (element.toString().startsWith(Resources.getString("Monitor.Version_Tables"))) return true;
		// Participants are matched by type, since none of the prefixes above is tested against
		// them by type.
		if (element instanceof com.sap.sdb.syncMan.design.Participant) return true;

		return false;
	}
	/**
	 * Returns the children of the argument
	 */
	public Object[] getElements(Object inputElement) {
		// A null input returns null; any other input is treated as the tree root through
		// getChildren.
		if (inputElement == null) return null;

		return getChildren(inputElement);
	}

	public void  dispose() {
	}
	public void  inputChanged(final Viewer viewer, Object oldInput, Object newInput) {
	}

}
