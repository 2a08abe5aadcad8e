/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

import java.util.ArrayList;
import java.util.List;

public class ARException extends Exception {

	private static final long serialVersionUID = 1L;
	private final List<StatusInfo> lastStatus;

	public ARException(List<StatusInfo> lastStatus) {
		super(lastStatus.isEmpty() ? null : lastStatus.get(0).toString());
		this.lastStatus = new ArrayList<StatusInfo>(lastStatus);
	}

	public ARException(int messageType, int messageNum, String appendedText) {
		this(List.of(new StatusInfo(messageType, messageNum, "AR error", appendedText)));
	}

	public List<StatusInfo> getLastStatus() {
		return lastStatus;
	}
}
