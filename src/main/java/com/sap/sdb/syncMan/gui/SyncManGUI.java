/*
 * Builds and runs an SWT/JFace desktop window for managing replication: replication tables,
 * replication units with their participants, and a monitor of message-server destinations, in
 * three tabs above a read-only log viewer. main first parses the command line into the static cmd_
 * fields. It then constructs the window, whose constructor reads those fields, loads saved
 * settings and creates every action before the menu bar is built. If the options allow, main
 * connects to the metadata database and the message server before run() creates the widgets, opens
 * the shell and runs the event loop. Each menu recomputes its actions' enabled state and labels in
 * a menuAboutToShow listener, from the selected tab, the current selection and the state of both
 * connections.
 */
package com.sap.sdb.syncMan.gui;

import com.sap.sdb.programmargs.AccParams;
import com.sap.sdb.programmargs.PasswordPrompt;
import com.sap.sdb.syncMan.design.DesignSQLLayer;
import com.sap.sdb.syncMan.design.Participant;
import com.sap.sdb.syncMan.gui.jface_controls.MonitorControl;
import com.sap.sdb.syncMan.gui.jface_controls.ReplicationTableControl;
import com.sap.sdb.syncMan.gui.jface_controls.UnitControl;
import com.sap.sdb.syncMan.gui.jface_menu.AboutAction;
import com.sap.sdb.syncMan.gui.jface_menu.ActivateAllParticipantsAction;
import com.sap.sdb.syncMan.gui.jface_menu.ActivateParticipantAction;
import com.sap.sdb.syncMan.gui.jface_menu.ClearLogWindowAction;
import com.sap.sdb.syncMan.gui.jface_menu.DBConnectAction;
import com.sap.sdb.syncMan.gui.jface_menu.DeactivateAllParticipantsAction;
import com.sap.sdb.syncMan.gui.jface_menu.DeactivateDestinationAction;
import com.sap.sdb.syncMan.gui.jface_menu.DeleteDestinationAction;
import com.sap.sdb.syncMan.gui.jface_menu.DeleteParticipantAction;
import com.sap.sdb.syncMan.gui.jface_menu.DeleteRepUnitAction;
import com.sap.sdb.syncMan.gui.jface_menu.DeleteTableAction;
import com.sap.sdb.syncMan.gui.jface_menu.DeleteUnitTableAction;
import com.sap.sdb.syncMan.gui.jface_menu.ExitAction;
import com.sap.sdb.syncMan.gui.jface_menu.GetMessagesAction;
import com.sap.sdb.syncMan.gui.jface_menu.InitClientVersionWithLoaderAction;
import com.sap.sdb.syncMan.gui.jface_menu.InitVersionTableAction;
import com.sap.sdb.syncMan.gui.jface_menu.MSConnectAction;
import com.sap.sdb.syncMan.gui.jface_menu.MessageServerDebugOptions;
import com.sap.sdb.syncMan.gui.jface_menu.NewParticipantAction;
import com.sap.sdb.syncMan.gui.jface_menu.NewRepUnitAction;
import com.sap.sdb.syncMan.gui.jface_menu.ParticipantPropertiesAction;
import com.sap.sdb.syncMan.gui.jface_menu.ReSyncUnitAction;
import com.sap.sdb.syncMan.gui.jface_menu.RepTableAddAction;
import com.sap.sdb.syncMan.gui.jface_menu.RepTableDeleteAction;
import com.sap.sdb.syncMan.gui.jface_menu.RepTableToUnitAction;
import com.sap.sdb.syncMan.gui.jface_menu.ShowMSStatusAction;
import com.sap.sdb.syncMan.gui.jface_menu.SyncDestinationAction;
import com.sap.sdb.syncMan.tool.ConDataBase;
import com.sap.sdb.syncMan.tool.ConMessageServer;
import com.sap.sdb.syncMan.tool.ProtocolViewer;
import com.sap.sdb.syncMan.tool.Resources;
import com.sap.sdb.syncMan.util.SQLBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Main application window. It owns the metadata database connection and the message-server
 * connection. It also owns the three tab controls and every menu action, and it is the object
 * handed to actions that need to call back into the window.
 */
public class SyncManGUI extends ApplicationWindow {
  // commandline parameters
  static String cmd_host = null;
  /**
   * These static fields are filled by main before the window is built and are read afterwards by
   * the constructor, the autoconnect block, activateAllUnits and getSecurityProvider. Null means
   * the option was not given; when parsing, an empty string counts as not given too.
   */
  static String cmd_database = null;
  static String cmd_additionalURL = null;
  static String cmd_user = null;
  static String cmd_password = null;
  /**
   * Compared case-insensitively with "ssl" before connecting; any other value, or no value,
   * connects without SSL.
   */
  static String cmd_db_ssl = null;
  static String cmd_ms_password = null;
  static String cmd_msg_server = null;
  static String cmd_jndi_server = null;
  static String cmd_ms_admin_port = null;
  static String cmd_ms_msg_port = null;
  static String cmd_ms_jndi_port = null;
  /**
   * Same rule as cmd_db_ssl, for the message-server connection.
   */
  static String cmd_ms_ssl = null;
  static String cmd_jdbcdriver = null;
  static String cmd_access_key = null;
  /**
   * Holds the option text itself, since -activateunits takes no value. Only whether it is non-null
   * matters: it makes main activate every installed participant, sync destinations and exit
   * without opening the window.
   */
  static String cmd_activate_units = null;
  /**
   * Set only by -security_provider. The access-key branch passes whatever value it holds at that
   * moment to AccParams, so -security_provider has to come before -A or -access_key on the command
   * line to affect how the key is loaded.
   */
  static String cmd_security_provider = null;

  private ConDataBase m_conMetaData = null;                  // metadata database connection
  private ConMessageServer m_conMessageServer = null;        // connection to the message server
  /**
   * Static, and created in createContents. SQLBuilder is recreated with it so that protocol output
   * lands in the lower pane.
   */
  private static ProtocolViewer _protocolViewer = null;      // which contains logging etc.
  private ReplicationTableControl _replicationTableControl;
  private UnitControl m_unitControl;
  private MonitorControl _monitorControl;

  private DBConnectAction _metaDataConnectAction;       // connect to local db
  private MSConnectAction _msgConnectAction;            // connet to msg server
  private ExitAction _exitAction;                       // exit syncman

  private ClearLogWindowAction _clearLogWindowAction;   // clear the log window

  private RepTableAddAction m_actionRepTableAdd;
  private RepTableDeleteAction m_actionRepTableDelete;
  private RepTableToUnitAction m_repTableToUnit;

  private NewRepUnitAction m_actionNewRepUnit;
  private NewParticipantAction m_actionNewParticipant;
  private ParticipantPropertiesAction m_participantPropertiesAction;
  private ActivateParticipantAction m_activateParticipantAction;
  private DeleteRepUnitAction m_deleteRepUnit;
  private InitVersionTableAction m_initVersionTable;
  private DeleteParticipantAction m_deleteParticipantAction;
  private DeleteUnitTableAction m_deleteUnitTableAction;
  private ActivateAllParticipantsAction m_activateAllParticipantsAction;
  private DeactivateAllParticipantsAction m_deactivateAllParticipantsAction;

  private ShowMSStatusAction m_actionMsgServerStatus;   // show message server status
  private MessageServerDebugOptions m_actionMsgServerDebugOptions;
  private SyncDestinationAction m_actionSyncDestination;
  // delete destination on message server
  private DeleteDestinationAction m_deleteDestinationAction;
  // delete table
  private DeleteTableAction m_deleteTableAction;
  // deactivate destination
  private DeactivateDestinationAction m_deactivateDestinationAction;
  private ReSyncUnitAction m_reSyncUnitAction;
  private InitClientVersionWithLoaderAction m_initClientVersionWithLoaderAction;
  private GetMessagesAction m_actionGetMessages;

  private AboutAction m_actionAbout;
  private Action m_actionRefresh;
  private Action m_actionDestinationCount;

  /**
   * Tabs are created in the order tables, units, monitor, so selection index 0, 1 and 2 is what
   * the check*Menus methods compare against.
   */
  private TabFolder m_mainTab;       // main layout

