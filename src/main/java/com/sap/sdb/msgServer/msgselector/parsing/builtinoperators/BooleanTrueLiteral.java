/*
 * Registers the word "true" as a zero-argument operator. The node's value still comes from the
 * token word: "true" in any case gives true.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class BooleanTrueLiteral extends AbstractOperator {
	private static final OperatorInfo m_operatorInfo = new OperatorInfo("true", 0, 0, 0, false);
	public OperatorInfo getOperatorInfo(){
		return m_operatorInfo;
	}
	
	public AbstractTreeNode getTreeNodeInstance(Token t){
		// An anonymous subclass is used so that getOperatorInfo returns this class's static info.
		return new BooleanLiteralTreeNode(t){
			public OperatorInfo getOperatorInfo(){
				return m_operatorInfo;
			}
		};
	}
}
