/*
 * Base class for one-operand arithmetic. It checks the child's type code, evaluates the child, and
 * passes a Double or Long to the matching abstract compute overload. The result is wrapped again
 * in the same kind, and the node reports code 8195.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Set;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public abstract class UnaryNumOperatorTreeNode extends AbstractTreeNode
{
    public abstract OperatorInfo getOperatorInfo();

    public UnaryNumOperatorTreeNode(Token t)
    {
        super(t);
    }

    public int getEvaluationType(Set globCtx, boolean have_supplier)
    {
        return 8195;
    }

    public boolean canEvaluateForArgumentTypes(int[] argTypes, boolean parsetime)
    {
        // Requires exactly one operand whose code is 8195, 8197, -1 or 4096.
        return (argTypes.length == 1) && ((argTypes[0] == 8195) ||
                                             (argTypes[0] == 8197) ||
                                             (argTypes[0] == -1) ||
                                             (argTypes[0] == 4096));
    }

    protected abstract double compute(Double a);

    protected abstract long compute(Long a);

    protected Object evaluateThisNode(Set globCtx, boolean have_supplier, boolean parsetime) throws Exception
    {
        String msg = (parsetime)?"Parse time type Mismatch.":"Evaluation type mismatch.";
        Object retval = null;
        int etype0 = getChildAt(0).getEvaluationType(globCtx, have_supplier);
        // Code 4096 passes canEvaluateForArgumentTypes but fails this test, so it reaches the
        // exception below.
        if ((etype0 == 8197) || (etype0 == 8195) || (etype0 == -1))
        {
            Object arg_obj = getChildAt(0).evaluate(globCtx, have_supplier, parsetime);
            // A null operand leaves retval null, so -null evaluates to null. A non-null value that
            // is neither Double nor Long also yields null.
            if (arg_obj != null)
            {
                if (arg_obj instanceof Double)
                {
                    Double dvalue0 = (Double)arg_obj;
                    // The operand's kind is kept: Double in gives Double out, and Long in gives
                    // Long out.
                    retval = new Double(compute(dvalue0));
                }
                else if (arg_obj instanceof Long)
                {
                    Long lvalue0 = (Long)arg_obj;
                    retval = new Long(compute(lvalue0));
                }
            }
        }
        else
        {
            throw new ExpressionEvaluationException(this, msg);
        }

        return retval;
    }
}
