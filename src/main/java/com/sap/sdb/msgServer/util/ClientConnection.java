/*
 * Serves one accepted client socket on its own thread. The thread is built in the constructor but
 * started only by startCommunication; it hands the socket's streams to a Service, and when serving
 * ends it removes the connection from its ConnectionManager and closes the socket. The connection
 * name is the remote host address and port joined by a colon, and it appears in the thread name
 * and log lines.
 */
package com.sap.sdb.msgServer.util;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.agents.ConnectionManager;
import com.sap.sdb.msgServer.agents.JmsThread;
import com.sap.sdb.msgServer.service.Service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLException;

public class ClientConnection {
	
	private final ConnectionManager myConnectionManager;
	private final Socket myClientSocket;
	private final Service myService;
	private final ClientConnection myThisClient;
	private Thread myThread;
	private String myConnectionName;

	public static final String PORT_SEPARATOR = ":";

	public ClientConnection(ConnectionManager manager, Socket client, Service service) {
		myConnectionManager = manager;
		myClientSocket = client;
		myService = service;
		// Lets the anonymous thread below, where this means the thread, reach the enclosing
		// connection.
		myThisClient = this;
		myConnectionName = new StringBuffer().append(myClientSocket.getInetAddress().getHostAddress())
							.append(PORT_SEPARATOR).append(myClientSocket.getPort()).toString();
		myThread = new JmsThread(new StringBuffer().append("ClientConnection:").append(myConnectionName).toString()) {
			public void run() {
				printConnectedMsg();
				registerThisThread();
				try {
					try {
						InputStream in = getClient().getInputStream();
						OutputStream out = getClient().getOutputStream();
						getService().enableService();
						getService().serve(in, out);
					} catch(SSLException ssl) {
						// SSL and I/O failures are only logged, so the cleanup below still runs;
						// any other exception skips that cleanup but still reaches the finally
						// block.
						Server.log(ssl.toString());
					} catch (IOException ioe) {
						Server.log(ioe);
					}

					// Failures in removal or socket close are ignored, so the thread goes on to
					// unregister itself and log the closed message.
					try {
						myConnectionManager.removeConnection(myThisClient);
						myThisClient.endCommunication();
				      } catch (Exception ex) {
				      }
				} finally {
				    	unregisterThisThread();
				    	printMsgConnectionClosed();
				}
			}
		};
	}

	public ConnectionManager getManager() { 
	    return myConnectionManager;
	}
	
	public Socket getClient() {
		return myClientSocket;
	}
	
	public Service getService() {
		return myService;
	}

	public void startCommunication() {
		myThread.start();
	}
	
	/**
	 * Synchronized and tolerant of IOException, so both the serving thread and other callers can
	 * close the socket.
	 */
	public synchronized void endCommunication() {
		try {
			myClientSocket.close();
		} catch(IOException ioe) {			
		}
	}

	private void printMsgConnectionClosed() {
		Server.log(new StringBuffer().append("Connection ").append(myConnectionName).append(" closed.").toString());
	}

	private void printConnectedMsg() {
		Server.log(new StringBuffer().append("Connected to ").append(getConnectionInfo()).toString());
	}

	public synchronized String getConnectionInfo() {
		return new StringBuffer().append(myConnectionName).append(" on port ").append(myClientSocket.getLocalPort()).append(" for service ").append(myService.getClass().getName()).toString(); 
	}
}
