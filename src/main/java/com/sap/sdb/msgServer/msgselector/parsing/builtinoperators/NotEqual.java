/*
 * Implements the "<>" operator. The operator object creates NotEqualTreeNode instances, and every
 * node shares one static OperatorInfo. Each compare overload is the negation of equality for one
 * pairing of operand kinds (Boolean, String, double, long). GeneralComparisonTreeNode decides
 * which overload to call.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class NotEqual extends AbstractOperator
{
    private static final OperatorInfo m_operatorInfo = new OperatorInfo("<>", 1, 1, 170, true);

    public OperatorInfo getOperatorInfo()
    {
        return m_operatorInfo;
    }

    @Override
    public AbstractTreeNode getTreeNodeInstance(Token t)
    {
        return new NotEqualTreeNode(t);
    }

    private static final class NotEqualTreeNode extends GeneralComparisonTreeNode
    {
        public NotEqualTreeNode(Token t)
        {
            super(t);
        }

        @Override
        public OperatorInfo getOperatorInfo()
        {
            return NotEqual.m_operatorInfo;
        }

        /**
         * The Boolean and String overloads call equals on a, so a must be non-null when either of
         * them is reached.
         */
        @Override
        protected boolean compare(Boolean a, Boolean b)
        {
            return !a.equals(b);
        }

        @Override
        protected boolean compare(String a, String b)
        {
            return !a.equals(b);
        }

        @Override
        protected boolean compare(double a, double b)
        {
            return (a != b);
        }

        /**
         * Java widens the long to double before the != test. For example, 2.0 and 2L count as
         * equal, so this returns false.
         */
        @Override
        protected boolean compare(double a, long b)
        {
            return (a != b);
        }

        @Override
        protected boolean compare(long a, double b)
        {
            // This is the mirrored widening case: 3L against 3.5 becomes 3.0 != 3.5, which is
            // true.
            return (a != b);
        }

        @Override
        protected boolean compare(long a, long b)
        {
            return (a != b);
        }
    }
}
