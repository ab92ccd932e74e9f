package com.sap.sdb.syncMan.gui;

import static com.sap.sdb.syncMan.gui.GuiFixture.*;
import static org.junit.Assert.*;

import com.sap.sdb.syncMan.design.ColumnGroup;
import com.sap.sdb.syncMan.design.DesignSQLLayer;
import com.sap.sdb.syncMan.design.Participant;
import com.sap.sdb.syncMan.design.UnitTable;
import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.tool.ConDataBase;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Combo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Replication Units tab: a unit with its master and a client on the MinDB stand-in, the
 * PART table in it, activated and deactivated, synchronised, deleted again.
 */
public class UnitControlTest {

	@Before
	public void start() throws Exception {
		setUp();
	}

	@After
	public void stop() {
		tearDown();
	}

	static final String INSTALLED = "select count(*) from SYNCHRONIZATIONSERVICE.RD_PARTICIPANT where IS_INSTALLED";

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
				final Participant[] unit = ui(new Callable<Participant[]>() {
					public Participant[] call() throws Exception {
						return makeUnit(window);
					}
				});
				final Participant master = unit[0], client = unit[1];
				final long designID = master.getDesignID();
				assertEquals(1, count("master", "select count(*) from SYNCHRONIZATIONSERVICE.RD_TABLE_COLUMN where CONSTRAINT_TYPE = 3"));
				ui(new UiJob() {
					public void run() throws Exception {
						Vector loaded = units.getSelectedUnitTable().getColumnGroups();
						assertEquals(2, loaded.size());
						for (int i = 0; i < loaded.size(); i++)
							assertTrue(((ColumnGroup) loaded.get(i)).forReplication());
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
						UnitTable masterTable = (UnitTable) DesignSQLLayer.selectUnitTables(con, designID, designID).get(0);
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

	/** Makes a unit, deletes its client's configuration row and opens the client's participant dialog. */
	static Participant editClientWithoutConfig(final SyncManGUI window) throws Exception {
		final UnitControl units = (UnitControl) field(window, "m_unitControl");
		final Participant client = ui(new Callable<Participant[]>() {
			public Participant[] call() throws Exception {
				return makeUnit(window);
			}
		})[1];
		execute("master", "delete from SYNCHRONIZATIONSERVICE.RD_PARTICIPANT_CONFIG where SERVER_NODE = 'client'");
		s_display.asyncExec(new Runnable() {
			public void run() {
				units.displayParticipantDialog(client, false);
			}
		});
		return client;
	}

	/** OK fails while the configuration row is gone; once it is back, OK closes the dialog. */
	static void okFailsUntilConfigIsBack() throws Exception {
		press("OK");
		// the error shown
		press("OK");
		execute("master", "insert into SYNCHRONIZATIONSERVICE.RD_PARTICIPANT_CONFIG values ('client', 'CLIENT', FALSE, '" + DRIVER + "')");
		press("OK");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(dialog() == null);
			}
		});
	}

	/**
	 * A participant edit that fails (its configuration row is gone) keeps the participant: once
	 * the row is back, OK edits it instead of inserting it a second time.
	 */
	@Test
	public void failedParticipantEdit() throws Throwable {
		runGui(new Job() {
			public void run(final SyncManGUI window) throws Exception {
				final Participant client = editClientWithoutConfig(window);
				okFailsUntilConfigIsBack();
				assertEquals(log(), 1, count("master", "select count(*) from SYNCHRONIZATIONSERVICE.RD_PARTICIPANT where PARTICIPANT_ID = " + client.getParticipantID()));
			}
		});
	}

	/**
	 * A participant edit to a new server that fails keeps the stored server: once the
	 * configuration row is back, OK moves the participant and its configuration.
	 */
	@Test
	public void failedParticipantMove() throws Throwable {
		runGui(new Job() {
			public void run(final SyncManGUI window) throws Exception {
				editClientWithoutConfig(window);
				waitFor(new Callable<Boolean>() {
					public Boolean call() throws Exception {
						if (dialog() == null) return Boolean.FALSE;
						((Combo) field(dialog().getData(), "_server")).setText("client2");
						return Boolean.TRUE;
					}
				});
				okFailsUntilConfigIsBack();
				assertEquals(log(), 1, count("master", "select count(*) from SYNCHRONIZATIONSERVICE.RD_PARTICIPANT_CONFIG where SERVER_NODE = 'client2'"));
			}
		});
	}
}
