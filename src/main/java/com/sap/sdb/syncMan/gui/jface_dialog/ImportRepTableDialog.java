/*
 * Lets the user pick tables from one schema of a source database and registers each chosen table
 * as a replication table through a separate metadata connection. Building the dialog area fills
 * the schema combo first, then lists the tables of the selected schema. Changing the schema or
 * pressing Refresh reloads the list using the Table Name filter. OK, or a double-click in the
 * list, records every selected table under the current schema before the dialog closes.
 */
package com.sap.sdb.syncMan.gui.jface_dialog;

import com.sap.sdb.syncMan.design.DesignSQLLayer;
import com.sap.sdb.syncMan.tool.ConDataBase;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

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

/**
 * This a the dialog to import replication tables.
 */
public class ImportRepTableDialog extends Dialog
{
	/**
	 * Width in pixels given to computeTrim, so the list, filter field and combo share one outer
	 * width.
	 */
	int colWidth = 200;

	private org.eclipse.swt.widgets.Text _tableFilter;
	private org.eclipse.swt.widgets.Combo _schemas;
	private org.eclipse.swt.widgets.List _tables;

	/**
	 * Source connection whose JDBC metadata supplies schemas and tables; _conMetaData receives the
	 * inserts and is committed or rolled back per table.
	 */
	private ConDataBase _conImportRepTable = null;
	private ConDataBase _conMetaData = null;

	public ImportRepTableDialog(Shell parentShell, ConDataBase importRepTable, ConDataBase metaData)
	{
		super(parentShell);
		_conImportRepTable = importRepTable;
		_conMetaData = metaData;
	}

