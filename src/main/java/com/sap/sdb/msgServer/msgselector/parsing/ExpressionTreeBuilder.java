package com.sap.sdb.msgServer.msgselector.parsing;

import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.Between;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.DoubleLiteral;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.GeneralBetweenOperatorTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.GeneralInOperatorTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.GeneralLikeEscapeOperatorTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.In;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.LikeEscape;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.LongLiteral;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.NotBetween;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.NotIn;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.NotLikeEscape;
import com.sap.sdb.msgServer.msgselector.parsing.builtinoperators.StringLiteral;

import java.util.Stack;
import java.util.Vector;

/**
 * The <code>ExpressionTreeBuilder</code> builds an expression tree
 * out of a list of tokens belonging to one expression.<BR>
 * To use this builder, lookup it's public method
 * <code>buildExpressionTree</code> (it is a static method).
 */
public class ExpressionTreeBuilder implements LanguageDefinition {
        /**
         * Only the static entry point is used, so the class is never instantiated.
         */
        private ExpressionTreeBuilder() {}
	
	/**
	 * Exception that is thrown if something goes really wrong
	 * when building the expression tree.
	 */
	static public class ExpressionTreeBuildingException extends TokenException {
		public ExpressionTreeBuildingException(String msg) {
			// Without a token there is no position to report, so position 0 is used.
			super(msg, 0);
		}
		public ExpressionTreeBuildingException(Token t, String msg) {
			super(msg, t.getPositionOfToken());
		}
	}
	
	/**
	 * Builds an expression tree based on a list of <code>Token</code>
	 * objects. This is the only public method for this class.
	 * It is a static one. Just call it to do some work.
	 * @param vecTokens the vector containing the tokens specifying
	 * the expression string
	 * @return the root node of the built tree
	 * @throws <code>TokenException</code> if sth. really bad happens
	 */
	static public AbstractTreeNode buildExpressionTree(Vector vecTokens) throws ExpressionTreeBuildingException {	    
		
		// Must run first. buildSubTree and getArguments both strip the first and last token of a
		// fully bracketed list, and that only yields a valid inner list when the brackets balance.
		checkBracing(vecTokens);
		return buildSubTree(vecTokens);
		
        }
	
