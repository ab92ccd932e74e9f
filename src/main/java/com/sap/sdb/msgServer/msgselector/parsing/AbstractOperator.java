package com.sap.sdb.msgServer.msgselector.parsing;

/**
 * Abstract base class for all operators. It provides
 * the needed information and information about the creation
 * of tree nodes with this operator. OperatorInfo
 * and AbstractOperator are used for recognising words and 
 * signs as operators and/or attach operator ids to them.
 */
public abstract class AbstractOperator {
	/**
	 * @return Informations about this instance of AbstractOperator.<br>
	 * Attributes of the returned instance won't change.
	 */
	public abstract OperatorInfo getOperatorInfo();
	
	/**
	 * @param ownToken
	 * @return A new instance of a matching TreeNode which can be used inside a concrete ExpressionTree.
	 */
	public abstract AbstractTreeNode getTreeNodeInstance (Token ownToken);
    
}
