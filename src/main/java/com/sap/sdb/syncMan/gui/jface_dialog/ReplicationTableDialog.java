/*
 * Lets the user pick tables from one schema of a participant's database and registers the chosen
 * ones for replication in the participant's design. Opening the dialog fills the schema combo from
 * DesignSQLLayer and lists the tables of the first schema. Choosing a schema or pressing Refresh
 * reloads the list using the current name filter. The list rows and _repTables are filled in the
 * same order, so a selected list index picks the matching ReplicationTable. OK or a double-click
 * applies every selected table, each in its own transaction, and then closes the dialog.
 */
package com.sap.sdb.syncMan.gui.jface_dialog;

import com.sap.sdb.syncMan.design.DataBaseNode;
import com.sap.sdb.syncMan.design.DesignSQLLayer;
import com.sap.sdb.syncMan.design.Participant;
import com.sap.sdb.syncMan.design.ReplicationTable;
import com.sap.sdb.syncMan.design.SchemaNode;
import com.sap.sdb.syncMan.design.ServerNode;
import com.sap.sdb.syncMan.tool.ConDataBase;

import java.sql.SQLException;
import java.util.Vector;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ReplicationTableDialog extends Dialog 
{
  
  /**
   * Width hint in pixels for the list, the filter field and the combo; computeTrim adds each
   * widget's border and scroll bars to it.
   */
  int colWidth = 200;
  
  private Text _tableFilter;
  private Combo _schemas;
  private List _tables;
  
  private ConDataBase _con;
  /**
   * Result of the last table query; entry i matches row i of _tables, and applySelectedTables
   * relies on that order.
   */
  private Vector _repTables;
  private Participant _particpant;
  private DataBaseNode _dbNode;
  private ServerNode _hostNode;
  
  public ReplicationTableDialog(Shell parentShell, ConDataBase con, Participant particpant)
  {
    super(parentShell);
    _con = con;
    _particpant = particpant;
    // The host and database nodes are built once from the participant and are the parent of every
    // SchemaNode this dialog creates.
    _hostNode = new ServerNode(_particpant.getHost());
    _dbNode = new DataBaseNode(_hostNode, _particpant.getDataBase());
  }
  
  public void configureShell(Shell shell) 
  {
      super.configureShell(shell);
      shell.setText("Import Tables");
  }
  
  protected Control createButtonBar(Composite parent) 
  {
    // Adds Refresh after the standard OK and Cancel buttons of the JFace button bar.
    Composite comp = (Composite)super.createButtonBar(parent);
    createButton(comp, "Refresh");
    return comp;
  }
  
  private Button createButton(Composite parent, String label) 
  {
    ((GridLayout)parent.getLayout()).numColumns++;
    Button button = new Button(parent, SWT.PUSH);
    button.setText(label);
    button.addSelectionListener(new SelectionAdapter() 
    {
      public void widgetSelected(SelectionEvent event) 
      {
        // An empty combo has no selection to read, so nothing happens; otherwise the tables of the
        // selected schema are reloaded with the current filter text.
        if(_schemas.getItemCount() > 0)
        {
          SchemaNode schemaNode = new SchemaNode(_dbNode, _schemas.getItem(_schemas.getSelectionIndex()));
          addTablesOfSchema(schemaNode, _tableFilter.getText());
        }
      }
    });
    button.setFont(parent.getFont());
    setButtonLayoutData(button);
    return button;
  }

  protected Control createDialogArea(Composite parent) 
  {
    Composite page = new Composite(parent, SWT.NONE);
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 1;
    gridLayout.verticalSpacing = 10;
    gridLayout.horizontalSpacing = 10;
    page.setLayout(gridLayout);
    page.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL			| GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL));
    Label tableTables = new Label(page, SWT.NONE);
    tableTables.setText("Tables:");
    _tables = new List(page, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
    GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
      | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL);
    // The list is sized for ten rows at colWidth pixels; for example, an item height of 15 gives a
    // 150 by 200 pixel client area before trim.
    int listHeight = _tables.getItemHeight() * 10;
    Rectangle trim = _tables.computeTrim(0, 0, colWidth, listHeight);
    gridData.heightHint = trim.height;
    gridData.widthHint = trim.width;
    _tables.setLayoutData(gridData);
    _tables.addMouseListener(new MouseListener()
    {
      public void mouseDoubleClick(MouseEvent e) 
      {
        // A double-click acts as OK, so the selected tables are applied and the dialog closes.
        okPressed();
      }
      public void mouseDown(MouseEvent e) 
      {
        
      }
      public void mouseUp(MouseEvent e) { }
    });
    Label tableFilterTable = new Label(page, SWT.NONE);
    tableFilterTable.setText("Table Name:");
    
    _tableFilter = new Text(page, SWT.BORDER);
    // The filter text is passed unchanged to the table query each time the list is reloaded.
    _tableFilter.setText("%");
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    trim = _tables.computeTrim(0, 0, colWidth, 0);
    gridData.widthHint = trim.width;
    _tableFilter.setLayoutData(gridData);
    Label schemaLabel = new Label(page, SWT.NONE);
    schemaLabel.setText("Table Schema:");
    _schemas = new Combo(page, SWT.DROP_DOWN | SWT.READ_ONLY);
    _schemas.setText("");
    _schemas.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e) 
      {
        if(_schemas.getItemCount() > 0)
        {
          SchemaNode schemaNode = new SchemaNode(_dbNode, _schemas.getItem(_schemas.getSelectionIndex()));
          addTablesOfSchema(schemaNode, _tableFilter.getText());
        }
      }
    });
    gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
      | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL);
    trim = _tables.computeTrim(0, 0, colWidth, 0);
    gridData.widthHint = trim.width;
    _schemas.setLayoutData(gridData);
    // addSchemas selects the first schema when there is one, so the initial list shows that
    // schema's tables; with no schemas, the list stays empty.
    addSchemas();
    if(_schemas.getItemCount() > 0)
    {
      SchemaNode schemaNode = new SchemaNode(_dbNode, _schemas.getItem(_schemas.getSelectionIndex()));
      addTablesOfSchema(schemaNode, _tableFilter.getText());
    }
    return page;
  }
  
  protected void okPressed()
  {
    // Tables are stored before the dialog closes; a failure on one table is reported but does not
    // keep the dialog open.
    applySelectedTables();
    super.okPressed();
  }
  
  private void addSchemas()
  {
    try
    {
      Vector schemas = DesignSQLLayer.selectRepTableSchema(_con, _dbNode);
      for(int i = 0 ; i < schemas.size() ; i++)
        _schemas.add(schemas.get(i).toString());
      if(_schemas.getItemCount() > 0)
        _schemas.select(0);
    }
    catch(SQLException ex)
    {
      MessageDialog.openError(getShell(), "Error", ex.toString());
    }
  }
  
  private void addTablesOfSchema(SchemaNode schemaNode, String filter)
  {
    // The list is cleared first, so a failed query leaves it empty and shows the SQL error.
    _tables.removeAll();
    try
    {
      _repTables = DesignSQLLayer.selectRepTables(_con, schemaNode, filter);
      for(int i = 0 ; i < _repTables.size() ; i++)
        _tables.add(_repTables.get(i).toString());
    }
    catch(SQLException ex)
    {
      MessageDialog.openError(getShell(), "Error", ex.toString());
    }
  }
  
  private void applySelectedTables()
  {
    // Each selected row index is used directly as an index into _repTables.
    int[] selectedTables = _tables.getSelectionIndices();
    for(int i = 0 ; i < selectedTables.length ;  i++)
    {
      ReplicationTable table = (ReplicationTable)_repTables.get(selectedTables[i]);
      try
      {
        // Loads the table's column groups, registers the table under the participant's design and
        // commits; each table commits on its own, so tables stored earlier stay stored when a
        // later one fails.
        table.loadColumnGroups(_con);
        DesignSQLLayer.tableForReplication(_con, _particpant.getDesignID(), table);
        _con.getConnection().commit();
      }
      catch(Exception ex)
      {
        try
        {
          // Only the failing table's work is rolled back, and the loop goes on with the next
          // selected table.
          _con.getConnection().rollback();
          MessageDialog.openError(getShell(), "Error", ex.toString());
        }
        catch(Exception ex2)
        {
          MessageDialog.openError(getShell(), "Error", ex.toString());
        }
      }
    }
  }
}
