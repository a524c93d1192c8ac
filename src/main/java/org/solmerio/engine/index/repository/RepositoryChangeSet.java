package org.solmerio.engine.index.repository;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;

/**
 * The changes of one commit (revision) of a repository: the changed paths with their kind of
 * change, author and message. Only paths included by the code patterns are recorded. An origin
 * (copy or move source) without an origin commit, or from before the start of the analysed range,
 * is dropped, as it is not part of the analysed history.
 */
public class RepositoryChangeSet {

	/** The revision. */
	private final String revision;

	/** The commit. */
	private CommitDescriptor commit;

	/** The author. */
	private final String author;

	/** The commit message. */
	private final String message;

	/** The patterns of the included paths (may be <code>null</code> for all paths). */
	private final IncludeExcludeAntPatternSupport codePatternSupport;

	/** The timestamp the analysed range starts at. */
	private final long startTimestamp;

	/** The changes by path, in the order they were added. */
	private final Map<String, RepositoryChangeInfo> changes = new LinkedHashMap<>();

	/** Constructor. */
	public RepositoryChangeSet(String revision, CommitDescriptor commit, String author, String message,
			IncludeExcludeAntPatternSupport codePatternSupport, long startTimestamp) {
		this.revision = revision;
		this.commit = commit;
		this.author = author;
		this.message = message;
		this.codePatternSupport = codePatternSupport;
		this.startTimestamp = startTimestamp;
	}

	/** Constructor for a commit on the given branch at the given time. */
	public RepositoryChangeSet(String revision, String branchName, long timestamp, String author, String message,
			IncludeExcludeAntPatternSupport codePatternSupport, long startTimestamp) {
		this(revision, new CommitDescriptor(branchName, timestamp), author, message, codePatternSupport,
				startTimestamp);
	}

	/** Constructor for a repository without branches. */
	public RepositoryChangeSet(String revision, long timestamp, String author, String message,
			IncludeExcludeAntPatternSupport codePatternSupport, long startTimestamp) {
		this(revision, CommitDescriptor.createUnbranchedDescriptor(timestamp), author, message, codePatternSupport,
				startTimestamp);
	}

	/** Records a change of the given path, if it is included. */
	public void addChange(String path, ERepositoryChangeType changeType) {
		addChange(path, changeType, null, null);
	}

	/** Records a change of the given path with its origin, if the path is included. */
	public void addChange(String path, ERepositoryChangeType changeType, String originPath,
			CommitDescriptor originCommit) {
		if (path == null || (codePatternSupport != null && !codePatternSupport.isIncluded(path))) {
			return;
		}
		if (originCommit == null || originCommit.getTimestamp() < startTimestamp) {
			originPath = null;
			originCommit = null;
		}
		changes.put(path, new RepositoryChangeInfo(originPath, originCommit, changeType));
	}

	/** Returns whether no change was recorded. */
	public boolean isEmpty() {
		return changes.isEmpty();
	}

	/** Returns the changed paths. */
	public Set<String> getChangePaths() {
		return changes.keySet();
	}

	/** Returns the change of the given path (or <code>null</code>). */
	public RepositoryChangeInfo getChangeInfo(String path) {
		return changes.get(path);
	}

	/** Returns the revision. */
	public String getRevision() {
		return revision;
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Sets the commit (e.g. to the timestamp used in the analysis). */
	public void setCommit(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns the log entry of this change set for the repository of the given identifier. */
	public RepositoryLogEntry asRepositoryLogEntry(String repositoryIdentifier) {
		int added = 0;
		int changed = 0;
		int deleted = 0;
		for (RepositoryChangeInfo info : changes.values()) {
			switch (info.getChangeType()) {
			case ADD:
				added++;
				break;
			case DELETE:
				deleted++;
				break;
			default:
				changed++;
				break;
			}
		}
		return new RepositoryLogEntry(revision, commit, message, author, added, changed, deleted,
				repositoryIdentifier);
	}
}
