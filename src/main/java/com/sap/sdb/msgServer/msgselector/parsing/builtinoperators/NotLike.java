/*
 * Implements the negated LIKE operator, registered under the "*notlike" symbol. The operator
 * creates NotLikeTreeNode instances that share one static OperatorInfo. Pattern matching comes
 * from GeneralLikeOperatorTreeNode; this node only overrides invert.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class NotLike extends AbstractOperator
{
    private static final OperatorInfo m_operatorInfo = new OperatorInfo("*notlike", 1, 1, 180, true);

    @Override
    public OperatorInfo getOperatorInfo()
    {
        return m_operatorInfo;
    }

    @Override
    public AbstractTreeNode getTreeNodeInstance(Token t)
    {
        return new NotLikeTreeNode(t);
    }

    private static final class NotLikeTreeNode extends GeneralLikeOperatorTreeNode
    {
        public NotLikeTreeNode(Token t)
        {
            super(t);
        }

        public OperatorInfo getOperatorInfo()
        {
            return NotLike.m_operatorInfo;
        }

        /**
         * Returns the negation of its argument: true becomes false and false becomes true.
         */
        protected boolean invert(boolean arg)
        {
            return !arg;
        }
    }
}
