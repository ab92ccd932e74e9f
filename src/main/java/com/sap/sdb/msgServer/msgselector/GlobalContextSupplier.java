package com.sap.sdb.msgServer.msgselector;

import com.sap.sdb.msgServer.client.MessageHeaderFields;
import com.sap.sdb.msgServer.client.MessageProperties;
import com.sap.sdb.msgServer.msgselector.parsing.Dataobject;
import com.sap.sdb.msgServer.msgselector.parsing.Datatype;
import com.sap.sdb.msgServer.msgselector.parsing.Iterator;
import com.sap.sdb.msgServer.msgselector.parsing.Set;

import javax.jms.JMSException;

/**
 * Set of message headers and properties of a single message. Used to
 * integrate the current message into the language support framework.
 */
public class GlobalContextSupplier extends Set {

	/**
	 * This lets the inner iterator return the enclosing supplier from getSet().
	 */
	private final GlobalContextSupplier m_me = this;
	
	/**
	 * Current message converted to a set-like interface for integration 
	 * into selectors. --> supports m_me.getDatatype() and delivers access to actual message data
	 */
	private Dataobject m_datobj = null;
	
	/**
	 * Constructor disabled; instances need a message header and properties.
	 */
	private GlobalContextSupplier() {
		// empty, disabled
	}
	
	/**
	 * Initialize Constructor. 
	 * @see GlobalContextSupplier
	 */
	public GlobalContextSupplier(MessageHeaderFields header, MessageProperties props) throws JMSException {
		// A JMSException while reading the properties propagates to the caller.
		m_datobj = new GlobalContextData(header, props);
	}

	/**
	 * @see com.sap.sdb.msgServer.msgselector.parsing.Set#getDatatype()
	 */
	public Datatype getDatatype() {
		return m_datobj.getDatatype();
	}

	/**
	 * @see com.sap.sdb.msgServer.msgselector.parsing.Set#getIterator()
	 */
	public Iterator getIterator() {
		// Each call returns a fresh iterator, positioned before the single message.
		return new GlobalContextSupplierIterator();
	}

	/**
	 * This iterator traverses the global context supplier, but this
	 * class resolves to one message only. The iterator will provide 
	 * only one iteration with the current message.
	 */
	private class GlobalContextSupplierIterator implements Iterator {
		
		/**
		 * While false, the iterator is before the start and getDataobject() throws.
		 */
		private boolean used = false;
		
		/**
		 * @see com.sap.sdb.msgServer.msgselector.parsing.Iterator#next()
		 */
		public boolean next() throws Exception {
			// Only the first call after creation or reset() returns true; every later call returns
			// false.
			if(!used) {
				used = true;
				return true;
			}
			return false;
		}

		/**
		 * @see com.sap.sdb.msgServer.msgselector.parsing.Iterator#reset()
		 */
		public void reset() throws Exception {
			used = false;
		}
		
		/**
		 * @see com.sap.sdb.msgServer.msgselector.parsing.Iterator#getDataobject()
		 */
	    public Dataobject getDataobject(){
	    	// Valid only after next() has returned true.
	    	if(used) {
	    		return m_datobj;
	    	} else {
	    		throw new RuntimeException("Can't get Dataobject if positioned before start");
	    	}
	    }

		/**
		 * @see com.sap.sdb.msgServer.msgselector.parsing.Iterator#getSet()
		 */
		public Set getSet() {
			// return reference to parent
			return m_me;
		}

	}
}
