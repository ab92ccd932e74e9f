/*
 * Supplies the "*notin" operator with one left operand and no right one; its tree node shares
 * GeneralInOperatorTreeNode with In.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

/**
 * NOT IN: as In, with the result inverted.
 */
public class NotIn extends AbstractOperator {

	private static final OperatorInfo m_operatorInfo =
		new OperatorInfo("*notin",
						 1,
						 0,
						 180,
						 true);

	public OperatorInfo getOperatorInfo() {
		return m_operatorInfo;
	}

	public AbstractTreeNode getTreeNodeInstance(Token t) {
		return new NotInTreeNode(t);
	}



	private static final class NotInTreeNode
	extends GeneralInOperatorTreeNode {

		public NotInTreeNode(Token t) {
			super(t);
		}

		public OperatorInfo getOperatorInfo() {
			return m_operatorInfo;
		}

		/**
		 * Negates the value the shared IN node passes through invert; In passes it unchanged, so
		 * this override and the OperatorInfo are all that set the two operators apart.
		 */
		protected boolean invert(boolean arg) {
			return !arg;
		}

	}

}
