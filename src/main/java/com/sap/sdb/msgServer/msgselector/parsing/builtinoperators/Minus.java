/*
 * Defines the "-" operator. Its node supplies subtraction to NumOperatorTreeNode through four
 * compute overloads. Only the long-long pairing returns a long; the mixed pairs widen the long and
 * return a double.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class Minus extends AbstractOperator {

	private static final OperatorInfo m_operatorInfo =
		new OperatorInfo("-", 1, 1, 150, true);

	public OperatorInfo getOperatorInfo() {
		return m_operatorInfo;
	}

	public AbstractTreeNode getTreeNodeInstance(Token t) {
		return new MinusTreeNode(t);
	}



	private static final class MinusTreeNode extends NumOperatorTreeNode {

		public MinusTreeNode(Token t) {
			super(t);
		}

		public OperatorInfo getOperatorInfo() {
			return m_operatorInfo;
		}

		protected double compute(double a, double b) {
			return a - b;
		}

		protected double compute(double a, long b) {
			return a - b;
		}

		protected double compute(long a, double b) {
			return a - b;
		}

		/**
		 * Long subtraction wraps on overflow, so Long.MIN_VALUE - 1 gives Long.MAX_VALUE.
		 */
		protected long compute(long a, long b) {
			return a - b;
		}

	}

}
