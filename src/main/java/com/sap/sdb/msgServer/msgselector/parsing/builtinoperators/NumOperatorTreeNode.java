/*
 * Base class for binary arithmetic. It checks both children's type codes, evaluates them, unboxes
 * each as Double or Long, and calls one of four abstract compute overloads. Two longs produce a
 * Long through compute(long, long); any pairing that includes a double produces a Double. A null
 * operand yields null, and the node reports code 8195 for its result.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Set;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public abstract class NumOperatorTreeNode extends AbstractTreeNode
{
    public NumOperatorTreeNode(Token t)
    {
        super(t);
    }

    public abstract OperatorInfo getOperatorInfo();

    public int getEvaluationType(Set globCtx, boolean have_supplier)
    {
        return 8195;
    }

    /**
     * Requires exactly two operands whose codes are each 8195, 8197, -1 or 4096, at parse time and
     * at evaluation time alike.
     */
    public boolean canEvaluateForArgumentTypes(int[] argTypes, boolean parsetime)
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

    protected abstract double compute(double a, double b);

    protected abstract double compute(double a, long b);

    protected abstract double compute(long a, double b);

    protected abstract long compute(long a, long b);

    protected Object evaluateThisNode(Set globCtx, boolean have_supplier, boolean parsetime) throws Exception
    {
        // The two messages differ only by phase, so the exception shows whether the mismatch arose
        // while parsing or while evaluating.
        String msg = (parsetime)?"Parse time type Mismatch.":"Evaluation type mismatch.";
        Object retval = null;
        AbstractTreeNode op0 = getChildAt(0);
        int etype0 = op0.getEvaluationType(globCtx, have_supplier);
        // Code 4096 passes canEvaluateForArgumentTypes but not this test, so such an operand
        // reaches the ExpressionEvaluationException below.
        if ((etype0 == 8197) || (etype0 == 8195) || (etype0 == -1))
        {
            AbstractTreeNode op1 = getChildAt(1);
            int etype1 = op1.getEvaluationType(globCtx, have_supplier);
            if ((etype1 == 8197) || (etype1 == 8195) || (etype1 == -1))
            {
                Object value0 = op0.evaluate(globCtx, have_supplier, parsetime);
                Object value1 = op1.evaluate(globCtx, have_supplier, parsetime);
                // If either value is null, retval stays null. For example, null + 3 evaluates to
                // null.
                if ((value0 != null) && (value1 != null))
                {
                    if (value0 instanceof Double)
                    {
                        double dvalue0 = ((Double)value0).doubleValue();
                        if (value1 instanceof Double)
                        {
                            double dvalue1 = ((Double)value1).doubleValue();
                            retval = new Double(compute(dvalue0, dvalue1));
                        }
                        else
                        {
                            long lvalue1 = ((Long)value1).longValue();
                            retval = new Double(compute(dvalue0, lvalue1));
                        }
                    }
                    else
                    {
                        // Any non-null value that is not a Double is cast to Long, so children
                        // must yield one of those two classes.
                        long lvalue0 = ((Long)value0).longValue();
                        if (value1 instanceof Double)
                        {
                            double dvalue1 = ((Double)value1).doubleValue();
                            retval = new Double(compute(lvalue0, dvalue1));
                        }
                        else
                        {
                            long lvalue1 = ((Long)value1).longValue();
                            // Only the long/long path keeps an integral result: 2 + 3 gives Long
                            // 5, while 2 + 3.0 gives Double 5.0.
                            retval = new Long(compute(lvalue0, lvalue1));
                        }
                    }
                }
            }
            else
            {
                throw new ExpressionEvaluationException(this, msg);
            }
        }
        else
        {
            throw new ExpressionEvaluationException(this, msg);
        }

        return retval;
    }
}
