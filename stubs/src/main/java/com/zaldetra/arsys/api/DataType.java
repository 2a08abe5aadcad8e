/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

/** Data types, numbered by the codes that a definition file gives them. */
public enum DataType {
	NULL, KEYWORD, INTEGER, REAL, CHAR, DIARY, ENUM, TIME, BITMASK, BYTES, DECIMAL, ATTACHMENT, CURRENCY, DATE, TIME_OF_DAY;

	public static DataType toDataType(int code) {
		return code >= 0 && code < values().length ? values()[code] : NULL;
	}
}
