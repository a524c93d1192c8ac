package com.melnevo.service.dashboard.widgets;

import java.util.List;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;

/** The commits of the authors in a time range, for the commit tracking widget. */
@ExportToJavaScript
public class CommitData {

	/** The time of the first commit. */
	private final long minTimestamp;

	/** The time of the last commit. */
	private final long maxTimestamp;

	/** The commits of each author, sorted. */
	private final List<AuthorCommits> authorCommits;

	/** Constructor. */
	public CommitData(long minTimestamp, long maxTimestamp, List<AuthorCommits> authorCommits) {
		this.minTimestamp = minTimestamp;
		this.maxTimestamp = maxTimestamp;
		this.authorCommits = authorCommits;
	}

	/** Returns the time of the first commit. */
	public long getMinTimestamp() {
		return minTimestamp;
	}

	/** Returns the time of the last commit. */
	public long getMaxTimestamp() {
		return maxTimestamp;
	}

	/** Returns the commits of each author. */
	public List<AuthorCommits> getAuthorCommits() {
		return authorCommits;
	}
}
