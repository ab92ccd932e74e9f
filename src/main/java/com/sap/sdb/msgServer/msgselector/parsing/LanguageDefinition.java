package com.sap.sdb.msgServer.msgselector.parsing;

/**
 * Each type code is a category bit ORed with a small index, e.g. TT_LIT_STRING is 0x2002 and
 * TT_SYNELEM_COMMA is 0x803.
 */
public interface LanguageDefinition {
	
	/* Token types - for interpretation */
	// general token types
	public static final int TT_WORD = 0x1000; // general
	public static final int TT_LITERAL = 0x2000; // general
	public static final int TT_SYNTAX_ELEM = 0x800; // general
	/**
	 * -1 has every bit set, so it would match every category bit. Compare it only for equality.
	 */
	public static final int TT_NO_TYPE = -1; // used internally
	
	// literal types
	public static final int TT_LIT_BOOLEAN = TT_LITERAL | 1; // boolean
	public static final int TT_LIT_STRING = TT_LITERAL | 2; // string
	public static final int TT_LIT_DOUBLE = TT_LITERAL | 3; // double

	public static final int TT_LIT_LONG = TT_LITERAL | 5; // long
	
	/**
	 * The indexes only need to be distinct within a category. DATA_TYPES follows its own listed
	 * order, not the numeric one.
	 */
	public static final int TT_LIT_SET = TT_LITERAL | 4; // set
	
	// syntax element types
	public static final int TT_SYNELEM_OPEN_BRACKET = TT_SYNTAX_ELEM | 1; // (
	public static final int TT_SYNELEM_CLOSE_BRACKET = TT_SYNTAX_ELEM | 2; // )
	public static final int TT_SYNELEM_COMMA = TT_SYNTAX_ELEM | 3; // ,

	
	
	// mappings from string to token
	// must be ordered component-wise
	public static final String[] SYNTAX_ELEMENTS_STR = {"(",")",","};
	/**
	 * Entry k pairs with SYNTAX_ELEMENTS_STR[k]. Both arrays must be reordered together.
	 */
	public static final int[] SYNTAX_ELEMENTS_TYPES = {
				TT_SYNELEM_OPEN_BRACKET, 
				TT_SYNELEM_CLOSE_BRACKET, 
				TT_SYNELEM_COMMA
				};
				
	// mappings from data type identifiers to tokens (types)
	// must be ordered component-wise
	public static final int[] DATA_TYPES = {
					TT_LIT_BOOLEAN, 
					TT_LIT_STRING,
					TT_LIT_DOUBLE,
					TT_LIT_LONG,
					TT_LIT_SET
					};
					
	}
