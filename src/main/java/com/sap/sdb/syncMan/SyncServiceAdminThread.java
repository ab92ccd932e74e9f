/*
 * Runs a line-based administration service on a plain or SSL listening socket and serves one
 * client session at a time. run opens the listening socket and loops on accept with a 5-second
 * timeout. It hands each accepted socket's streams to processCommands, which reads commands until
 * a stop, end of input or an I/O failure ends the session. mAdminSocket, mConnectedFlag and
 * mAuthorizedFlag hold the current session's state and are reset when it ends, and pleaseStop sets
 * the volatile stop flag that both loops check. An authorized shutdown command stops the sync
 * service and ends the JVM.
 */
package com.sap.sdb.syncMan;

import com.sap.sdb.syncMan.util.DebugOutput;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.StringTokenizer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * This class implements a simple server service for administration purposes
 * that accepts one connection at a time and executes line-based commands.
 * The commands are:
 * <br>
 * <code>
 * help<br>
 * quit<br>
 * password &lt;password&gt;<br>
 * </code>
 * <br>
 * The following command must be preceded by the command <code>password</code>:<br>
 * <code>
 * shutdown<br>
 * </code>
 */
public class SyncServiceAdminThread extends Thread {
  private SyncService mSyncService = null;
  /**
   * Volatile so that a stop requested from another thread through pleaseStop is seen by the accept
   * loop and the command loop.
   */
  private volatile boolean mStopFlag = false;
  private Socket mAdminSocket;
  /**
   * Set while a session is active, so a second processCommands call is refused; it is cleared when
   * a session ends.
   */
  private boolean mConnectedFlag = false;
  private ServerSocket mListenSocket;
  private int mPort;
  private boolean mUseSSL;
  private String mAdminPassword;
  /**
   * Set by a correct password command and cleared at session end, so each new connection must send
   * the password again before shutdown.
   */
  private boolean mAuthorizedFlag = false;
  /**
   * Separator between the lines of the help text; it falls back to CR LF when the property is
   * missing.
   */
  private final static String LSEP=System.getProperty("line.separator", "\r\n");

  public SyncServiceAdminThread(SyncService syncService, int port, boolean useSSL,
                                String adminPassword) {
    super("SyncServiceAdminThread");
    mStopFlag = false;
    mAuthorizedFlag = false;
    mPort = port;
    mUseSSL = useSSL;
    mSyncService = syncService;
    mAdminPassword = adminPassword;
  }

  /**
   * The flag is seen only when a loop returns to its check; in run that happens at least once per
   * 5-second accept timeout.
   */
  public void pleaseStop() {
    mStopFlag = true;
    interrupt();
  }

  /**
   * Reads one command per line. The first token, lowercased, picks the command, so "HELP" and
   * "help" both match, while the password argument is compared exactly.
   */
  public void processCommands(InputStream i, OutputStream o)
    throws IOException {

    BufferedReader in = new BufferedReader(new InputStreamReader(i));
    PrintWriter out = new PrintWriter(new OutputStreamWriter(o));

    try {
      // Checks and sets the flag under the lock so two callers cannot both start a session.
      synchronized(this) {
        if(mConnectedFlag) {
          out.println("ONLY ONE ADMIN CONNECTION ALLOWED AT A TIME.");
          out.close();
          return;
        } else {
          mConnectedFlag = true;
        }
      }

      while(!mStopFlag) {

        // The PrintWriter does not flush on its own, so replies to the previous command are sent
        // here before the method blocks on the next read.
        out.flush();

        String line = in.readLine();

        if(line != null) {
          try {
            StringTokenizer st = new StringTokenizer(line);
            // An empty line, or password without an argument, makes nextToken throw; the catch
            // below reports the exception to the client and the loop goes on.
            String command = st.nextToken().toLowerCase();

            if(command.equals("password")) {
              String p = st.nextToken();
              if(p.equals(mAdminPassword)) {
                out.println("OK");
                mAuthorizedFlag = true;
              } else {
                out.println("INVALID PASSWORD");
              }
            } else if(command.equals("help")) {  // help

              out.println(new StringBuffer()
                          .append("\thelp")                 .append(LSEP)
                          .append("\tquit")                 .append(LSEP)
                          .append("\tpassword <password>") .append(LSEP)
                          .append("Password protected:")    .append(LSEP)
                          .append("---------------------")  .append(LSEP)
                          .append("\tshutdown")            .append(LSEP)
                          .toString());

            } else if(command.equals("quit")) {
              // Closing the socket ends the session: the next readLine fails on it and the method
              // leaves through finally.
              mAdminSocket.close();
              mConnectedFlag = false;
              mAuthorizedFlag = false;
            } else if(command.equals("shutdown")) {    // shutdown
              // Without a prior correct password, this only answers PASSWORD REQUIRED and goes
              // back to reading.
              if(!isAuthorized(out)) { continue; }

              // Stops the sync service before the JVM exits.
              mSyncService.shutdownServer(false);
              System.exit(0);
            } else { // unknown command
              out.println(new StringBuffer()
                          .append("Unknown command <")  .append(command).append(">")
                          .toString());
            }
          } catch(Exception e) {
            out.println("EXCEPTION WHILE PARSING OR EXECUTING COMMAND:");
            out.println(e);
          }
        } else {   // line == null (EOF on input stream)
          // At end of input, the streams and socket are closed and the flags reset; the next
          // readLine then throws on the closed reader, and the method leaves through finally.
          try{ out.close();              } catch(Exception ex) {}
          try{ in.close();               } catch(Exception ex) {}

          mConnectedFlag = false;
          mAuthorizedFlag = false;
          mAdminSocket.close();
        }
      }
    } finally {
      // Runs on every exit, so the flags are cleared and the socket closed; close failures are
      // ignored.
      try{ out.close();              } catch(Exception ex) {}
      try{ in.close();               } catch(Exception ex) {}

      mConnectedFlag = false;
      mAuthorizedFlag = false;
      try{ mAdminSocket.close();   } catch(Exception ex) {}
    }
  }

