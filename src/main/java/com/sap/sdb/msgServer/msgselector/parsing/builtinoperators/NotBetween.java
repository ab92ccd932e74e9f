/*
 * Defines the "*notbetween" operator. Its node reuses GeneralBetweenOperatorTreeNode and overrides
 * invert to negate the boolean it receives. The operator and each of its nodes return one shared
 * static OperatorInfo.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class NotBetween extends AbstractOperator {

	private static final OperatorInfo m_operatorInfo =
		new OperatorInfo("*notbetween",
						 1,
						 1,
						 180,
						 true);

	public OperatorInfo getOperatorInfo() {
		return m_operatorInfo;
	}

	public AbstractTreeNode getTreeNodeInstance(Token t) {
		return new NotBetweenTreeNode(t);
	}



	private static final class NotBetweenTreeNode
		extends GeneralBetweenOperatorTreeNode {

		public NotBetweenTreeNode(Token t) {
			super(t);
		}

		public OperatorInfo getOperatorInfo() {
			return m_operatorInfo;
		}

		/**
		 * Negating here is the only behaviour this node adds to its base class.
		 */
		protected boolean invert(boolean arg) {
			return !arg;
		}

	}

}
