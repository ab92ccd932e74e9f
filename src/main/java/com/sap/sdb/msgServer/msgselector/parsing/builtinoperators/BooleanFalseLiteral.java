/*
 * Registers the word "false" as a zero-argument operator. Its node reports this operator's info,
 * but its value is read from the token word like any boolean literal.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class BooleanFalseLiteral extends AbstractOperator {
	private static final OperatorInfo m_operatorInfo = new OperatorInfo("false", 0, 0, 0, false);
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
