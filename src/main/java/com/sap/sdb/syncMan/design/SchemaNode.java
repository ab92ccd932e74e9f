package com.sap.sdb.syncMan.design;

/*
 * overview on schema level
 */
public class SchemaNode {

    private String _name; /// schema name string
    private DataBaseNode _db; /// related database object

    public SchemaNode(DataBaseNode db, String name) {
        _db = db;
        _name = name;
    }

    /**
     * delivers displayable node caption
     */
    public String toString() {
        return _name;
    }

    /**
     * delivers reference to parent database node object
     */
    public DataBaseNode getParent() {
        return _db;
    }

    /**
     * Node has children?
     */
    public boolean hasChildren() {
        // Always true, so the tree offers to expand a schema even when it holds nothing.
        return true;
    }
}
