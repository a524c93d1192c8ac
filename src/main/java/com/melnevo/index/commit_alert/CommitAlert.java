package com.melnevo.index.commit_alert;

import java.io.Serializable;

/**
 * Representation of an alert for a commit.
 */
public class CommitAlert implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String message;

	private final ICommitAlertContext context;

	/**
	 * Constructor.
	 */
	public CommitAlert(String message, ICommitAlertContext context) {
		this.message = message;
		this.context = context;
	}

	/**
	 * Returns the message of this alert.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns the context.
	 */
	public ICommitAlertContext getContext() {
		return context;
	}
}
