/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

public class DiaryItem {

	private final String user;
	private final String text;
	private final Timestamp timestamp;

	public DiaryItem(String user, String text, Timestamp timestamp) {
		this.user = user;
		this.text = text;
		this.timestamp = timestamp;
	}

	public String getUser() {
		return user;
	}

	public String getText() {
		return text;
	}
}
