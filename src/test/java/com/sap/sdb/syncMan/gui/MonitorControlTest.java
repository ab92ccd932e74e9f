/*
 * Drives the Monitor tab of a running SyncManGUI against an installed client. The job builds unit
 * UNIT1, installs CLIENT1 and fills its shadow table through triggers. It then checks the monitor
 * tree's captions and item lookup, pages a table view, runs the destination commands and dialogs,
 * and empties an audit table. Widget calls go through ui, waitFor and answer from GuiFixture,
 * while checks against the databases and the message server run on the job thread.
 */
package com.sap.sdb.syncMan.gui;

import static com.sap.sdb.syncMan.gui.GuiFixture.*;
import static org.junit.Assert.*;

import com.sap.sdb.syncMan.design.Participant;
import com.sap.sdb.syncMan.gui.jface_controls.MonitorControl;
import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.tool.ConDataBase;
import com.sap.sdb.syncMan.tool.ConMessageServer;

import java.util.concurrent.Callable;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Monitor tab on an installed client: its replication tables paged, the message server's
 * destinations, subscriptions, counts, status and debug options, messages, destinations deleted
 * and deactivated, an audit table emptied.
 */
public class MonitorControlTest {

	@BeforeClass
	public static void start() throws Exception {
		// Creates the example databases and starts the message server once for every test in the
		// class.
		setUp();
	}

	@AfterClass
	public static void stop() {
		// Shuts the server down and restores the user.home that setUp replaced.
		tearDown();
	}

	/** The captions under the item, one line each, indented by depth. */
	static String tree(TreeItem[] items, String indent) {
		// Every depth adds one space, so item A with child B gives "A\n B\n".
		String text = "";
		for (int i = 0; i < items.length; i++)
			text += indent + items[i].getText() + "\n" + tree(items[i].getItems(), indent + " ");
		return text;
	}

	/** Each item's element leads the viewer to that item, not to another that compares equal. */
	static void assertFound(TreeViewer viewer, TreeItem[] items) {
		for (int i = 0; i < items.length; i++) {
			// assertSame compares identity, so an element that leads to a different but equal item
			// fails, with that item's caption as the message.
			assertSame(items[i].getText(), items[i], viewer.testFindItem(items[i].getData()));
			assertFound(viewer, items[i].getItems());
		}
	}

