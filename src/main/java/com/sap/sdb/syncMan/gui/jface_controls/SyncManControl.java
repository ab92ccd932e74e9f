/*
 * Provides an abstract horizontal sash pane that owns a tree viewer and opens the participant
 * editor for it. Subclasses draw and clear the tree and draw the dependent tables. The static
 * writeProt and writeProtAsync methods pass straight to SQLBuilder. displayParticipantDialog
 * reloads the participant from the metadata connection and opens a modal ParticipantDialog. On OK
 * it refreshes the tree node, stores the participant as the selection and redraws the dependent
 * tables.
 */
package com.sap.sdb.syncMan.gui.jface_controls;

import com.sap.sdb.syncMan.design.DesignSQLLayer;
import com.sap.sdb.syncMan.design.Participant;
import com.sap.sdb.syncMan.gui.SyncManGUI;
import com.sap.sdb.syncMan.gui.jface_dialog.ParticipantDialog;
import com.sap.sdb.syncMan.tool.ConDataBase;
import com.sap.sdb.syncMan.tool.ConMessageServer;
import com.sap.sdb.syncMan.util.SQLBuilder;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;

public abstract class SyncManControl extends SashForm {

	protected SyncManGUI m_SyncManGUI;
	/**
	 * Passed with _participantNameHistory to each ParticipantDialog this control opens, so both
	 * live as long as the control rather than as long as one dialog.
	 */
	Hashtable _hostHistory;
	Hashtable _participantNameHistory;
	protected TreeViewer _tree;
	protected Participant m_selectedParticipant;

	public SyncManControl(SyncManGUI syncmanGUI, SashForm sashForm) {
		super(sashForm, SWT.HORIZONTAL);
		m_SyncManGUI = syncmanGUI;
		_hostHistory = new Hashtable();
		_participantNameHistory = new Hashtable();
		
	}

	public static void writeProt(Exception e) {
		SQLBuilder.writeProt(e);
	}

	public static void writeProtAsync(Exception e) {
		SQLBuilder.writeProtAsync(e);
	}

	public static void writeProt(String s, boolean b) {
		SQLBuilder.writeProt(s,b);
	}

	public static void writeProtAsync(String s, boolean b) {
		SQLBuilder.writeProtAsync(s,b);
	}

	abstract public void drawTree();
	
	abstract public void clearTree();


	abstract protected void drawDepenendTables();

	public ConDataBase getConMetaData() {
		return m_SyncManGUI.getConMetaData();
	}

	public ConMessageServer getConMessageServer() {
		return m_SyncManGUI.getConMessageServer();
	}

	/**
	 * Returns at once for a null participant. For an existing participant it reloads the record
	 * and, when the design has exactly one master, copies that master's type onto it. A SQL
	 * failure is logged and the metadata connection rolled back, and the dialog still opens with
	 * whatever part then holds.
	 */
	public void displayParticipantDialog(Participant part, boolean new_db)
	{
		int type;
		if( part == null )
			return;
		if( !new_db )
			try
			{
				Participant masterPart = null;
				part = DesignSQLLayer.selectParticipant(getConMetaData(),part.getParticipantID());
				Vector masters = DesignSQLLayer.selectParticipants(getConMetaData(),part.getDesignID(),true,false);
				if(masters.size()==1)
				{
					masterPart = (Participant) masters.get(0);
					part.setMasterParticipantType(masterPart.getParticipantType());
				}
			}
			catch(SQLException se)
			{				
				SQLBuilder.writeProt(se);
				SyncManGUI.rollBackConnection(getConMetaData());
				
			}
		// With new_db the dialog type is 4 for either role; otherwise masters get 3 and others 2.
		// The selection is set before drawDepenendTables runs, so the redraw uses the edited
		// participant.
		if( part.isMaster() )
		{
			type = new_db ? 4 : 3;
			ParticipantDialog dlg = new ParticipantDialog(getShell(),getConMetaData(),_hostHistory,_participantNameHistory,part, type );
			if( dlg != null )
			{
				dlg.setBlockOnOpen(true);
				int returnCode = dlg.open();
				if( returnCode == dlg.OK )
				{
					_tree.update(part,null);
					m_selectedParticipant = part;
					drawDepenendTables();
				}
			}
		}
		else
		{
			type = new_db ? 4 : 2;
			ParticipantDialog dlg = new ParticipantDialog(getShell(),getConMetaData(),_hostHistory,_participantNameHistory,part, type );
			dlg.setBlockOnOpen(true);
			int returnCode = dlg.open();
			if( returnCode == dlg.OK )
			{
				_tree.update(part,null);
				m_selectedParticipant = part;
				drawDepenendTables();
			}
		}
	}
}
