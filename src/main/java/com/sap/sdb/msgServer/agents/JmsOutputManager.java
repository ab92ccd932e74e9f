package com.sap.sdb.msgServer.agents;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.util.ListNotificationQueue;
import com.sap.sdb.msgServer.util.Notification;
import com.sap.sdb.msgServer.util.NotificationChannel;
import com.sap.sdb.msgServer.util.NotificationQueue;
import com.sap.sdb.msgServer.util.PingNotification;
import com.sap.sdb.msgServer.util.PingReplyNotification;
import com.sap.sdb.msgServer.util.SendNotification;
import com.sap.sdb.msgServer.util.StreamString;

import java.io.IOException;
import java.util.Hashtable;

/**
 * the JmsOutputManager manages all channels for sending messages out to the clients
 */
public class JmsOutputManager {
  
  // *******************
  // singleton pattern
  // *******************

  private static JmsOutputManager sManager = null;
  
  
  /**
   * name of the queues receiving ping replies
   */
  private static final String PING_REPLY_QUEUE = "pingreply";

  /**
   * a HashTable with all Notification Channels.
   */
  private final Hashtable myNotificationChannels = new Hashtable(10);

  /**
   * a HashTable with all PingReply Queues.
   */
  private final Hashtable myPingReplyQueues = new Hashtable();

  /**
   * time in milliseconds after ping process timeout expires
   */
  private final long myPingTimeoutMillis;
  
  /**
   * Must be called once, with the ping timeout, before any other static method. Otherwise
   * getInstance throws IllegalStateException.
   */
  public static synchronized void createInstance(long pingTimeoutMillis) {
    if (sManager != null) {
      throw new IllegalStateException("JmsOutputManager singleton already created.");
      
    }
    sManager = new JmsOutputManager(pingTimeoutMillis);
  }
  
  public static synchronized void destroyInstance() {
    if (sManager == null) {
      throw new IllegalStateException("JmsOutputManager singleton not created.");
    }
    sManager = null;
  }
  
  private static JmsOutputManager getInstance() {
    if (sManager == null) { 
      throw new IllegalStateException("JmsOutputManager singleton not created.");
    }
    return sManager;
  }

  /**
   * constructor
   * @param pingTimeoutMillis time to wait for ping reply
   */
  private JmsOutputManager(long pingTimeoutMillis) {
    myPingTimeoutMillis = pingTimeoutMillis;
  }

  /**
   * Adds a client identified by clientID and which can receive
   * notifications over a channel
   * @param clientID the Session of an connected Client
   * @param channel the NotificationChannel over which messages can be
   * sent to this client.
   */
  public static void addNotificationChannel(StreamString clientID, NotificationChannel channel) {

    // Putting an existing clientID replaces the old channel without closing it.
    getInstance().myNotificationChannels.put(clientID, channel);
  }

  /**
   * closes a NotificationChannel
   * @param clientID the Session of an connected Client
   * @exception IOException if failing
   *
   */
  public static void closeNotificationChannel(StreamString clientID)
    throws IOException {
    // Closing leaves the channel registered. removeNotificationChannel takes it out of the table.
    NotificationChannel channel =
      (NotificationChannel) getInstance().myNotificationChannels.get(clientID);
    if (channel != null) {
      channel.close();
    }
  }

  /**
   * removes the channel identified by clientID
   * @param clientID the Session of an connected Client
   */
  public static void removeNotificationChannel(StreamString clientID) {
    NotificationChannel channel =
      (NotificationChannel) getInstance().myNotificationChannels.remove(clientID);
    if (channel != null) {
      channel.clear();
    }
  }

  /**
   * sends notifications to the client
   * the notifications are given directly to NotificationChannel of the client.
   * @param notification the notification containing the message
   * @exception IOException if failing
   */
  public static void send(Notification notification) throws IOException {
    
    NotificationChannel channel = getValidChannel(notification);
    
    channel.sendToClient(notification);
  }

  /**
   * sends notifications to the client in chronological order via the
   * NotificationChannel of the client.
   * @param notification the notification containing the message
   * @return the notification which is set into the queue
   * @exception IOException if failing
   */
  public static SendNotification sendChronological(Notification notification) throws IOException {
    
    NotificationChannel channel = getValidChannel(notification);
    
    return channel.sendToClientChronological(notification);
  }

