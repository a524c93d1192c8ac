package com.melnevo.index.issues.jira;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.MelnevoIssue;

/** Represents the result of a Jira retrieval. */
public class JiraIssueRetrievalResult {

	/** Whether the retrieval succeeded. */
	private boolean successful;

	/** Data which has been retrieved. Optional. */
	private Optional<List<MelnevoIssue>> retrievedIssues;

	/** Throwable which occurred. Optional. */
	private Optional<Throwable> throwable;

	/** Constructor. */
	private JiraIssueRetrievalResult(boolean successful, Optional<List<MelnevoIssue>> retrievedIssues, Optional<Throwable> throwable) {
		this.successful = successful;
		this.retrievedIssues = retrievedIssues;
		this.throwable = throwable;
	}

	/** Returns a JiraIssueRetrievalResult signalling a successful operation. */
	public static JiraIssueRetrievalResult successful(List<MelnevoIssue> issues) {
		// A successful result always has issues and never a throwable. A null list fails here.
		return new JiraIssueRetrievalResult(true, Optional.of(issues), Optional.empty());
	}

	/** Returns a JiraIssueRetrievalResult signalling a failure. */
	public static JiraIssueRetrievalResult failure(Throwable throwable) {
		// A failure always has a throwable and never issues, so isSuccessful always matches which
		// Optional is present.
		return new JiraIssueRetrievalResult(false, Optional.empty(), Optional.of(throwable));
	}

	/** Whether the retrieval operation was successful. */
	public boolean isSuccessful() {
		return successful;
	}

	/** Getter for retrieved issues. */
	public Optional<List<MelnevoIssue>> getRetrievedIssues() {
		return retrievedIssues;
	}

	/** Getter for the throwable which occurred. */
	public Optional<Throwable> getThrowable() {
		return throwable;
	}
}
