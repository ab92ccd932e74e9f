/*
 * Leaf node for a string constant. It copies the token's string at construction, evaluates to that
 * string, takes no operands and reports type code 8194.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.LanguageDefinition;
import com.sap.sdb.msgServer.msgselector.parsing.Set;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class StringLiteral extends AbstractTreeNode implements LanguageDefinition
{
    private String m_str = "";

    public StringLiteral(Token t)
    {
        super(t);
        m_str = t.getString();
    }

    public int getEvaluationType(Set globCtx, boolean have_supplier)
    {
        return 8194;
    }

    public boolean canEvaluateForArgumentTypes(int[] argTypes, boolean parsetime)
    {
        // A literal has no operands, so only an empty argument array is valid.
        return argTypes.length == 0;
    }

    @Override
    protected Object evaluateThisNode(Set globCtx, boolean have_supplier, boolean parsetime)
    {
        return m_str;
    }

    /**
     * Prints the token's SQL form rather than the stored string value.
     */
    public String toString()
    {
        return m_token.getSQLToken();
    }
}
