/*
 * Reconstructs the earlier IDs of methods changed on the default branch by walking stored
 * predecessor keys back through history, and reports every method whose ID differs as an (old ID,
 * current ID) pair. The constructor gathers the default-branch commits at which method infos were
 * written, and these commits are reused by every later call. getMovesSince collects the current
 * method keys of files named in the repository log, and getMethodIdsAt rewinds them one commit at
 * a time through getPredecessorKeys. Each key list stays parallel to the current list, with null
 * marking a method whose history was lost.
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
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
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
 * Computes how ABAP method IDs changed between two time stamps (commits) by
 * analyzing how the predecessor keys changed between these times.
 */
public class MethodKeyTranslator {

	private final SchemaAwareStorageSystem projectStorageSystem;

	private final String defaultBranchName;

	private final ILogger logger;

	/**
	 * Default-branch commits at which the method info store holds data, in no guaranteed order;
	 * getMethodIdsAt filters and sorts them per call.
	 */
	private final List<ParentedCommitDescriptor> commits;

	/** Constructor. */
	public MethodKeyTranslator(SchemaAwareStorageSystem projectStorageSystem, ILogger logger) throws StorageException {
		this.projectStorageSystem = projectStorageSystem;
		this.logger = logger;
		// The default branch name is read once here, so every index opened later reads the default
		// branch, whatever branch the caller works on.
		this.defaultBranchName = projectStorageSystem.<CommitDescriptorIndex>openIndex("commit-descriptors",
				CommitDescriptorIndex.class, null).getDefaultBranchName();
		IStore rawMethodInfoStore = projectStorageSystem.openStoreChecked("tga-method-info", MethodInfoIndex.class,
				projectStorageSystem, true, null);
		// The raw store is opened only to list the commits at which method infos exist; commits on
		// other branches are dropped.
		commits = CollectionUtils.filter(
				HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(rawMethodInfoStore),
				commit -> commit.getBranchName().equals(defaultBranchName));
	}

	/** Finds all moved methods between oldTime (exclusive) and currentTime (inclusive). */
	public PairList<String, String> getMovesSince(long currentTime, long oldTime) throws StorageException {
		// Method infos as of currentTime supply the current keys that are traced back.
		MethodInfoIndex methodInfoIndex = projectStorageSystem.openIndex("tga-method-info",
				MethodInfoIndex.class,
				HistoryAccessOption.readTimestamp(defaultBranchName, currentTime));

		// Log entries are fetched for all stored default-branch commits, not only those between
		// the two times, with an empty path passed as the path argument.
		List<RepositoryLogFileEntry> logEntries = projectStorageSystem
				.<RepositoryLogFileIndex>openIndex("repository-log-file", RepositoryLogFileIndex.class, null)
				.getEntriesByCommitsAndPath(commits, "");
		List<String> changedFiles = logEntries.stream().map(RepositoryLogFileEntry::getUniformPath).distinct()
				.collect(Collectors.toList());
		// The returned containers line up with changedFiles by index, which the loop below relies
		// on.
		List<MethodInfoContainer> containers = methodInfoIndex.getValues(changedFiles);

		List<String> currentIds = new ArrayList<>();
		for (int i = 0; i < changedFiles.size(); ++i) {
			// A file in the log with no method info at currentTime contributes no keys.
			if (containers.get(i) != null) {
				currentIds.addAll(getIds(changedFiles.get(i), containers.get(i)));
			}
		}

		// oldIds is parallel to currentIds: entry i is the earlier key of method i, or null if the
		// chain broke.
		List<String> oldIds = getMethodIdsAt(currentIds, currentTime, oldTime);
		PairList<String, String> moves = new PairList<>();
		for (int i = 0; i < currentIds.size(); ++i) {
			String oldId = oldIds.get(i);
			String currentId = currentIds.get(i);
			// A null old ID means the origin is unknown, so no move is reported; an unchanged ID
			// is not a move either.
			if (oldId != null && !currentId.equals(oldId)) {
				moves.add(oldId, currentId);
			}
		}

		return moves;
	}

