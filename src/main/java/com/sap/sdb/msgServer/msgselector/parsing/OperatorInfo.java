package com.sap.sdb.msgServer.msgselector.parsing;

/**
 * <code>OperatorInfo</code> instances contain the basic information
 * needed for recognizing if a literal, an operator or a
 * reference is applied to a dataobject.<BR>
 * For each operator there should be one instance of this class.
 * However, not every operator needs an own implementation of
 * applications.
 * The properties of <code>OperatorInfo</code> instances are set
 * in the constructors and can be read using several get methods.
 */
public class OperatorInfo {
	
	/**
	 * Constructs an OperatorInfo instance which does not have
	 * names for the left and right arguments.
	 * @param word the word to be recognized as an operator
	 * @param left the number of left arguments
	 * @param right the number of right arguments
	 * @param binding the binding force of this operator
	 * @param casesensitive indicates whether the word is to be case
	 * sensitive (true) or not case sensitive (false)
	 */
	public OperatorInfo(
		String word,
		int left,
		int right,
		int binding,
		boolean casesensitive)
	{
		// This passes null names and then replaces them with left+right empty strings. Example:
		// left 1 and right 1 give {"", ""}, so getArgNameAt never returns null for this
		// constructor.
		this(word, left, right, binding, casesensitive, null);
		// A negative left+right makes this throw NegativeArraySizeException.
		m_argNames = new String[left+right];
		for (int i=0; i<m_argNames.length; i++) 
			m_argNames[i] = "";
	}
	
	/**
	 * Constructs an OperatorInfo instance which may have
	 * names for the left and right arguments specified.
	 * @param word the word to be recognized as an operator
	 * @param left the number of left arguments
	 * @param right the number of right arguments
	 * @param binding the binding force of this operator
	 * @param casesensitive indicates whether the word is to be case
	 * sensitive (true) or not case sensitive (false)
	 * @param argnames the array that contains the names of the arguments
	 * of the operator or null if no names are specified. The array contains
	 * the left arguments first. So, if you have addressed the names of the right arguments,
	 * the arg count given by the 'left' vaiable is subtracted from the
	 * array position.
	 */
	public OperatorInfo(
		String word,
		int left,
		int right,
		int binding,
		boolean casesensitive,
		String[] argnames
	) {
		// The word is stored as given. Case folding happens only in getNormalizedWord.
		m_opWord = word;
		m_leftArgCount = left;
		m_rightArgCount = right;
		m_binding = binding;
		m_argNames = argnames;
		m_caseSens = casesensitive;
	}

	/**
	 * Every constructor ends in the six-argument one, which assigns all six fields, so these
	 * initial values are always overwritten.
	 */
	private String m_opWord = ""; // the operator word string
	private boolean m_caseSens = true;
	private String[] m_argNames = null;
	private int m_leftArgCount = 0;
	private int m_rightArgCount = 0;
	private int m_binding = 0;

	/**
	 * Returns the word that is used for identifying an operator
	 * @return the word that is used for identifying an operator
	 */
	public String getWord() {return m_opWord;}
	
	/**
	 * Returns the 'normalized' version of the operator word.
	 * If the <code>OperatorInfo</code> is set to 'case sensitive',
	 * the standard variant is returned.
	 * @return the 'normalized' version of the operator word
	 */
	public String getNormalizedWord() {return m_caseSens ? m_opWord : m_opWord.toUpperCase();}

	/**
	 * Returns the number of arguments to the left of the operator
	 * @return the number of arguments to the left of the operator
	 */
	public int getLeftArgumentCount() {return m_leftArgCount;}
	/**
	 * Returns the number of arguments to the right of the operator
	 * @return the number of arguments to the right of the operator
	 */
	public int getRightArgumentCount() {return m_rightArgCount;}
	/**
	 * Returns the binding force of an operator.
	 * For the method by which this value is used, please
	 * read the source code of 
	 * <code>ExpressionTreeBuilder.buildSubTree()</code>.
	 * @return the binding force of an operator
	 */
	public int getBindingForce() {return m_binding;}
	
	/**
	 * Left argument names come first; right argument k is at left+k. With argnames passed as null
	 * this throws NullPointerException.
	 */
	public String getArgNameAt(int n) {
		return m_argNames[n];
	}
	
	public boolean isCaseSensitive() {return m_caseSens;}
	
	
}
