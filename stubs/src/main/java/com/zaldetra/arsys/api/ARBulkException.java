/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

import java.util.List;

public class ARBulkException extends ARException {

	private static final long serialVersionUID = 1L;
	private final List<BulkEntryReturn> bulkEntryReturn;

	public ARBulkException(List<StatusInfo> lastStatus, List<BulkEntryReturn> bulkEntryReturn) {
		super(lastStatus);
		this.bulkEntryReturn = bulkEntryReturn;
	}

	public List<BulkEntryReturn> getBulkEntryReturn() {
		return bulkEntryReturn;
	}
}
