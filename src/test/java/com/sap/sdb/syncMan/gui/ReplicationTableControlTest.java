/*
 * Drives the Replication Tables tab of a running SyncManGUI through its own widgets and checks
 * each step against the design rows in the "master" database. Each test hands a Job to runGui,
 * which supplies the window. Widget work runs in ui blocks, dialogs are answered through answer,
 * and count reads the database between steps. setUp and tearDown run once for the class, so both
 * tests share one database. Each test therefore deletes the replication table it added and ends by
 * asserting that RD_REP_TABLE is empty again.
 */
package com.sap.sdb.syncMan.gui;

import static com.sap.sdb.syncMan.gui.GuiFixture.*;
import static org.junit.Assert.*;

import com.sap.sdb.syncMan.design.ColumnGroup;
import com.sap.sdb.syncMan.design.DesignSQLLayer;
import com.sap.sdb.syncMan.design.ReplicationTable;
import com.sap.sdb.syncMan.gui.jface_controls.ReplicationTableControl;
import com.sap.sdb.syncMan.tool.ConDataBase;
import com.sap.sdb.syncMan.util.GenUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Replication Tables tab: a table of the design database prepared, a column group made,
 * columns moved into it and out again, versioned, the group deleted, the table deleted.
 */
public class ReplicationTableControlTest {

	/**
	 * Runs once for the class rather than per test, so the second test sees whatever the first one
	 * leaves behind in the design tables.
	 */
	@BeforeClass
	public static void start() throws Exception {
		setUp();
	}

	@AfterClass
	public static void stop() {
		tearDown();
	}

	/**
	 * Ends in a where clause, so callers can narrow it by appending " and ..."; the versioned
	 * check appends IS_VERSIONED.
	 */
	static final String GROUPS = "select count(*) from SYNCHRONIZATIONSERVICE.RD_TABLE_COLUMN_GROUP where COLUMN_GROUP_NAME = 'PARTGROUP'";

	/**
	 * Fetches a private button of the control by name and fires a Selection event at it, so the
	 * control's own listener runs as if the button were clicked; every call here is made on the UI
	 * thread inside ui or answer.
	 */
	static void press(ReplicationTableControl tables, String button) throws Exception {
		((Button) field(tables, button)).notifyListeners(SWT.Selection, null);
	}

	/**
	 * Joins column rows to their group on COLUMN_GROUP_ID and counts those in PARTGROUP: 1 after
	 * NAME is added, 0 after it is removed.
	 */
	static int groupColumns() throws Exception {
		return count("master", "select count(*) from SYNCHRONIZATIONSERVICE.RD_TABLE_COLUMN c, SYNCHRONIZATIONSERVICE.RD_TABLE_COLUMN_GROUP g"
			+ " where c.COLUMN_GROUP_ID = g.COLUMN_GROUP_ID and g.COLUMN_GROUP_NAME = 'PARTGROUP'");
	}

