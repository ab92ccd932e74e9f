/*
 * Implements LIKE matching, where '%' matches any run of characters and '_' matches exactly one.
 * evaluateThisNode takes child 0 as the text and child 1 as the pattern. match_pattern turns the
 * pattern once into an int array cached in m_preprocessed_pattern. match_pattern_aux then walks
 * text and pattern together, recursing at each '%'. Subclasses choose through invert whether a
 * match is reported as is or negated.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Set;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public abstract class GeneralLikeOperatorTreeNode
	extends AbstractTreeNode {

	protected final static char WILDCARD_ONE='_';
	protected final static char WILDCARD_ANY='%';

	/**
	 * Wildcards are stored as negative ints, so they can never equal a char value, which runs from
	 * 0 to 65535. An escaped '%' or '_' is stored as its plain char value and matches only itself.
	 */
	protected final static int INT_WILDCARD_ONE = -2;
	protected final static int INT_WILDCARD_ANY = -3;

	public GeneralLikeOperatorTreeNode(Token t) {
		super(t);
	}

	public abstract OperatorInfo getOperatorInfo();

	public int getEvaluationType(Set globCtx, boolean have_supplier) {
		return 8193;
	}

	/**
	 * At parse time this throws when the first type is 8194 and child 0 is a StringLiteral. It
	 * also throws when the first type is -1, 8194 or 4096 and the second is -1. Otherwise it
	 * accepts exactly two arguments, the first in that set and the second 8194. At run time only
	 * the count of two is checked.
	 */
	public boolean canEvaluateForArgumentTypes(int[] argTypes,
											   boolean parsetime)
		throws Exception {
		if(parsetime) {
			/* 1st (whole)string must not be string literal; a string header is accepted */
			if(argTypes[0]==8194 && getChildAt(0) instanceof StringLiteral)
				throw new Exception("String literal not allowed as first operand.");
			/* 2nd (pattern) operand must be string literal */
			if( (argTypes[0]==-1 || argTypes[0]==8194 ||
				 argTypes[0]==4096) &&
				argTypes[1]==-1 ) {
				throw new Exception("String literal required as second operand.");
			} else {
				return argTypes.length==2 &&
					(argTypes[0]==-1 || argTypes[0]==8194 ||
					 argTypes[0]==4096) &&
					argTypes[1]==8194;
			}
		} else {
			return argTypes.length==2;
		}
	}

	protected abstract boolean invert(boolean state);

	protected Object evaluateThisNode(Set globCtx,
									  boolean have_supplier,
									  boolean parsetime)
	throws Exception {
		Object retval=null;
		AbstractTreeNode op0=getChildAt(0);
		if(op0!=null &&
			op0.getEvaluationType(globCtx, have_supplier)
			!=-1) {
			Object obj_value0=op0.evaluate(globCtx,
										   have_supplier,
										   parsetime);
			// A non-String value, null included, gives FALSE. Null is returned only when child 0
			// is missing or reports evaluation type -1.
			if(!(obj_value0 instanceof String))
				retval=Boolean.FALSE;
			else {
				AbstractTreeNode op1=getChildAt(1);
				String value1=(String)(op1.evaluate(globCtx,
													have_supplier,
													parsetime));
				if((String)obj_value0!=null) {
					retval=new Boolean(invert(match_pattern(
											(String)obj_value0,
											value1,
											null)));
				}
			}
		}
		return retval;
	}

	/**
	 * This is filled on the first match_pattern call and reused afterwards, so later pattern
	 * values do not replace it.
	 */
	protected int[] m_preprocessed_pattern = null;

	protected final boolean match_pattern(String matchee,
										  String pattern,
										  String escapechar) {
		boolean retval=false;
		int mlen=matchee.length();
		char[] mcbuf = new char[mlen];
		matchee.getChars(0,mlen,mcbuf, 0);
		synchronized(this) {
			if(m_preprocessed_pattern==null) {
				if(escapechar==null)
					m_preprocessed_pattern=preprocess_pattern(pattern);
				else {
					m_preprocessed_pattern=preprocess_pattern(pattern,
															  escapechar.charAt(0));
				}
			}
		}
		retval = match_pattern_aux(mcbuf,
								   m_preprocessed_pattern,
								   0,
								   0);
		return retval;
	}

	private static final int[] preprocess_pattern(String pattern) {
		// The first pass counts the surplus '%' in each run so the output can be sized. For
		// example, "a%%%b_" has 6 chars and collapse 2, giving [a, -3, b, -2].
		int collapse=0;
		int pclen=pattern.length();
		char[] pcbuf=new char[pclen];
		pattern.getChars(0,pclen,pcbuf,0);
		for(int i=0,k;i<pclen;i++) {
			if(pcbuf[i]==WILDCARD_ANY) {
				k=i+1;
				while(k<pclen && pcbuf[k]==WILDCARD_ANY)
					k++;
				collapse+=(k-i)-1;
				i=k-1;
			}
		}
		int plen=pclen-collapse;
		int[] retval=new int[plen];
		int k,j=0;
		for(int i=0;i<pclen;i++) {
			if(pcbuf[i]==WILDCARD_ANY) {
				k=i+1;
				while(k<pclen && pcbuf[k]==WILDCARD_ANY)
					k++;
				i=k-1;
			}
			if(pcbuf[i]==WILDCARD_ANY) {
				retval[j]=INT_WILDCARD_ANY;
			} else if(pcbuf[i]==WILDCARD_ONE) {
				retval[j]=INT_WILDCARD_ONE;
			} else {
				retval[j]=pcbuf[i];
			}
			j++;
		}
		return retval;
	}

	/**
	 * With escape '~', "a~%b%%" collapses once for the escape pair and once for the '%' run,
	 * giving [a, '%', b, -3]. An escape before any other char is written as a literal, and the
	 * next char is read normally. An escape as the last char is treated like any other char.
	 */
	private static final int[] preprocess_pattern(String pattern, char escape) {
		int collapse=0;
		int pclen=pattern.length();
		char[] pcbuf=new char[pclen];
		pattern.getChars(0,pclen,pcbuf,0);
		int k;
		for(int i=0;i<pclen;i++) {
			if( (pcbuf[i]==escape) &&
				(i+1)!=pclen ) {
				if(pcbuf[i+1]==WILDCARD_ANY ||
				   pcbuf[i+1]==WILDCARD_ONE) {
					/* a~% or a~_ */
					i++;
					collapse++;
				} else {
					/* a~b does NOT collapse */
				}
			} else if(pcbuf[i]==WILDCARD_ANY) {
				k=i+1;
				while(k<pclen && pcbuf[k]==WILDCARD_ANY)
					k++;
				collapse+=(k-i)-1;
				i=k-1;
			}
		}
		int plen=pclen-collapse;
		int[] retval=new int[plen];
		int j=0;
		for(int i=0;i<pclen;i++) {
			if( (pcbuf[i]==escape) &&
				(i+1)!=pclen ) {
				if(pcbuf[i+1]==WILDCARD_ANY ||
				   pcbuf[i+1]==WILDCARD_ONE) {
					/* a~% or a~_ */
					i++;
					retval[j++]=pcbuf[i];
				} else {
					/* a~b */
					retval[j++]=pcbuf[i];
				}
			} else {
				if(pcbuf[i]==WILDCARD_ANY) {
					k=i+1;
					while(k<pclen && pcbuf[k]==WILDCARD_ANY)
						k++;
						i=k-1;
				}
				if(pcbuf[i]==WILDCARD_ANY) {
					retval[j]=INT_WILDCARD_ANY;
				} else if(pcbuf[i]==WILDCARD_ONE) {
					retval[j]=INT_WILDCARD_ONE;
				} else {
					retval[j]=pcbuf[i];
				}
				j++;
			}
		}
		return retval;
	}

	protected static final boolean match_pattern_aux(char[] matchee,
													 int[] pattern,
													 /* next char to check */
													 int midx,
													 int pidx) {
		int p;
		while(true) {
			if(pidx>=pattern.length) {
				/* pattern consumed; true iff matchee consumed as well */
				return (midx>=matchee.length);
			}
			// Literal entries hold char values, so they compare directly with matchee chars.
			p=pattern[pidx++];
			// At '%' the rest of the pattern is first tried at the current position. On failure
			// the wildcard takes one more char and the same '%' is retried. For text "abc" and
			// pattern [-3, c], positions 0 and 1 fail and position 2 matches.
			if(p==INT_WILDCARD_ANY) {
				/* WILDCARD_ANY; perform recursion */
				if((pidx>=pattern.length) ||
				   match_pattern_aux(matchee,
									 pattern,
									 midx,
									 pidx) ) {
					/* trailing wildcard or rest of pattern matches; early recursion exit */
					return true;
				} else {
					/* let the wildcard consume one more character */
					if(midx<matchee.length) {
						midx++;
						return match_pattern_aux(matchee,
												 pattern,
												 midx,
												 pidx-1);
					} else {
						/* matchee consumed, rest of pattern did not match */
						return false; /* failed */
					}
				}
			} else {
				/* matchee consumed, but still open pattern characters? */
				if(midx>=matchee.length) {
					// A literal or '_' needs one more text char, so running out here fails. An
					// empty text matches only an empty pattern or a lone '%'.
					return false; // failed
				}
				/* should be char equality (or wildcard_one) */
				if(p==matchee[midx++] || p==INT_WILDCARD_ONE) {
					/* matched; now consumed, so loop */
				} else {
					/* failed */
					return false;
				}
			}
		}
	}

}
