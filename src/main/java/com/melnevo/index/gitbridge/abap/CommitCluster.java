package com.melnevo.index.gitbridge.abap;

import java.time.Instant;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.abap.UniqueAbapElementName;

/** ABAP elements changed by one user for one purpose in a short time, which are committed together. */
public class CommitCluster implements Comparable<CommitCluster> {

	/** Order by commit time, then user and message. */
	private static final Comparator<CommitCluster> ORDER = Comparator.comparing(CommitCluster::getCommitTime)
			.thenComparing(cluster -> cluster.commitInfo.getUserName())
			.thenComparing(cluster -> cluster.commitInfo.getCommitMessage());

	/** The author and message of the commit. */
	private final CommitInfo commitInfo;

	/** The changed elements. */
	private final Set<UniqueAbapElementName> elements = new HashSet<>();

	/** The time of the commit: the time of the last change. */
	private Instant commitTime;

	/** Constructor. */
	public CommitCluster(CommitInfo commitInfo, Instant commitTime) {
		this.commitInfo = commitInfo;
		this.commitTime = commitTime;
	}

	/** Adds a changed element with the time of its change. */
	public void addElement(UniqueAbapElementName element, Instant changeTime) {
		elements.add(element);
		if (changeTime.isAfter(commitTime)) {
			commitTime = changeTime;
		}
	}

	/** Returns the author and message of the commit. */
	public CommitInfo getCommitInfo() {
		return commitInfo;
	}

	/** Returns the changed elements. */
	public Set<UniqueAbapElementName> getElements() {
		return elements;
	}

	/** Returns the time of the commit. */
	public Instant getCommitTime() {
		return commitTime;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(CommitCluster other) {
		return ORDER.compare(this, other);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof CommitCluster && compareTo((CommitCluster) obj) == 0
				&& elements.equals(((CommitCluster) obj).elements);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(commitTime, commitInfo.getUserName(), commitInfo.getCommitMessage());
	}

	/** The author and message of a commit. */
	public static class CommitInfo {

		/** The user name. */
		private final String userName;

		/** The commit message. */
		private final String commitMessage;

		/** Constructor. */
		public CommitInfo(String userName, String commitMessage) {
			this.userName = userName;
			this.commitMessage = commitMessage;
		}

		/** Returns the user name. */
		public String getUserName() {
			return userName;
		}

		/** Returns the commit message. */
		public String getCommitMessage() {
			return commitMessage;
		}
	}
}
