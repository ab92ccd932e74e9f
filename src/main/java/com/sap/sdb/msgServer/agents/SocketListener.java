package com.sap.sdb.msgServer.agents;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.service.Service;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;

/**
   Listens on a certain port for new connections and hands them
   to the connection manager
*/
public class SocketListener extends JmsThread {

  ConnectionManager myConnectionManager;
  ServerSocket myListenSocket;
  boolean myUseSSL;
  int myPort;
  Service myService;
  volatile boolean myStopFlag;

  /**
     construct standard blocking listener
  */
  public SocketListener(ThreadGroup group,
                        int port,
                        ConnectionManager manager,
                        Service service,
                        boolean useSSL) throws IOException {
    super(group, "Listener:" + port);

    myUseSSL = useSSL;
    if (myUseSSL) {
      SSLServerSocketFactory sslServFact =
        (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
      myListenSocket = sslServFact.createServerSocket(port);
    } else {
      myListenSocket = new ServerSocket(port);
    }

    // accept returns every 5 s at the latest, so the stop flag is checked at least that often.
    myListenSocket.setSoTimeout(5000);
    myPort = port;
    myConnectionManager = manager;
    myService = service;
  }

  /**
     get the service of the socketlisteners
  */
  public Service getService() {
    return myService;
  }

  /**
     get the port number, were the Listener is listening
  */
  public int getPort() { return myPort; }

  /**
     sets a flag that the SocketListener has to be interrupted and stop
  */
  public void pleaseStop() {
    myStopFlag = true;
    // The flag alone ends the loop; interrupt only shortens the wait.
    interrupt();
  }

  /***********************************************************/
  /* accept uses the socket timeout, so the stop flag is     */
  /* checked regularly.                                      */
  /***********************************************************/
  public void run() {

    super.registerThisThread();
    try {
      while (! myStopFlag) {
        Socket client;

        try {
          super.setOwnAction("listening for connection");
          client = null;
          client = myListenSocket.accept();
          client.setKeepAlive(true);
          super.setOwnAction("add " + myService.getName() + " connection");
          // A connection accepted while stopping is closed instead of handed to the connection
          // manager.
          if (! myStopFlag) {
            myConnectionManager.addConnection(client, myService);
          } else {
            client.close();
          }
        } catch (InterruptedIOException e) {
          // accept timed out, check the stop flag again
        } catch (IOException e) {
          Server.log(e);
        }
        // Runs after a timeout and after an error as well.
        super.resetAction();
      }

      Server.log("SocketListener ended: " + myListenSocket.getLocalPort());
      try {
        myListenSocket.close();
      } catch (IOException e) {
        Server.log(e);
      }
    } finally {
      // Runs even if the loop ends with an unchecked exception.
      super.unregisterThisThread();
    }
  }
}
