package com.melnevo.service.testgap.method_history;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMethodChangeType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Builds {@link UserResolvedMethodHistoryEntry}s; the origin of moved or renamed methods and the partition
 * of test uploads are optional.
 */
public class UserResolvedMethodHistoryEntryBuilder {

	/** The commit. */
	private final CommitDescriptor commit;

	/** The uniform path of the method. */
	private final String uniformPath;

	/** The region of the method. */
	private final OffsetBasedRegion region;

	/** The first line of the method. */
	private final int startLine;

	/** The name of the method. */
	private final String methodName;

	/** The commit details. */
	private final RepositoryLogEntry repositoryLog;

	/** How the method changed. */
	private final EMethodChangeType methodChangeType;

	/** The uniform path the method came from; null if it was not moved. */
	private String originPath;

	/** The name the method had; null if it was not renamed. */
	private String originMethodName;

	/** The partition of the test upload; null if the entry is no test. */
	private String testPartition;

	/** Constructor. */
	public UserResolvedMethodHistoryEntryBuilder(CommitDescriptor commit, String uniformPath, OffsetBasedRegion region,
			int startLine, String methodName, RepositoryLogEntry repositoryLog, EMethodChangeType methodChangeType) {
		this.commit = commit;
		this.uniformPath = uniformPath;
		this.region = region;
		this.startLine = startLine;
		this.methodName = methodName;
		this.repositoryLog = repositoryLog;
		this.methodChangeType = methodChangeType;
	}

	/** Sets the uniform path the method came from. */
	public UserResolvedMethodHistoryEntryBuilder setOriginPath(String originPath) {
		this.originPath = originPath;
		return this;
	}

	/** Sets the name the method had. */
	public UserResolvedMethodHistoryEntryBuilder setOriginMethodName(String originMethodName) {
		this.originMethodName = originMethodName;
		return this;
	}

	/** Sets the partition of the test upload. */
	public UserResolvedMethodHistoryEntryBuilder setTestPartition(String testPartition) {
		this.testPartition = testPartition;
		return this;
	}

	/** Builds the entry, resolving the author of the commit to a user. */
	public UserResolvedMethodHistoryEntry build(UserAliasLookup userAliasLookup) {
		return new UserResolvedMethodHistoryEntry(commit, uniformPath, region, startLine, methodName, repositoryLog,
				methodChangeType, originPath, originMethodName, testPartition, userAliasLookup);
	}
}
