package com.sap.sdb.syncMan.util;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * Only one instance of DebugOutput is needed (so it is a singleton).
 */
public class DebugOutput
{
	/**
	 * verbose switch: print detailed server output
	 */
	private boolean m_verbose;
	/**
	 * print additional capture related messages
	 */
	private boolean m_verboseCapture;
	/**
	 * print additional capture messages
	 */
	private boolean m_verboseCaptureMsg;
	/**
	 * print additional consumption messages 
	 */
	private boolean m_verboseConsumption;
	/**
	 * print all consumption messages
	 */
	private boolean m_verboseConsumptionMsg;
	/**
	 * verbose switch: print detailed exception info
	 */
	private boolean m_verboseException;
	/**
	 * verbose switch: print exception traceback
	 */
	private boolean m_verboseTraceback;
	/**
	 * verbose wait switch
	 */
	private boolean m_verboseWait;
	
	/**
	 * silent mode: don't show any output
	 */
	private boolean m_silent;
	
	/**
	 * the writer of the log file
	 */
	private PrintWriter m_logFile;

	/**
	 * There is only one instance of DebugOutput (singleton pattern).
	 */
	private static DebugOutput s_instance = new DebugOutput();
	
    /**
     * Constructor for DebugOutput.
     */
    private DebugOutput()
    {
		this.m_verbose = false;
		this.m_verboseCapture = false;
		this.m_verboseCaptureMsg = false;
		this.m_verboseConsumption = false;
		this.m_verboseConsumptionMsg = false;
		this.m_verboseException = false; 
		this.m_verboseTraceback = false;
		this.m_verboseWait = false;
		this.m_silent = false;
		this.m_logFile = null;
    }
	
	/**
	 * Creates the text log file. This log file mirrors all
	 * output messages in addition to the standard output dtream.
	 *
	 * @param logFilename the name of the log file
	 */
	synchronized public static void createLogFile (String logFilename) {
		try {
			// FileWriter opens the file for overwriting, not appending, so an existing log file is
			// truncated.
			s_instance.m_logFile = new PrintWriter(new FileWriter(logFilename));
			
		} catch (Exception ex) {
			if (!s_instance.m_silent) 
				System.out.println("*** createLogFile: " + ex.toString());
			// After a failure, output goes to standard output only; an exception here is reported
			// on the console unless silent mode is on.
			s_instance.m_logFile = null;
			DebugOutput.flush ();
		}
	}
	
	/**
	 * Switches silent mode on or off. All standard output is suppressed.
	 *
	 * @param silent true for silent mode, else silent mode off
	 */
	public static void setSilent(boolean silent) {
		s_instance.m_silent = silent;
	}
	
	/**
	 * Flushes all i/o streams.
	 */
	private static synchronized void flush () {
		// Silent mode suppresses only console output; the log file is still flushed.
		if (!s_instance.m_silent) System.out.flush ();
		if (s_instance.m_logFile != null) {
			try {
				s_instance.m_logFile.flush ();
			} catch (Exception ex) {
				// Any exception while flushing disables the log file for the rest of the run.
				s_instance.m_logFile = null;
			}
		}
	}
	
	/**
	 * Returns the stack trace of an exception.
	 *
	 * @param ex the exception
	 * @return stack trace as a string
	 */
	private static String getStackTraceAsString (Exception ex) {
		// The trace is captured as a string so it goes through println and reaches both the
		// console and the log file.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream ();
		PrintWriter printWriter = new PrintWriter (byteStream, true);            
		ex.printStackTrace (printWriter);
		printWriter.flush ();
		String stackTrace = byteStream.toString ();
		printWriter.close ();
		return stackTrace;
	}
	
	/**
	 * Gets the state of the verbose mode switch.
	 *
	 * @return state of verbose mode switch (true = print detailed server output)
	 */
	public static boolean isVerbose () {
		return s_instance.m_verbose;
	}

	/**
	 * Gets the state of the verbose exception mode switch.
	 *
	 * @return state of verbose exception mode switch (true = print detailed exception)
	 */
	public static boolean isVerboseException () {
		return s_instance.m_verboseException;
	}
	
	/**
	 * Gets the state of the verbose capture mode switch.
	 *
	 * @return state of verbose capture mode switch (true = print additinal capture related messages)
	 */
	public static boolean isVerboseCapture () {
		return s_instance.m_verboseCapture;
	}
	
	/**
	 * Gets the state of the verbose capture message mode switch.
	 *
	 * @return state of verbose capture mode switch (true = print all capture messages)
	 */
	public static boolean isVerboseCaptureMsg () {
		return s_instance.m_verboseCaptureMsg;
	}

	/**
	 * Gets the state of the verbose consumption mode switch.
	 *
	 * @return state of verbose consumption mode switch (true = print additinal consumption related messages)
	 */
	public static boolean isVerboseConsumption () {
		return s_instance.m_verboseConsumption;
	}
	
	/**
	 * Gets the state of the verbose consumption message mode switch.
	 *
	 * @return state of verbose consumption mode switch (true = print all consumption messages)
	 */
	public static boolean isVerboseConsumptionMsg () {
		return s_instance.m_verboseConsumptionMsg;
	}
	
