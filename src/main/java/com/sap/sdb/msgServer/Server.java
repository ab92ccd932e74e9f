package com.sap.sdb.msgServer;

import com.sap.sdb.msgServer.agents.ConnectionManager;
import com.sap.sdb.msgServer.agents.FreeLists;
import com.sap.sdb.msgServer.agents.JmsOutputManager;
import com.sap.sdb.msgServer.agents.SocketListener;
import com.sap.sdb.msgServer.agents.SyncReceiveHandler;
import com.sap.sdb.msgServer.database.ConsumerList;
import com.sap.sdb.msgServer.database.DBConnectionPool;
import com.sap.sdb.msgServer.database.DestinationList;
import com.sap.sdb.msgServer.database.MessageCache;
import com.sap.sdb.msgServer.database.SendOrderTable;
import com.sap.sdb.msgServer.database.UserConnection;
import com.sap.sdb.msgServer.jndi.JndiService;
import com.sap.sdb.msgServer.service.AdminService;
import com.sap.sdb.msgServer.service.JmsService;
import com.sap.sdb.msgServer.service.Service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The message server process. It reads its settings (ServerConfig), opens the database pool and the
 * server singletons, and serves JNDI, JMS and administration each on its own port.
 * <br>Start: Server -config &lt;file.xml&gt; [-&lt;option&gt; &lt;value&gt; ...]
 */
public class Server {

	public static final String lineSep = System.getProperty("line.separator");

	/** the same version as the replication service's (SyncService.getVersion), which its tools check */
	private static final String VERSION = "7.6";

	private static final SimpleDateFormat LOG_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private final ServerConfig myConfig;
	private final Hashtable myOptions;
	private final Hashtable myListeners = new Hashtable();   // Integer port -> SocketListener
	private final ThreadGroup myThreadGroup = new ThreadGroup("MessageServer");
	private ConnectionManager myConnectionManager;
	private JmsService myJmsService;
	private Service[] myServices;
	private boolean myIsShutDown;

	public Server(ServerConfig config, Hashtable commandlineOptions) {
		myConfig = config;
		myOptions = commandlineOptions;
	}

	public static String getVersion() {
		return VERSION;
	}

	public static synchronized void log(String message) {
		System.out.println(LOG_TIME.format(new Date()) + " " + message);
	}

	public static synchronized void log(Throwable ex) {
		log(ex.toString());
		ex.printStackTrace(System.out);
	}

	public ServerConfig getServerConfig() {
		return myConfig;
	}

	public JmsService getJMSService() {
		return myJmsService;
	}

	public ConnectionManager getConnectionManager() {
		return myConnectionManager;
	}

	public Hashtable getListeners() {
		return myListeners;
	}

	/**
	 * Opens the store and the services and starts listening.
	 */
	public void start() throws Exception {
		DBConnectionPool.createInstance(
			myConfig.getString("persistent.url", null), myConfig.getString("persistent.driver", null),
			myConfig.getString("persistent.user", null), myConfig.getString("persistent.password", null),
			myConfig.getString("transient.url", null), myConfig.getString("transient.driver", null),
			myConfig.getString("transient.user", null), myConfig.getString("transient.password", null),
			myConfig.getInt("transient.maxSendOrders", 0), myConfig.getLong("transient.messageSpaceKB", 0),
			myConfig.getInt("database.connections", 2));
		FreeLists.createInstance(myConfig.getInt("freelists.size", 1000));
		JmsOutputManager.createInstance(myConfig.getLong("ping.timeout", 10000));
		MessageCache.createInstance(myConfig.getLong("messagecache.sizeKB", 1024));

		UserConnection dbConnection = DBConnectionPool.useConnection();
		try {
			DestinationList.createInstance(dbConnection);
			ConsumerList.createInstance(dbConnection);
			ConsumerList.recover(dbConnection);
			SendOrderTable.recover(dbConnection, 2);
			SendOrderTable.recover(dbConnection, 1);
			dbConnection.commit();
		} finally {
			DBConnectionPool.returnConnection(dbConnection);
		}

		myConnectionManager = new ConnectionManager(myConfig.getInt("max.connections", 100));
		myJmsService = new JmsService(this);
		myServices = new Service[] { new JndiService(this), myJmsService, new AdminService(this) };
		String[] portTags = { "jndi.port", "jms.port", "admin.port" };
		int[] defaultPorts = { 7221, 7222, -1 };
		boolean useSSL = myConfig.getInt("ssl", 0) == 1;

		for (int i = 0; i < myServices.length; i++) {
			myServices[i].open(myOptions);
			int port = myConfig.getInt(portTags[i], defaultPorts[i]);
			if (port < 0) {
				throw new IllegalArgumentException("no " + portTags[i] + " configured");
			}
			SocketListener listener = new SocketListener(myThreadGroup, port, myConnectionManager, myServices[i], useSSL);
			myListeners.put(Integer.valueOf(port), listener);
			listener.start();
			log(myServices[i].getName() + " listening on port " + port);
		}
		log("Message Server " + getVersion() + " started.");
	}

	/**
	 * Stops the listeners, the connections and the service threads, and closes the store.
	 */
	public synchronized void shutdown() {
		if (myIsShutDown) {
			return;
		}
		myIsShutDown = true;
		log("Message Server shutting down.");

		Enumeration listeners = myListeners.elements();
		while (listeners.hasMoreElements()) {
			((SocketListener) listeners.nextElement()).pleaseStop();
		}
		if (myConnectionManager != null) {
			// a connection a listener still hands on is refused
			myConnectionManager.setMaxConnections(0);
			myConnectionManager.stopAllConnections();
		}
		for (int i = 0; myServices != null && i < myServices.length; i++) {
			try {
				myServices[i].close();
			} catch (Exception ex) {
				log(ex);
			}
		}
		// the connections end before the singletons they use go
		Thread[] threads = new Thread[myThreadGroup.activeCount() + 1];
		int count = myThreadGroup.enumerate(threads);
		for (int i = 0; i < count; i++) {
			if (!(threads[i] instanceof SocketListener)) {
				waitForEnd(threads[i]);
			}
		}
		try {
			SyncReceiveHandler.destroyInstance();
		} catch (IllegalStateException ex) {
			// never created: the JMS service did not open
		}
		ConsumerList.destroyInstance();
		DestinationList.destroyInstance();
		JmsOutputManager.destroyInstance();
		FreeLists.destroyInstance();
		try {
			DBConnectionPool.destroyInstance();
		} catch (Exception ex) {
			log(ex);
		}
		log("Message Server stopped.");
	}

	/**
	 * Waits up to 10 seconds for the thread to end, unless it is the calling thread.
	 */
	public static void waitForEnd(Thread thread) {
		if (thread != Thread.currentThread()) {
			try {
				thread.join(10000);
			} catch (InterruptedException ex) {
				// shutting down anyway
			}
		}
	}

	/**
	 * Options come as "-name value" pairs; "-config" names the XML file, every other option
	 * overrides the configuration tag of the same name.
	 */
	public static void main(String[] args) {
		Hashtable options = new Hashtable();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i].startsWith("-") ? args[i].substring(1) : args[i], args[i + 1]);
		}
		String configFile = (String) options.remove("config");
		if (configFile == null || args.length % 2 != 0) {
			System.err.println("usage: Server -config <file.xml> [-<option> <value> ...]");
			System.exit(1);
		}
		try {
			new Server(new ServerConfig(configFile, options), options).start();
		} catch (Exception ex) {
			log(ex);
			System.exit(1);
		}
	}
}
