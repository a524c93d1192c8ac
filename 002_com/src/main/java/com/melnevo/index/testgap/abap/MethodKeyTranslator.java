/*
 * Finds which method keys on the default branch changed between two points in time, yielding pairs
 * of old key to current key. The constructor reads the default branch name and collects that
 * branch's commits from the "tga-method-info" store once, and both public lookups reuse that list.
 * getMovesSince builds the current keys of every method in files touched by those commits.
 * getMethodIdsAt then walks the method-info history backwards one commit at a time, replacing each
 * key by its predecessor. Lists stay aligned by index throughout, and null marks a key whose trail
 * was lost.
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
 * Translates method keys (IDs) between different versions of methods which have
 * been moved in the source code.
 */
public class MethodKeyTranslator {

	private final SchemaAwareStorageSystem projectStorageSystem;

	/** Name of default branch. */
	private final String defaultBranchName;

	private final ILogger logger;

	/** Commits on the default branch. */
	private final List<ParentedCommitDescriptor> commits;

	/** Constructor. */
	public MethodKeyTranslator(SchemaAwareStorageSystem projectStorageSystem, ILogger logger) throws StorageException {
		this.projectStorageSystem = projectStorageSystem;
		this.logger = logger;
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openIndex("commit-descriptors", CommitDescriptorIndex.class, null);
		// Every history read below uses this branch name, so moves on other branches are never
		// seen.
		defaultBranchName = commitDescriptorIndex.getDefaultBranchName();

		IStore rawMethodInfoStore = projectStorageSystem.openStoreChecked("tga-method-info",
				MethodInfoIndex.class, projectStorageSystem, true, null);

		// Only commits that actually wrote method infos appear in the raw store, so the list holds
		// default-branch commits that have method data.
		commits = CollectionUtils.filter(HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(rawMethodInfoStore),
				commit -> commit.getBranchName().equals(defaultBranchName));
	}

	/** Returns all moves of key old -&gt; key new since the given time */
	public PairList<String, String> getMovesSince(long currentTime, long oldTime) throws StorageException {
		MethodInfoIndex methodInfoIndex = projectStorageSystem.openIndex("tga-method-info",
				MethodInfoIndex.class, HistoryAccessOption.readTimestamp(defaultBranchName, currentTime));

		RepositoryLogFileIndex repositoryLogFileIndex = projectStorageSystem
				.openIndex("repository-log-file", RepositoryLogFileIndex.class, null);

		// The empty path and the full commit list mean files touched by any default-branch commit
		// are gathered, not only those inside the requested time window.
		List<RepositoryLogFileEntry> logEntries = repositoryLogFileIndex.getEntriesByCommitsAndPath(commits, "");

		List<String> changedFiles = logEntries.stream().map(RepositoryLogFileEntry::getUniformPath).distinct()
				.collect(Collectors.toList());

		// The result is parallel to changedFiles, with null for a file that has no method infos at
		// currentTime, for example a deleted or non-code file.
		List<MethodInfoContainer> containers = methodInfoIndex.getValues(changedFiles);
		List<String> currentIds = new ArrayList<>();
		for (int i = 0; i < changedFiles.size(); i++) {
			if (containers.get(i) == null) {
				continue;
			}

			currentIds.addAll(getIds(changedFiles.get(i), containers.get(i)));
		}

		// The result has the same length and order as currentIds, so position i of each list
		// describes the same method.
		List<String> oldIds = getMethodIdsAt(currentIds, currentTime, oldTime);

		PairList<String, String> moves = new PairList<>();
		for (int i = 0; i < currentIds.size(); i++) {
			String oldId = oldIds.get(i);
			String currentId = currentIds.get(i);
			// A null old key means the method could not be traced back to oldTime. An equal key
			// means it did not move, so neither case yields a pair.
			if (oldId != null && !currentId.equals(oldId)) {
				moves.add(oldId, currentId);
			}
		}

		return moves;
	}

