/*
 * Implements the "null" literal as a leaf node. The operator creates NullLiteralTreeNode, which
 * takes no operands, reports evaluation type code -1 and evaluates to Java null.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Set;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class NullLiteral extends AbstractOperator
{
    private static final OperatorInfo m_operatorInfo = new OperatorInfo("null", 0, 0, 0, false);

    public OperatorInfo getOperatorInfo()
    {
        return m_operatorInfo;
    }

    @Override
    public AbstractTreeNode getTreeNodeInstance(Token t)
    {
        return new NullLiteralTreeNode(t);
    }

    private static final class NullLiteralTreeNode extends AbstractTreeNode
    {
        public NullLiteralTreeNode(Token t)
        {
            super(t);
        }

        public OperatorInfo getOperatorInfo()
        {
            return NullLiteral.m_operatorInfo;
        }

        /**
         * The numeric nodes in this package accept -1 alongside their number codes. That lets a
         * null literal be an operand of arithmetic or comparison without raising a type mismatch.
         */
        public int getEvaluationType(Set globCtx, boolean have_supplier)
        {
            return -1;
        }

        /**
         * A literal has no operands, so only an empty argument array is accepted.
         */
        public boolean canEvaluateForArgumentTypes(int[] argTypes, boolean parsetime)
        {
            return (argTypes.length == 0);
        }

        @Override
        protected Object evaluateThisNode(Set globCtx, boolean have_supplier, boolean parsetime) throws Exception
        {
            // Numeric nodes pass this null on instead of computing. For example,
            // NumOperatorTreeNode returns null when either operand evaluates to null.
            return null;
        }
    }
}
