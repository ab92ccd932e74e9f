/*
 * Defines the "<" operator and its tree node. The node plugs a strict less-than test into
 * NumComparisonTreeNode through four compare overloads, one for each pairing of long and double
 * operands.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class Less extends AbstractOperator {

	private static final OperatorInfo m_operatorInfo = new OperatorInfo("<", 1, 1, 170, true);

	public OperatorInfo getOperatorInfo() {
		return m_operatorInfo;
	}
	public AbstractTreeNode getTreeNodeInstance(Token t) {
		return new LessTreeNode(t);
	}



	private static final class LessTreeNode extends NumComparisonTreeNode {

		public LessTreeNode(Token t) {
			super(t);
		}
		
		public OperatorInfo getOperatorInfo() {
			return m_operatorInfo;
		}
		
		protected boolean compare(double a, double b) {
			return a < b;
		}
		
		/**
		 * In the mixed overloads Java widens the long to double before comparing. Longs above 2^53
		 * may therefore compare by a rounded value.
		 */
		protected boolean compare(double a, long b) {
			return a < b;
		}
		
		protected boolean compare(long a, double b) {
			return a < b;
		}
		
		protected boolean compare(long a, long b) {
			return a < b;
		}

	}

}