  /**
   * Pop-up menus built by createContextMenus for the three tab controls and shown by the
   * show*ContextMenu methods; the message-server one is not assigned there.
   */
  private Menu m_contextMenuRepTable;
  private Menu m_contextMenuReplicationUnit;
  private Menu m_contextMenuMessageServer;
  private Menu m_contextMenuMonitor;
  private MenuManager m_mainMenuManager;
  private MenuManager m_menuSession;
  private MenuManager m_menuRepTable;
  private MenuManager m_menuReplicationUnit;
  private MenuManager m_menuMonitor;
  private MenuManager m_menuHelp;
  /**
   * Submenus of the Session menu, rebuilt from m_params by drawDB_LRU and drawMSG_LRU whenever a
   * connection is added.
   */
  private MenuManager m_menuLRU_DB;
  private MenuManager m_menuLRU_MSG;
  private Shell m_mainShell;
 
  /**
   * Persisted user settings: window bounds and the two recently-used connection stores, loaded in
   * the constructor and saved when run() ends.
   */
  private SyncGUIParams m_params;
//Command Line Parameter for SyncGUI
  private final static String DB_HOST                 = "-database_host";         // Host
  private final static String DB_NAME                 = "-database_name";         // Database
  private final static String USER                    = "-user";                  // User
  private final static String PASSWORD                = "-password";              // Password
  private final static String ACCESS_KEY              = "-access_key";            // Access Key
  private final static String DB_ENCRYPTION           = "-database_encryption";   // SecureDatabase Connection
  private final static String MSG_ENCRYPTION          = "-msgserver_encryption";  // Secure Message Server Connection
  private final static String MSG_SERVER              = "-msgserver_host";        // Message server
  private final static String JNDI_SERVER             = "-jndiserver_host";       // Jndi server
  private final static String MSG_SERVER_PORT         = "-msgserver_port";        // Message server port
  private final static String JNDI_SERVER_PORT        = "-jndiserver_port";       // Jndi server port
  private final static String MSG_SERVER_ADMIN_PORT   = "-msgserver_admin_port";  // Message server admin port
  private final static String MSG_SERVER_PASSWORD     = "-msgserver_password";    // Message server password
  private final static String SECURITY_PROVIDER       = "-security_provider";     // Security Provider
  private final static String HELP1                   = "-help";                  // Help
  private final static String HELP2                   = "-h";                     // Help
  private final static String HELP3                   = "-?";                     // Help
  /**
   * Static so that static code (activateAllUnits, getSyncSchema) can read it. It is assigned only
   * in the constructor, so it is null until a SyncManGUI has been created.
   */
  private static String m_SyncSchema;
  
  /**
   * Create the SyncMan application window.
   */
  public SyncManGUI() {
    // No parent shell, so the window becomes a top-level shell.
    super(null);
    m_SyncSchema = "SYNCHRONIZATIONSERVICE";
    m_params = new SyncGUIParams();
    // Resources must exist before any getString call below. Any exception from these three steps
    // is dropped, so the window still starts with whatever m_params holds at that point.
    try{
      Resources.createInstance();
      // Created without a viewer first; createContents destroys this instance and creates one
      // bound to the ProtocolViewer once that widget exists.
      SQLBuilder.createInstance( (ProtocolViewer)null );
      m_params.loadParameters();
    }
    catch(Exception ex){
    }
    // The schema and the security provider come from the static fields, so main must parse the
    // command line before constructing the window.
    m_conMetaData = new ConDataBase(getShell(),cmd_security_provider,m_SyncSchema,true,true);
    // A driver given with -j or -driver takes precedence; otherwise the default MaxDB JDBC driver
    // class is used.
    if((cmd_jdbcdriver != null) && (cmd_jdbcdriver.length() > 0)) {
      m_conMetaData.setJDBCDriver(cmd_jdbcdriver);
    } else {
      m_conMetaData.setJDBCDriver("com.sap.dbtech.jdbc.DriverSapDB");
    }
    // Created but not connected; main's autoconnect or the Session menu connects it later.
    m_conMessageServer = new ConMessageServer(getShell());

    // Must run before addMenuBar: JFace builds the menu manager at that call through
    // createMenuManager, which inserts these action objects into the menus, and they would be null
    // otherwise.
    createActions();
    addToolBar(SWT.NONE);
    addMenuBar();
  }

  /**
   * Drops the references to every action after the connections are closed, as the last step of
   * close before the shell itself is closed.
   */
  private void destroyActions() {
    // about    
    m_actionAbout                    = null;
    
    // session
    _metaDataConnectAction          = null;
    _msgConnectAction               = null;
    _exitAction                     = null;

    // session
    _clearLogWindowAction           = null;

    // replication table
    m_actionRepTableAdd             = null;
    m_actionRepTableDelete          = null;
    m_repTableToUnit                = null;
    
    // replication unit
    m_actionNewRepUnit              = null;
    m_actionNewParticipant          = null;
    m_participantPropertiesAction   = null;
    m_activateParticipantAction     = null;
    m_activateAllParticipantsAction = null;
    m_deactivateAllParticipantsAction = null;
    m_deleteRepUnit                 = null;
    m_initVersionTable              = null;
    m_reSyncUnitAction              = null;
    m_initClientVersionWithLoaderAction = null;
    m_deleteParticipantAction       = null;
    m_deleteUnitTableAction         = null;

    // monitor
    m_actionMsgServerStatus   = null;
    m_actionGetMessages       = null;
    m_actionMsgServerDebugOptions = null;
    m_deleteDestinationAction = null;
    m_deleteTableAction       = null;
    m_deactivateDestinationAction = null;
    m_actionSyncDestination   = null;
    m_actionDestinationCount  = null;
  }
  