	/**
	 * This is the central method for building an expression tree recursively.
	 * If not strictly necessary, there should be no reason to call it externally.
	 * @param vecTokens a vector of <code>Token</code> objects
	 * @return the root node of the sub tree built up of the given tokens 
	 */
	static private AbstractTreeNode buildSubTree(Vector vecTokens) {
		// The root is the top-level operator with the greatest binding force. On a tie the
		// rightmost wins, so "a - b - c" splits at the second '-' and groups as (a - b) - c. The
		// tokens left and right of the root are then built recursively.
		int len = vecTokens.size();
		if (len > 1) {
                        // Opening brackets decrement the level here, so it is negative inside
                        // brackets and 0 at top level.
                        int level = 0; // level of parentheses
                        // used for finding parts of the operand list
                        int minBinding = -1;
                        int minBindingIndex = -1;
                        // number of tokens to skip for the recursive application to the right part
			int minBindingSpan = 0;
                        AbstractOperator opMinBinding = null;
			boolean reachedBottomLevel = false;
			// look-behind value - used for deciding, if binary or unary version of
			// '+' or '-' is to be built.
			// The default value is true, meaning that 'the node doesn't have:
			// one' left operand.
			boolean lookBehindIsROperator = true;
			// the twin vectors are only used with the BETWEEN and IN operators
			// - for the IN operator, the first vector is used
			Vector in_operator_arglist = null;
			Vector between_operator_op2 = null;
			for (int i=0; i<len; i++) {
				// number of token, by which 
				// we have to 'skip' to ignore the arguments of an IN operator
				int span = 0;
				Token t = (Token)vecTokens.elementAt(i);
				// This becomes true once any token after the first sits at top level. It stays
				// false only when the first bracket encloses the whole list, e.g. "( a + b )".
				reachedBottomLevel = reachedBottomLevel || (level == 0 && i>0);
				switch (t.getType()) {
                        		case LanguageDefinition.TT_SYNELEM_OPEN_BRACKET:
						level--;
                   	     		break;
                        		case LanguageDefinition.TT_SYNELEM_CLOSE_BRACKET:
                              			level++;
					// a closed bracket block on top level acts as an operand
					if (level == 0)	lookBehindIsROperator = false;
						
                   	     		break;
                    	    	default:
					if (level == 0) {
						if (t.isWord()) { // is it an operator?
							AbstractOperator op;
							try {
								// A '+' or '-' at the start of the list, or right after an
								// operator that wants right arguments, is looked up as "+unary" or
								// "-unary". Examples are "- a" and "a * - b".
								String opWord = t.getWord();
								// if it's '+' or '-' and the look behind value
								// is true (see comment above), the operator cannot
								// have a left operand block
								if ((opWord.equals("+") || opWord.equals("-")) 
									&& lookBehindIsROperator) {
									// the 'unary' operators check if the 
									// expression tree root node has 
									// a left child operand block - if yes, they 
									// disconnect it. But the nodes themselves
									// don't declare to be 'unary versions'
									// in the operator look up mechanism
									op = OperatorRepository.getOperator(opWord+"unary");
								}
								else if (opWord.equalsIgnoreCase("is")){
									// operator 'is null' or 'is not null'
									if ((i+1) >= len) {
										throw new ExpressionTreeBuildingException
											(t, "Incomplete 'IS (NOT) NULL' operator.");
									}
									// IS must be followed by NULL or by NOT NULL. The span counts
									// those extra words, so the loop skips them and the right part
									// starts after them.
									Token tla = (Token)vecTokens.elementAt(i+1);
									if (tla.isWord() && tla.getWord().equalsIgnoreCase("null")) {
										op = OperatorRepository.getOperator("*isnull");
										span = 1;
									}
									else if (tla.isWord() && tla.getWord().equalsIgnoreCase("not")){
										if ((i+2) >= len) {
											throw new ExpressionTreeBuildingException
												(t, "Incomplete 'IS NOT NULL' operator.");
										}
										Token tla2 = (Token) vecTokens.elementAt(i+2);
										if (tla2.isWord() && tla2.getWord().equalsIgnoreCase("null")) {
											op = OperatorRepository.getOperator("*isnotnull");
											span = 2;
										}
										else {
											throw new ExpressionTreeBuildingException
												(t, "Incomplete 'IS NOT NULL' operator.");
										}
									}
									else {
										throw new ExpressionTreeBuildingException
												(t, "Incomplete 'IS (NOT) NULL' operator.");
									}
								}
								// operator is one of 'not like', 'not like ... escape',
								// 'not in' or 'not between'
								else if (opWord.equalsIgnoreCase("not") && (i+1) < len ) {
									Token tla = (Token)vecTokens.elementAt(i+1);
									if (tla.isWord() && tla.getWord().equalsIgnoreCase("like")) {
										// NOT LIKE ESCAPE is laid out as not(i), like(i+1),
										// pattern(i+2), escape(i+3), char(i+4). A span of 3 makes
										// the right part start at the escape character.
										if ((i+3) < len && ((Token)vecTokens.elementAt(i+3)).getWord().equalsIgnoreCase("escape"))
										{
										      op = OperatorRepository.getOperator("*notlikeescape");
										      span = 3;
										}else {
										      op = OperatorRepository.getOperator("*notlike");	
										      span = 1;

										}
									}
									else if (tla.isWord() && tla.getWord().equalsIgnoreCase("in")) {
										// operator is 'word not in (string literal list)'
										in_operator_arglist = new Vector();
										// processInOperator is given the index of IN, so 1 is
										// added to also cover the NOT token.
										span = 1+processInOperator(i+1, len, vecTokens, t, in_operator_arglist);
										op = OperatorRepository.getOperator("*notin");
									}
									else if (tla.isWord() && tla.getWord().equalsIgnoreCase("between")) {
										// operator is '...not between op1 and op2'
										between_operator_op2 = new Vector();
										span = 1+processBetweenOperator(i+1, len, vecTokens, t, between_operator_op2);
										op = OperatorRepository.getOperator("*notbetween");
									}
									else {
										op = OperatorRepository.getOperator(opWord);
									}
								}
								else if (opWord.equalsIgnoreCase("like") && (i+2) < len && ((Token)vecTokens.elementAt(i+2)).getWord().equalsIgnoreCase("escape")) {
									// LIKE ESCAPE is laid out as like(i), pattern(i+1),
									// escape(i+2), char(i+3). A span of 2 makes the right part
									// start at the escape character. The pattern is handed to the
									// node separately.
									op = OperatorRepository.getOperator("*likeescape");
									span = 2;
									
								}
								else if (opWord.equalsIgnoreCase("in")) {
									// operator is 'word in (string literal list)'
									in_operator_arglist = new Vector();
									// The span reaches the closing bracket of the list. The list
									// tokens are therefore never examined here, and the right part
									// starts after ')'.
									span = processInOperator(i, len, vecTokens, t, in_operator_arglist);
									op = OperatorRepository.getOperator("in");
								}
								else if (opWord.equalsIgnoreCase("between")) {
									// operator is '...between op1 and op2'
									between_operator_op2 = new Vector();
									// In "x between 1 and 5" the span is 2 and reaches AND. The
									// right part is then just "5".
									span = processBetweenOperator(i, len, vecTokens, t, between_operator_op2);
									op = OperatorRepository.getOperator("between");
								}
								else {
									if (opWord.equalsIgnoreCase("escape")) {
										// ESCAPE is only accepted as part of a LIKE or NOT LIKE
										// span.
										throw new ExpressionTreeBuildingException(t, "'ESCAPE' keyword without 'LIKE' operator.");
									}
									op = OperatorRepository.getOperator(opWord);
								}
								// After an operator that takes right arguments, the next '+' or
								// '-' is unary. After one without right arguments, such as IS
								// NULL, it is binary.
								lookBehindIsROperator = op.getOperatorInfo().getRightArgumentCount() > 0;
							}
							catch (IllegalArgumentException ex) {
								// The operator lookup failure is rethrown carrying this token's
								// position.
								throw new ExpressionTreeBuildingException(t, ex.getMessage());
							}
							// The first operator found is always taken. A later one replaces it
							// only with an equal or greater binding force and only if it takes
							// left arguments, so a prefix operator further right stays inside its
							// operand.
							if ((op.getOperatorInfo().getBindingForce() >= minBinding) 
								&& ((opMinBinding == null) || (op.getOperatorInfo().getLeftArgumentCount() > 0))
							)
							{ 
								// next operator found - make it current
								// The object references/instances are only needed to check,
								// if it is a certain operator.
								// The values contained in the OperatorInfo object are
								// copied to the local members.
								minBinding = op.getOperatorInfo().getBindingForce();
								opMinBinding = op;
								minBindingIndex = i;
								minBindingSpan = span;
							}
						}
						else {		
							// token is not a word - so it cannot be an operator
							lookBehindIsROperator = false;
						}
					}//if
					// if it's an 'IN' operator and it has a
					// significant operand list attached,
					// then it must be "skipped"
					i += span;

			    		// This is rechecked after skipping the span. Without it, a list such as
			    		// "IS NULL", whose operator at index 0 consumes the rest, would be taken
			    		// for a bracketed block and stripped.
			    		reachedBottomLevel = reachedBottomLevel || (level == 0 && i>0);
			    	}//switch
		    	}//for
		    	// Example: "( a + b )" is rebuilt from "a + b".
		    	if (!reachedBottomLevel) {
				// The expression is nominally a whole block in brackets.
                   	     	// So apply building to the part inside the brackets
	    	        	return buildSubTree(new Vector(vecTokens.subList(1,vecTokens.size()-1)));
		    	}
		    	else {
		    		// we've found an operator
		    		if (opMinBinding != null) {
					// t is the tree node representing the operator which has the highest binding force
					AbstractTreeNode t = opMinBinding.getTreeNodeInstance((Token)(vecTokens.elementAt(minBindingIndex)));
					// The list handed over is the one collected by the most recent top-level IN or
					// NOT IN scan.
					if ((opMinBinding instanceof In) || (opMinBinding instanceof NotIn)) {
						// hand the list of string arguments over to the IN node
					    	((GeneralInOperatorTreeNode)t).setInList(in_operator_arglist);
					}
					if ((opMinBinding instanceof Between) || (opMinBinding instanceof NotBetween)) {
						// The lower bound, meaning the tokens between BETWEEN and AND, is built as
						// a separate expression with its own bracket check. The upper bound comes
						// from the right part.
						AbstractTreeNode Op2 = buildExpressionTree(between_operator_op2);
						((GeneralBetweenOperatorTreeNode)t).setOp2(Op2);
					}
					// The pattern is at +1 and the escape character at +3. When +3 lies beyond the
					// list, no pattern is set here.
					if (opMinBinding instanceof LikeEscape) {
						//Node is a LikeEscape Operator
						Token patterntoken = (Token)vecTokens.elementAt(minBindingIndex+1);
						if (patterntoken.getType() != LanguageDefinition.TT_LIT_STRING) {
							throw new ExpressionTreeBuildingException(patterntoken, "'LIKE ESCAPE' pattern not a string literal.");
						}
						if ( (minBindingIndex + 3) < len)
						{
						  Token esctoken = (Token) vecTokens.elementAt(minBindingIndex+3);
						  if (esctoken.getType() != LanguageDefinition.TT_LIT_STRING || esctoken.getWord().length() != 1) {
							  throw new ExpressionTreeBuildingException(patterntoken, "'LIKE ESCAPE' escape operand not a string literal of length 1.");
						  }

						  ((GeneralLikeEscapeOperatorTreeNode) t).setPattern(new StringLiteral(patterntoken)); //sets the pattern
						}

					}
					// The leading NOT shifts each position by one: pattern at +2, escape character
					// at +4.
					if (opMinBinding instanceof NotLikeEscape) {
						//Node is a NotLikeEscape Operator
						Token patterntoken = (Token)vecTokens.elementAt(minBindingIndex+2); //NOT LIKE ESCAPE, Token index+1 is 'LIKE'
						if (patterntoken.getType() != LanguageDefinition.TT_LIT_STRING) {
							throw new ExpressionTreeBuildingException(patterntoken, "'NOT LIKE ESCAPE' pattern not a string literal.");
						}
						if ( (minBindingIndex + 4) < len)
						{
					 	 	Token esctoken = (Token) vecTokens.elementAt(minBindingIndex+4);
						  	if (esctoken.getType() != LanguageDefinition.TT_LIT_STRING || esctoken.getWord().length() != 1) {
							  	throw new ExpressionTreeBuildingException(patterntoken, "'NOT LIKE ESCAPE' escape operand not a string literal of length 1.");
						  	}

						  	((GeneralLikeEscapeOperatorTreeNode) t).setPattern(new StringLiteral(patterntoken)); //sets the pattern
						}

					}
    					// apply recursive building
			    		Vector leftPart = new Vector(
	    						vecTokens.subList(   0         , 
    										     minBindingIndex
    							     		    )
    						);
	
    			    		int leftArgCount = opMinBinding.getOperatorInfo().getLeftArgumentCount();
	    		    		if (leftArgCount > 0) {
						try {
							// An empty left part makes getArguments call subList(1, -1), which
							// throws IllegalArgumentException. That exception is reported here as
							// a missing argument.
							t.addChildren(getArguments(leftPart, leftArgCount));
						}
						catch (IllegalArgumentException iex) {
							throw new ExpressionTreeBuildingException(t.getToken(),
								"Missing left argument(s).");
						}
	 				}
			    		else if (leftPart.size() > 0) {
						throw new ExpressionTreeBuildingException(t.getToken(),
								"Extra tokens. Expecting no left arguments");
			    		}

		    			// The right part starts after the operator word and the extra words its
		    			// span consumed.
		    			Vector rightPart = new Vector(
	    						vecTokens.subList(   minBindingIndex + 1 + minBindingSpan,
    										     vecTokens.size()
    							     	         	)
	    					);
			    		int rightArgCount = opMinBinding.getOperatorInfo().getRightArgumentCount();
		    			if  (rightArgCount > 0) {
			    			try {
							t.addChildren(getArguments(rightPart, rightArgCount));
						}
						catch (IllegalArgumentException iex) {
							throw new ExpressionTreeBuildingException(t.getToken(),
								"Missing right argument(s).");
						}
		    			}
			    		else if (rightPart.size() > 0) {
						throw new ExpressionTreeBuildingException(t.getToken(),
							"Extra tokens. Expecting no right arguments");
			    		}

					//...and return the result as a the root node of the 'block'.
    			    		return t;
	    			}
		    		else { // i.e. if (opMinBinding == null)
		    			// Reached when no top-level word resolves to an operator, e.g. "a b" where
		    			// neither is an operator.
		    			throw new ExpressionTreeBuildingException(
    						(Token)vecTokens.elementAt(0), 
    						"Illegal expression: no operator on top level"
    					);
			    	}
	    		}
		}//if
        	else if (len == 1) {
        		// vector contains only one token - it must be a 
        		// literal or some other kind of operand
                	Token t = (Token)(vecTokens.elementAt(0));
                	switch (t.getType()) {
                    		case TT_LIT_STRING:
                        		return new StringLiteral(t);
                    		case TT_LIT_DOUBLE:
                        		return new DoubleLiteral(t);
                    		case TT_LIT_LONG:
                        		return new LongLiteral(t);
                    		default:
                        		if (t.isWord()) {
                            			if (t.getWord().equalsIgnoreCase("is")) {
                                			throw new ExpressionTreeBuildingException(
                                    					t, 
                                    					"Incomplete 'IS (NOT) NULL' operator."
                                			);
                            			}
                            			if (t.getWord().equalsIgnoreCase("escape")) {
                                			throw new ExpressionTreeBuildingException(
                                    					t, 
                                    					"'ESCAPE' keyword without like operator."
                                			);
                            			}
                            			// A lone word must resolve to an operator that takes no
                            			// arguments at all.
                            			AbstractOperator op = OperatorRepository.getOperator(t);
                            			OperatorInfo opInfo = op.getOperatorInfo();
                            			if ((opInfo.getLeftArgumentCount() == 0)
                               			&&  (opInfo.getRightArgumentCount() == 0)) 
                            			{
                                			return op.getTreeNodeInstance(t);
                            			}
                            			else {
                                			// operator with either left or right arguments specified
                                			throw new ExpressionTreeBuildingException(
                                    					t, 
                                    					"Expecting operator with no arguments"
                                			);
                            			}
                            		}
                            		else {
                                		throw new ExpressionTreeBuildingException(
                                    				t, 
                                		    		"Unexpected token"
		                                );
        		                }
                		}
		        }
        		else { // (len < 1)
		        	// Reached for instance by "()" after stripping, or by "x between and 5" with
		        	// an empty lower bound.
		        	throw new ExpressionTreeBuildingException("Empty token set!");
        		}
		
	}


