package com.sap.sdb.msgServer.msgselector.parsing;

import java.util.Collection;
import java.util.Vector;

/**
 * A node in the expression tree to be built by the existing parser.
 * The meaning i.e. the operation that is done with children nodes
 * is matched by the concrete/final implementations.
 * <p/>
 * Evaluation follows the "interpreter" design pattern:
 * <ol>
 * <li>
 * getEvaluationType(...) to get the result type of the respective node.
 * </li>
 * <li>
 * canEvaluateForArgumentTypes(...) to check which argument types the respective node can handle.
 * </li>
 * <li>
 * prepare(...) to check the argument types and record the evaluation costs of the children.
 * </li>
 * <li>
 * evaluateThisNode(...) to compute the result of the node.
 * </li>
 * </ol>
 * 
 */
public abstract class AbstractTreeNode implements LanguageDefinition {
	
    /**
     * Child nodes for operands.
     */
    protected Vector m_vecChildren = new Vector();
	
    /**
     * Representing token of this tree node.
     */
    protected Token m_token = null;
    
    /**
     * Tree link to the parent element. Filled when attached as a child to another node.
     */
    protected AbstractTreeNode m_parent = null;
    
    /**
     * Evaluation costs of the children, recorded during preparation.
     */
    protected int[] m_childrenEvalCosts = null;

    /**
     * Creates a new instance of AbstractTreeNode without specific information.
     */
    public AbstractTreeNode() {
    }
    
    /**
     * Creates a new instance of AbstractTreeNode storing the given token.
     * @param t
     */
    public AbstractTreeNode(Token t) {
        m_token = t;
    }

    /**
     * Returns all information about the operator.
     * The default implementation returns <code>null</code>.
     * Subclasses that define operators shall return an instance.
     */
    public OperatorInfo getOperatorInfo(){
        return null;
    }

    public String toString(){
        // Requires getOperatorInfo() to be non-null; a node keeping the default would throw
        // NullPointerException here.
        return getOperatorInfo().getWord();
    }
    
    /**
     * Exception raised when a node cannot be evaluated, carrying the node and the position of its token.
     */
    public static class ExpressionEvaluationException extends TokenException {
    	
    	/**
    	 * Node of the runtime / parsetime exception
    	 */
    	private AbstractTreeNode m_node = null;
    	
        public ExpressionEvaluationException(AbstractTreeNode node, String msg) {
        	// Hand over the message and its marker to the super class "TokenException":
            super(msg, node.getToken().getPositionOfToken());
            m_node = node;
        }
        
        public AbstractTreeNode getNode() {
        	return m_node;
        }
        
        public boolean hasTokenWithNumber(int n) {
            return (m_node.getToken().getNumberOfToken() == n);
        }
    }
    
    /**
     * Queries for the return type of the represented evaluation node WITHOUT using a supplier.
     */
    public int getEvaluationType(){
        // Passes have_supplier as false, so implementations must not use globCtx.
        return getEvaluationType (null, false);
    }

    /**
     * Queries for the return type of the represented evaluation node WITH USING a supplier.
     */
    public int getEvaluationType (Set globCtx) {
        return getEvaluationType (globCtx, true);
    }

    /**
     * Queries for the return type of the represented evaluation node.
     * @param globCtx supplier of the global context data
     * @param have_supplier true in case a valid supplier is given
     * @return the result type, see {@link LanguageDefinition}
     */
    public abstract int getEvaluationType (Set globCtx, boolean have_supplier);
    
    /**
     * Determines if a specific node can handle specific argument types. 
     * @param eval_types Types of results of child nodes of this node
     * @param parsetime true during parsetime evaluation, false at runtime
     * @return <code>true</code> if the node can evaluate for the given argument types
     * @throws Exception
     */
    public abstract boolean canEvaluateForArgumentTypes (int eval_types[], boolean parsetime) throws Exception;

    /**
     * Evaluates this node without a supplier.
     * @see #evaluateThisNode(Set, boolean, boolean)
     */
    protected final Object evaluateThisNode () throws Exception {
        return evaluateThisNode (null, false, false);
    }

    /**
     * Evaluates this node with the given supplier.
     * @see #evaluateThisNode(Set, boolean, boolean)
     */
    protected final Object evaluateThisNode (Set globCtx) throws Exception {
        return evaluateThisNode (globCtx, true, false);
    }

    /**
     * Main evaluation of a node.
     * @param globCtx
     * @param have_supplier true in case a valid supplier is given
     * @param parsetime true in case evaluation is done at parse time
     * @throws Exception
     */
    protected abstract Object evaluateThisNode (Set globCtx, boolean have_supplier, boolean parsetime) throws Exception;
    
    /**
     * Cost estimation for this node alone.
     */
    public int getThisNodeCosts(){
        return 0;
    }
    
