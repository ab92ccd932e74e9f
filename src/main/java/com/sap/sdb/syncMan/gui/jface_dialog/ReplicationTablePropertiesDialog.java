/*
 * Shows a replication table's schema, name and column settings and, unless the dialog is
 * read-only, writes the user's edits back to the database on OK. The schema and name sit in two
 * text fields, and the columns fill a JFace TableViewer whose content provider and cell modifier
 * receive this dialog. getColumns loads the columns on first use and keeps them in _cols, and the
 * viewer's edits act on those Column objects. OK first checks that schema and name are not empty,
 * then stores the table changes and then the column settings, each committed separately. The
 * dialog closes only when both writes succeed. In read-only mode nothing is written, and OK just
 * closes after the checks.
 */
package com.sap.sdb.syncMan.gui.jface_dialog;

import com.sap.sdb.syncMan.design.Column;
import com.sap.sdb.syncMan.design.DesignSQLLayer;
import com.sap.sdb.syncMan.design.UnitTable;
import com.sap.sdb.syncMan.gui.jface_viewer.ColumnsCellModifier;
import com.sap.sdb.syncMan.gui.jface_viewer.ColumnsContentProvider;
import com.sap.sdb.syncMan.gui.jface_viewer.ColumnsLabelProvider;
import com.sap.sdb.syncMan.tool.ConDataBase;
import com.sap.sdb.syncMan.tool.Resources;
import com.sap.sdb.syncMan.util.ColumnDesc;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ReplicationTablePropertiesDialog extends Dialog 
{
	
	/**
	 * SWT table that backs _columnsViewer; its TableColumn indexes match columnNames and the cell
	 * editor array.
	 */
	private Table _columnsTable;
	private TableViewer _columnsViewer;
	  
	private Text _tableName;
	private Text _tableOwner;
	
	private ConDataBase _con;
	
	private UnitTable _table;
	
	/**
	 * Columns shown and edited in the viewer; null until getColumns loads them, and the same list
	 * that applyColumns writes back.
	 */
	private Vector _cols;
	
	/**
	 * Disables the schema and name fields, is passed to the cell modifier, and skips every
	 * database write on OK.
	 */
	private boolean _readOnly;
  
  /**
   * Localized headers that also serve as the viewer's column properties, so their order must match
   * the TableColumn indexes and the editors array.
   */
  private String columnNames[] = new String[]
	  	{ 
		Resources.getString("ReplicationTablePropertiesDialog.Master_Column_Name"),
  		Resources.getString("ReplicationTablePropertiesDialog.Column_Name"), 
  		Resources.getString("ReplicationTablePropertiesDialog.Constraint_Type"), 
  		Resources.getString("ReplicationTablePropertiesDialog.Constraint_Value1"),
  		Resources.getString("ReplicationTablePropertiesDialog.Constraint_Value2"), 
  		Resources.getString("ReplicationTablePropertiesDialog.SQL_Type_Name"), 
  		Resources.getString("ReplicationTablePropertiesDialog.Key_Pos")
		};
  
  /**
   * 
   * @param parentShell
   * @param con
   * @param table
   * @param readOnly
   */
	public ReplicationTablePropertiesDialog(Shell parentShell, ConDataBase con, UnitTable table, boolean readOnly)
	{
		super(parentShell);
       
		// Adds SWT.RESIZE to the default shell style so the user can resize the dialog.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		_con = con;
		_table = table;
		_readOnly = readOnly;
	}
	
	/**
	   * Configures shell
	   * @param shell
	   */
	  public void configureShell(Shell shell) 
	  {
	    super.configureShell(shell);
	    shell.setText(Resources.getString("ReplicationTablePropertiesDialog.Columns"));
	  }
  
/**
   * Creates dialog's area
   * @param parent
   * @return
   */
  protected Control createDialogArea(Composite parent) 
  {
    Composite controls = new Composite(parent, SWT.NONE);
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 1;
    controls.setLayout(gridLayout);
    GridData controlData = new GridData(GridData.HORIZONTAL_ALIGN_FILL
      | GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL
      | GridData.GRAB_VERTICAL);
    controls.setLayoutData(controlData);
    Group main = new Group(controls, SWT.NONE);
    GridLayout mainLayout = new GridLayout();
    mainLayout.numColumns = 2;
    main.setLayout(mainLayout);
    main.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    
    GridData gridData = null;
    Label lblTableOwner = new Label(main, SWT.NONE);
    lblTableOwner.setText(Resources.getString("General.TableSchema") + ":");
    gridData = new GridData(GridData.FILL_VERTICAL);
    gridData.widthHint = 100;
    lblTableOwner.setLayoutData(gridData);
    _tableOwner = new Text(main, SWT.BORDER);
    gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL	| GridData.GRAB_HORIZONTAL
      | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL);
    _tableOwner.setLayoutData(gridData);
    _tableOwner.setText(_table.getSchema());
    _tableOwner.setEnabled(!_readOnly);
    
    Label lblTableName = new Label(main, SWT.NONE);
    lblTableName.setText(Resources.getString("General.TableName") + ":");
    gridData = new GridData(GridData.FILL_VERTICAL);
    gridData.widthHint = 100;
    lblTableName.setLayoutData(gridData);
    _tableName = new Text(main, SWT.BORDER);
    _tableName.setText(_table.getName());
    _tableName.setEnabled(!_readOnly);
    gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL	| GridData.GRAB_HORIZONTAL
      | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL);
    _tableName.setLayoutData(gridData);
    
    createColumnsViewer(controls);
    
    refresh();
    return controls;
  }
  
  public void refresh() 
  {
    // Setting a new input makes the viewer ask its content provider for the rows again and rebuild
    // the table.
    _columnsViewer.setInput(new Column(-1L, "", 0, "", 0, 0, 0, 0, -1, "" , ""));
  }
	  
