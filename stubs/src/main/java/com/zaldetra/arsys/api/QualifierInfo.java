/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

/** A qualifier: a comparison, or operation 1 (and) / 2 (or) over two qualifiers. */
public class QualifierInfo {

	private final int operation;
	private final QualifierInfo leftOperand;
	private QualifierInfo rightOperand;
	private final RelationalOperationInfo relationalOperation;

	public QualifierInfo(RelationalOperationInfo relationalOperation) {
		this.operation = 0;
		this.leftOperand = null;
		this.relationalOperation = relationalOperation;
	}

	public QualifierInfo(int operation, QualifierInfo leftOperand, QualifierInfo rightOperand) {
		this.operation = operation;
		this.leftOperand = leftOperand;
		this.rightOperand = rightOperand;
		this.relationalOperation = null;
	}

	public void setRightOperand(QualifierInfo rightOperand) {
		this.rightOperand = rightOperand;
	}

	public boolean matches(Entry entry) {
		if (relationalOperation != null) {
			return relationalOperation.matches(entry);
		}
		if (operation == 2) {
			return leftOperand.matches(entry) || rightOperand.matches(entry);
		}
		return leftOperand.matches(entry) && rightOperand.matches(entry);
	}
}
