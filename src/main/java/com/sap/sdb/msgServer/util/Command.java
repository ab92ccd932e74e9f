package com.sap.sdb.msgServer.util;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Abstract class for Command parsing
 */
public abstract class Command implements Serializable {
	/**
	 * The original command string
	 */
	private String myCommand;
	
	/**
	 * Default constructor
	 * @param command The SQL command string
	 */
	public Command(String command) {
		// The command is stored as given. toString and getCommand both return this same string.
		myCommand = command;
	}

	/**
	 * return the command
	 * @return The command string
	 */
	public String getCommand() {
		return(myCommand);
	}

	/**
	 * Parses the SQL command string one token at a time.  The first token is returned
	 * as the first element in the returned string array.
	 * @return An string array of the SQL command tokens
	 * @throws ParserException The SQL command appeared invalid for this command type
	 */
	public abstract String[] parseCommand() throws ParserException;
	
	/**
	 * returns the next unparsed token
	 * @param st       the tokenizer object
	 * @param errorMsg The exception message if an error occurs
	 * @return The next unparsed token
	 * @throws ParserException if no more tokens are available
	 */
	protected String nextToken(StringTokenizer st, String errorMsg) 
		throws ParserException {

		// An exhausted tokenizer becomes a ParserException carrying the caller's message, instead
		// of the NoSuchElementException from StringTokenizer.
		if (st.hasMoreTokens()) {
			return(st.nextToken());
		}
		else {
			throw new ParserException(errorMsg);
		}
	}

	/**
	 * Determines if there are more tokens to parse
	 * @return true if there are more tokens, otherwise false
	 */
	protected boolean hasMoreTokens(StringTokenizer st) {
		return(st.hasMoreTokens());
	}
	
	/**
	 * returns a string representing the current command.
	 * @return The command string
	 */
	public String toString() {
		return (myCommand);
	}	
}
