/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

/** A server keyword such as the current user or date. */
public class Keyword {

	private final int code;

	public Keyword(int code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "$" + code + "$";
	}
}
