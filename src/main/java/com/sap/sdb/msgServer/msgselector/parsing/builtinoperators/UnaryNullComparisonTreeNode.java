/*
 * Base class for one-operand null tests. It evaluates its single child and passes whether the
 * value is null to invert. It returns TRUE when invert yields true and FALSE otherwise. Any
 * operand type is accepted, and the node reports code 8193.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Set;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

abstract public class UnaryNullComparisonTreeNode extends AbstractTreeNode
{
    public UnaryNullComparisonTreeNode(Token t)
    {
        super(t);
    }

    public abstract OperatorInfo getOperatorInfo();

    public int getEvaluationType(Set globCtx, boolean have_supplier)
    {
        return 8193;
    }

    public boolean canEvaluateForArgumentTypes(int argTypes[], boolean parsetime)
    {
        return (argTypes.length == 1);
    }

    protected abstract boolean invert(boolean arg);

    protected Object evaluateThisNode(Set globCtx, boolean have_supplier, boolean parsetime) throws Exception
    {
        Object retval = Boolean.FALSE;
        AbstractTreeNode op0 = getChildAt(0);
        Object value0 = op0.evaluate(globCtx, have_supplier, parsetime);
        // A subclass whose invert returns arg unchanged tests for null; one that returns !arg
        // tests for not-null. Either way the result is a Boolean, never null.
        if (invert((value0 == null)))
        {
            retval = Boolean.TRUE;
        }
        return retval;
    }
}
