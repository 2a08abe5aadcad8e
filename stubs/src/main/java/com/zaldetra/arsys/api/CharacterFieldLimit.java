/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

/** Length limit of a character field; length units 0 count bytes, 1 characters. */
public class CharacterFieldLimit {

	private final int maxLength;
	private final int lengthUnits;

	public CharacterFieldLimit(int maxLength, int lengthUnits) {
		this.maxLength = maxLength;
		this.lengthUnits = lengthUnits;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public int getLengthUnits() {
		return lengthUnits;
	}
}
