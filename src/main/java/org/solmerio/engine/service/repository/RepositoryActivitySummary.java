package org.solmerio.engine.service.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.RepositoryLogEntry;

/** Models a summary of a project's repository activity */
public class RepositoryActivitySummary {

	/** Number of commits performed in the last 24 hours. */
	private final int commitsLast24Hours;

	/** Number of commits in the last 7 days. */
	private final int commitsLast7Days;

	/** Number of commits in the last 30 days. */
	private final int commitsLast30Days;

	/** Number of commits overall in the time frame of the repository log */
	private final int commitsOverall;

	/** The timestamp of the first commit of the repository */
	private final long firstCommit;

	/** The most recent commit in the repository. */
	private final long mostRecentCommit;

	/** The revision range details for each repository. */
	private final List<RepositoryCommitOverview> repositoriesDetails = new ArrayList<>();

	/** Creates a new instance. */
	public RepositoryActivitySummary(int commitsLast24Hours,
			int commitsLast7Days, int commitsLast30Days, int commitsOverall,
			long firstCommit, long mostRecentCommit) {
		this.commitsLast24Hours = commitsLast24Hours;
		this.commitsLast7Days = commitsLast7Days;
		this.commitsLast30Days = commitsLast30Days;
		this.commitsOverall = commitsOverall;
		this.firstCommit = firstCommit;
		this.mostRecentCommit = mostRecentCommit;
	}

	/** Returns {@link #commitsLast24Hours} */
	public int getCommitsLast24Hours() {
		return commitsLast24Hours;
	}

	/** Returns {@link #commitsLast7Days} */
	public int getCommitsLast7Days() {
		return commitsLast7Days;
	}

	/** Returns {@link #commitsLast30Days} */
	public int getCommitsLast30Days() {
		return commitsLast30Days;
	}

	/** Returns {@link #commitsOverall} */
	public int getCommitsOverall() {
		return commitsOverall;
	}

	/** Get the first commit date. */
	public long getFirstCommit() {
		return firstCommit;
	}

	/** Get the most recent commit date. */
	public long getMostRecentCommit() {
		return mostRecentCommit;
	}

	/** Add repository details about a specific repository. */
	public void addRepositoryRevisionRange(String repository,
			RepositoryLogEntry firstRepositoryLogEntry,
			RepositoryLogEntry mostRecentRepositoryLogEntry) {
		repositoriesDetails.add(new RepositoryCommitOverview(repository,
				firstRepositoryLogEntry.getRevision(),
				mostRecentRepositoryLogEntry.getRevision(),
				firstRepositoryLogEntry.getTimestamp(),
				mostRecentRepositoryLogEntry.getTimestamp()));
	}

	/**
	 * Return the map consisting of a repository identifier to {@code String} of
	 * a revision range.
	 */
	public Map<String, String> extractRepositoryToRangeMap() {
		Map<String, String> rangeMap = new HashMap<>();
		for (RepositoryCommitOverview repositoryCommitOverview : repositoriesDetails) {
			rangeMap.put(repositoryCommitOverview.repository,
					repositoryCommitOverview.firstRevision + " - "
							+ repositoryCommitOverview.mostRecentRevision);
		}
		return rangeMap;
	}

	/**
	 * Models the first and most recent commit (revision and time) from a given
	 * repository.
	 */
	private static class RepositoryCommitOverview {

		/**
		 * The repository identifier which is associated with this revision
		 * range.
		 */
		private final String repository;

		/** The first revision of this repository. */
		private String firstRevision;

		/** The most recent revision of this repository. */
		private String mostRecentRevision;

		/** The timestamp of the first revision of this repository. */
		@SuppressWarnings("unused")
		private Long firstRevisionTimestamp;

		/** The timestamp of the most recent revision of this repository. */
		@SuppressWarnings("unused")
		private Long mostRecentRevisionTimestamp;

		/** Constructor method to initialise the repository revision details. */
		public RepositoryCommitOverview(String repository,
				String firstRevision, String mostRecentRevision,
				Long firstRevisionTimestamp, Long mostRecentRevisionTimestamp) {
			this.repository = repository;
			this.firstRevision = firstRevision;
			this.mostRecentRevision = mostRecentRevision;
			this.firstRevisionTimestamp = firstRevisionTimestamp;
			this.mostRecentRevisionTimestamp = mostRecentRevisionTimestamp;
		}
	}
}
