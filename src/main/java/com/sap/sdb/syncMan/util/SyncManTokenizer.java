/*
 * Splits a char buffer of SQL-like text into tokens, one per nextToken call, and keeps the scan
 * offset between calls. Each call skips whitespace and records the 1-based start in pos. It then
 * returns one of the SQLTT_* states and leaves the token text in sval. A token is a double-quoted
 * literal with doubled quotes unescaped, a run of word characters, a single ( ) = + - * /, or one
 * of < <= <> > >=. A comma ends a word and is dropped. nextWordToken wraps nextToken for callers
 * that only accept words or literals.
 */
package com.sap.sdb.syncMan.util;

public final class SyncManTokenizer {

    public static final int SQLTT_NOTHING = -4;
    public static final int SQLTT_EOF = -1;
    public static final int SQLTT_WORD = -5;
    public static final int SQLTT_STRLIT = -6;
    public String sval;
    public int ttype;
    public int pos;
    private static final char SQL_CHR_QUOTE = 34;
    private static final char SQL_CHR_LESSTHAN = 60;
    private static final char SQL_CHR_GREATERTHAN = 62;
    private static final char SQL_CHR_EQUAL = 61;
    private static final char SQL_CHR_OPENPAREN = 40;
    private static final char SQL_CHR_CLOSEPAREN = 41;
    private static final char SQL_CHR_COMMA = 44;
    private static final char SQL_CHR_PLUS = 43;
    private static final char SQL_CHR_MINUS = 45;
    private static final char SQL_CHR_TIMES = 42;
    private static final char SQL_CHR_DIV = 47;
    private int m_len;
    private char m_buf[];
    private int m_nextpos;

    /**
     * The no-argument constructor is private, so every instance is built over a buffer.
     */
    private SyncManTokenizer() {
    }

    public SyncManTokenizer(char buf[]) {
        m_len = buf.length;
        m_buf = buf;
        m_nextpos = 0;
        sval = null;
        // The tokenizer starts in SQLTT_NOTHING with no text, and scanning begins at offset 0.
        ttype = -4;
        pos = 0;
    }

    /**
     * Returns null when only whitespace remains.
     */
    public String nextWordToken() throws Exception {
        int next = nextToken();
        // At the end of the buffer the caller gets null. Any other non-word result throws with the
        // whole buffer and pos, such as a SQLTT_NOTHING from a comma met at the start of a token.
        if(next == -1)
            return null;
        if(next == -6 || next == -5)
            return sval;
        else
            throw new Exception((new StringBuffer()).append("Invalid token ").append(new String(m_buf)).append(" at:").append(pos).toString());
    }

    public int nextToken() throws Exception {
        int retval = -4;
        int state = -4;
        boolean string_literal_complete = false;
        StringBuffer tok = new StringBuffer("");
        sval = null;
        if(m_nextpos < m_len && Character.isWhitespace(m_buf[m_nextpos])) {
            m_nextpos++;
            while(m_nextpos < m_len && Character.isWhitespace(m_buf[m_nextpos])) 
                m_nextpos++;
        }
        // pos is 1-based, so in "  ab" the word starts at pos 3.
        pos = m_nextpos + 1;
        if(m_nextpos < m_len) {
            do {
                if(m_nextpos >= m_len)
                    break;
                // An opening quote (char 34) switches to SQLTT_STRLIT, and the quote itself is not
                // stored in the token.
                if(m_buf[m_nextpos] == 34 && state == -4) {
                    state = -6;
                } else {
                    // Two quotes in a row inside a literal are one quote in the text. This step
                    // skips the first, and the shared increment at the end of the loop skips the
                    // second, so "it""s" yields it"s.
                    if(m_buf[m_nextpos] == 34 && m_nextpos + 1 < m_len && state == -6 && m_buf[m_nextpos + 1] == 34) {
                        m_nextpos++;
                        tok.append('"');
                    } else {
                        // The closing quote is consumed before the break, so the next call starts
                        // just after the literal.
                        if(m_buf[m_nextpos] == 34 && state == -6) {
                            string_literal_complete = true;
                            m_nextpos++;
                            break;
                        }
                        if(state == -6) {
                            tok.append(m_buf[m_nextpos]);
                        } else {
                            // A word stops, without consuming the character, at whitespace, a
                            // quote or an operator or parenthesis. That character starts the next
                            // token, so "a<=b" yields a, <= and b.
                            if(state == -5 && (Character.isWhitespace(m_buf[m_nextpos]) || m_buf[m_nextpos] == 34 || m_buf[m_nextpos] == 60 || m_buf[m_nextpos] == 62 || m_buf[m_nextpos] == 61 || m_buf[m_nextpos] == 40 || m_buf[m_nextpos] == 41 || m_buf[m_nextpos] == 43 || m_buf[m_nextpos] == 45 || m_buf[m_nextpos] == 42 || m_buf[m_nextpos] == 47))
                                break;
                            // Only the SQLTT_NOTHING state reaches here with a parenthesis,
                            // because a word stops before one. The parenthesis is returned on its
                            // own as a one-character word.
                            if(m_buf[m_nextpos] == 40 || m_buf[m_nextpos] == 41) {
                                tok.append(m_buf[m_nextpos++]);
                                state = -5;
                                break;
                            }
                            // A comma is consumed and ends the token. After word text it just ends
                            // the word, but at a token start it returns SQLTT_NOTHING with sval
                            // null.
                            if(m_buf[m_nextpos] == 44) {
                                m_nextpos++;
                                break;
                            }
                            if(state == -4 && (m_buf[m_nextpos] == 61 || m_buf[m_nextpos] == 43 || m_buf[m_nextpos] == 45 || m_buf[m_nextpos] == 42 || m_buf[m_nextpos] == 47)) {
                                tok.append(m_buf[m_nextpos++]);
                                state = -5;
                                break;
                            }
                            // A < absorbs a following = or >, giving <= or <>. A > absorbs only =,
                            // giving >=.
                            if(m_buf[m_nextpos] == 60) {
                                tok.append(m_buf[m_nextpos]);
                                if(m_nextpos + 1 < m_len && (m_buf[m_nextpos + 1] == 61 || m_buf[m_nextpos + 1] == 62))
                                    tok.append(m_buf[++m_nextpos]);
                                m_nextpos++;
                                state = -5;
                                break;
                            }
                            if(m_buf[m_nextpos] == 62) {
                                tok.append(m_buf[m_nextpos]);
                                if(m_nextpos + 1 < m_len && m_buf[m_nextpos + 1] == 61)
                                    tok.append(m_buf[++m_nextpos]);
                                m_nextpos++;
                                state = -5;
                                break;
                            }
                            tok.append(m_buf[m_nextpos]);
                            state = -5;
                        }
                    }
                }
                m_nextpos++;
            } while(true);
            // Running off the end of the buffer inside a literal throws, giving the 1-based
            // position just past the end.
            if(m_nextpos == m_len && state == -6 && !string_literal_complete)
                throw new Exception((new StringBuffer()).append("String literal not delimited. at: ").append(m_nextpos + 1).toString());
        } else {
            state = -1;
        }
        // sval is set only for words and literals, so for SQLTT_NOTHING and SQLTT_EOF it stays
        // null.
        if(state != -4 && state != -1)
            sval = tok.toString();
        retval = state;
        ttype = state;
        return retval;
    }
}
