/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

public class StatusHistoryItem {

	private final String user;
	private final Timestamp timestamp;

	public StatusHistoryItem(String user, Timestamp timestamp) {
		this.user = user;
		this.timestamp = timestamp;
	}

	public String getUser() {
		return user;
	}
}
