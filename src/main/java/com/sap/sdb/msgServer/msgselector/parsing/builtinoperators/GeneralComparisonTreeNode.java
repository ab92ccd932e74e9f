package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Set;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

/**
 * This parser node implements the general comparison operator.
 *
 * This class specializes the AbstractTreeNode class. See the comments there for
 * the semantic of the methods within this derived class if they are not
 * overwritten here.
 */
abstract public class GeneralComparisonTreeNode extends AbstractTreeNode {
	/**
	 * Create the TreeNode that will evaluate a comparison operator.
	 */
	public GeneralComparisonTreeNode(final Token t) {
		super(t);
	}

	public abstract OperatorInfo getOperatorInfo();

	public int getEvaluationType(final Set globCtx, final boolean have_supplier) {
		// boolean type
		return 8193;
	} // getEvaluationType

	/**
	 * At parse time both argument types must match, be a double/long mix, or one
	 * of them must be unknown (-1) or null (4096).
	 */
	public boolean canEvaluateForArgumentTypes(final int[] argTypes,
			final boolean parsetime) {
		if (parsetime) {
			// Equal types, a mix of 8195 and 8197, or any unknown (-1) or null (4096) type passes
			// the parse time check.
			return (argTypes.length == 2)
					&& (argTypes[0] == argTypes[1]
							|| (argTypes[0] == 8195
									&& argTypes[1] == 8197)
							|| (argTypes[0] == 8197
									&& argTypes[1] == 8195)
							|| argTypes[0] == -1
							|| argTypes[1] == -1
							|| argTypes[0] == 4096 || argTypes[1] == 4096);
		} else {
			return (argTypes.length == 2);
		}
	}

	protected abstract boolean compare(Boolean a, Boolean b);

	protected abstract boolean compare(String a, String b);

	protected abstract boolean compare(double a, double b);

	protected abstract boolean compare(double a, long b);

	protected abstract boolean compare(long a, double b);

	protected abstract boolean compare(long a, long b);

	protected Object evaluateThisNode(final Set globCtx, final boolean have_supplier,
			final boolean parsetime) throws Exception {
		// FALSE is the default, so two known but incompatible types give FALSE, not NULL.
		Object retval = Boolean.FALSE;

		final AbstractTreeNode op0 = getChildAt(0);
		final AbstractTreeNode op1 = getChildAt(1);

		final int etype0 = op0.getEvaluationType(globCtx, have_supplier);
		final int etype1 = op1.getEvaluationType(globCtx, have_supplier);

		// 8195 and 8197 may be mixed because both are handled in the numeric branch below.
		if (etype0 != -1
				&& etype1 != -1
				&& (etype0 == etype1 || (etype0 == 8195 && etype1 == 8197)
						|| (etype0 == 8197 && etype1 == 8195))) {
			final Object value0 = op0.evaluate(globCtx, have_supplier,
					parsetime);
			final Object value1 = op1.evaluate(globCtx, have_supplier,
					parsetime);

			if (value0 != null && value1 != null) {
				// The branch follows the first operand's declared type; for equal types not listed
				// here no case matches and the result stays FALSE.
				switch (etype0) {
				case 8193: {
					retval = new Boolean(compare((Boolean) value0,
							(Boolean) value1));
					break;
				}
				case 8194: {
					retval = new Boolean(compare((String) value0,
							(String) value1));
					break;
				}
				case 8195:
				case 8197: {
					// Inside the numeric branch the actual value classes decide which compare
					// overload runs, not the declared types.
					if (value0 instanceof Double) {
						final double dvalue0 = ((Double) value0).doubleValue();
						if (value1 instanceof Double) {
							final double dvalue1 = ((Double) value1)
									.doubleValue();
							retval = new Boolean(compare(dvalue0, dvalue1));
						} else {
							final long lvalue1 = ((Long) value1).longValue();
							retval = new Boolean(compare(dvalue0, lvalue1));
						}
					} else {
						final long lvalue0 = ((Long) value0).longValue();
						if (value1 instanceof Double) {
							final double dvalue1 = ((Double) value1)
									.doubleValue();
							retval = new Boolean(compare(lvalue0, dvalue1));
						} else {
							final long lvalue1 = ((Long) value1).longValue();
							retval = new Boolean(compare(lvalue0, lvalue1));
						}
					}
				}
				}
			} else {
				retval = null; // a NULL operand yields an unknown result
			}
		} else {
			// An unknown or null type on either side gives NULL instead of FALSE.
			if (etype0 == -1
					|| etype1 == -1
					|| etype0 == 4096 || etype1 == 4096) {
				retval = null; // no datatype available
			}
		}

		return retval;
	} // evaluateThisNode
} // GeneralComparisonTreeNode
