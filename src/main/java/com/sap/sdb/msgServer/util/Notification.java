package com.sap.sdb.msgServer.util;

import com.sap.sdb.msgServer.agents.JmsThread;

import java.io.IOException;
import java.io.Serializable;

/**
 * Base of all wire notifications. The frame is: total length, main version, notification version,
 * class type byte, client session address, server queue, type, subclass data, and an end marker
 * equal to the version plus NOTIFICATION_END_INCREMENT.
 */
public class Notification implements Serializable
{
  private ClientSessionAddress myClientSessionAddress;
  private StreamString myServerQueue;
  private int myType;
  /**
   * Stays 0 until the notification is read from a stream. endDeserialize relies on it.
   */
  private int myDeserializedVersion;

  public static final int UNDEF_NOTIFICATION_TYPE                  = -1;

  /** 
   * Versioning information:
   * 1) be very careful when changing the following value(s). Both client
   * and server have to know the new main version, as well to avoid
   * reading inconsistent messages.
   * 2) each Notification can determine it's highest understood version as well
   * as the version of the deserialized one
   */
  private static final int NOTIFICATION_MAIN_VERSION_01            = 0xDBBA0001;
  private static final int NOTIFICATION_VERSION_01                 = 0xDBBB0001;
  /**
   * Added to the version to form the end marker. For example, 0xDBBB0001 gives 0xDBBC0001.
   */
  private static final int NOTIFICATION_END_INCREMENT              = 0x00010000;

  /*
   * Notification types
   */
  private static final int NOTIFICATION                            = 1;
  
  static final int ACK_ONE_MSG_BY_CLIENT_NOTIFICATION                      = 2;
  static final int ADMIN_NOTIFICATION                                      = 3;
  static final int ADMIN_ACTIVATE_NOTIFICATION                             = 4;
  static final int ADMIN_DEACTIVATE_NOTIFICATION                           = 5;
  static final int ADMIN_DESTINATION_NOTIFICATION                          = 6;
  static final int ADMIN_REQ_SERVER_TIME_NOTIFICATION                      = 7;
  static final int ADMIN_RESET_NOTIFICATION                                = 8;
  static final int CLIENT_END_TRANS_NOTIFICATION                           = 9;
  static final int ERROR_NOTIFICATION                                      = 10;

  static final int ID_NOTIFICATION                                         = 11;
  static final int MESSAGE_NOTIFICATION                                    = 12;
  static final int OK_NOTIFICATION                                         = 13;
  static final int PERSISTED_NOTIFICATION                                  = 14;
  static final int BROWSER_NOTIFICATION                                    = 15;
  static final int BROWSER_REG_NOTIFICATION                                = 16;
  static final int SERVER_TIME_NOTIFICATION                                = 17;
  static final int SYNC_RECEIVE_NOTIFICATION                               = 18;
  static final int TIME_OUT_NOTIFICATION                                   = 19;
  static final int VECTOR_NOTIFICATION                                     = 20;
  static final int PING_NOTIFICATION                                       = 21;
  static final int PING_REPLY_NOTIFICATION                                 = 22;
  static final int ADMIN_LIST_DESTINATION_NOTIFICATION                     = 23;


  Notification ()
  {
    super();
    myType = UNDEF_NOTIFICATION_TYPE;
    // The address object is always present. The setters update it in place and never replace it.
    myClientSessionAddress = new ClientSessionAddress();
    myServerQueue = null;
    myDeserializedVersion = 0;
  }

  public Notification ( String serverQueue )
  {
    this();
    setServerQueue(serverQueue);
  }

  public Notification ( int type, String serverQueue )
  {
    this();
    myType = type;
    setServerQueue(serverQueue);
  }
  
  int getDeserializedVersion()
  {
    return myDeserializedVersion;  
  }
  
  /**
   * Subclasses may override this. The factory checks the received version against the value of the
   * instance it created.
   */
  int getNotificationVersion()
  {
    return NOTIFICATION_VERSION_01;  
  }
  
  public int getType()
  {
    return myType;
  }

  public void setType ( int type )
  {
    myType = type;
  }

  public ClientSessionAddress getClientSessionAddress ()
  {
    return myClientSessionAddress;
  }

  /**
   * Updates the existing address through setAddress; the argument itself is not stored.
   */
  public void setClientSessionAddress ( ClientSessionAddress clientSessionAddress )
  {
    myClientSessionAddress.setAddress(clientSessionAddress);
  }

