/*
 * Finds which ABAP method keys changed between two points in the default branch's history. The
 * constructor lists every commit that wrote to the "tga-method-info" store. getMovesSince collects
 * the method keys at the current time for the files named in those commits' log entries.
 * getMethodIdsAt then walks those keys backwards one method-changing commit at a time, using each
 * method's recorded predecessor key. The result is a list of position-aligned key lists, where
 * null marks a lost method. Pairs of old and new keys that differ are returned as moves.
 */
package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Utility class to track ABAP method moves between different commits.
 */
public class MethodKeyTranslator {

	/**
	 * Every index is opened through this, both at the head and at historical timestamps.
	 */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/**
	 * Read once in the constructor; all historical method info reads use this branch.
	 */
	private final String defaultBranchName;

	private final ILogger logger;

	/**
	 * Filled once in the constructor, so commits written to the store after construction are not
	 * seen by this instance.
	 */
	private final List<ParentedCommitDescriptor> methodChangingCommits;

	public MethodKeyTranslator(SchemaAwareStorageSystem projectStorageSystem, ILogger logger)
			throws StorageException {
		this.projectStorageSystem = projectStorageSystem;
		this.logger = logger;
		this.defaultBranchName = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null)
				.getDefaultBranchName();

		// Opened as a raw store only to read its commit history, not its values.
		IStore rawMethodInfoStore = projectStorageSystem.openStoreChecked("tga-method-info",
				MethodInfoIndex.class, projectStorageSystem, true, null);
		methodChangingCommits = HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(rawMethodInfoStore,
				defaultBranchName);
	}

	/** Returns all moves between the old time (exclusive) and the current time (inclusive). */
	public PairList<String, String> getMovesSince(long currentTime, long oldTime) throws StorageException {
		MethodInfoIndex methodInfoIndex = projectStorageSystem.openProjectIndex(MethodInfoIndex.class,
				HistoryAccessOption.readTimestamp(defaultBranchName, currentTime));
		// Uses all method-changing commits, not only those in the time window, so changedFiles may
		// include files last changed before oldTime.
		List<RepositoryLogFileEntry> logEntries = projectStorageSystem
				.openProjectIndex(RepositoryLogFileIndex.class, null)
				.getEntriesByCommitsAndPath(methodChangingCommits, "");
		// distinct() keeps each path once, so the list returned by getValues lines up index by
		// index with changedFiles.
		List<String> changedFiles = logEntries.stream().map(RepositoryLogFileEntry::getUniformPath).distinct()
				.collect(Collectors.toList());
		List<MethodInfoContainer> containers = methodInfoIndex.getValues(changedFiles);

		List<String> currentMethodIds = new ArrayList<>();
		for (int i = 0; i < changedFiles.size(); i++) {
			// A null container means the file has no method info at currentTime, so it contributes
			// no keys.
			if (containers.get(i) != null) {
				currentMethodIds.addAll(getMethodIds(changedFiles.get(i), containers.get(i)));
			}
		}
		// The result has one entry per current key, in the same order, with null where no earlier
		// key could be resolved.
		List<String> oldMethodIds = getMethodIdsAt(currentMethodIds, currentTime, oldTime);

		PairList<String, String> moves = new PairList<>();
		for (int i = 0; i < currentMethodIds.size(); i++) {
			String oldMethodId = oldMethodIds.get(i);
			String currentId = currentMethodIds.get(i);
			// Null means the history was lost and equal keys mean the method did not move; only
			// the remaining cases become (old, new) pairs.
			if (oldMethodId != null && !currentId.equals(oldMethodId)) {
				moves.add(oldMethodId, currentId);
			}
		}

		return moves;
	}

	/**
	 * Builds one key per region stored in the container, so each method in the file yields exactly
	 * one ID.
	 */
	private static List<String> getMethodIds(String path, MethodInfoContainer container) {
		return CollectionUtils.map(container.keySet(),
				region -> MethodInfoIndex.makeKeyFromPathAndRegion(path, region));
	}

	private List<String> getMethodIdsAt(List<String> currentMethodIds, long currentTime, long oldTime)
			throws StorageException {
		// Commits in (oldTime, currentTime], newest first; e.g. commits at 10, 20 and 30 with
		// oldTime 15 and currentTime 30 give [30, 20].
		List<Long> methodChangingCommitTimestamps = methodChangingCommits.stream()
				.filter(commit -> commit.getTimestamp() > oldTime && commit.getTimestamp() <= currentTime)
				.map(CommitDescriptor::getTimestamp).sorted(Comparator.reverseOrder()).collect(Collectors.toList());
		// The latest commit at or before oldTime is the state oldTime sees, so it becomes the last
		// step; in the example, 10 is appended to give [30, 20, 10].
		Optional<Long> activeCommitAtOldTime = methodChangingCommits.stream()
				.filter(commit -> oldTime >= commit.getTimestamp()).map(CommitDescriptor::getTimestamp)
				.max(Long::compare);
		if (activeCommitAtOldTime.isPresent()) {
			methodChangingCommitTimestamps.add(activeCommitAtOldTime.get());
		}

		List<String> oldMethodIds = currentMethodIds;
		// Each step reads the index at entry i and maps keys to entry i+1, so [30, 20, 10] runs
		// two steps; with one or zero timestamps the current keys are returned unchanged.
		for (int i = 0; i < methodChangingCommitTimestamps.size() - 1; i++) {
			long timestamp = methodChangingCommitTimestamps.get(i);
			MethodInfoIndex methodInfoIndex = projectStorageSystem.openProjectIndex(MethodInfoIndex.class,
					HistoryAccessOption.readTimestamp(defaultBranchName, timestamp));
			oldMethodIds = getMethodIdsAtPreviousCommit(oldMethodIds, methodInfoIndex,
					methodChangingCommitTimestamps.get(i + 1));
		}
		return oldMethodIds;
	}

	/**
	 * Maps each key to its key at the previous commit; the output keeps the input's order and
	 * size, and null inputs stay null.
	 */
	private List<String> getMethodIdsAtPreviousCommit(List<String> currentMehodIds,
			MethodInfoIndex methodInfoIndex, long previousCommitTimestamp) throws StorageException {

		// Nulls from earlier steps are skipped here, so only live keys cause a lookup.
		List<String> distinctPaths = currentMehodIds.stream().filter(Objects::nonNull)
				.map(MethodInfoIndex::getUniformPath).distinct().collect(Collectors.toList());
		List<MethodInfoContainer> containers = methodInfoIndex.getValues(distinctPaths);
		Map<String, MethodInfoContainer> infosByPath = new HashMap<>();
		// Relies on getValues returning results aligned with distinctPaths; a null container is
		// stored as is and is later reported as a missing file.
		for (int j = 0; j < distinctPaths.size(); j++) {
			infosByPath.put(distinctPaths.get(j), containers.get(j));
		}

		Set<String> missingFiles = new HashSet<>();
		List<String> missingMethods = new ArrayList<>();
		List<String> previousMethodIds = new ArrayList<>();
		for (String currentMethodId : currentMehodIds) {
			previousMethodIds.add(getMethodIdAtPreviousCommit(currentMethodId, previousCommitTimestamp, infosByPath,
					missingFiles, missingMethods));
		}

		// Missing files and methods are collected across the whole step and logged once, sorted,
		// rather than once per key.
		if (!missingFiles.isEmpty()) {
			logger.error("No method infos found for files: " + CollectionUtils.sort(missingFiles));
		}
		if (!missingMethods.isEmpty()) {
			logger.error("No method infos found for method IDs: " + CollectionUtils.sort(missingMethods));
		}
		CCSMAssert.isTrue(previousMethodIds.size() == currentMehodIds.size(),
				"Predecessor list must have the same size as current list");
		return previousMethodIds;
	}

	private static String getMethodIdAtPreviousCommit(
			String currentMethodId, long previousCommitTimestamp, Map<String, MethodInfoContainer> infosByPath,
			Set<String> missingFiles, List<String> missingMethods) {
		if (currentMethodId == null) {
			return null;
		}

		// Splits the key back into the path and region it was built from by
		// makeKeyFromPathAndRegion.
		Pair<String, OffsetBasedRegion> pathAndRegion = MethodInfoIndex.getUniformPathAndRegion(currentMethodId);
		MethodInfoContainer container = infosByPath.get(pathAndRegion.getFirst());
		if (container == null) {
			missingFiles.add(pathAndRegion.getFirst());
			return null;
		}
		MethodInfo methodInfo = container.getMethodInfo(pathAndRegion.getSecond());
		if (methodInfo == null) {
			missingMethods.add(currentMethodId);
			return null;
		}
		// The assertion requires exactly one predecessor entry, so index 0 below is the only one.
		PairList<CommitDescriptor, String> commitsAndMethodIds = methodInfo.getPredecessorCommitsWithKeys();
		CCSMAssert.isTrue(commitsAndMethodIds.size() == 1,
				"ABAP history commits must always have exactly one parent.");
		long prededessorTime = commitsAndMethodIds.getFirst(0).getTimestamp();
		// If the predecessor was recorded at or after the previous commit, its key is the one
		// valid there; e.g. previous commit 20 with predecessor 20 returns the predecessor key,
		// but predecessor 10 keeps the current key.
		if (prededessorTime >= previousCommitTimestamp) {
			return commitsAndMethodIds.getSecond(0);
		}
		return currentMethodId;
	}

}