	/**
	 * Gets the state of the verbose wait.
	 *
	 * @return state of verbose wait.
	 */
	public static boolean isVerboseWait () {
		return s_instance.m_verboseWait;
	}
	
	/**
	 * print an error message to the standard output stream
	 * and into the log file (if available)
	 *
	 * @param msg the message to print
	 */	
	synchronized public static void printErrorMsg (String msg) {
		// The log file is written before the console. Silent mode does not stop logging to the
		// file.
		if (s_instance.m_logFile != null) DebugOutput.writeIntoLogFile (msg);
		if (!s_instance.m_silent) System.out.println (msg);
		DebugOutput.flush ();
	}
	
	/**
	 * print exception depending on verbose switch setting.
	 *
	 * @param ex the exception to print
	 */	
	synchronized public static void printException (Exception ex) {
            // With the verbose exception switch off, exceptions are dropped entirely.
            // setVerboseTraceback also turns this switch on.
            if ( s_instance.m_verboseException )
                printExceptionUnconditionally (ex);
	}

        /**
         * print exception regardless of the verbose exception switch.
         *
         * @param ex the exception to print
         */
        public static synchronized void printExceptionUnconditionally (Exception ex) {
            // SQLExceptions are always summarised as "SQLException <code>: <message>[: <state>]",
            // e.g. code 42, message "msg" and state "S1000" give "SQLException 42: msg: S1000". A
            // null message falls back to toString().
            SQLException e;
            if (ex instanceof SQLException) {
                e = (SQLException)ex;
            String msg = e.getMessage ();
            if (e.getMessage () == null) {
                msg = e.toString ();
            }
            String msgOutput = "SQLException "+e.getErrorCode ()+": "+msg;
            if (e.getSQLState () == null)
                printErrorMsg (msgOutput);
            else 
                printErrorMsg (msgOutput + ": "+e.getSQLState ());
            }
            else if (!s_instance.m_verboseTraceback)
                printErrorMsg (ex.toString ());
            // With traceback on, a non-SQL exception prints only its stack trace, whose first line
            // already holds toString(). An SQLException prints both the summary and the trace.
            if (s_instance.m_verboseTraceback)
            	println (getStackTraceAsString (ex));
            DebugOutput.flush ();
	}
	
	/**
	 * print an empty line to the standard output stream
	 * and into the log file (if available)
	 */	
	synchronized public static void println () {
		// In silent mode nothing is written at all, so the empty line does not reach the log file
		// either, unlike println(String).
		if (!s_instance.m_silent) DebugOutput.println ("");
		DebugOutput.flush ();
	}
	
	/**
	 * print a line to the standard output stream and into the log file
	 * (if available)
	 *
	 * @param line the line to print
	 */	
	synchronized public static void println (String line) {
		if (s_instance.m_logFile != null) writeIntoLogFile (line);
		if (!s_instance.m_silent) System.out.println (line);
		DebugOutput.flush ();
	}
	
	/**
	 * Sets the verbose mode switch on.
	 */
	public static void setVerbose () {
		s_instance.m_verbose = true;
	}
	
	/**
	 * Sets the verbose capture mode switch on.
	 */
	public static void setVerboseCapture () {
		// Each detailed switch also turns on m_verbose, and each *Msg setter also turns on its
		// less detailed switch. None of these setters turns a switch off.
		s_instance.m_verbose = true;
		s_instance.m_verboseCapture = true;
	}
	
	/**
	 * Sets the verbose capture message mode switch on.
	 */
	public static void setVerboseCaptureMsg () {
		s_instance.m_verbose = true;
		s_instance.m_verboseCapture = true;
		s_instance.m_verboseCaptureMsg = true;
	}

	/**
	 * Sets the verbose consumption mode switch on.
	 */
	public static void setVerboseConsumption () {
		s_instance.m_verbose = true;
		s_instance.m_verboseConsumption = true;
	}	
	
	/**
	 * Sets the verbose consumption message mode switch on.
	 */
	public static void setVerboseConsumptionMsg () {
		s_instance.m_verbose = true;
		s_instance.m_verboseConsumption = true;
		s_instance.m_verboseConsumptionMsg = true;
	}
	
	/**
	 * Sets the verbose exception mode switch on or off.
	 */
	public static void setVerboseException (boolean verboseException) {
		s_instance.m_verboseException = verboseException;
	}
	
	/**
	 * Sets the verbose traceback mode switch on.
	 */
	public static void setVerboseTraceback () {
		s_instance.m_verboseException = true;
		s_instance.m_verboseTraceback = true;
	}
	
	/**
	 * Sets the verbose wait on.
	 */
	public static void setVerboseWait () {
		s_instance.m_verboseWait = true;
	}
	
	/**
	 * Writes a string messages into the log file.
	 * 
	 * @param line the message string
	 */
	synchronized private static void writeIntoLogFile (String line) {
		try {
			// Expects m_logFile to be non-null; both callers check this first. Any exception
			// disables the log file.
			s_instance.m_logFile.println (line);
			DebugOutput.flush ();
		} catch (Exception ex) {
			if (!s_instance.m_silent) {
				System.out.println ("*** printlnIntoLogFile: " + ex.toString());
				System.out.flush ();
			}
			s_instance.m_logFile = null;
		}
	}
	
	
}
