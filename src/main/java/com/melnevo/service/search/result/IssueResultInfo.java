package com.melnevo.service.search.result;

import org.solmerio.engine.index.shared.MelnevoIssue;

/** Result info that attaches an issue to a search result. */
public class IssueResultInfo implements IResultInfo {

	/**
	 * Stored as passed in by LuceneIssueSearchHit, which reads it from the issue index by id.
	 */
	private final MelnevoIssue issue;

	/** Constructor. */
	public IssueResultInfo(MelnevoIssue issue) {
		this.issue = issue;
	}

	/** Returns the issue. */
	public MelnevoIssue getIssue() {
		return issue;
	}

}
