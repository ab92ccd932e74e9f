/*
 * Shows replication units in a JFace tree of master participants, their client participants and
 * their unit tables, and lets the user create, delete, activate, deactivate and resynchronize
 * them. Selecting a tree node fills the selection fields and swaps the single tab between a
 * column-group table for a unit table and a unit-table list for a participant; a
 * participant-configuration table sits below. Design changes go through DesignSQLLayer on the
 * metadata connection and are committed or rolled back right after each action. Long actions are
 * prepared on the UI thread, run on a WorkerThread, and post widget updates back through
 * Display.asyncExec, so the selection fields and the participant list are shared across both
 * threads.
 */
package com.sap.sdb.syncMan.gui.jface_controls;

import com.sap.dbtech.powertoys.Loader;
import com.sap.dbtech.rte.comm.RTEException;
import com.sap.sdb.syncMan.capture.CaptureManager;
import com.sap.sdb.syncMan.design.Column;
import com.sap.sdb.syncMan.design.ColumnGroup;
import com.sap.sdb.syncMan.design.DesignSQLLayer;
import com.sap.sdb.syncMan.design.Participant;
import com.sap.sdb.syncMan.design.ParticipantConfig;
import com.sap.sdb.syncMan.design.TablesNode;
import com.sap.sdb.syncMan.design.UnitTable;
import com.sap.sdb.syncMan.design.UnitsNode;
import com.sap.sdb.syncMan.gui.SyncManGUI;
import com.sap.sdb.syncMan.gui.jface_dialog.ParticipantConfigDialog;
import com.sap.sdb.syncMan.gui.jface_dialog.ParticipantDialog;
import com.sap.sdb.syncMan.gui.jface_dialog.ReplicationTableDialog;
import com.sap.sdb.syncMan.gui.jface_dialog.ReplicationTablePropertiesDialog;
import com.sap.sdb.syncMan.gui.jface_viewer.ParticipantConfigCellModifier;
import com.sap.sdb.syncMan.gui.jface_viewer.ParticipantConfigContentProvider;
import com.sap.sdb.syncMan.gui.jface_viewer.ParticipantConfigLabelProvider;
import com.sap.sdb.syncMan.gui.jface_viewer.ReplicationTableCellModifier;
import com.sap.sdb.syncMan.gui.jface_viewer.ReplicationTableContentProvider;
import com.sap.sdb.syncMan.gui.jface_viewer.ReplicationTableLabelProvider;
import com.sap.sdb.syncMan.gui.jface_viewer.UnitTableCellModifier;
import com.sap.sdb.syncMan.gui.jface_viewer.UnitTableContentProvider;
import com.sap.sdb.syncMan.gui.jface_viewer.UnitTableLabelProvider;
import com.sap.sdb.syncMan.gui.jface_viewer.UnitTreeContentProvider;
import com.sap.sdb.syncMan.gui.jface_viewer.UnitTreeLabelProvider;
import com.sap.sdb.syncMan.tool.ConDataBase;
import com.sap.sdb.syncMan.tool.ConMessageServer;
import com.sap.sdb.syncMan.tool.Resources;
import com.sap.sdb.syncMan.util.GenUID;
import com.sap.sdb.syncMan.util.SQLBuilder;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TreeItem;

public class UnitControl extends SyncManControl
{
	/**
	 * Participants for a bulk activate or deactivate. prepareActivateAllParticipants fills it on
	 * the calling thread before the worker starts, and internalActivateAllParticipants reads it on
	 * the worker. It is emptied at the start of each prepare and again when a prepare is
	 * cancelled.
	 */
	private Vector m_particpantsToWork;
	/**
	 * Holds the most recently started worker. isAsyncWorking tests it, and each start of an action
	 * replaces the reference.
	 */
	private WorkerThread _workerThread;
	private Button _unitTablesSetSchema;
	private Button _unitTableEdit;
	private Button _configEdit;
	private Table _replicationTable;
	private TableViewer _replicationTableViewer;
	private Table _unitTables;
	private TableViewer _unitTablesViewer;
	private Table _configTable;
	private TableViewer _configViewer;
	/**
	 * Set only while a UnitTable node is selected. Reset to null by every selection change.
	 */
	private UnitTable m_selectedUnitTable;
	/**
	 * The master whose design the current selection belongs to. For a master node it is the node
	 * itself, for children it is the item two levels up, and for group nodes it comes from
	 * participantNode().
	 */
	private Participant m_selectedMasterParticipant;
	/**
	 * Participant handed to the worker for ACTIVATE_PARTICIPANT, so the worker does not depend on
	 * a selection that may change while it runs.
	 */
	private Participant m_participantToActivate;
	
	/**
	 * The only tab of the folder. Its text and control are switched between _tableWidget and
	 * _participantWidget, or cleared, on each selection change.
	 */
	private TabItem _tabTable;
	private Composite _tableWidget;
	private Composite _participantWidget;
	private TabFolder _tabFolder;
	
	/**
	 * Runs exactly one action per thread, chosen by the action code given at construction. Any
	 * exception from the action is written to the protocol asynchronously instead of escaping the
	 * thread.
	 */
	private class WorkerThread extends Thread
	{
		private UnitControl _parent;
		private int 		_actionType;
		
		/**
		 * Action codes dispatched in run(). An unknown code only writes a "no valid action"
		 * message.
		 */
		private static final int ACTIVATE_PARTICIPANT       = 0;
		private static final int ACTIVATE_ALL_PARTICIPANT   = 1;
		private static final int DEACTIVATE_ALL_PARTICIPANT = 2;		
		private static final int RE_SYNC_CLIENT             = 3;
		private static final int INIT_VERSION_TABLE         = 4;		

		private WorkerThread(UnitControl parent, int actionType)
		{
			// The thread name is the resource text followed by the code, e.g. code 3 gives "<text>
			// 3".
			super(Resources.getString("Units.WorkerThread")+" "+actionType);
			_parent = parent;
			_actionType = actionType;
		}
		
		public void run()
		{
			try
			{
				if (_actionType == ACTIVATE_PARTICIPANT)
					_parent.internalActivateSelectedParticipant();
				else if (_actionType == RE_SYNC_CLIENT)
					_parent.internalReSyncClient();
				else if (_actionType == ACTIVATE_ALL_PARTICIPANT)	
					_parent.internalActivateAllParticipants(true);
				else if (_actionType == DEACTIVATE_ALL_PARTICIPANT)	
					_parent.internalActivateAllParticipants(false);
				else if (_actionType == INIT_VERSION_TABLE)	
					_parent.internalInitVersionTable();					
				else
					SyncManControl.writeProtAsync(Resources.getString("No_Valid_Action"), true);
			}
			catch (Exception ex)
			{
				SyncManControl.writeProtAsync(ex);
			}
		}
	}
	
	/**
	 * System class loader, used by internalReSyncClient to find jndi.properties on the classpath.
	 */
	private ClassLoader m_classLoader = null;
	/**
	 * Property keys that internalReSyncClient overwrites with the message server's current hosts
	 * and ports.
	 */
	private static final String JNDI_HOST = "jndi.host";
	private static final String JMS_HOST = "jms.host";
	private static final String JNDI_PORT = "jndi.port";
	private static final String JMS_PORT = "jms.port";

	/**
	 * Used as the column properties of the replication viewer, so the cell modifier sees these
	 * strings. Only index 1 is shown as a header; column 0 gets an empty header.
	 */
	private String[] tableColumnNames = new String[] 
	{ 
		Resources.getString("Units.Selected"),
		Resources.getString("Units.Column_Groups")
	};	

	private String[] UnitTableColumnNames = new String[] 
	{ 
		Resources.getString("Units.Table_Schema"),
		Resources.getString("Units.Table_Name")
	};	
	
	/**
	 * Four configuration columns. Also given to the config cell modifier as a list.
	 */
	private String[] participantConfigColumnNames = new String[] 
	{ 
		Resources.getString("Config.Server"),
		Resources.getString("Config.Database"),
		Resources.getString("Config.UseSSL"),
		Resources.getString("Config.JDBC_Driver")
	};
	
	/**
	 * Builds the widgets immediately. The worker list and class loader are set before
	 * createContents runs.
	 */
	public UnitControl(SyncManGUI syncManGUI, SashForm parent) 
	{
		super(syncManGUI, parent);

		m_particpantsToWork = new Vector();
		m_classLoader       = ClassLoader.getSystemClassLoader();
	
		createContents();		
	}
	
