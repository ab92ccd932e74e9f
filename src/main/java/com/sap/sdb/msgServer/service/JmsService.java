/*
 * open creates the "rec", "adm" and "ack" queues and the agents that drain them. It also creates a
 * polling thread for each delivery mode that has a database connection, plus a garbage collector
 * and a status logger, and starts them all; close stops them and waits for them to end. serve
 * reads one client's notifications and pushes each onto the queue its server-queue name selects,
 * except ping replies, which go to that client's reply queue. doCommand answers admin lines itself
 * or through the AdminAgent. open must run before serve, doCommand or pushBackToAdminQueue,
 * because the queues and the admin agent are created there.
 */
package com.sap.sdb.msgServer.service;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.ServerConfig;
import com.sap.sdb.msgServer.agents.AcknowledgeAgent;
import com.sap.sdb.msgServer.agents.AdminAgent;
import com.sap.sdb.msgServer.agents.FreeLists;
import com.sap.sdb.msgServer.agents.GarbageCollector;
import com.sap.sdb.msgServer.agents.JmsOutputManager;
import com.sap.sdb.msgServer.agents.JmsThread;
import com.sap.sdb.msgServer.agents.MessageBuilder;
import com.sap.sdb.msgServer.agents.ReceivingAgent;
import com.sap.sdb.msgServer.agents.SendOrderPolling;
import com.sap.sdb.msgServer.agents.SocketWriter;
import com.sap.sdb.msgServer.agents.SyncReceiveHandler;
import com.sap.sdb.msgServer.database.ConsumerList;
import com.sap.sdb.msgServer.database.DBConnectionPool;
import com.sap.sdb.msgServer.database.MessageCache;
import com.sap.sdb.msgServer.database.MessageTable;
import com.sap.sdb.msgServer.msgselector.MsgSelector;
import com.sap.sdb.msgServer.util.ConnectionTransfer;
import com.sap.sdb.msgServer.util.DeactivateAdminNotification;
import com.sap.sdb.msgServer.util.DestinationAdminNotification;
import com.sap.sdb.msgServer.util.DestinationAuth;
import com.sap.sdb.msgServer.util.ListDestAdminNotification;
import com.sap.sdb.msgServer.util.ListNotificationQueue;
import com.sap.sdb.msgServer.util.MessageNotification;
import com.sap.sdb.msgServer.util.Notification;
import com.sap.sdb.msgServer.util.NotificationChannel;
import com.sap.sdb.msgServer.util.NotificationQueue;
import com.sap.sdb.msgServer.util.OkNotification;
import com.sap.sdb.msgServer.util.PingReplyNotification;
import com.sap.sdb.msgServer.util.ReceiveStream;
import com.sap.sdb.msgServer.util.SendStream;
import com.sap.sdb.msgServer.util.SendingNotificationCounter;
import com.sap.sdb.msgServer.util.SendingNotificationQueue;
import com.sap.sdb.msgServer.util.StreamString;
import com.sap.sdb.msgServer.util.VectorNotification;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * The JMS service: serves each client connection and routes its notifications by server queue
 * ("rec", "adm", "ack") to the agents; runs the threads that deliver messages; answers the
 * administration commands handed on by AdminService.
 */
public class JmsService extends Service {

	// verbose switches, set by the admin command "set verbose <name> 1|0"
	private static boolean sVerboseAdmin;
	private static boolean sVerboseConsumer;
	private static boolean sVerboseException;
	private static boolean sVerboseMessageBuilder;
	private static boolean sVerboseSendingQueues;
	private static boolean sVerboseSendOrderStat;
	private static boolean sVerboseSendReceive;
	private static boolean sVerboseSQLConnection;
	private static boolean sVerboseTraceBack;
	private static boolean sVerboseWait;
	/** seconds between two status lines in the log; 0 = none */
	private static long sDisplayServerStateInSec;

	/**
	 * Order must match getVerboseSwitches and the case numbers in setVerbose: "set verbose" passes
	 * the index of the matching name to setVerbose, and "get debug options" pairs names and
	 * switches by position.
	 */
	private static final String[] VERBOSE_NAMES = { "Admin", "Consumer", "Exception", "MessageBuilder",
		"SendingQueues", "SendOrderStat", "SendReceive", "SQLConnection", "TraceBack", "Wait" };
	/**
	 * Name of the admin setting for sDisplayServerStateInSec, matched without regard to case.
	 */
	private static final String DISPLAY_SERVER_STATE = "DisplayServerStateInSec";

