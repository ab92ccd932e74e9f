/*
 * Holds one parsed token, created only through the static factories. Its integer type is a
 * bit-flagged code: 0x1000 marks words, 0x2000 literals and 0x800 fixed syntax elements, so 8194,
 * 8195 and 8197 (0x2002, 0x2003, 0x2005) are the string, double and long literals. Fixed syntax
 * elements get their type by looking up their text in the parallel arrays SYNTAX_ELEMENTS_STR and
 * SYNTAX_ELEMENTS_TYPES of LanguageDefinition, and toString maps the type back the same way.
 * getSQLToken turns a token back into selector text, re-escaping string literals.
 */
package com.sap.sdb.msgServer.msgselector.parsing;

public class Token implements LanguageDefinition
{
	private String m_strVal = "";
	private double m_doubleVal = 0D;
	private long m_longVal = 0;
	
	private int m_type = -1;
	
	/**
	 * Ordinal and character position supplied by whoever creates the token; stored as given.
	 */
	private int m_tokenNumber = 0;
	private int m_tokenPos = 0;
	
	private Token( int type , int number , int pos)
	{
		m_type = type;
		m_tokenNumber = number;
		m_tokenPos = pos;
	}

	public int getNumberOfToken()
	{
		return( m_tokenNumber );
	}
	
	public int getPositionOfToken()
	{
		return( m_tokenPos );
	}
	
	
	public boolean isWord()
	{
		return( ( m_type & 0x1000 ) != 0 );		
	}
	
	/**
	 * Returns the stored text for words and string literals alike; numeric literals and syntax
	 * elements keep the initial empty string.
	 */
	public String getWord()
	{
		return( m_strVal );
	}
		
	public String getSQLToken()
	{
		String retval = null;
		switch( m_type )
		{
			case 8194: // string literal
				retval = SQLLiteralize( m_strVal );
				break;
	
			case 8195: // double literal
				retval = "" + m_doubleVal;
				break;
	
			case 8197: // long literal
				retval = "" + m_longVal;
				break;
	
			default:
				retval = m_strVal;
				break;
		}
	
		return( retval );
	}
	
	/**
	 * Wraps the text in single quotes and doubles every embedded quote, so it's becomes 'it''s',
	 * the form SQLTokenizer reads back as it's.
	 */
	private static String SQLLiteralize( String inp )
	{
		StringBuffer sbuf = new StringBuffer( "'" );
		
		char[] bbuf = new char[inp.length()];
		inp.getChars( 0 , inp.length() , bbuf , 0 );
		for ( int i = 0; i < bbuf.length; i++ )
		{
			if ( bbuf[i] == '\'' )
			{
				sbuf.append( '\'' );
			}
			sbuf.append( bbuf[i] );
		}
		sbuf.append( '\'' );
		
		return( new String( sbuf ) );
	}
	
	public double getDouble()
	{
		return( m_doubleVal );
	}
	
	public long getLong()
	{
		return( m_longVal );
	}

	public String getString()
	{
		return( m_strVal );
	}
	
	public boolean isLiteral()
	{
		return( ( m_type & 0x2000 ) != 0 );
	}
	
	public boolean isSyntaxElement()
	{
		return( ( m_type & 0x800 ) != 0 );
	}
	
	public int getType()
	{
		return( m_type );
	}
	
	public String toString()
	{
		switch ( m_type )
		{
			case 4096: // word
				return( m_strVal );
			case 8194: // string literal
				// Display form only: the content is put in double quotes without escaping.
				return(  "\"" + m_strVal + "\"" );			
			case 8195: // double literal
				return(  "" + m_doubleVal );
			case 8197: // long literal
				return(  "" + m_longVal );
			default:
				return( getStringForFixedSyntaxElement( m_type ) );
		}
		
	}
	
	
	
	public static final Token getWord( int number , int pos , String w )
	{
		Token t = new Token( 4096 , number , pos );
		
		t.m_strVal = w;
		
		return( t );
	}
	
	public static final Token getDoubleLiteral( int number , int pos , double d )
	{
		Token t = new Token( 8195 , number , pos );
		
		t.m_doubleVal = d;
		
		return( t );
	}
		
    public static final Token getLongLiteral( int number , int pos , long l )
	{
		Token t = new Token( 8197 , number , pos );
		
		t.m_longVal = l;
		
		return( t );
	}
    
    
	
	public static final Token getStringLiteral( int number , int pos , String s )
	{
		Token t = new Token( 8194 , number , pos );
		
		t.m_strVal = s;
		
		return( t );
	}
	
	
	public static final Token getFixedSyntaxElement( int number , int pos , char c )
	{
		return( new Token( getTypeForFixedSyntaxElement( c ) , number , pos) );
	}
	
	public static int getTypeForFixedSyntaxElement( char c )
	{
		return( getTypeForFixedSyntaxElement( "" + c ) );
	}
	
	/**
	 * Linear search that relies on both arrays listing matching entries at the same index; the
	 * first match wins and unknown text throws IllegalArgumentException.
	 */
	public static int getTypeForFixedSyntaxElement( String s )
	{
		for ( int i = 0; i < LanguageDefinition.SYNTAX_ELEMENTS_STR.length; i++ )
		{
			if ( LanguageDefinition.SYNTAX_ELEMENTS_STR[i].equals( s ) )
				return( LanguageDefinition.SYNTAX_ELEMENTS_TYPES[i] );
		}
		
		throw new IllegalArgumentException( "Unknown fixed syntax element '" + s + "'" );
	}
	
	public String getStringForFixedSyntaxElement( int type )
	{
		for ( int i = 0; i < LanguageDefinition.SYNTAX_ELEMENTS_TYPES.length; i++ )
		{
			if ( LanguageDefinition.SYNTAX_ELEMENTS_TYPES[i] == type )
				return( LanguageDefinition.SYNTAX_ELEMENTS_STR[i] );
		}
		
		throw new IllegalArgumentException( "Unknown fixed syntax element type " + type );
	}

}