	private void createContents()
	{
		// The upper pane holds the tree and the tab folder, and the lower pane holds the
		// configuration table. setWeights later splits them 3:1.
		SashForm sashHorizontal  = new SashForm(this, SWT.VERTICAL);
		
		SashForm compositeParticipants = new SashForm(sashHorizontal, SWT.BORDER);	
		SashForm compositeConfig       = new SashForm(sashHorizontal, SWT.BORDER);	
				
		// SWT.SINGLE guarantees at most one selected item, which is why the listener reads only
		// selections[0].
		_tree = new TreeViewer(compositeParticipants, SWT.SINGLE);	
	
		_tree.setContentProvider(new UnitTreeContentProvider(this));
		_tree.setLabelProvider(new UnitTreeLabelProvider());	
		_tree.addSelectionChangedListener(new ISelectionChangedListener() 
		{
			public void selectionChanged(SelectionChangedEvent event) 
			{
				Object  temp;
				TreeItem[] selections = null;
				event.getSelection();
								
				try
				{
					// All selection fields are reset first, so a value from an earlier node of
					// another kind never survives the change. Group nodes, for example, leave the
					// unit table and participant null.
					m_selectedUnitTable         = null;
					m_selectedParticipant       = null;
					m_selectedMasterParticipant = null;

					// The tab stays empty unless a UnitTable or Participant is chosen below.
					_tabTable.setText("");
					_tabTable.setControl(null);

					selections = _tree.getTree().getSelection();
					if (selections != null && selections.length > 0)
					{
						temp = selections[0].getData();
						if (temp instanceof UnitTable)
						{
							m_selectedUnitTable         = (UnitTable)temp;
							// The unit table's master is taken from the grandparent item, which is
							// one group level up from the table's parent.
							m_selectedMasterParticipant = (Participant)selections[0].getParentItem().getParentItem().getData();
							
							_tabTable.setText(Resources.getString("Units.Table"));
							_tabTable.setControl(_tableWidget);
	
							displayUnitTable(m_selectedUnitTable);
						}
						else if (temp instanceof Participant)
						{
							m_selectedParticipant = (Participant)temp;
							// A fresh config is forced (setConfig(null)) unless this very
							// participant is being activated by a running worker, whose config
							// must stay intact.
							if (!isAsyncWorking() || m_selectedParticipant != m_participantToActivate)
								m_selectedParticipant.setConfig(null);
														
							// Masters and installed participants are read-only here. The edit
							// button becomes "show" and schema renaming is disabled.
							if (m_selectedParticipant.isMaster() || m_selectedParticipant.isInstalled())
							{
								_unitTableEdit.setText(Resources.getString("Units.Show_Unit_Table"));
								if (m_selectedParticipant.isMaster())
									m_selectedMasterParticipant = m_selectedParticipant;
								else								
									m_selectedMasterParticipant = (Participant)selections[0].getParentItem().getParentItem().getData();

								_unitTablesSetSchema.setEnabled(false);
							}
							else
							{
								_unitTableEdit.setText(Resources.getString("Units.Edit_Unit_Table"));
								m_selectedMasterParticipant = (Participant)selections[0].getParentItem().getParentItem().getData();
								_unitTablesSetSchema.setEnabled(true);
							}
		
							_tabTable.setText(Resources.getString("Units.Participant") + ": " + m_selectedParticipant.getParticipantName());
							_tabTable.setControl(_participantWidget);

							displayUnitTables(m_selectedParticipant);
						}								
						else if (temp instanceof TablesNode)
						{
							// Group nodes only record their master, so master-level commands such
							// as table import work from them.
							m_selectedMasterParticipant = ((TablesNode)temp).participantNode();
						}	
						else if (temp instanceof UnitsNode)
						{
							m_selectedMasterParticipant = ((UnitsNode)temp).participantNode();
						}								
					}
				}
				catch (Exception ex)
				{
					SyncManControl.writeProt(ex);
				}
				
			}		
		});

		// Right mouse button (3) on an item opens the unit context menu. It is anchored at the
		// item's bottom-left corner, converted to display coordinates.
		_tree.getTree().addListener(SWT.MouseDown, new Listener()
		{
			public void handleEvent(Event event)
			{
				Point temp = new Point(event.x, event.y);
				TreeItem item = _tree.getTree().getItem(temp);
				if (item != null && event.button == 3)
				{
					Rectangle rect = item.getBounds(); 
					temp = new Point(rect.x, rect.y+rect.height);
			
					Point pt = _tree.getTree().toDisplay(temp);
					m_SyncManGUI.showReplicationUnitContextMenu(pt);						
				}
			}
		});	

		createUnitWidgets(compositeParticipants);
		createConfigWidgets(compositeConfig);

		sashHorizontal.setWeights(new int[] { 3, 1 });

		// Runs after all viewers exist, because checkWidgets touches every viewer and button.
		checkWidgets();
	}
		
	/**
	 * Draws the main unit tree and the dependent tables
	 *
	 */
	public void drawControl()
	{
		drawTree();
		drawDepenendTables();
	}
	
	/**
	 * Draws the main unit tree
	 *
	 */
	public void drawTree()
	{					
		// Redraw is suspended while the input is replaced. Elements that were expanded before are
		// collected first and re-expanded afterwards, so a rebuild does not collapse the user's
		// view.
		Object[] expandedObjs;
		Control  control = _tree.getControl();
				
		if (control != null && !control.isDisposed())
		{
			control.setRedraw(false);						
			expandedObjs = _tree.getExpandedElements();
			
			// A new Participant with ids -1 becomes the input. The content provider, constructed
			// with this control, produces the nodes.
			_tree.setInput(new Participant(-1L, -1L, "", -1, "", "", "", "", true, false));
			
			for (int i=0;i<expandedObjs.length;i++)
				_tree.setExpandedState(expandedObjs[i], true);
	
			control.setRedraw(true);
		}

		checkWidgets();
	}

	/**
	 * draw the configuration table
	 */
	public void drawDepenendTables()
	{
		// A new empty ParticipantConfig becomes the input. The rows come from the content
		// provider, which was built with the metadata connection.
		_configViewer.setInput(new ParticipantConfig("", "", false, ""));
		
		// Clears the table again if the metadata connection is not connected.
		checkConfigWidgets();
	}
			
	/**
	 * Clears the main unit tree
	 */
	public void clearTree()
	{
		// Null input empties the tree, and checkWidgets then clears and disables the dependent
		// tables.
		_tree.setInput(null);

		checkWidgets();						
	}

	private void createUnitWidgets(Composite parent)
	{
		// Both page composites are children of the folder, but only the one assigned to _tabTable
		// is visible.
		_tabFolder = new TabFolder(parent, SWT.NONE); 
		_tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
	
		_tableWidget = createTableWidgets(_tabFolder);
		_participantWidget = createParticipantWidgets(_tabFolder);
		
		// Created last, after both pages exist. It is empty until something is selected.
		_tabTable = new TabItem(_tabFolder, SWT.NONE);
	}
	
	private Composite createParticipantWidgets(Composite parent)
	{
		// Expand flags plus the minimum size computed below make scrollbars appear only when the
		// pane is smaller than its content.
		ScrolledComposite scrollParticipants = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL	);
		Composite participantComposite = new Composite(scrollParticipants, SWT.NONE);
		scrollParticipants.setContent(participantComposite);
		scrollParticipants.setExpandHorizontal(true);
		scrollParticipants.setExpandVertical(true);

		GridLayout compositeLayout = new GridLayout();
		compositeLayout.numColumns = 1;
		participantComposite.setLayout(compositeLayout);

		Group groupParticipant = new Group(participantComposite, SWT.NONE);
		groupParticipant.setText(Resources.getString("Units.Unit_Tables"));
		GridLayout groupLayout = new GridLayout();
		groupLayout.numColumns = 2;			
		groupLayout.horizontalSpacing = 20;
		groupParticipant.setLayout(groupLayout);
		GridData groupData = new GridData(GridData.FILL_BOTH);
		groupParticipant.setLayoutData(groupData);	

		// create the viewer
		createUnitTablesViewer(groupParticipant);
		
