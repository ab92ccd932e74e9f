package com.sap.sdb.syncMan.gui;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.ServerConfig;
import com.sap.sdb.msgServer.ServerTest;
import com.sap.sdb.syncMan.design.Column;
import com.sap.sdb.syncMan.design.ColumnGroup;
import com.sap.sdb.syncMan.design.DesignSQLLayer;
import com.sap.sdb.syncMan.design.Participant;
import com.sap.sdb.syncMan.design.ParticipantConfig;
import com.sap.sdb.syncMan.design.ReplicationTable;
import com.sap.sdb.syncMan.design.UnitTable;
import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.test.CreateExampleTables;
import com.sap.sdb.syncMan.tool.ConDataBase;
import com.sap.sdb.syncMan.util.ColumnDesc;
import com.sap.sdb.syncMan.util.GenUID;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * SyncManGUI started by its main() on the MinDB stand-in: the design (and master) database
 * "master" and a client database "client" with the example tables, and a message server on free
 * loopback ports. A job runs on its own thread while main() runs the window; widget work goes
 * through ui().
 */
class GuiFixture {
	static final String DRIVER = "com.sap.sdb.minDB.DriverMinDB";
	static final String USER = "DBSERVICE";
	static final String PASSWORD = "SECRET";
	static final String TRIGGERS = "select count(*) from INFORMATION_SCHEMA.TRIGGERS where EVENT_OBJECT_SCHEMA = 'USER1_CLIENT'";
	/** the admin password of the sample configuration, lower case: given quoted */
	static final String MS_PASSWORD = "\"msgadmin\"";

	static File s_dir;
	static String s_home;
	static Server s_server;
	static int s_jndiPort, s_jmsPort, s_adminPort;

	interface Job {
		void run(SyncManGUI window) throws Exception;
	}

	interface UiJob {
		void run() throws Exception;
	}

	static void setUp() throws Exception {
		s_dir = Files.createTempDirectory("syncmangui").toFile();
		System.setProperty("mindb.dir", s_dir.getPath());
		// syncmangui.properties goes to the user's home
		s_home = System.getProperty("user.home");
		System.setProperty("user.home", s_dir.getPath());
		CreateExampleTables.main(new String[] {"-masterDriver", DRIVER, "-clientDriver", DRIVER,
			"-masterURL", "jdbc:mindb://master", "-clientURL", "jdbc:mindb://client"});
		// a table without LONG columns, on the master and the client
		execute("master", "CREATE TABLE USER_MASTER.PART (PNO INTEGER NOT NULL PRIMARY KEY, NAME CHAR(20))");
		execute("master", "INSERT INTO USER_MASTER.PART VALUES (1, 'bolt'), (2, 'nut')");
		execute("client", "CREATE TABLE USER1_CLIENT.PART (PNO INTEGER NOT NULL PRIMARY KEY, NAME CHAR(20))");
		s_jndiPort = ServerTest.freePort();
		s_jmsPort = ServerTest.freePort();
		s_adminPort = ServerTest.freePort();
		Hashtable options = new Hashtable();
		options.put("jndi.port", String.valueOf(s_jndiPort));
		options.put("jms.port", String.valueOf(s_jmsPort));
		options.put("admin.port", String.valueOf(s_adminPort));
		options.put("admin.password", "msgadmin");
		s_server = new Server(new ServerConfig("src/main/resources/com/sap/sdb/msgServer/msgServer.xml", options), options);
		s_server.start();
	}

	static void tearDown() {
		if (s_server != null) s_server.shutdown();
		s_server = null;
		System.setProperty("user.home", s_home);
	}

	static String[] args(String[] more) {
		String[] args = {"-j", DRIVER,
			"-n", "master", "-d", "MASTER", "-user", USER, "-password", PASSWORD,
			"-msgserver_host", "127.0.0.1", "-msgserver_port", String.valueOf(s_jmsPort),
			"-jndiserver_host", "127.0.0.1", "-jndiserver_port", String.valueOf(s_jndiPort),
			"-msgserver_admin_port", String.valueOf(s_adminPort), "-msgserver_password", MS_PASSWORD};
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return all;
	}

