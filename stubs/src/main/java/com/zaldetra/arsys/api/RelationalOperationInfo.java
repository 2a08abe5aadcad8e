/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

/** A comparison of two operands; operation 1 tests equality, 2 inequality. */
public class RelationalOperationInfo {

	private int operation;
	private ArithmeticOrRelationalOperand leftOperand;
	private ArithmeticOrRelationalOperand rightOperand;

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public void setLeftOperand(ArithmeticOrRelationalOperand leftOperand) {
		this.leftOperand = leftOperand;
	}

	public void setRightOperand(ArithmeticOrRelationalOperand rightOperand) {
		this.rightOperand = rightOperand;
	}

	boolean matches(Entry entry) {
		boolean equal = java.util.Objects.equals(leftOperand.evaluate(entry), rightOperand.evaluate(entry));
		return operation == 2 ? !equal : equal;
	}
}
