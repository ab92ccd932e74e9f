/*
 * Splits a character array into selector tokens, one per nextToken call, keeping the read index
 * m_nextpos between calls and publishing each result in the public fields ttype, sval, inval,
 * fnval and pos. A call skips whitespace, then scans characters in one loop whose state decides
 * the token kind. The kinds are a quoted string literal with doubled quotes as escapes, a word (a
 * Java identifier or an operator such as =, <=, <>, >=, +, -, *, /), a single '(' ')' or ','
 * reported by its char code, or a number. Numbers are parsed afterwards as hex, octal or decimal
 * longs or as doubles. Once the input is used up every call returns SQLTT_EOF, and malformed input
 * throws SQLTokenizerException with a 1-based position.
 */
package com.sap.sdb.msgServer.msgselector.parsing;

final public class SQLTokenizer
{
	  // Token types returned by nextToken
	  public static final int SQLTT_NOTHING = -4;
	  /**
	   * Token types are negative so they never collide with the positive char codes (40, 41, 44)
	   * that nextToken returns for '(', ')' and ','.
	   */
	  public static final int SQLTT_EOF = -1;
	  public static final int SQLTT_FNUMBER = -2;
	  public static final int SQLTT_INUMBER = -3;
	  public static final int SQLTT_WORD = -5;
	  public static final int SQLTT_STRLIT = -6;
	  
	  // INTERNAL: state while scanning a number
	  private static final int SQLTT_NUMERIC = -10;

	  // Token values
	  public  double fnval;
	  /**
	   * inval is set for SQLTT_INUMBER and fnval for SQLTT_FNUMBER; sval keeps the raw token text,
	   * numbers included, and stays null at EOF. All three are reset at the start of every
	   * nextToken call.
	   */
	  public  long   inval;  
	  public  String sval;
	  /**
	   * Copy of the last value returned by nextToken.
	   */
	  public  int     ttype;
	  /**
	   * 1-based index of the token's first character after skipped whitespace; at EOF it is the
	   * buffer length plus one.
	   */
	  public  int     pos;

	  // ------------------------------------------------------------------------
	  // SQL Member characters                                            (VALUE)
	  // ------------------------------------------------------------------------
	  private static final char SQL_CHR_QUOTE          = '\'';
	  private static final char SQL_CHR_LESSTHAN       = '<';
	  private static final char SQL_CHR_GREATERTHAN    = '>';
	  private static final char SQL_CHR_EQUAL          = '=';
	  private static final char SQL_CHR_OPENPAREN      = '(';
	  private static final char SQL_CHR_CLOSEPAREN     = ')';
	  private static final char SQL_CHR_COMMA          = ',';
	  private static final char SQL_CHR_PLUS           = '+';
	  private static final char SQL_CHR_MINUS          = '-';
	  private static final char SQL_CHR_TIMES          = '*';
	  private static final char SQL_CHR_DIV            = '/';
	  private static final char SQL_CHR_DECPT          = '.';
	  private static final char SQL_CHR_UEXP           = 'E';
	  private static final char SQL_CHR_LEXP           = 'e';
	  
	  private static final char SQL_CHR_DIGIT_1        = '1';
	  private static final char SQL_CHR_DIGIT_2        = '2';
	  private static final char SQL_CHR_DIGIT_3        = '3';
	  private static final char SQL_CHR_DIGIT_4        = '4';
	  private static final char SQL_CHR_DIGIT_5        = '5';
	  private static final char SQL_CHR_DIGIT_6        = '6';
	  private static final char SQL_CHR_DIGIT_7        = '7';
	  private static final char SQL_CHR_DIGIT_8        = '8';
	  private static final char SQL_CHR_DIGIT_9        = '9';
	  private static final char SQL_CHR_DIGIT_a        = 'a';
	  private static final char SQL_CHR_DIGIT_b        = 'b';
	  private static final char SQL_CHR_DIGIT_c        = 'c';
	  private static final char SQL_CHR_DIGIT_d        = 'd';
	  private static final char SQL_CHR_DIGIT_e        = 'e';
	  private static final char SQL_CHR_DIGIT_f        = 'f';
	  private static final char SQL_CHR_DIGIT_A        = 'A';
	  private static final char SQL_CHR_DIGIT_B        = 'B';
	  private static final char SQL_CHR_DIGIT_C        = 'C';
	  private static final char SQL_CHR_DIGIT_D        = 'D';
	  private static final char SQL_CHR_DIGIT_E        = 'E';
	  private static final char SQL_CHR_DIGIT_F        = 'F';
	  private static final char SQL_CHR_DIGIT_0        = '0';
	  