	static private int processInOperator(
		int i, 
		int len,
		Vector vecTokens,
			Token t,
		Vector in_operator_arglist)
	{
		// The entries start at i+2 and must alternate between a string literal and a comma until
		// ')'.
		if ((i+1 < len) && (((Token)vecTokens.elementAt(i+1)).getType() == LanguageDefinition.TT_SYNELEM_OPEN_BRACKET)) {
			// scan now for the argument list - only string literals separated by commas are accepted
			int j = i+2;
			boolean comma = false;
			for (; j<len; j++) {
				Token t2 = (Token)vecTokens.elementAt(j);
				if (t2.getType() == LanguageDefinition.TT_SYNELEM_CLOSE_BRACKET) {
					// empty set or end of operand list
					break;
				}
				if (comma) {
					if (t2.getType() != LanguageDefinition.TT_SYNELEM_COMMA)
					{
						throw new ExpressionTreeBuildingException(t2, "Comma expected in operand list for 'IN' operator.");
					}
				}
				else {
					if (t2.getType() == LanguageDefinition.TT_LIT_STRING) {
						in_operator_arglist.add(t2.getWord());	
					}
					else {
						throw new ExpressionTreeBuildingException((Token)vecTokens.elementAt(j), "'IN' operator : string literal expected.");
					}
				}
				// When comma is false a literal is expected next; when it is true a comma is
				// expected next.
				comma = !comma;
			}
			if (j >= len) {
				throw new ExpressionTreeBuildingException(t, "Incomplete operand list for 'IN' operator : missing ')' .");
			}
			else {
				// operand list is incomplete - strict mode, throw exception:
				if ((comma == false) && (j != (i+2))) {
					throw new ExpressionTreeBuildingException(t, "'IN' operator : trailing comma in operand list.");
				}
			}
			// For "x in ('a','b')" with IN at 1 and ')' at 6, this returns 5. An empty "()" is
			// accepted and returns 2.
			return j - i;
		}
		else {
			throw new ExpressionTreeBuildingException(t, "Incomplete 'IN' operator : operand list missing.");
		}
	}

