package org.solmerio.engine.index.shared;

import java.util.Comparator;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * One entry of the history of a method: a commit that added, changed, moved, renamed or branched it, or a test
 * upload that executed it. Entries are ordered by the timestamp of their commit.
 */
public class MethodHistoryEntry extends CommitAssociatedObjectBase {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1L;

	/** Orders entries of the same timestamp, so that none of them replaces another in a sorted set. */
	private static final Comparator<MethodHistoryEntry> TIE_BREAKER = Comparator
			.comparing((MethodHistoryEntry entry) -> entry.methodChangeType)
			.thenComparing(entry -> entry.uniformPath, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparing(entry -> entry.testPartition, Comparator.nullsFirst(Comparator.naturalOrder()));

	/** The uniform path of the method at this entry. */
	private final String uniformPath;

	/** The region of the method in its file. */
	private final OffsetBasedRegion region;

	/** The line on which the method starts. */
	private final int startLine;

	/** The name of the method. */
	private final String methodName;

	/** The repository log entry of the commit (author, message, revision). */
	private final RepositoryLogEntry repositoryLog;

	/** How the method changed in this entry. */
	private final EMethodChangeType methodChangeType;

	/** The uniform path the method was moved from; null if it was not moved. */
	private final String originPath;

	/** The name the method had before; null if it was not renamed. */
	private final String originMethodName;

	/** The partition of the test upload; null if the entry is no test. */
	private final String testPartition;

	/** Constructor. */
	public MethodHistoryEntry(CommitDescriptor commit, String uniformPath, OffsetBasedRegion region, int startLine,
			String methodName, RepositoryLogEntry repositoryLog, EMethodChangeType methodChangeType, String originPath,
			String originMethodName, String testPartition) {
		super(commit);
		this.uniformPath = uniformPath;
		this.region = region;
		this.startLine = startLine;
		this.methodName = methodName;
		this.repositoryLog = repositoryLog;
		this.methodChangeType = methodChangeType;
		this.originPath = originPath;
		this.originMethodName = originMethodName;
		this.testPartition = testPartition;
	}

	/** Returns the identifier of the repository the commit stems from. */
	public String getRepositoryIdentifier() {
		return repositoryLog.getRepositoryIdentifier();
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(CommitAssociatedObjectBase other) {
		int result = super.compareTo(other);
		if (result != 0 || !(other instanceof MethodHistoryEntry)) {
			return result;
		}
		return TIE_BREAKER.compare(this, (MethodHistoryEntry) other);
	}
}
