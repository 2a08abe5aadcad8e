/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

import java.util.List;

public class BulkEntryReturn {

	private final String entryId;
	private final List<StatusInfo> statusList;

	public BulkEntryReturn(String entryId, List<StatusInfo> statusList) {
		this.entryId = entryId;
		this.statusList = statusList;
	}

	public String getEntryId() {
		return entryId;
	}

	public List<StatusInfo> getStatusList() {
		return statusList;
	}
}
