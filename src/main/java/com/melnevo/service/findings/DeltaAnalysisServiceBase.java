package com.melnevo.service.findings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Common functionality for the base class of delta analysis services.
 */
public abstract class DeltaAnalysisServiceBase extends TimeRangeResourceServiceBase {

	/** Returns the relevant commits (i.e. there was a change to the monitored path). */
	protected List<CommitDescriptor> getRelevantCommits(CommitDescriptor startCommit, CommitDescriptor endCommit,
			String uniformPath) throws StorageException {

		// This is the history of the end commit back to the timestamp of the start commit.
		List<CommitDescriptor> commits = openCommitDescriptorIndex().getCommitHistory(endCommit,
				startCommit.getTimestamp());

		// Paths are resolved at both ends, because the architecture may map the uniform path
		// differently there. The union covers paths that existed at either end.
		Set<String> uniformPaths = resolveArchitecturePath(startCommit, endCommit, uniformPath);

		RepositoryLogFileIndex logFileIndex = IndexUtils.openRepositoryLogFileIndex(getProjectStorageSystem());

		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<RepositoryLogFileEntry>();
		for (String path : uniformPaths) {
			// A commit that touches several resolved paths is collected once per path. The
			// duplicates are removed below.
			logFileEntries.addAll(logFileIndex.getEntriesByCommitsAndPath(commits, path));
		}
		return logFileEntries.stream().map((logFileEntry) -> {
			return logFileEntry.getCommit();
		}).sorted().distinct().collect(Collectors.toList());
	}

	/** Returns the union of the architecture-free paths at the start and at the end commit. */
	private Set<String> resolveArchitecturePath(CommitDescriptor startCommit, CommitDescriptor endCommit,
			String uniformPath)
					throws StorageException {

		return CollectionUtils.unionSet(getArchitectureFreePathsInBranch(startCommit, uniformPath),
				getArchitectureFreePathsInBranch(endCommit, uniformPath));
	}

	/** Returns the architecture-free source paths for the uniform path at the given commit. */
	private List<String> getArchitectureFreePathsInBranch(CommitDescriptor commit, String uniformPath)
			throws StorageException {
		// The paths are resolved on the commit's own branch at its timestamp.
		return ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(uniformPath, getProjectStorageSystem(),
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
	}
}
