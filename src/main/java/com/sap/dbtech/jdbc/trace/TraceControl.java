package com.sap.dbtech.jdbc.trace;

import com.sap.dbtech.util.TraceConfiguration;
import com.sap.dbtech.util.Tracer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;

public class TraceControl {

    private TraceConfiguration traceSettings;
    /**
     * Whether trace is currently switched on
     */
    private boolean isTraceOn = false;

    /*
     * set of Trace-event-Listener
     */
    private HashSet TraceEventListeners = new HashSet();

    public Tracer tracer;

    public TraceControl() {

        tracer = new Tracer(this);

        traceSettings = new TraceConfiguration();

        tracer.setTraceFileName(traceSettings.getTraceFolder() + File.separator
                        + traceSettings.getTraceFileName());

        tracer.setMaxTraceSize(traceSettings.getTraceSize());
        tracer.setStopOnError(traceSettings.getStopOnError());
    }
    	/**
    	 * Add trace listener to listener list.
    	 */
    	public void addTraceEventListener(WeakReference listener) {
    		 // Add and remove lock the set, not this object, so they never wait on
    		 // checkTraceSettings. They do wait while a switch method walks the set.
    		 synchronized (TraceEventListeners) {
                 TraceEventListeners.add(listener);
    		 }
    	 }

        public void removeTraceEventListener(WeakReference listener) {
        	synchronized (TraceEventListeners) {
                TraceEventListeners.remove(listener);
        	}
        }

        /**
         * Does nothing if trace is already on. Listeners whose referent was collected are dropped
         * while the set is walked.
         */
        public synchronized void switchTraceOn() {

        	if (isTraceOn == false) {

        		traceSettings.setTraceOn(true);
				isTraceOn = true;
				tracer.open();

                synchronized (TraceEventListeners) {
                    for(Iterator it=TraceEventListeners.iterator();it.hasNext(); ) {
                    	// Every entry must be a WeakReference to a TraceEventListener, or this
                    	// cast throws.
                    	TraceEventListener tel=(TraceEventListener)((WeakReference)it.next()).get();
                        if(tel!=null)
                        	tel.traceOn();
                        else // Garbagecollected Handles entfernen
                        	it.remove();
                    }
                }
			}
		}

	public synchronized void switchTraceOff() {

		if (isTraceOn == true) {

			traceSettings.setTraceOn(false);
			isTraceOn = false;
			// The tracer is closed before the listeners unwrap.
			tracer.close();

			synchronized (TraceEventListeners) {
                     for(Iterator it=TraceEventListeners.iterator();it.hasNext(); ) {
                     	TraceEventListener tel=(TraceEventListener)((WeakReference)it.next()).get();
                         if(tel!=null)
                         	tel.traceOff();
                         else
                        	it.remove();
                     }
                }

		}
	}

    /**
     * Returns the live set, not a copy, so iterate it only while holding its lock.
     */
    public HashSet getTraceEventListeners() {
		return TraceEventListeners;
	}

    /**
	 * Compares the current trace settings of this connection
	 * with the settings in the config file. Changes will be
	 * committed immediately. If there is an open trace and
	 * the configfile was changed to switched trace off,
	 * than trace output will be stopped immediately as well.
	 */
	public synchronized void checkTraceSettings() {
		if (traceSettings.hasTraceSettingsChanged()) {
			traceSettings.loadTraceSettings();
			
			boolean forcereopen=tracer.setTraceFileName(traceSettings.getTraceFolder() + File.separator
                            + traceSettings.getTraceFileName());
			
			// The |= keeps a change reported by either setter, and both setters always run.
			forcereopen|=tracer.setMaxTraceSize(traceSettings
                            .getTraceSize());
			tracer.setStopOnError(traceSettings.getStopOnError());

			if (traceSettings.isTraceOn()) {
				// Switching off and then on closes the tracer and reopens it under the new file
				// name or size. A plain switchTraceOn would do nothing while trace is already on.
				if(forcereopen)
					switchTraceOff();
				switchTraceOn();
			} else {
				switchTraceOff();
			}

		}

	}

	/**
	 * Switches trace on or off according to the current
	 * trace settings, without checking the config file
	 */
	public synchronized void refreshTraceSettings() {
		if (traceSettings.isTraceOn()) {
			this.switchTraceOn();
		} else {
			this.switchTraceOff();
		}
	}

	/**
	 * Answers whether at this moment trace will be performed
	 * by this connection
	 */
	public boolean isTraceOn() {
		return isTraceOn;
	}
    public int getHandleCount() {
    	// Also counts references whose listener was collected but not yet removed by a switch.
    	return TraceEventListeners.size();
    }
}
