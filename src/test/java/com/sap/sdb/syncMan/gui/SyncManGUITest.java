/*
 * Exercises the SyncManGUI main window end to end. It covers the tab titles, the -activateunits
 * mode run in a separate JVM, a disconnect and reconnect through the session actions and recent
 * lists, and a refused message-server connection. A further test checks that the recent
 * message-server list survives a save and reload. GUI tests run inside runGui, with widget work in
 * ui blocks, and private widgets and actions are fetched by name with field and run directly.
 * setUp and tearDown run once for the class, so the GUI tests share its databases.
 * recentListKeepsOrder instead points user.home at a temporary directory and restores it
 * afterwards.
 */
package com.sap.sdb.syncMan.gui;

import static com.sap.sdb.syncMan.gui.GuiFixture.*;
import static org.junit.Assert.*;

import com.sap.sdb.msgServer.ServerTest;
import com.sap.sdb.syncMan.tool.ConMessageServer;

import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.TabFolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window and the session: connect, recent lists, log, exit.
 */
public class SyncManGUITest {

	/**
	 * Runs once for all five tests, so a unit made by one test, such as activateUnits, is still in
	 * the design for the tests after it.
	 */
	@BeforeClass
	public static void start() throws Exception {
		setUp();
	}

	@AfterClass
	public static void stop() {
		tearDown();
	}

	@Test
	public void mainWindowHasThreeTabs() throws Throwable {
		runGui(new Job() {
			public void run(final SyncManGUI window) throws Exception {
				String tabs = ui(new Callable<String>() {
					public String call() throws Exception {
						TabFolder folder = (TabFolder) field(window, "m_mainTab");
						String text = "";
						// Each title is followed by ';', so three tabs give "Replication
						// Tables;Replication Units;Monitor;" with a trailing separator.
						for (int i = 0; i < folder.getItemCount(); i++) text += folder.getItem(i).getText() + ";";
						return text;
					}
				});
				assertEquals("Replication Tables;Replication Units;Monitor;", tabs);
			}
		});
	}

	/**
	 * -activateunits, in a process of its own (it ends by System.exit): a client the design holds
	 * as installed gets its tables and triggers again, the destinations are made.
	 */
	@Test
	public void activateUnits() throws Throwable {
		runGui(new Job() {
			public void run(final SyncManGUI window) throws Exception {
				ui(new Callable<Object>() {
					public Object call() throws Exception {
						// makeUnit builds a master and client unit in the design through the
						// window; the GUI run ends before the child process starts.
						return makeUnit(window);
					}
				});
			}
		});
		// Setting every participant as installed is what the -activateunits run is expected to act
		// on, giving the client its tables and triggers again.
		execute("master", "update SYNCHRONIZATIONSERVICE.RD_PARTICIPANT set IS_INSTALLED = TRUE");
		// args returns the full argument list for the flag. The command array is six slots longer
		// than that list, for the java binary, -cp, the class path, two system properties and the
		// main class.
		String[] args = args(new String[] {"-activateunits"});
		String[] command = new String[args.length + 6];
		// The child uses the same JRE and class path; mindb.dir and user.home point at the
		// fixture's directory, so it opens the same databases and parameter file.
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = "-Dmindb.dir=" + s_dir.getPath();
		command[4] = "-Duser.home=" + s_dir.getPath();
		command[5] = SyncManGUI.class.getName();
		System.arraycopy(args, 0, command, 6, args.length);
		// Error output is merged into standard output so one stream holds everything. It is read
		// to its end before waitFor, so the child cannot block on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		// Exit code 0 is expected; the child's output is the failure message.
		assertEquals(output, 0, process.waitFor());
		assertTrue(output, count("client", TRIGGERS) > 0);
		ConMessageServer ms = new ConMessageServer();
		// A separate connection to the fixture's message server lists the topics, which should now
		// include a SYNC_TOPIC_DEST_ destination made by the child.
		ms.connect("127.0.0.1", s_jmsPort, "127.0.0.1", s_jndiPort, s_adminPort, MS_PASSWORD, false);
		String topics = ms.send("ls topics", false);
		ms.disconnect();
		assertTrue(output + topics, topics.indexOf("SYNC_TOPIC_DEST_") > 0);
	}