	private static List<String> getIds(String path, MethodInfoContainer container) {
		// Produces one key for each region in the container, in the same path-plus-region format
		// the history lookups later parse apart.
		return CollectionUtils.map(container.keySet(), region -> MethodInfoIndex.makeKeyFromPathAndRegion(path, region));
	}

	private List<String> getMethodIdsAt(List<String> currentIds, long currentTime, long oldTime)
			throws StorageException {
		// Only commits with oldTime < timestamp <= currentTime count, newest first. With commits
		// at 100, 200 and 300, oldTime 100 and currentTime 300, the walk reads the index at 300
		// and then at 200. The commit at 100 is skipped, because keys are already in its form.
		List<Long> commitTimestamps = commits.stream()
				.filter(commit -> commit.getTimestamp() > oldTime && commit.getTimestamp() <= currentTime)
				.map(CommitDescriptor::getTimestamp).sorted(Comparator.reverseOrder()).collect(Collectors.toList());

		List<String> predecessors = currentIds;

		for (long timestamp : commitTimestamps) {
			MethodInfoIndex methodInfoIndex = projectStorageSystem.openIndex("tga-method-info",
					MethodInfoIndex.class, HistoryAccessOption.readTimestamp(defaultBranchName, timestamp));

			// Each step turns keys valid after a commit into keys valid before it, so the order
			// must stay newest to oldest.
			predecessors = getPredecessorKeys(predecessors, methodInfoIndex);
		}

		return predecessors;
	}

	private List<String> getPredecessorKeys(List<String> currentIds, MethodInfoIndex methodInfoIndex)
			throws StorageException {
		// Null entries come from earlier steps that lost track of a method. They are skipped here
		// so only real paths are fetched, in one batch.
		List<String> distinctPaths = currentIds.stream().filter(Objects::nonNull)
				.map(MethodInfoIndex::getUniformPath).distinct().collect(Collectors.toList());

		List<MethodInfoContainer> containers = methodInfoIndex.getValues(distinctPaths);

		Map<String, MethodInfoContainer> infosByPath = new HashMap<>();
		for (int i = 0; i < distinctPaths.size(); i++) {
			infosByPath.put(distinctPaths.get(i), containers.get(i));
		}

		Set<String> missingFiles = new HashSet<>();
		List<String> missingIds = new ArrayList<>();
		List<String> predecessors = new ArrayList<>();

		for (String id : currentIds) {

			// A lost key stays null in every later step, which keeps positions aligned.
			if (id == null) {
				predecessors.add(null);
				continue;
			}

			Pair<String, OffsetBasedRegion> pathAndRegion = MethodInfoIndex.getUniformPathAndRegion(id);
			MethodInfoContainer container = infosByPath.get(pathAndRegion.getFirst());
			if (container == null) {
				missingFiles.add(pathAndRegion.getFirst());
				predecessors.add(null);
				continue;
			}

			MethodInfo methodInfo = container.getMethodInfo(pathAndRegion.getSecond());
			if (methodInfo == null) {
				missingIds.add(id);
				predecessors.add(null);
				continue;
			}

			// The size check below only passes when each found method yields exactly one
			// predecessor key. That is what keeps position i of the output tied to position i of
			// the input.
			predecessors.addAll(methodInfo.getPredecessorKeys());
		}

		// Missing files and keys are only logged, and the walk goes on with null entries instead
		// of failing.
		if (!missingFiles.isEmpty()) {
			logger.error("No method infos found for files: " + CollectionUtils.sort(missingFiles));
		}

		if (!missingIds.isEmpty()) {
			logger.error("No method infos found for method IDs: " + CollectionUtils.sort(missingIds));
		}

		CCSMAssert.isTrue(predecessors.size() == currentIds.size(),
				"Predecessor list must have the same size as current list");

		return predecessors;
	}

}
