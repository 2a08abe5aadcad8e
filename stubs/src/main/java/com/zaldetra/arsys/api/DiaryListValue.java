/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

/**
 * A diary. Its text form holds items separated by character 3, each "seconds" character 4 "user"
 * character 4 "text".
 */
public class DiaryListValue extends java.util.ArrayList<DiaryItem> {

	private static final long serialVersionUID = 1L;

	/** Parses the text form; text that is not in it raises status 339. */
	public static DiaryListValue decode(String text) throws ARException {
		DiaryListValue result = new DiaryListValue();
		for (String item : text.split("\u0003")) {
			String[] parts = item.split("\u0004", 3);
			try {
				result.add(new DiaryItem(parts[1], parts[2], new Timestamp(Long.parseLong(parts[0].trim()))));
			} catch (RuntimeException e) {
				throw new ARException(2, 339, text);
			}
		}
		return result;
	}
}
