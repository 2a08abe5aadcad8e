/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

/** An operand: a field of the entry or a plain value. */
public class ArithmeticOrRelationalOperand {

	private final Integer fieldId;
	private final Value value;

	public ArithmeticOrRelationalOperand(int fieldId) {
		this.fieldId = fieldId;
		this.value = null;
	}

	public ArithmeticOrRelationalOperand(Value value) {
		this.fieldId = null;
		this.value = value;
	}

	Value evaluate(Entry entry) {
		return fieldId == null ? value : entry.get(fieldId);
	}
}
