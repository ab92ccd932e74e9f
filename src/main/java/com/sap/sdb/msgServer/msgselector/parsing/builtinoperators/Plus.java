/*
 * Implements binary "+". The operator creates PlusTreeNode instances, and NumOperatorTreeNode
 * evaluates the operands. It picks one of the compute overloads below from the runtime Double/Long
 * kinds and wraps the sum.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class Plus extends AbstractOperator
{
    private static final OperatorInfo m_operatorInfo = new OperatorInfo("+", 1, 1, 150, true);

    public OperatorInfo getOperatorInfo()
    {
        return m_operatorInfo;
    }

    @Override
    public AbstractTreeNode getTreeNodeInstance(Token t)
    {
        return new PlusTreeNode(t);
    }

    private final static class PlusTreeNode extends NumOperatorTreeNode
    {
        public PlusTreeNode(Token t)
        {
            super(t);
        }

        @Override
        public OperatorInfo getOperatorInfo()
        {
            return Plus.m_operatorInfo;
        }

        @Override
        protected double compute(double a, double b)
        {
            return a + b;
        }

        @Override
        protected double compute(double a, long b)
        {
            // The long is widened to double before adding, so 1.5 + 2L gives 3.5.
            return a + b;
        }

        @Override
        protected double compute(long a, double b)
        {
            return a + b;
        }

        @Override
        protected long compute(long a, long b)
        {
            // Long addition wraps on overflow: Long.MAX_VALUE + 1 gives Long.MIN_VALUE.
            return a + b;
        }
    }
}
