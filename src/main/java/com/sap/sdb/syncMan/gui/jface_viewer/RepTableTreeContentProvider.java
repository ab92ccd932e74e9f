/*
 * Feeds the replication table tree from the metadata connection of a ReplicationTableControl and
 * queries it on each getChildren call. A SchemaNode expands to its replication tables. Any other
 * element, including the viewer input, expands to the schemas of a database node built from the
 * connection's host and database. hasChildren answers true for everything except null and
 * ReplicationTable, so expanders appear before any query runs.
 */
package com.sap.sdb.syncMan.gui.jface_viewer;

import com.sap.sdb.syncMan.gui.jface_controls.ReplicationTableControl;
import com.sap.sdb.syncMan.gui.jface_controls.SyncManControl;

import java.util.Vector;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class RepTableTreeContentProvider implements ITreeContentProvider   {

	ReplicationTableControl _replicationTableControl;

	public RepTableTreeContentProvider(ReplicationTableControl replicationTableControl) {
		_replicationTableControl = replicationTableControl;
	}

	public Object[] getChildren(Object parentElement) {
		Object[] children = null;
		try {
			if (parentElement instanceof com.sap.sdb.syncMan.design.SchemaNode) {
					com.sap.sdb.syncMan.design.SchemaNode item = (com.sap.sdb.syncMan.design.SchemaNode)parentElement;
					// "%" is passed as the table name pattern for the schema.
					Vector  tables = com.sap.sdb.syncMan.design.DesignSQLLayer.selectRepTables(this._replicationTableControl.getConMetaData(), item, "%");
					children = tables.toArray();
			}
			else {
				// Server and database nodes are rebuilt on every call from the connection's host
				// and database name and passed to selectRepTableSchema.
				com.sap.sdb.syncMan.design.ServerNode server = new com.sap.sdb.syncMan.design.ServerNode(_replicationTableControl.getConMetaData().getHost());
				com.sap.sdb.syncMan.design.DataBaseNode db = new com.sap.sdb.syncMan.design.DataBaseNode(server, _replicationTableControl.getConMetaData().getDataBase());
				Vector schemas = com.sap.sdb.syncMan.design.DesignSQLLayer.selectRepTableSchema(_replicationTableControl.getConMetaData(), db);
				children = schemas.toArray();
			}
		} catch (java.sql.SQLException e){
			// An SQLException is logged and leaves children null, which the check below turns into
			// an empty array; other exception types are not caught here.
			SyncManControl.writeProt(e);
		}
		if (children == null)
			children = new Object[0];
		return children;
	}

	public Object getParent(Object element) {
		return null;
	}

	public boolean hasChildren(Object element) {
		if (element == null) return false;
		if (element instanceof com.sap.sdb.syncMan.design.ReplicationTable)
			return ((com.sap.sdb.syncMan.design.ReplicationTable)element).hasChilden();

		return true;
	}
	/**
	 * Returns the children of the argument
	 */
	public Object[] getElements(Object inputElement) {
		// A null input returns null; otherwise the input is treated as the root.
		if (inputElement == null) return null;

		return getChildren(inputElement);
	}
	public void  dispose() {
	}
	public void  inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
