package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

/**
 * IN takes no right operand: the string list is skipped by the tree builder and handed to the
 * node through setInList.
 */
public class In extends AbstractOperator {

	private static final OperatorInfo m_operatorInfo =
		new OperatorInfo("in",
						 1,
						 0,
						 180,
						 false);

	public OperatorInfo getOperatorInfo() {
		return m_operatorInfo;
	}

	public AbstractTreeNode getTreeNodeInstance(Token t) {
		return new InTreeNode(t);
	}



	private static final class InTreeNode
	extends GeneralInOperatorTreeNode {

		public InTreeNode(Token t) {
			super(t);
		}

		public OperatorInfo getOperatorInfo() {
			return m_operatorInfo;
		}

		protected boolean invert(boolean arg) {
			return arg;
		}

	}

}
