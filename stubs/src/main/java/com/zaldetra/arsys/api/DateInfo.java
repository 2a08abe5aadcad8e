/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

/** A date, kept as year, month and day. */
public class DateInfo {

	private final java.time.LocalDate date;

	/** A date given as its Julian day number. */
	public DateInfo(int julianDay) {
		this.date = java.time.LocalDate.MIN.with(java.time.temporal.JulianFields.JULIAN_DAY, julianDay);
	}

	public DateInfo(int year, int month, int day) {
		this.date = java.time.LocalDate.of(year, month, day);
	}

	@Override
	public String toString() {
		return date.toString();
	}
}