  public void setClientSessionAddress ( StreamString clientID, String queueID )
  {
    myClientSessionAddress.setAddress(clientID, queueID);
  }

  public boolean hasClientSessionAddress ()
  {
    return myClientSessionAddress.isValid();
  }

  public String getServerQueue()
  {
    return StreamString.getString(myServerQueue);
  }

  protected void setServerQueue ( String queue )
  {
    myServerQueue = StreamString.create(queue);
  }

  public String toString ()
  {
    return new StringBuffer()
      .append(getClass().getName())
      .append(": (Client:")
      .append(myClientSessionAddress.toString())
      .append(",ServerQueue:")
      .append(getServerQueue())
      .append(",Type:")
      .append(myType)
      .append(")")
      .toString();
  }

  /**
   * Reads a notification sent by a client
   */
  public static Notification getFromClient ( ReceiveStream in )
    throws IOException
  {
    // The action label is reset in finally, so it is cleared even when reading fails. setAction
    // may return null.
    JmsThread ownThread = JmsThread.setAction("receiving notification from client"); 

    try {
      Notification notification = newNotificationFromStream(in); 
      // Subclass data must be read completely here, or endDeserialize will read the wrong bytes
      // and fail.
      notification.receiveFromClient(in);

      notification.endDeserialize(in);

      return notification;
    }
    finally
    {if (ownThread != null) ownThread.resetAction();}

  }

  /**
   * Reads a notification sent by the server
   */
  public static Notification getFromServer ( ReceiveStream in )
    throws IOException
  {
    Notification notification = newNotificationFromStream(in);
    notification.receiveFromServer(in);
    notification.endDeserialize(in);
    return notification;
  }

  /**
   * Notification sending server side
   */
  public void sendToClient ( SendStream out )
    throws IOException
  {
    // Writes the frame, then the end marker, then flushes. Subclasses that write extra data after
    // the frame override this.
    writeToStream(out);            
    endSerialize(out);
  }

  /**
   * Notification sending client side
   */
  public void sendToServer ( SendStream out )
    throws IOException
  {
    writeToStream(out);

    endSerialize(out);
  }

  /**
   * Deserializes a notification
   *
   * @param in the stream to deserialize from
   **/
  void deserialize ( ReceiveStream in )
    throws IOException
  {
    myClientSessionAddress.deserialize(in);
    myServerQueue = in.readStreamString();
    myType = in.readInt();
  }

  /**
   * Reads and checks this notification's end marker
   *
   * @param in the stream to deserialize from
   **/
  private void endDeserialize ( ReceiveStream in )
    throws IOException
  {
    int endVersion = in.readInt();
    if ( endVersion != (myDeserializedVersion + NOTIFICATION_END_INCREMENT) )
      throw new IOException ("unknown end notification version: " + endVersion);
  }
  
  /**
   * Writes this notification's end marker and flushes the stream
   *
   * @param out the stream to serialize to
   **/
  void endSerialize ( SendStream out )
    throws IOException
  {
    // Flushing here means every notification is pushed out as soon as it is complete.
    out.writeInt(getNotificationVersion() + NOTIFICATION_END_INCREMENT);  
    out.flush();
  }
  