	@Test
	public void replicationTables() throws Throwable {
		runGui(new Job() {
			public void run(final SyncManGUI window) throws Exception {
				// The control is read from the window's private field because the test calls its
				// listeners and methods directly.
				final ReplicationTableControl tables = (ReplicationTableControl) field(window, "_replicationTableControl");
				ui(new UiJob() {
					public void run() throws Exception {
						// the import dialog's OK for the table PART
						DesignSQLLayer.insertRepTable(window.getConMetaData(), "USER_MASTER", "PART");
						// The insert is committed before the tree is redrawn, so the new row is
						// visible to drawTree and to count, which runs on another connection.
						SyncManGUI.commitConnection(window.getConMetaData());
						tables.drawTree();
						// The ReplicationTable built here carries ID 0 and empty strings beside
						// its owner and name; the assertion after it checks that the selection
						// landed on PART.
						select(tables, new ReplicationTable(0, "", "", "USER_MASTER", "PART"));
						assertEquals("PART", tables.getSelectedRepTable().getName());
					}
				});
				// The New Column Group button opens a dialog, and answer fills it with PARTGROUP
				// and presses OK; the group count is read once that job has finished.
				answer(new UiJob() {
					public void run() throws Exception {
						press(tables, "buttonNewColumnGroup");
					}
				}, "PARTGROUP", "OK");
				assertEquals(1, count("master", GROUPS));
				ui(new UiJob() {
					public void run() throws Exception {
						List columns = (List) field(tables, "lstTableColumns");
						// The list selection is what the Add and Remove buttons act on; after each
						// press, groupColumns reads the design rows directly, and NAME moves into
						// the group and out again.
						columns.setSelection(new String[] {"NAME"});
						press(tables, "buttonAddColumnToColumnGroup");
						assertEquals(1, groupColumns());
						List groupColumns = (List) field(tables, "lstGroupColumns");
						groupColumns.setSelection(new String[] {"NAME"});
						press(tables, "buttonRemoveFromColumnGroup");
						assertEquals(0, groupColumns());
						// NAME is put back into the group before versioning is tried, so the group
						// still holds a column when it is later deleted.
						columns.setSelection(new String[] {"NAME"});
						press(tables, "buttonAddColumnToColumnGroup");
						Button versioned = (Button) field(tables, "buttonVersioned");
						assertTrue(versioned.isEnabled());
						// In SWT, setSelection sends no event, so the box is ticked first and then
						// its listener is fired through press, which stores IS_VERSIONED.
						versioned.setSelection(true);
						press(tables, "buttonVersioned");
						assertEquals(1, count("master", GROUPS + " and IS_VERSIONED"));
						press(tables, "buttonDeleteColumnGroup");
						assertEquals(0, count("master", GROUPS));
						// The table is selected again before deleteRepTable, which takes no
						// argument and acts on the current selection.
						select(tables, tables.getSelectedRepTable());
						tables.deleteRepTable();
					}
				});
				// log() is passed as the assertion message, so a failure shows the GUI's log.
				assertEquals(log(), 0, count("master", "select count(*) from SYNCHRONIZATIONSERVICE.RD_REP_TABLE"));
			}
		});
	}

	/**
	 * The example table CUSTOMER, whose LONG BYTE column goes to the versioned blob group; with a
	 * group named after it, versioning stays locked for the table.
	 */
	@Test
	public void longColumn() throws Throwable {
		runGui(new Job() {
			public void run(final SyncManGUI window) throws Exception {
				final ReplicationTableControl tables = (ReplicationTableControl) field(window, "_replicationTableControl");
				ui(new UiJob() {
					public void run() throws Exception {
						// The table is inserted, then read back with its generated ID, given its
						// column groups and an extra group NOTES, and altered in the design. Only
						// after the commit is the tree drawn.
						ConDataBase con = window.getConMetaData();
						DesignSQLLayer.insertRepTable(con, "USER_MASTER", "CUSTOMER");
						ReplicationTable repTable = DesignSQLLayer.selectRepTable(con, con.getHost(), con.getDataBase(), "USER_MASTER", "CUSTOMER");
						repTable.loadColumnGroups(con);
						// GenUID.getNext supplies the new group's ID.
						repTable.addColumnGroup(new ColumnGroup("NOTES", GenUID.getNext()));
						DesignSQLLayer.alterRepTable(con, repTable);
						SyncManGUI.commitConnection(con);
						tables.drawTree();
						select(tables, repTable);
						// the first group shown
						assertEquals("Blob Columns", ((Combo) field(tables, "comboColumnGroups")).getItem(0));
						// The blob group holds only PORTRAIT, the LONG BYTE column of CUSTOMER.
						assertArrayEquals(new String[] {"PORTRAIT"}, ((List) field(tables, "lstGroupColumns")).getItems());
						Button versioned = (Button) field(tables, "buttonVersioned");
						// Versioned is shown ticked but disabled for this table.
						assertTrue(versioned.getSelection());
						assertFalse(versioned.isEnabled());
						// The table is still selected from above, so it is deleted without
						// selecting it again.
						tables.deleteRepTable();
					}
				});
				assertEquals(log(), 0, count("master", "select count(*) from SYNCHRONIZATIONSERVICE.RD_REP_TABLE"));
			}
		});
	}
}
