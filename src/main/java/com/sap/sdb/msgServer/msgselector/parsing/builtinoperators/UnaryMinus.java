/*
 * Implements unary minus under the "-unary" symbol. The operator creates
 * UnaryMinusOperatorTreeNode, and UnaryNumOperatorTreeNode evaluates the single operand. It routes
 * a Double or a Long to the matching compute overload below.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class UnaryMinus extends AbstractOperator
{
    private static final OperatorInfo m_opInfo = new OperatorInfo("-unary", 0, 1, 100, true);

    @Override
    public OperatorInfo getOperatorInfo()
    {
        return m_opInfo;
    }

    @Override
    public AbstractTreeNode getTreeNodeInstance(Token t)
    {
        return new UnaryMinusOperatorTreeNode(t);
    }

    private static class UnaryMinusOperatorTreeNode extends UnaryNumOperatorTreeNode
    {
        public OperatorInfo getOperatorInfo()
        {
            return UnaryMinus.m_opInfo;
        }

        public UnaryMinusOperatorTreeNode(Token t)
        {
            super(t);
        }

        @Override
        protected double compute(Double a)
        {
            // The Double is unboxed and negated, and the base class wraps the result again, so 2.5
            // becomes -2.5.
            return -a;
        }

        @Override
        protected long compute(Long a)
        {
            // Long negation wraps, so negating Long.MIN_VALUE yields Long.MIN_VALUE again.
            return -a;
        }
    }
}
