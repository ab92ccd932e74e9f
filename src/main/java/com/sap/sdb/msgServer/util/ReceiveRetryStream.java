/*
 * Reads typed elements, each a tag byte followed by its value, and converts them into the type a
 * JMS-style caller asks for, turning I/O errors into JMSExceptions. readElement puts the tag in
 * m_currType, and readElementIntoMember fills the matching m_curr cache field; each readXType then
 * converts from that cache. When a conversion fails, m_isRetry is set so the next read call reuses
 * the cached element instead of reading the stream, which lets the caller try another type on the
 * same element. The length-checked byte-array read shares the same flag and cache, and it keeps an
 * oversize array so a retry with a larger buffer can get it.
 */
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
  byte m_currByte;
  short m_currShort;
  char m_currChar;
  /**
   * Tag of the cached element; between a failed conversion and the retry that reuses it, this tag
   * stays unchanged because the stream is not read again.
   */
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
   * Gives a readable name for m_currType, used only to build the conversion error messages; any
   * tag outside the listed constants gives "unknown type".
   */
  private String getCurrTypeName() {
    int type = m_currType;
    switch (type) {
      case NULL_OBJECT:
        return "null";
      case SERIALIZABLE_OBJECT:
        return "Object";
      case BOOLEAN_TYPE:
        return "boolean";
      case BYTE_TYPE:
        return "byte";
      case CHAR_TYPE:
        return "char";
      case DOUBLE_TYPE:
        return "double";
      case FLOAT_TYPE:
        return "float";
      case INT_TYPE:
        return "int";
      case LONG_TYPE:
        return "long";
      case SHORT_TYPE:
        return "short";
      case STRING_TYPE:
        return "String";
      case BYTE_ARRAY_TYPE:
        return "byte[]";
      default:
        return "unknown type";
    }
  }
  
  /**
   * An EOFException becomes a MessageEOFException carrying only the message text; any other
   * IOException becomes a plain JMSException with the original linked to it.
   */
  private JMSException getJMSException (IOException e) {
    if (e instanceof EOFException) {
      return new MessageEOFException(e.getMessage());
    }
    JMSException jmsException = new JMSException(e.getMessage());
    jmsException.setLinkedException(e);
    return jmsException;
  }
  
  /**
   * A String element is parsed with Boolean.valueOf, so only a case-insensitive "true" gives true,
   * and any other text gives false without an error.
   */
  public boolean readBooleanType() throws JMSException {
    readElement();
    switch (m_currType) {
      case STRING_TYPE: // String
        return Boolean.valueOf(m_currString).booleanValue();
      case BOOLEAN_TYPE: // boolean
        return m_currBoolean;
      case NULL_OBJECT: // null
        return Boolean.getBoolean(null);
      // Any other cached type sets m_isRetry before throwing, so the same element can be read
      // again with a different method.
      default:
        m_isRetry = true;
        throw new MessageFormatException("cannot convert " + getCurrTypeName() +
                                         " into boolean");
    }
  }
  
  /**
   * Only a byte[] or a null element is accepted; a null element returns null, not an empty array.
   */
  public byte[] readByteArrayType() throws JMSException {
    readElement();
    switch (m_currType) {
      case BYTE_ARRAY_TYPE: // byte[]
        return m_currByteArray;
      case NULL_OBJECT: // null
        return null;
      default:
        m_isRetry = true;
        throw new MessageFormatException("cannot convert " + getCurrTypeName() +
                                         " into byte[]");
    }
  }
  
  /**
   * Copies a byte[] element into byteArray starting at off and returns how many bytes were copied,
   * or 0 for a null element or a stored length of -1. Unlike the other reads, it reads the tag and
   * length itself, so that an element longer than len can be kept in m_currByteArray for a retry.
   */
  public int readByteArrayType(byte[] byteArray , int off , int len) 
                              throws JMSException {
    // The bounds are checked before anything is read, so a bad argument leaves both the stream and
    // the retry state unchanged.
    if ((off < 0) || (len < 0) || (off+len > byteArray.length)) {
      throw new MessageFormatException("index out of bounds");
    }
    int lengthInputArray;
    try {
      if (!m_isRetry) {
        m_currType = readByte();
      }
      if (m_currType == NULL_OBJECT) {  // null
        m_isRetry = false;
        return 0;
      }
      if (m_currType != BYTE_ARRAY_TYPE) {
        // On the first failed attempt, the non-array value must still be read into its cache so
        // that a later typed read, seeing m_isRetry, gets it; on a repeated failure it is already
        // cached.
        if (!m_isRetry) { // necessary to cache the 'other' array
          m_isRetry = true;
          readElementIntoMember();
        }
        throw new MessageFormatException("cannot convert " + getCurrTypeName() +
                                         " into byte[]");
      }
      // A retry of a cached array succeeds only if the whole array fits. For a 100-byte cached
      // array, len 50 throws again with m_isRetry still set, while len 100 or more copies all 100
      // bytes and clears the flag.
      if (m_isRetry) {
        if (m_currByteArray.length > len) {
          throw new MessageFormatException("input array too large");
        }
        m_isRetry = false;
        System.arraycopy(m_currByteArray, 0, byteArray, off, m_currByteArray.length);
        return m_currByteArray.length;
      }
      lengthInputArray = readInt();
      // A stored length of -1 gives 0 bytes, the same result as a null element.
      if (lengthInputArray == -1) {
        return 0;
      }
      if (lengthInputArray < 0) {
        throw new StreamCorruptedException("invalid array length: " + lengthInputArray);
      }
      // When the array fits, it is read straight into the caller's buffer at off and nothing is
      // cached.
      if (lengthInputArray <= len) {
        readFully(byteArray, off, lengthInputArray);
        return lengthInputArray;
      }
      // keep the array so that a retry with a larger buffer can get it
      m_isRetry = true;
      m_currByteArray = readBytesInChunks(lengthInputArray);
      throw new MessageFormatException("input array too large");
    } catch (IOException e) {
      throw getJMSException(e);
    }
  }
  
  /**
   * Reads exactly length bytes, starting with a buffer of at most 8192 and doubling it, capped at
   * length, whenever it is full. For length 20000 the buffer goes 8192, 16384, then 20000, and
   * readFully fills each new tail.
   */
  private byte[] readBytesInChunks(int length) throws IOException {
    // grows the buffer only as far as data actually arrives on the stream
    byte[] result = new byte[Math.min(length, 8192)];
    int filled = 0;
    while (filled < length) {
      if (filled == result.length) {
        // The long arithmetic keeps 2 * result.length from overflowing int before it is capped at
        // length.
        byte[] larger = new byte[(int) Math.min((long) length, 2L * result.length)];
        System.arraycopy(result, 0, larger, 0, filled);
        result = larger;
      }
      readFully(result, filled, result.length - filled);
      filled = result.length;
    }
    return result;
  }
  
  /**
   * A String element is parsed with Byte.decode, which also accepts 0x, # and leading-zero
   * prefixes, so "0x10" gives 16.
   */
  public byte readByteType() throws JMSException, NumberFormatException {
    readElement();
    try {
      switch (m_currType) {
        case STRING_TYPE: // String
          return Byte.decode(m_currString).byteValue();
        case BYTE_TYPE: // byte
          return m_currByte;
        // A null element is reported as a NumberFormatException, which the catch below also marks
        // for retry.
        case NULL_OBJECT: // null
          throw new NumberFormatException("null");
        default:
          m_isRetry = true;
          throw new MessageFormatException("cannot convert " + getCurrTypeName() +
                                           " into byte");
      }
    } catch (NumberFormatException e) {
      m_isRetry = true;
      throw e;
    }
  }
  
  /**
   * Only a char element converts; null raises a NullPointerException and, like a type mismatch,
   * leaves the element cached for a retry.
   */
  public char readCharType() throws JMSException , NullPointerException {
    readElement();
    switch (m_currType) {
      case CHAR_TYPE: // char
        return m_currChar;
      case NULL_OBJECT: // null
        m_isRetry = true;
        throw new NullPointerException();
      default:
        m_isRetry = true;
        throw new MessageFormatException("cannot convert " + getCurrTypeName() +
                                         " into char");
    }
  }
  
  /**
   * A float element widens to double; a String is parsed, so "1.5" gives 1.5, and text that does
   * not parse raises NumberFormatException with the element kept for a retry.
   */
  public double readDoubleType() throws JMSException, NumberFormatException {
    readElement();
    try {
      switch (m_currType) {
        case STRING_TYPE: // String
          return Double.parseDouble(m_currString);
        case DOUBLE_TYPE: // double
          return m_currDouble;
        case FLOAT_TYPE: // float
          return m_currFloat; // cast automatically implied
        case NULL_OBJECT: // null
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
  
  /**
   * Loads the next element into the cache unless m_isRetry is set; in that case it clears the flag
   * and leaves the element read before in place. Each readXType calls this first, so a read that
   * follows a failed conversion uses no stream data.
   */
  private void readElement() throws JMSException {
    if (m_isRetry) {
      m_isRetry = false;
      return;
    }
    try {
      // If an IOException is thrown here, m_isRetry stays false, so the next call reads a new tag
      // from wherever the stream stopped.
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
      // Each case reads its value with the inherited primitive readers and sets only its own cache
      // field; the other fields keep older values.
      case BOOLEAN_TYPE: // boolean
        m_currBoolean = readBoolean();
        return;
      case BYTE_TYPE: // byte
        m_currByte = readByte();
        return;
      case CHAR_TYPE: // char
        m_currChar = readChar();
        return;
      case DOUBLE_TYPE: // double
        m_currDouble = readDouble();
        return;
      case FLOAT_TYPE: // float
        m_currFloat = readFloat();
        return;
      case INT_TYPE: // int
        m_currInt = readInt();
        return;
      case LONG_TYPE: // long
        m_currLong = readLong();
        return;
      case SHORT_TYPE: // short
        m_currShort = readShort();
        return;
      case STRING_TYPE: // String
        m_currString = readUTF();
        return;
      case BYTE_ARRAY_TYPE: // byte[]
        m_currByteArray = readByteArray();
        return;  
      case NULL_OBJECT:
        return;
      // A tag with no case here leaves the rest of the stream unreadable, so it is raised as a
      // StreamCorruptedException, which readElement turns into a JMSException.
      default:
        throw new StreamCorruptedException("unknown object type: " + m_currType);
    }
  }
  
  /**
   * Unlike the double read, only float and String elements convert; a double element counts as a
   * type mismatch.
   */
  public float readFloatType() throws JMSException, NumberFormatException {
    readElement();
    try {
      switch (m_currType) {
        case STRING_TYPE: // String
          return Float.parseFloat(m_currString);
        case FLOAT_TYPE: // float
          return m_currFloat;
        case NULL_OBJECT: // null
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
  
  /**
   * Byte and short elements widen to int, and a String is parsed in base ten, so "42" gives 42; a
   * long or float element fails as a mismatch.
   */
  public int readIntType() throws JMSException, NumberFormatException {
    readElement();
    try {
      switch (m_currType) {
        case INT_TYPE: // int
          return m_currInt;
        case BYTE_TYPE: // byte
          return m_currByte;
        case SHORT_TYPE: // short
          return m_currShort;
        case STRING_TYPE: // String
          return Integer.parseInt(m_currString);
        case NULL_OBJECT:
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

  /**
   * Accepts long and every narrower integer type, plus a decimal String; floating-point elements
   * fail as a mismatch.
   */
  public long readLongType() throws JMSException, NumberFormatException {
    readElement();
    try {
      switch (m_currType) {
        case LONG_TYPE: // long
          return m_currLong;
        case INT_TYPE: // int
          return m_currInt;
        case BYTE_TYPE: // byte
          return m_currByte;
        case SHORT_TYPE: // short
          return m_currShort;
        case STRING_TYPE: // String
          return Long.parseLong(m_currString);
        case NULL_OBJECT:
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
  
  /**
   * Wraps a cached primitive in its boxed type; a String or byte[] element is returned as the
   * cached object itself.
   */
  public Object readObjectType() throws JMSException {
    readElement();
    int type = m_currType;
    switch(type) {
      case STRING_TYPE: // String
        return m_currString;
      case INT_TYPE: // int
        return new Integer(m_currInt);
      case SHORT_TYPE: // short
        return new Short(m_currShort);
      case BYTE_TYPE: // byte
        return new Byte(m_currByte);
      case LONG_TYPE: // long
        return new Long(m_currLong);
      case DOUBLE_TYPE: // double
        return new Double(m_currDouble);
      case FLOAT_TYPE: // float
        return new Float(m_currFloat);
      case BOOLEAN_TYPE: // boolean
        return new Boolean(m_currBoolean);
      case CHAR_TYPE: // char
        return new Character(m_currChar);
      case BYTE_ARRAY_TYPE: // byte[]
        return m_currByteArray;
      case NULL_OBJECT:
        return null;
      default:
        throw new MessageFormatException("invalid object");
    }
  }
  
  /**
   * Only a byte element widens; int, long and floating-point elements are mismatches, and a String
   * must fit a short, so "40000" raises NumberFormatException.
   */
  public short readShortType () throws JMSException, NumberFormatException {
    readElement();
    try {
      switch (m_currType) {
        case SHORT_TYPE: // short
          return m_currShort;
        case BYTE_TYPE: // byte
          return (short) m_currByte;
        case STRING_TYPE: // String
          return Short.parseShort(m_currString);
        case NULL_OBJECT: // null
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
  
  /**
   * Every primitive element converts with String.valueOf, and null returns null; of the types
   * readElementIntoMember can load, only byte[] reaches the default case and is kept for a retry.
   */
  public String readStringType() throws JMSException {
    readElement();
    switch (m_currType) {
      case STRING_TYPE: // String
        return m_currString;
      case INT_TYPE: // int
        return String.valueOf(m_currInt);
      case SHORT_TYPE: // short
        return String.valueOf(m_currShort);
      case BYTE_TYPE: // byte
        return String.valueOf(m_currByte);
      case LONG_TYPE: // long
        return String.valueOf(m_currLong);
      case DOUBLE_TYPE: // double
        return String.valueOf(m_currDouble);
      case FLOAT_TYPE: // float
        return String.valueOf(m_currFloat);
      case BOOLEAN_TYPE: // boolean
        return String.valueOf(m_currBoolean);
      case CHAR_TYPE: // char
        return String.valueOf(m_currChar);
      case NULL_OBJECT:
        return null;
      default:
        m_isRetry = true;
        throw new MessageFormatException("cannot convert " + getCurrTypeName() +
                                         " into String");
    }
  }
  
}
