package com.sap.sdb.msgServer.msgselector.parsing;

/**
 * This class iterates over dataobjects and decides
 * wether the dataobjects meets the criteria defined in a
 * given expressiontree or not.
 */
public interface Iterator {

	/**
	 * The next dataobject is fetched. Moreover, the Iterator checks wether this
	 * dataobject is accepted by the given expressiontree/criteria.
	 * @return true if the dataobject fulfills the criteria<br>
	 * false if the dataobject is not accepted or there are no more dataobjects in this iterator. 
	 * @throws Exception if the dataobject cannot be fetched
	 */
	public boolean next() throws Exception;
	
	/**
	 * If this iterator is not fully read it will be reset.
	 * @throws Exception if the iterator cannot be reset
	 */
	public void reset() throws Exception;
	
	/**
	 * The iterator returns its current dataobject if the
	 * dataobject is accepted.
	 * 
	 * @return the current dataobject
	 * @throws Exception if the iterator currently holds no dataobject.
	 */
	public Dataobject getDataobject() throws Exception;
	
	/**
	 * The correlating set of this iterator is returned.
	 * @return the set
	 */
	public Set getSet();
}
