package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Set;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

/**
 * This parser node implements the logical operators AND, OR and NOT with the three-valued logic
 * of SQL: an operand that is NULL (or no boolean) is unknown.
 *
 * One operand value decides the result on its own (FALSE for AND, TRUE for OR). Without it, an
 * unknown operand makes the result NULL. NOT is the inverted OR of its single operand.
 */
abstract public class GeneralBooleanOperatorTreeNode extends AbstractTreeNode {

	public GeneralBooleanOperatorTreeNode(final Token t) {
		super(t);
	}

	public abstract OperatorInfo getOperatorInfo();

	public int getEvaluationType(final Set globCtx, final boolean have_supplier) {
		// boolean type
		return 8193;
	}

	/**
	 * At parse time every operand must be boolean, unknown (-1) or null (4096).
	 */
	public boolean canEvaluateForArgumentTypes(final int[] argTypes,
			final boolean parsetime) {
		if (parsetime) {
			for (int i = 0; i < argTypes.length; i++) {
				if (argTypes[i] != 8193 && argTypes[i] != -1 && argTypes[i] != 4096) {
					return false;
				}
			}
		}
		return argTypes.length == getOperatorInfo().getLeftArgumentCount()
				+ getOperatorInfo().getRightArgumentCount();
	}

	/**
	 * @return the operand value that decides the result by itself
	 */
	protected abstract boolean decidingValue();

	protected boolean invert(final boolean arg) {
		return arg;
	}

	protected Object evaluateThisNode(final Set globCtx, final boolean have_supplier,
			final boolean parsetime) throws Exception {
		boolean decided = false;
		boolean unknown = false;
		// At run time the operands after the deciding one are skipped; at parse time every
		// operand is evaluated, so that each one is checked.
		for (int i = 0; i < getChildrenCount() && (parsetime || !decided); i++) {
			final Object value = getChildAt(i).evaluate(globCtx, have_supplier, parsetime);
			if (value instanceof Boolean) {
				decided = decided || ((Boolean) value).booleanValue() == decidingValue();
			} else {
				unknown = true;
			}
		}
		if (decided) {
			return Boolean.valueOf(invert(decidingValue()));
		}
		return unknown ? null : Boolean.valueOf(invert(!decidingValue()));
	}
}
