package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.ConnectionTransfer;
import com.sap.sdb.msgServer.util.ErrorNotification;
import com.sap.sdb.msgServer.util.IDNotification;
import com.sap.sdb.msgServer.util.MessageNotification;
import com.sap.sdb.msgServer.util.Notification;
import com.sap.sdb.msgServer.util.NotificationContainer;
import com.sap.sdb.msgServer.util.NotificationException;
import com.sap.sdb.msgServer.util.NotificationQueue;
import com.sap.sdb.msgServer.util.OkNotification;
import com.sap.sdb.msgServer.util.PingNotification;
import com.sap.sdb.msgServer.util.PingReplyNotification;
import com.sap.sdb.msgServer.util.ReceiveStream;
import com.sap.sdb.msgServer.util.RequestServerTimeAdminNotification;
import com.sap.sdb.msgServer.util.SendReceiveStreamConstants;
import com.sap.sdb.msgServer.util.SendStream;
import com.sap.sdb.msgServer.util.ServerTimeNotification;
import com.sap.sdb.msgServer.util.StreamString;
import com.sap.sdb.msgServer.util.SyncReceiveNotification;
import com.sap.sdb.msgServer.util.TimeOutNotification;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket of a connection to the message server.
 * <P>
 * After the connection message (ConnectionTransfer) notifications go both ways. Every request
 * carries the client ID and the ID of a queue here; the server copies that address onto its answer,
 * and the reader thread hands each incoming notification to the queue registered under that ID:
 * a one-place container for a request that waits for its answer, or the receiving queue of a
 * session for the messages the server delivers to its listeners. A ping of the server is answered
 * at once.
 * <P>
 * Every jms.pinginterval milliseconds the server is asked for its time; no answer within
 * jms.pingtimeout, or a failed socket, ends the connection and calls its ExceptionListener.
 */
public class ClientNetworkHandler {

    private final Socket mySocket;
    private final SendStream myOut;
    private final ReceiveStream myIn;
    private final StreamString myClientID;
    private final long myTimeout;
    private final boolean myVerbose;
    private PrintWriter myLogWriter = null;
    private final Hashtable myReceivers = new Hashtable();   // queue ID -> NotificationQueue
    private ConnectionImpl myConnection = null;
    private int myConnectionCount = 0;
    private boolean myIsEstablished;
    private boolean myIsStopped = false;
    private Thread myPingThread = null;

