package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Set;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

import java.util.Vector;

/**
 * This parse node implements the SQL IN operator.
 *
 * This class is the base class for IN-like tree nodes; subclasses decide via
 * invert() whether the result is negated.
 */
abstract public class GeneralInOperatorTreeNode extends AbstractTreeNode {
	/**
	 * Constructor for the node representing the IN operator.
	 */
	public GeneralInOperatorTreeNode(final Token t) {
		super(t);
	} // GeneralInOperatorTreeNode

	/**
	 * The in list operands.
	 */
	private String[] m_inlist = null;

	/**
	 * Every element must be a String, because the Vector is copied into a String array. This must
	 * be called before evaluation.
	 */
	public void setInList(final Vector vecInList) {
		m_inlist = (String[]) vecInList.toArray(new String[0]);
	}

	public abstract OperatorInfo getOperatorInfo();

	public int getEvaluationType(final Set globCtx, final boolean have_supplier) {
		// boolean type
		return 8193;
	} // getEvaluationType

	public boolean canEvaluateForArgumentTypes(final int[] argTypes,
			final boolean parsetime) throws Exception {
		if (parsetime) {
			// A string literal as the operand is rejected with an exception instead of returning
			// false. A string header (JMSType, for example) has the same type and is accepted.
			if (argTypes[0] == 8194 && getChildAt(0) instanceof StringLiteral) {
				throw new Exception("String literal not allowed as first operand.");
			}

			// At parse time only a string header, an unknown (-1) or null (4096) operand type is
			// accepted.
			return ((argTypes.length == 1)
					&& ((argTypes[0] == -1)
					|| (argTypes[0] == 8194)
					|| (argTypes[0] == 4096)));
		} else {
			return (argTypes.length == 1);
		}
	}

	protected abstract boolean invert(boolean arg);

	protected Object evaluateThisNode(final Set globCtx,
			final boolean have_supplier, final boolean parsetime)
			throws Exception {
		Object retval = null;
		final AbstractTreeNode op0 = getChildAt(0);

		/**
		 * Note, if the operand has an unknown type or evaluates to NULL the
		 * evaluation result is NULL.
		 */
		if (op0 != null && (op0.getEvaluationType(globCtx, have_supplier) != -1)) {
			Object obj_value0 = op0.evaluate(globCtx, have_supplier, parsetime);

			// A non-String value gives FALSE, and a NULL value leaves the result NULL.
			if (obj_value0 != null && !(obj_value0 instanceof String)) {
				retval = Boolean.FALSE;
			} else if (obj_value0 != null) {
				final String value0 = (String) obj_value0;
				boolean comp = false;
				// Matching is exact and case-sensitive and stops at the first hit; an empty list
				// gives invert(false).
				for (int i = 0; i < m_inlist.length; i++) {
					if (value0.equals(m_inlist[i])) {
						comp = true;
						break;
					}
				}
				retval = new Boolean(invert(comp));
			}
		}

		return retval;
	} // evaluateThisNode
} // GeneralInOperatorTreeNode
