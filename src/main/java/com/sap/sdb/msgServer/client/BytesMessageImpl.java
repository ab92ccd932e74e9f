/*
 * Keeps the body in one of two forms: writes collect in a byte stream, while reads walk a byte
 * array with a cursor. myPosition -1 marks write mode; reset() turns the written bytes into the
 * read array once and sets the cursor to 0. Every typed read and write goes through readBits or
 * writeBits, which build and split values high byte first, so a body matches what DataInputStream
 * and DataOutputStream use. A received body fills the read array directly, and sending prefers
 * that array over the written bytes.
 */
package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.ReceiveStream;
import com.sap.sdb.msgServer.util.SendStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;

/**
 * The body is a stream of bytes written and read as DataOutputStream and DataInputStream do. A
 * new or cleared message is in write mode; reset() and receipt switch it to read mode, from the
 * start of the body.
 */
public class BytesMessageImpl extends MessageImpl implements BytesMessage {

    /**
     * Collects the bytes written in write mode; replaced by an empty stream on clear.
     */
    private ByteArrayOutputStream myBody;
    /**
     * The bytes being read; stays null until reset() or receipt fills it.
     */
    private byte[] myReadBody;
    /**
     * Index of the next byte to read in myReadBody, or -1 while the body is write-only.
     */
    private int myPosition;

    public BytesMessageImpl()
    {
        super(BYTES_MESSAGE);
        clearContents();
    }

    /**
     * Constructor of a received message.
     */
    public BytesMessageImpl(long messageID, boolean isQueueMessage)
    {
        super(messageID, isQueueMessage, BYTES_MESSAGE);
        clearContents();
    }

    /**
     * myPosition -1 is write mode.
     */
    private void clearContents()
    {
        myBody = new ByteArrayOutputStream();
        myReadBody = null;
        myPosition = -1;
    }

    public void clearBody() throws JMSException
    {
        super.clearBody();
        clearContents();
    }

    public void reset() throws JMSException
    {
        super.reset();
        // The array is taken only once, so a second reset() or a reset() after receipt rewinds the
        // same bytes and does not copy the stream again.
        if (myReadBody == null) {
            myReadBody = myBody.toByteArray();
        }
        myPosition = 0;
    }

    public long getBodyLength() throws JMSException
    {
        checkForRead(0);
        return myReadBody.length;
    }

    /**
     * The body must be readable and hold at least count more bytes.
     */
    private void checkForRead(int count) throws JMSException
    {
        if (myPosition < 0) {
            throw new MessageNotReadableException("Message body is write-only");
        }
        // The check runs before any byte is consumed, so a failed read leaves the cursor in place:
        // with 6 bytes and position 4, readInt needs 4, 2 < 4 throws, and position stays 4.
        if (myReadBody.length - myPosition < count) {
            throw new MessageEOFException("End of message body reached");
        }
    }

    /**
     * Reads count bytes, high byte first, as DataInputStream does.
     */
    private long readBits(int count) throws JMSException
    {
        checkForRead(count);
        long value = 0;
        for (int i = 0; i < count; i++) {
            // Masking with 0xFF stops a negative byte from sign-extending over the bits already
            // shifted in. For bytes 0xFF 0xFE the result is 65534, which readShort casts to -2 and
            // readUnsignedShort keeps as 65534.
            value = (value << 8) | (myReadBody[myPosition++] & 0xFF);
        }
        return value;
    }

    /**
     * Writes the count low bytes of value, high byte first, as DataOutputStream does.
     */
    private void writeBits(long value, int count) throws JMSException
    {
        checkForWrite();
        for (int i = count - 1; i >= 0; i--) {
            // The stream keeps only the low 8 bits of each int. For writeShort(-2), i=1 writes
            // 0xFF and i=0 writes 0xFE, the same two bytes readShort reads back.
            myBody.write((int) (value >>> (8 * i)));
        }
    }

    public boolean readBoolean() throws JMSException
    {
        return readBits(1) != 0;
    }

    public byte readByte() throws JMSException
    {
        return (byte) readBits(1);
    }

    public int readUnsignedByte() throws JMSException
    {
        return (int) readBits(1);
    }

    public short readShort() throws JMSException
    {
        return (short) readBits(2);
    }

    public int readUnsignedShort() throws JMSException
    {
        return (int) readBits(2);
    }

    public char readChar() throws JMSException
    {
        return (char) readBits(2);
    }

    public int readInt() throws JMSException
    {
        return (int) readBits(4);
    }

    public long readLong() throws JMSException
    {
        return readBits(8);
    }

    public float readFloat() throws JMSException
    {
        return Float.intBitsToFloat((int) readBits(4));
    }

    public double readDouble() throws JMSException
    {
        return Double.longBitsToDouble(readBits(8));
    }

