/*
 * Defines the "*likeescape" operator. Its node matches through GeneralLikeEscapeOperatorTreeNode,
 * using a separately set pattern and an escape character taken from child 1. invert returns its
 * argument unchanged, so the match result is reported as is.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class LikeEscape extends AbstractOperator {

	private static final OperatorInfo m_operatorInfo =
		new OperatorInfo("*likeescape", 1, 1, 180, true);

	public OperatorInfo getOperatorInfo() {
		return m_operatorInfo;
	}

	public AbstractTreeNode getTreeNodeInstance(Token t) {
		return new LikeEscapeTreeNode(t);
	}



	private static final class LikeEscapeTreeNode
	extends GeneralLikeEscapeOperatorTreeNode {

		public LikeEscapeTreeNode(Token t) {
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
