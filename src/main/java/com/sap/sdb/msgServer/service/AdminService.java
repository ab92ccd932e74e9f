/*
 * Serves one administration console at a time over the given streams. serve opens an
 * AdminConnection, refuses a second client under the lock on this object, and then reads command
 * lines and passes each to handleCommandLine until the stop flag in Service is set. It is set by
 * quit, by shutdown, at end of input or when a read fails. The password command checks against the
 * password loaded by open and sets myAuthorizedFlag. isAuthorized checks that flag before max,
 * status, shutdown and any unknown keyword, which goes to the server's JMS service. Nothing here
 * clears the stop flag, so enableService must run before a later serve can loop.
 */
package com.sap.sdb.msgServer.service;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.agents.SocketListener;
import com.sap.sdb.msgServer.client.AdminConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class AdminService extends Service {
	/**
	 * Set by a correct password command and cleared in serve's finally block, so each new
	 * connection starts unauthorised. A wrong password afterwards does not clear it.
	 */
	boolean myAuthorizedFlag = false;
	/**
	 * Enforces the one-connection rule. serve reads and writes it only while holding the lock on
	 * this object.
	 */
	boolean myConnectedFlag = false;

	/**
	 * Stays null until open succeeds. Until then no password can match, because equals(null)
	 * returns false.
	 */
	String mPassWord; 
	
	/**
	 * open rejects a password shorter than this, so 7 characters fail and 8 pass.
	 */
	private static final int ADMIN_PW_MIN = 8;
	/**
	 * open rejects a password longer than this, so 512 characters pass and 513 fail.
	 */
	private static final int ADMIN_PW_MAX = 512;
	
	
	// constructors
	
	// define service with server as parent-server and name
	public AdminService(Server server) throws ServiceException {
		super(server, "AdminService");
	}

	// -------------  serve
	public void serve(InputStream inputStream, OutputStream outputStream) throws IOException {

		// Null on the first pass, so no refresh is sent before the first command has been read.
		String commandLine = null;
		
		AdminConnection clientConnect = new AdminConnection ();
		clientConnect.open(inputStream, outputStream);

		// a rejected connection must not reset the flags of the active one
		synchronized (this) {
			// A refused client returns before the try block, so the finally block never runs for
			// it and the active session keeps its flags.
			if (myConnectedFlag) {
				clientConnect.println(
					"ONLY ONE ADMIN CONNECTION ALLOWED AT A TIME.");
				clientConnect.close();
				return;
			}
			
			myConnectedFlag = true;
		}

		try {
			
			// loop until service is stopped
			while (!isStopped()) {
			
				// Skipped only on the first pass. Later, commandLine cannot be null here, because
				// a null value stops the service and ends the loop, so sendLines runs before every
				// later read.
				if (commandLine != null) {  // refresh  
					clientConnect.sendLines();
				} 
				
				try { 
					// blocking wait
					commandLine = clientConnect.receivedMessage();
					
				} catch (Exception e) {
					// A failed read is reported to the client and stops the loop. commandLine is
					// then set to null, which the next check also treats as the end.
					clientConnect.println(e.toString());
					stopService();
					commandLine = null;
				}
				
				// Null means no more input. Stopping the service and continuing makes the while
				// test fail, so control reaches the finally block.
				if (commandLine == null) {
					stopService();
					continue;
				}
			
				// Failures inside a command are reported, and the session keeps going. These
				// include a missing argument or a non-numeric max value.
				try {
					handleCommandLine(clientConnect, commandLine);
				} catch (Exception e) {
					clientConnect.println(
						"EXCEPTION WHILE PARSING OR EXECUTING COMMAND:");
					clientConnect.println(e.toString());
				}
			}  

		} finally {
		
			// Runs on every way out of the loop, including an IOException thrown by sendLines.
			clientConnect.close();   
				
			// allow new adminconnections
			synchronized (this) {
				myConnectedFlag = false;
				myAuthorizedFlag = false;
			}
		}
		
	} 
	
	// ----------- handleCommandLine


	// handle all: msgserver commands, JMS commands
	private void handleCommandLine(
		AdminConnection clientConnect, String commandLine) 
		throws ServiceException {
			
			
		// tokenize splits on whitespace, so an empty or blank line yields no tokens and is
		// ignored.
		String[] tokens = tokenize(commandLine);
		if (tokens.length == 0) {
			return;
		}
		
		// Only the keyword is lowercased, so "STATUS" works, but the password and the other
		// arguments keep their case.
		String command = tokens[0].toLowerCase();
		
		// COMMANDS

		// password <password>
		if (command.equals("password")) {

			// With no argument, tokens[1] throws ArrayIndexOutOfBoundsException, which serve
			// reports. The comparison is exact and case-sensitive.
			String p = tokens[1];
			if (p.equals(mPassWord)) {
				clientConnect.println("OK");
				myAuthorizedFlag = true;
			} else {
				clientConnect.println("INVALID PASSWORD");
			}
			 
		// help	
		} else if (command.equals("help")) {
			// The fixed help text is followed by whatever the JMS service returns for "help".
			clientConnect.println(
				 "COMMANDS:" + Server.lineSep +
				 "General:" + Server.lineSep +
				 "\tpassword <password>" + Server.lineSep +
				 "\tversion" + "\thelp" + Server.lineSep +
				 "\tquit" + Server.lineSep +					
				 "\tping" + Server.lineSep +
			     Server.lineSep + 
				 "Password protected:" + Server.lineSep +
				 "---------------------" + Server.lineSep +
				 "\tmax <max-connections>" + Server.lineSep +
				 "\tstatus [debug]" + Server.lineSep +
				 "\tshutdown" + Server.lineSep +
				 myServer.getJMSService().doCommand("help"));
		
		// quit		 
		} else if (command.equals("quit")) {	
			// Only stops this loop, and the finally block then clears both flags.
			stopService();
	
		// version	
		} else if (command.equals("version")) {
			clientConnect.println(Server.getVersion());
			
		// ping
		} else if (command.equals("ping")) {
			clientConnect.println("Server is alive. Version: " + Server.getVersion());
			
		// max <max-connections>
		} else if (command.equals("max")) {
		
			if (!isAuthorized(clientConnect)) {
				return;
			}
			
			// A value such as "abc" throws NumberFormatException before the limit is changed.
			int max = Integer.parseInt(tokens[1]);
			getServer().getConnectionManager().setMaxConnections(max);
			clientConnect.println("MAX CONNECTIONS CHANGED");
			
		// status [debug]
		} else if (command.equals("status")) {
		
			if (!isAuthorized(clientConnect)) {
				return;
			}
			
			clientConnect.println( 
				"Message Server Version: " + Server.getVersion()); 

			// The listener map is keyed by Integer port numbers with SocketListener values. Each
			// entry prints the class of the service on that port.
			Enumeration keys = getServer().getListeners().keys();
			while (keys.hasMoreElements()) {
				Integer port = (Integer) keys.nextElement();
				SocketListener listener = (SocketListener)
				getServer().getListeners().get(port);
			
				clientConnect.println("SERVICE " + 
					listener.getService().getClass().getName() + " ON PORT " +
					port);
			}

			// print connection data
			getServer().getConnectionManager().printConnections(
				clientConnect);
	
		    clientConnect.println("MAX CONNECTIONS: " + getServer().
			    getConnectionManager().getMaxConnections());	
			
			// The whole line, including an optional "debug", is passed to the JMS service, so its
			// status follows the server's own.
			String answer = myServer.getJMSService().doCommand(commandLine);
			clientConnect.println(answer);

			
		// shutdown	
		} else if (command.equals("shutdown")) {
		
			if (!isAuthorized(clientConnect)) {
				return;
			}
			// The server is shut down before this loop is told to stop.
			getServer().shutdown();
			stopService();
			
		// we assume now, that it is a JMS command. Else it is rejected.
		} else {
			// Any other keyword also needs authorisation. The untouched line is forwarded to the
			// JMS service, and its answer is echoed.
			if (!isAuthorized(clientConnect)) {
				return;
			}	
			String answer = myServer.getJMSService().doCommand(commandLine);
			clientConnect.println(answer);
		}		
	}
	
	// ---------   isAuthorized

	private boolean isAuthorized(AdminConnection con) {
	
		if (!myAuthorizedFlag) {
			con.println("PASSWORD REQUIRED");
			return false;
		}
		return true;
	}
	
	
	// -----------  open/close

	// see superclass
	public void open(Hashtable global_commandline_options) throws ServiceException {
	
		String password = "";	

		// The password comes from the server configuration, not from the options map passed in.
		password = myServer.getServerConfig().getAdminPassword();

		if (password == null || password.length() < ADMIN_PW_MIN)
			throw new ServiceException(this, "Administration password must have at least " + ADMIN_PW_MIN + " characters.");
		else if (password == null || password.length() > ADMIN_PW_MAX)
			throw new ServiceException(this, "Administration password too long.");

		// Stored only after both length checks pass, so a rejected password leaves the previous
		// value in place.
		mPassWord = password;
	}

	// see superclass
	public void close() { 
	
	}
}
