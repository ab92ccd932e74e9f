/*
 * Holds a constant long in the expression tree, taken either from the token or passed directly.
 * Each evaluation returns it as a new boxed Long.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.LanguageDefinition;
import com.sap.sdb.msgServer.msgselector.parsing.Set;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class LongLiteral
	extends AbstractTreeNode
	implements LanguageDefinition {

	private long m_l    = 0;

	public LongLiteral(Token t) {
		super(t);
		m_l=t.getLong();
	}

	public LongLiteral(long i) {
		m_l=i;
	}

	public int getEvaluationType(Set globCtx, boolean have_supplier) {
		return 8197;
	}

	/**
	 * A literal has no operands, so only an empty type array is accepted.
	 */
	public boolean canEvaluateForArgumentTypes(int[] argTypes, boolean parsetime) {
		return argTypes.length==0;
	}

	protected Object evaluateThisNode(Set globCtx,
									  boolean have_supplier,
									  boolean parsetime) {
		return new Long(m_l);
	}

	/**
	 * Prints the value in decimal, e.g. -42 gives "-42".
	 */
	public String toString() {
		return ""+m_l;
	}
}