	private final ThreadGroup myThreadGroup = new ThreadGroup("JmsService");
	/**
	 * Every thread that open starts and close stops; a Vector, so that additions from other
	 * threads, such as the one SyncReceiveHandler registers, are synchronized.
	 */
	private final Vector myJmsThreads = new Vector();
	/**
	 * Browser id to MsgSelector; wrapped with synchronizedMap so that puts, removes and gets from
	 * different threads do not interfere.
	 */
	private final Map myBrowserSelectors = Collections.synchronizedMap(new HashMap());
	private final SendingNotificationQueue mySendingQueue = new SendingNotificationQueue();
	/**
	 * Created in open from the setting sending.limit, default 100; each NotificationChannel and
	 * the polling threads receive this one instance.
	 */
	private SendingNotificationCounter mySendingCounter;
	private NotificationQueue myReceivingQueue;
	private NotificationQueue myAdminQueue;
	private NotificationQueue myAckQueue;
	private AdminAgent myAdminAgent;
	/**
	 * Indexed by delivery mode 1 or 2, so slot 0 stays empty; a mode slot stays null when
	 * DBConnectionPool has no connection for that mode.
	 */
	private SendOrderPolling[] myPolling = new SendOrderPolling[3];

	public JmsService(Server server) throws ServiceException {
		super(server, "JmsService");
	}

	// -----------  static switches

	public static long getTimeStamp() {
		return System.currentTimeMillis();
	}

	/**
	 * With the TraceBack switch on, the exception object is passed to Server.log; otherwise only
	 * its toString text is logged.
	 */
	public static void logException(Exception ex) {
		if (sVerboseTraceBack) {
			Server.log(ex);
		} else {
			Server.log(ex.toString());
		}
	}

	public static boolean getVerboseAdmin() { return sVerboseAdmin; }
	public static boolean getVerboseException() { return sVerboseException; }
	public static boolean getVerboseMessageBuilder() { return sVerboseMessageBuilder; }
	public static boolean getVerboseSendingQueues() { return sVerboseSendingQueues; }
	public static boolean getVerboseSendOrderStat() { return sVerboseSendOrderStat; }
	public static boolean getVerboseSendReceive() { return sVerboseSendReceive; }
	public static boolean getVerboseSQLConnection() { return sVerboseSQLConnection; }
	public static boolean getVerboseWait() { return sVerboseWait; }

	/**
	 * A fresh snapshot of the switches in VERBOSE_NAMES order.
	 */
	private static boolean[] getVerboseSwitches() {
		return new boolean[] { sVerboseAdmin, sVerboseConsumer, sVerboseException, sVerboseMessageBuilder,
			sVerboseSendingQueues, sVerboseSendOrderStat, sVerboseSendReceive, sVerboseSQLConnection,
			sVerboseTraceBack, sVerboseWait };
	}

	/**
	 * index is a position in VERBOSE_NAMES; any other value changes nothing. The Consumer switch
	 * is also passed on to ConsumerList.
	 */
	private static void setVerbose(int index, boolean on) {
		switch (index) {
			case 0: sVerboseAdmin = on; break;
			case 1: sVerboseConsumer = on; ConsumerList.setVerbose(on); break;
			case 2: sVerboseException = on; break;
			case 3: sVerboseMessageBuilder = on; break;
			case 4: sVerboseSendingQueues = on; break;
			case 5: sVerboseSendOrderStat = on; break;
			case 6: sVerboseSendReceive = on; break;
			case 7: sVerboseSQLConnection = on; break;
			case 8: sVerboseTraceBack = on; break;
			case 9: sVerboseWait = on; break;
		}
	}

	// -----------  members the agents use

	public ThreadGroup getThreadGroup() {
		return myThreadGroup;
	}

	public SendingNotificationQueue getSendingQueue() {
		return mySendingQueue;
	}

	/**
	 * Registers a thread to be stopped with the service; the caller starts it.
	 */
	public void addJmsThread(JmsThread thread) {
		myJmsThreads.add(thread);
	}

	public void addBrowserSelector(Long id, MsgSelector selector) {
		myBrowserSelectors.put(id, selector);
	}

	public void removeBrowserSelector(Long id) {
		myBrowserSelectors.remove(id);
	}

	public MsgSelector getBrowserSelector(Long id) {
		return (MsgSelector) myBrowserSelectors.get(id);
	}

	/**
	 * myAdminQueue is null until open has run.
	 */
	public void pushBackToAdminQueue(Notification notification) {
		myAdminQueue.pushBack(notification);
	}

	// -----------  open/close

