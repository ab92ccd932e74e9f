package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Set;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

/**
 * This parser node represents the SQL92 predicate comparison operator BETWEEN.
 *
 * This class is the base class for BETWEEN-like tree nodes; subclasses decide
 * via invert() whether the comparison result is negated.
 */
abstract public class GeneralBetweenOperatorTreeNode extends AbstractTreeNode {
	/**
	 * Construct the grammar element representing a &quot;between&quot;-expression.
	 */
	public GeneralBetweenOperatorTreeNode(final Token t) {
		super(t);
	} // GeneralBetweenOperatorTreeNode

	/**
	 * The parse tree which defines op2. op0 and op1 are the children of this node.
	 */
	private AbstractTreeNode m_op2 = null;

	/**
	 * Must be called before evaluation; evaluateThisNode reads m_op2's type before any null check.
	 */
	public void setOp2(final AbstractTreeNode op2) {
		m_op2 = op2;
	}

	public abstract OperatorInfo getOperatorInfo();

	public int getEvaluationType(final Set globCtx, final boolean have_supplier) {
		// boolean type
		return 8193;
	} // getEvaluationType

	/**
	 * At parse time both argument types have to be double, long, unknown (-1) or
	 * null (4096); otherwise only the number of arguments is checked.
	 */
	public boolean canEvaluateForArgumentTypes(final int[] argTypes,
			final boolean parsetime) {
		if (parsetime) {
			// At parse time STRING and BOOL operands are rejected here, so they fail before
			// evaluation; at run time only the count of two is checked.
			return (argTypes.length == 2)
					// has two arguments
					&& (argTypes[0] == 8195
							|| argTypes[0] == 8197
							|| argTypes[0] == -1
							|| argTypes[0] == 4096)
					// 1st argtype is not STRING or BOOL: fine
					&& (argTypes[1] == 8195
							|| argTypes[1] == 8197
							|| argTypes[1] == -1 ||
							argTypes[1] == 4096);
			// 2nd argtype is not STRING or BOOL: fine
		} else {
			return (argTypes.length == 2);
		}
	}

	protected abstract boolean invert(boolean arg);

	protected Object evaluateThisNode(final Set globCtx,
			final boolean have_supplier, final boolean parsetime)
			throws Exception {
		Object retval = null;

		final int op2_type = m_op2.getEvaluationType(globCtx, have_supplier);

		// The third operand is type-checked here because it is not a child and is not among the
		// checked argument types.
		if (parsetime
				&& !(op2_type == 8195
						|| op2_type == 8197
						|| op2_type == -1 || op2_type == 4096)) {
			throw new AbstractTreeNode.ExpressionEvaluationException(this,
					"Parse time type Mismatch.");
		}

		// Here operators are allowed to have unknown datatypes (leading to NULL as
		// return value).
		final AbstractTreeNode op0 = getChildAt(0);
		final AbstractTreeNode op1 = getChildAt(1);

		/**
		 * Note, if one of the operands has an unknown type or evaluates to NULL the
		 * evaluation result is NULL.
		 */
		if (op0 != null && (op0.getEvaluationType(globCtx, have_supplier) != -1)
				&& m_op2 != null && (m_op2.getEvaluationType(globCtx, have_supplier) != -1)
				&& op1 != null && (op1.getEvaluationType(globCtx, have_supplier) != -1)) {

			// Operands are evaluated in order op0, op1, m_op2, and evaluation stops at the first
			// one that is NULL or not numeric.
			final Object obj_value0 = op0.evaluate(globCtx, have_supplier, parsetime);

			if (obj_value0 != null) {
				Object obj_value1 = null;
				Object obj_value2 = null;
				// A non-numeric value gives FALSE, while a NULL value leaves the result NULL.
				if (!(obj_value0 instanceof java.lang.Double || obj_value0 instanceof java.lang.Long)) {
					retval = Boolean.FALSE;
				} else {
					obj_value1 = op1.evaluate(globCtx, have_supplier, parsetime);
					if (obj_value1 != null) {
						if (!(obj_value1 instanceof java.lang.Double || obj_value1 instanceof java.lang.Long)) {
							retval = Boolean.FALSE;
						} else {
							obj_value2 = m_op2.evaluate(globCtx, have_supplier, parsetime);
							if (obj_value2 != null) {
								if (!(obj_value2 instanceof java.lang.Double || obj_value2 instanceof java.lang.Long)) {
									retval = Boolean.FALSE;
								} else {
									// True when value0 is at most value1 and at least value2; for
									// example 5, 10, 1 gives 5 <= 10 and 5 >= 1, so true. Mixed
									// long and double values are compared after widening the long.
									boolean comp = false;
									if (obj_value0 instanceof Long) {
										final long lg0 = ((Long) obj_value0).longValue();
										if (obj_value1 instanceof Long) {
											final long lg1 = ((Long) obj_value1).longValue();
											comp = (lg0 <= lg1);
										} else {
											final double db1 = ((Double) obj_value1).doubleValue();
											comp = (lg0 <= db1);
										}
										if (comp) {
											if (obj_value2 instanceof Long) {
												final long lg2 = ((Long) obj_value2).longValue();
												comp = (lg0 >= lg2);
											} else {
												final double db2 = ((Double) obj_value2).doubleValue();
												comp = (lg0 >= db2);
											}
										}
									} else {
										// First value of BETWEEN is double
										final double db0 = ((Double) obj_value0).doubleValue();
										if (obj_value1 instanceof Long) {
											final long lg1 = ((Long) obj_value1).longValue();
											comp = (db0 <= lg1);
										} else {
											final double db1 = ((Double) obj_value1).doubleValue();
											comp = (db0 <= db1);
										}
										if (comp) {
											if (obj_value2 instanceof Long) {
												final long lg2 = ((Long) obj_value2).longValue();
												comp = (db0 >= lg2);
											} else {
												final double db2 = ((Double) obj_value2).doubleValue();
												comp = (db0 >= db2);
											}
										}
									}
									// invert() is applied only to a real comparison result, never
									// to NULL or to the FALSE from a non-numeric value.
									retval = new Boolean(invert(comp));
								}
							}
						}
					}
				}
			}
		}

		return retval;
	} // evaluateThisNode
} // GeneralBetweenOperatorTreeNode
