/*
 * Defines the "=" operator. GeneralComparisonTreeNode picks the overload by operand types, and
 * each overload here tests equality.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class Equal extends AbstractOperator {
	public Equal(){
	}
	
	private static final OperatorInfo m_operatorInfo = new OperatorInfo("=", 1, 1, 170, true);
	public OperatorInfo getOperatorInfo(){
		return m_operatorInfo;
	}
	
	public AbstractTreeNode getTreeNodeInstance(Token t){
		return new EqualTreeNode(t);
	}
	
	private static final class EqualTreeNode extends GeneralComparisonTreeNode {
		public EqualTreeNode(Token t){
			super(t);
		}
		
		public OperatorInfo getOperatorInfo(){
			return m_operatorInfo;
		}
		
		/**
		 * equals compares boolean values, not object identity, so two separate Boolean objects
		 * holding true are equal.
		 */
		protected boolean compare(Boolean a, Boolean b){
			return a.equals(b);
		}
		
		protected boolean compare(String a, String b){
			return a.equals(b);
		}
		
		/**
		 * This is exact floating-point equality, so values that differ only in their last bit
		 * compare unequal.
		 */
		protected boolean compare(double a, double b){
			return a == b;
		}
		
		/**
		 * The long is widened to double before comparing. Beyond 2^53 this rounds, so
		 * 9007199254740993L equals 9007199254740992.0 here.
		 */
		protected boolean compare(double a, long b){
			return a == b;
		}
		
		protected boolean compare(long a, double b){
			return a == b;
		}
		
		protected boolean compare(long a, long b){
			return a == b;
		}
	}
}