	/**
	 * Creates the agent queues and starts the agents and delivery threads.
	 */
	public void open(Hashtable global_commandline_options) throws ServiceException {
		// The queues and the admin agent must exist before the threads below are built, because
		// their constructors receive them.
		ServerConfig config = myServer.getServerConfig();
		myReceivingQueue = new ListNotificationQueue("rec");
		myAdminQueue = new ListNotificationQueue("adm");
		myAckQueue = new ListNotificationQueue("ack");
		mySendingCounter = new SendingNotificationCounter(config.getInt("sending.limit", 100));
		myAdminAgent = new AdminAgent(this, myAdminQueue);

		addJmsThread(new ReceivingAgent(this, myReceivingQueue));
		addJmsThread(myAdminAgent);
		addJmsThread(new AcknowledgeAgent(this, myAckQueue));
		addJmsThread(new MessageBuilder(this));
		addJmsThread(new SocketWriter(this));
		// Defaults when a setting is absent: polling.wait 10000, polling.fetchsize and
		// polling.pushsize 50, client.timeout 60.
		for (int mode = 1; mode <= 2; mode++) {
			if (DBConnectionPool.existsConnection(mode)) {
				myPolling[mode] = new SendOrderPolling(this, mySendingQueue, mySendingCounter, mode,
					config.getInt("polling.wait", 10000), config.getInt("polling.fetchsize", 50),
					config.getInt("polling.pushsize", 50), config.getLong("client.timeout", 60));
				addJmsThread(myPolling[mode]);
			}
		}
		addJmsThread(new GarbageCollector(this, config.getLong("garbagecollector.interval", 600)));
		// Logs the status answer every sDisplayServerStateInSec seconds; at 0 or below it still
		// wakes each second, so a later "set" command takes effect without restarting the thread.
		addJmsThread(new JmsThread(this, "ServerState") {
			public void doWork() throws Exception {
				long seconds = sDisplayServerStateInSec;
				performSleep(seconds > 0 ? seconds : 1);
				if (seconds > 0) {
					log(doCommand("status"));
				}
			}
		});
		// Every thread is registered before any starts, so each one started here is in
		// myJmsThreads for close to stop.
		for (int i = 0; i < myJmsThreads.size(); i++) {
			((JmsThread) myJmsThreads.get(i)).start();
		}
		// starts its own thread and registers it with addJmsThread
		SyncReceiveHandler.createInstance(this);
	}

	/**
	 * Stops all threads of this service and waits until they have ended, unless it is one of them
	 * that closes.
	 */
	public void close() {
		// Two passes: all threads are asked to stop first, so they wind down together, and only
		// then is each one waited for.
		for (int i = 0; i < myJmsThreads.size(); i++) {
			((JmsThread) myJmsThreads.get(i)).pleaseStop();
		}
		for (int i = 0; i < myJmsThreads.size(); i++) {
			Server.waitForEnd((Thread) myJmsThreads.get(i));
		}
		// Emptied so that a later open begins with a fresh list.
		myJmsThreads.clear();
	}

	// -----------  serve

	/**
	 * Serves one client: the connection message, then its notifications until the stream ends.
	 */
	public void serve(InputStream inputStream, OutputStream outputStream) throws IOException {
		ReceiveStream in = new ReceiveStream(inputStream, 2048);
		// The connection message is read before any notification; its client id keys the channel
		// registered with JmsOutputManager.
		ConnectionTransfer transfer = new ConnectionTransfer(in);
		StreamString clientID = new StreamString(transfer.getClientID());
		SendStream out = transfer.getSendStream(outputStream);
		NotificationChannel channel = new NotificationChannel(out, clientID, transfer.getUser(),
			transfer.getPassword(), mySendingQueue, mySendingCounter);
		JmsOutputManager.addNotificationChannel(clientID, channel);
		// The port is the text after the last ':' of the client id, e.g. "host:4711" gives 4711;
		// without a ':' the whole id is parsed, and a non-numeric tail throws
		// NumberFormatException.
		int clientPort = Integer.parseInt(transfer.getClientID().substring(transfer.getClientID().lastIndexOf(':') + 1));
		try {
			// Runs until Notification.getFromClient throws; only EOFException ends it quietly, any
			// other IOException leaves serve after the cleanup.
			while (true) {
				Notification notification = Notification.getFromClient(in);
				if (notification instanceof PingReplyNotification) {
					// A ping reply goes to the queue waiting for this client; when
					// getPingReplyQueue returns null, the reply is dropped.
					NotificationQueue replyQueue = JmsOutputManager.getPingReplyQueue(clientID);
					if (replyQueue != null) {
						replyQueue.push(notification);
					}
				} else if ("rec".equals(notification.getServerQueue())) {
					if (notification instanceof MessageNotification) {
						// the sender's port, for consumers that don't want their own messages (noLocal)
						((MessageNotification) notification).setPort(clientPort);
					}
					myReceivingQueue.push(notification);
				} else if ("adm".equals(notification.getServerQueue())) {
					myAdminQueue.push(notification);
				} else if ("ack".equals(notification.getServerQueue())) {
					myAckQueue.push(notification);
				} else {
					Server.log("Notification for unknown server queue ignored: " + notification);
				}
			}
		} catch (EOFException ex) {
			// the client closed the connection
		} finally {
			// Runs on end of stream and on any exception: the client's active consumers are
			// unregistered before its channel is removed.
			ConsumerList.tryUnregisterActiveConsumers(clientID, this);
			// Compared by identity, so if a newer connection with the same client id has
			// registered its own channel, that channel stays.
			if (JmsOutputManager.getChannel(clientID) == channel) {
				JmsOutputManager.removeNotificationChannel(clientID);
			}
		}
	}

