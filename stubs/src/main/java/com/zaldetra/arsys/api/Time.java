/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

/** A time of day in seconds since midnight. */
public class Time {

	private final long seconds;

	public Time(long seconds) {
		this.seconds = seconds;
	}

	public long getValue() {
		return seconds;
	}

	@Override
	public String toString() {
		return String.valueOf(seconds);
	}
}