  /**
   * Returns the NotificationChannel for a client
   * @param clientID the unique name of the client
   * @return the NotificationChannel or null
   */
  public static NotificationChannel getChannel(StreamString clientID) {
    
    // Hashtable rejects null keys, so a null ID returns null here instead of reaching get.
    if (clientID == null) {
      return null;
    }
    
    return (NotificationChannel)
      getInstance().myNotificationChannels.get(clientID);
  }

  /**
   * Returns true when the client counts as gone: no channel, a failed ping send, or no
   * PingReplyNotification within myPingTimeoutMillis. A null clientID returns false.
   */
  public static boolean PingAndDestroyChannelIfUnusable(StreamString clientID)
  throws IOException {

    boolean retval = false;
    
    if (clientID != null) {
      NotificationChannel channel =
          (NotificationChannel)getInstance().myNotificationChannels.get(clientID);

      if (channel != null) {
        NotificationQueue replyQueue = new ListNotificationQueue(PING_REPLY_QUEUE);
        // The reply queue is registered before the ping is sent, so a fast reply can find it
        // through getPingReplyQueue. It replaces any queue already held for this client.
        getInstance().myPingReplyQueues.put(clientID, replyQueue);
        
        // exception possible at this point if communication channel
        // can be used no longer.
        try {
          channel.sendToClient(new PingNotification());
        }
        catch (IOException ioex) {
          retval = true;

          // After a failed send, no reply is awaited, so the reply queue is dropped straight away.
          getInstance().myPingReplyQueues.remove(clientID);
          try {
            closeNotificationChannel(clientID);
          }
          finally {
            removeNotificationChannel(clientID);
          }
        }
        
        if (! retval) {
          // now, reply queue is available, wait for given amount of time for a ping reply
          Notification reply = null;
          try {
            // An interrupt is treated like a timeout: reply stays null.
            reply = replyQueue.pop(getInstance().myPingTimeoutMillis);            
          }
          catch(InterruptedException ex) {
               // swallow this exception, check existence of ping reply below
          }
           
          // removal of the pingreply queue should be done ASAP, otherwise this queue 
          // is used for many ping reply's
          getInstance().myPingReplyQueues.remove(clientID);
          
          // A null reply fails instanceof, so a timeout falls through to the else branch and the
          // channel is removed.
          if (reply instanceof PingReplyNotification) {
            if (reply != null) {
              String msg ="ping reply from client " + clientID +
                " within timeout of " + getInstance().myPingTimeoutMillis + " milliseconds.";              
              Server.log(msg);
            }
          }
          else {
            retval = true;            
            try {
              closeNotificationChannel(clientID);
            }
            finally {
              removeNotificationChannel(clientID);
            }
          }

        }
      }
      else {
        // A client with no registered channel counts as unusable.
        retval = true;
      }
    }
    return retval;
  }

  /**
   * Returns null unless a ping to this client is in progress.
   */
  public static NotificationQueue getPingReplyQueue(StreamString clientID) {
    NotificationQueue retval = (NotificationQueue)getInstance().myPingReplyQueues.get(clientID);
    return retval;
  }

  /**
   * Returns the NotificationChannel for a notification, if both have a client 
   * name and a channel exists with this name. Otherwise an exception is
   * thrown.
   *
   * @param notification the notification to verify
   * @return the NotificationChannel the notification can be sent via
   * @exception IOException if failing
   */
  private static NotificationChannel getValidChannel(Notification notification) throws IOException {
    
    StreamString clientID =
        notification.getClientSessionAddress().getClientID();
      
    // A missing client ID or an unknown channel is reported as IOException, not null.
    // Agent.answerClient logs it as an unreachable client.
    if (clientID == null) {
      throw new IOException(
          "No client specified for sending a notification.");
    }
    
    NotificationChannel channel = getChannel(clientID);
    if (channel == null) {
      throw new IOException(
        "Unknown client <" +
        notification.getClientSessionAddress().toString() +
        "> for sending a notification.");
    }
    
    return channel;
  }
}
