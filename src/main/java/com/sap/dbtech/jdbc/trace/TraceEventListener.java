package com.sap.dbtech.jdbc.trace;

import java.util.EventListener;

/**
 * Interface for creating and running trace listener to turn on trace.
 * If the listener wraps a system object (like Connection, ResultSet) that must trace
 * all system calls, then the class should implements the traceOn/traceOff method,
 * to turn logging on/off.
 */
public interface TraceEventListener extends EventListener {
	/**
	 * Called by TraceControl while it holds the listener set's lock.
	 */
	public void traceOn();
	public void traceOff();
}
