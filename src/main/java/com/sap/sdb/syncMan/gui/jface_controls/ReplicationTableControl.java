package com.sap.sdb.syncMan.gui.jface_controls;

import com.sap.sdb.syncMan.design.Column;
import com.sap.sdb.syncMan.design.ColumnGroup;
import com.sap.sdb.syncMan.design.DesignSQLLayer;
import com.sap.sdb.syncMan.design.ReplicationTable;
import com.sap.sdb.syncMan.gui.SyncManGUI;
import com.sap.sdb.syncMan.gui.jface_dialog.ImportRepTableDialog;
import com.sap.sdb.syncMan.gui.jface_objects.Columns_Transfer;
import com.sap.sdb.syncMan.gui.jface_objects.Columns_Type;
import com.sap.sdb.syncMan.gui.jface_viewer.RepTableTreeContentProvider;
import com.sap.sdb.syncMan.gui.jface_viewer.RepTableTreeLabelProvider;
import com.sap.sdb.syncMan.tool.Resources;
import com.sap.sdb.syncMan.util.GenUID;

import java.sql.Types;
import java.util.Enumeration;
import java.util.Iterator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Editor for the column groups of the replication table selected in the tree. Every edit goes
 * through applyChanges, which either commits it or rolls back and reloads the table.
 */
public class ReplicationTableControl extends SyncManControl {
	
	
	// widgets of the control
	private List lstTableColumns;		// List of all columns of the table
	private List lstGroupColumns;		// List of the columns assigned to the selected column group
	private Combo comboColumnGroups;	// displays the column groups of the selected table
	private Button buttonVersioned;		// Checkbox to indicate that column value versions are stored for 
										// the columns of the selected column group
	private Button buttonNewColumnGroup;
	private Button buttonDeleteColumnGroup;
	private Button buttonRemoveFromColumnGroup;
	private Button buttonAddColumnToColumnGroup;
	
	private ReplicationTable _selectedRepTable;	// The local replication table object
	private Column _dragDropCol;				// Temp Object to remember a Column Object
												// for drag'n'drop.
	
	/* 
	The following boolean indicates if the selected replication table has at least 
	one column group containing a blob column as well. If it is true the attributes of
	the blob column can not be changed. 
	*/
	private boolean _atLeastOneBlobColumnGroup;
	
	// an internal constant to determine the with of widgets
	private int colWidth = 150;

	public ReplicationTableControl(SyncManGUI syncManGUI, SashForm parent) {
		
		super( syncManGUI, parent );
		createContents();

	}
	

