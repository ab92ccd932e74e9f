package com.sap.sdb.msgServer.msgselector.parsing;

/**
 * Common base for all nodes that provide the context of a statement. The statement works on the data provided 
 * by TreeNodes of this kind.
 *
 */
public abstract class ContextProvidingTreeNode extends AbstractTreeNode {

    /**
     * Subclasses must implement getEvaluationType() themselves instead of inheriting the
     * supplier-less default. Their canEvaluateForArgumentTypes cannot throw checked exceptions.
     */
    public ContextProvidingTreeNode (Token token) {
        super (token);
    }
    
    /**
     * @return Determined datatype of this node.
     */
    public abstract int getEvaluationType();
    
    /**
     * @param eval_types
     * @param parsetime
     * @return <code>true</code> if the node can evaluate for the given argument types
     */
    public abstract boolean canEvaluateForArgumentTypes(int eval_types[], boolean parsetime) ;

    /**
     * @return the Set providing the context data
     */
    public abstract Set getSet();
    
    /**
     * @return the iterator over the context data
     */
    public abstract Iterator getContextIterator();
}
