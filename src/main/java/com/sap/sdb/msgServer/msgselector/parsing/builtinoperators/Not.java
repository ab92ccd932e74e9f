/*
 * Supplies the "not" operator, which takes no left operand and one right operand.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class Not extends AbstractOperator {

	private static final OperatorInfo m_operatorInfo =
		new OperatorInfo("not", 0, 1, 190, false);

	public OperatorInfo getOperatorInfo() {
		return m_operatorInfo;
	}

	public AbstractTreeNode getTreeNodeInstance(Token t) {
		return new NotTreeNode(t);
	}



	private static final class NotTreeNode extends GeneralBooleanOperatorTreeNode {

		public NotTreeNode(Token t) {
			super(t);
		}

		public OperatorInfo getOperatorInfo() {
			return m_operatorInfo;
		}

		/**
		 * NOT runs the shared loop as an OR of one operand and inverts it: TRUE is deciding and
		 * becomes FALSE, FALSE becomes TRUE, and NULL stays NULL.
		 */
		protected boolean decidingValue() {
			return true;
		}

		protected boolean invert(boolean arg) {
			return !arg;
		}
	}

}