/**
   * Validates the table schema and name and, unless the dialog is read-only,
   * stores the table and column changes before closing.
   */
  protected void okPressed()
  {
    // When a check fails, the method returns without calling super.okPressed, so the dialog stays
    // open with focus on the empty field.
    if(_tableOwner.getText().length() < 1)
    {
      MessageDialog.openError(getShell(), Resources.getString("ReplicationTablePropertiesDialog.Error"), Resources.getString("General.Valid_Data"));
      _tableOwner.setFocus();
    }
    else if(_tableName.getText().length() < 1)
    {
      MessageDialog.openError(getShell(), Resources.getString("ReplicationTablePropertiesDialog.Error"), Resources.getString("General.Valid_Data"));
      _tableName.setFocus();
    }
    else
    {
    	if(!_readOnly)
    	{
    	  // Table changes are committed before any column is written, so a column failure leaves
    	  // the new schema and name stored while the dialog stays open.
    	  if(!applyTableChanges())
    	    return;
    	  if(!applyColumns())
    	    return;
    	}
      super.okPressed();
    }
	}
	
  /**
   * 
   * @param parent
   */
	private void createColumnsViewer(Composite parent)
	{
		// create the table that backs the viewer
	  createTableForColumns(parent);
		_columnsViewer = new TableViewer(_columnsTable);
		// Hash lookup speeds up mapping elements to table items, and it relies on the Column
		// objects' equals and hashCode.
		_columnsViewer.setUseHashlookup(true);
		_columnsViewer.setColumnProperties(columnNames);
		
		
		// One editor per column property; the nulls at 0, 5 and 6 leave the master column name,
		// the SQL type and the key position without an editor.
		CellEditor[] editors = new CellEditor[7];
		editors[0] = null;
		editors[1] = new TextCellEditor(_columnsTable);
		// Starts with the full ColumnDesc.constraints list; the table's selection listener
		// replaces these items with the constraints allowed for the selected column.
		editors[2] = new ComboBoxCellEditor(_columnsTable, ColumnDesc.constraints, SWT.DROP_DOWN);
		editors[3] = new TextCellEditor(_columnsTable);
		editors[4] = new TextCellEditor(_columnsTable);
		editors[5] = null;
		editors[6] = null;
		_columnsViewer.setCellEditors(editors);
		_columnsViewer.setCellModifier(new ColumnsCellModifier(this, _readOnly));
		
		// set the content provider for the viewer
		_columnsViewer.setContentProvider(new ColumnsContentProvider(this));
		
		// specify the label provider used to render a column row in the viewer
		_columnsViewer.setLabelProvider(new ColumnsLabelProvider());
		
	}
	
	/**
	 * 
	 * @param parent
	 */
  private void createTableForColumns(Composite parent)
  {
    //only allow single selection
    int style = SWT.SINGLE | SWT.BORDER 
    | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.HIDE_SELECTION;
    _columnsTable = new Table(parent, style);
    //setup table layout data
    GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
      | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL);
    gridData.horizontalSpan = 2;      
    // The table's height is set to show about five rows.
    gridData.heightHint = _columnsTable.getItemHeight()*5;
    _columnsTable.setLayoutData(gridData);
   
    //setup columns
    _columnsTable.setLinesVisible(true);
    _columnsTable.setHeaderVisible(true);
   
    TableColumn column;
    
    column = new TableColumn(_columnsTable, SWT.LEFT, 0);
    column.setText(columnNames[0]);
    // A zero width hides the master column name for a master table; for any other table the column
    // is 100 pixels wide.
    if(_table.getIsMasterTable())
      column.setWidth(0);
    else
      column.setWidth(100);
    
    column = new TableColumn(_columnsTable, SWT.LEFT, 1);
    column.setText(columnNames[1]);
    column.setWidth(100);

    column = new TableColumn(_columnsTable, SWT.LEFT, 2);
    column.setText(columnNames[2]);
    column.setWidth(150);

    column = new TableColumn(_columnsTable, SWT.LEFT, 3);
    column.setText(columnNames[3]);
    column.setWidth(150);

    column = new TableColumn(_columnsTable, SWT.LEFT, 4);
    column.setText(columnNames[4]);
    column.setWidth(150);

    column = new TableColumn(_columnsTable, SWT.LEFT, 5);
    column.setText(columnNames[5]);
    column.setWidth(100);
    
    column = new TableColumn(_columnsTable, SWT.LEFT, 6);
    column.setText(columnNames[6]);
    // The key position column always has zero width, so it is hidden while still being part of the
    // viewer's properties.
    column.setWidth(0);
    
    _columnsTable.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e) 
      {
        // Runs when a row is clicked, so the combo editor in column 2 offers only the constraints
        // valid for that row; with no selection nothing changes.
        if(_columnsTable.getSelectionIndex() > -1)
        {
          TableItem row = _columnsTable.getItem(_columnsTable.getSelectionIndex());
          Column col = (Column)row.getData();
          ComboBoxCellEditor cbe = (ComboBoxCellEditor)_columnsViewer.getCellEditors()[2];
          cbe.setItems(col.possibleColumnConstraints());
        }
      }
    });
  }

	public List getColumnNames() 
	{
		// Arrays.asList returns a fixed-size list backed by the columnNames array.
		return Arrays.asList(columnNames);
	}

  public Vector getColumns() 
  {
    // Columns are read from the database only on the first successful call; later calls return the
    // cached Vector, which holds the same Column objects as _table's list, so viewer edits change
    // those objects.
    if(_cols == null)
    {
      try
      {
        _table.loadColumns(_con);
        _cols = new Vector();
        for(int i = 0 ; i < _table.getColumns().size() ; i++)
        {
          Column col = (Column)_table.getColumns().get(i);
          _cols.add(col);
        }
      }
      catch(Exception ex)
      {
        // If loadColumns throws, _cols stays null, the error is shown, null is returned, and the
        // next call tries to load again.
        MessageDialog.openError(getShell(), Resources.getString("ReplicationTablePropertiesDialog.Error"), ex.toString());
      }
    }
    return _cols;
  }
  
  private boolean applyColumns()
  {
    try
    {
      // Validation runs inside the loop, so columns before a failing one have already gone through
      // alterColumn; the validation paths roll them back before returning.
      for(int i = 0 ; i < _cols.size() ; i++)
      {
        Column col = (Column)_cols.get(i);
        // Any positive constraint type needs a first value; for example, type 3 with an empty
        // value1 rolls back the earlier column writes and stops with an error.
        if(col.constraintType() > 0 && col.constraintValue1().length() < 1)
        {
          _con.getConnection().rollback();
          MessageDialog.openError(getShell(), Resources.getString("ReplicationTablePropertiesDialog.Error"), "Please enter a constraint value");
          return false;
        }
        // Constraint type 7 needs a second value as well.
        if(col.constraintType() == 7 && col.constraintValue2().length() < 1)
        {
          _con.getConnection().rollback();
          MessageDialog.openError(getShell(), Resources.getString("ReplicationTablePropertiesDialog.Error"), Resources.getString("ReplicationTablePropertiesDialog.Please_enter_a_constraint_value"));
          return false;
        }
        // Each column is written under the table's participant and table IDs, and a single commit
        // after the loop covers all columns.
        DesignSQLLayer.alterColumn(_con, _table.getParticipantID(), _table.getTableID(), col);
      }
      _con.getConnection().commit();
      return true;
    }
    catch(Exception ex)
    {
      try
      {
        _con.getConnection().rollback();
        // An SQL error rolls back the column writes done so far and reports the original
        // exception; false keeps the dialog open.
        MessageDialog.openError(getShell(), Resources.getString("ReplicationTablePropertiesDialog.Error"), ex.toString());
        return false;
      }
      catch(Exception ex2)
      {
        MessageDialog.openError(getShell(), Resources.getString("ReplicationTablePropertiesDialog.Error"), ex.toString());
        return false;
      }
    }
  }
  
  private boolean applyTableChanges()
  {
    // The old schema and name are kept so the in-memory table can be restored if the write fails.
    String oldSchema = _table.getSchema();
    String oldName = _table.getName();
    try
    {
      // The in-memory UnitTable is changed before the database write; after a rollback it gets
      // back the old schema and name.
      _table.setSchema(_tableOwner.getText());
      _table.setName(_tableName.getText());
      DesignSQLLayer.alterUnitTable(_con, _table);
      _con.getConnection().commit();
      return true;
    }
    catch(Exception ex)
    {
      _table.setSchema(oldSchema);
      _table.setName(oldName);
      try
      {
        _con.getConnection().rollback();
        // The error is shown whether or not the rollback succeeds, and returning false stops
        // okPressed before the columns are written.
        MessageDialog.openError(getShell(), Resources.getString("ReplicationTablePropertiesDialog.Error"), ex.toString());
        return false;
      }
      catch(Exception ex2)
      {
        MessageDialog.openError(getShell(), Resources.getString("ReplicationTablePropertiesDialog.Error"), ex.toString());
        return false;
      }
    }
  }
}