  /**
   * Actions that need the window or a connection get them through their constructors. The others
   * get their target control later, through setControl in createContents, because the controls do
   * not exist until the shell is created.
   */
  private void createActions() {
    // help, about
    m_actionAbout = new AboutAction(this);
    _metaDataConnectAction = new DBConnectAction(this,m_conMetaData);
    _msgConnectAction = new MSConnectAction(this,m_conMessageServer);
    _exitAction = new ExitAction(this);
    _clearLogWindowAction = new ClearLogWindowAction(this);
    
    m_actionRepTableAdd             = new RepTableAddAction();
    m_actionRepTableDelete          = new RepTableDeleteAction();
    m_repTableToUnit                = new RepTableToUnitAction();

    m_actionNewRepUnit              = new NewRepUnitAction();
    m_actionNewParticipant          = new NewParticipantAction();
    m_participantPropertiesAction   = new ParticipantPropertiesAction();
    m_activateParticipantAction     = new ActivateParticipantAction();
    m_activateAllParticipantsAction = new ActivateAllParticipantsAction();
    m_deactivateAllParticipantsAction = new DeactivateAllParticipantsAction();
    m_deleteRepUnit                 = new DeleteRepUnitAction();
    m_initVersionTable              = new InitVersionTableAction();
    m_reSyncUnitAction              = new ReSyncUnitAction();
    m_initClientVersionWithLoaderAction = new InitClientVersionWithLoaderAction();
    m_deleteParticipantAction       = new DeleteParticipantAction();
    m_deleteUnitTableAction         = new DeleteUnitTableAction();

    m_actionMsgServerStatus         = new ShowMSStatusAction();
    m_actionGetMessages             = new GetMessagesAction();
    m_actionMsgServerDebugOptions   = new MessageServerDebugOptions();
    m_deleteDestinationAction       = new DeleteDestinationAction();
    m_deleteTableAction             = new DeleteTableAction();
    m_deactivateDestinationAction   = new DeactivateDestinationAction();
    m_actionSyncDestination         = new SyncDestinationAction();

    // _monitorControl is assigned only in createContents. checkMonitorMenus enables this action
    // only while the monitor tab is selected and the control exists.
    m_actionRefresh = new Action(Resources.getString("Action.Refresh")){
      public void run(){
        _monitorControl.drawTree();
      }
    };
    // Enabled by checkMonitorMenus only when a destination is selected and the message server is
    // connected.
    m_actionDestinationCount = new Action(Resources.getString("Action.Synchronization_Message_Count")){
      public void run(){
        _monitorControl.showDestinationCount();
      }
    };
    
  }
  /**
   * Create contents of the application window.
   * @param parent
   */
  protected Control createContents(Composite parent) {
    // Replaces the placeholder title that configureShell set when the shell was created.
    getShell().setText(Resources.getString("SyncManGUI.SyncronizationManagerGUI"));         //$NON-NLS-1$
    getShell().setImage(Resources.getImage("in_out"));
    // Vertical split: the tab folder on top and the protocol viewer below, sized 8:1 by setWeights
    // further down.
    SashForm sashMainHorizontal = new SashForm(parent,SWT.VERTICAL);
    
    m_mainTab = new TabFolder(sashMainHorizontal,SWT.NULL);
    m_mainTab.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
      }
    });
    // Read-only log pane; SQLBuilder.writeProt output is shown here once SQLBuilder is rebound to
    // it.
    _protocolViewer = new ProtocolViewer(sashMainHorizontal,SWT.H_SCROLL | SWT.V_SCROLL);
    _protocolViewer.setEditable(false);
    // The destroy/create pair rebinds the SQLBuilder singleton from the null viewer used in the
    // constructor to this pane. On failure the exception is written through whatever instance
    // remains.
    try {
      SQLBuilder.destroyInstance();
      SQLBuilder.createInstance(_protocolViewer);
    }
    catch(Exception ex) {
      SQLBuilder.writeProt(ex);
    }
    SQLBuilder.writeProt(Resources.getString("SyncManGUI.WelcometoMaxDB"), false);
    // Each tab page gets its own SashForm. They are tied to their tabs through TabItem.setControl
    // below.
    SashForm sashTables = new SashForm(m_mainTab,SWT.VERTICAL);
    SashForm sashUnits = new SashForm(m_mainTab,SWT.VERTICAL);
    SashForm sashMonitor = new SashForm(m_mainTab,SWT.VERTICAL);

    _replicationTableControl = new ReplicationTableControl(this,sashTables);
    // Mouse button 3 is the right button. The event position is relative to the control, so
    // toDisplay converts it to screen coordinates before the pop-up menu is placed.
    _replicationTableControl.addMouseListener(new MouseAdapter() {
      public void mouseDown(MouseEvent e) {
        if(e.button == 3) {
          SyncManGUI.this.showRepTableContextMenu(_replicationTableControl.toDisplay(e.x,e.y));
        }
      }
    });
    // The table add/delete actions act on this control, so they can only be wired after it has
    // been created.
    m_actionRepTableAdd.setControl(_replicationTableControl);
    m_actionRepTableDelete.setControl(_replicationTableControl);

    // Every replication-unit action and the sync-destination action below work on this one
    // control.
    m_unitControl = new UnitControl(this,sashUnits);

    m_actionNewRepUnit.setControl(m_unitControl);
    m_actionNewParticipant.setControl(m_unitControl);
    m_participantPropertiesAction.setControl(m_unitControl);
    m_activateParticipantAction.setControl(m_unitControl);
    m_activateAllParticipantsAction.setControl(m_unitControl);
    m_deactivateAllParticipantsAction.setControl(m_unitControl);
    m_deleteRepUnit.setControl(m_unitControl);
    m_deleteParticipantAction.setControl(m_unitControl);
    m_reSyncUnitAction.setControl(m_unitControl);
    m_initVersionTable.setControl(m_unitControl);
    m_initClientVersionWithLoaderAction.setControl(m_unitControl);
    m_deleteUnitTableAction.setControl(m_unitControl);
    m_repTableToUnit.setControl(m_unitControl);
    m_actionSyncDestination.setControl(m_unitControl);

    _monitorControl = new MonitorControl(this,sashMonitor);
    m_actionMsgServerStatus.setControl(_monitorControl);
    m_actionGetMessages.setControl(_monitorControl);
    m_actionMsgServerDebugOptions.setControl(_monitorControl);
    m_deleteDestinationAction.setControl(_monitorControl);
    m_deleteTableAction.setControl(_monitorControl);
    m_deactivateDestinationAction.setControl(_monitorControl);
    // The tab folder gets 8/9 of the height and the log pane 1/9.
    sashMainHorizontal.setWeights(new int[] {8,1});

    // Creation order fixes the tab indexes: 0 tables, 1 units, 2 monitor.
    // checkReplicationTableMenus, checkParticipantMenus and checkMonitorMenus depend on these
    // numbers.
    TabItem tabTables = new TabItem(m_mainTab,SWT.NULL);
    tabTables.setText(Resources.getString("SyncManGUI.ReplicationTables"));
    TabItem tabUnits = new TabItem(m_mainTab,SWT.NULL);
    tabUnits.setText(Resources.getString("SyncManGUI.ReplicationUnits"));
    TabItem tabMonitor = new TabItem(m_mainTab,SWT.NULL);
    tabMonitor.setText(Resources.getString("SyncManGUI.Monitor"));
    tabTables.setControl (sashTables);
    tabUnits.setControl (sashUnits);
    tabMonitor.setControl (sashMonitor);
    // main connects before calling run(), and run() calls create(), which calls this method.
    // Connections already opened from the command line are therefore drawn here, when the controls
    // first exist.
    if(m_conMetaData.isConnected()) {
      drawDataBaseItems();
    }
    if(getConMessageServer().isConnected()) {
      drawMessageServerItems();
    }
    // Last step, because the context menus are attached to the three controls created above.
    createContextMenus();
    return sashMainHorizontal;
  }

  /**
   * Create the menu manager.
   * @return the menu manager
   */
  protected MenuManager createMenuManager() {
    // insertAfter with the same group id always places the new item directly after the marker, so
    // items inserted later appear higher. For the Session menu the final order is DB connect, MS
    // connect, separator, ExitSeparator, clear log, exit, separator, recent databases, recent
    // message servers.
    m_mainMenuManager = new MenuManager(Resources.getString("SyncManGUI.TheMenu"));                  // TheMenu
    m_menuSession = new MenuManager(Resources.getString("SyncManGUI.Session"));                  // Session
    // Connect and disconnect labels and the enabled state are recomputed each time the menu opens,
    // not when the connection changes.
    m_menuSession.addMenuListener( new IMenuListener() {
      public void menuAboutToShow(IMenuManager mgr) {
        checkSessionMenus();
      }
    });
    m_mainMenuManager.add(m_menuSession);
    
    // Session

    m_menuSession.add(new GroupMarker("ConnectionGroup"));

    // LRU
    m_menuSession.insertAfter("ConnectionGroup", new Separator("ExitSeparator"));
    // last recently used connections
    m_menuLRU_MSG = new MenuManager(Resources.getString("SyncManGUI.Recent_MessageServers"));        // Recent Message Servers
    m_menuSession.insertAfter("ExitSeparator", m_menuLRU_MSG);
    // Fills the submenu from the stored message-server entries; needs m_params, loaded in the
    // constructor.
    drawMSG_LRU();
    m_menuLRU_DB = new MenuManager(Resources.getString("SyncManGUI.Recent_Databases"));             // Recent Databases
    drawDB_LRU();
    m_menuSession.insertAfter("ExitSeparator", m_menuLRU_DB);
    m_menuSession.insertAfter("ExitSeparator",new Separator("LRU_DB_Separator"));
    // end LRU
    m_menuSession.insertAfter("ExitSeparator", _exitAction);
    m_menuSession.insertAfter("ExitSeparator", _clearLogWindowAction);
    m_menuSession.insertAfter("ConnectionGroup", new Separator("XMLSeparator" ));
    m_menuSession.insertAfter("ConnectionGroup", _msgConnectAction);
    m_menuSession.insertAfter("ConnectionGroup", _metaDataConnectAction);

    // The leading & makes the first character of the translated title the keyboard mnemonic.
    m_menuRepTable = new MenuManager("&" + Resources.getString("SyncManGUI.ReplicationTables")); //$NON-NLS-1$ //$NON-NLS-2$
    m_mainMenuManager.add(m_menuRepTable);

    createRepTableMenu(m_menuRepTable);

    m_menuReplicationUnit = new MenuManager("Replication &Units"); //$NON-NLS-1$
    m_mainMenuManager.add(m_menuReplicationUnit);
    createReplicationUnitMenu(m_menuReplicationUnit);

    // Each menu is filled by a create*Menu helper, and the same helpers build the context menus,
    // so both show the same action instances and the same enable rules.
    m_menuMonitor = new MenuManager("M&onitor");
    m_mainMenuManager.add(m_menuMonitor);
    createMonitorControlMenu(m_menuMonitor);

    m_menuHelp = new MenuManager("&Help"); //$NON-NLS-1$
    m_mainMenuManager.add(m_menuHelp);
    // refresh menu before show
    m_menuHelp.addMenuListener( new IMenuListener() {
      public void menuAboutToShow(IMenuManager mgr) {
        checkHelpMenus();
      }
    });
    m_menuHelp.add( new GroupMarker(Resources.getString("SyncManGUI.HelpMenu")));     // HelpMenu
    // The marker id and the insertAfter lookup use the same resource key, so they name the same
    // group.
    m_menuHelp.insertAfter( Resources.getString("SyncManGUI.HelpMenu"), m_actionAbout);

    return m_mainMenuManager;
  }

  /**
   * Create the toolbar manager.
   * @param style
   * @return the toolbar manager
   */
  protected ToolBarManager createToolBarManager(int style) {
    // The style argument is not passed on; the toolbar is always flat and wrapping.
    return new ToolBarManager(SWT.FLAT | SWT.WRAP);
  }

  /**
   * Open the window and run the event loop until the shell is disposed.
   */
  public void run() {
    // open() does not block here. The window's own dispatch loop below runs until the shell is
    // disposed. Saved bounds replace the initial size chosen during create(), before the shell is
    // shown: a shell resized after open() leaves trees and tables of tabs not yet shown undrawn.
    create();
    m_mainShell = getShell();
    m_mainShell.setBounds(m_params.getX(), m_params.getY(),m_params.getWidth(),m_params.getHeight());
    open();
    // Copies the bounds into m_params while the shell is being disposed, because they can no
    // longer be read once it is gone. They are written to storage after the loop ends.
    m_mainShell.addDisposeListener( new DisposeListener(){
      public void widgetDisposed(DisposeEvent e){
        SyncManGUI.this.m_params.setX( SyncManGUI.this.m_mainShell.getBounds().x);
        SyncManGUI.this.m_params.setY( SyncManGUI.this.m_mainShell.getBounds().y);
        SyncManGUI.this.m_params.setWidth( SyncManGUI.this.m_mainShell.getBounds().width);
        SyncManGUI.this.m_params.setHeight( SyncManGUI.this.m_mainShell.getBounds().height);
      }
    });
    // The display of the UI thread that created the shell; the loop below must run on that same
    // thread.
    Display display = Display.getCurrent();

    // Standard SWT loop: process pending events, and sleep when there are none, until the shell is
    // closed.
    while (!m_mainShell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    try {
      // Saved after the loop so that the bounds captured by the dispose listener are included; an
      // I/O failure is only logged.
      m_params.saveParameters(true);
    } catch(IOException ex){
      SQLBuilder.writeProt(ex);
    }
    // Torn down after the save so that a save error can still be written through SQLBuilder.
    SQLBuilder.destroyInstance();
    display.dispose();

  }

  public void displayHelp() {
    String text="No yet implemented.";                                    //$NON-NLS-1$
    MessageDialog.openInformation(getShell(), "MaxDB", text);
  }
  /**
   * The dialog title and body both come from the resource bundle; the body is the version string.
   */
  public void displayAbout() {
    MessageDialog.openInformation(getShell(),  Resources.getString("SyncManGUI.MaxDB"),
        Resources.getString("GUI_Version"));
  }

  /**
   * Close the application.
   */
  public boolean close() {
    closeDatabaseConnections();
    closeMSConnection();
    Resources.destroyInstance();
    destroyActions();
    return super.close();
  }
  /**
   * print the command line usage and exit
   */
  private static void displayCmdHelp() {
    System.out.println(DB_HOST+"  | -n        // host");                                  //$NON-NLS-1$
    System.out.println(DB_NAME+"  | -d        // database");                              //$NON-NLS-1$
    System.out.println(USER+"                       // user");                            //$NON-NLS-1$
    System.out.println(PASSWORD+"                   // password");                        //$NON-NLS-1$
    System.out.println(DB_ENCRYPTION+" ssl    // use a ssl socket");        //$NON-NLS-1$
    System.out.println(MSG_SERVER+"             // message server");       //$NON-NLS-1$
    System.out.println(MSG_SERVER_PORT+"             // message server port");           //$NON-NLS-1$
    System.out.println(JNDI_SERVER+"            // jndi server");           //$NON-NLS-1$
    System.out.println(JNDI_SERVER_PORT+"            // jndi server port");           //$NON-NLS-1$
    System.out.println(MSG_SERVER_ADMIN_PORT+"       // message server admin port");           //$NON-NLS-1$
    System.out.println(MSG_SERVER_PASSWORD+"         // message server password");   //$NON-NLS-1$
    System.out.println(MSG_ENCRYPTION+" ssl   // use ssl sockets");         //$NON-NLS-1$
    System.out.println(SECURITY_PROVIDER+"          //class name of a security provider."); //$NON-NLS-1$
    System.out.println(HELP1+"                       // help");              //$NON-NLS-1$
    System.out.println(HELP2+"                          // help");              //$NON-NLS-1$
    System.out.println(HELP3+"                          // help");              //$NON-NLS-1$
    System.exit(0);
  }
  /**
   * Each recognised option normally consumes itself and the following value (two increments).
   * -activateunits consumes one argument, and the password options consume one when no value
   * follows. Blank arguments are skipped. Giving an option whose field already has a non-empty
   * value prints an error and exits with status 1. If a value is missing at the end, args[i+1]
   * throws, the outer catch prints the trace, and startup continues with what was parsed so far.
   */
  public static void main(String[] args) {
    try {
      int i = 0;
      while(i < args.length) {
        // An argument that trims to empty, such as "  ", is skipped without consuming a value.
        if(args[i].trim().length() < 1) {
          i++;
          continue;
        }
        // The access key supplies the database host, name, user and password, the message-server
        // and JNDI hosts, three ports, the message-server password and its SSL flag. Each
        // conflicts with the same option given earlier; given later, the option's own duplicate
        // check fires. For example "-n h1 -A key" exits at the host check.
        if (args[i].equals("-A") || args[i].equals(ACCESS_KEY)) {                        //$NON-NLS-1$
          cmd_access_key = args[i+1];
          i ++;
          i ++;
          // load Access Key
          AccParams param = new AccParams(cmd_access_key,cmd_security_provider);
          param.loadParameters();
          if((cmd_host != null) && (cmd_host.length() > 0)) {
            System.out.println("Host " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_host = param.getDBHost();
          if((cmd_database != null) && (cmd_database.length() > 0)) {
            System.out.println("Database " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_database = param.getDBName();
          if((cmd_user != null) && (cmd_user.length() > 1)) {
            System.out.println("User " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_user = param.getDBUser();
          if ((cmd_password != null) && (cmd_password.length() > 0)) {
            System.out.println("Password " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_password = param.getDBPassword();
          // The key does not set a driver, but a driver given before -A still ends the program
          // here.
          if((cmd_jdbcdriver != null) && (cmd_jdbcdriver.length() > 0)) {
            System.out.println("JDBC Driver " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          if((cmd_msg_server != null) && (cmd_msg_server.length() > 0)) {
            System.out.println("Message Server Host " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_msg_server = param.getMsgServer();
          if((cmd_jndi_server != null) && (cmd_jndi_server.length() > 0)) {
            System.out.println("Jndi Server Host " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_jndi_server = param.getJndiServer();
          if((cmd_ms_admin_port != null) && (cmd_ms_admin_port.length() > 0)) {
            System.out.println("Message Server Admin Port " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_ms_admin_port = param.getMsgSvrAdminPort();
          if((cmd_ms_jndi_port != null) && (cmd_ms_jndi_port.length() > 0)) {
            System.out.println("Jndi Port " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_ms_jndi_port = param.getJndiPort();
          if((cmd_ms_msg_port != null) && (cmd_ms_msg_port.length() > 0)) {
            System.out.println("Message Server Admin Port " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_ms_msg_port = param.getMsgPort();
          if((cmd_ms_password != null) && (cmd_ms_password.length() > 0)) {
            System.out.println("Message Server Password " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_ms_password = param.getMsgAdminPassword();
          if((cmd_ms_ssl != null) && (cmd_ms_ssl.length() > 0)) {
            System.out.println("Message Server Secure " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_ms_ssl = param.getMsg_SSL();
        }
        else {
        // Every option other than the access key is handled in this inner chain; the first
        // matching branch wins.
        if (args[i].equals("-n") || args[i].equals(DB_HOST)) {                           //$NON-NLS-1$
          if((cmd_host != null) && (cmd_host.length() > 0)) {
            System.out.println("Host " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_host = args[i+1];
          i ++;
          i ++;
        }
        else if (args[i].equals("-d") || args[i].equals(DB_NAME)) {                      //$NON-NLS-1$
          if((cmd_database != null) && (cmd_database.length() > 0)) {
            System.out.println("Database " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_database = args[i+1];
          i ++;
          i ++;
        }
        else if (args[i].equals("-u")) {                                         //$NON-NLS-1$
          //user
          StringTokenizer st = new StringTokenizer(args[i+1],",");            //$NON-NLS-1$
          if(st.hasMoreTokens()) {
            // As in the access-key branch, the user check tests length greater than 1 rather than
            // 0, so a one-character user already set does not count as a duplicate.
            if((cmd_user != null) && (cmd_user.length() > 1)) {
              System.out.println("User " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
              System.exit(1);
            }
            cmd_user = st.nextToken();
          }
          if(st.hasMoreTokens()) {
            if((cmd_password != null) && (cmd_password.length() > 0)) {
              System.out.println("Password " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
              System.exit(1);
            }
            cmd_password = st.nextToken();
            i ++;
            i ++;
          }
          else {
            i ++;
            i ++;
            if((cmd_password == null) || (cmd_password.length() < 1)) {
              cmd_password = PasswordPrompt.getPassword("Database Password:\n");
            }
          }
        }
        else if (args[i].equals(USER)) {                                               //$NON-NLS-1$
          if((cmd_user != null) && (cmd_user.length() > 1)) {
            System.out.println("User " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_user = args[i+1];
          i ++;
          i ++;
        }
        else if (args[i].equals(PASSWORD)) {                                          //$NON-NLS-1$
          if((cmd_password != null) && (cmd_password.length() > 0)) {
            System.out.println("Password " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          try {

            String tmp = args[i+1];
            if(!tmp.startsWith("-")) {
              cmd_password = tmp;
            }
          }
          catch (ArrayIndexOutOfBoundsException ex) {
          }
          // Prompting also happens when an empty string was given as the value, because an empty
          // password counts as missing.
          if((cmd_password == null) || (cmd_password.length() < 1)) {
            i ++;
            cmd_password = PasswordPrompt.getPassword("Database Password:\n");
          }
          else {
            i ++;
            i ++;
          }
        }
        else if (args[i].equals(DB_ENCRYPTION)) {                                 //$NON-NLS-1$
          if((cmd_db_ssl != null) && (cmd_db_ssl.length() > 0)) {
            System.out.println("Database Secure " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_db_ssl = args[i+1];
          i ++;
          i ++;
        }
        else if (args[i].equals(MSG_SERVER)) {                                     //$NON-NLS-1$
          if((cmd_msg_server != null) && (cmd_msg_server.length() > 0)) {
            System.out.println("Message Server Host " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_msg_server = args[i+1];
          i ++;
          i ++;
        }
        else if (args[i].equals(JNDI_SERVER)) {                                     //$NON-NLS-1$
          if((cmd_jndi_server != null) && (cmd_jndi_server.length() > 0)) {
            System.out.println("Jndi Server Host " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_jndi_server = args[i+1];
          i ++;
          i ++;
        }
        else if (args[i].equals(MSG_SERVER_PORT)) {                                     //$NON-NLS-1$
          if((cmd_ms_msg_port != null) && (cmd_ms_msg_port.length() > 0)) {
            System.out.println("Message Server Port " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_ms_msg_port = args[i+1];
          i ++;
          i ++;
        }
        else if (args[i].equals(JNDI_SERVER_PORT)) {                                  //$NON-NLS-1$
          if((cmd_ms_jndi_port != null) && (cmd_ms_jndi_port.length() > 0)) {
            System.out.println("Jndi Server Port " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_ms_jndi_port = args[i+1];
          i ++;
          i ++;
        }
        else if (args[i].equals(MSG_SERVER_ADMIN_PORT)) {                               //$NON-NLS-1$
          if((cmd_ms_admin_port != null) && (cmd_ms_admin_port.length() > 0)) {
            System.out.println("Message Server Amin Port " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_ms_admin_port = args[i+1];
          i ++;
          i ++;
        }
        else if (args[i].equals(MSG_ENCRYPTION)) {                                 //$NON-NLS-1$
          if((cmd_ms_ssl != null) && (cmd_ms_ssl.length() > 0)) {
            System.out.println("Message Server Secure " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_ms_ssl = args[i+1];
          i ++;
          i ++;
        }
        else if (args[i].equals(SECURITY_PROVIDER)) {                                  //$NON-NLS-1$
          // class name of security provider.
          cmd_security_provider= args[i+1];
          i ++;
          i ++;
        }
        else if (args[i].equals(MSG_SERVER_PASSWORD)) {                                     //$NON-NLS-1$
          if((cmd_ms_password != null) && (cmd_ms_password.length() > 0)) {
            System.out.println("Message Server Password " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          try {
            String tmp = args[i+1];
            if(!tmp.startsWith("-")) {
              cmd_ms_password = tmp;
            }
          }
          catch (ArrayIndexOutOfBoundsException ex) {
          }
          if((cmd_ms_password == null) || (cmd_ms_password.length() < 1)) {
            i ++;
            cmd_ms_password = PasswordPrompt.getPassword("Message Server Password:\n");
          }
          else {
            i ++;
            i ++;
          }
        }
        else if (args[i].equals("-j") || args[i].equals("-driver")) {                          //$NON-NLS-1$ //$NON-NLS-2$
          if((cmd_jdbcdriver != null) && (cmd_jdbcdriver.length() > 0)) {
            System.out.println("JDBC Driver " + Resources.getString("CMDLine.Error")); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(1);
          }
          cmd_jdbcdriver = args[i+1];
          i ++;
          i ++;
        }
        else if (args[i].equals(HELP1) ||
                 args[i].equals(HELP2) ||
                 args[i].equals(HELP3) ) {                                            //$NON-NLS-1$
          displayCmdHelp();
          return;
        }
        else if (args[i].equals("-activateunits")) {                                        //$NON-NLS-1$
          cmd_activate_units = args[i];
          i ++;
        }
        else {
          // Position is 1-based: with "-x" as the first argument this prints position 1 and then
          // the usage, exiting with status 0.
          System.out.println("unknown argument in command line at position " + (i+1) + ": " + args[i]); //$NON-NLS-1$ //$NON-NLS-2$
          displayCmdHelp();
          return;
        }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    
    // Created after parsing because the constructor reads cmd_jdbcdriver and
    // cmd_security_provider.
    SyncManGUI window = new SyncManGUI();
    // autoconnect using the command line
    try {
      // DB Connect
      if((cmd_database != null) && (cmd_database.length() > 0) &&
          (cmd_user != null) && (cmd_user.length() > 0) &&
          (cmd_password != null) && (cmd_password.length() > 0)) {
        boolean db_ssl = cmd_db_ssl != null && cmd_db_ssl.equalsIgnoreCase("ssl");
        window.getConMetaData().connect( cmd_host, cmd_database, cmd_user, cmd_password, db_ssl, cmd_additionalURL);
        // The connection goes into the recent-database list, and units are activated, only if
        // connect actually succeeded.
        if (window.getConMetaData().isConnected() ) {  
          window.addLRU_DB(window.getConMetaData());
          // activate all units if requested
          if(cmd_activate_units != null) {
            activateAllUnits(window);
          }
        }
      }  
      // Msg Server Connect
      if((cmd_ms_admin_port != null) && (cmd_ms_admin_port.length() > 0) &&
          (cmd_ms_password != null) && (cmd_ms_password.length() > 0)) {
        boolean msssl = cmd_ms_ssl != null && cmd_ms_ssl.equalsIgnoreCase("ssl");
        int msgPort  = -1;
        if(cmd_ms_msg_port != null && cmd_ms_msg_port.length() > 0) {
           msgPort = Integer.parseInt(cmd_ms_msg_port);
        }
        int jndiPort = -1;
        if(cmd_ms_jndi_port != null && cmd_ms_jndi_port.length() > 0) {
           jndiPort = Integer.parseInt(cmd_ms_jndi_port);
        }
        window.getConMessageServer().connect(
              cmd_msg_server, msgPort, cmd_jndi_server, jndiPort ,
              cmd_ms_admin_port != null ? Integer.parseInt(cmd_ms_admin_port):-1,
              cmd_ms_password, msssl);
        // Recorded in the recent message-server list right after connect returns.
        window.addLRU_MSG(window.getConMessageServer());
      } 
      // Checked regardless of whether the block above ran, so this logs only for an actual
      // connection.
      if(window.getConMessageServer().isConnected()) {
        SQLBuilder.writeProt(Resources.getString("SyncMan.Connected_to_message_server"), false);
        if (cmd_activate_units != null) {
          // In -activateunits mode the destinations on the message server are brought in line with
          // the metadata database before the program exits.
          UnitControl.updateMsgServerDestinations(
              window.getConMetaData(),
              window.getConMessageServer());
          SQLBuilder.writeProt(Resources.getString("SyncMan.Synchronized_destinations_on_message_server"), false);
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      System.out.println(ex.toString());
      System.exit(1);
    }
    // Batch mode: after autoconnect and activation the program exits with status 0, so run() is
    // never called and the window never opens.
    if (cmd_activate_units != null) {
      System.out.println(Resources.getString("SyncMan.Exit_from_commandline"));
      System.exit(0);
    }
    window.run();
  }

  /**
   * Two-level walk: the first query with design ID -1 returns master participants; for each
   * master, a second query by its design ID returns its participants. Every installed one is
   * activated against the separate dbTarget connection. Runs from main before run(), so no widgets
   * exist yet.
   */
  private static void activateAllUnits(SyncManGUI window) throws SQLException {
    ConDataBase dbTarget = new ConDataBase(window.getShell(),cmd_security_provider,m_SyncSchema,false,true);
    Vector masterParticipantNodes = DesignSQLLayer.selectParticipants(window.getConMetaData(),-1L,
        true,
        false);
    
    for (int j=0;j<masterParticipantNodes.size();j++)
    {
      Participant masterParticipantNode = (Participant)masterParticipantNodes.get(j);
      Vector repPart = DesignSQLLayer.selectParticipants(window.getConMetaData(),masterParticipantNode.getDesignID(),
          true,
          true);
      for (int i=0;i<repPart.size();i++)
      {
        Participant part = (Participant)repPart.get(i);
        // Participants that are not installed are skipped.
        if (part.isInstalled()){
        UnitControl.activateParticipant(window.getConMetaData(),dbTarget,part,true);
        }
      }
    }
  }
  
  /**
   * Called by JFace while the shell is created; createContents replaces this title afterwards.
   */
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(Resources.getString("SyncManGUI.New_Application"));    // New Application
  }

  public ConDataBase getConMetaData() {
    return m_conMetaData;
  }

  public ConMessageServer getConMessageServer() {
    return m_conMessageServer;
  }

  /**
   * A disconnect error is only logged. The connect action is then re-enabled if the connection is
   * now closed, and the closed message is logged even when no connection was open.
   */
  private void closeDatabaseConnections() {
    try {
      if(m_conMetaData != null && m_conMetaData.isConnected()) {
        m_conMetaData.disconnect();
      }
    }
    catch (SQLException ex) {
      SQLBuilder.writeProt(ex);
    }
    if(_metaDataConnectAction != null) {
      _metaDataConnectAction.setEnabled(!m_conMetaData.isConnected());
    }
    SQLBuilder.writeProt(Resources.getString("SyncManGUI.Database_Connection_closed"), false);
  }

  /**
   * Same pattern as closeDatabaseConnections, for the message server; an IOException from
   * disconnect is only logged.
   */
  private void closeMSConnection() {
    try {
      if(m_conMessageServer != null && m_conMessageServer.isConnected()) {
        m_conMessageServer.disconnect();
      }
    }
    catch(IOException ex) {
      SQLBuilder.writeProt(ex);      
    }
    _msgConnectAction.setEnabled(!m_conMessageServer.isConnected());
    SQLBuilder.writeProt(Resources.getString("SyncManGUI.Message_Server_Connection_closed"), false);
  }
  
  /**
   * Listener target for the Help menu; it has no state to update.
   */
  private void checkHelpMenus() {
  }

  /**
   * The connect action is disabled while a connect is in progress or the unit control is doing
   * asynchronous work. Its label switches between the connect and disconnect texts according to
   * the current connection state.
   */
  private void checkSessionMenus() {
    _metaDataConnectAction.setEnabled(!_metaDataConnectAction.isConnecting() && !m_unitControl.isAsyncWorking());    // can't connect when connecting
    if (m_conMetaData.isConnected()) {
      _metaDataConnectAction.setText(Resources.getString("Session.Application.DBDisconnect"));           // Database Disconnect
      _metaDataConnectAction.setToolTipText(Resources.getString("Session.Application.DBDisconnect"));
    } else {
      _metaDataConnectAction.setText(Resources.getString("Session.Application.DBConnect"));        // Database Connect
      _metaDataConnectAction.setToolTipText(Resources.getString("Session.Application.DBConnect"));
    }
    if (m_conMessageServer.isConnected()) {
      _msgConnectAction.setText(Resources.getString("Session.Application.MSDisconnect"));    // Message Server Disconnect
      _msgConnectAction.setToolTipText(Resources.getString("Session.Application.MSDisconnect"));
    } else {
      _msgConnectAction.setText(Resources.getString("Session.Application.MSConnect"));        // Message Server Connect
      _msgConnectAction.setToolTipText(Resources.getString("Session.Application.MSConnect"));
    }
  }

  /**
   * Runs each time the Monitor menu or its context menu opens. Every action needs the monitor tab
   * (index 2) selected. Most also need the message server connected, and the per-destination
   * actions need a selected destination.
   */
  private void checkMonitorMenus() {
    boolean tabActive = m_mainTab.getSelectionIndex() == 2;
    m_actionRefresh.setEnabled(tabActive && _monitorControl != null);
    m_actionMsgServerStatus.setEnabled(tabActive && _monitorControl != null && m_conMessageServer.isConnected());
    m_actionGetMessages.setEnabled(tabActive && _monitorControl != null && _monitorControl.getSelectedDestrination() != null &&
        m_conMessageServer.isConnected());
    m_actionDestinationCount.setEnabled(tabActive && _monitorControl != null && _monitorControl.getSelectedDestrination() != null &&
        m_conMessageServer.isConnected());
    m_actionMsgServerDebugOptions.setEnabled(tabActive && _monitorControl != null && m_conMessageServer.isConnected());
    m_deleteDestinationAction.setEnabled(tabActive && _monitorControl != null && m_conMessageServer.isConnected() &&
        m_unitControl != null &&
        _monitorControl.getSelectedDestrination() != null &&
        !m_unitControl.isAsyncWorking());
    m_deactivateDestinationAction.setEnabled(tabActive && _monitorControl != null && m_conMessageServer.isConnected());
    // Only tables whose name starts with "_R_A_" can be deleted: a selected "_R_A_T1" enables the
    // action while no asynchronous unit work is running, and "T1" does not.
    m_deleteTableAction.setEnabled(tabActive && _monitorControl != null && m_unitControl != null &&
        _monitorControl.getSelectedTable() != null && _monitorControl.getSelectedTable().startsWith("_R_A_") &&
        !m_unitControl.isAsyncWorking());

  }

  /**
   * Tab index 0. Add needs a database connection; delete additionally needs a selected replication
   * table.
   */
  private void checkReplicationTableMenus() {
    boolean tabActive = m_mainTab.getSelectionIndex() == 0;
    m_actionRepTableAdd.setEnabled(tabActive && _replicationTableControl != null && m_conMetaData.isConnected());
    m_actionRepTableDelete.setEnabled(tabActive && _replicationTableControl != null && m_conMetaData.isConnected() &&
        _replicationTableControl.getSelectedRepTable() != null);
  }

  /**
   * Tab index 1. Every action also needs a database connection, except sync destination, which
   * needs the message server instead. Nearly all are disabled while the unit control is doing
   * asynchronous work.
   */
  private void checkParticipantMenus() {
    boolean tabActive = m_mainTab.getSelectionIndex() == 1;
    m_actionNewRepUnit.setEnabled(tabActive && m_unitControl != null && m_conMetaData.isConnected() && !m_unitControl.isAsyncWorking());
    m_actionNewParticipant.setEnabled(tabActive && m_unitControl != null && m_conMetaData.isConnected() &&
        m_unitControl.getSelectedMasterParticipant() != null &&
        !m_unitControl.isAsyncWorking());
    m_participantPropertiesAction.setEnabled(tabActive && m_unitControl != null && m_conMetaData.isConnected() &&
        m_unitControl.getSelectedParticipant() != null &&
        !m_unitControl.isAsyncWorking());
    m_activateParticipantAction.setEnabled(tabActive && m_unitControl != null && m_conMetaData.isConnected() && 
        m_unitControl.getSelectedParticipant() != null && !m_unitControl.isAsyncWorking());
    // The label is rebuilt only while a participant is selected; otherwise the previous text
    // stays. An installed master gives the deactivate text followed by " Master Unit"; a client
    // that is not installed gives the activate text followed by " Client Unit".
    if (m_unitControl.getSelectedParticipant() != null)
    {
      String menu = m_unitControl.getSelectedParticipant().isInstalled() ? Resources.getString("RepParticipantAction.Menu.DeactivateParticpant"):
                                                                           Resources.getString("RepParticipantAction.Menu.ActivateParticpant");
      menu += m_unitControl.getSelectedParticipant().isMaster() ? " Master" : " Client";
      menu += " Unit";
      m_activateParticipantAction.setText(menu);
      m_activateParticipantAction.setToolTipText(menu);
    }
    m_activateAllParticipantsAction.setEnabled(tabActive && m_unitControl != null && m_conMetaData.isConnected() &&
        !m_unitControl.isAsyncWorking());
    m_deactivateAllParticipantsAction.setEnabled(tabActive && m_unitControl != null && m_conMetaData.isConnected() &&
        !m_unitControl.isAsyncWorking());
    // Only a client participant that is not installed can be deleted.
    m_deleteParticipantAction.setEnabled(tabActive && m_unitControl != null && m_conMetaData.isConnected() && 
        m_unitControl.getSelectedParticipant() != null &&
        !m_unitControl.getSelectedParticipant().isMaster() && !m_unitControl.getSelectedParticipant().isInstalled() &&
        !m_unitControl.isAsyncWorking());
    // Resync needs both connections, an installed master and an installed client participant
    // selected.
    m_reSyncUnitAction.setEnabled(tabActive && m_unitControl != null && m_conMetaData.isConnected() && m_conMessageServer.isConnected() && 
        m_unitControl.getSelectedMasterParticipant() != null && m_unitControl.getSelectedMasterParticipant().isInstalled() &&
        m_unitControl.getSelectedParticipant() != null &&
        !m_unitControl.getSelectedParticipant().isMaster() && m_unitControl.getSelectedParticipant().isInstalled() &&
        !m_unitControl.isAsyncWorking());
    m_initClientVersionWithLoaderAction.setEnabled(tabActive && m_unitControl != null && m_conMetaData.isConnected() && 
        m_unitControl.getSelectedMasterParticipant() != null &&
        m_unitControl.getSelectedParticipant() != null &&
        !m_unitControl.getSelectedParticipant().isMaster() && m_unitControl.getSelectedParticipant().isInstalled() &&
        !m_unitControl.isAsyncWorking());
    // A unit can be deleted only through its master, and only while that master is not installed.
    m_deleteRepUnit.setEnabled(tabActive && m_unitControl != null && m_conMetaData.isConnected() && 
        m_unitControl.getSelectedMasterParticipant() != null &&
        m_unitControl.getSelectedMasterParticipant().isMaster() && !m_unitControl.getSelectedMasterParticipant().isInstalled() &&
        !m_unitControl.isAsyncWorking());

    m_deleteUnitTableAction.setEnabled(tabActive && m_unitControl != null && m_conMetaData.isConnected() && 
        m_unitControl.getSelectedUnitTable() != null && !m_unitControl.isAsyncWorking());
    m_repTableToUnit.setEnabled(tabActive && m_unitControl != null && m_conMetaData.isConnected() && 
        m_unitControl.getSelectedMasterParticipant() != null &&
        !m_unitControl.isAsyncWorking());
    m_actionSyncDestination.setEnabled(tabActive && m_unitControl != null && m_conMessageServer.isConnected() && m_unitControl != null && !m_unitControl.isAsyncWorking());
    // The version table can be initialised only for an installed master participant.
    m_initVersionTable.setEnabled(tabActive && m_unitControl != null && m_conMetaData.isConnected() && 
        m_unitControl.getSelectedParticipant() != null &&
        m_unitControl.getSelectedParticipant().isMaster() &&
        m_unitControl.getSelectedParticipant().isInstalled() &&
        !m_unitControl.isAsyncWorking());
  }   

  /**
   * The method commits a connection 
   * @param con
   */
  public static void commitConnection(ConDataBase con) {
    try {
      con.getConnection().commit();
    }
    catch(SQLException ex) {
      SQLBuilder.writeProt(ex);
    }
  }
  /**
   * The method rolls back a connection 
   * @param con
   */
  public static void rollBackConnection(ConDataBase con) {
    if(con == null) {
      return;
    }
    try {
      con.getConnection().rollback();
    }
    catch(SQLException ex) {
      SQLBuilder.writeProt(ex);
    }
  }
  /**
   * Redraw or clear the database dependent controls.
   */
  public void drawDataBaseItems() {
    if (m_conMetaData.isConnected()) {
      if(_replicationTableControl != null) {
        _replicationTableControl.drawTree();
      }

      if(m_unitControl != null) {
        m_unitControl.drawControl();
      }
      
      if(_monitorControl != null) {
        _monitorControl.drawTree();
      }
    }
    else {
      if(_replicationTableControl != null) {
        _replicationTableControl.clearTree();
      }
      if(m_unitControl != null) {
        m_unitControl.clearTree();
      }
      if(_monitorControl != null) {
        _monitorControl.clearTree();
      }
    }
  }
  /**
   * Redraws the monitor tree when the message server is connected and clears it otherwise.
   */
  public void drawMessageServerItems() {
    if (m_conMessageServer.isConnected()) {
      if(_monitorControl != null) {
        _monitorControl.drawTree();
      }
    }
    else {
      _monitorControl.clearTree();
    }
  }

  /**
   * show context menu for repTableNode
   * @param p
   */
  public void showRepTableContextMenu(Point p) {
    m_contextMenuRepTable.setLocation(p.x, p.y);
    m_contextMenuRepTable.setVisible(true);
  }
  /**
   * show context menu for the message server
   * @param p
   */
  public void showMessageServerContextMenu(Point p) {
    m_contextMenuMessageServer.setLocation(p.x, p.y);
    m_contextMenuMessageServer.setVisible(true);
  }
  public void showMonitorContextMenu(Point p) {
    m_contextMenuMonitor.setLocation(p.x, p.y);
    m_contextMenuMonitor.setVisible(true);
  }
  public void showReplicationUnitContextMenu(Point p) {
    m_contextMenuReplicationUnit.setLocation(p.x, p.y);
    m_contextMenuReplicationUnit.setVisible(true);
  }
  /**
   * Used for both the main menu and the context menu. Each call adds its own listener, but both
   * menus share the same action objects and so the same enabled state.
   */
  private void createRepTableMenu(MenuManager m_menuRepTable) {
    m_menuRepTable.addMenuListener(new IMenuListener() {
      public void menuAboutToShow(IMenuManager mgr) {
        SyncManGUI.this.checkReplicationTableMenus();
      }
    });
    m_menuRepTable.add(new GroupMarker(Resources.getString("SyncManGUI.RepTable"))); //$NON-NLS-1$
    // Both go after the marker, delete first and add second, so Add ends up above Delete.
    m_menuRepTable.insertAfter("RepTable", m_actionRepTableDelete);
    m_menuRepTable.insertAfter("RepTable", m_actionRepTableAdd);
  }
  /**
   * Insertion right after one marker reverses the order. The visible order is new unit, delete
   * unit, properties, new participant, delete participant, table to unit, delete unit table,
   * activate, resync, init version table, init client version, activate all, deactivate all, sync
   * destination, with separators between groups.
   */
  private void createReplicationUnitMenu(MenuManager menuReplicationUnit) {
    menuReplicationUnit.addMenuListener(new IMenuListener() {
      public void menuAboutToShow(IMenuManager mgr) {
        SyncManGUI.this.checkParticipantMenus();
      }
    });
    menuReplicationUnit.add(new GroupMarker("ReplicationUnit")); //$NON-NLS-1$
    menuReplicationUnit.insertAfter("ReplicationUnit", m_actionSyncDestination);
    menuReplicationUnit.insertAfter("ReplicationUnit", new Separator("ReplicationUnitSeparator1"));
    menuReplicationUnit.insertAfter("ReplicationUnit", m_deactivateAllParticipantsAction);
    menuReplicationUnit.insertAfter("ReplicationUnit", m_activateAllParticipantsAction);
    menuReplicationUnit.insertAfter("ReplicationUnit", new Separator("ReplicationUnitSeparator2"));
    menuReplicationUnit.insertAfter("ReplicationUnit", m_initClientVersionWithLoaderAction);
    menuReplicationUnit.insertAfter("ReplicationUnit", m_initVersionTable);
    menuReplicationUnit.insertAfter("ReplicationUnit", new Separator("ReplicationUnitSeparator3"));
    menuReplicationUnit.insertAfter("ReplicationUnit", m_reSyncUnitAction);
    menuReplicationUnit.insertAfter("ReplicationUnit", m_activateParticipantAction);
    menuReplicationUnit.insertAfter("ReplicationUnit", new Separator("ReplicationUnitSeparator3"));
    menuReplicationUnit.insertAfter("ReplicationUnit", m_deleteUnitTableAction);
    menuReplicationUnit.insertAfter("ReplicationUnit", m_repTableToUnit);
    menuReplicationUnit.insertAfter("ReplicationUnit", new Separator("ReplicationUnitSeparator4"));
    menuReplicationUnit.insertAfter("ReplicationUnit", m_deleteParticipantAction);
    menuReplicationUnit.insertAfter("ReplicationUnit", m_actionNewParticipant);
    menuReplicationUnit.insertAfter("ReplicationUnit", new Separator("ReplicationUnitSeparator5"));
    menuReplicationUnit.insertAfter("ReplicationUnit", m_participantPropertiesAction);
    menuReplicationUnit.insertAfter("ReplicationUnit", new Separator("ReplicationUnitSeparator6"));
    menuReplicationUnit.insertAfter("ReplicationUnit", m_deleteRepUnit);
    menuReplicationUnit.insertAfter("ReplicationUnit", m_actionNewRepUnit);
  }

  /**
   * Create the context menus for tables, units and monitor
   */
  public void createContextMenus() {
    MenuManager popMenuRepTable = new MenuManager("&" + Resources.getString("SyncManGUI.ReplicationTables")); //$NON-NLS-1$ //$NON-NLS-2$
    createRepTableMenu(popMenuRepTable);
    m_contextMenuRepTable = popMenuRepTable.createContextMenu(_replicationTableControl);
    
    MenuManager popMenuReplicationUnit = new MenuManager("Replication &Units"); //$NON-NLS-1$
    createReplicationUnitMenu(popMenuReplicationUnit);
    m_contextMenuReplicationUnit = popMenuReplicationUnit.createContextMenu(m_unitControl);

    MenuManager popMenuMonitorControl = new MenuManager("M&onitor");
    createMonitorControlMenu(popMenuMonitorControl);
    m_contextMenuMonitor = popMenuMonitorControl.createContextMenu(_monitorControl);

  }
  /**
   * The visible order is refresh, status, debug options, destination count, get messages, delete
   * destination, deactivate destination, delete table, with separators between groups.
   */
  private void createMonitorControlMenu(MenuManager menuMonitor) {
    menuMonitor.addMenuListener(new IMenuListener() {
      public void menuAboutToShow(IMenuManager mgr) {
        SyncManGUI.this.checkMonitorMenus();
      }
    });
    menuMonitor.add(new GroupMarker("Monitor")); //$NON-NLS-1$
    menuMonitor.insertAfter("Monitor", m_deleteTableAction);
    menuMonitor.insertAfter("Monitor", new Separator("MonitorSeparator4"));
    menuMonitor.insertAfter("Monitor", m_deactivateDestinationAction);
    menuMonitor.insertAfter("Monitor", m_deleteDestinationAction);
    menuMonitor.insertAfter("Monitor", new Separator("MonitorSeparator3"));
    menuMonitor.insertAfter("Monitor", m_actionGetMessages);
    menuMonitor.insertAfter("Monitor", m_actionDestinationCount);
    menuMonitor.insertAfter("Monitor", new Separator("MonitorSeparator1"));
    menuMonitor.insertAfter("Monitor", m_actionMsgServerDebugOptions);
    menuMonitor.insertAfter("Monitor", m_actionMsgServerStatus);
    menuMonitor.insertAfter("Monitor", new Separator("MonitorSeparator1"));
    menuMonitor.insertAfter("Monitor", this.m_actionRefresh);
  }
  /**
   * Add a connection to the recently used connection
   * @param con
   */
  public void addLRU_DB(ConDataBase con){
    ConDataBase tmp = new ConDataBase(cmd_security_provider,m_SyncSchema,true,true);
    try{
      tmp.setConnectParam(
          con.getHost(),con.getDataBase(),quoteQualified(con.getUser()),
          quoteQualified(con.getPassWord()),con.getUseSSL(),false);
      m_params.getLRU_DB().put(tmp.toString(),tmp);
    } catch(SQLException ex){
      SQLBuilder.writeProt(ex);
    }
    drawDB_LRU();
  }
  /**
   * draw the recently used databases
   */
  private void drawDB_LRU(){
    m_menuLRU_DB.removeAll();
    m_menuLRU_DB.add(new GroupMarker("LRU_DB"));
    java.util.Iterator it =  m_params.getLRU_DB().values().iterator();
    int i = m_params.getLRU_DB().values().size();
    while(it.hasNext()){
      ConDataBase temp = (ConDataBase)it.next();
      // Each entry is its own DBConnectAction bound to the shared metadata connection, with the
      // stored parameters attached through setLRUConnection.
      DBConnectAction dbcon = new DBConnectAction(this,m_conMetaData);
      dbcon.setLRUConnection(temp);
      dbcon.setText("&" + i + " " + temp.toString());
      dbcon.setToolTipText(temp.toString());
      m_menuLRU_DB.insertAfter("LRU_DB",dbcon);
      i--;
    }
    // getItems counts the group marker, so fewer than 2 items means no entries; a blank action is
    // then added so the submenu is not empty.
    if(m_menuLRU_DB.getItems().length < 2){
      m_menuLRU_DB.insertAfter("LRU_DB", new Action("") {
      });

    }
  }
  /**
   * Add a connection to the recently used connection
   * @param con
   */
  public void addLRU_MSG(ConMessageServer con){
    ConMessageServer tmp = new ConMessageServer();
    tmp.setConnectParam(
        con.getMsgHost(),con.getMsgPort(),con.getJndiHost(),con.getJndiPort(),con.getAdminPort(),
        quoteQualified(con.getPassWord()),con.getUseSSL());
    m_params.getLRU_MSG().put(tmp.toString(),tmp);
    drawMSG_LRU();
  }
  /**
   * A connection keeps user and password unquoted in their exact case. Handed to setConnectParam
   * or connect again, they are quoted, so they are not upper-cased a second time. Empty values
   * stay empty, so the connect dialog still asks for them.
   */
  public static String quoteQualified(String name){
    // Example: dba becomes "dba" wrapped in double quotes, while null and "" are returned
    // unchanged.
    if(name == null || name.length() < 1)
      return name;
    return "\"" + name + "\"";
  }
  /**
   * draw the recently used message servers
   */
  private void drawMSG_LRU(){
    m_menuLRU_MSG.removeAll();
    m_menuLRU_MSG.add(new GroupMarker("LRU_MSG"));
    java.util.Iterator it =  m_params.getLRU_MSG().values().iterator();
    int i = m_params.getLRU_MSG().values().size();
    while(it.hasNext()){
      ConMessageServer temp = (ConMessageServer)it.next();
      MSConnectAction mscon = new MSConnectAction(this,m_conMessageServer);
      mscon.setLRUConnection(temp);
      mscon.setText("&" + i + " " + temp.toString());
      mscon.setToolTipText(temp.toString());
      m_menuLRU_MSG.insertAfter("LRU_MSG",mscon);
      i--;
    }
    if(m_menuLRU_MSG.getItems().length < 2){
      m_menuLRU_MSG.insertAfter("LRU_MSG", new Action("") {
      });
    }
  }
  /**
   * @return Returns the m_SyncSchema for whole Application.
   */
  public static String getSyncSchema() {
    return m_SyncSchema;
  }
  /**
   * @return Returns the security provider for whole Application.
   */
  public static String getSecurityProvider() {
    return cmd_security_provider;
  }


}