	  // number suffixes
	  private static final char SQL_CHR_LFLOAT 		    = 'f';
	  private static final char SQL_CHR_UFLOAT 		    = 'F';
	  private static final char SQL_CHR_LDOUB  		    = 'd';
	  private static final char SQL_CHR_UDOUB  		    = 'D';
	  private static final char SQL_CHR_LLONG  		    = 'l';
	  private static final char SQL_CHR_ULONG  		    = 'L';
	  private static final char SQL_CHR_LEX   		    = 'x';
	  private static final char SQL_CHR_UEX   		    = 'X';
	  
	  // strings
	  private static final String SQL_STR_DECPT		          = String.valueOf( SQL_CHR_DECPT    );
      private static final String SQL_STR_LFLOAT              = String.valueOf( SQL_CHR_LFLOAT   );
      private static final String SQL_STR_UFLOAT              = String.valueOf( SQL_CHR_UFLOAT   );
      private static final String SQL_STR_LDOUB               = String.valueOf( SQL_CHR_LDOUB    );
      private static final String SQL_STR_UDOUB               = String.valueOf( SQL_CHR_UDOUB    );
      private static final String SQL_STR_LLONG               = String.valueOf( SQL_CHR_LLONG    );
	  private static final String SQL_STR_ULONG               = String.valueOf( SQL_CHR_ULONG    );
	  
	  
	  /**
	   * A leading '0' on a number longer than one character selects octal, unless the number is
	   * hex or has a point or exponent.
	   */
	  private static final String SQL_STR_OCT                 = String.valueOf( SQL_CHR_DIGIT_0 );
	  /**
	   * Hex prefixes are checked before any other number form, so letters such as e or d inside
	   * 0x1e or 0xd count as digits.
	   */
	  private static final String SQL_STR_LHEX                = String.valueOf(SQL_CHR_DIGIT_0) + String.valueOf( SQL_CHR_LEX );
	  private static final String SQL_STR_UHEX                = String.valueOf(SQL_CHR_DIGIT_0) + String.valueOf( SQL_CHR_UEX );
	  
	  
	  /**
	   * Hidden so every instance has a buffer.
	   */
	  private SQLTokenizer() {}
	  
	  /**
	   * The array is kept, not copied, so changing it between calls changes what later calls read.
	   * A null array throws NullPointerException at buf.length.
	   */
	  public SQLTokenizer( char[] buf ) 
	  {
	    m_len = buf.length;
	    m_buf = buf;
	    m_nextpos = 0;
	    fnval = 0.0D;
	    inval = 0L;
	    sval = null;
		ttype = SQLTT_NOTHING;
	    pos = 0;
	  }

	  private int m_len;
	  
	  private char[] m_buf;
	  
	  /**
	   * Index of the next unread character, kept between calls; it stays at the end once the input
	   * is exhausted.
	   */
	  private int m_nextpos;

