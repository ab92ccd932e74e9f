package com.sap.sdb.syncMan.gui;

import static com.sap.sdb.syncMan.gui.GuiFixture.*;
import static org.junit.Assert.*;

import com.sap.sdb.syncMan.design.Column;
import com.sap.sdb.syncMan.design.ColumnGroup;
import com.sap.sdb.syncMan.design.DesignSQLLayer;
import com.sap.sdb.syncMan.design.Participant;
import com.sap.sdb.syncMan.design.ParticipantConfig;
import com.sap.sdb.syncMan.design.ReplicationTable;
import com.sap.sdb.syncMan.design.UnitTable;
import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.tool.ConDataBase;
import com.sap.sdb.syncMan.util.GenUID;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Replication Units tab: a unit with its master and a client on the MinDB stand-in, the
 * PART table in it, activated and deactivated, synchronised, deleted again.
 */
public class UnitControlTest {

	@BeforeClass
	public static void start() throws Exception {
		setUp();
	}

	@AfterClass
	public static void stop() {
		tearDown();
	}

	static final String INSTALLED = "select count(*) from SYNCHRONIZATIONSERVICE.RD_PARTICIPANT where IS_INSTALLED";
	static final String TRIGGERS = "select count(*) from INFORMATION_SCHEMA.TRIGGERS where EVENT_OBJECT_SCHEMA = 'USER1_CLIENT'";

	/** Selects the tree's element of the same class and caption. */
	static void select(UnitControl units, Object element) throws Exception {
		TreeViewer tree = (TreeViewer) field(units, "_tree");
		tree.expandAll();
		TreeItem item = find(tree.getTree().getItems(), element);
		assertNotNull(element.toString(), item);
		tree.setSelection(new StructuredSelection(item.getData()), true);
	}

	static TreeItem find(TreeItem[] items, Object element) {
		for (int i = 0; i < items.length; i++) {
			Object data = items[i].getData();
			if (data.getClass() == element.getClass() && data.toString().equals(element.toString())) return items[i];
			TreeItem found = find(items[i].getItems(), element);
			if (found != null) return found;
		}
		return null;
	}