	/** The recent list's entry of the menu, as main() added it after connecting. */
	static IAction recent(SyncManGUI window, String menu) throws Exception {
		// Returns the first action whose text starts with "&1", the first numbered entry, where &
		// marks the JFace mnemonic. Items that are not action items are skipped, and an
		// AssertionError names the menu if none matches.
		IContributionItem[] items = ((MenuManager) field(window, menu)).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof ActionContributionItem && ((ActionContributionItem) items[i]).getAction().getText().startsWith("&1"))
				return ((ActionContributionItem) items[i]).getAction();
		}
		throw new AssertionError("no recent entry in " + menu);
	}

	/**
	 * Connected from the command line (the design tables made), disconnected and connected again
	 * from the recent lists (the message server's lower-case password stays as it was given),
	 * log cleared, exit.
	 */
	@Test
	public void session() throws Throwable {
		runGui(new Job() {
			public void run(final SyncManGUI window) throws Exception {
				// Connecting at startup has already created the design tables; RD_PARTICIPANT is
				// looked up in information_schema.
				assertEquals(1, count("master", "select count(*) from information_schema.tables where table_schema = 'SYNCHRONIZATIONSERVICE' and table_name = 'RD_PARTICIPANT'"));
				ui(new UiJob() {
					public void run() throws Exception {
						assertTrue(window.getConMetaData().isConnected());
						assertTrue(window.getConMessageServer().isConnected());
						((IAction) field(window, "_metaDataConnectAction")).run();
						((IAction) field(window, "_msgConnectAction")).run();
						// Run while connected, both connect actions disconnect instead.
						assertFalse(window.getConMetaData().isConnected());
						assertFalse(window.getConMessageServer().isConnected());
						// The first recent entry of each list then connects again with the stored
						// parameters.
						recent(window, "m_menuLRU_DB").run();
						recent(window, "m_menuLRU_MSG").run();
					}
				});
				// The database reconnect is polled with waitFor before the message-server
				// connection is checked.
				waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return Boolean.valueOf(window.getConMetaData().isConnected());
					}
				});
				final ConMessageServer ms = window.getConMessageServer();
				assertTrue(log(), ms.isConnected());
				// A status reply naming JmsService shows the reconnected message server accepts
				// commands, so the stored password worked.
				String status = ms.send("status", false);
				assertTrue(status, status.indexOf("JmsService") >= 0);
				// The earlier disconnect left its line in the log; the check after the clear
				// action expects it gone.
				assertTrue(log().indexOf("Disconnected from message server") >= 0);
				ui(new UiJob() {
					public void run() throws Exception {
						((IAction) field(window, "_clearLogWindowAction")).run();
					}
				});
				assertEquals(-1, log().indexOf("Disconnected"));
				ui(new UiJob() {
					public void run() throws Exception {
						((IAction) field(window, "_exitAction")).run();
						// After the exit action, the window's shell is null.
						assertNull(window.getShell());
					}
				});
			}
		});
	}

	/**
	 * Session > Connect to Message Server, the dialog answered with an admin port nothing listens
	 * on: the refusal goes to the log and the window stays.
	 */
	@Test
	public void connectToAbsentMessageServer() throws Throwable {
		// A free port gives an admin port with nothing listening on it.
		final int port = ServerTest.freePort();
		runGui(new Job() {
			public void run(final SyncManGUI window) throws Exception {
				final IAction connect = (IAction) field(window, "_msgConnectAction");
				ui(new UiJob() {
					public void run() {
						// The window is connected from the start, so this first run disconnects.
						// The parameters are then replaced with an empty host, so the next run has
						// to ask for one.
						connect.run();
						// an empty host makes connect() ask
						window.getConMessageServer().setConnectParam("", -1, null, -1, port, MS_PASSWORD, false);
					}
				});
				answer(new UiJob() {
					public void run() {
						connect.run();
					}
				}, "127.0.0.1", "OK");
				// The refusal appears in the log, and the window must neither be disposed nor
				// report itself connected.
				assertTrue(log(), log().indexOf("Connection refused") > 0);
				assertFalse(ui(new Callable<Boolean>() {
					public Boolean call() {
						return Boolean.valueOf(window.getShell().isDisposed() || window.getConMessageServer().isConnected());
					}
				}).booleanValue());
			}
		});
	}
	/** The recent message servers come back from the file in the order they were used. */
	@Test
	public void recentListKeepsOrder() throws Exception {
		// SyncGUIParams keeps its file under user.home, so a fresh temporary home isolates the
		// test; the old value is restored in finally.
		String home = System.getProperty("user.home");
		System.setProperty("user.home", Files.createTempDirectory("params").toString());
		try {
			SyncGUIParams params = new SyncGUIParams();
			params.saveParameters(false);
			ConMessageServer older = new ConMessageServer(), newer = new ConMessageServer();
			older.setConnectParam("older", -1, null, -1, 1, "", false);
			newer.setConnectParam("newer", -1, null, -1, 2, "", false);
			// Entries are keyed by their toString, older put first and newer second.
			params.getLRU_MSG().put(older.toString(), older);
			params.getLRU_MSG().put(newer.toString(), newer);
			params.saveParameters(true);
			SyncGUIParams loaded = new SyncGUIParams();
			loaded.loadParameters();
			Object[] servers = loaded.getLRU_MSG().values().toArray();
			// The last value of the reloaded map must be newer, the most recently put entry, with
			// admin port 2.
			assertEquals("newer", ((ConMessageServer) servers[servers.length - 1]).getMsgHost());
		} finally {
			System.setProperty("user.home", home);
		}
	}
}
