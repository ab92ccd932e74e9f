/*
 * Defines the "between" operator. Its tree nodes use the numeric range test from
 * GeneralBetweenOperatorTreeNode and return that test's result without negation.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class Between extends AbstractOperator {
	public Between(){
	}
	
	private static final OperatorInfo m_operatorInfo = new OperatorInfo("between", 1, 1, 180, false);
	public OperatorInfo getOperatorInfo(){
		return m_operatorInfo;
	}
	
	public AbstractTreeNode getTreeNodeInstance(Token t){
		return new BetweenTreeNode(t);
	}

	private static final class BetweenTreeNode extends GeneralBetweenOperatorTreeNode {
		public BetweenTreeNode(Token t){
			super(t);
		}

		public OperatorInfo getOperatorInfo(){
			return m_operatorInfo;
		}

		/**
		 * Returning the argument unchanged leaves the base class's range result as it is. A
		 * variant with negated semantics would return the opposite here.
		 */
		protected boolean invert(boolean arg){
			return arg;
		}
	}
}