		_unitTableEdit = new Button(groupParticipant, SWT.PUSH);
		_unitTableEdit.setText(Resources.getString("Units.Edit_Unit_Table"));
		_unitTableEdit.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				displayUnitTable();
			}			
		});

		_unitTablesSetSchema = new Button(groupParticipant, SWT.PUSH);
		_unitTablesSetSchema.setText(Resources.getString("Units.Set_Unit_Table_Schema"));
		_unitTablesSetSchema.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// A blank schema is rejected. Returning null means the text is valid.
				IInputValidator inputValidator = new IInputValidator()
				{
					public String isValid(String newText)
					{
						if (newText.length() < 1)
							return Resources.getString("Units.Enter_Valid_Schema");						
						return null;
					}					
				};
							
				InputDialog dialog = new InputDialog(getShell(), Resources.getString("Units.Set_Schema_Of_Tables"), Resources.getString("Units.Schema_Of_Tables"), 
													 Resources.getString("Units.New_Schema"), inputValidator);
				if (dialog.open() == Window.OK)
				{
					 try
					 {
						// Sets the schema of every unit table of the selected participant. The
						// change is committed, then the list is reloaded from the participant; an
						// SQL error rolls back instead.
						DesignSQLLayer.setUnitTableSchemas(getConMetaData(), m_selectedParticipant.getParticipantID(), dialog.getValue());
						SyncManGUI.commitConnection(getConMetaData());

						displayUnitTables(m_selectedParticipant);
					}  
					catch (SQLException ex)
					{
						SyncManGUI.rollBackConnection(getConMetaData());
						SyncManControl.writeProt(ex);
					}							
				}
			}			
		});
		
		// The minimum size equals the preferred size of the content at creation time.
		Point pt = participantComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		scrollParticipants.setMinWidth(pt.x);
		scrollParticipants.setMinHeight(pt.y);
			
		return scrollParticipants;
	}
	
	private Composite createTableWidgets(Composite parent)
	{
		ScrolledComposite scrollTableColumns = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL	);
		Composite table = new Composite(scrollTableColumns, SWT.NONE);
		scrollTableColumns.setContent(table);
		scrollTableColumns.setExpandHorizontal(true);
		scrollTableColumns.setExpandVertical(true);

		GridLayout gridLayoutMain = new GridLayout();
		gridLayoutMain.numColumns = 1;
		table.setLayout(gridLayoutMain);

		Group groupFilter = new Group(table, SWT.NONE);
		groupFilter.setText(Resources.getString("Units.RepColTable"));
		
		createReplicationTableViewer(groupFilter);
	
		GridLayout gridLayoutColLists = new GridLayout();
		gridLayoutColLists.numColumns = 1;
		gridLayoutColLists.makeColumnsEqualWidth = true;
		groupFilter.setLayout(gridLayoutColLists);
		GridData groupData = new GridData(GridData.FILL_BOTH);
		groupFilter.setLayoutData(groupData);	

		Point pt = table.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		scrollTableColumns.setMinWidth(pt.x);			
		scrollTableColumns.setMinHeight(pt.y);	
		
		return scrollTableColumns;
	}
	
	private Composite createConfigWidgets(Composite parent)
	{
		ScrolledComposite scrollConfig = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL	);
		Composite config = new Composite(scrollConfig, SWT.NONE);
		scrollConfig.setContent(config);
		scrollConfig.setExpandHorizontal(true);
		scrollConfig.setExpandVertical(true);

		GridLayout gridLayoutMain = new GridLayout();
		gridLayoutMain.numColumns = 1;
		config.setLayout(gridLayoutMain);

		Group groupConfig = new Group(config, SWT.NONE);
		groupConfig.setText(Resources.getString("Config.Label"));

		GridLayout gridLayoutConfig = new GridLayout();
		gridLayoutConfig.numColumns = 2;
		groupConfig.setLayout(gridLayoutConfig);
		GridData groupData = new GridData(GridData.FILL_BOTH);
		groupConfig.setLayoutData(groupData);	

		createConfigViewer(groupConfig);
	
		_configEdit = new Button(groupConfig, SWT.PUSH);
		_configEdit.setText(Resources.getString("Units.Edit_Configuration"));
		_configEdit.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				displayParticipantConfigDialog();
			}			
		});

		
		Point pt = config.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		scrollConfig.setMinWidth(pt.x);			
		scrollConfig.setMinHeight(pt.y);					
		
		return scrollConfig;
	}

	/**
	 * Opens the configuration dialog for the selected row. Returns true only when a row is
	 * selected and the dialog ends with OK; that row is then refreshed in place.
	 */
	protected boolean displayParticipantConfigDialog()
    {
		ParticipantConfig        config = null;
		ParticipantConfigDialog  dlg;
		int i = _configViewer.getTable().getSelectionIndex();
		if (i >= 0)
		{			
			config = (ParticipantConfig) _configViewer.getElementAt(i);
			if (config == null)
				return false;
			
			dlg = new ParticipantConfigDialog(getShell(), getConMetaData(), config);
			if (dlg.open() == Window.OK)
			{	
				updateConfigViewer(config);
				return true;
			}
			return false;
		}
		return false;
    }

	/**
	 * Column 0 is a 20-pixel checkbox column with no header, and column 1 lists the column groups.
	 * The height hint reserves about 7 rows.
	 */
	private void createReplicationTable(Composite parent)
	{
		int style = SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL;
		
		_replicationTable = new Table(parent, style);

		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		gridData.heightHint = _replicationTable.getItemHeight() * 7;
		_replicationTable.setLayoutData(gridData);
		_replicationTable.setLinesVisible(true);
		_replicationTable.setHeaderVisible(true);

		TableColumn column = new TableColumn(_replicationTable, SWT.CENTER, 0);
		column.setText("");
		column.setWidth(20);
	
		column = new TableColumn(_replicationTable, SWT.LEFT, 1);
		column.setText(tableColumnNames[1]);
		column.setWidth(400);
	}

	private void createTableForParticpiantTables(Composite parent)
	{
		int style = SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.HIDE_SELECTION;
		
		_unitTables = new Table(parent, style);
		// Double-click opens the same properties dialog as the edit button.
		_unitTables.addMouseListener(new MouseListener()
		{
			public void mouseDoubleClick(MouseEvent e)
			{	
				displayUnitTable();	
			}

			public void mouseDown(MouseEvent e)	{}

			public void mouseUp(MouseEvent e){}
		});

		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		gridData.heightHint = _unitTables.getItemHeight() * 7;
		_unitTables.setLayoutData(gridData);
		_unitTables.setLinesVisible(true);
		_unitTables.setHeaderVisible(true);

		TableColumn column = new TableColumn(_unitTables, SWT.LEFT, 0);
		column.setText(UnitTableColumnNames[0]);
		column.setWidth(150);

		column = new TableColumn(_unitTables, SWT.LEFT, 1);
		column.setText(UnitTableColumnNames[1]);
		column.setWidth(150);
	}

	
	private void createTableForConfig(Composite parent)
	{
		int style = SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL;
		
		_configTable = new Table(parent, style);
		_configTable.addMouseListener(new MouseListener()
		{
			public void mouseDoubleClick(MouseEvent e)
			{	
				displayParticipantConfigDialog();	
			}

			public void mouseDown(MouseEvent e)	{}

			public void mouseUp(MouseEvent e){}
		});
		
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		// The configuration table reserves about 4 rows.
		gridData.heightHint = _configTable.getItemHeight() * 4;
		_configTable.setLayoutData(gridData);
		_configTable.setLinesVisible(true);
		_configTable.setHeaderVisible(true);

		TableColumn column = new TableColumn(_configTable, SWT.LEFT,0);
		column.setText(participantConfigColumnNames[0]);
		column.setWidth(100);

		column = new TableColumn(_configTable, SWT.LEFT,1);
		column.setText(participantConfigColumnNames[1]);
		column.setWidth(100);

		column = new TableColumn(_configTable, SWT.LEFT,2);
		column.setText(participantConfigColumnNames[2]);
		column.setWidth(150);
	
		column = new TableColumn(_configTable, SWT.LEFT | SWT.MULTI,3);
		column.setText(participantConfigColumnNames[3]);
		column.setWidth(250);
	}

	private void createReplicationTableViewer(Group groupFilter)
	{
		createReplicationTable(groupFilter);

		_replicationTableViewer = new TableViewer(_replicationTable);
		// Hash lookup makes update(element, null) calls find rows by element directly.
		_replicationTableViewer.setUseHashlookup(true);
		_replicationTableViewer.setColumnProperties(tableColumnNames);

		// Only column 0, the selection checkbox, is editable in place. The cell modifier receives
		// this control.
		CellEditor[] editors = new CellEditor[2];
		editors[0] = new CheckboxCellEditor(_replicationTable);
		editors[1] = null;

		// Assign the cell editors to the viewer 
		_replicationTableViewer.setCellEditors(editors);
		// Set the cell modifier for the viewer
		_replicationTableViewer.setCellModifier(new ReplicationTableCellModifier(this));
		// Set the content provider for the viewer
		_replicationTableViewer.setContentProvider(new ReplicationTableContentProvider(this));
		// Set the label provider for the viewer 
		_replicationTableViewer.setLabelProvider(new ReplicationTableLabelProvider());
	}

	private void createUnitTablesViewer(Group groupTable)
	{
		createTableForParticpiantTables(groupTable);

		_unitTablesViewer = new TableViewer(_unitTables);
		_unitTablesViewer.setUseHashlookup(true);
		_unitTablesViewer.setColumnProperties(UnitTableColumnNames);

		
		// No column is edited in place. Unit tables are changed through the properties dialog
		// instead.
		CellEditor[] editors = new CellEditor[2];
		editors[0] = null;
		editors[1] = null;

		_unitTablesViewer.setCellEditors(editors);
		_unitTablesViewer.setCellModifier(new UnitTableCellModifier(this));
		_unitTablesViewer.setContentProvider(new UnitTableContentProvider(this));
		_unitTablesViewer.setLabelProvider(new UnitTableLabelProvider());
	}
	
	private void createConfigViewer(Group groupConfig)
	{
		createTableForConfig(groupConfig);

		_configViewer = new TableViewer(_configTable);
		_configViewer.setUseHashlookup(true);
		_configViewer.setColumnProperties(participantConfigColumnNames);
		
		// The fourth slot is left null by array default, so no configuration cell is edited in
		// place; editing goes through the dialog.
		CellEditor[] editors = new CellEditor[4];
		editors[0] = null;
		editors[1] = null;	
		editors[2] = null;
		
		_configViewer.setCellEditors(editors);
		_configViewer.setCellModifier(new ParticipantConfigCellModifier(Arrays.asList(participantConfigColumnNames)));
		_configViewer.setContentProvider(new ParticipantConfigContentProvider(getConMetaData()));
		_configViewer.setLabelProvider(new ParticipantConfigLabelProvider());
	}

	/**
	 * checkWidgets runs first so a stale list is cleared and the enable state is current. A null
	 * participant then leaves the viewer empty.
	 */
	private void displayUnitTables(Participant participant)
	{	
		checkWidgets();
		
		if (participant == null)
			return;			

		_unitTablesViewer.setInput(participant);
	}

	/**
	 * Same pattern for a unit table's column groups: refresh enable state, then show the table
	 * unless it is null.
	 */
	private void displayUnitTable(UnitTable table)
	{	
		checkWidgets();
		
		if (table == null)
			return;			

		_replicationTableViewer.setInput(table);
	}

	
	/**
	 * Displays a dialog to create a new participant, i.e. the client
	 */
	public void displayNewClientParticipantDialog()
	{
		// Needs a master in the current selection, otherwise nothing happens.
		if (m_selectedMasterParticipant == null)
			return;

		long 			 unitID      = GenUID.getNext();
		ParticipantDialog dlg         = null; 
		int returnCode   = 0;
		Participant participant;
		
		// The client type is derived from the master type: 2 stays 2, 1 becomes 0, 0 becomes 1,
		// and any other value is kept. For example, a type-1 master gets a type-0 client.
		int newUnitType = m_selectedMasterParticipant.getParticipantType();
		
		// derive the client unit type from the master unit type
		if (m_selectedMasterParticipant.getParticipantType() == 2)
			newUnitType = 2;
		else if (m_selectedMasterParticipant.getParticipantType() == 1)
			newUnitType = 0;
		else if (m_selectedMasterParticipant.getParticipantType() == 0)
			newUnitType = 1;

		// The new client shares the master's design id and gets a freshly generated participant
		// id. The dialog is opened in mode 1.
		participant = new Participant(m_selectedMasterParticipant.getDesignID(), unitID, 
									  "", newUnitType,
									  "", "", "", "", false, false);
		dlg = new ParticipantDialog(getShell(), getConMetaData(),
									_hostHistory, _participantNameHistory, participant, 1);
		dlg.setBlockOnOpen(true);
		returnCode = dlg.open();
		
		if (returnCode == Window.OK)
		{
			// refreshTree is used instead of drawTree, so the selected branch keeps its expansion
			// state.
			refreshTree();
			drawDepenendTables();
		}
	}
		
	/**
	 * Displays a dialog to create a new participant, e.g. the master
	 */
	public void displayNewMasterUnitDialog()
	{			
		// A new master uses the same generated id as both design id and participant id, type 2,
		// and the host, database and user of the current metadata connection. The dialog is opened
		// in mode 0.
		long 			 unitID      = GenUID.getNext();
		ParticipantDialog dlg         = null; 
		int returnCode   = 0;
		Participant participant;

		participant = new Participant(unitID, unitID, 
				 "", 2,
				 getConMetaData().getHost(), getConMetaData().getDataBase(), getConMetaData().getUser(), 
				 "", true, false);
		
		dlg = new ParticipantDialog(getShell(), getConMetaData(),
									_hostHistory, _participantNameHistory, participant, 0);	
		
		if (dlg != null)		
		{
			dlg.setBlockOnOpen(true);
			returnCode = dlg.open();
			
			if (returnCode == Window.OK)
			{
				// A new master is a new top-level node, so the whole tree is rebuilt.
				drawTree();
				drawDepenendTables();
			}
		}
	}
	
	/**
	 * Each of these returns a fixed-size list view over the name array.
	 */
	public List getTableColumnNames()
	{
		return Arrays.asList(tableColumnNames);
	}
	
	public List getUnitTableColumnNames()
	{
		return Arrays.asList(UnitTableColumnNames);
	}
	
	public List getConfigColumnNames()
	{
		return Arrays.asList(participantConfigColumnNames);
	}
	
	/**
	 * Persists the column-group state first, then redraws the row for the given group.
	 */
	public void updateTableViewer(ColumnGroup cg)
	{		
		// If persisting is refused, applyTableChanges reloads the table display.
		applyTableChanges();
		_replicationTableViewer.update(cg, null);		
	}
	
	private void updateParticipantViewer(UnitTable table)
	{
		_unitTablesViewer.update(table, null);
	}
	
	private void updateConfigViewer(ParticipantConfig config)
	{
		_configViewer.update(config, null);
	}


	/**
	 * @return current master table
	 */
	public UnitTable getSelectedUnitTable()	{	return 	m_selectedUnitTable;	}

	/**
	 * @return current master participant to work
	 */
	public Participant getSelectedMasterParticipant() 		{	return 	m_selectedMasterParticipant;	}	

	/**
	 * @return current slave/master participant to work
	 */
	public Participant getSelectedParticipant() 	 {	return 	m_selectedParticipant;	}	


	/**
	 * Writes every column group of the selected unit table to the database. This is refused while
	 * any participant of the table's design is installed; in that case the transaction is rolled
	 * back and the viewer is reloaded. Any exception rolls back as well.
	 */
	private void applyTableChanges()
	{
        long         count;
		ColumnGroup  cg;

		if (m_selectedUnitTable == null)
			return;
		
		try
		{
			count = DesignSQLLayer.selectNumberOfInstalledParticipants(getConMetaData(), m_selectedUnitTable.getDesignID());
			if (count > 0)
			{	
				writeProt(Resources.getString("Units.Unit_Has") + count + Resources.getString("Units.Active_Participants"), true);
				SyncManGUI.rollBackConnection(getConMetaData());
				displayUnitTable(m_selectedUnitTable);
				return;
			}

			for (int i=0;i<m_selectedUnitTable.getColumnGroups().size();i++)
			{
				cg = (ColumnGroup)m_selectedUnitTable.getColumnGroups().get(i);
				// Each group is altered with -1 as the first id and the table's id.
				DesignSQLLayer.alterColumnGroup(getConMetaData(), -1L, m_selectedUnitTable.getTableID(),cg);
			}

			SyncManGUI.commitConnection(getConMetaData());
		}
		catch (Exception ex)
		{
			writeProt(ex);
			SyncManGUI.rollBackConnection(getConMetaData());
		}
	}

	//Creates just a temporary set of all needed participants information
	private boolean prepareActivateAllParticipants(boolean activate) throws Exception
	{
		int       i;
		Vector    masterParticipantNodes;
		Vector    clientParticpantsToWork;
		Participant masterParticipantNode;
		Participant part;
		
		m_particpantsToWork.removeAllElements();
		masterParticipantNodes = DesignSQLLayer.selectParticipants(getConMetaData(), -1L, true, false);


		for (int j=0;j<masterParticipantNodes.size();j++)
		{
			masterParticipantNode = (Participant)masterParticipantNodes.get(j);

			clientParticpantsToWork = 
				DesignSQLLayer.selectParticipants(getConMetaData(), masterParticipantNode.getDesignID(), true, true);
			
			for (i=0;i<clientParticpantsToWork.size();i++)
			{
				part = (Participant)clientParticpantsToWork.get(i);

				if (activate ^ part.isInstalled())
				{		
					if (!completeParticipantParameters(part))
					{
						m_particpantsToWork.removeAllElements(); //cancel action		
						return false;
					}
	
					m_particpantsToWork.add(part);			
				}
			}
		}
		
		return true;		
	}	
	
	//Work phase of prepareActivateAllParticipants 
	//in the WorkerThread
	private void internalActivateAllParticipants(boolean activate) throws Exception
	{
		int i;
		ConDataBase dbTarget = new ConDataBase(m_SyncManGUI.getShell(), SyncManGUI.getSecurityProvider(), SyncManGUI.getSyncSchema(), false, true);
		Participant part;
		
		for (i=0;i<m_particpantsToWork.size();i++)
		{
			part = (Participant)m_particpantsToWork.get(i);
			if (activate)
			{
				if (!part.isInstalled())					
					internalActivateParticipant(getConMetaData(), dbTarget, part, activate);
			}
			else
			{
				if (part.isInstalled())
					internalActivateParticipant(getConMetaData(), dbTarget, part, activate);
			}
			
			// Each runnable posted below refreshes the participant captured for it.
			final Participant refreshPart = part;
			
			// When the selection fields refer to the same participant id, they are replaced by the
			// processed object so later reads see its new installed flag.
			if (m_selectedMasterParticipant != null			&&
				m_selectedMasterParticipant.getParticipantID() == part.getParticipantID())
			{
				m_selectedMasterParticipant = part;	
			}
			
			if (m_selectedParticipant != null			&&
				m_selectedParticipant.getParticipantID() == part.getParticipantID())
			{
				m_selectedParticipant = part;
			}
				
			// Tree refreshes must run on the display thread and are posted one per participant.
			Display.getDefault().asyncExec(new Runnable() 
			{
				public void run()
				{
					if (refreshPart != null)
					{					
						_tree.refresh(refreshPart);
					}	
				}});				
		}
	
		//Update GUI
		Display.getDefault().asyncExec(new Runnable() 
		{
			public void run()
			{
				checkWidgets();
			}});	

		if (m_selectedParticipant != null)
		{
			// Relabels the edit button for the selected participant's new state, using the same
			// rule as the selection listener.
			Display.getDefault().asyncExec(new Runnable() 
			{
				public void run()
				{
					if (m_selectedParticipant.isMaster() || m_selectedParticipant.isInstalled())
					{
						_unitTableEdit.setText(Resources.getString("Units.Show_Unit_Table"));
					}
					else
					{
						_unitTableEdit.setText(Resources.getString("Units.Edit_Unit_Table"));
					}
				}});				
		}
		

		// After the batch, destinations on the message server are recreated from the design data.
		// This runs on the worker thread.
		updateMsgServerDestinations(getConMetaData(), getConMessageServer());
	}
	
	/**
	 * Activate all participants asynchronously in the WorkerThread 
	 * 
	 */
	public void activateAllParticipants()
	{
		// The prepare step runs on the calling thread because it may open parameter dialogs. The
		// worker is started only when every participant in the batch is complete.
		try
		{		
			if (prepareActivateAllParticipants(true))
			{
				writeProtAsync("Activate " + m_particpantsToWork.size() + " unit(s) ...", false);
				_workerThread = new WorkerThread(this, WorkerThread.ACTIVATE_ALL_PARTICIPANT);
				_workerThread.start();
			}
		}
		catch (Exception ex)
		{
			writeProt(ex);
		}
	}
	
	
	/**
	 * Deactivate all participants asynchronously in the WorkerThread 
	 * 
	 */
	public void deactivateAllParticipants()
	{
		try
		{		
			if (prepareActivateAllParticipants(false))
			{
				writeProtAsync("Deactivate " + m_particpantsToWork.size() + " unit(s) ...", false);				
				_workerThread = new WorkerThread(this, WorkerThread.DEACTIVATE_ALL_PARTICIPANT);				
				_workerThread.start();								
			}
		}
		catch (Exception ex)
		{
			writeProt(ex);
		}		
	}
		
			
	
	/**
	 * Activate the selected participant asynchronously in a WorkerThread
	 *
	 */
	public void activateSelectedParticipant()
	{
		// Toggles the selected participant. An uninstalled client can only be activated while its
		// master is installed.
		if (m_selectedParticipant == null)
			return;

		if (!m_selectedParticipant.isMaster() && !m_selectedParticipant.isInstalled()) 
		{
			if (m_selectedMasterParticipant == null || !m_selectedMasterParticipant.isInstalled())
			{
				writeProt(Resources.getString("Please_Activate_Master_Unit_First"), true);
				return;
			}
		}
		
		try
		{
			// May open a dialog. Returns early when the parameters are still insufficient or when
			// reading them fails.
			if (!completeParticipantParameters(m_selectedParticipant))
				return;
		}  
		catch (Exception ex)
		{
			writeProt(ex);
			return;
		} 

		// Fixes the target before the thread starts, so a later selection change cannot redirect
		// the action.
		m_participantToActivate = m_selectedParticipant;
		_workerThread = new WorkerThread(this, WorkerThread.ACTIVATE_PARTICIPANT);
		_workerThread.start();
	}

	//Work phase of activateSelectedParticipant
	private void internalActivateSelectedParticipant() throws Exception 
	{
		// Worker phase. It activates when the participant is not installed and deactivates when it
		// is, then posts a tree and button refresh.
		ConDataBase dbTarget = new ConDataBase(m_SyncManGUI.getShell(), SyncManGUI.getSecurityProvider(), SyncManGUI.getSyncSchema(), false, true);
			 
		final Participant part = m_participantToActivate;
		internalActivateParticipant(getConMetaData(), dbTarget, part, !part.isInstalled());
			
		Display.getDefault().asyncExec(new Runnable() 
		{
			public void run()
			{
				_tree.refresh(part);

				if (m_selectedParticipant != null && (m_selectedParticipant.isMaster() || m_selectedParticipant.isInstalled()))
				{
					_unitTableEdit.setText(Resources.getString("Units.Show_Unit_Table"));
				}
				else
				{
					_unitTableEdit.setText(Resources.getString("Units.Edit_Unit_Table"));
				}

				checkWidgets();
			}});	

		// A participant that ends up installed also gets its own destination on the message
		// server, but only while that connection is up.
		if (part.isInstalled())
		{
			if (getConMessageServer().isConnected())
			{
				DesignSQLLayer.createOneDestination(getConMetaData(), getConMessageServer(), part, true);
				writeProtAsync(Resources.getString("MessageServer.Dest_Sync_Success"), false);						
			}
			else
			{
				writeProtAsync(Resources.getString("MsgServer.Error.Destination")+":"+Resources.getString("Message_Server_No_Connection"), true);
			}
		}
	
	}	

	/**
	 * For a client, connects dbTarget using the participant's config (JDBC driver, SSL); for a
	 * master, the source connection is used as the target. Nothing happens if the target is not
	 * connected. A database that is neither MaxDB nor MinDB accepts only unit type 1. After
	 * install or uninstall, the installed flag is stored in the source, then the target (for
	 * clients) and the source are committed. Any failure clears a client's password, restores the
	 * old flag, rolls back both sides and is reported rather than thrown.
	 */
	private static void internalActivateParticipant(ConDataBase dbSource, ConDataBase dbTarget, Participant part, boolean activate) throws SQLException
	{
    	boolean oldInstalled      = part.isInstalled();
		try
		{
			if (!part.isMaster())
			{
				dbTarget.setJDBCDriver(part.getConfig().jdbcDriver());
				dbTarget.connect(part.getHost(), part.getDataBase(), part.getUser(), part.getPassWord(),
						         part.getConfig().getUseSSL());
			}
			else
			{
				dbTarget = dbSource;
			}
			
			if (dbTarget.isConnected())
			{			
				if (!dbTarget.isMaxDB() && !dbTarget.isMinDB() && part.getParticipantType() != 1)
					throw new Exception(Resources.getString("Units.Unit_Type_Not_Allowed_For_Database"));
				
				// The target connection's password is kept on the participant.
				part.setPassWord(dbTarget.getPassWord());

				if (!activate)
				{
					try
					{
						DesignSQLLayer.unInstallReplicationUnit(dbSource, dbTarget, part, true);
					}
					catch (SQLException ex)
					{
						//Uninstall errors are ignored for MinDB targets
						if (!dbTarget.isMinDB())
							throw new SQLException(ex.getMessage(), ex.getSQLState(), ex.getErrorCode());
					} 
					writeProtAsync(Resources.getString("Units.Unit") + part.getParticipantName()+
								   Resources.getString("Units.On")+ 
								   dbTarget.getUrl() + Resources.getString("Units.Deactivated"), false);
				}
				else
				{
					DesignSQLLayer.installReplicationUnit(dbSource, dbTarget, part);
					writeProtAsync(Resources.getString("Units.Unit") + part.getParticipantName()+ " (" + part.getParticipantID() + ") on " +
									dbTarget.getUrl() + Resources.getString("Units.Activated"), false);
					// Checked after install and before the flag is saved, so a missing config
					// rolls back the install.
					if (part.getConfig() == null)
						throw new Exception(Resources.getString("Units.No_Valid_Participant"));
				}

				// The in-memory flag is set before the database flag so that
				// alterInstalledFlagForParticipant writes the new value.
				part.setIsInstalled(activate);
				DesignSQLLayer.alterInstalledFlagForParticipant(dbSource, part);	

				if (!part.isMaster())
					dbTarget.getConnection().commit();
				dbSource.getConnection().commit();
			}
		}
		catch (Exception ex)
		{
			if (!part.isMaster())
				part.setPassWord("");
			
			writeProtAsync(ex);

			part.setIsInstalled(oldInstalled);
			
			if (dbSource.isConnected())
				dbSource.getConnection().rollback();
			
			if (!part.isMaster() && dbTarget.isConnected())
				dbTarget.getConnection().rollback();
		}
		finally
		{
			// Only a client's own connection is closed. A master's target is the source connection
			// and must stay open.
			try
			{
				if (!part.isMaster())
					dbTarget.disconnect();	
			}
			catch (SQLException ex)
			{
				writeProtAsync(ex);
			}
		}
	}
	
	/**
	 * Masters cannot be deleted here, and an installed client is refused with a message. A
	 * successful delete is committed, the node is removed and the selection is cleared.
	 */
	public void deleteSelectedParticipant()
	{		
		if (m_selectedParticipant == null || m_selectedParticipant.isMaster())
			return;

		try
		{
			if (!m_selectedParticipant.isInstalled())
			{
				DesignSQLLayer.deleteParticipant(getConMetaData(), m_selectedParticipant);			
				SyncManGUI.commitConnection(getConMetaData());
				_tree.remove(m_selectedParticipant);
				m_selectedParticipant = null;
				drawDepenendTables();
			}
			else
			{
				writeProt(Resources.getString("Units.Client_Unit_Is_Active"), true);
			}
		}
		catch (Exception ex)
		{
			writeProt(ex);
			SyncManGUI.rollBackConnection(getConMetaData());
		}

	}
	
	/**
	 * The selection listener sets the master together with the unit table, so the design check
	 * uses the master's design id. Deletion is allowed only when no participant of that design is
	 * installed.
	 */
	public void deleteUnitTable()
	{		
		if (m_selectedUnitTable == null)
			return;

		try
		{
			long count = DesignSQLLayer.selectNumberOfInstalledParticipants(getConMetaData(), m_selectedMasterParticipant.getDesignID());
			if (count <= 0)
			{					
				DesignSQLLayer.deleteTablesOfDesignNode(getConMetaData(), m_selectedUnitTable.getDesignID(), m_selectedUnitTable.getTableID());			
				SyncManGUI.commitConnection(getConMetaData());
				_tree.remove(m_selectedUnitTable);
			}
			else
			{
				writeProt(Resources.getString("Units.Unit_Has")+count+Resources.getString("Units.Active_Participants"), true);
				SyncManGUI.rollBackConnection(getConMetaData());
			}
		}
		catch (Exception ex)
		{
			writeProt(ex);
			SyncManGUI.rollBackConnection(getConMetaData());
		}
	}
	
	/**
	 * Removes a whole unit with its design node. Refused while any participant of the design is
	 * installed.
	 */
	public void deleteDesignNode()
	{
		if (m_selectedMasterParticipant == null)
			return;

		try
		{
			long count = DesignSQLLayer.selectNumberOfInstalledParticipants(getConMetaData(), m_selectedMasterParticipant.getDesignID());
			if (count <= 0)
			{					
				DesignSQLLayer.deleteUnitNode(getConMetaData(), m_selectedMasterParticipant.getDesignID());
				SyncManGUI.commitConnection(getConMetaData());
				_tree.remove(m_selectedMasterParticipant);
				m_selectedMasterParticipant = null;
				drawDepenendTables();
			}
			else
			{
				writeProt(Resources.getString("Units.Unit_Has")+count+Resources.getString("Units.Active_Participants"), true);
				SyncManGUI.rollBackConnection(getConMetaData());
			}
		}
		catch (Exception ex)
		{
			writeProt(ex);
			SyncManGUI.rollBackConnection(getConMetaData());
		}
	}
	
	/**
	 * Clears and disables the dependent viewers according to the current selection and connection
	 * state.
	 */
	private void checkWidgets()
	{
		checkTableWidgets(m_selectedUnitTable);
		checkParticipantWidgets(m_selectedParticipant);	
		checkConfigWidgets();
	}

	/**
	 * Only clears the configuration table when there is no metadata connection. It never disables
	 * it.
	 */
	private void checkConfigWidgets()
	{
		boolean empty = !getConMetaData().isConnected();		
	
		if (empty)
			_configViewer.setInput(null);
	}
	
	private void checkTableWidgets(UnitTable table)
	{
		boolean empty = !getConMetaData().isConnected() || table == null;		

		if (empty)
			_replicationTableViewer.setInput(null);
		
		_replicationTable.setEnabled(!empty);
	}

	/**
	 * A disconnected database or no participant clears and disables the list and its edit button.
	 * The cell modifier is read-only for masters, for installed participants and when nothing is
	 * selected.
	 */
	private void checkParticipantWidgets(Participant part)
	{
		boolean          empty    = !getConMetaData().isConnected() || part == null;		
		boolean          isMaster = false;
		UnitTableCellModifier tmp;

		if (empty)
			_unitTablesViewer.setInput(null);

		if (part != null)
			isMaster = part.isMaster();

		tmp = (UnitTableCellModifier)_unitTablesViewer.getCellModifier();
		
		if (tmp != null)
			tmp.setReadOnly(isMaster || part == null || part.isInstalled());
			
		_unitTables.setEnabled(!empty);
		_unitTableEdit.setEnabled(!empty);
	}

	/**
	 * Opens the properties dialog for the unit table selected in the participant's list. It is
	 * read-only when the participant is installed or the table is a master table. Returns true
	 * only on OK, after redrawing that row.
	 */
	private boolean displayUnitTable()
	{
		int   i;
		UnitTable table = null;
		ReplicationTablePropertiesDialog dlg;
		i   = _unitTablesViewer.getTable().getSelectionIndex();

		if (i >= 0)
		{
			table = (UnitTable) _unitTablesViewer.getElementAt(i);
			if (table == null)
				return false;			

			dlg = new ReplicationTablePropertiesDialog(getShell(), getConMetaData(),
					table, m_selectedParticipant.isInstalled() || table.getIsMasterTable());
			if (dlg.open() == Window.OK)
			{	
				updateParticipantViewer(table);
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Adding tables requires a selected unit and no installed participant in its design. The
	 * check's transaction is rolled back before returning.
	 */
	public void displayImportRepTableDialog()
	{
		long				count   = -1;
		
		if (m_selectedMasterParticipant == null)
		{
			writeProt(Resources.getString("Units.No_Unit_Nodem_selected"), true);
			return;
		}
		
		try
		{
			count = DesignSQLLayer.selectNumberOfInstalledParticipants(getConMetaData(), m_selectedMasterParticipant.getDesignID());
			if (count > 0)
			{	
				writeProt(Resources.getString("Units.Adding_Tables_Not_Possible") + 
						  Resources.getString("Units.Unit_Has") + count + Resources.getString("Units.Active_Participants"), true);
				SyncManGUI.rollBackConnection(getConMetaData());
				return;
			}
		}
		catch (SQLException e)
		{
			writeProt(e);
			return;
		}

		ReplicationTableDialog dlg;
		int retCode;

		dlg = new ReplicationTableDialog(getShell(), getConMetaData(),
										 m_selectedMasterParticipant);
		if (dlg != null)
		{
			dlg.setBlockOnOpen(true);
			retCode = dlg.open();
			// refreshTree keeps the current branch expanded after the new tables appear.
			if (retCode == Window.OK)			
				refreshTree();
		}
	}

	/**
	 * Starts the worker without checks. The worker phase returns silently when its preconditions
	 * are not met.
	 */
	public void reSyncClient()
	{
		_workerThread = new WorkerThread(this, UnitControl.WorkerThread.RE_SYNC_CLIENT);
		_workerThread.start();				
	}
	
	//Work part for reSyncClient
	//Runs in the WorkerThread
	private void internalReSyncClient()
	{
		// Requires an installed selected client, a known master and a connected message server.
		// Otherwise it does nothing.
		if (m_selectedParticipant == null)
			return;
		
		if (!m_selectedParticipant.isInstalled())
			return;
		
		if (m_selectedMasterParticipant == null)
			return;
		
		if (!getConMessageServer().isConnected())
			return;

		String info = Resources.getString("Units.Synchronize_Client_Unit")+" '"+ m_selectedParticipant.getParticipantName()+"'";
		writeProtAsync(info+" ...", false);
		info += ": ";
		
		long msgCount = 0;

		Properties prop;
		InputStream	is;	
		
		try
		{
			prop = new Properties();

			is = m_classLoader.getResourceAsStream("jndi.properties");
			try
			{
				prop.load(is);
			}
			finally
			{
				if (is != null)
					is.close();
			}
		
			// The four host and port keys from the file are replaced by the message server
			// connection's current values. Ports are stored as strings.
			prop.put(JNDI_HOST, getConMessageServer().getJndiHost());  
			prop.put(JMS_HOST, getConMessageServer().getMsgHost());
			prop.put(JNDI_PORT, Integer.toString(getConMessageServer().getJndiPort()));  
			prop.put(JMS_PORT, Integer.toString(getConMessageServer().getMsgPort()));

			// An empty master password is filled from the metadata connection before the copy logs
			// in as the master user.
			if (m_selectedMasterParticipant.getPassWord() == null ||
					m_selectedMasterParticipant.getPassWord().length() < 1)
				m_selectedMasterParticipant.setPassWord(getConMetaData().getPassWord());
		
			// Sends the initial copy for the client and returns the number of messages sent.
			msgCount = CaptureManager.doInitialClientCopy(prop, getConMetaData().getJDBCDriver(), 
							    getConMetaData().getConnectString(), 
							    m_selectedMasterParticipant.getUser(), m_selectedMasterParticipant.getPassWord(), 
					            m_selectedParticipant.getParticipantID(), m_selectedMasterParticipant.getParticipantName(), 
					            false,	            
					            3);	

			// Chooses the singular text for exactly one message. Otherwise the count is prefixed
			// to the plural text.
			if (msgCount == 1)
				writeProtAsync(info + Resources.getString("Units.One_Message_Sent"), false);
			else 
				writeProtAsync(info + msgCount + Resources.getString("Units.Messages_Sent"), false);				
		}
		catch (Exception ex)
		{
			writeProtAsync(info + ex.toString(), true);
		}				
	}

	//Runs in the WorkerThread
	private void internalInitVersionTable()
	{
		// Only an installed master qualifies. It must also pass the parameter check before its row
		// versions are created.
		if (m_selectedParticipant == null)
			return;
		
		if (!m_selectedParticipant.isInstalled())
			return;

		if (!m_selectedParticipant.isMaster())
			return;

		String info = Resources.getString("InitMasterVersions")+" '"+ m_selectedParticipant.getParticipantName()+"'";
		writeProtAsync(info+" ...", false);
		info += ": ";
		
		long createdVersions = 0;

		try
		{
			if (!DesignSQLLayer.checkParticipantParameters(getConMetaData(), m_selectedParticipant))	
			{
				SQLBuilder.writeProt(Resources.getString("Insufficient_Connect_Parameter")+" "+m_selectedParticipant.getParticipantName(), true);
				return;
			}
			
			// Returns the number of version entries inserted. It is reported with a singular or
			// plural text below.
			createdVersions = CaptureManager.initRowVersions(getConMetaData().getJDBCDriver(), 
					getConMetaData().getConnectString(), 
					m_selectedParticipant.getUser(), m_selectedParticipant.getPassWord(), 
		            m_selectedParticipant.getParticipantName(), 
		            3);

			if (createdVersions == 1)
				writeProtAsync(info + Resources.getString("Units.One_Version_Entry_Inserted"), false);
			else 
				writeProtAsync(info + createdVersions + Resources.getString("Units.Versions_Entries_Inserted"), false);				
		}
		catch (Exception ex)
		{
			writeProtAsync(info + ex.toString(), true);
		}				
	}

	/**
	 * Refreshes the part of the tree around the selection while keeping expansion. For a master,
	 * the expansion of the master and each direct child is recorded and restored around the
	 * refresh. For a client or unit table, the parent group node is refreshed. For a group node,
	 * the node itself is refreshed.
	 */
	private void refreshTree()
	{
		Object temp;
		
		Control control = _tree.getControl();
		
		if (control != null && !control.isDisposed())
		{
			control.setRedraw(false);
			     
			TreeItem[] item = _tree.getTree().getSelection();
			if (item != null && item.length > 0)
			{
				boolean isExpanded = false;
				temp               = item[0].getData();
				if (temp instanceof Participant)
				{
					if (((Participant)temp).isMaster())
					{
						isExpanded  = item[0].getExpanded();
						TreeItem[] childs =  item[0].getItems();
						boolean childexpand[] = new boolean[childs.length]; 
						for (int i=0;i<childs.length;i++)
							childexpand[i] = childs[i].getExpanded();
						
						_tree.refresh(temp);
						item[0].setExpanded(isExpanded);
						for (int i=0;i<childs.length;i++)
						{
							_tree.refresh(childs[i].getData());
							childs[i].setExpanded(childexpand[i]);
						}
					}
					else
					{
						isExpanded  = item[0].getParentItem().getExpanded();
						_tree.refresh(item[0].getParentItem().getData());
						item[0].getParentItem().setExpanded(isExpanded);
					}
				}
				else if (temp instanceof UnitTable)
				{
					isExpanded  = item[0].getParentItem().getExpanded();
					_tree.refresh(item[0].getParentItem().getData());
					item[0].getParentItem().setExpanded(isExpanded);
				}
				else if (temp instanceof  TablesNode  || temp instanceof UnitsNode)
				{
					isExpanded = item[0].getExpanded();
					_tree.refresh(temp);
					item[0].setExpanded(isExpanded);
				}								
			}
		}

		control.setRedraw(true);
	}

	/**
	 * True only while the last started worker is still running.
	 */
	public synchronized boolean isAsyncWorking()
	{
		return _workerThread != null && _workerThread.isAlive();
	}
	
	/**
	 * Recreates all message-server destinations from the design data. Without a server connection
	 * it only reports; otherwise the metadata connection is committed in every case once the
	 * attempt is made.
	 */
	public static void updateMsgServerDestinations(ConDataBase dbCon, ConMessageServer msCon)
	{
		if (!msCon.isConnected())
		{
			writeProtAsync(Resources.getString("MsgServer.Error.Destination")+":"+Resources.getString("Message_Server_No_Connection"), true);
			return;
		}
		
		try
		{
			DesignSQLLayer.createDestinations(dbCon, msCon, true);
			writeProtAsync(Resources.getString("MessageServer.Created_destinations_on_message_server"), false);

			writeProtAsync(Resources.getString("MessageServer.Dest_Sync_Success"), false);			
		}
		catch (Exception ex)
		{
			writeProtAsync(ex);
		}
		finally
		{
			SyncManGUI.commitConnection(dbCon);
		}
	}
	
	/**
	 * Clears the config and checks the connect parameters. If they are insufficient, the
	 * participant dialog is shown and the check is repeated. Returns false when the parameters are
	 * still insufficient, e.g. after the dialog is cancelled.
	 */
	private boolean completeParticipantParameters(Participant part) throws SQLException
	{
		part.setConfig(null);
		
		if (!DesignSQLLayer.checkParticipantParameters(getConMetaData(), part))	
			displayParticipantDialog(part, true);			

		if (!DesignSQLLayer.checkParticipantParameters(getConMetaData(), part))	
		{
			SQLBuilder.writeProt(Resources.getString("Insufficient_Connect_Parameter")+" "+part.getParticipantName(), true);
			return false;
		}

		return true;		
	}
	
	/**
	 * Static variant without dialogs. Insufficient parameters are only reported, and no change is
	 * made.
	 */
	public static void activateParticipant(ConDataBase dbSource, ConDataBase dbTarget, Participant part, boolean activate) throws SQLException
	{
		if (!DesignSQLLayer.checkParticipantParameters(dbSource, part))	
		{
			writeProt(Resources.getString("Insufficient_Connect_Parameter")+" "+part.getParticipantName(), true);
			return;
		}

		internalActivateParticipant(dbSource, dbTarget, part, activate);
	}
	
	
	/**
	 * Copies row-version data from the master's version tables into the client's using two Loader
	 * sessions. It runs on the calling thread and requires both the metadata connection and the
	 * client database to report isMaxDB.
	 */
	public void initClientVersionWithLoader()
	{
		if (!getConMetaData().isMaxDB())
		{
			writeProt(Resources.getString("Loader.Usage"), true);
			return;
		}
				
		ConDataBase dbTarget = new ConDataBase(m_SyncManGUI.getShell(), SyncManGUI.getSecurityProvider(), SyncManGUI.getSyncSchema(), false, true);
		
		Loader clientLoader = null;
		Loader masterLoader = null;
		
		Properties loaderClientProperties = null;
		Properties loaderMasterProperties = null;
		
		try
		{
			// Uses m_selectedParticipant, so a participant must be selected. A dialog may open to
			// complete its parameters.
			if (!completeParticipantParameters(m_selectedParticipant))
			{
				writeProt(Resources.getString("Insufficient_Connect_Parameter")+" "+m_selectedParticipant.getParticipantName(), true);
				return;
			}

			dbTarget.setJDBCDriver(m_selectedParticipant.getConfig().jdbcDriver());
			dbTarget.connect(m_selectedParticipant.getHost(), m_selectedParticipant.getDataBase(), 
					         m_selectedParticipant.getUser(), m_selectedParticipant.getPassWord(), 
					         m_selectedParticipant.getConfig().getUseSSL());
			
			if (dbTarget.isMaxDB())
			{
				// Each Loader is created for one database, identified by its database name and
				// host.
				loaderMasterProperties = new Properties();
				loaderMasterProperties.setProperty("dbname", getConMetaData().getDataBase());
				loaderMasterProperties.setProperty("host", getConMetaData().getHost());
				
				loaderClientProperties = new Properties();
				loaderClientProperties.setProperty("dbname", m_selectedParticipant.getDataBase());
				loaderClientProperties.setProperty("host", m_selectedParticipant.getHost());							
				
				UnitTable    utClient, utMaster;
				Vector masterTables;
				String       cmdVersion             = "";
				String       mTable = "";
				String       vTable = "";
				String       dbTableID              = "";			
				Column       col;
				String       where = "";
				String       keyWhere = null;
				String       tmp;
				boolean      oneWhere = false;
				int          versionColCount        = 0;
				int          j;
				
				// Only the master's unit tables are listed. Each is matched to the client's unit
				// table with the same table id.
				masterTables             = DesignSQLLayer.selectUnitTables(getConMetaData(), 
															               m_selectedMasterParticipant.getDesignID(), 
															               m_selectedMasterParticipant.getParticipantID());
				

				writeProt("Starting Export/Import ...", false);				

				try
				{
					// If either Loader cannot be created, the target is disconnected and the
					// method returns; the finally block still runs.
					masterLoader = new Loader(loaderMasterProperties);
				}
				catch (RTEException  ex2)
				{
					writeProt("Could not create loader object due to: " + ex2.toString(), true);
					dbTarget.disconnect();
				    return;	
				}

				try
				{				
				    clientLoader = new Loader(loaderClientProperties);
				}
				catch (RTEException  ex2)
				{
					writeProt("Could not create loader object due to: " + ex2.toString(), true);
					dbTarget.disconnect();
				    return;				    
				}
				
			
				
				// The command sent to the Loader carries the real password. The logged copy masks
				// it with ***.
				cmdVersion = "use" + " " + "user" + " " + getConMetaData().getUser() + " " +
								getConMetaData().getPassWord() + " serverdb "+ getConMetaData().getDataBase();
				writeProt("use user " + getConMetaData().getUser() + " *** serverdb " + getConMetaData().getDataBase(), false);				
				masterLoader.cmd(cmdVersion);
				
				for (int i=0;i<masterTables.size();i++)
				{
					j = 0;
					utMaster             = (UnitTable)masterTables.get(i);
					utClient             = DesignSQLLayer.selectUnitTable(getConMetaData(), 
										                                  m_selectedParticipant.getDesignID(), 
										                                  m_selectedParticipant.getParticipantID(),
										                                  utMaster.getTableID());
					// Columns must be loaded before getColumns returns them.
					utClient.loadColumns(getConMetaData());
	
					Vector clientColumns = utClient.getColumns();

					//EXPORT VERSION INFO
					cmdVersion  = "SET FORMAT ISO";
					masterLoader.cmd(cmdVersion);

					where = " WHERE ";
					oneWhere = false;
					//SELECT key1,key2,ROW_CREATOR,ROW_VERSION,LAST_UPDATER,
					cmdVersion = "DATAEXTRACT ";	

					
					// The master's version table is named after the table id looked up in the
					// metadata connection.
					dbTableID = DesignSQLLayer.selectTableID(getConMetaData(), utMaster.getSchema(), utMaster.getName());
					vTable =  "SYNCHRONIZATIONSERVICE.\"_R_V_" + dbTableID + "\"";
	
					mTable = utMaster.getSchema() + ".\"" + utMaster.getName()+"\""; 

					keyWhere = null;							
					// Each key column adds "_<master column name>", to the select list. keyWhere
					// joins the conditions of all key columns with "and". Each column whose
					// constraint expression is longer than one character after trimming adds
					// '"col" <expr> and ' to the WHERE text.
					for (j=0;j<clientColumns.size();j++)
					{    
						col = (Column)clientColumns.get(j);
					 	
						// Builds the select list, the join condition on all key columns and the
						// constraint filter in one pass over the client's columns.
						if (col.keyPos() > 0)
						{
							cmdVersion = cmdVersion + "\"" + "_" + col.masterColumnName() +"\""+ ",";
							keyWhere = (keyWhere == null ? "" : keyWhere + " and ") + mTable + ".\"" + col.masterColumnName()+"\" = "+
									vTable+".\"_"+col.masterColumnName()+"\"";
						}
						
						tmp =  ((Column)clientColumns.get(j)).getConstaintExpression();
						if (tmp.trim().length() > 1) 
						{
							if (!oneWhere)
								oneWhere = true;
							
							where += "\"" + col.masterColumnName() + "\""+" "+ tmp + 
							                          "and ";
						}
					}					
				
					
					// Drops the comma after the last key column before the fixed version columns
					// are appended.
					cmdVersion = cmdVersion.substring(0, cmdVersion.length()-1);
					cmdVersion = cmdVersion + ",ROW_CREATOR,ROW_VERSION,LAST_UPDATER,COL_GROUP_VERSION";
					cmdVersion = cmdVersion + " FROM "+ vTable;
					// Only when some column has a constraint is the master table joined in: the
					// FROM list gets the master table, and the WHERE text is the constraints
					// followed by the key join.
					if (oneWhere)
						cmdVersion = cmdVersion + "," + mTable;
					if (oneWhere)
						cmdVersion= cmdVersion + where.substring(0, where.length())+keyWhere;  
					cmdVersion = cmdVersion + " OUTFIELDS ";
						
					// 1.BLOCK
					versionColCount = 0;
					// Output field numbers are j+1 for key columns and continue from the key count
					// for the four version columns. E.g. keys A,B at positions 0 and 1 give "_A" 1
					// "_B" 2 ROW_CREATOR 3 … COL_GROUP_VERSION 6; the numbers line up when key
					// columns come first in the list.
					for (j=0;j<clientColumns.size();j++)
					{    
						col = (Column)clientColumns.get(j);
					 	
						if (col.keyPos() > 0)
						{
							versionColCount++;
							cmdVersion = cmdVersion + " "+
										 '"' + "_" + col.masterColumnName() +'"' + " "+
										  (j+1);
						}
					}
	
					// 2. BLOCK
					cmdVersion = cmdVersion + " ROW_CREATOR " + Integer.toString(versionColCount+1) +  " " +
 							"ROW_VERSION" + " "+ Integer.toString(versionColCount+2)  + " "  +
							"LAST_UPDATER" + " "+ Integer.toString(versionColCount+3) + " " +
							"COL_GROUP_VERSION" + " "+ Integer.toString(versionColCount+4);
						
					// The export goes to a record file that the client session reads back in the
					// import below.
					cmdVersion = cmdVersion + " OUTSTREAM FILE 'my_file_version' RECORDS";
					
					writeProt(cmdVersion, false);
					masterLoader.cmd(cmdVersion);
						
					//IMPORT VERSION INFO
					cmdVersion = "use" + " " + "user" + " " + m_selectedParticipant.getUser() + " " +
									m_selectedParticipant.getPassWord() + " serverdb "+ 
									m_selectedParticipant.getDataBase();
					writeProt("use user " + m_selectedParticipant.getUser() + " *** serverdb " + m_selectedParticipant.getDataBase(), false);
					clientLoader.cmd(cmdVersion);
	
					// The client's table id comes from the client connection, because the id is
					// read from each database separately.
					dbTableID    = DesignSQLLayer.selectTableID(dbTarget, utClient.getSchema(), utClient.getName());
					// 1.BLOCK
					cmdVersion = "IMPORT TABLE SYNCHRONIZATIONSERVICE.\"_R_V_" + dbTableID + "\"";
					cmdVersion = cmdVersion + " DATA INSTREAM FILE 'my_file_version' RECORDS";
					
					// 2.BLOCK
					versionColCount = 0;
					for (j=0;j<clientColumns.size();j++)
					{    
						col = (Column)clientColumns.get(j);
					 	
						if (col.keyPos() > 0)
						{
							versionColCount++;
							// Import fields use the client column names with the same positional
							// numbering as the export, so file fields map by position.
							cmdVersion = cmdVersion + " "+'"' + "_" + col.columnName() +'"' + " "+
										(j+1);
						}
					}
	
					// 3. BLOCK
					cmdVersion = cmdVersion + " ROW_CREATOR " + Integer.toString(versionColCount+1) +  " "+
 							"ROW_VERSION" + " "+ Integer.toString(versionColCount+2)  + " "  +
							"LAST_UPDATER" + " "+ Integer.toString(versionColCount+3) + " " +
							"COL_GROUP_VERSION" + " "+ Integer.toString(versionColCount+4);
							
					writeProt(cmdVersion, false);
					clientLoader.cmd(cmdVersion);
				}			
				writeProt("Export/Import finished", false);
			}
			else
			{
				writeProt(Resources.getString("Loader.Usage"), true);
			}
		}
		catch (Exception ex)
		{
			writeProt(ex);
			return;
		}
		finally
		{
			// Disconnect errors are ignored. Releasing a Loader can fail with an RTEException,
			// which is reported.
			try
			{
				if (dbTarget != null)
				{
					try
					{
						dbTarget.disconnect();
					}
					catch (SQLException ex)
					{ 
						// ignored
					}			
				}
				
				if (masterLoader != null)
					masterLoader.release();
				if (clientLoader != null)
					clientLoader.release();
			} 
			catch (RTEException e)
			{
				writeProt(e);
			}
		}				
	}	
	
	
	/**
	 * Starts the worker. The worker phase does nothing unless an installed master is selected.
	 */
	public void initVersionTable()
	{
		_workerThread = new WorkerThread(this, UnitControl.WorkerThread.INIT_VERSION_TABLE);
		_workerThread.start();				
	}	
}
