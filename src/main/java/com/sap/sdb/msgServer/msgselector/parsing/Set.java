package com.sap.sdb.msgServer.msgselector.parsing;

/**
 * A typed collection of Dataobjects, read through an Iterator. During evaluation the global
 * context, the current message, is such a set (GlobalContextSupplier).
 */
public abstract class Set {

	/**
	 * @return the Datatype of the elements of this set
	 */
	public abstract Datatype getDatatype();

	/**
	 * @return a new iterator, positioned before the first element
	 */
	public abstract Iterator getIterator();
}