	/**
	 * Starts SyncManGUI.main with the connection options (and more), runs the job against its
	 * window and closes the window unless the job did.
	 */
	static void runGui(final Job job, String... more) throws Throwable {
		Field[] fields = SyncManGUI.class.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			// the options main() parsed last time
			if (fields[i].getName().startsWith("cmd_")) fields[i].set(null, null);
		}
		final Thread main = Thread.currentThread();
		final Throwable[] failure = new Throwable[1];
		Thread driver = new Thread("GUI job") {
			public void run() {
				try {
					final SyncManGUI window = waitForWindow(main);
					try {
						job.run(window);
					} finally {
						try {
							ui(new UiJob() {
								public void run() {
									// dialogs a failed job left open
									for (Shell shell = dialog(); shell != null; shell = dialog()) shell.dispose();
									if (window.getShell() != null) window.close();
								}
							});
						} catch (SWTException ex) {
							// the job ended the program
							if (!s_display.isDisposed()) throw ex;
						}
					}
				} catch (Throwable ex) {
					failure[0] = ex;
				}
			}
		};
		driver.start();
		SyncManGUI.main(args(more));
		driver.join();
		if (failure[0] != null) throw failure[0];
	}

	static Display s_display;

	private static SyncManGUI waitForWindow(Thread main) throws Exception {
		for (int i = 0; i < 300; i++) {
			s_display = Display.findDisplay(main);
			if (s_display != null) {
				SyncManGUI window = ui(new Callable<SyncManGUI>() {
					public SyncManGUI call() {
						Shell[] shells = s_display.getShells();
						for (int j = 0; j < shells.length; j++) {
							if (shells[j].getData() instanceof SyncManGUI && shells[j].isVisible())
								return (SyncManGUI) shells[j].getData();
						}
						return null;
					}
				});
				if (window != null) return window;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window");
	}

	static <T> T ui(final Callable<T> call) throws Exception {
		final Object[] result = new Object[1];
		final Throwable[] failure = new Throwable[1];
		s_display.syncExec(new Runnable() {
			public void run() {
				try {
					result[0] = call.call();
				} catch (Throwable ex) {
					failure[0] = ex;
				}
			}
		});
		if (failure[0] instanceof Error) throw (Error) failure[0];
		if (failure[0] != null) throw (Exception) failure[0];
		return (T) result[0];
	}

	static void ui(final UiJob job) throws Exception {
		ui(new Callable<Object>() {
			public Object call() throws Exception {
				job.run();
				return null;
			}
		});
	}

	/** Waits (up to 30 s) until the condition, asked on the UI thread, holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (ui(condition).booleanValue()) return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Starts the job on the UI thread without waiting for it (it opens a dialog), then answers the
	 * dialog: the text into its first text field (if not null), then the button pressed.
	 */
	static void answer(final UiJob opensDialog, final String text, final String button) throws Exception {
		final boolean[] done = new boolean[1];
		s_display.asyncExec(new Runnable() {
			public void run() {
				try {
					opensDialog.run();
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				} finally {
					done[0] = true;
				}
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Shell shell = dialog();
				if (shell == null)
					return Boolean.valueOf(done[0]);
				if (text != null) ((Text) find(shell, Text.class, null)).setText(text);
				((Button) find(shell, Button.class, button)).notifyListeners(SWT.Selection, null);
				return Boolean.TRUE;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(done[0]);
			}
		});
	}

	/** The last opened dialog's shell, or null. */
	static Shell dialog() {
		Shell[] shells = s_display.getShells();
		Shell dialog = null;
		for (int i = 0; i < shells.length; i++) {
			if (shells[i].isVisible() && shells[i].getData() instanceof Window && !(shells[i].getData() instanceof SyncManGUI))
				dialog = shells[i];
		}
		return dialog;
	}

	/**
	 * Presses the button of the last opened dialog, as soon as there is one, without waiting on
	 * what it opens in turn; returns when that dialog is no longer the last.
	 */
	static void press(final String button) throws Exception {
		final Shell[] pressed = new Shell[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				pressed[0] = dialog();
				if (pressed[0] == null) return Boolean.FALSE;
				final Button b = (Button) find(pressed[0], Button.class, button);
				s_display.asyncExec(new Runnable() {
					public void run() {
						b.notifyListeners(SWT.Selection, null);
					}
				});
				return Boolean.TRUE;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(pressed[0].isDisposed() || dialog() != pressed[0]);
			}
		});
	}

	/** The first control of the type (and text) under the composite. */
	static Control find(Composite parent, Class type, String text) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i]) && (text == null || text.equals(((Button) children[i]).getText().replace("&", ""))))
				return children[i];
			if (children[i] instanceof Composite) {
				Control found = find((Composite) children[i], type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * On the UI thread: the unit UNIT1 as the Replication Units tab makes it through the calls its
	 * dialogs make on OK: the master, the prepared table PART with a column group NAMES (NAME),
	 * added to the unit and its groups checked in the unit table's column-group viewer, the client
	 * CLIENT1 with its tables in USER1_CLIENT and the constraint PNO > 0, both configured for the
	 * MinDB driver. The master's unit table stays selected. Returns master and client.
	 */
	static Participant[] makeUnit(SyncManGUI window) throws Exception {
		ConDataBase con = window.getConMetaData();
		UnitControl units = (UnitControl) field(window, "m_unitControl");
		long designID = GenUID.getNext();
		Participant master = new Participant(designID, designID, "UNIT1", 2, "master", "MASTER", USER, "", true, false);
		Participant client = new Participant(designID, GenUID.getNext(), "CLIENT1", 2, "client", "CLIENT", USER, "", false, false);
		client.setPassWord(PASSWORD);
		DesignSQLLayer.insertRepTable(con, "USER_MASTER", "PART");
		DesignSQLLayer.insertParticipant(con, master, false);
		DesignSQLLayer.alterParticipantConfig(con, new ParticipantConfig("master", "MASTER", false, DRIVER));
		ReplicationTable repTable = DesignSQLLayer.selectRepTable(con, con.getHost(), con.getDataBase(), "USER_MASTER", "PART");
		repTable.loadColumnGroups(con);
		ColumnGroup group = new ColumnGroup("NAMES", GenUID.getNext());
		repTable.addColumnGroup(group);
		repTable.assignColumnToColumnGroup(group, repTable.singleColumnGroup().getColumnByName("NAME"));
		DesignSQLLayer.alterRepTable(con, repTable);
		DesignSQLLayer.tableForReplication(con, designID, repTable);
		SyncManGUI.commitConnection(con);
		units.drawControl();
		select(units, DesignSQLLayer.selectUnitTables(con, designID, designID).get(0));
		TableViewer groups = (TableViewer) field(units, "_replicationTableViewer");
		TableItem[] items = groups.getTable().getItems();
		String property = (String) units.getTableColumnNames().get(0);
		for (int i = 0; i < items.length; i++) {
			if (groups.getCellModifier().canModify(items[i].getData(), property))
				groups.getCellModifier().modify(items[i], property, Boolean.TRUE);
		}
		groups.refresh();
		DesignSQLLayer.insertParticipant(con, client, true);
		DesignSQLLayer.alterParticipantConfig(con, new ParticipantConfig("client", "CLIENT", false, DRIVER));
		DesignSQLLayer.setUnitTableSchemas(con, client.getParticipantID(), "USER1_CLIENT");
		UnitTable table = (UnitTable) DesignSQLLayer.selectUnitTables(con, designID, client.getParticipantID()).get(0);
		table.loadColumns(con);
		Column key = (Column) table.getColumns().get(0);
		key.setConstraintType(ColumnDesc.CONSTRAINT_GREATER);
		key.setConstraintValue1("0");
		DesignSQLLayer.alterColumn(con, client.getParticipantID(), table.getTableID(), key);
		DesignSQLLayer.alterUnitTable(con, table);
		SyncManGUI.commitConnection(con);
		return new Participant[] {master, client};
	}

	/** Selects the tree's element of the same class whose caption starts with the element's. */
	static void select(Object control, Object element) throws Exception {
		TreeViewer tree = (TreeViewer) field(control, "_tree");
		tree.expandAll();
		TreeItem item = find(tree.getTree().getItems(), element);
		if (item == null) throw new AssertionError("not in the tree: " + element);
		tree.setSelection(new StructuredSelection(item.getData()), true);
	}

	static TreeItem find(TreeItem[] items, Object element) {
		for (int i = 0; i < items.length; i++) {
			Object data = items[i].getData();
			if (data.getClass() == element.getClass() && data.toString().startsWith(element.toString())) return items[i];
			TreeItem found = find(items[i].getItems(), element);
			if (found != null) return found;
		}
		return null;
	}

	/** A private field of the object (or of its classes above). */
	static Object field(Object object, String name) throws Exception {
		for (Class c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(object);
			} catch (NoSuchFieldException ex) {
				// on to the class above
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The protocol pane's text. */
	static String log() throws Exception {
		return ui(new Callable<String>() {
			public String call() throws Exception {
				Field f = SyncManGUI.class.getDeclaredField("_protocolViewer");
				f.setAccessible(true);
				return ((org.eclipse.jface.text.TextViewer) f.get(null)).getDocument().get();
			}
		});
	}

	static void execute(String host, String sql) throws SQLException {
		execute(host, USER, PASSWORD, sql);
	}

	static void execute(String host, String user, String password, String sql) throws SQLException {
		try (Connection con = DriverManager.getConnection("jdbc:mindb://" + host, user, password)) {
			con.createStatement().executeUpdate(sql);
		}
	}

	static int count(String host, String sql) throws SQLException {
		try (Connection con = DriverManager.getConnection("jdbc:mindb://" + host, USER, PASSWORD)) {
			ResultSet result = con.createStatement().executeQuery(sql);
			result.next();
			return result.getInt(1);
		}
	}
}