	/** Runs the action on the UI thread and waits for its worker thread to end. */
	static void work(final UnitControl units, final UiJob action) throws Exception {
		ui(action);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(!units.isAsyncWorking());
			}
		});
		ui(new UiJob() {
			public void run() {
				// the worker's posted updates have run
			}
		});
	}

	static String destinations(SyncManGUI window) throws Exception {
		return window.getConMessageServer().send("ls topics", false) + window.getConMessageServer().send("ls queues", false);
	}

	@Test
	public void replicationUnits() throws Throwable {
		runGui(new Job() {
			public void run(final SyncManGUI window) throws Exception {
				final UnitControl units = (UnitControl) field(window, "m_unitControl");
				final ConDataBase con = window.getConMetaData();
				final long designID = GenUID.getNext();
				final Participant master = new Participant(designID, designID, "UNIT1", 2, "master", "MASTER", USER, "", true, false);
				final Participant client = new Participant(designID, GenUID.getNext(), "CLIENT1", 2, "client", "CLIENT", USER, "", false, false);
				client.setPassWord(PASSWORD);
				final UnitTable[] table = new UnitTable[1];
				ui(new UiJob() {
					public void run() throws Exception {
						// the unit with its master (ParticipantDialog's new-master OK), the
						// prepared table added, the client (new-client OK), both configured
						// for the MinDB driver (ParticipantConfigDialog's OK)
						DesignSQLLayer.insertRepTable(con, "USER_MASTER", "PART");
						DesignSQLLayer.insertParticipant(con, master, false);
						DesignSQLLayer.alterParticipantConfig(con, new ParticipantConfig("master", "MASTER", false, DRIVER));
						// the prepared table's column group with NAME (Replication Tables tab)
						ReplicationTable repTable = DesignSQLLayer.selectRepTable(con, con.getHost(), con.getDataBase(), "USER_MASTER", "PART");
						repTable.loadColumnGroups(con);
						ColumnGroup group = new ColumnGroup("NAMES", GenUID.getNext());
						repTable.addColumnGroup(group);
						repTable.assignColumnToColumnGroup(group, repTable.singleColumnGroup().getColumnByName("NAME"));
						DesignSQLLayer.alterRepTable(con, repTable);
						DesignSQLLayer.tableForReplication(con, designID, repTable);
						SyncManGUI.commitConnection(con);
						// the unit table's column groups checked for replication
						units.drawControl();
						select(units, DesignSQLLayer.selectUnitTables(con, designID, designID).get(0));
						TableViewer groups = (TableViewer) field(units, "_replicationTableViewer");
						TableItem[] items = groups.getTable().getItems();
						assertTrue(items.length > 0);
						for (int i = 0; i < items.length; i++) {
							String property = (String) units.getTableColumnNames().get(0);
							if (groups.getCellModifier().canModify(items[i].getData(), property))
								groups.getCellModifier().modify(items[i], property, Boolean.TRUE);
						}
						groups.refresh();
						Vector loaded = units.getSelectedUnitTable().getColumnGroups();
						assertEquals(items.length, loaded.size());
						for (int i = 0; i < loaded.size(); i++)
							assertTrue(((ColumnGroup) loaded.get(i)).forReplication());
						DesignSQLLayer.insertParticipant(con, client, true);
						DesignSQLLayer.alterParticipantConfig(con, new ParticipantConfig("client", "CLIENT", false, DRIVER));
						DesignSQLLayer.setUnitTableSchemas(con, client.getParticipantID(), "USER1_CLIENT");
						// unit-table properties: a column constraint on the client's table
						Vector tables = DesignSQLLayer.selectUnitTables(con, designID, client.getParticipantID());
						assertEquals(1, tables.size());
						table[0] = (UnitTable) tables.get(0);
						table[0].loadColumns(con);
						for (int i = 0; i < table[0].getColumns().size(); i++) {
							Column col = (Column) table[0].getColumns().get(i);
							if (col.columnName().equals("PNO")) {
								col.setConstraintType(3);
								col.setConstraintValue1("0");
								DesignSQLLayer.alterColumn(con, client.getParticipantID(), table[0].getTableID(), col);
							}
						}
						DesignSQLLayer.alterUnitTable(con, table[0]);
						SyncManGUI.commitConnection(con);
						units.drawControl();
						select(units, client);
						assertEquals(client.getParticipantID(), units.getSelectedParticipant().getParticipantID());
						assertEquals(designID, units.getSelectedMasterParticipant().getParticipantID());
						// a client waits for its master
						units.activateSelectedParticipant();
						assertFalse(units.isAsyncWorking());
						select(units, master);
					}
				});
				assertTrue(log(), log().indexOf("Please Activate Master Unit First") >= 0);
				work(units, new UiJob() {
					public void run() {
						units.activateSelectedParticipant();
					}
				});
				// a MinDB master gets its tables, but no triggers: its installed flag then stands
				// for a master on MaxDB
				assertTrue(log(), log().indexOf("of master database not supported") >= 0);
				assertEquals(0, count("master", INSTALLED));
				execute("master", "update SYNCHRONIZATIONSERVICE.RD_PARTICIPANT set IS_INSTALLED = TRUE where IS_MASTER");
				work(units, new UiJob() {
					public void run() throws Exception {
						// the master's destinations (Synchronize Destinations)
						UnitControl.updateMsgServerDestinations(con, window.getConMessageServer());
						units.drawControl();
						select(units, client);
						units.activateSelectedParticipant();
					}
				});
				assertEquals(log(), 2, count("master", INSTALLED));
				assertTrue(log(), count("client", TRIGGERS) > 0);
				assertTrue(log() + destinations(window), destinations(window).indexOf("SYNC_TOPIC_DEST_" + designID) >= 0);
				assertTrue(destinations(window).indexOf("SYNC_QUEUE_DEST_" + designID) >= 0);
				work(units, new UiJob() {
					public void run() {
						UnitControl.updateMsgServerDestinations(con, window.getConMessageServer());
						units.reSyncClient();
					}
				});
				assertTrue(log(), log().indexOf("messages sent") >= 0 || log().indexOf("One message sent") >= 0);
				work(units, new UiJob() {
					public void run() throws Exception {
						select(units, master);
						units.initVersionTable();
					}
				});
				assertTrue(log(), log().indexOf("version entr") >= 0);
				ui(new UiJob() {
					public void run() throws Exception {
						select(units, client);
						units.initClientVersionWithLoader();
					}
				});
				assertTrue(log().indexOf("needs the database loader") >= 0);
				work(units, new UiJob() {
					public void run() {
						units.deactivateAllParticipants();
					}
				});
				assertEquals(log(), 0, count("master", INSTALLED));
				assertEquals(0, count("client", TRIGGERS));
				// the MinDB master fails again, the client is installed
				work(units, new UiJob() {
					public void run() {
						units.activateAllParticipants();
					}
				});
				assertEquals(log(), 1, count("master", INSTALLED));
				assertTrue(count("client", TRIGGERS) > 0);
				work(units, new UiJob() {
					public void run() throws Exception {
						units.deactivateAllParticipants();
					}
				});
				assertEquals(log(), 0, count("master", INSTALLED));
				ui(new UiJob() {
					public void run() throws Exception {
						UnitTable masterTable = DesignSQLLayer.selectUnitTable(con, designID, designID, table[0].getTableID());
						select(units, masterTable);
						units.deleteUnitTable();
						assertEquals(0, DesignSQLLayer.selectUnitTables(con, designID, designID).size());
						select(units, client);
						units.deleteSelectedParticipant();
						select(units, master);
						units.deleteDesignNode();
					}
				});
				assertEquals(log(), 0, count("master", "select count(*) from SYNCHRONIZATIONSERVICE.RD_PARTICIPANT"));
			}
		});
	}
}
