package com.sap.sdb.msgServer.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A string kept together with its stream form (modified UTF-8 with a two-byte length prefix, as
 * DataOutputStream.writeUTF writes it). The hash code is a function of the text only, because a
 * copy read from the peer takes the hash the peer sent.
 */
public class StreamString {

	private String myString;
	private byte[] myUTF;
	private int myHashCode;

	public StreamString(String text) {
		myString = text;
		myHashCode = text.hashCode();
	}

	public StreamString(byte[] utf) throws IOException {
		myUTF = utf;
		myString = new DataInputStream(new ByteArrayInputStream(utf)).readUTF();
		myHashCode = myString.hashCode();
	}

	public static StreamString create(String text) {
		return (text == null) ? null : new StreamString(text);
	}

	public static String getString(StreamString str) {
		return (str == null) ? null : str.getString();
	}

	public String getString() {
		return myString;
	}

	public byte[] getUTF() {
		if (myUTF == null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(myString.length() + 2);
			try {
				new DataOutputStream(bytes).writeUTF(myString);
			} catch (IOException ex) {
				throw new IllegalArgumentException(ex.toString());
			}
			myUTF = bytes.toByteArray();
		}
		return myUTF;
	}

	public int getUTFLength() {
		return getUTF().length;
	}

	public void setHashCode(int hashCode) {
		myHashCode = hashCode;
	}

	public int hashCode() {
		return myHashCode;
	}

	public boolean equals(Object obj) {
		return (obj instanceof StreamString) && myString.equals(((StreamString) obj).myString);
	}

	public String toString() {
		return myString;
	}
}
