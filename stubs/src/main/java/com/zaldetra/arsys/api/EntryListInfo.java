/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

public class EntryListInfo {

	private final String entryID;

	public EntryListInfo(String entryID) {
		this.entryID = entryID;
	}

	public String getEntryID() {
		return entryID;
	}
}