	static private int processBetweenOperator(
		int i, 
		int len,
		Vector vecTokens,
		Token t,
		Vector between_operator_op2)
	{
		Token tla = null;
		// The first AND token ends the lower bound, whatever its bracket depth.
		int j = i+1;
		for (; j<len; j++) 
		{
			tla = (Token)vecTokens.elementAt(j);
            		if (tla.getWord().equalsIgnoreCase("and")) 
	           	{
        	    		break;
	            	}
			between_operator_op2.add(tla);
		}
		if (j >= len) {
			throw new ExpressionTreeBuildingException(t, "missing keyword 'AND' for 'BETWEEN' operator.");
		}
		// For "x between 1 and 5" with BETWEEN at 1 and AND at 3, this returns 2 and op2 holds
		// "1".
		return j - i;
	}




	
	/** 
	 * Returns the arguments which are located to the left
	 * or right of an operator.
	 * This method is recursively applied and, hence, can handle
	 * operands which consist of more than one token (like operand
	 * blocks, which are 'enclosed' in brackets.
	 * @param v the token vector containing the argument block
	 * @param n the number of expected arguments
	 * @return a vector of tree nodes each of which representing
	 * an expression sub tree
	 */
	static private Vector getArguments(Vector v, int n) {
		// Splits v at top-level commas into exactly n subtrees. For n of 0 it returns an empty
		// vector.
		Vector r = new Vector();
		if (n > 0) {
			// Unlike in buildSubTree, the level counts up inside brackets here.
			int level = 0;
			boolean reachedBottomLevel = false;
			int argStart=0;
			boolean inArg = true;
			for (int i=0; i<v.size(); i++) {
				Token t = (Token)(v.elementAt(i));
				switch (t.getType()) {
                    			case TT_SYNELEM_OPEN_BRACKET:
	            				if (level == 0 && !inArg) {
	            					// a bracketed block after a comma starts the next argument
	            					inArg = true;
	            					argStart = i;
	            				}
	            				level++;
            				break;
                    			case TT_SYNELEM_CLOSE_BRACKET:
        					level--;
				    	break;
                    			case TT_SYNELEM_COMMA:
		            			if (level == 0) {
						   reachedBottomLevel = true;
						   if (inArg) {
						   	// comma may only separate arguments, not occur 
						   	// immediately after one another
						   	if (r.size() + 1 < n) {
								r.add(buildSubTree(new Vector(
										v.subList(
											argStart, 
											i
										)   )));
								inArg = false;
							}
							else {
								throw new ExpressionTreeBuildingException(
									t,
									("Illegal comma, "
									+"expecting no further than "+n+" arguments, "
									+"got "+r.size())
		    			    				);
		            				}
					    	} 
                                        	else {
						 	   // Two top-level commas in a row leave an empty argument.
						 	   throw new ExpressionTreeBuildingException(
									t,
									"Expecting argument"
									);
					        	}
        				    	}
                       			break;
                    			default:
					   if (level == 0) {
						   reachedBottomLevel = true;
						   if (!inArg) {
							// next argument block found
							inArg = true;
							argStart = i;
						   }
					   }
				}
			}
		    	// Reached for a fully bracketed list such as "(a, b)", which is retried as "a, b".
		    	// An empty v also lands here and makes subList throw IllegalArgumentException.
		    	if (!reachedBottomLevel) {
			    	r = getArguments(
			    		new Vector(v.subList(1,v.size()-1)),
			    		n
			    	);
			}
        		else {
				if (inArg) {
					// write last argument block into output vector
			              	r.add(buildSubTree(new Vector(v.subList(argStart, v.size()))));
	        	    	}
		            	// A trailing comma leaves inArg false, so the count falls short: "a," with
		            	// n of 2 gives 1.
		            	if (r.size() != n) {
		        		throw new ExpressionTreeBuildingException(
                        				"Expecting " + n + " arguments, got " + r.size()
                        		);
		            	}

			}
		}//if
	    	return r;
	}
	
