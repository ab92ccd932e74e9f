package com.sap.sdb.msgServer.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * The admin dialogue of the message server. Each message (a command, or all lines of one reply)
 * goes as an int byte length followed by the text in UTF-8. The server side opens it on an accepted
 * connection and collects reply lines with println until sendLines; the client side connects with
 * connectToAdminService and sends one command with sendMessage.
 */
public class AdminConnection {

	private static final String LINE_END = "\n";

	private Socket mySocket;
	private DataInputStream myIn;
	private DataOutputStream myOut;
	private StringBuffer myLines = new StringBuffer();

	public void connectToAdminService(boolean useSSL, String host, int port) throws IOException {
		mySocket = useSSL ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
		open(mySocket.getInputStream(), mySocket.getOutputStream());
	}

	public void open(InputStream in, OutputStream out) {
		myIn = new DataInputStream(new BufferedInputStream(in));
		myOut = new DataOutputStream(new BufferedOutputStream(out));
	}

	/**
	 * Adds a line to the reply that sendLines sends.
	 */
	public synchronized void println(String line) {
		myLines.append(line).append(LINE_END);
	}

	/**
	 * Sends the collected lines as one message, also when there are none.
	 */
	public synchronized void sendLines() throws IOException {
		String lines = myLines.toString();
		myLines.setLength(0);
		sendMessage(lines);
	}

	public synchronized void sendMessage(String message) throws IOException {
		byte[] bytes = message.getBytes("UTF-8");
		myOut.writeInt(bytes.length);
		myOut.write(bytes);
		myOut.flush();
	}

	/**
	 * Waits for the next message; null at the end of the stream.
	 */
	public String receivedMessage() throws IOException {
		int length;
		try {
			length = myIn.readInt();
		} catch (EOFException ex) {
			return null;
		}
		byte[] bytes = new byte[length];
		myIn.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	/**
	 * Sends lines still collected, then closes the streams that were opened. A peer already gone
	 * does not keep the streams open.
	 */
	public void close() throws IOException {
		try {
			if (myLines.length() > 0) {
				sendLines();
			}
		} catch (IOException ex) {
			// nothing more can reach the peer
		}
		if (myIn != null) {
			myIn.close();
			myOut.close();
		}
		if (mySocket != null) {
			mySocket.close();
		}
	}
}
