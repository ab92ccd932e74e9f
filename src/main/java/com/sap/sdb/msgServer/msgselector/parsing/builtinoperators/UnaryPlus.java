/*
 * Implements unary plus under the "+unary" symbol. The operator creates UnaryPlusOperatorTreeNode,
 * and UnaryNumOperatorTreeNode type-checks and evaluates the operand before calling the identity
 * compute overloads below.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class UnaryPlus extends AbstractOperator
{
    private static final OperatorInfo m_opInfo = new OperatorInfo("+unary", 0, 1, 100, true);

    @Override
    public OperatorInfo getOperatorInfo()
    {
        return m_opInfo;
    }

    @Override
    public AbstractTreeNode getTreeNodeInstance(Token t)
    {
        return new UnaryPlusOperatorTreeNode(t);
    }

    private static class UnaryPlusOperatorTreeNode extends UnaryNumOperatorTreeNode
    {
        public OperatorInfo getOperatorInfo()
        {
            return UnaryPlus.m_opInfo;
        }

        public UnaryPlusOperatorTreeNode(Token t)
        {
            super(t);
        }

        @Override
        protected double compute(Double a)
        {
            // Returns the value unchanged, so +x only enforces the numeric type check and yields a
            // new Double or Long equal to x.
            return a;
        }

        @Override
        protected long compute(Long a)
        {
            return a;
        }
    }
}