	/**
	 * Checks if every opening bracket has a matching closing bracket.
	 * Closing brackets are found by counting the level of brackets:<BR>
	 * push an opening bracket onto the stack and pop it again if it's closed.<BR>
	 * 
	 * The method signals the errors by throwing an
	 * <code>ExpressionTreeBuildingException</code>.
	 * The method should be called before the expression tree is built.
	 *
	 * @param vecTokens the vector containing the tokens derived from the expression string
	 */
	static private void checkBracing(Vector vecTokens) throws ExpressionTreeBuildingException {
		// The stack holds the opening bracket tokens, so an error can report the position of the
		// unmatched one.
		Stack stack = new Stack();
		for (int i=0; i<vecTokens.size(); i++) {
			Token t = (Token)vecTokens.elementAt(i);
			if (t.getType() == TT_SYNELEM_OPEN_BRACKET) {
				stack.push(t);
			}
			else if (t.getType() == TT_SYNELEM_CLOSE_BRACKET) {
				if (stack.size() > 0)	{
					stack.pop();
				}
				else {
					// more closing brackets than opening ones
					throw new ExpressionTreeBuildingException (
							t, 
							"Additional closing bracket"
						);
				}
			}
		}
		// Only the innermost unclosed bracket, the one pushed last, is reported.
		if (stack.size() > 0) {
    				throw new ExpressionTreeBuildingException (
    						(Token)(stack.pop()), 
    						"This bracket remains unclosed"
    					);
		}
	}
	
}