	public void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText("Add Table");
	}

	protected Control createButtonBar(Composite parent)
	{
		Composite comp = (Composite)super.createButtonBar(parent);
		createButton(comp, "Refresh");
		return comp;
	}

	/**
	 * The bar's GridLayout must gain a column first, or the new button would wrap onto another
	 * row. The button reloads the table list only when a schema is selected.
	 */
	private Button createButton(Composite parent, String label)
	{
		((GridLayout)parent.getLayout()).numColumns++;
		Button button = new Button(parent, SWT.PUSH);
		button.setText(label);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				if(_schemas.getSelectionIndex()>=0)
					addTablesOfSchema(_schemas.getItem(_schemas.getSelectionIndex()), _tableFilter.getText());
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
		GridData gridData = new GridData(GridData.FILL_BOTH);
		page.setLayoutData(gridData);

		Label tableTables = new Label(page, SWT.NONE);
		tableTables.setText("Tables:");

		_tables = new List(page, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		gridData = new GridData(GridData.FILL_BOTH);
		// Sizes the list for ten rows; computeTrim adds border and scrollbars, so the hints
		// describe the outer size.
		int listHeight = _tables.getItemHeight() * 10;
		Rectangle trim = _tables.computeTrim(0, 0, colWidth, listHeight);
		gridData.heightHint = trim.height;
		gridData.widthHint = trim.width;
		_tables.setLayoutData(gridData);

		_tables.addMouseListener(
			new MouseListener()
			{
				public void mouseDoubleClick(MouseEvent e)
				{
					// Acts like OK, adding every selected item, including the one clicked.
					okPressed();
				}
				
				public void mouseDown(MouseEvent e)
				{
				}
				public void mouseUp(MouseEvent e)
				{
				}
			}
		);

		Label tableFilterTable = new Label(page, SWT.NONE);
		tableFilterTable.setText("Table Name:");

		_tableFilter = new Text(page, SWT.BORDER);
		// '%' is the JDBC name-pattern wildcard, so the first listing shows every table of the
		// schema.
		_tableFilter.setText("%");
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		trim = _tables.computeTrim(0, 0, colWidth, 0);
		gridData.widthHint = trim.width;
		_tableFilter.setLayoutData(gridData);

		Label schemaLabel = new Label(page, SWT.NONE);
		schemaLabel.setText("Table Schema:");

		_schemas = new Combo(page, SWT.DROP_DOWN | SWT.READ_ONLY);
		_schemas.setText("");
		_schemas.addSelectionListener(
			new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					addTablesOfSchema(_schemas.getItem(_schemas.getSelectionIndex()), _tableFilter.getText());
				}
			}
		);
		gridData = new GridData(GridData.FILL_BOTH);
		trim = _tables.computeTrim(0, 0, colWidth, 0);
		gridData.widthHint = trim.width;
		_schemas.setLayoutData(gridData);

		// Schemas must be loaded before the first listing, because the initial schema selection is
		// made there.
		addSchemas();
		if(_schemas.getSelectionIndex()>=0)
			addTablesOfSchema(_schemas.getItem(_schemas.getSelectionIndex()), _tableFilter.getText());

		return page;
	}

	protected void okPressed()
	{
		applySelectedTables();
		super.okPressed();
	}

	/**
	 * Skips empty schema names and preselects the schema equal to the connection user. If no
	 * schema matches, index stays 0 and the first entry is selected; e.g. schemas A, B, USER1 with
	 * user USER1 select index 2.
	 */
	private void addSchemas()
	{
		ResultSet result = null ;
		try
		{
			int index=0;
			DatabaseMetaData meta = _conImportRepTable.getConnection().getMetaData();
			result = meta.getSchemas();
			while(result.next())
			{
				String temp = result.getString(1);
				if(temp.length()>0)
				{
					if(temp.equals(_conImportRepTable.getUser()))
						index=_schemas.getItemCount();
					_schemas.add(temp);
				}
			}
			if(_schemas.getItemCount()>0)
			{
				_schemas.select(index);
			}
		}
		catch(SQLException e)
		{
			MessageDialog.openError(getShell(), "Error", e.toString());
		}
		finally
		{
			try
			{
				if (result != null) result.close();
			}
			catch (SQLException f){}
		}
	}

	/**
	 * Replaces the list with the TABLE and SYSTEM entries of one schema. The list is emptied
	 * first, so a failed query leaves it empty and its error is shown in a message box.
	 */
	private void addTablesOfSchema(String schema, String filterText)
	{
		_tables.removeAll();
		ResultSet result = null ;
		try
		{			
			String tableTypes[] = { "TABLE", "SYSTEM" };
			DatabaseMetaData dbMeta = _conImportRepTable.getConnection().getMetaData();
			// Under JDBC rules the empty catalog string matches only tables without a catalog;
			// filterText is used as a LIKE-style name pattern.
			result = dbMeta.getTables("", schema, filterText, tableTypes);
			while(result.next())
			{
				String name = result.getString("TABLE_NAME");
				_tables.add(name);
			}
		}
		catch(SQLException e)
		{
			MessageDialog.openError(getShell(), "Error", e.toString());
		}
		finally
		{
			try
			{
				if (result != null) result.close();
			}
			catch (SQLException f) { }
		}
	}

	/**
	 * Each table is inserted and committed on its own, so a failure rolls back only that table and
	 * the loop goes on with the rest. The original error is shown even when the rollback itself
	 * fails.
	 */
	private void applySelectedTables()
	{
		String[] selectedTables = _tables.getSelection();
		for(int i=0;i<selectedTables.length;i++)
		{
			String schema = _schemas.getItem(_schemas.getSelectionIndex());
			String name = selectedTables[i];
			try
			{
				DesignSQLLayer.insertRepTable(_conMetaData, schema, name);
				_conMetaData.getConnection().commit();			
			}
			catch(Exception e)
			{
				try
				{
					_conMetaData.getConnection().rollback();
					MessageDialog.openError(getShell(), "Error", e.toString());
				}
				catch(Exception f)
				{
					MessageDialog.openError(getShell(), "Error", e.toString());
				}
			}
		}
	}
}