    /**
     * Cost estimation for this node including all of its children.
     * @return Calculated costs.
     */
    public final int getCosts(){
        int len = this.getChildrenCount();
        int r = this.getThisNodeCosts();
        // The node's own cost plus every child's full cost. Example: own cost 0 and children
        // costing 2 and 3 give 5.
        for (int i=0; i<len; r+=this.getChildAt(i++).getCosts());
        return r;
    }
    
    /**
     * Prepare evaluation: checks that the node can evaluate for the types of its children 
     * and records the evaluation costs of the children.
     */
    protected final void prepare() {
    	prepare (null, false, false);
    }
    protected void prepare(Set globCtx) {
    	prepare (globCtx, true, false);
    }
    private void prepare(Set globCtx, boolean have_supplier, boolean parsetime) {
       	// Child result types are computed first; they are the input to
       	// canEvaluateForArgumentTypes.
       	final int childrenCount = this.getChildrenCount();   
    	final int argTypes[] = new int[childrenCount]; 
        for (int i=0; i<argTypes.length; i++)
            argTypes[i] = this.getChildAt(i).getEvaluationType(globCtx, have_supplier);
 		final boolean canEvaluate;
 		final String msg;
 		
		if (parsetime) { 
			msg = "Parse time type Mismatch.";
	    }
    	else 
	    {
	    	msg = "Evaluation type mismatch.";
	    }
        try
        {
        	// Exceptions from the check are rewrapped so they carry this node's token position.
        	canEvaluate = canEvaluateForArgumentTypes (argTypes, parsetime);
	    }
    	catch (Exception e)
	    {
        	throw new ExpressionEvaluationException(this, e.getMessage());
	    }
	    if (!canEvaluate)
	    {
	    	throw new ExpressionEvaluationException(this, msg);
	    }
	    
	    // Costs are recorded only after the type check passes. Until a prepare succeeds,
	    // getArgEvaluationCosts finds the array null.
	    m_childrenEvalCosts = new int[childrenCount]; 
	    for (int i=0; i<childrenCount; m_childrenEvalCosts[i] = this.getChildAt(i++).getCosts());
    }
    
    /**
     * Evaluates this node without a supplier.
	 * @see #evaluate(Set, boolean, boolean)
     * @throws Exception
     */
    public final Object evaluate() throws Exception { return evaluate (null, false, false); }
    
    /**
     * Evaluates this node with the given supplier.
     * @see #evaluate(Set, boolean, boolean)
     * @param globCtx
     * @param parsetime
     * @throws Exception
     */
    public Object evaluate (Set globCtx, boolean parsetime) throws Exception {
    	// have_supplier is always true here, even when globCtx is null.
    	return evaluate (globCtx, true, parsetime);
    }

    /**
     * Prepares and evaluates this node.
     */
    public Object evaluate (Set globCtx, boolean have_supplier, boolean parsetime) throws Exception {
    	// Types are rechecked and child costs recomputed on every evaluation, not just once.
    	prepare (globCtx, have_supplier, parsetime);
        return evaluateThisNode (globCtx, have_supplier, parsetime);
    }
    

    /**
     * Returns the evaluation costs of a child recorded during the last preparation.
     * @param index
     * @throws Exception
     */
    public int getArgEvaluationCosts(int index) throws Exception {
    	// Valid only after prepare; index must lie in 0 to getChildrenCount()-1.
    	return m_childrenEvalCosts[index];
    }

    public void addChild(AbstractTreeNode n) {
        // parent and child need to know about each other sometimes
        n.setParent(this);
        m_vecChildren.add(n);
    }
    
    public void addChildren (Collection c){
        java.util.Iterator it = c.iterator();
        while (it.hasNext())
            this.addChild((AbstractTreeNode)it.next());
    }
    
    /**
     * Indicates if a TreeNode is a ContextProvidingTreeNode.
     */
    public boolean isContext() {
    	return false;
    }

    /**
     * @return the nearest ancestor providing a context, or <code>null</code> if there is none
     */
    public ContextProvidingTreeNode getContext() {
        // The search starts at the parent, so a context node never returns itself.
        for (AbstractTreeNode walk = getParent(); walk != null; walk = walk.getParent()) {
            if (walk.isContext()) {
                return (ContextProvidingTreeNode) walk;
            }
        }
        return null;
    }
    
    /**
     * @return number of children
     */
    public int getChildrenCount() {
        return m_vecChildren.size();
    }
    
    /**
     * @param index
     * @return the child at the given index
     */
    public AbstractTreeNode getChildAt(int index) {
        return (AbstractTreeNode)m_vecChildren.elementAt(index);
    }
    
    public Token getToken() {
        return m_token;
    }
    
    public void setParent(AbstractTreeNode n) {
        m_parent = n;
    }
    
    /**
     * Returns the parent TreeNode of this element.
     */
    public AbstractTreeNode getParent() {
        return m_parent;
    }
}