	  /**
	   * Returns the type of the next token (SQLTT_WORD, SQLTT_STRLIT, SQLTT_INUMBER,
	   * SQLTT_FNUMBER, SQLTT_EOF, or the char code of '(', ')' or ','), leaving the read index
	   * just after the token.
	   */
	  public int nextToken() throws SQLTokenizerException 
	  {
	  	// type of the token to return
	  	int retval = SQLTT_NOTHING;
		
	  	// true until the first character of an identifier was read
	  	boolean identifier_start = true;
	  	// Set by the first x or X in a number; from then on a-f and A-F continue the number
	  	// instead of ending it.
	  	boolean inside_hex_numeric = false;
	  	// current token type
	    int state = SQLTT_NOTHING;
	    
	    // Distinguishes a literal closed by its quote at the very end of the input from one cut
	    // off by the end of input; both leave m_nextpos equal to m_len.
	    boolean string_literal_complete = false;
	    
	    
	    // prepare token and value
	    StringBuffer tok = new StringBuffer( "" );
	    
	    fnval = 0.0D; 
	    inval = 0L; 
	    sval = null;
	    
	    // skip whitespace
	    if( ( m_nextpos < m_len ) && Character.isWhitespace( m_buf[m_nextpos] ) )
	    {
	  		m_nextpos++;
			while( ( m_nextpos < m_len ) && Character.isWhitespace( m_buf[m_nextpos] ) )
	      	    m_nextpos++;
	    }   
	    
	    // Computed before scanning so that errors from the number parsing below can report where
	    // the token began.
	    pos = m_nextpos + 1;
	    
	    
	    if ( m_nextpos < m_len )
	    {
          while ( m_nextpos < m_len ) 
          {
            // A quote opens a literal only before any other character was read; after a word or
            // number, the break test below ends that token at the quote instead.
            if (( m_buf[m_nextpos] == SQL_CHR_QUOTE ) && ( state == SQLTT_NOTHING ))
            {
              state = SQLTT_STRLIT;
            }
            else
            if( ( m_buf[m_nextpos] == SQL_CHR_QUOTE ) && ( m_nextpos + 1 < m_len ) && 
                ( state == SQLTT_STRLIT ) && ( m_buf[m_nextpos+1] == SQL_CHR_QUOTE ))
            {
              // Two quotes inside a literal stand for one, so 'it''s' yields it's. The first quote
              // is skipped here and the second by the increment at the loop end.
              m_nextpos++;
              tok.append( SQL_CHR_QUOTE );
            }
            else
            if( ( m_buf[m_nextpos] == SQL_CHR_QUOTE ) && ( state == SQLTT_STRLIT ) )
            {
              // Consumes the closing quote so the next call starts after it.
              string_literal_complete = true;
              m_nextpos++;
              break;     
            }
            else
            if( state == SQLTT_STRLIT ) 
            {
              // Inside a literal every character is kept, whitespace and operator characters
              // included.
              tok.append( m_buf[m_nextpos] );
            }
            else 
            if (
            			(
            					(state == SQLTT_WORD) && (
						            Character.isWhitespace( m_buf[m_nextpos] )
						            || (m_buf[m_nextpos] == SQL_CHR_QUOTE)
						            || (m_buf[m_nextpos] == SQL_CHR_LESSTHAN)
						            || (m_buf[m_nextpos] == SQL_CHR_GREATERTHAN)
						            || (m_buf[m_nextpos] == SQL_CHR_EQUAL)
						            || (m_buf[m_nextpos] == SQL_CHR_OPENPAREN)
						            || (m_buf[m_nextpos] == SQL_CHR_CLOSEPAREN)
						            || (m_buf[m_nextpos] == SQL_CHR_COMMA)
						            || (m_buf[m_nextpos] == SQL_CHR_DECPT)
						            || (m_buf[m_nextpos] == SQL_CHR_PLUS)
						            || (m_buf[m_nextpos] == SQL_CHR_MINUS)
						            || (m_buf[m_nextpos] == SQL_CHR_TIMES)
						            || (m_buf[m_nextpos] == SQL_CHR_DIV)
            					)
            			)
            			|| (
            					( state == SQLTT_NUMERIC ) &&
            					(m_buf[m_nextpos] != SQL_CHR_DIGIT_1) &&
            					(m_buf[m_nextpos] != SQL_CHR_DIGIT_2) &&
            					(m_buf[m_nextpos] != SQL_CHR_DIGIT_3) && 
            					(m_buf[m_nextpos] != SQL_CHR_DIGIT_4) &&
            					(m_buf[m_nextpos] != SQL_CHR_DIGIT_5) && 
            					(m_buf[m_nextpos] != SQL_CHR_DIGIT_6) &&
            					(m_buf[m_nextpos] != SQL_CHR_DIGIT_7) && 
            					(m_buf[m_nextpos] != SQL_CHR_DIGIT_8) &&
            					(m_buf[m_nextpos] != SQL_CHR_DIGIT_9) &&
            					(
            							(
            									(m_buf[m_nextpos] != SQL_CHR_DIGIT_a) &&
            									(m_buf[m_nextpos] != SQL_CHR_DIGIT_b) &&
            									(m_buf[m_nextpos] != SQL_CHR_DIGIT_c) &&
            									(m_buf[m_nextpos] != SQL_CHR_DIGIT_d) &&
            									(m_buf[m_nextpos] != SQL_CHR_LEXP) &&
            									(m_buf[m_nextpos] != SQL_CHR_DIGIT_f) &&
            									(m_buf[m_nextpos] != SQL_CHR_DIGIT_A) &&
            									(m_buf[m_nextpos] != SQL_CHR_DIGIT_B) &&
            									(m_buf[m_nextpos] != SQL_CHR_DIGIT_C) &&
            									(m_buf[m_nextpos] != SQL_CHR_DIGIT_D) &&
            									(m_buf[m_nextpos] != SQL_CHR_UEXP) &&
            									(m_buf[m_nextpos] != SQL_CHR_DIGIT_F)
            							)
            							|| ( ! inside_hex_numeric )
            					) &&
            					//exceptions: characters that continue a numeric
            					(m_buf[m_nextpos] != SQL_CHR_DIGIT_0) &&
            					(		
            							( (m_buf[m_nextpos] != SQL_CHR_PLUS) && (m_buf[m_nextpos] != SQL_CHR_MINUS) )
            							|| 
            							(
            									( m_buf[m_nextpos - 1] != SQL_CHR_LEXP) && (m_buf[m_nextpos - 1] != SQL_CHR_UEXP)
            							)
            					) &&
            					//end numeric exceptions
            					(m_buf[m_nextpos] != SQL_CHR_DECPT) &&
            					(m_buf[m_nextpos] != SQL_CHR_LEXP) &&
            					(m_buf[m_nextpos] != SQL_CHR_UEXP) &&
            					(m_buf[m_nextpos] != SQL_CHR_LFLOAT) &&
            					(m_buf[m_nextpos] != SQL_CHR_UFLOAT) &&
            					(m_buf[m_nextpos] != SQL_CHR_LDOUB) &&
            					(m_buf[m_nextpos] != SQL_CHR_UDOUB) &&
            					(m_buf[m_nextpos] != SQL_CHR_ULONG) &&
            					(m_buf[m_nextpos] != SQL_CHR_LLONG) &&
            					(m_buf[m_nextpos] != SQL_CHR_LEX) &&
            					(m_buf[m_nextpos] != SQL_CHR_UEX)
            			)
            )
            {
              // Ends a word or number without consuming this character, which then begins the next
              // token. A word ends at whitespace, a quote, or one of < > = ( ) , . + - * /. A
              // number ends at anything other than a digit, a point, e or E, the suffixes f F d D
              // l L, x or X, a-f or A-F once inside a hex number, or + or - right after e or E.
              // The look-back at the previous character stays in range because a number already
              // holds at least one character. For 12abc the number stops at a and abc follows as a
              // word; 1e-5 stays one token.
              break;
            }
            else 
            if( (m_buf[m_nextpos] == SQL_CHR_OPENPAREN)
 			 || (m_buf[m_nextpos] == SQL_CHR_CLOSEPAREN)
 			 || (m_buf[m_nextpos] == SQL_CHR_COMMA)
		    )
	        {
	            tok.append( m_buf[m_nextpos] );
	            // The type is the character's own code, so ttype equals '(', ')' or ','. This
	            // branch is reached only with nothing read yet, since words and numbers end at
	            // these characters first.
	            state = m_buf[m_nextpos++];
	            break; 
            }
            else
            if ( ( state == SQLTT_NOTHING ) && //the following characters are recognized to have length 1
            		(
		                 (m_buf[m_nextpos] == SQL_CHR_EQUAL)
		              || (m_buf[m_nextpos] == SQL_CHR_PLUS)
		              || (m_buf[m_nextpos] == SQL_CHR_MINUS)
		              || (m_buf[m_nextpos] == SQL_CHR_TIMES)
		              || (m_buf[m_nextpos] == SQL_CHR_DIV)
            	)
            ) 
            {
	            // These are always one-character words, so "-5" yields "-" and then the number 5,
	            // and "=<" yields "=" then "<".
	            tok.append( m_buf[m_nextpos++] );
	            state = SQLTT_WORD;
			    break; 
            } 
            
            else
            if ( (m_buf[m_nextpos] == SQL_CHR_LESSTHAN) )
            {
              // Reads <, <= or <>; reachable only with nothing read yet, because words and numbers
              // stop at '<'.
              tok.append( m_buf[m_nextpos] );
              if ( (m_nextpos + 1 < m_len) && 
                   ( (m_buf[m_nextpos+1] == SQL_CHR_EQUAL) || (m_buf[m_nextpos+1] == SQL_CHR_GREATERTHAN) )
              )
              {
                tok.append( m_buf[++m_nextpos] );
              }
              m_nextpos++;
              state = SQLTT_WORD;
              break;          
            }
            else
            if ( (m_buf[m_nextpos] == SQL_CHR_GREATERTHAN) )
            {
              // Reads > or >=; in "><" the '<' is left for the next token.
              tok.append( m_buf[m_nextpos] );
              if ( (m_nextpos + 1 < m_len) && (m_buf[m_nextpos+1] == SQL_CHR_EQUAL) )
              {
                tok.append( m_buf[++m_nextpos] );
              }
              m_nextpos++;
              state = SQLTT_WORD;
              break;          
            }
            else
            if (
					(
							( state == SQLTT_NOTHING ) &&
							(     
							 (m_buf[m_nextpos] == SQL_CHR_DECPT)
							 ||
							 (m_buf[m_nextpos] == SQL_CHR_DIGIT_0) ||
						     (m_buf[m_nextpos] == SQL_CHR_DIGIT_1) ||
						     (m_buf[m_nextpos] == SQL_CHR_DIGIT_2) ||
						     (m_buf[m_nextpos] == SQL_CHR_DIGIT_3) ||
						     (m_buf[m_nextpos] == SQL_CHR_DIGIT_4) ||
						     (m_buf[m_nextpos] == SQL_CHR_DIGIT_5) ||
						     (m_buf[m_nextpos] == SQL_CHR_DIGIT_6) ||
						     (m_buf[m_nextpos] == SQL_CHR_DIGIT_7) ||
						     (m_buf[m_nextpos] == SQL_CHR_DIGIT_8) ||
						     (m_buf[m_nextpos] == SQL_CHR_DIGIT_9)
					)
            	)
            )
            	{
            		// A point may start a number, so .5 is read as 0.5.
            		tok.append( m_buf[m_nextpos] );
            		state = SQLTT_NUMERIC;
            	}
            	else
            	if ( state == SQLTT_NUMERIC )
            	{
            		// once inside a hex numeric it stays so; otherwise it starts with the 'x' of "0x"
            		inside_hex_numeric = inside_hex_numeric || 
						(m_buf[m_nextpos] == SQL_CHR_LEX)
					|| (m_buf[m_nextpos] == SQL_CHR_UEX);
            		
            		// Signs, suffixes and exponent letters that passed the break test are appended
            		// here, so the text may still be malformed; the parsing below rejects it.
            		tok.append( m_buf[m_nextpos] );
            		
            	}
            	else 
            	if ( (identifier_start && Character.isJavaIdentifierStart( m_buf[m_nextpos] ) )
            		|| ((! identifier_start) && Character.isJavaIdentifierPart( m_buf[m_nextpos] ))
            	)
            	{
            		//allow standard java identifiers as words
            		tok.append( m_buf[m_nextpos] );
            		// After the first character the looser identifier-part rule applies, so col2
            		// and a_b are single words, while 2col splits into 2 and col.
            		identifier_start = false;
            		state = SQLTT_WORD;
            	}
            	else
            	{
            		// Raised for characters no branch accepts, such as '!' or '#', whether they
            		// start a token or appear inside a word.
            		throw new SQLTokenizerException( "Illegal character in identifier." , m_nextpos + 1);
            	}
                
            // Advances only for characters kept in the current token; branches that end a token
            // either move the index themselves or leave it on the character that ended it.
            m_nextpos++;
          }
          
          // Only a literal still open when the input ran out is an error.
          if ((m_nextpos == m_len) && ((state == SQLTT_STRLIT) && ( ! string_literal_complete )))
          {
            throw new SQLTokenizerException("String literal not delimited." , m_nextpos + 1);
          }
	    }
	    else
		{
		// Also covers an empty or whitespace-only buffer.
		state = SQLTT_EOF;
		}
	    if (( state != SQLTT_NOTHING ) && ( state != SQLTT_EOF ))
	    {
	      sval = tok.toString();
	      if( state == SQLTT_NUMERIC )
	      {
	        try 
	        {
	          String numstr = null;
	          
	          // 0x1FL gives 31: the prefix and the optional L are cut and the rest is parsed in
	          // base 16.
	          if ( (sval.startsWith( SQL_STR_LHEX )) || (sval.startsWith( SQL_STR_UHEX )) )
			  {
			    if ( (sval.endsWith( SQL_STR_LLONG )) || (sval.endsWith( SQL_STR_ULONG )) )
				{
				  numstr = sval.substring( 2 , sval.length() - 1);
				}
				else
				{
				  numstr = sval.substring( 2 );
				}
				inval = Long.parseLong( numstr , 16 );
				state = SQLTT_INUMBER;
			  }
	          else
	          if( (sval.indexOf( SQL_STR_DECPT) >= 0) 
              || (sval.indexOf( SQL_CHR_LEXP ) >= 0) 
              || (sval.indexOf( SQL_CHR_UEXP ) >= 0))
	          {
	            // Suffixes f, F, d and D are cut only for numbers with a point or exponent, so
	            // 1.5f is accepted while 12d reaches parseLong below and is rejected.
	            if  ( ( sval.endsWith( SQL_STR_LFLOAT ) ) 
	            	|| ( sval.endsWith( SQL_STR_UFLOAT ) ) 
	            	|| ( sval.endsWith( SQL_STR_LDOUB ) ) 
	            	|| ( sval.endsWith( SQL_STR_UDOUB ) )
	            )
	            {
	              numstr = sval.substring( 0 , sval.length() - 1 );
	            }
	            else
	            {
                numstr = sval;
	            }
	            
	            // Float.parseFloat only tests the syntax; its result is discarded and fnval always
	            // comes from Double.parseDouble, so 1.5f and 1.5d give the same value.
	            if (sval.endsWith(SQL_STR_LFLOAT)
	            		|| sval.endsWith(SQL_STR_UFLOAT)
	            ) 
	            {
	              // checks the float format
	              Float.parseFloat( numstr );
	            }
	            fnval = Double.parseDouble( numstr );
	            
	            state = SQLTT_FNUMBER;
	          }
	          else
	          if (sval.startsWith(SQL_STR_OCT) && ( sval.length() > 1 ))
	          {
		    	// 017 and 017L both give 15; 08 is not valid octal and ends in the illegal-format
		    	// error.
		    	if ( (sval.endsWith( SQL_STR_LLONG )) || (sval.endsWith( SQL_STR_ULONG )) )
			    {
				    numstr = sval.substring( 0 , sval.length() - 1);
			    }
			    else
			    {
                    numstr = sval;
			    }
    	        
    	        inval = Long.parseLong( numstr, 8 );
	            state = SQLTT_INUMBER;
	          }
	          else
	          {
	           // Plain decimal, including a lone 0: 42 and 42L both give 42.
	           if ( ( sval.endsWith( SQL_STR_LLONG ) ) || ( sval.endsWith( SQL_STR_ULONG ) ) )
		      {
			    numstr = sval.substring( 0 , sval.length() - 1);
			  }
			  else
			  {
                numstr = sval;
			  }
              inval = Long.parseLong( numstr );
	          state = SQLTT_INUMBER;
	          }
	           
	        }
	        catch( Exception e ) 
	        {
	          // Any parse failure, including overflow such as 9223372036854775808, clears the
	          // values and reports the token's start position.
	          fnval = 0.0D; 
	          inval = 0L; 
	          sval = null; 
	          throw new SQLTokenizerException( "Illegal numeric format." , pos);
	        }
	      }
	    }
	    
	    // ttype mirrors the result so it can be read again without another call.
	    retval = state;
	    ttype = retval;
	    
	    return( retval );
	  }
		
	  /**
	   * Unchecked, because TokenException extends RuntimeException, so the throws clause on
	   * nextToken is not enforced.
	   */
	  public static class SQLTokenizerException extends TokenException 
	  {
	    public SQLTokenizerException(String msg , int pos)
	    {
	      super( msg , pos );
	    }
	  }

}