	private void createTableColumnList( Group groupColLists )
	{
		// to determine the with and height of the widget
		Rectangle trim;
		int listHeight;	// = getItemHeight() * numLines;
		Transfer[] types;
		
		lstTableColumns = new List(groupColLists, SWT.MULTI | SWT.H_SCROLL |
				SWT.V_SCROLL | SWT.BORDER);
		
		// layout data for the list
		GridData gridDataTableColumns = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		
		// initialize dimension of table column list
		listHeight = lstTableColumns.getItemHeight() * 7;
		// The trim is taken from lstGroupColumns, so createGroupColumnList must run before this
		// method. createWidgets calls them in that order.
		trim = lstGroupColumns.computeTrim( 0, 0, colWidth, listHeight);
		gridDataTableColumns.heightHint = trim.height;
		gridDataTableColumns.widthHint = trim.width;

		lstTableColumns.setLayoutData(gridDataTableColumns);

		lstTableColumns.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				checkAddColumnButton();
			}
		});
		
		// drag and drop for the table column list
		types = new Transfer[] { Columns_Transfer.getInstance() };
		DragSource sourceTableColumns = new DragSource(lstTableColumns, DND.DROP_MOVE);	
		sourceTableColumns.setTransfer(types);
		sourceTableColumns.addDragListener(new DragSourceListener() {
	        public void dragStart(DragSourceEvent event) {
	            // Only start the drag if a column is selected
	            if (lstTableColumns.getSelectionIndex() < 0)
	                event.doit = false;
	        }
	        public void dragSetData(DragSourceEvent event) {
	            // pass the ID of the dragged column and remember the column itself
	            if (Columns_Transfer.getInstance().isSupportedType(event.dataType)) 
	            {
	            	// columns not assigned to a column group
	            	ColumnGroup cg = _selectedRepTable.singleColumnGroup();
	            	// Only columns of the single column group, which holds the columns not yet
	            	// assigned, can be dragged from this list.
	            	if( cg != null )
	            	{
	            		String colName = lstTableColumns.getItem( lstTableColumns.getSelectionIndex());
	            		Column col = cg.getColumnByName(colName);
	            	
	            		Columns_Type tempTransfer = new Columns_Type();
	            		tempTransfer.columnID = col.columnID();
	            		event.data = new Columns_Type[] { tempTransfer };
	            	
	            		// The transfer carries only the column ID. The Column object is kept here
	            		// for the drop handler, which checks the ID against it.
	            		_dragDropCol = col;
	            	}
	            }
	        }
	        public void dragFinished(DragSourceEvent event) {
	            if (event.detail == DND.DROP_MOVE);
	        }
		});
			   
		/* Allow data to be moved to the drop target */
		DropTarget tableColumnTarget = new DropTarget (lstTableColumns, DND.DROP_MOVE);
		final Columns_Transfer columnTransfer2 = Columns_Transfer.getInstance();
		types = new Transfer[] { columnTransfer2 };	
		
		tableColumnTarget.setTransfer(types);
		tableColumnTarget.addDropListener(new DropTargetListener() {
		    public void dragEnter(DropTargetEvent event) 
		    {
		        // DROP_DEFAULT becomes a move when the source allows one, otherwise nothing. Both
		        // sources and both targets support only DROP_MOVE.
		        if (event.detail == DND.DROP_DEFAULT) {
		            if ((event.operations & DND.DROP_MOVE) != 0) {
		                event.detail = DND.DROP_MOVE;
		            } else {
		                event.detail = DND.DROP_NONE;
		            } 
		        }
	
		    }
		    public void dragOver(DropTargetEvent event) 
		    {
		        event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL;
		        if (columnTransfer2.isSupportedType(event.currentDataType)) {
		        }
		    }
		    public void dragOperationChanged(DropTargetEvent event) 
		    {
		        if (event.detail == DND.DROP_DEFAULT) {
		            if ((event.operations & DND.DROP_MOVE) != 0) {
		                event.detail = DND.DROP_MOVE;
		            } else {
		                event.detail = DND.DROP_NONE;
		            }
		        }
		    }
		    public void dragLeave(DropTargetEvent event) 
		    {
	
		    }
		    public void dropAccept(DropTargetEvent event) 
		    {
	
		    }
		    public void drop(DropTargetEvent event) 
		    {
		        if (columnTransfer2.isSupportedType(event.currentDataType))
		        {
		        	Columns_Type[] temp = (Columns_Type[])event.data;

		        	// Acts only when the remembered column has the ID carried by the transfer.
		        	// This ties the drop to a drag that started in this control.
		        	if( _dragDropCol != null && temp[0] != null && _dragDropCol.columnID() == temp[0].columnID)
		        	{
		        		// removeOneColumnFromColGroup leaves LONGVARBINARY and LONGVARCHAR columns
		        		// in the group, so dropping them here has no effect.
		        		removeOneColumnFromColGroup(getSelectedColumnGroup(), _dragDropCol);
		        		checkRemoveColumnsButton();
		        		// The withdrawn column now belongs to the single column group, so the
		        		// table list is rebuilt from it.
		        		displayTableColumns();
		        		// Called after the lists are updated. If it fails, it reloads and
		        		// redisplays the table, which overwrites these list changes.
		        		applyChanges();	        		
		        		// Cleared after use so a later drop cannot act on a stale column.
		        		_dragDropCol = null;
		        	}
		        }
			}
	   });
	}

	
	private void createGroupColumnList( Group groupColLists )
	{
		// to determine the with and height of the widget
		Rectangle trim;
		int listHeight;	// = getItemHeight() * numLines;
		Transfer[] types;
		
		lstGroupColumns = new List(groupColLists, SWT.MULTI | SWT.H_SCROLL |
				SWT.V_SCROLL | SWT.BORDER);
		
		// layout data for the list
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		
		// initialize dimension of group column list
		listHeight = lstGroupColumns.getItemHeight() * 7;
		trim = lstGroupColumns.computeTrim( 0, 0, colWidth, listHeight);
		// No height hint is set, so this list stretches vertically with the group, unlike the
		// table list, which is fixed at seven rows.
		gridData.grabExcessVerticalSpace = true;
        gridData.verticalAlignment = GridData.FILL;
		gridData.widthHint = trim.width;

		lstGroupColumns.setLayoutData(gridData);

		lstGroupColumns.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int index = comboColumnGroups.getSelectionIndex();

				// checkRemoveColumnsButton uses the selected column group without a null check, so
				// it is only called while a group is selected.
				if (index > -1)
					checkRemoveColumnsButton();
			}
		});
				
		/****************************************************************************************/
		// drag and drop for the group column list
		types = new Transfer[] { Columns_Transfer.getInstance() };
		DragSource sourceGroupColumns = new DragSource(lstGroupColumns, DND.DROP_MOVE);	
		sourceGroupColumns.setTransfer(types);
		sourceGroupColumns.addDragListener(new DragSourceListener() {
	        public void dragStart(DragSourceEvent event) {
	            // Only start the drag if a column is selected
	        	
	            int index = lstGroupColumns.getSelectionIndex();
	
	            if (index < 0)
	                event.doit = false;
	        }
	        public void dragSetData(DragSourceEvent event) {
	            // pass the ID of the dragged column and remember the column itself
	            if (Columns_Transfer.getInstance().isSupportedType(event.dataType)) 
	            {
	            	// Get Selected column group
	            	ColumnGroup cg = getSelectedColumnGroup();
	            	if( cg != null )
	            	{
	            		String colName = lstGroupColumns.getItem( lstGroupColumns.getSelectionIndex());
	            		Column col = cg.getColumnByName(colName);
	            	
	            		Columns_Type tempTransfer = new Columns_Type();
	            		tempTransfer.columnID = col.columnID();
	            		event.data = new Columns_Type[] { tempTransfer };
	            	
	            		_dragDropCol = col;
	            	}
	            }
	        }
	        public void dragFinished(DragSourceEvent event) {
	            if (event.detail == DND.DROP_MOVE);
	        }
		});
		
		// Allow data to be moved to the drop target 
		DropTarget target = new DropTarget(lstGroupColumns, DND.DROP_MOVE);
		final Columns_Transfer columnTransfer = Columns_Transfer.getInstance();
		types = new Transfer[] { columnTransfer };
		target.setTransfer(types);
		
		target.addDropListener (new DropTargetListener() {
		    public void dragEnter(DropTargetEvent event) 
		    {
		        if (event.detail == DND.DROP_DEFAULT) {
		            if ((event.operations & DND.DROP_MOVE) != 0) {
		                event.detail = DND.DROP_MOVE;
		            } else {
		                event.detail = DND.DROP_NONE;
		            } 
		        }
	
		    }
		    public void dragOver(DropTargetEvent event) 
		    {
		        event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL;
		        if (columnTransfer.isSupportedType(event.currentDataType)) {
		        }
		    }
		    public void dragOperationChanged(DropTargetEvent event) 
		    {
		        if (event.detail == DND.DROP_DEFAULT) {
		            if ((event.operations & DND.DROP_MOVE) != 0) {
		                event.detail = DND.DROP_MOVE;
		            } else {
		                event.detail = DND.DROP_NONE;
		            }
		        }
		    }
		    public void dragLeave(DropTargetEvent event) 
		    {

		    }
		    public void dropAccept(DropTargetEvent event) 
		    {

		    }
		    public void drop(DropTargetEvent event) 
		    {
		        if (columnTransfer.isSupportedType(event.currentDataType))
		        {
		        	Columns_Type[] temp = (Columns_Type[])event.data;

		        	// Same ID check as the drop on the table list. A drop with no column group
		        	// selected is ignored.
		        	if( _dragDropCol != null && temp[0] != null && _dragDropCol.columnID() == temp[0].columnID)
		        	{
		        		ColumnGroup cg = getSelectedColumnGroup();
		        		
		        		if( cg != null )
		        		{
		        			addOneColumnToColumnGroup( cg, _dragDropCol);
		        			displayColumnGroup( cg);
		        			applyChanges();
		        		}
		        		
		        		// Cleared even when no group was selected, so the remembered column never
		        		// outlives one drop.
		        		_dragDropCol = null;
		        	}
		        }
			}
	    });
		/****************************************************************************************/

	}
	
	
	private void createWidgets( Composite parent )
	{ 
		// def a scroll area comp, which directly inherits from control 
		ScrolledComposite scrollColumnGroups = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);

		Composite columnGroups = new Composite(scrollColumnGroups, SWT.NONE);
        // Together with the expand flags and the minimum size below, this lets the content fill
        // the tab and scroll only when the tab is too small.
        scrollColumnGroups.setContent(columnGroups);
        
        // is necessary that scrolled composite can resize within the tab area
        scrollColumnGroups.setExpandHorizontal(true); 
        scrollColumnGroups.setExpandVertical(true); 
		
		// to determine the with and height of the widget
		Rectangle trim;
 		
		GridLayout gridLayoutMain = new GridLayout();
		gridLayoutMain.numColumns = 1;
		columnGroups.setLayout( gridLayoutMain );
		
		/****************************************************************************************/
		// Apply Group is parent for the layout and the comboColumnGroups
		GridLayout gridLayoutApply = new GridLayout();
		gridLayoutApply.numColumns = 1;
		gridLayoutApply.makeColumnsEqualWidth = true;
		
		GridData gridApplyData = new GridData(GridData.FILL_BOTH);

		// Since we set layout for the parent we
		// also have to the correct LayoutData set.
		gridApplyData.horizontalSpan = 2;	
		
		Group groupApply = new Group( columnGroups, SWT.NONE);
		groupApply.setLayoutData( gridApplyData );
		groupApply.setLayout( gridLayoutApply);
		/****************************************************************************************/

		/****************************************************************************************/
		// Top area: SelectedColumnsGroup Layout
		
		Group groupSelectedColGroup = new Group( groupApply, SWT.NONE);
				
		GridLayout gridLayoutSelectedColGroup = new GridLayout();
		gridLayoutSelectedColGroup.numColumns = 2;
		gridLayoutSelectedColGroup.makeColumnsEqualWidth = true;
		 
		// combo showing all column groups
		comboColumnGroups = new Combo(groupSelectedColGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboColumnGroups.setText("");
		comboColumnGroups.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				displayColumnGroup(getSelectedColumnGroup());
			}
		});
			
		GridData gridDataCombo = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		// Only the width of the trim is used, so a height of 0 is enough.
		trim = comboColumnGroups.computeTrim(0, 0, colWidth, 0);
		gridDataCombo.widthHint = trim.width;
		comboColumnGroups.setLayoutData(gridDataCombo);
		
		// checkbox to set the versioned flag for the actual selected 
		// column group. 
		buttonVersioned = new Button(groupSelectedColGroup, SWT.CHECK);
		buttonVersioned.setText(Resources.getString("ReplicationTable.Versioned"));
		buttonVersioned.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ColumnGroup cg = getSelectedColumnGroup();

				if (cg != null) {
					// The group flag is set before the table call. If setVersionedColumnGroup
					// throws, the error is logged and applyChanges is not reached.
					cg.setVersioned(buttonVersioned.getSelection());
					try {
						_selectedRepTable.setVersionedColumnGroup( cg, buttonVersioned.getSelection() );
						applyChanges();
					} catch (Exception ex) {
						writeProt(ex);
					}
				}
			}
		});
		
		// pushbutton to create a new column group
		buttonNewColumnGroup = new Button(groupSelectedColGroup, SWT.PUSH);
		buttonNewColumnGroup.setText(Resources.getString("ReplicationTable.New_Column_Group"));
		buttonNewColumnGroup.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				displayNewColumnGroupDialog();
			}
		});	

		// pushbutton to delete a column group
		buttonDeleteColumnGroup = new Button(groupSelectedColGroup, SWT.PUSH);
		buttonDeleteColumnGroup.setText(Resources.getString("ReplicationTable.Delete_Column_Group"));
		buttonDeleteColumnGroup.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteColumnGroup();
			}
		});
				
        // according to layout group
		GridData gridSelected = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		gridSelected.horizontalSpan = 2;
		groupSelectedColGroup.setLayoutData(gridSelected);
		groupSelectedColGroup.setLayout( gridLayoutSelectedColGroup );
		/****************************************************************************************/
		
		/****************************************************************************************/
		// Bottom area: Column Selection Layout
		GridLayout gridLayoutColLists;
			
		Group groupColLists = new Group( groupApply, SWT.NONE);

		GridData gridColListsData = new GridData(GridData.FILL_BOTH);
		gridLayoutColLists = new GridLayout();
		// Three columns: group column list, button group, table column list. The labels above are
		// added in the same order.
		gridLayoutColLists.numColumns = 3;
									
		groupColLists.setLayout( gridLayoutColLists );
		groupColLists.setLayoutData( gridColListsData );
		
		{
		// labels
		Label lblGroupColumns = new Label(groupColLists, SWT.NONE);
		lblGroupColumns.setText(Resources.getString("ReplicationTable.Columns_of_ColGroup"));
    	
    	// An empty placeholder label over the button column keeps the third label above the table
    	// list.
    	Label dummy = new Label(groupColLists, SWT.NONE);
    	dummy.setText("");

    	Label lblTableColumns= new Label(groupColLists, SWT.NONE);
		lblTableColumns.setText(Resources.getString("ReplicationTable.Columns_of_Table"));

		}
		
		// list for the group columns 
		createGroupColumnList( groupColLists );
		
		// Created between the two lists so the grid places it in the middle column.
		Group groupColButtons = new Group(groupColLists, SWT.NULL);

		// list for the columns not assigned to a group
		createTableColumnList( groupColLists );
		
		// buttons to move columns between the two lists
		buttonAddColumnToColumnGroup = new Button(groupColButtons, SWT.NONE);
		buttonAddColumnToColumnGroup.setImage(Resources.getImage("coll"));
		buttonAddColumnToColumnGroup.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (lstTableColumns.getSelectionIndex() > -1)
					addColumnsToColumnGroup();
			}
		});
		
		buttonRemoveFromColumnGroup = new Button(groupColButtons, SWT.NONE);
		buttonRemoveFromColumnGroup.setImage(Resources.getImage("colr"));
		buttonRemoveFromColumnGroup.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				removeColumnsFromColGroup();
			}
		});
		/****************************************************************************************/
		
		// one column layout for the buttons of groupColButtons
		GridLayout gridLayoutColButtons = new GridLayout();
		gridLayoutColButtons.numColumns = 1;
		gridLayoutColButtons.makeColumnsEqualWidth = true;

		groupColButtons.setSize(40, 100);
		groupColButtons.setLayout( gridLayoutColButtons );
		
		// SWT.DEFAULT (-1) gives the natural size of the content. Below that size the scrolled
		// composite shows scrollbars instead of shrinking.
		Point pt = columnGroups.computeSize(-1, -1);
		scrollColumnGroups.setMinWidth(pt.x);
		scrollColumnGroups.setMinHeight(pt.y);
        
		// Everything starts disabled until a table is selected. checkWidgets enables the widgets
		// later.
		comboColumnGroups.setEnabled(false);
		buttonNewColumnGroup.setEnabled(false);
		buttonDeleteColumnGroup.setEnabled(false);
		buttonAddColumnToColumnGroup.setEnabled(false);
		buttonRemoveFromColumnGroup.setEnabled(false);
		buttonVersioned.setEnabled(false);
		lstGroupColumns.setEnabled(false);
		lstTableColumns.setEnabled(false);		
	}
	
	
	protected void createContents() {

		_tree = new TreeViewer(this);
		
		_tree.setContentProvider(new RepTableTreeContentProvider( this ));
		_tree.setLabelProvider(new RepTableTreeLabelProvider());
		
		// add a selection listener on the tree viewer
		_tree.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				
    		  	 IStructuredSelection selection = (IStructuredSelection) event.getSelection();

    		  	 try
    		  	 {
    		  		Object obj = selection.getFirstElement();
    		  		
    		  		if( obj instanceof ReplicationTable )
    		  		{
    		  			ReplicationTable temp = (ReplicationTable)obj;
    		  			
    		  			// A new ReplicationTable is built from the tree element's identity fields,
    		  			// so edits never touch the object held by the tree. Its column groups are
    		  			// loaded in displayRepTable.
    		  			_selectedRepTable = new ReplicationTable( temp.getTableID(), temp.getHost(), temp.getDataBase(), temp.getSchema(), temp.getName());
    		  		}
    		  		else
    		  			_selectedRepTable = null;
    		  		
    		  		displayRepTable();
    		  	 }
    		  	 catch( Exception ex )
    		  	 {
    		  		writeProt(ex);
    		  	 }
			}
		});
		
		// listener for mouse right-click to show the context menu
		_tree.getTree().addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event event) 
            {
                Point point = new Point (event.x, event.y);
                TreeItem item = _tree.getTree().getItem (point);

                // Button 3 is the right mouse button. The menu is placed at the bottom-left corner
                // of the clicked item, in display coordinates.
                if( item != null && event.button == 3 )
                {
                	Rectangle rect = item.getBounds();
                	point = new Point( rect.x, rect.y + rect.height );
                	
		    		Point pt = _tree.getTree().toDisplay( point );

		    		m_SyncManGUI.showRepTableContextMenu( pt );
                }
            }
        });
		
		createWidgets( this );
	}

	
	public void drawTree()
	{
		// A new input object makes the viewer fetch the whole tree again from the content
		// provider.
		_tree.setInput( new Object());
	}

	
	public void clearTree()
	{
		// A null input empties the tree. The widgets are then disabled because no table is
		// selected.
		_tree.setInput( null );
		
		// to disable/enable the widgets 
		checkWidgets();
	}
	
	
	public void drawDepenendTables()
	{
	}
	
	
	/**
	 * Fills the group column list from cg and sets the versioned, delete, add and remove buttons
	 * to match. A null cg clears and disables them.
	 */
	private void displayColumnGroup(ColumnGroup cg) 
	{
		// Cleared first, so the null case also leaves an empty list.
		lstGroupColumns.removeAll();
		
		if (cg == null)
		{
			checkAddColumnButton();
			checkRemoveColumnsButton();
			buttonDeleteColumnGroup.setEnabled( false );

			// to prevent that previous marked button does not have any effect
			buttonVersioned.setSelection(false);
			buttonVersioned.setEnabled(false);
			
			return;
		}

		Enumeration cols = cg.columns();
		while (cols.hasMoreElements()) 
		{
			Column col = (Column) cols.nextElement();
			lstGroupColumns.add(col.columnName());
		}

		// set versioned button on the basis of actually selected column group
		buttonVersioned.setSelection(cg.versioned());

		// enable the versioned button only if
		// - no versioned column group exists yet, or the selected one is the versioned column group
		// - no column group of the table contains a blob column
		buttonVersioned.setEnabled((getSelectedColumnGroup() != null && _selectedRepTable.versionedColumnGroup() == null
				|| getSelectedColumnGroup() == _selectedRepTable.versionedColumnGroup()) && !_atLeastOneBlobColumnGroup);
		
		// Column groups which contain blob columns can not be deleted
		buttonDeleteColumnGroup.setEnabled( !cg.containsBlobColumn());
		
		// as the method displayColumnGroup will be called when a new column group has
		// a click on a new column group will impact the enabling of add and remove column
		// buttons too
		checkAddColumnButton();
		checkRemoveColumnsButton();
	}
	
	
	/**
	 * Displays columns of the selected table in the form when the user selects a new
	 * replication table in the tree viewer.
	 */
	private void displayRepTable() {
		// Runs first, so the widgets are cleared and disabled when there is no connection or no
		// table.
		checkWidgets();
		
		if( _selectedRepTable == null )
		{
			return;
		}

		// Reset before the column groups are scanned again for the new table.
		_atLeastOneBlobColumnGroup = false;
		
		try
		{
			// Column groups are read from the database each time a table is displayed.
			_selectedRepTable.loadColumnGroups( getConMetaData());
		
			comboColumnGroups.removeAll();

			ColumnGroup cg = null;
			// Combo items are added in the order of getColumnGroups(). getSelectedColumnGroup
			// relies on combo index i and column group i being the same group.
			for (int i = 0; i < _selectedRepTable.getColumnGroups().size(); i++) 
			{ 
				cg = (ColumnGroup) _selectedRepTable.getColumnGroups().get(i);
				
				if( cg.containsBlobColumn() && !_atLeastOneBlobColumnGroup )
				{
					_atLeastOneBlobColumnGroup = true;
				}

				comboColumnGroups.add(cg.columnGroupName());
			}
	
			if (comboColumnGroups.getItemCount() > 0) 
			{
				comboColumnGroups.select(0);	// display first column group
				displayColumnGroup(_selectedRepTable.getColumnGroup( 0 ));
			} else		
				displayColumnGroup( null );
		}
		catch( Exception ex )
		{
			writeProt( ex );
			// On failure the column lists stay as checkWidgets left them, and displayTableColumns
			// is skipped.
			return;
		}
			
		// Display columns of the table
		displayTableColumns();
	}

	
	/**
	 * Disables and clears the versioned checkbox when no column group is selected.
	 */
	private void checkVersionButton() {
		// Only acts when no group is selected. With a selection the checkbox state is left as
		// displayColumnGroup set it.
		if (comboColumnGroups.getSelectionIndex() < 0) {
			buttonVersioned.setEnabled(false);
			buttonVersioned.setSelection(false);
		}
	}

	
	/**
	 * After the user clicks within the table list the widget has to be checked 
	 */
	private void checkAddColumnButton() 
	{
		// Adding needs both a selected table column and a selected target column group.
		if (lstTableColumns.getSelectionIndex() >= 0 
			&& comboColumnGroups.getSelectionIndex() >= 0) 
			buttonAddColumnToColumnGroup.setEnabled(true);
		else 
			buttonAddColumnToColumnGroup.setEnabled(false);
	}
	
	
	/**
	 * Precondition: when the group list has a selection, a column group must be selected in the
	 * combo, because cg is dereferenced below.
	 */
	private void checkRemoveColumnsButton() {
		// if at least one column is chosen which is not allowed
		// to be removed (e.g. blob columns) the whole button will be disabled
		if (lstGroupColumns.getSelectionIndex() < 0)
			buttonRemoveFromColumnGroup.setEnabled(false);
		else
		{
			String[] cols = lstGroupColumns.getSelection();
			
			if( cols != null )
			{
				buttonRemoveFromColumnGroup.setEnabled(true);
				ColumnGroup cg = getSelectedColumnGroup();

				for (int i = 0; i < cols.length; i++) 
				{
					Column col = cg.getColumnByName(cols[i]);

					// A single long binary or long character column in the selection disables
					// removal for the whole selection.
					if( col.sqlType() == Types.LONGVARBINARY || col.sqlType() == Types.LONGVARCHAR)						
					{	
						buttonRemoveFromColumnGroup.setEnabled(false);
						return;
					}
				}
			}
		}	
	}

	
	private void displayNewColumnGroupDialog() {

		InputDialog dlg = new InputDialog( getShell(), Resources.getString("ReplicationTable.New_Column_Group"), Resources.getString("ReplicationTable.New_Column_Group_Name"), "", null);
		dlg.setBlockOnOpen( true );
		int returnCode = dlg.open();

		if (returnCode == Dialog.OK) {
			String name = dlg.getValue();

			// An empty name is rejected with an error. Cancel does nothing.
			if (name != null && name.length() > 0) {

				// Each new column group gets a fresh ID from GenUID.
				long columnGroupID = GenUID.getNext();
				ColumnGroup cg = null;
					
				cg = new ColumnGroup( name, columnGroupID );
				cg.setForReplication(true);
				try {
					// The returned index is where the group was inserted. A negative value means
					// it was not added, and the combo is left unchanged.
					int index = _selectedRepTable.addColumnGroup( cg );
					
					if( index >= 0 )
					{
						// Inserting at the same index keeps combo positions aligned with the
						// table's column group list.
						comboColumnGroups.add(cg.columnGroupName(), index);
						comboColumnGroups.select(index); //new created column group is selected
						displayColumnGroup(cg);
						applyChanges();
					}
					
					checkAddColumnButton();
					checkRemoveColumnsButton();
					
				} catch (Exception ex) {
					MessageDialog.openError(getShell(), Resources.getString("ReplicationTable.Error"), ex.toString());
				}
				
			} else
				MessageDialog.openError(getShell(), "Error", Resources.getString("ReplicationTable.Invalid_Name_for_Column_Group"));
		}
		
	}

	
	private void deleteColumnGroup() {

		ColumnGroup cg = getSelectedColumnGroup();
			
		// Column groups with blob columns are never deleted. This matches the disabled state of
		// the delete button.
		if (cg != null && !cg.containsBlobColumn()) {
		
			try {
				_selectedRepTable.removeColumnGroup(cg);
			} catch (Exception ex) {
				MessageDialog.openError(getShell(), "Error", ex.toString());
				return;
			}
			
			// if the table column group has been successfully deleted
			// remove it from the combo box
			displayTableColumns(); // As we now put all elements from former columngroup into basecolumngroup
			// Removal is by name, so the first combo item with that name is removed.
			comboColumnGroups.remove(cg.columnGroupName());
			
			// after the selected column group is deleted the first is selected
			if (comboColumnGroups.getItemCount() > 0) { 
				// After a deletion the first remaining group is selected and shown.
				comboColumnGroups.select(0);
				displayColumnGroup(_selectedRepTable.getColumnGroup( 0 ));
			} else {
				comboColumnGroups.setText("");
				lstGroupColumns.removeAll();
			}
			
			// Check Enabling/Disabling
			checkVersionButton();
			checkAddColumnButton();
			checkRemoveColumnsButton();
			
			applyChanges();
		}
	}

	
	/**
	 * Displays all columns of the replication table which are not assigned to a
	 * column group. When a new replication table is selected these columns have
	 * to be displayed.
	 */
	private void displayTableColumns() 
	{
		lstTableColumns.removeAll();

		if (_selectedRepTable == null)
			return;

		// the single column group holds the columns not assigned to a column group
		ColumnGroup singleCols = _selectedRepTable.singleColumnGroup();
		Enumeration cols = singleCols.columns();

		while (cols.hasMoreElements()) {
			Column col = (Column) cols.nextElement();
			lstTableColumns.add(col.columnName());
		}
	}

	
	/**
	 * Maps the combo index straight to the table's column group list. Returns null when nothing is
	 * selected.
	 */
	private ColumnGroup getSelectedColumnGroup() {
		int index = comboColumnGroups.getSelectionIndex();

		if (index < 0)
			return null;

		return _selectedRepTable.getColumnGroup(index);
	}
	
	
	public ReplicationTable getSelectedRepTable()
	{
		return _selectedRepTable;
	}
	
	/**
	 * To remove one or more columns from a column group the DB table and the 
	 * data structure of the replication table have to be modified.  
	 */
	private void removeColumnsFromColGroup() {

		ColumnGroup cg = getSelectedColumnGroup();
			
		if (cg != null) {
			String[] cols = lstGroupColumns.getSelection();

			// Returning here skips applyChanges. Columns withdrawn earlier in this loop stay
			// changed in memory but are not persisted.
			for (int i = 0; i < cols.length; i++) {
				Column col = cg.getColumnByName(cols[i]);
				
				// stop on the first column that could not be removed
				if( !removeOneColumnFromColGroup(cg, col))
					return;
			}
			
			// Enable/Disable removecolumn button depending on new column group
			checkRemoveColumnsButton();
			
			// Show the removed columns in the table column list again
			displayTableColumns();
			applyChanges();
		}
	}

	
	/**
	 * Returns false only when the withdrawal throws. Blob columns are skipped and still count as
	 * success.
	 */
	private boolean removeOneColumnFromColGroup(ColumnGroup cg, Column col) 
	{
		if (col.sqlType() != Types.LONGVARBINARY
			&& col.sqlType() != Types.LONGVARCHAR) // blob columns stay in their column group
		{
			try {
				// withdraw the column from the column group in the data structure
				// and remove it from the list of the group columns
				_selectedRepTable.withdrawColumnFromColumnGroup(cg, col);
				lstGroupColumns.remove(col.columnName());

			} catch (Exception ex) {

				MessageDialog.openError(getShell(), "Error", ex.toString());
				return false;
			}
		}
		return true;
	}

	
	private void addColumnsToColumnGroup() 
	{
		// the single column group holds the columns not assigned to a column group
		ColumnGroup cg = _selectedRepTable.singleColumnGroup();
		ColumnGroup target = getSelectedColumnGroup();
	
		if (cg != null) 
		{
			String[] cols = lstTableColumns.getSelection();
			
			for (int i = 0; i < cols.length; i++) 
			{			
				Column col = cg.getColumnByName(cols[i]);
				
				addOneColumnToColumnGroup( target, col);
			}
			
			displayColumnGroup(target);
			applyChanges();
		}
	}

	
	/**
	 * On error the message is shown and the column stays in the table list.
	 */
	private void addOneColumnToColumnGroup( ColumnGroup cg, Column col )
	{			
		try 
		{
			_selectedRepTable.assignColumnToColumnGroup(cg, col);
			lstTableColumns.remove(col.columnName());
			
		} 
		catch (Exception ex) 
		{
			MessageDialog.openError(getShell(), "Error", ex.toString());
			return;
		}
	}

	
	private void checkWidgets() {
		// A lost connection is treated like having no table selected.
		boolean empty = !getConMetaData().isConnected() || _selectedRepTable == null;

		if (empty) {
			comboColumnGroups.removeAll();
			lstTableColumns.removeAll();
			lstGroupColumns.removeAll();

			buttonVersioned.setSelection(false);
		}

		// Enables everything when a table is present. displayRepTable then narrows the buttons
		// through displayColumnGroup and the check methods.
		comboColumnGroups.setEnabled(!empty);
		buttonNewColumnGroup.setEnabled(!empty);
		buttonDeleteColumnGroup.setEnabled(!empty);
		buttonAddColumnToColumnGroup.setEnabled(!empty);
		buttonRemoveFromColumnGroup.setEnabled(!empty);
		buttonVersioned.setEnabled(!empty);
		lstGroupColumns.setEnabled(!empty);
		lstTableColumns.setEnabled(!empty);
	}
	
	public void displayImportRepTableDialog()
	{
  		// The same connection metadata is passed for both arguments.
  		ImportRepTableDialog dlg = new ImportRepTableDialog( getShell(), getConMetaData(), getConMetaData());
		
  		dlg.setBlockOnOpen( true );
		int returnCode = dlg.open();
		
		// The tree is rebuilt only when the dialog was confirmed.
		if( returnCode == Dialog.OK )
			drawTree();
	}

	/**
	 * Persists the replication table and its column groups. If the table is still
	 * used or the change fails, the changes are rolled back and the table is reloaded.
	 */
	private void applyChanges() 
	{
		if( _selectedRepTable == null )
			return;
		
		try
		{
			// Any use of the table (count of 1 or more) blocks every change. The exception below
			// sends control into the rollback path.
			long count = DesignSQLLayer.selectTableUsageCount( getConMetaData(), _selectedRepTable.getTableID());
			
			if( count >= 1)
			{
				throw new Exception( Resources.getString("ReplicationTable.Changes_not_possible.Base_Table")+_selectedRepTable.getName()+Resources.getString("ReplicationTable.is_used_by")+ String.valueOf(count)+Resources.getString("ReplicationTable.Replication_Participants"));
			}
			
			// store table and corresponding column groups within the internal database
			DesignSQLLayer.alterRepTable( getConMetaData(), _selectedRepTable );
	
			// commit the changes
			SyncManGUI.commitConnection( getConMetaData());
		}
		catch( Exception ex )
		{
			writeProt( ex );
			// The database is rolled back first. The in-memory table is then replaced by a fresh
			// object, and displayRepTable reloads its column groups, which drops all unsaved
			// edits.
			SyncManGUI.rollBackConnection( getConMetaData());
			
			// rollback in memory changes: reload local object
			_selectedRepTable = new ReplicationTable( _selectedRepTable.getTableID(), _selectedRepTable.getHost(), _selectedRepTable.getDataBase(), _selectedRepTable.getSchema(), _selectedRepTable.getName());
			// display the reloaded object
			displayRepTable();
		}
	}

	/**
	 * Deletes every selected table that is not in use and writes a message for each one that is.
	 * One commit covers the whole batch.
	 */
	public void deleteRepTable() {
		
		if( _tree.getSelection().isEmpty())
			return;

		IStructuredSelection selection = (IStructuredSelection) _tree.getSelection();

		// Redraw stays off during the batch. It is turned back on after both the success path and
		// the catch path.
		_tree.getTree().setRedraw( false );
		
		try {
			ReplicationTable repTable = null;
			long count;
			
			Iterator iterator = selection.iterator();
			System.out.println( selection.size() );
			
			while (iterator.hasNext()) {
				// Assumes every selected tree element is a ReplicationTable.
				repTable = (ReplicationTable) iterator.next();
				
				count = DesignSQLLayer.selectTableUsageCount( getConMetaData(), repTable.getTableID());  
				
				// Tables with a usage count of 1 or more are skipped with a message rather than
				// aborting the batch.
				if( count < 1 )
					DesignSQLLayer.deleteRepTable( getConMetaData(), repTable.getTableID());
				else
					writeProt( Resources.getString("ReplicationTable.Removal_of_Prepared_Table_not_Possible")+repTable.getName()+Resources.getString("ReplicationTable.is_used_by")+String.valueOf(count)+Resources.getString("ReplicationTable.Replication_Unit"), true );
			}
			
			SyncManGUI.commitConnection( getConMetaData());
			
			// The whole tree is refreshed, so the parents of all processed tables are updated. The
			// tree is redrawn in full when nothing was processed.
			if( repTable != null )
				_tree.refresh();
			else
				drawTree();
		} catch (Exception ex) {
			// An exception rolls back every deletion of this batch, including ones that already
			// succeeded.
			SyncManGUI.rollBackConnection( getConMetaData());
			
			writeProt( ex );
		}
		
		_tree.getTree().setRedraw( true );

	}
}
