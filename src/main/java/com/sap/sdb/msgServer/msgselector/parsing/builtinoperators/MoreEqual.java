/*
 * Defines the ">=" operator and its tree node. The node gives NumComparisonTreeNode a
 * greater-or-equal test through four compare overloads, one for each pairing of long and double
 * operands.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class MoreEqual
	extends AbstractOperator {

	private static final OperatorInfo m_operatorInfo =
		new OperatorInfo(">=", 1, 1, 170, true);

	public OperatorInfo getOperatorInfo() {
		return m_operatorInfo;
	}

	public AbstractTreeNode getTreeNodeInstance(Token t) {
		return new MoreEqualTreeNode(t);
	}



	private static final class MoreEqualTreeNode
		extends NumComparisonTreeNode {

		public MoreEqualTreeNode(Token t) {
			super(t);
		}

		public OperatorInfo getOperatorInfo() {
			return m_operatorInfo;
		}

		protected boolean compare(double a, double b) {
			return a >= b;
		}

		/**
		 * The long is widened to double first, so compare(2.0, 2L) tests 2.0 >= 2.0 and returns
		 * true.
		 */
		protected boolean compare(double a, long b) {
			return a >= b;
		}

		protected boolean compare(long a, double b) {
			return a >= b;
		}

		protected boolean compare(long a, long b) {
			return a >= b;
		}

	}

}
