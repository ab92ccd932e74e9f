/*
 * Base class for binary numeric comparisons. It checks the type codes of both children, evaluates
 * both, unboxes each as Double or Long, and dispatches to one of four abstract compare overloads.
 * The answer is returned as a Boolean. Subclasses supply only the comparison and their
 * OperatorInfo, and the node reports code 8193 for its own result.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Set;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public abstract class NumComparisonTreeNode extends AbstractTreeNode
{
    public NumComparisonTreeNode(Token t)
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
        // At parse time both operand codes must each be 8195, 8197, -1 or 4096. At evaluation time
        // only the operand count is checked, and evaluateThisNode settles any mismatch.
        if (parsetime)
        {
            return ((argTypes.length == 2) &&
                       ((argTypes[0] == 8195) ||
                           (argTypes[0] == 8197) ||
                           (argTypes[0] == -1) ||
                           (argTypes[0] == 4096)) &&
                       ((argTypes[1] == 8195) ||
                           (argTypes[1] == 8197) ||
                           (argTypes[1] == -1) ||
                           (argTypes[1] == 4096)));
        }
        else
        {
            return (argTypes.length == 2);
        }
    }

    protected abstract boolean compare(double a, double b);

    protected abstract boolean compare(double a, long b);

    protected abstract boolean compare(long a, double b);

    protected abstract boolean compare(long a, long b);

    protected Object evaluateThisNode(Set globCtx, boolean have_supplier, boolean parsetime) throws Exception
    {
        // FALSE is the default: if the first operand's code is not 8195, 8197 or -1, the
        // comparison is false rather than an error. NumOperatorTreeNode throws in that case
        // instead.
        Object retval = Boolean.FALSE;
        AbstractTreeNode op0 = getChildAt(0);
        int etype0 = op0.getEvaluationType(globCtx, have_supplier);
        if ((etype0 == 8195) || (etype0 == 8197) || (etype0 == -1))
        {
            AbstractTreeNode op1 = getChildAt(1);
            int etype1 = op1.getEvaluationType(globCtx, have_supplier);
            if ((etype1 == 8195) || (etype1 == 8197) || (etype1 == -1))
            {
                // Both operands are evaluated before the null check, so both children run even
                // when one side turns out to be null.
                Object value0 = op0.evaluate(globCtx, have_supplier, parsetime);
                Object value1 = op1.evaluate(globCtx, have_supplier, parsetime);
                // Any null operand makes the result null, not false. For example, null < 5
                // evaluates to null.
                if ((value0 != null) && (value1 != null))
                {
                    // Any non-null value that is not a Double is cast to Long, so children must
                    // yield Double or Long here.
                    if (value0 instanceof Double)
                    {
                        double dvalue0 = ((Double)value0).doubleValue();
                        if (value1 instanceof Double)
                        {
                            double dvalue1 = ((Double)value1).doubleValue();
                            retval = new Boolean(compare(dvalue0, dvalue1));
                        }
                        else
                        {
                            long lvalue1 = ((Long)value1).longValue();
                            retval = new Boolean(compare(dvalue0, lvalue1));
                        }
                    }
                    else
                    {
                        long lvalue0 = ((Long)value0).longValue();
                        if (value1 instanceof Double)
                        {
                            double dvalue1 = ((Double)value1).doubleValue();
                            retval = new Boolean(compare(lvalue0, dvalue1));
                        }
                        else
                        {
                            long lvalue1 = ((Long)value1).longValue();
                            retval = new Boolean(compare(lvalue0, lvalue1));
                        }
                    }
                }
                else
                {
                    retval = null;
                }
            }

            else if (etype0 == -1)
            {
                retval = null;
            }
        }

        return retval;
    }
}
