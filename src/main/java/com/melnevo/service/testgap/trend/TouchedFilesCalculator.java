package com.melnevo.service.testgap.trend;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Helper class to query whether files were touched by a non-external commit or
 * methods are newly covered by an external commit.
 */
class TouchedFilesCalculator {

	private final NewlyCoveredMethodsIndex newlyCoveredMethodsIndex;

	private final RepositoryLogFileIndex logFileIndex;

	private final List<String> partitions;

	// Path prefix used to restrict the touched files of a code commit.
	private final String sourcePathPrefix;

	private final ISolmeRioServiceInfo serviceInfo;

	public TouchedFilesCalculator(NewlyCoveredMethodsIndex newlyCoveredMethodsIndex,
			RepositoryLogFileIndex logFileIndex, List<String> partitions, String sourcePathPrefix,
			ISolmeRioServiceInfo serviceInfo) {
		this.newlyCoveredMethodsIndex = newlyCoveredMethodsIndex;
		this.logFileIndex = logFileIndex;
		this.partitions = partitions;
		this.sourcePathPrefix = sourcePathPrefix;
		this.serviceInfo = serviceInfo;
	}

	/** Returns true if the given commit is an external analysis commit. */
	public boolean isExternalUploadCommit(CommitDescriptor commit) throws StorageException {
		// Opens the external analysis index as seen at the commit's own branch and timestamp, so
		// the commit info read below is the one visible at that point in history.
		ExternalAnalysisResultIndex externalAnalysisIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(
				ExternalAnalysisResultIndex.class, HistoryAccessOption.readTimestamp(commit.getBranchName(), commit
						.getTimestamp()));
		ExternalAnalysisCommitInfo latestCommit = externalAnalysisIndex.getCommitInfo();
		// A commit counts as an external upload only if its timestamp equals the recorded one
		// exactly. When no external analysis commit info exists (null), the result is false.
		return latestCommit != null && commit.getTimestamp() == latestCommit.getTimestamp();
	}

	/**
	 * Calculates a list of touched files for the provided commit, restricted to
	 * the source path prefix. Returns the uniform paths of these files.
	 */
	public List<String> calculateTouchedFilesForCodeCommit(CommitDescriptor commit) throws StorageException {
		// Only log entries under sourcePathPrefix are considered, so files outside that prefix
		// never count as touched.
		List<RepositoryLogFileEntry> logFileEntries = logFileIndex.getEntriesByCommitAndPath(commit, sourcePathPrefix);
		return CollectionUtils.map(logFileEntries, RepositoryLogFileEntry::getUniformPath);
	}

	/**
	 * Calculates the newly covered methods for an external analysis upload.
	 */
	public Set<MethodLocation> calculateNewlyCoveredMethodsForCoverageCommit(CommitDescriptor commit)
			throws StorageException {
		// The result is limited to the configured partitions.
		return newlyCoveredMethodsIndex.getNewlyCoveredMethodLocations(commit, partitions);
	}
}
