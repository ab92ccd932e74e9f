/*
 * A leaf node holding a fixed boolean. It reports boolean type and yields the same value on every
 * evaluation.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.Set;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class BooleanLiteralTreeNode extends AbstractTreeNode {
	private boolean m_bool = false;
	
	public BooleanLiteralTreeNode(Token t){
		super(t);
		// Case is ignored, so "TRUE" or "True" give true. Any other word, including "false", gives
		// false.
		m_bool = t.getWord().equalsIgnoreCase("true");
	}
	
	public BooleanLiteralTreeNode(boolean b){
		m_bool = b;
	}
	
	public int getEvaluationType(Set globCtx, boolean have_supplier){
		// boolean type
		return 8193;
	}
	
	/**
	 * As a leaf, the node accepts only an empty argument list.
	 */
	public boolean canEvaluateForArgumentTypes(int[] argTypes, boolean parsetime){
		return argTypes.length == 0;
	}
	
	protected Object evaluateThisNode(Set globCtx, boolean have_supplier, boolean parsetime){
		return new Boolean(m_bool);
	}
	
	public String toString(){
		return "" + m_bool;
	}
}
