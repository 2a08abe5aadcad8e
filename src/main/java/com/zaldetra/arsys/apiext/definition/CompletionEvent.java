/*
 * Sent when an import ends, with its counts and the status list of the server.
 */
package com.zaldetra.arsys.apiext.definition;

import com.zaldetra.arsys.api.StatusInfo;

import java.util.List;

public class CompletionEvent extends DefinitionEvent {

    private final int failed;
    private final int warnings;
    private final int successful;
    private final List<StatusInfo> statusList;

    public CompletionEvent(int failed, int warnings, int successful, List<StatusInfo> statusList) {
	this.failed = failed;
	this.warnings = warnings;
	this.successful = successful;
	this.statusList = statusList;
    }

    public List<StatusInfo> getStatusList() {
	return statusList;
    }
}
