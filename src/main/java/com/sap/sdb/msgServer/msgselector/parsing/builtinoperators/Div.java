/*
 * Supplies the "/" operator with one left and one right operand; its tree node has one compute
 * overload for each pairing of double and long operands, and only long by long divides as
 * integers.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class Div extends AbstractOperator {

	private static final OperatorInfo m_operatorInfo =
		new OperatorInfo("/", 1, 1, 120, true);

	public OperatorInfo getOperatorInfo() {
		return m_operatorInfo;
	}

	public AbstractTreeNode getTreeNodeInstance(Token t) {
		return new DivTreeNode(t);
	}



	private static final class DivTreeNode extends NumOperatorTreeNode {

		public DivTreeNode(Token t) {
			super(t);
		}

		public OperatorInfo getOperatorInfo() {
			return m_operatorInfo;
		}

		/**
		 * With a double on either side the division is in floating point, so 7.0 / 2 gives 3.5,
		 * and a zero divisor yields Infinity or NaN instead of an exception.
		 */
		protected double compute(double a, double b) {
			return a / b;
		}

		protected double compute(double a, long b) {
			// The long divisor is widened to double before dividing.
			return a / b;
		}

		protected double compute(long a, double b) {
			return a / b;
		}

		/**
		 * Integer division, e.g. 7 / 2 gives 3; a divisor of 0 throws ArithmeticException, so the
		 * message does not match.
		 */
		protected long compute(long a, long b) {
			return a / b;
		}

	}

}
