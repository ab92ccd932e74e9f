/*
 * Registers the "*isnull" operator and builds its node, a UnaryNullComparisonTreeNode whose invert
 * passes the boolean through unchanged. The operator and each of its nodes return one shared
 * static OperatorInfo, so they report the same description.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class IsNull extends AbstractOperator {

	private static final OperatorInfo m_operatorInfo =
		new OperatorInfo("*isnull",
						 1,
						 0,
						 180,
						 false);

	public OperatorInfo getOperatorInfo() {
		return m_operatorInfo;
	}

	public AbstractTreeNode getTreeNodeInstance(Token t) {
		return new IsNullTreeNode(t);
	}



	private static final class IsNullTreeNode
	extends UnaryNullComparisonTreeNode {
			
		public IsNullTreeNode(Token t) {
			super(t);
		}
		
		public OperatorInfo getOperatorInfo() {
			return m_operatorInfo;
		}
		
		protected boolean invert(boolean arg) {
			return arg;
		}

	}

}