	@Test
	public void monitor() throws Throwable {
		runGui(new Job() {
			public void run(final SyncManGUI window) throws Exception {
				final MonitorControl monitor = (MonitorControl) field(window, "_monitorControl");
				final ConDataBase con = window.getConMetaData();
				// makeUnit redraws controls, so it runs on the UI thread.
				final Participant client = ui(new Callable<Participant>() {
					public Participant call() throws Exception {
						Participant[] unit = makeUnit(window);
						// the master stands for one installed on MaxDB (see UnitControlTest)
						execute("master", "update SYNCHRONIZATIONSERVICE.RD_PARTICIPANT set IS_INSTALLED = TRUE where IS_MASTER");
						// Destinations are refreshed once the master counts as installed, and
						// again after the client is activated.
						UnitControl.updateMsgServerDestinations(con, window.getConMessageServer());
						// installed as -activateunits installs
						UnitControl.activateParticipant(con, new ConDataBase(SyncManGUI.getSecurityProvider(), SyncManGUI.getSyncSchema(), false, true), unit[1], true);
						UnitControl.updateMsgServerDestinations(con, window.getConMessageServer());
						return unit[1];
					}
				});
				// The protocol pane's text is the failure message.
				assertTrue(log(), client.isInstalled());
				// 150 rows of the table's owner in the client's shadow table, through its triggers
				for (int i = 10; i < 160; i++) execute("client", "USER1_CLIENT", "CLIENT", "insert into USER1_CLIENT.PART values (" + i + ", 'part')");
				// The loop above inserts keys 10 to 159, which is 150 rows. It connects as the
				// table owner USER1_CLIENT.
				final String shown = ui(new Callable<String>() {
					public String call() throws Exception {
						// expandAll creates every item, so tree and assertFound see the whole
						// tree.
						monitor.drawTree();
						((TreeViewer) field(monitor, "_tree")).expandAll();
						assertFound((TreeViewer) field(monitor, "_tree"), ((TreeViewer) field(monitor, "_tree")).getTree().getItems());
						return tree(((TreeViewer) field(monitor, "_tree")).getTree().getItems(), "");
					}
				});
				// each participant with its own audit, shadow and version tables
				String id = shown.substring(shown.indexOf("_R_A_") + 5, shown.indexOf("\n", shown.indexOf("_R_A_")));
				// The id is the text after "_R_A_" up to the end of its line; "_R_A_42" would give
				// "_R_42".
				final String shadow = "_R_" + id, audit = "_R_A_" + id;
				// The category captions sit at depth 2 and the table names at depth 3 under the
				// participant.
				assertTrue(shown, shown.indexOf("Audit Tables\n   " + audit + "\n  Shadow Tables\n   " + shadow + "\n  Version Tables\n   _R_V_" + id) > 0);
				assertTrue(shown, shown.indexOf(" master:MASTER\n  Audit Tables\n") > 0);
				final String topic = "SYNC_TOPIC_DEST_" + client.getDesignID(), queue = "SYNC_QUEUE_DEST_" + client.getDesignID();
				assertTrue(shown, shown.indexOf(topic + "\n  Consumer") > 0 && shown.indexOf("Subscription" + client.getParticipantID()) > 0);
				assertTrue(shown, shown.indexOf(queue) > 0);
				// the shadow table paged: 100 rows, then the rest
				final int rows = count("client", "select count(*) from SYNCHRONIZATIONSERVICE.\"" + shadow + "\"");
				// More than one 100-row page, but no more than two pages.
				assertTrue(String.valueOf(rows), rows > 100 && rows <= 200);
				ui(new UiJob() {
					public void run() throws Exception {
						select(monitor, shadow);
						assertEquals(shadow, monitor.getSelectedTable());
					}
				});
				final Table table = (Table) field(monitor, "m_Table");
				final Button more = (Button) field(monitor, "m_Continue");
				waitFor(new Callable<Boolean>() {
					public Boolean call() {
						// The first page loads asynchronously: 100 rows, with the continue button
						// enabled.
						return Boolean.valueOf(!monitor.isAsyncWorking() && table.getItemCount() == 100 && more.isEnabled());
					}
				});
				ui(new UiJob() {
					public void run() throws Exception {
						// The rest loads within this UI call, after which the button is disabled.
						more.notifyListeners(org.eclipse.swt.SWT.Selection, null);
						assertEquals(rows, table.getItemCount());
						assertFalse(more.isEnabled());
						select(monitor, queue);
						monitor.showDestinationCount();
						monitor.showStatus();
					}
				});
				// showDestinationCount and showStatus write to the protocol pane.
				assertTrue(log(), log().indexOf("QUEUE " + queue) > 0 && log().indexOf("JmsService") > 0);
				answer(new UiJob() {
					public void run() {
						monitor.showDebugOptions();
					}
				}, null, "OK");
				answer(new UiJob() {
					public void run() throws Exception {
						select(monitor, topic);
						monitor.getMessages();
					}
				}, "5", "OK");
				assertEquals(log(), -1, log().indexOf("Exception"));
				ui(new UiJob() {
					public void run() throws Exception {
						// Matches the first item whose data is a String starting with "Consumer".
						TreeItem consumer = find(((TreeViewer) field(monitor, "_tree")).getTree().getItems(), "Consumer");
						((TreeViewer) field(monitor, "_tree")).getTree().setSelection(consumer);
						monitor.deactivateDestination();
						select(monitor, queue);
						monitor.deleteDestination();
					}
				});
				String listed = ConMessageServer.loadAllDestinations(window.getConMessageServer()).toString();
				// The deleted queue no longer appears among the server's destinations.
				assertEquals(listed, -1, listed.indexOf(queue));
				// a durable subscription stays, deactivated
				assertEquals(log(), -1, log().indexOf("Exception"));
				String subscriptions = ConMessageServer.loadSubscriptions(window.getConMessageServer(), topic).toString();
				assertTrue(subscriptions, subscriptions.indexOf("Stateinactive") > 0);
				// an audit table emptied
				execute("client", "insert into SYNCHRONIZATIONSERVICE.\"" + audit + "\" (\"_PNO\") values (1)");
				ui(new UiJob() {
					public void run() throws Exception {
						select(monitor, audit);
					}
				});
				// Waits until the audit table shows its single row.
				waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return Boolean.valueOf(!monitor.isAsyncWorking() && table.getItemCount() == 1);
					}
				});
				answer(new UiJob() {
					public void run() throws Exception {
						monitor.deleteSyncManTable();
					}
				}, null, "OK");
				// Confirming the dialog removed every row from the audit table.
				assertEquals(log(), 0, count("client", "select count(*) from SYNCHRONIZATIONSERVICE.\"" + audit + "\""));
			}
		});
	}
}
