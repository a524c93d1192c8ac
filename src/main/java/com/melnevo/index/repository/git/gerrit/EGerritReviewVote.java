package com.melnevo.index.repository.git.gerrit;

/** The votes on a change that an uploaded review gives, with their value of Gerrit's review label. */
public enum EGerritReviewVote {

	/** The change looks good. */
	RECOMMEND("+1"),

	/** The change should not be submitted as is. */
	DISLIKE("-1");

	/** The value of the review label. */
	private final String label;

	/** Constructor. */
	private EGerritReviewVote(String label) {
		this.label = label;
	}

	/** Returns the value of the review label. */
	public String getLabel() {
		return label;
	}
}
