/*
 * Supplies the "or" operator with one left and one right operand; its tree node uses the
 * three-valued evaluation of GeneralBooleanOperatorTreeNode, where a TRUE operand settles the
 * result.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class Or extends AbstractOperator {

	private static final OperatorInfo m_operatorInfo =
		new OperatorInfo("or", 1, 1, 210, false);

	public OperatorInfo getOperatorInfo() {
		return m_operatorInfo;
	}

	public AbstractTreeNode getTreeNodeInstance(Token t) {
		return new OrTreeNode(t);
	}



	private static final class OrTreeNode extends GeneralBooleanOperatorTreeNode {

		public OrTreeNode(Token t) {
			super(t);
		}

		public OperatorInfo getOperatorInfo() {
			return m_operatorInfo;
		}

		/**
		 * TRUE decides OR: TRUE and NULL give TRUE, FALSE and NULL give NULL, FALSE and FALSE give
		 * FALSE.
		 */
		protected boolean decidingValue() {
			return true;
		}
	}

}
