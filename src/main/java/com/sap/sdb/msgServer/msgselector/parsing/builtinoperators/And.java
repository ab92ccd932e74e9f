/*
 * Supplies the "and" operator with one left and one right operand; its tree node reuses the
 * three-valued evaluation of GeneralBooleanOperatorTreeNode, where a FALSE operand settles the
 * result.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class And extends AbstractOperator {

	private static final OperatorInfo m_operatorInfo =
		new OperatorInfo("and", 1, 1, 200, false);

	public OperatorInfo getOperatorInfo() {
		return m_operatorInfo;
	}

	public AbstractTreeNode getTreeNodeInstance(Token t) {
		return new AndTreeNode(t);
	}



	private static final class AndTreeNode extends GeneralBooleanOperatorTreeNode {

		public AndTreeNode(Token t) {
			super(t);
		}

		public OperatorInfo getOperatorInfo() {
			return m_operatorInfo;
		}

		/**
		 * FALSE decides AND: FALSE and NULL give FALSE, TRUE and NULL give NULL, TRUE and TRUE
		 * give TRUE.
		 */
		protected boolean decidingValue() {
			return false;
		}
	}

}
