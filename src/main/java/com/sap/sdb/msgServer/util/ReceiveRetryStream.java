package com.sap.sdb.msgServer.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;

/**
 * class ReceiveRetryStream
 * special ReceiveStream: all read operations that read elements
 * return JMS conform Exceptions; JMS read/write Operations
 * can be repeated after occurence of a JMSException; all other
 * read operations are not affected
 **/

public class ReceiveRetryStream extends ReceiveStream {
  
  // indicates whether last operation was 'repeat'
  boolean m_isRetry = false;
  
  // caches of the current read elements in necessary types
  boolean m_currBoolean;
  /**
   * Each cache is only meaningful while m_currType names its type; other caches keep values from
   * earlier elements.
   */
  byte m_currByte;
  short m_currShort;
  char m_currChar;
  int m_currType;
  int m_currInt;
  float m_currFloat;
  long m_currLong;
  double m_currDouble;
  String m_currString;
  byte[] m_currByteArray;

  public ReceiveRetryStream (InputStream in) throws IOException {
    super(in);
  }

  /**
   * The codes match the type bytes handled in readElementIntoMember; any other value only affects
   * the error text.
   */
  private String getCurrTypeName() {
    int type = m_currType;
    switch (type) {
      case 0:
        return "null";
      case 1:
        return "Object";
      case 2:
        return "boolean";
      case 3:
        return "byte";
      case 4:
        return "char";
      case 5:
        return "double";
      case 6:
        return "float";
      case 7:
        return "int";
      case 8:
        return "long";
      case 9:
        return "short";
      case 10:
        return "String";
      case 11:
        return "byte[]";
      default:
        return "unknown type";
    }
  }
  
  /**
   * End of stream becomes MessageEOFException; any other I/O error is wrapped with the original
   * exception linked as its cause.
   */
  private JMSException getJMSException (IOException e) {
    if (e instanceof EOFException) {
      return new MessageEOFException(e.getMessage());
    }
    JMSException jmsException = new JMSException(e.getMessage());
    jmsException.setLinkedException(e);
    return jmsException;
  }
  
  public boolean readBooleanType() throws JMSException {
    readElement();
    switch (m_currType) {
      case 10: // String
        // Boolean.valueOf yields true only for "true" (case ignored); every other string,
        // including null, gives false, never an error.
        return Boolean.valueOf(m_currString).booleanValue();
      case 2: // boolean
        return m_currBoolean;
      case 0: // null
        return Boolean.getBoolean(null);
      default:
        m_isRetry = true;
        throw new MessageFormatException("cannot convert " + getCurrTypeName() +
                                         " into boolean");
    }
  }
  
  public byte[] readByteArrayType() throws JMSException {
    readElement();
    switch (m_currType) {
      case 11: // byte[]
        return m_currByteArray;
      case 0: // null
        return null;
      default:
        m_isRetry = true;
        throw new MessageFormatException("cannot convert " + getCurrTypeName() +
                                         " into byte[]");
    }
  }
  
  public int readByteArrayType(byte[] byteArray , int off , int len) 
                              throws JMSException {
    // Checked before anything is read, so a bad range consumes no stream data and leaves any
    // cached element in place.
    if ((off < 0) || (len < 0) || (off+len > byteArray.length)) {
      throw new MessageFormatException("index out of bounds");
    }
    int lengthInputArray;
    try {
      if (!m_isRetry) {
        m_currType = readByte();
      }
      // A null element returns 0 and ends any pending retry.
      if (m_currType == 0) {  // null
        m_isRetry = false;
        return 0;
      }
      if (m_currType != 11) {
        // The mismatched element is read into its cache on the first attempt only, so a retry with
        // another typed read can still return it.
        if (!m_isRetry) { // necessary to cache the 'other' array
          m_isRetry = true;
          readElementIntoMember();
        }
        throw new MessageFormatException("cannot convert " + getCurrTypeName() +
                                         " into byte[]");
      }
      // On a retry the array was already read by an earlier call and is copied from the cache
      // instead of the stream.
      if (m_isRetry) {
        if (m_currByteArray.length > len) {
          throw new MessageFormatException("input array too large");
        }
        m_isRetry = false;
        System.arraycopy(m_currByteArray, 0, byteArray, off, m_currByteArray.length);
        return m_currByteArray.length;
      }
      lengthInputArray = readInt();
      // A length of -1 encodes a null array and reads as 0 bytes.
      if (lengthInputArray == -1) {
        return 0;
      }
      if (lengthInputArray < 0) {
        throw new StreamCorruptedException("invalid array length: " + lengthInputArray);
      }
      if (lengthInputArray <= len) {
        readFully(byteArray, off, lengthInputArray);
        return lengthInputArray;
      }
      // keep the array so that a retry with a larger buffer can get it
      m_isRetry = true;
      // The whole array is read so the stream stays on the next element, and it is cached for a
      // retry with a larger buffer.
      m_currByteArray = readBytesInChunks(lengthInputArray);
      throw new MessageFormatException("input array too large");
    } catch (IOException e) {
      throw getJMSException(e);
    }
  }
  