    /**
     * Connects to the server and starts the reader thread and, for a positive ping interval, the
     * ping thread. jms.maxqueuesize is taken but not used: the server stops delivering to a session
     * only while it is stopped.
     */
    public ClientNetworkHandler(String host, Integer port, Integer timeout, String logfile,
                                int maxClientQueueSize, boolean useSSL, boolean verbose,
                                String user, String password,
                                final Long pingInterval, final Long pingTimeout)
        throws IOException, NotificationException
    {
        myTimeout = timeout.intValue();
        myVerbose = verbose;
        if ((logfile != null) && (logfile.trim().length() > 0)) {
            myLogWriter = new PrintWriter(new FileWriter(logfile.trim(), true), true);
        }
        Socket socket = null;
        boolean connected = false;
        try {
            socket = useSSL ? SSLSocketFactory.getDefault().createSocket(host, port.intValue())
                            : new Socket(host, port.intValue());
            mySocket = socket;
            ConnectionTransfer transfer = new ConnectionTransfer(mySocket, user, password);
            myOut = transfer.getClientSendStream();
            myIn = new ReceiveStream(mySocket.getInputStream(), SendReceiveStreamConstants.STREAM_BUFFER_SIZE);
            myClientID = new StreamString(transfer.getClientID());
            myIsEstablished = true;
            log("Connected to message server " + host + ":" + port + " as " + myClientID);
            connected = true;
        } finally {
            if (!connected) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException closeEx) {
                        // already broken
                    }
                }
                if (myLogWriter != null) {
                    myLogWriter.close();
                }
            }
        }

        Thread reader = new Thread("ClientNetworkHandler reader " + myClientID) {
            public void run() {
                readNotifications();
            }
        };
        reader.setDaemon(true);
        reader.start();

        if (pingInterval.longValue() > 0) {
            myPingThread = new Thread("ClientNetworkHandler ping " + myClientID) {
                public void run() {
                    pingServer(pingInterval.longValue(), pingTimeout.longValue());
                }
            };
            myPingThread.setDaemon(true);
            myPingThread.start();
        }
    }

    public void registerConnection(ConnectionImpl connection)
    {
        myConnection = connection;
        myConnectionCount++;
    }

    public void unregisterConnection()
    {
        myConnectionCount--;
    }

    public int getConnectionCount()
    {
        return myConnectionCount;
    }

    public boolean isEstablished()
    {
        return myIsEstablished;
    }

    public StreamString getClientID()
    {
        return myClientID;
    }

    public String getClientIDString()
    {
        return myClientID.getString();
    }

    /**
     * Closes the socket; the connection's ExceptionListener is not called for this.
     */
    public void stop()
    {
        synchronized (this) {
            myIsStopped = true;
            myIsEstablished = false;
        }
        if (myPingThread != null) {
            myPingThread.interrupt();
        }
        try {
            mySocket.close();
        } catch (IOException ex) {
            log("Error closing the connection: " + ex);
        }
        wakeWaitingRequests("connection closed");
        log("Connection " + myClientID + " closed");
        if (myLogWriter != null) {
            myLogWriter.close();
        }
    }

    /**
     * Writes to the log file if there is one, else to System.out when verbose.
     */
    public void log(String text)
    {
        String line = new Date() + " " + text;
        if (myLogWriter != null) {
            myLogWriter.println(line);
        } else if (myVerbose) {
            System.out.println(line);
        }
    }

    //*****************************************
    // Receivers of incoming notifications
    //*****************************************

    public void addReceiver(NotificationQueue queue)
    {
        myReceivers.put(queue.getID(), queue);
    }

    public void removeReceiver(NotificationQueue queue)
    {
        myReceivers.remove(queue.getID());
    }

    private void readNotifications()
    {
        try {
            while (true) {
                Notification notification = Notification.getFromServer(myIn);
                if (myVerbose) {
                    log("received " + notification);
                }
                if (notification instanceof PingNotification) {
                    PingReplyNotification reply = new PingReplyNotification();
                    reply.setClientSessionAddress(myClientID, "ping");
                    send(reply);
                    continue;
                }
                NotificationQueue receiver = (NotificationQueue)
                    myReceivers.get(String.valueOf(notification.getClientSessionAddress().getQueueID()));
                if (receiver != null) {
                    receiver.push(notification);
                } else {
                    log("No receiver for " + notification);
                }
            }
        } catch (IOException ex) {
            connectionFailed(ex);
        }
    }

    /**
     * A lost connection wakes every waiting request with an error and is reported to the
     * connection's ExceptionListener, unless the connection was closed on purpose.
     */
    private void connectionFailed(Exception ex)
    {
        synchronized (this) {
            if (myIsStopped) {
                return;
            }
            myIsStopped = true;
            myIsEstablished = false;
        }
        log("Connection " + myClientID + " to the message server lost: " + ex);
        try {
            mySocket.close();
        } catch (IOException ioEx) {
            // already broken
        }
        wakeWaitingRequests("connection to the message server lost: " + ex);
        try {
            ExceptionListener listener = (myConnection == null) ? null : myConnection.getExceptionListener();
            if (listener != null) {
                JMSException jmsException = new JMSException("Connection to the message server lost: " + ex);
                jmsException.setLinkedException(ex);
                listener.onException(jmsException);
            }
        } catch (JMSException jmsEx) {
            log("ExceptionListener not reached: " + jmsEx);
        }
    }

    private void wakeWaitingRequests(String reason)
    {
        Enumeration receivers = myReceivers.elements();
        while (receivers.hasMoreElements()) {
            NotificationQueue receiver = (NotificationQueue) receivers.nextElement();
            synchronized (receiver) {
                if ((receiver instanceof NotificationContainer) && receiver.isEmpty()) {
                    receiver.push(new ErrorNotification(reason));
                }
            }
        }
    }

    private void pingServer(long pingInterval, long pingTimeout)
    {
        try {
            while (myIsEstablished) {
                Thread.sleep(pingInterval);
                Notification answer = waitForAnswer(new RequestServerTimeAdminNotification(), pingTimeout);
                if (!(answer instanceof ServerTimeNotification) && myIsEstablished) {
                    connectionFailed(new IOException("no answer to ping within " + pingTimeout + " ms: " + answer));
                }
            }
        } catch (InterruptedException ex) {
            // stopped
        } catch (IOException ex) {
            connectionFailed(ex);
        }
    }

    //*****************************************
    // Requests
    //*****************************************

    private void send(Notification notification) throws IOException
    {
        if (!myIsEstablished) {
            throw new IOException("No connection to the message server");
        }
        try {
            synchronized (myOut) {
                notification.sendToServer(myOut);
            }
        } catch (IOException ex) {
            connectionFailed(ex);
            throw ex;
        }
    }

    /**
     * Sends the notification with the address of a new container and waits for what arrives
     * there; the container makes a TimeOutNotification when the time is up.
     */
    private Notification waitForAnswer(Notification notification, long timeout)
        throws IOException, InterruptedException
    {
        NotificationContainer container = new NotificationContainer();
        notification.setClientSessionAddress(myClientID, container.getID());
        addReceiver(container);
        try {
            send(notification);
            return container.pop(timeout);
        } finally {
            removeReceiver(container);
        }
    }

    /**
     * @param waitForAnswer false sends only
     * @return the answer of the server, null if not waited for
     */
    public Notification request(Notification notification, boolean waitForAnswer)
        throws IOException, InterruptedException
    {
        if (!waitForAnswer) {
            notification.setClientSessionAddress(myClientID, "none");
            send(notification);
            return null;
        }
        Notification answer = waitForAnswer(notification, myTimeout);
        if (answer instanceof TimeOutNotification) {
            throw new IOException("No answer from the message server within " + myTimeout + " ms");
        }
        return answer;
    }

    /**
     * An answer of another class than expected, an ErrorNotification above all, is thrown.
     */
    private Notification requestAnswer(Notification notification, Class answerClass)
        throws NotificationException, InterruptedException
    {
        Notification answer;
        try {
            answer = request(notification, true);
        } catch (IOException ex) {
            throw new NotificationException(ex.toString());
        }
        if (!answerClass.isInstance(answer)) {
            throw new NotificationException(String.valueOf(answer));
        }
        return answer;
    }

    public void requestOK(Notification notification) throws NotificationException, InterruptedException
    {
        requestAnswer(notification, OkNotification.class);
    }

    public long requestID(Notification notification) throws NotificationException
    {
        try {
            return ((IDNotification) requestAnswer(notification, IDNotification.class)).getID();
        } catch (InterruptedException ex) {
            throw new NotificationException(ex.toString());
        }
    }

    public long requestServerTime() throws NotificationException
    {
        try {
            return ((ServerTimeNotification) requestAnswer(new RequestServerTimeAdminNotification(),
                                                           ServerTimeNotification.class)).getTime();
        } catch (InterruptedException ex) {
            throw new NotificationException(ex.toString());
        }
    }

    /**
     * Asks the server for the next message of a consumer. The server answers at once when it has
     * one (or, for noWait, with a null message), else later with the message or, when the timeout
     * has passed, with a TimeOutNotification; timeout 0 waits without end.
     * @param destType 0 queue, 1 topic
     * @return the message notification, null if none came in time
     */
    public MessageNotification getAMessage(String destName, int destType, long timeout,
                                           boolean noWait, long consumerID) throws JMSException
    {
        SyncReceiveNotification request =
            new SyncReceiveNotification(destName, destType, timeout, noWait, consumerID);
        long waitTime = noWait ? myTimeout : ((timeout == 0) ? 0 : timeout + myTimeout);
        Notification answer;
        try {
            answer = waitForAnswer(request, waitTime);
        } catch (IOException ex) {
            throw new JMSException("Receive failed: " + ex);
        } catch (InterruptedException ex) {
            throw new JMSException("Receive interrupted: " + ex);
        }
        if (answer instanceof MessageNotification) {
            return (MessageNotification) answer;
        }
        if (answer instanceof TimeOutNotification) {
            return null;
        }
        throw new JMSException("Receive failed: " + answer);
    }
}
