package com.sap.sdb.syncMan.design;

import java.util.Vector;

public class TablesNode
{
	
	Participant _parent;
	String _caption;	
	Vector _children;
	
	public TablesNode(Participant parent, String caption)
	{
		_parent = parent;
		_caption = caption;
		// Children are plain strings, added in call order.
		_children = new Vector();
	}
	
	/**
	 * name of tree node to be displayed
	 */
	public String toString() 
	{
		return _caption;
	}
	
	public Participant participantNode()
	{
		return _parent;
	}
	
	/**
	 * Node has children?
	 */
	public boolean hasChildren() 
	{
		return true;	
	}
	
	/**
	 * Equality depends on the parent's caption and this node's caption, the hash on the parent's
	 * caption only; never on the children.
	 */
	public int hashCode()
	{
		return _parent.toString().hashCode();
	}	
	
	public boolean equals(Object obj)
	{
		if (obj instanceof TablesNode)
			return _parent.toString().equals(((TablesNode)obj)._parent.toString())
				&& _caption.equals(((TablesNode)obj)._caption);
		else
			return false;
	}
	
	public void addChild(String child)
	{
		_children.add(child);
	}
	
	/**
	 * Returns the live vector; callers share it with this node.
	 */
	public Vector getChildren()
	{
		return _children;	
	}		
}