	// -----------  admin commands

	/**
	 * Executes an admin command line and returns the answer text: "OK", an error text naming the
	 * exception, "Vector:" followed by items each ended by "\r\n", or the status lines.
	 */
	public String doCommand(String commandLine) {
		String[] tokens = tokenize(commandLine);
		// An empty line gives an empty command, which falls through to UNKNOWN COMMAND.
		String command = (tokens.length > 0) ? tokens[0].toLowerCase() : "";
		// A missing token shows up as ArrayIndexOutOfBoundsException and a bad number as
		// NumberFormatException; both become answer texts below. isQueue throws the first for an
		// unknown destination type.
		try {
			if (command.equals("help")) {
				return "JMS service:" + Server.lineSep
					+ "\tcreate queue|topic <name> [<read password>,<write password>]" + Server.lineSep
					+ "\tdrop queue|topic <name>" + Server.lineSep
					+ "\tls queues|topics [<name>[%]]" + Server.lineSep
					+ "\tls subscription topic|queue <name>" + Server.lineSep
					+ "\tsendordercount QUEUE|TOPIC <name>" + Server.lineSep
					+ "\tunregister consumer <id> [durable]" + Server.lineSep
					+ "\tget debug options" + Server.lineSep
					+ "\tset verbose <option> 1|0" + Server.lineSep
					+ "\tset " + DISPLAY_SERVER_STATE + " <seconds>";
			} else if (command.equals("status")) {
				return getStatus(tokens.length > 1 && tokens[1].equalsIgnoreCase("debug"));
			} else if (command.equals("create")) {
				DestinationAdminNotification create = new DestinationAdminNotification(
					DestinationAdminNotification.CREATE_DESTINATION, isQueue(tokens[1]), false, tokens[2]);
				// The fourth token is "read,write". A space is appended before split so that a
				// trailing comma still gives two parts: "r," becomes "r, " and splits into "r" and
				// " ", which trim to r and an empty write password. "r,w" gives r and w.
				if (tokens.length > 3) {
					String[] passwords = (tokens[3] + " ").split(",");
					create.setDestinationAuth(new DestinationAuth("", passwords[0].trim(), true));
					if (passwords.length > 1) {
						create.setDestinationAuth(new DestinationAuth("", passwords[1].trim(), false));
					}
				}
				return answer(create);
			} else if (command.equals("drop")) {
				return answer(new DestinationAdminNotification(
					DestinationAdminNotification.DROP_DESTINATION, isQueue(tokens[1]), false, tokens[2]));
			} else if (command.equals("sendordercount")) {
				return answer(new DestinationAdminNotification(
					DestinationAdminNotification.GET_SENDORDER_COUNT, isQueue(tokens[1]), false, tokens[2]));
			} else if (command.equals("ls") && tokens[1].equalsIgnoreCase("subscription")) {
				return answer(new ListDestAdminNotification(
					ListDestAdminNotification.LIST_SUBSCRIPTION, isQueue(tokens[2]), tokens[3]));
			} else if (command.equals("ls")) {
				// Without a name the pattern "%" is used.
				return answer(new ListDestAdminNotification(ListDestAdminNotification.LIST_DESTINATION,
					isQueue(tokens[1]), (tokens.length > 2) ? tokens[2] : "%"));
			} else if (command.equals("unregister") && tokens[1].equalsIgnoreCase("consumer")) {
				// The third constructor argument is the inverse of the optional fourth token
				// "durable"; the consumer id in the third token must parse as a long.
				boolean durable = tokens.length > 3 && tokens[3].equalsIgnoreCase("durable");
				return answer(new DeactivateAdminNotification(DeactivateAdminNotification.UNREGISTER_DESTINATION,
					"", !durable, Long.parseLong(tokens[2])));
			} else if (command.equals("get") && commandLine.toLowerCase().endsWith("debug options")) {
				Vector options = new Vector();
				boolean[] switches = getVerboseSwitches();
				for (int i = 0; i < VERBOSE_NAMES.length; i++) {
					options.add(VERBOSE_NAMES[i] + "=" + switches[i]);
				}
				options.add(DISPLAY_SERVER_STATE + "=" + sDisplayServerStateInSec);
				return new VectorNotification(options).toString();
			} else if (command.equals("set") && tokens[1].equalsIgnoreCase(DISPLAY_SERVER_STATE)) {
				// The status thread reads the field each round, so the new interval applies from
				// its next wake-up.
				sDisplayServerStateInSec = Long.parseLong(tokens[2]);
				return "OK";
			} else if (command.equals("set") && tokens[1].equalsIgnoreCase("verbose")) {
				// Option names match without regard to case, and an unknown name falls through to
				// UNKNOWN COMMAND; any value other than "1" turns the switch off.
				for (int i = 0; i < VERBOSE_NAMES.length; i++) {
					if (VERBOSE_NAMES[i].equalsIgnoreCase(tokens[2])) {
						setVerbose(i, tokens[3].equals("1"));
						return "OK";
					}
				}
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			return "MISSING ARGUMENT: " + commandLine;
		} catch (NumberFormatException ex) {
			return "NOT A NUMBER: " + ex.getMessage();
		}
		return "UNKNOWN COMMAND: " + commandLine;
	}

	/**
	 * Prefix match without regard to case, so "queues" and "topics" from ls also work; anything
	 * else throws ArrayIndexOutOfBoundsException, which doCommand answers as MISSING ARGUMENT.
	 */
	private static boolean isQueue(String destinationType) {
		if (destinationType.toLowerCase().startsWith("queue")) {
			return true;
		}
		if (destinationType.toLowerCase().startsWith("topic")) {
			return false;
		}
		throw new ArrayIndexOutOfBoundsException();
	}

	/**
	 * Has the admin agent execute the notification and turns its answer into text.
	 */
	private String answer(Notification request) {
		// Calls the agent directly instead of pushing the request onto the admin queue.
		Notification answer = myAdminAgent.doCommand(request);
		if (answer instanceof OkNotification) {
			// An OK answer is handed to FreeLists once it has become the text "OK"; any other
			// answer, null included, is rendered by String.valueOf.
			FreeLists.freeOkNotification((OkNotification) answer);
			return "OK";
		}
		return String.valueOf(answer);
	}

	private String getStatus(boolean debug) {
		StringBuffer status = new StringBuffer("JMS SERVICE STATUS").append(Server.lineSep)
			.append("Active consumers: ").append(ConsumerList.getNumberOfActiveConsumers()).append(Server.lineSep)
			.append("Inactive consumers: ").append(ConsumerList.getNumberOfInActiveConsumers()).append(Server.lineSep)
			.append("Messages ready to send: ").append(mySendingQueue.getMessagesToSend()).append(Server.lineSep);
		// Only modes that have a polling thread report a count.
		for (int mode = 1; mode <= 2; mode++) {
			if (myPolling[mode] != null) {
				status.append("Orders sent in last polling (delivery mode ").append(mode).append("): ")
					.append(myPolling[mode].getPreviousNumberOfOrdersSent()).append(Server.lineSep);
			}
		}
		status.append(MessageCache.printStatistics()).append(MessageTable.printMemoryUsedSpace());
		// Debug output also lists the temporary threads from JmsThread.getTemporaryThreads, which
		// are not held in myJmsThreads.
		if (debug) {
			for (int i = 0; i < myJmsThreads.size(); i++) {
				appendThread(status, (JmsThread) myJmsThreads.get(i));
			}
			JmsThread[] temporary = JmsThread.getTemporaryThreads();
			for (int i = 0; i < temporary.length; i++) {
				appendThread(status, temporary[i]);
			}
		}
		return status.toString();
	}

	/**
	 * One line per thread: name, current action, notification count and wait count.
	 */
	private static void appendThread(StringBuffer status, JmsThread thread) {
		status.append(Server.lineSep).append(thread.getName()).append(": ").append(thread.getAction())
			.append(", notifications ").append(thread.getNotificationCount())
			.append(", waits ").append(thread.getWaitCount());
	}
}
