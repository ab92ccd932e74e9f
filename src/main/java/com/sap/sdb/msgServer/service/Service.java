package com.sap.sdb.msgServer.service;

import com.sap.sdb.msgServer.Server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public abstract class Service {

	// -----------  attributes
	protected Server myServer;    // parent server which triggers actions
	private String myName;
	private boolean myStopFlag;


	// -----------  constructors

	public Service(Server server, String name) throws ServiceException {
		// With a null name the exception gets "???", because there is no name to report.
		if (server == null || name == null) {
			if (name == null) {
				throw new ServiceException("???", 
					"Service-Constructor failed due to null parameters");
			} else {
				throw new ServiceException(name,
					"Service-Constructor failed due to null server parameter");
			}	
		}

		myServer = server;
		myName = name;
	}


	// -----------  getters/setters

	public Server getServer() {
		return myServer;
	}

	public String getName() {
		return myName;
    }

	public boolean isStopped() {
		return myStopFlag;
	}

	/**
	 * Clears the flag that serve loops check through isStopped().
	 */
	public void enableService() {  /* Start stop flag off */
		myStopFlag = false;
	}

	public void stopService() {  /* Switch stop flag on */
		myStopFlag = true;
	}

	// -----------  methods to be implemented by subclasses

	// Handle the service's requests on the given connection
	public abstract void serve(InputStream inputStream,
		OutputStream outputStream) throws IOException;

	// open service using global commandline options
	public abstract void open(Hashtable global_commandline_options) throws ServiceException;

	// free service resources-ports etc.
	public abstract void close() throws ServiceException;


	// -----------  tokenizing of lines

	// split one command in its several parts to analyse
	protected String[] tokenize(final String command) {
		// Splits on StringTokenizer's default whitespace; an empty or blank command gives an empty
		// array.
		StringTokenizer st  = new StringTokenizer(command);

		String result[] = new String[st.countTokens()];

		for (int i = 0; i < result.length; ++i) {
			result[i] = st.nextToken();
		}

		return result;
	}

	// try to retrieve one further token
	protected String nextToken(StringTokenizer st, String errorMsg)
	throws ServiceException {

		if (st.hasMoreTokens()) {
			return st.nextToken();
		} else {
			// Throws instead of returning null when the input has no more tokens.
			throw new ServiceException(this, errorMsg);
		}
	}

	// retrieve string in ""
	protected String nextString(StringTokenizer st, String errorMsg)
	throws ServiceException {

		String result = null;

		try {
	    	// Switching the delimiter to a quote returns the text before the opening quote, which
	    	// is dropped. For example, ` "a b" x` yields "a b", and the next token is "x".
	    	st.nextToken ("\""); // skip "
	    	if (st.hasMoreTokens()) {
	    		result = st.nextToken(); // the actual string
	    	} else {
				throw new ServiceException(this, errorMsg);
			}
	   	}  catch (NoSuchElementException ex) {
			throw new ServiceException(this, errorMsg);
				 }

	   	//skip " and EOF
	   	try {
	   		// Consumes the closing quote. The delimiter stays a single space for later calls, and
	   		// a missing rest of line is ignored.
	   		st.nextToken(" ");
	   	}
	   	catch (Exception ex) {}

	   	return result;
	}
}
