package com.sap.sdb.syncMan.design;

/*
 * overview of DB participants
 */
public class ServerNode
{
	
	private String _name; /// host string
	
	public ServerNode(String name) 
	{
		_name = name;
	}
	
	/**
	 * name of tree node to be displayed
	 */
	public String toString() 
	{
		return _name;
	}
	
	/**
	 * Participant node can have children?
	 */
	public boolean hasChildren() 
	{
		// Always true, so every host node can be expanded even when nothing lies below it.
		return true;	
	}	
}