  /**
   * Writes the refusal itself, so callers only need to skip the command.
   */
  private boolean isAuthorized(PrintWriter out) {
    if(!mAuthorizedFlag) {
      out.println("PASSWORD REQUIRED");
      return false;
    } else {
      return true;
    }
  }

  public void run() {
    try {
      if(mUseSSL) {
        SSLServerSocketFactory sslServFact =
          (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
        mListenSocket = (SSLServerSocket)sslServFact.createServerSocket(mPort);
        // The 5-second timeout makes accept return regularly so the stop flag is rechecked.
        mListenSocket.setSoTimeout(5000);
      } else {
        mListenSocket = new ServerSocket(mPort);
        mListenSocket.setSoTimeout(5000);
      }
    } catch (IOException ex) {
      DebugOutput.println(new StringBuffer()
                          .append("[").append(new Date()).append(" ").append(getName()).append("] ")
                          .append(ex.toString())
                          .toString());
      // Without a listening socket the service cannot run, so the error is logged and the JVM ends
      // with status -1.
      System.exit(-1);
    }

    while(!mStopFlag) {
      try {
        // Sessions run on this thread, so no other client is accepted until processCommands
        // returns.
        mAdminSocket = mListenSocket.accept();

        // establish the communication
        try {
          InputStream in = mAdminSocket.getInputStream();
          OutputStream out = mAdminSocket.getOutputStream();

          processCommands(in, out);
        } catch(SSLException ssl) {
          DebugOutput.println(new StringBuffer()
                              .append("[").append(new Date()).append(" ").append(getName())
                              .append("] connection closed due to: ")
                              .append(ssl.toString())
                              .toString());
          mAdminSocket.close();
        } catch(IOException e) {
          DebugOutput.println(new StringBuffer()
                              .append("[").append(new Date()).append(" ").append(getName())
                              .append("] connection closed due to: ")
                              .append(e.toString())
                              .toString());
          mAdminSocket.close();
        }
      } catch(SocketTimeoutException ex) {
        // will occur quite frequently, don't print anything
      } catch(Exception ex) {
        // Any other failure is logged and the current admin socket closed, and the loop goes on
        // accepting.
        DebugOutput.println(new StringBuffer()
                            .append("[").append(new Date()).append(" ").append(getName()).append("] ")
                            .append(ex.toString())
                            .toString());
        try {
          if(mAdminSocket != null) {
            mAdminSocket.close();
          }
        } catch(IOException e) { }
      }
    }
    // After a stop, both sockets are released and a close failure is ignored.
    try{
      if(mListenSocket != null) {
        mListenSocket.close();
      }
      if(mAdminSocket != null) {
        mAdminSocket.close();
      }
    } catch(IOException ex) {
    }
  }
}
