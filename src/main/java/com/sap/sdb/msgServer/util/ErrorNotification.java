package com.sap.sdb.msgServer.util;

import com.sap.sdb.msgServer.agents.ReceivingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * Carries a failure to the peer as text. On the sender either the exception or a message is set;
 * after transfer both are rebuilt from strings.
 */
public class ErrorNotification extends Notification
{
  /**
   * the exception thrown in case of an error (may be a SQLException or
   * a different one).
   * When sending the ErrorNotification over the wire only its string form
   * is transferred; the receiver gets a plain Exception built from it.
   **/
  private Exception myException;
  /** the exceptions message converted to a String on the server side; since the Exception can't be transferred
    * converting and  transferring the message on the server side makes it available on the client side*/
  private String myErrorMessage;

  ErrorNotification ()
  {
    myException = null;
    myErrorMessage = null;
  }

  public ErrorNotification ( String errorMessage )
  {
    myException = null;
    myErrorMessage = errorMessage;
  }

  /**
   * Keeps the original exception, but takes the text from a wrapped SQLException so that its SQL
   * state is included. Any other exception is sent with its full stack trace.
   */
  public ErrorNotification ( Exception ex )
  {
    myException = ex;

    if ( ex instanceof ReceivingException
        && ((ReceivingException) ex).getException() instanceof SQLException )
    {
      ex = ((ReceivingException) ex).getException();
    }

    if ( ex instanceof SQLException )
      myErrorMessage = new StringBuffer(ex.toString())
        .append("; ")
        .append(((SQLException) ex).getSQLState())
        .toString();
    else
      myErrorMessage = getStackTraceAsString(ex);
  }

  /**
   * Falls back to the exception's message only when no text was set. If neither is set, this
   * throws a NullPointerException.
   */
  public String getErrorMessage()
  {
    if ( myErrorMessage == null )
      return myException.getMessage();
    return myErrorMessage;
  }

  /**
   * After transfer this builds a new plain Exception on every call, so callers cannot rely on its
   * type or identity.
   */
  public Exception getException()
  {
    if ( myException != null )
      return myException;
    return new Exception(myErrorMessage);
  }

  public String toString()
  {
    return new StringBuffer()
      .append("ErrorNotification: [")
      .append(getErrorMessage())
      .append("] ")
      .append(super.toString())
      .toString();
  }

  /**
   * The writer flushes automatically and is flushed again before the bytes are read. The text is
   * decoded with the platform default charset.
   */
  private String getStackTraceAsString ( Exception ex )
  {
    ByteArrayOutputStream byteStream = null;
    PrintWriter printWriter = null;
    String stackTrace = null;
    {
      byteStream = new ByteArrayOutputStream ();
      printWriter = new PrintWriter ( byteStream, true );
      ex.printStackTrace (printWriter);
      printWriter.flush();
      stackTrace = byteStream.toString();
      printWriter.close();
    }
    return stackTrace;
  }

  /**
   * Reads exactly what writeToStream writes: header, a boolean flag, the exception text, then the
   * message. A false flag is rejected.
   */
  void readFromStream ( ReceiveStream in )
    throws IOException
  {
    super.deserialize(in);
  
    if ( in.readBoolean() == true )
    {
      StreamString exceptionString = in.readStreamString();
      
      // Only the exception's toString() arrives, so its class and stack trace survive only as part
      // of the text.
      myException = exceptionString == null ? null : new Exception(exceptionString.getString());
      myErrorMessage = StreamString.getString(in.readStreamString());
      return;
    }
    throw new IOException("unsupported error notification format: exception not sent as string");
  }

  void writeToStream ( SendStream out ) 
    throws IOException
  {
    // The length and the payload must come from the same StreamString objects, or the declared
    // length will not match the bytes written.
    StreamString exceptionString = myException == null ? null : new StreamString(myException.toString());
    StreamString errorMessage = StreamString.create(myErrorMessage);

    // The 1 is the boolean flag.
    super.serialize( out, 
                     Notification.ERROR_NOTIFICATION, 
                     1
                     + SendStream.getStreamStringLength(exceptionString)
                     + SendStream.getStreamStringLength(errorMessage) );
    
    out.writeBoolean(true);  // the exception is sent as a string, not as a serialized object
    out.writeStreamString(exceptionString); // this is the exception's toString() value
    out.writeStreamString(errorMessage);
  }
}
