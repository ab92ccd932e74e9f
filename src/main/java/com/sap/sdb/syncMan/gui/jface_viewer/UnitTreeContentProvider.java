/*
 * Supplies a JFace tree viewer with a participant hierarchy read through DesignSQLLayer, using the
 * connection metadata of the UnitControl given at construction. getElements forwards to
 * getChildren, which queries the database each time a node is expanded, while hasChildren asks the
 * node itself and runs no query. The tree's roots are the children of the input, so an unnamed
 * master Participant as input lists participants, and a named or client Participant lists a tables
 * node and a units node.
 */
package com.sap.sdb.syncMan.gui.jface_viewer;

import com.sap.sdb.syncMan.design.DesignSQLLayer;
import com.sap.sdb.syncMan.design.Participant;
import com.sap.sdb.syncMan.design.TablesNode;
import com.sap.sdb.syncMan.design.UnitsNode;
import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.tool.Resources;

import java.sql.SQLException;
import java.util.Vector;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class UnitTreeContentProvider implements ITreeContentProvider {

	UnitControl mUnitsControl;
	
	public UnitTreeContentProvider(UnitControl UnitsControl) {
		mUnitsControl = UnitsControl;
	}
	
	public Object[] getChildren(Object parentElement)
	{
		Object[] children = null;
		
		try {
			if (parentElement instanceof Participant) {
				Participant item = (Participant)parentElement;
				// Because && binds tighter than ||, only a master whose name is null or empty
				// takes the else branch, and a client gets the two fixed child nodes.
				if (item.getParticipantName() != null && item.getParticipantName().length() >= 1 || ! item.isMaster()) {
					Object[] temp = { new TablesNode(item,Resources.getString("UnitsTablesNode.Tables")), new UnitsNode(item) };
					children = temp;
				} else {
					Vector Participants = DesignSQLLayer.selectParticipants(mUnitsControl.getConMetaData(), -1L, true, false);
					children = Participants.toArray();
				}
			}
			else if (parentElement instanceof TablesNode) {
				Vector tables = DesignSQLLayer.selectUnitTables(mUnitsControl.getConMetaData(), ((TablesNode)parentElement).participantNode().getParticipantID(), ((TablesNode)parentElement).participantNode().getParticipantID());
				children = tables.toArray();
			}
			else if (parentElement instanceof UnitsNode) {				
				Vector clients = DesignSQLLayer.selectParticipants(mUnitsControl.getConMetaData(), ((UnitsNode)parentElement).participantNode().getParticipantID(), false, true);
				children = clients.toArray();			
			}
			// Elements of any other type get an empty array instead of null.
			if (children == null) {
				children = new Object[0];
			}
		}
		catch (SQLException ex) {
			// A failed query shows the node as empty and sends the exception to UnitControl's log
			// instead of passing it to the viewer.
			children = new Object[0];
			UnitControl.writeProt(ex);
		}
		return children;
	}
		
	public Object getParent(Object element)
	{
		return null;
	}
		
	/**
	 * Answers from each node's own hasChildren without a database round trip, so an expand arrow
	 * can appear on a node whose getChildren query later returns nothing.
	 */
	public boolean hasChildren(Object element)
	{
		if (element == null)
			return false;
		else {
			if (element instanceof Participant) {
				return ((Participant)element).hasChildren();
			}
			else if (element instanceof TablesNode) {
				return ((TablesNode)element).hasChildren();
			}
			else if (element instanceof UnitsNode) {
				return ((UnitsNode)element).hasChildren();
			}
			return false;
		}
	}
			        
	public Object[] getElements(Object inputElement)
	{
		if (inputElement == null)
			return null;
		else
			return getChildren(inputElement);
	}
	        
	public void dispose()
	{
	} 
	
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
	}
}