  /**
   * Grows by doubling up to the declared length, e.g. 20000 gives buffers of 8192, 16384 and
   * 20000; a stream that ends early throws before the full length is allocated.
   */
  private byte[] readBytesInChunks(int length) throws IOException {
    // grows the buffer only as far as data actually arrives on the stream
    byte[] result = new byte[Math.min(length, 8192)];
    int filled = 0;
    while (filled < length) {
      if (filled == result.length) {
        byte[] larger = new byte[(int) Math.min((long) length, 2L * result.length)];
        System.arraycopy(result, 0, larger, 0, filled);
        result = larger;
      }
      readFully(result, filled, result.length - filled);
      filled = result.length;
    }
    return result;
  }
  
  public byte readByteType() throws JMSException, NumberFormatException {
    readElement();
    try {
      switch (m_currType) {
        case 10: // String
          return Byte.decode(m_currString).byteValue();
        case 3: // byte
          return m_currByte;
        case 0: // null
          // Null is handled like parsing a null string: a NumberFormatException, with retry
          // enabled below.
          throw new NumberFormatException("null");
        default:
          m_isRetry = true;
          throw new MessageFormatException("cannot convert " + getCurrTypeName() +
                                           " into byte");
      }
    } catch (NumberFormatException e) {
      // Any failed conversion keeps the element cached, so the next typed read returns the same
      // element instead of reading further.
      m_isRetry = true;
      throw e;
    }
  }
  
  public char readCharType() throws JMSException , NullPointerException {
    readElement();
    switch (m_currType) {
      case 4: // char
        return m_currChar;
      case 0: // null
        // A null element cannot become a primitive char; retry is enabled so it can be read again
        // as an object or string.
        m_isRetry = true;
        throw new NullPointerException();
      default:
        m_isRetry = true;
        throw new MessageFormatException("cannot convert " + getCurrTypeName() +
                                         " into char");
    }
  }
  
  public double readDoubleType() throws JMSException, NumberFormatException {
    readElement();
    try {
      switch (m_currType) {
        case 10: // String
          return Double.parseDouble(m_currString);
        case 5: // double
          return m_currDouble;
        case 6: // float
          // A float widens to double with no loss, so it is accepted here but not in
          // readFloatType.
          return m_currFloat; // cast automatically implied
        case 0: // null
          throw new NumberFormatException("null");
        default:
          m_isRetry = true;
          throw new MessageFormatException("cannot convert " + getCurrTypeName() +
                                           " into double");
      }
    } catch (NumberFormatException e) {
      m_isRetry = true;
      throw e;
    }
  }
  
  private void readElement() throws JMSException {
    // A retry reuses the cached element and type without reading, then clears the flag so the next
    // call reads from the stream again.
    if (m_isRetry) {
      m_isRetry = false;
      return;
    }
    try {
      m_currType = readByte();
      readElementIntoMember();
    } catch (IOException e) {
      throw getJMSException(e);
    }
  }
  
  private void readElementIntoMember() throws IOException {
    /*
     * reads next element from stream into the correponding 
     * member cache object according to member type.
     * if type = 0 (null) no action, since m_currType has not need to be
     * set again
     */
    switch (m_currType) {
      case 2: // boolean
        m_currBoolean = readBoolean();
        return;
      case 3: // byte
        m_currByte = readByte();
        return;
      case 4: // char
        m_currChar = readChar();
        return;
      case 5: // double
        m_currDouble = readDouble();
        return;
      case 6: // float
        m_currFloat = readFloat();
        return;
      case 7: // int
        m_currInt = readInt();
        return;
      case 8: // long
        m_currLong = readLong();
        return;
      case 9: // short
        m_currShort = readShort();
        return;
      case 10: // String
        m_currString = readUTF();
        return;
      case 11: // byte[]
        m_currByteArray = readByteArray();
        return;  
      case 0:
        return;
      default:
        throw new StreamCorruptedException("unknown object type: " + m_currType);
    }
  }
  
