package com.sap.sdb.syncMan.design;

/**
 * 
 * This class represents a DataBaseNode. Used as a node in the designtable tree.
 *
 */
public class DataBaseNode {
    private String _name = null;
    private ServerNode _server = null;
	/**
	 * Creates a node representing a database. It also holds the parent
	 * server node.
	 * @param server The server node containing this database node
	 * @param name
	 */
	public DataBaseNode(ServerNode server, String name){
		_server = server;
		_name = name;
	}
    /**
     * Method that is used to display the node in the design table tree.
     */
    public String toString()
    {
        // The name is what the design table tree displays for this node.
        return _name;
    }
    /**
     * Get the server node belonging to this database node.
     * @return
     */
    public ServerNode getParent(){
        return _server;
    }
    /**
     * Every database node should have children. Currently the child nodes
     * are the Schema nodes.
     */
    public boolean hasChildren(){
        // Always true, so the tree treats every database node as expandable.
        return true;
    }    
}
