/*
 * Evaluates a LIKE test with an escape character, reusing the matcher of
 * GeneralLikeOperatorTreeNode. Child 0 is the text and child 1 is the escape string. The pattern
 * is held apart in m_pattern. It must be set through setPattern before evaluation, because
 * evaluateThisNode calls m_pattern.evaluate without a null check. Subclasses supply
 * getOperatorInfo and invert, which decides whether a match result is kept or negated.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Set;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public abstract class GeneralLikeEscapeOperatorTreeNode
extends GeneralLikeOperatorTreeNode {

	public GeneralLikeEscapeOperatorTreeNode(Token t) {
		super(t);
	}

	/**
	 * This pattern operand is not in the child list. Only its first evaluated value counts, since
	 * the inherited match_pattern builds and caches the preprocessed pattern on the first call.
	 */
	private StringLiteral m_pattern = null;
	
	public StringLiteral getPattern() {
		return m_pattern;
	}
	
	public void setPattern(StringLiteral pattern) {
		m_pattern=pattern;
	}
	
	public abstract OperatorInfo getOperatorInfo();
	
	public boolean canEvaluateForArgumentTypes(int[] argTypes,
											   boolean parsetime)
	throws Exception {
		if(parsetime) {
			/* 1st (whole)string must not be string literal; a string header is accepted */
			if(argTypes[0]==8194 && getChildAt(0) instanceof StringLiteral)
				throw new Exception("String literal not allowed as first operand.");
			/* 2nd operand (escape character) must be string literal */
			if( (argTypes[0]==-1 || argTypes[0]==8194 ||
			     argTypes[0]==4096) &&
				argTypes[1]==-1 ) {
				throw new Exception("String literal required for escape character.");
			} else {
				return argTypes.length==2 &&
					(argTypes[0]==-1 || argTypes[0]==8194 ||
					 argTypes[0]==4096) &&
					argTypes[1]==8194;
			}
		} else {
			return argTypes.length==2;
		}
	}

	protected abstract boolean invert(boolean state);

	protected Object evaluateThisNode(Set globCtx,
									  boolean have_supplier,
									  boolean parsetime)
	throws Exception {
		Object retval=null;
		AbstractTreeNode op0=getChildAt(0);
		if(op0!=null &&
			op0.getEvaluationType(globCtx, have_supplier)
			!=-1) {
			Object obj_value0=op0.evaluate(globCtx,
										   have_supplier,
										   parsetime);
			if(!(obj_value0 instanceof String))
				retval=Boolean.FALSE;
			else {
				AbstractTreeNode op1=getChildAt(1);
				// The value of child 1 is passed as the escape string. match_pattern uses only its
				// first character.
				String value1=(String)op1.evaluate(globCtx,
												   have_supplier,
												   parsetime);
				String pattern=(String)m_pattern.evaluate(globCtx,
														  have_supplier,
														  parsetime);
				if((String)obj_value0!=null) {
					retval=new Boolean(invert(match_pattern(
												(String)obj_value0,
												pattern,
												value1)));
				}
			}
		}
		return retval;
	}

}
