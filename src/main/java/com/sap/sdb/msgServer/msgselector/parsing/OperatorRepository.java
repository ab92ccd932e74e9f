/*
 * Maps each built-in selector operator's normalized word to one shared instance, held in a
 * singleton that is built on first use and filled once by the private constructor. Parsing code
 * resolves a token or word through the static getOperator methods. An exact key match wins, and an
 * upper-cased match is accepted only for operators that are not case sensitive. Every other word
 * is wrapped in a new Attribute. Registration refuses a second operator with the same normalized
 * word, so any duplicate in the built-in list makes the first getInstance call throw
 * IllegalArgumentException.
 */
package com.sap.sdb.msgServer.msgselector.parsing;

import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.And;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.Attribute;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.Between;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.BooleanFalseLiteral;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.BooleanTrueLiteral;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.Div;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.Equal;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.In;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.IsNotNull;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.IsNull;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.Less;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.LessEqual;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.Like;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.LikeEscape;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.Minus;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.More;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.MoreEqual;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.Mult;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.Not;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.NotBetween;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.NotEqual;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.NotIn;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.NotLike;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.NotLikeEscape;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.NullLiteral;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.Or;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.Plus;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.UnaryMinus;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.UnaryPlus;

import java.util.Hashtable;

public class OperatorRepository
{
    private static OperatorRepository s_instance = null;
    
    /**
     * Creates the instance on the first call and returns the same object on every later call; the
     * static getOperator methods reach the table only through here.
     */
    public static OperatorRepository getInstance()
    {
        if ( s_instance == null )
        {
            s_instance = new OperatorRepository();
        }
        
        return(s_instance);
    }
    
    
    /**
     * Raw table from normalized operator word (String) to the registered AbstractOperator; lookups
     * cast the values back.
     */
    private Hashtable m_hashOperators = new Hashtable();
    
    
    private OperatorRepository()
    {
        addBuiltinOperators();
    }    
    
    
    /**
     * Each operator is created once here and shared by every lookup that resolves to it.
     */
    private void addBuiltinOperators()
    {
        addOperator( new BooleanFalseLiteral() );
        addOperator( new BooleanTrueLiteral() );
        addOperator( new And() );
        addOperator( new Or() );
        addOperator( new Equal() );
        addOperator( new Not() );
        addOperator( new NullLiteral() );
        addOperator( new UnaryPlus() );
        addOperator( new UnaryMinus() );
        addOperator( new Plus() );
        addOperator( new Minus() );
        addOperator( new Mult() );
        addOperator( new Div() );
        addOperator( new Less() );
        addOperator( new LessEqual() );
        addOperator( new More() );
        addOperator( new MoreEqual() );
        addOperator( new NotEqual() );
        addOperator( new IsNotNull() );
        addOperator( new IsNull() );
        addOperator( new Like() );
        addOperator( new NotLike() );
        addOperator( new LikeEscape() );
        addOperator( new NotLikeEscape() );
        addOperator( new In() );
        addOperator( new NotIn() );
        addOperator( new Between() );
        addOperator( new NotBetween() );
    }
    
    
    /**
     * Keys by getNormalizedWord, which is also what getOperator compares against, either directly
     * or after upper-casing.
     */
    private void addOperator( AbstractOperator op )
    {
        String opWord = op.getOperatorInfo().getNormalizedWord();
        if ( ! m_hashOperators.containsKey( opWord ) )
        {
            m_hashOperators.put( opWord, op );
        }
        else
            throw new IllegalArgumentException( "Operator '" + opWord + "' is already defined");
    }
    
    
    public static AbstractOperator getOperator( Token t )
    {
        return( getOperator( t.getWord() ));
    }
    
    
    /**
     * Example, assuming an operator is stored under "AND": the word "AND" returns it at once. The
     * word "and" misses the exact lookup, hits "AND" after toUpperCase, and returns that operator
     * only if it is not case sensitive; otherwise "and" falls through to Attribute. A null word
     * makes Hashtable.containsKey throw NullPointerException.
     */
    public static AbstractOperator getOperator( String opWord )
    {        
        AbstractOperator op = null;
        
        if ( getInstance().m_hashOperators.containsKey( opWord ) )
        {
            op = (AbstractOperator)getInstance().m_hashOperators.get( opWord );
            return( op );
        }
        else
        if ( getInstance().m_hashOperators.containsKey( opWord.toUpperCase() ) )
        {
            op = (AbstractOperator)getInstance().m_hashOperators.get( opWord.toUpperCase() );
            
            if ( ! op.getOperatorInfo().isCaseSensitive() )
                return( op );
        }
        
        // Any unregistered word, and any case-sensitive operator matched only by upper-casing,
        // becomes an attribute reference; a fresh Attribute is built on each call.
        return( new Attribute( opWord ) );
    }
}
