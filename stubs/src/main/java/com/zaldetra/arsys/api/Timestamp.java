/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

/** A point in time in seconds since 1970. */
public class Timestamp {

	private final long seconds;

	public Timestamp(long seconds) {
		this.seconds = seconds;
	}

	public Timestamp(java.util.Date date) {
		this(date.getTime() / 1000);
	}

	public long getValue() {
		return seconds;
	}

	@Override
	public String toString() {
		return String.valueOf(seconds);
	}
}
