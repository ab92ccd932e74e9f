/*
 * A leaf node holding a double constant, taken from a token or passed in directly. It always
 * reports double type.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.LanguageDefinition;
import com.sap.sdb.msgServer.msgselector.parsing.Set;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class DoubleLiteral extends AbstractTreeNode implements LanguageDefinition {
	private double m_d = 0.0;
	
	public DoubleLiteral(Token t){
		super(t);
		// The token supplies the already-parsed numeric value, so no text conversion happens here.
		m_d = t.getDouble();
	}
	
	public DoubleLiteral(double d){
		m_d = d;
	}
	
	public int getEvaluationType(Set globCtx, boolean have_supplier){
		// double type
		return 8195;
	}
	
	public boolean canEvaluateForArgumentTypes(int[] argTypes, boolean parsetime){
		return argTypes.length == 0;
	}
	
	/**
	 * A new Double is boxed on each evaluation; the stored primitive is never changed.
	 */
	protected Object evaluateThisNode(Set globCtx, boolean have_supplier, boolean parsetime){
		return new Double(m_d);
	}
	
	public String toString(){
		return "" + m_d;
	}
}