	private static List<String> getIds(String path, MethodInfoContainer container) {
		return CollectionUtils.map(container.keySet(),
				region -> MethodInfoIndex.makeKeyFromPathAndRegion(path, region));
	}

	private List<String> getMethodIdsAt(List<String> currentIds, long currentTime, long oldTime)
			throws StorageException {
		// Keeps commits in (oldTime, currentTime] and orders them newest first, so each step reads
		// the predecessor recorded by the next-older change. Example: commits at 100, 200 and 300
		// with oldTime 100 and currentTime 300 give the steps 300 then 200.
		List<Long> commitTimestamps = commits.stream()
				.filter(commit -> commit.getTimestamp() > oldTime && commit.getTimestamp() <= currentTime)
				.map(CommitDescriptor::getTimestamp)
				.sorted(Comparator.reverseOrder())
				.collect(Collectors.toList());

		// With no commit in the range, the input list itself is returned, so getMovesSince finds
		// no moves.
		List<String> predecessors = currentIds;
		// Each step maps keys valid after a commit to the keys valid before it, using that
		// commit's method infos.
		for (long timeStamp : commitTimestamps) {
			MethodInfoIndex methodInfoIndex = projectStorageSystem.openIndex("tga-method-info", MethodInfoIndex.class,
					HistoryAccessOption.readTimestamp(defaultBranchName, timeStamp));
			predecessors = getPredecessorKeys(predecessors, methodInfoIndex);
		}

		return predecessors;
	}

	private List<String> getPredecessorKeys(List<String> currentIds, MethodInfoIndex methodInfoIndex)
			throws StorageException {
		// Null IDs are skipped for the lookup but kept in the output below, so positions stay
		// aligned.
		List<String> distinctPaths = currentIds.stream().filter(Objects::nonNull)
				.map(MethodInfoIndex::getUniformPath).distinct().collect(Collectors.toList());
		// Containers are returned in distinctPaths order and then keyed by path; a null container
		// marks a file with no infos at this commit.
		List<MethodInfoContainer> containers = methodInfoIndex.getValues(distinctPaths);
		Map<String, MethodInfoContainer> infosByPath = new HashMap<>();
		for (int i = 0; i < distinctPaths.size(); ++i) {
			infosByPath.put(distinctPaths.get(i), containers.get(i));
		}

		Set<String> missingFiles = new HashSet<>();
		List<String> missingIds = new ArrayList<>();
		List<String> predecessors = new ArrayList<>();

		for (String id : currentIds) {
			// Once a chain has broken it stays broken: null maps to null on every later step.
			if (id == null) {
				predecessors.add(null);
				continue;
			}
			Pair<String, OffsetBasedRegion> pathAndRegion = MethodInfoIndex.getUniformPathAndRegion(id);
			MethodInfoContainer container = infosByPath.get(pathAndRegion.getFirst());
			// A missing file or method yields null at this position and is logged once per step
			// after the loop.
			if (container == null) {
				missingFiles.add(pathAndRegion.getFirst());
				predecessors.add(null);
				continue;
			}
			MethodInfo methodInfo = container.getMethodInfo(pathAndRegion.getSecond());
			if (methodInfo == null) {
				missingIds.add(id);
				predecessors.add(null);
			} else {
				predecessors.add(methodInfo.getPredecessorKey());
			}
		}

		if (!missingFiles.isEmpty()) {
			logger.error("No method infos found for files: " + CollectionUtils.sort(missingFiles));
		}
		if (!missingIds.isEmpty()) {
			logger.error("No method infos found for method IDs: " + CollectionUtils.sort(missingIds));
		}

		// Callers index the result by the same position as the input, so the sizes must match.
		CCSMAssert.isTrue(predecessors.size() == currentIds.size(),
				"Predecessor list must have the same size as current list");
		return predecessors;
	}

}