    /**
     * The two-byte length and modified UTF-8 of DataInputStream.readUTF.
     */
    public String readUTF() throws JMSException
    {
        // Reading the length first also checks that the two length bytes exist.
        int length = readUnsignedShort();
        // The cursor steps back because DataInputStream.readUTF reads the length prefix itself.
        myPosition -= 2;
        // Checks that the whole string is present before decoding, so a short body gives
        // MessageEOFException rather than a decode error.
        checkForRead(length + 2);
        try {
            return new DataInputStream(new ByteArrayInputStream(myReadBody, myPosition, length + 2)).readUTF();
        } catch (IOException ex) {
            JMSException jmsException = new MessageFormatException(ex.toString());
            jmsException.setLinkedException(ex);
            throw jmsException;
        } finally {
            // Runs even when decoding fails, so the cursor always passes the prefix and the
            // string.
            myPosition += length + 2;
        }
    }

    public int readBytes(byte[] value) throws JMSException
    {
        return readBytes(value, value.length);
    }

    /**
     * Returns -1 at the end of the body, as JMS asks.
     */
    public int readBytes(byte[] value, int length) throws JMSException
    {
        checkForRead(0);
        // With 3 bytes left and length 10, 3 bytes are copied and 3 is returned; the next call
        // finds count 0 and returns -1. A length of 0 always returns 0, never -1.
        int count = Math.min(length, myReadBody.length - myPosition);
        if (count == 0 && length > 0) {
            return -1;
        }
        System.arraycopy(myReadBody, myPosition, value, 0, count);
        myPosition += count;
        return count;
    }

    public void writeBoolean(boolean value) throws JMSException
    {
        writeBits(value ? 1 : 0, 1);
    }

    public void writeByte(byte value) throws JMSException
    {
        writeBits(value, 1);
    }

    public void writeShort(short value) throws JMSException
    {
        writeBits(value, 2);
    }

    public void writeChar(char value) throws JMSException
    {
        writeBits(value, 2);
    }

    public void writeInt(int value) throws JMSException
    {
        writeBits(value, 4);
    }

    public void writeLong(long value) throws JMSException
    {
        writeBits(value, 8);
    }

    public void writeFloat(float value) throws JMSException
    {
        writeBits(Float.floatToIntBits(value), 4);
    }

    public void writeDouble(double value) throws JMSException
    {
        writeBits(Double.doubleToLongBits(value), 8);
    }

    public void writeUTF(String value) throws JMSException
    {
        checkForWrite();
        try {
            // The DataOutputStream wraps myBody without a buffer, so the bytes land in the body at
            // once. A string whose encoding is longer than 65535 bytes makes writeUTF throw, which
            // is passed on as a MessageFormatException.
            new DataOutputStream(myBody).writeUTF(value);
        } catch (IOException ex) {
            JMSException jmsException = new MessageFormatException(ex.toString());
            jmsException.setLinkedException(ex);
            throw jmsException;
        }
    }

    public void writeBytes(byte[] value) throws JMSException
    {
        writeBytes(value, 0, value.length);
    }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException
    {
        checkForWrite();
        myBody.write(value, offset, length);
    }

    /**
     * Only boxed primitives, Strings and byte arrays can be written as objects.
     */
    public void writeObject(Object value) throws JMSException
    {
        if (value instanceof Boolean) {
            writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof Byte) {
            writeByte(((Byte) value).byteValue());
        } else if (value instanceof Short) {
            writeShort(((Short) value).shortValue());
        } else if (value instanceof Character) {
            writeChar(((Character) value).charValue());
        } else if (value instanceof Integer) {
            writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            writeLong(((Long) value).longValue());
        } else if (value instanceof Float) {
            writeFloat(((Float) value).floatValue());
        } else if (value instanceof Double) {
            writeDouble(((Double) value).doubleValue());
        } else if (value instanceof String) {
            writeUTF((String) value);
        } else if (value instanceof byte[]) {
            writeBytes((byte[]) value);
        } else {
            // A null value ends up here as well and is named "null" in the message.
            throw new MessageFormatException("Invalid object type for a BytesMessage: "
                    + ((value == null) ? "null" : value.getClass().getName()));
        }
    }

    /**
     * A received body is kept for reading; reset() then starts at its beginning.
     */
    void readMessageContentsFromStream(ReceiveStream in) throws IOException
    {
        // Only the read array is set; the cursor stays -1 until reset(), and since the array is no
        // longer null, reset() keeps it instead of taking myBody.
        myReadBody = in.readByteArray();
    }

    /**
     * The bytes written so far, or the received body if the message is sent on again.
     */
    void writeMessageContentsToStream(SendStream out) throws IOException
    {
        // A body that has been read or received is sent as that array; only a message never reset
        // sends the bytes written so far.
        out.writeByteArray((myReadBody != null) ? myReadBody : myBody.toByteArray());
    }
}
