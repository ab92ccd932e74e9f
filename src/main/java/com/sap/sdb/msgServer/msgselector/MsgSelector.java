package com.sap.sdb.msgServer.msgselector;

import com.sap.sdb.msgServer.client.MessageHeaderFields;
import com.sap.sdb.msgServer.client.MessageProperties;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.ExpressionTreeBuilder;
import com.sap.sdb.msgServer.msgselector.parsing.Tokenizer;

import java.util.Hashtable;
import java.util.Vector;

import javax.jms.InvalidSelectorException;

/**
 * Represents a JMS message selector.
 *
 */
public class MsgSelector {

    /**
     * Switch for message filtering; currently not evaluated.
     */
    private static final boolean MSGSELECTOR_OFF = false;
	
    /**
     * Root element of the expression tree (the condition)
     */
    private AbstractTreeNode m_parsetreeRoot = null;
    
    /**
     * Indicates if a selector was set. 
     * Some optimizations are possible in case no selector is set.
     */
    private boolean m_haveselector = false;
    
    /**
     * Indicates if a parse error was detected.
     */
    private boolean m_parseerror = false;
    
    /**
     * Creates a new MsgSelector from the given selector string. The string is 
     * compiled at creation time, so that matching messages can be found 
     * efficiently.
     * <p/>
     * The selector string itself is not saved.
     * 
     * @param sqlstring The message selector string
     * 
     * @throws InvalidSelectorException If the selector string is incorrect.
     */
    public MsgSelector(String sqlstring) throws InvalidSelectorException {
    	// A null selector leaves m_haveselector false, so matches() accepts every message.
    	if (sqlstring != null) {
	    	// Some parameters; assume that plain white space selectors are equivalent to no selector:
	    	final int len = sqlstring.length(); 
	    	char[] buf = new char[len];
	    	// copy the String into the buffer:
	    	sqlstring.getChars(0, len, buf, 0);
	    	int i = 0;
	    	// Skips leading whitespace; the ternary keeps buf from being indexed at len.
	    	while (((i < len) ? Character.isWhitespace(buf[i]) : false)) {
	    		i++;
	    	} // Determine if the selector is empty:
	    	// A whitespace-only string is treated the same as no selector.
	    	if (i < len) {
		    	m_haveselector = true;
		    	try {
		    		// The whole buffer is parsed, leading whitespace included.
		    		parse(buf);
		    	} catch (Exception ex) {
		    		// Any parse failure, checked or unchecked, is reported as
		    		// InvalidSelectorException, with the original exception linked as the cause.
		    		final InvalidSelectorException toThrow = new InvalidSelectorException(ex.getMessage());
		    		toThrow.setLinkedException(ex);
			    	m_parseerror = true;
		    		throw toThrow;
		    	}
			} // End of if [selector string contains anything besides whitespace.]
    	} // End of if [selector string has been prepared.]
    }
    
    /**
     * Parameters (optional case / SQL syntax modifications) used during the parsing process
     * @return always <code>null</code>
     */
    public Hashtable getMatchParameters() {
    	return null;
    }
    
    /**
     * @return True when no selector is set.
     */
    public boolean isEmpty() {
    	return !m_haveselector;
    }
    
    /**
     * Queries whether parsing was not successful. In this case matches() will always return false.
     * @return <code>true</code> if a parse error was detected
     */
    public boolean hasParseerror() {
    	return m_parseerror;
    }
    
    /**
     * Evaluates a message against the parsed selector.
     * 
     * @param header Header structure of the message to be matched
     * @param props Property structure of the message to be matched
     * @return <code>true</code> if the conditions of the selector are met and <code>false</code> if not.
     */
    public boolean matches(MessageHeaderFields header, MessageProperties props) {
    	// The default is true, so a missing selector matches every message.
    	boolean result = true;
    	if (m_haveselector) {
	    	if (m_parseerror) {
	    		result = false;
	    	} else {
		    	try {
	    			// A new supplier is built per message; a JMSException from it makes the
	    			// message a non-match.
	    			final GlobalContextSupplier globCtx = new GlobalContextSupplier (header, props);
	    			// evaluate the message content depending on the selector
	    			final Object resultobj = m_parsetreeRoot.evaluate (globCtx, false);
	    			// Only a Boolean result can match. Null or any other type means the message
	    			// does not match.
	    			if (resultobj != null && resultobj instanceof Boolean) {
	    				result = ((Boolean) resultobj).booleanValue();
	    			} else {
	    				result = false;
	    			}
		    	} catch (Exception ex) {
		    		// Evaluation errors never propagate; they only reject the message.
		    		result = false;
		    	}
	    	} // End of if [error wasn't detected until now.]
    	} // End of if [selector has been set.]
    	return result;
    }
    
    /**
     * Parses a valid selector into an abstract syntax tree. Also verifies syntax and semantics.
     * @param buf
     * @throws Exception
     */
    private void parse (char[] buf) throws Exception {
		// produce token sequence from data:
		Vector vecTokens = null;
		
		// Tokenizer and tree-builder errors propagate to the constructor, which turns them into
		// InvalidSelectorException.
		vecTokens = Tokenizer.tokenize (buf);		
		m_parsetreeRoot = ExpressionTreeBuilder.buildExpressionTree (vecTokens);
        
		// Evaluate expression tree against empty message data
		// (this runs more like a syntactical check)
		final MessageHeaderFields header = new MessageHeaderFields();
		final MessageProperties   props  = new MessageProperties();
        final GlobalContextSupplier globCtx = new GlobalContextSupplier(header, props);
        // The result is discarded. Only an exception thrown by the parse-time check rejects the
        // selector.
        m_parsetreeRoot.evaluate(globCtx, true);
    }
}
