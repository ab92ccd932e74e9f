/*
 * Registers the "*isnotnull" operator and builds its node, a UnaryNullComparisonTreeNode whose
 * invert negates the boolean it receives. Its OperatorInfo arguments equal IsNull's, so the two
 * operators differ only in name and in that negation.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class IsNotNull extends AbstractOperator {

	private static final OperatorInfo m_operatorInfo =
		new OperatorInfo("*isnotnull",
						 1,
						 0,
						 180,
						 false);

	public OperatorInfo getOperatorInfo() {
		return m_operatorInfo;
	}

	public AbstractTreeNode getTreeNodeInstance(Token t) {
		return new IsNotNullTreeNode(t);
	}



	private static final class IsNotNullTreeNode
	extends UnaryNullComparisonTreeNode {

		public IsNotNullTreeNode(Token t) {
			super(t);
		}

		public OperatorInfo getOperatorInfo() {
			return m_operatorInfo;
		}

		protected boolean invert(boolean arg) {
			return !arg;
		}

	}

}
