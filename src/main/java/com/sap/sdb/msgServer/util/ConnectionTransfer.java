/*
 * Connection handshake between client and server, handled in one of two directions depending on
 * the constructor. The socket constructor builds a handshake message, wraps the socket in a
 * SendStream and writes the message at once. The stream constructor reads the same layout back
 * into the fields. Both directions must use the same layout: a length prefix, a start version
 * marker, a stream-type byte, then client id, user and password as UTF strings, and an end version
 * marker.
 */
package com.sap.sdb.msgServer.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

 /**
  * connection messages
  */
 public class ConnectionTransfer {
 
     // preconnect
     private int _clientStreamType;        // stream type of client
     private String _clientID;            // client id
 	private String _user;				 // user name
 	private String _password;			 // user password
     
     // client stream
     private SendStream _clientSendStream;
 
 	 /**
 	  * Start and end markers that frame the handshake body; receiveFromClient rejects a message
 	  * unless it finds both exactly.
 	  */
 	 private static final int CONNECT_VERSION_01 = 0xDBAA0001;	  // message version 01
 	 private static final int CONNECT_END_VERSION_01 = 0xDBAB0001; // message end version 01
     private static final int UNDEF_STREAM = 0x0;
     private static final int JAVA_STREAM = 0x1;
     private static final int NATIVE_STREAM = 0x2;
 
     // receive Connection messages from Client
     public ConnectionTransfer(ReceiveStream in) throws IOException {
         // Fields start undefined and are then overwritten by receiveFromClient; if reading
         // throws, the constructor fails and no partially filled object escapes.
         _clientStreamType = UNDEF_STREAM;
         _clientID = null;
         _clientSendStream = null;
 		_user = null;
 		_password = null;
         receiveFromClient(in);
     }
 
     // send Connection messages to server
 	public ConnectionTransfer(final Socket connectionSocket, final String user,
 							  final String password) throws IOException {
         
         // java stream
         _clientStreamType = JAVA_STREAM;
         // _clientStreamType must already be JAVA_STREAM here, because getSendStream reads it to
         // decide the native flag.
         _clientSendStream = getSendStream(connectionSocket.getOutputStream());
 
 		// The client id is the local host address, then a colon, then the local port of this
 		// socket.
 		_clientID = connectionSocket.getLocalAddress().getHostAddress() 
 					+ ":" + connectionSocket.getLocalPort();
 		_user = user;
 		_password = password;
 
 		sendToServer();
 	}
 
     public String getClientID() {
         return(_clientID);
     }
 
     public SendStream getClientSendStream() {
         return(_clientSendStream);
     }
 
     /**
      * Wraps the output in a SendStream with a 2048 buffer; the native flag is true only for
      * NATIVE_STREAM, so it is false for JAVA_STREAM and UNDEF_STREAM.
      */
     public SendStream getSendStream(OutputStream out) throws IOException {
         return new SendStream(out, 2048, (_clientStreamType == NATIVE_STREAM));
     }
 
     private void receiveFromClient(ReceiveStream in) throws IOException {
         // read length
         int version;
 
         // Consumes the length prefix written by sendToServer so that the version marker is read
         // next; the value itself is not used.
         in.readInt();
 
         // read version
 		version = in.readInt();
 
 		if (version != CONNECT_VERSION_01)
 			throw(new IOException("unknown connection message version: " + version));
 
 		// Only the low byte of the stream type is carried, mirroring writeByte on the sending
 		// side.
 		_clientStreamType = in.readByte();
 		_clientID = in.readUTF();
 		_user = in.readUTF();		
 		_password = in.readUTF();		
 
         // read version
 		version = in.readInt();
 
 		if (version != CONNECT_END_VERSION_01)
 			throw(new IOException("unknown connection message end version: " + version));
     }
 
     /**
      * send connection message
 	 * @exception   IOException   
      */
     private void sendToServer() throws IOException {
         // The body is built in memory first so that its byte length is known before the length
         // prefix is written.
         ByteArrayOutputStream bs = new ByteArrayOutputStream(128);
         DataOutputStream out = new DataOutputStream(bs);
         int len;
         byte sendBuf[];
         
         // write version
         out.writeInt(CONNECT_VERSION_01);
         
         out.writeByte(_clientStreamType);
         out.writeUTF(_clientID);
 		out.writeUTF(_user);			
 		out.writeUTF(_password);			
         
         out.writeInt(CONNECT_END_VERSION_01);
 
         // get byte array
         out.flush();
         sendBuf = bs.toByteArray();
         len = sendBuf.length;
 
         // write connection request
         _clientSendStream.writeInt(len);
         // Sent as one length-prefixed block, then flushed so the server receives the handshake
         // without waiting for more output.
         _clientSendStream.write(sendBuf);
         _clientSendStream.flush();
     }
 	
 	public String getUser() { return(_user);};
 	public String getPassword() { return(_password);};
 	
 }
