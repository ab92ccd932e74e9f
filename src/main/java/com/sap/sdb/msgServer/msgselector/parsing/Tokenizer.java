package com.sap.sdb.msgServer.msgselector.parsing;

import java.util.Vector;

/**
 * This class is used to split an SQL92 search condition into tokens. String
 * literals, numeric literals and 'words' are recognized and separated from
 * each other; every other raw token becomes a fixed syntax element.
 *
 * Examples of tokens: "1234" or "'Smith'" or "lastname" or "=".
 *
 * To obtain a Vector of these Token objects, call the static method
 * tokenize(char[]).
 *
 * The SQLTokenizer of this package is used to get the raw tokens. According to
 * these raw tokens, specific Token objects are constructed by the factory
 * methods of the Token class.
 *
 * The Tokenizer implements the singleton pattern.
 */
public final class Tokenizer {
	/**
	 * The one and only instance of this singleton class.
	 */
	private static Tokenizer m_instance = null;

	/**
	 * Private constructor to disallow instanciation.
	 */
	private Tokenizer() {
	}

	/**
	 * Static factory method to get the one and only instance of this singleton
	 * object.
	 */
	private static Tokenizer getInstance() {
		if (m_instance != null) {
			return m_instance;
		} else {
			m_instance = new Tokenizer();
			return m_instance;
		}
	} // getInstance

	/**
	 * Convert a buffer containing a search criterion into a Vector of tokens.
	 *
	 * @param buf
	 *            A data buffer with chars containing the SQL92 search condition.
	 * @return A Vector object of Token objects representing the buf string.
	 * @throws TokenException
	 *             Tokenization failed.
	 */
	public static Vector tokenize(final char[] buf) throws TokenException {
		// The returned instance is not used here; this call only creates the singleton if it does
		// not exist yet.
		getInstance();
		final SQLTokenizer st = new SQLTokenizer(buf);

		// The Vector object to be returned.
		final Vector vecR = new Vector();
		// Tokens are numbered from 0 in input order and each token takes the next number.
		int tokenNumber = 0;

		// -1 marks the end of the input
		while (st.nextToken() != -1) {
			// The token kind comes from which factory is called: -5 word, -2 double literal, -3
			// long literal, -6 string literal.
			switch (st.ttype) {
			case -5: {
				vecR.add(Token.getWord(tokenNumber++, st.pos, st.sval));
				break;
			}
			case -2: {
				vecR.add(Token.getDoubleLiteral(tokenNumber++,
						st.pos, st.fnval));
				break;
			}
			case -3: {
				vecR.add(Token.getLongLiteral(tokenNumber++,
						st.pos, st.inval));
				break;
			}
			case -6: {
				vecR.add(Token.getStringLiteral(tokenNumber++,
						st.pos, st.sval));
				break;
			}
			default: {
				// Any other token type is a single syntax character, so the type value itself is
				// cast to the char it stands for.
				vecR.add(Token.getFixedSyntaxElement(tokenNumber++,
						st.pos, (char) st.ttype));
				break;
			}
			}
		}

		// Empty input gives an empty Vector, not null.
		return vecR;
	} // tokenize
} // Tokenizer