  public float readFloatType() throws JMSException, NumberFormatException {
    readElement();
    try {
      switch (m_currType) {
        case 10: // String
          return Float.parseFloat(m_currString);
        case 6: // float
          return m_currFloat;
        case 0: // null
          throw new NumberFormatException("null");
        default:
          m_isRetry = true;
          throw new MessageFormatException("cannot convert " + getCurrTypeName() +
                                           " into float");
      }
    } catch (NumberFormatException e) {
      m_isRetry = true;
      throw e;
    }
  }
  
  public int readIntType() throws JMSException, NumberFormatException {
    readElement();
    try {
      switch (m_currType) {
        case 7: // int
          return m_currInt;
        // Only lossless widenings are accepted; long, float and double do not convert to int.
        case 3: // byte
          return m_currByte;
        case 9: // short
          return m_currShort;
        case 10: // String
          return Integer.parseInt(m_currString);
        case 0:
          throw new NumberFormatException("null");
        default:
          m_isRetry = true;
          throw new MessageFormatException("cannot convert " + getCurrTypeName() +
                                           " into integer");
      }
    } catch (NumberFormatException e) {
      m_isRetry = true;
      throw e;
    }
  }

  public long readLongType() throws JMSException, NumberFormatException {
    readElement();
    try {
      switch (m_currType) {
        case 8: // long
          return m_currLong;
        case 7: // int
          return m_currInt;
        case 3: // byte
          return m_currByte;
        case 9: // short
          return m_currShort;
        case 10: // String
          return Long.parseLong(m_currString);
        case 0:
          throw new NumberFormatException("null");
        default:
          m_isRetry = true;
          throw new MessageFormatException("cannot convert " + getCurrTypeName() +
                                           " into long");
      }
    } catch (NumberFormatException e) {
      m_isRetry = true;
      throw e;
    }
  }
  
  public Object readObjectType() throws JMSException {
    readElement();
    int type = m_currType;
    switch(type) {
      case 10: // String
        return m_currString;
      case 7: // int
        // Primitives are boxed; a byte[] is returned as the cached array itself.
        return new Integer(m_currInt);
      case 9: // short
        return new Short(m_currShort);
      case 3: // byte
        return new Byte(m_currByte);
      case 8: // long
        return new Long(m_currLong);
      case 5: // double
        return new Double(m_currDouble);
      case 6: // float
        return new Float(m_currFloat);
      case 2: // boolean
        return new Boolean(m_currBoolean);
      case 4: // char
        return new Character(m_currChar);
      case 11: // byte[]
        return m_currByteArray;
      case 0:
        return null;
      default:
        throw new MessageFormatException("invalid object");
    }
  }
  
  public short readShortType () throws JMSException, NumberFormatException {
    readElement();
    try {
      switch (m_currType) {
        case 9: // short
          return m_currShort;
        case 3: // byte
          return (short) m_currByte;
        case 10: // String
          return Short.parseShort(m_currString);
        case 0: // null
          throw new NumberFormatException("null");
        default:
          m_isRetry = true;
          throw new MessageFormatException("cannot convert " + getCurrTypeName() +
                                           " into short");
      }
    } catch (NumberFormatException e) {
      m_isRetry = true;
      throw e;
    }
  }
  
  public String readStringType() throws JMSException {
    readElement();
    // Every primitive converts to its string form; only byte[] and unknown types fail.
    switch (m_currType) {
      case 10: // String
        return m_currString;
      case 7: // int
        return String.valueOf(m_currInt);
      case 9: // short
        return String.valueOf(m_currShort);
      case 3: // byte
        return String.valueOf(m_currByte);
      case 8: // long
        return String.valueOf(m_currLong);
      case 5: // double
        return String.valueOf(m_currDouble);
      case 6: // float
        return String.valueOf(m_currFloat);
      case 2: // boolean
        return String.valueOf(m_currBoolean);
      case 4: // char
        return String.valueOf(m_currChar);
      case 0:
        return null;
      default:
        m_isRetry = true;
        throw new MessageFormatException("cannot convert " + getCurrTypeName() +
                                         " into String");
    }
  }
  
}