  /**
   * creates the right new instance for a notification in a given stream
   *
   * @param in the stream to deserialize from
   * @return the Notification instance created
   **/
  private static Notification newNotificationFromStream ( ReceiveStream in )
    throws IOException
  {
    Notification notification = null;
    // read the complete notification length
    in.readInt();

    int version = in.readInt();

    if ( version != NOTIFICATION_MAIN_VERSION_01 )
      throw new IOException ("unknown notification main version: " + version);

    version = in.readInt();

    // read the Notification subclass type
    int notificationClassType = in.readByte();

    switch ( notificationClassType )
    {
      // A plain Notification has no readFromStream override, so its header is read here.
      // Subclasses read the header themselves through super.deserialize.
      case NOTIFICATION                           : notification = new Notification();                    notification.deserialize(in); break;
      case ACK_ONE_MSG_BY_CLIENT_NOTIFICATION     : notification = new AckOneMessageByClientNotification(); break;
      case ADMIN_NOTIFICATION                     : notification = new AdminNotification();               break;
      case ADMIN_ACTIVATE_NOTIFICATION            : notification = new ActivateAdminNotification();       break;
      case ADMIN_DEACTIVATE_NOTIFICATION          : notification = new DeactivateAdminNotification();     break;
      case ADMIN_DESTINATION_NOTIFICATION         : notification = new DestinationAdminNotification();    break;
      case ADMIN_REQ_SERVER_TIME_NOTIFICATION     : notification = new RequestServerTimeAdminNotification(); break;
      case ADMIN_RESET_NOTIFICATION               : notification = new ResetAdminNotification(); break;
      case CLIENT_END_TRANS_NOTIFICATION          : notification = new ClientEndTransNotification(); break;
      case ERROR_NOTIFICATION                     : notification = new ErrorNotification (); break;
      case ID_NOTIFICATION                        : notification = new IDNotification();  break;
      case MESSAGE_NOTIFICATION                   : notification = new MessageNotification(); break;
      case OK_NOTIFICATION                        : notification = new OkNotification(); break;
      case BROWSER_NOTIFICATION                   : notification = new BrowserNotification(); break;
      case BROWSER_REG_NOTIFICATION               : notification = new BrowserRegNotification(); break;
      case SERVER_TIME_NOTIFICATION               : notification = new ServerTimeNotification(); break;
      case SYNC_RECEIVE_NOTIFICATION              : notification = new SyncReceiveNotification(); break;
      case TIME_OUT_NOTIFICATION                  : notification = new TimeOutNotification(); break;
      case PING_NOTIFICATION                      : notification = new PingNotification(); break;
      case PING_REPLY_NOTIFICATION                : notification = new PingReplyNotification(); break;
      case VECTOR_NOTIFICATION                    : notification = new VectorNotification(); break;
      case ADMIN_LIST_DESTINATION_NOTIFICATION    : notification = new ListDestAdminNotification(); break;
      // Type codes without a case, such as PERSISTED_NOTIFICATION, are rejected here.
      default: throw new IOException ( "unknown notification class type: " + notificationClassType);
    }

    // The version is checked only after the instance exists, because each class reports its own
    // supported version.
    if ( version != notification.getNotificationVersion() )
      throw new IOException ("unknown notification version: " + version);
    
    notification.myDeserializedVersion = version;

    return notification;
  }
  
  /**
   * invokes the subclass specific part of the deserialization process on the server;
   * this is not abstract so because not all subclasses of Notification have to
   * override this method
   * @param in the stream to deserialize from
   * @throws IOException on any I/O failure reading from the stream
   **/
  void readFromStream ( ReceiveStream in )
    throws IOException
  {
    // nothing happens here if not overridden
  }

  /** 
   * deserializes the notification data from a stream; basically this method
   * only invokes readFromStream(in) but may be overridden by the subclasses
   * @param in the stream to deserialize from
   * @throws IOException on any I/O failure reading from the stream
   **/
  void receiveFromClient ( ReceiveStream in )
    throws IOException
  {
    readFromStream(in);
  }

  /** 
   * deserializes the notification data from a stream; basically this method
   * only invokes readFromStream(in) but may be overridden by the subclasses
   * @param in the stream to deserialize from
   * @throws IOException on any I/O failure reading from the stream
   **/
  void receiveFromServer ( ReceiveStream in )
    throws IOException
  {
    readFromStream(in);
  }

  /**
   * writes the common notification header to a stream
   * @param out the stream to serialize to
   * @param notificationClassType the notification subclass type
   * @param streamLengthSubclass the length of the subclass data, negative if unknown
   * @throws IOException on any I/O failure writing to the stream
   **/
  void serialize ( SendStream out, int notificationClassType, int streamLengthSubclass )
    throws IOException
  {
    int notificationLength = 
      ( streamLengthSubclass < 0 ) ? -1 
      : 4 + 4 + 1
      + myClientSessionAddress.getSerializationLength()
      + SendStream.getStreamStringLength(myServerQueue)
      + 4
      + streamLengthSubclass
      + 4;

    out.writeInt(notificationLength);
    out.writeInt(NOTIFICATION_MAIN_VERSION_01);
    out.writeInt(getNotificationVersion());

    out.writeByte(notificationClassType);
    myClientSessionAddress.serialize(out);
    out.writeStreamString(myServerQueue);
    out.writeInt(myType);
  }

  void writeToStream ( SendStream out )
    throws IOException
  {
    // Only a plain Notification can write itself, with no subclass data. Every subclass must
    // override this or sending throws.
    if ( getClass() == Notification.class )  // this is nothing else than a class safe version of "this is not a subclass of Notification"
      serialize( out, NOTIFICATION, 0);
    else
      throw new UnsupportedOperationException ("Serialization of an unknown notification not supported");
  }
}
