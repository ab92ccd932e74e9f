package com.sap.sdb.msgServer.agents;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.client.AdminConnection;
import com.sap.sdb.msgServer.service.Service;
import com.sap.sdb.msgServer.util.ClientConnection;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The ConnectionManager counts the number of client connections.
 */
public class ConnectionManager {

  /**
   * HashMap for the connections to the client. 
   */
  private HashMap myConnectionMap;

  
  /**
   * Maximum number of parallel connections. If this number is 
   * reached, an incoming connection will be rejected.
   */
  private int myMaxConnections;


  /**
   * C'tor 
   * @param maxConnections the maximum number of connections which the
   *      server considers to be possible.
   */
  public ConnectionManager(int maxConnections) {
    
    // The limit is enforced only in addConnection. Lowering it later does not drop open
    // connections.
    myMaxConnections = maxConnections;
    myConnectionMap = new HashMap();
  }


  /**
   * @param max the maximum number of connections
   */
  public void setMaxConnections(int max) {
    myMaxConnections = max;
  }

  /**
   * @return the maximum number of connections
   */
  public int getMaxConnections() {
    return myMaxConnections;
  }


  /**
   * stops all communication with the clients
   */
  public synchronized void stopAllConnections() {
    
    Iterator iter = getConnectionIterator();
    
    while (iter.hasNext()) {
    	
      ClientConnection connection = (ClientConnection)iter.next();
      connection.endCommunication();
    }
  }
 
  
  /** 
   * Starts the communication with a new ClientConnection. 
   * If the maximum number of connections is already reached, the socket
   * is closed and the refusal is logged.
   * @param socket The socket for communication with the client
   * @param service The service the connection belongs to. 
   */
  synchronized void addConnection(Socket socket, Service service) {
    
    ClientConnection connection;
    
    // check the maximum
    if (myConnectionMap.size() >= myMaxConnections) {
      // At the limit, the socket is closed without creating a ClientConnection. Socket still
      // reports the connected address and port after close, so the log line works.
      try {
        socket.close();
        Server.log(
          "Connection refused to " 
          + socket.getInetAddress().getHostAddress() 
          + ":" + socket.getPort() 
          + ": max connections reached."
          );
      }
      catch (IOException e) {
        Server.log(e);
      }
      return;
    }
    
    // create and start new connection
    connection = new ClientConnection(this, socket, service);
    
    // The map is used as a set: the keys are the connections and the value is always null. The
    // connection is counted before it starts communicating.
    myConnectionMap.put(connection, null);
    
    connection.startCommunication();
  }

  
  /**
   * Deletes a client connection
   * @param connection to be removed
   */
  public synchronized void removeConnection(ClientConnection connection) {
    myConnectionMap.remove(connection);
  }

  
  /**
   * Returns an iterator with all client connections.
   * @return the iterator
   * @not synchronized
   */
  private Iterator getConnectionIterator() {
    // This method is not synchronized. Call it only while holding this manager's lock, as both
    // callers do, or the iteration can race add and remove.
    return myConnectionMap.keySet().iterator();
  }
  
  
  /**
   * prints connections
   * @param con a client connection for admin commands
   */
  public synchronized void printConnections(AdminConnection con) {
    
    Iterator iter = getConnectionIterator();
    
    while (iter.hasNext()) {
      ClientConnection connection = (ClientConnection)iter.next();
      con.println("CONNECTED TO " + connection.getConnectionInfo());
    }
  }
}
