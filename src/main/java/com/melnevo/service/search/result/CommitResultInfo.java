/*
 * Attaches one repository log entry to a search result as result info, storing it and handing it
 * back unchanged.
 */
package com.melnevo.service.search.result;

import org.solmerio.engine.index.shared.RepositoryLogEntry;

public class CommitResultInfo implements IResultInfo {

	private final RepositoryLogEntry logEntry;

	/** Constructor. */
	public CommitResultInfo(RepositoryLogEntry logEntry) {
		this.logEntry = logEntry;
	}

	/** Returns the logEntry. */
	public RepositoryLogEntry getLogEntry() {
		return logEntry;
	}

}
