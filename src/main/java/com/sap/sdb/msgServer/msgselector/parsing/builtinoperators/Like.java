/*
 * Defines the "like" operator. Its node uses the matching of GeneralLikeOperatorTreeNode, with
 * child 0 as the text and child 1 as the pattern. invert returns its argument unchanged, so a
 * match yields TRUE and a mismatch FALSE.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class Like extends AbstractOperator {

	private static final OperatorInfo m_operatorInfo =
		new OperatorInfo("like",
						 1,
						 1,
						 180,
						 false);

	public OperatorInfo getOperatorInfo() {
		return m_operatorInfo;
	}

	public AbstractTreeNode getTreeNodeInstance(Token t) {
		return new LikeTreeNode(t);
	}



	private static final class LikeTreeNode
	extends GeneralLikeOperatorTreeNode {

		public LikeTreeNode(Token t) {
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
