package com.melnevo.index.testgap;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Processor that adjusts the regions in the test-related indexes whenever the
 * method regions in the source code change in response to code changes.
 */
@ASolmeRioProcessor(description = "Updates the regions in the test-related indexes when methods in the source code have changed.")
public class TestInfoRegionUpdater extends SolmeRioProcessorBase {

	/** The commit currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The index for the test timestamps. */
	@ASolmeRioFieldParameter(parameter = "tga-test-info", attribute = "rw-index", description = "Index containing test information.")
	public TestInfoIndex testInfoIndex;

	/** Index containing all commit descriptors */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index", description = "Index containing commit descriptors.")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** The method info store. */
	private MethodInfoIndex methodInfoIndex;

	/** The {@link KeyDelta}. */
	private KeyDelta methodInfoDelta;

	/** The setter for the method infos (and delta). */
	@ASolmeRioParameter(name = "tga-method-info", minOccurrences = 1, maxOccurrences = (1), description = "Index containing method info.")
	public void setContentStoreAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The method info index.") MethodInfoIndex newIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		methodInfoIndex = newIndex;
		methodInfoDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public MethodInfoIndex process() throws SolmeRioException {
		// Test infos are kept only for the default branch. Commits on other branches leave them
		// unchanged.
		if (!commit.getBranchName().equals(commitDescriptorIndex.getDefaultBranchName())) {
			// We only update the main branch here.
			return null;
		}

		// With no partitions there is no test data to move. This step never creates entries for
		// files that have none yet.
		if (!testInfoIndex.getPartitions().isEmpty()) {
			// Only adjust existing data, but don't create any for files not yet
			// partitioned
			adjustTestInfosForChangedFiles();
			removeTestInfosForDeletedFiles();
		}
		return methodInfoIndex;
	}

	/** Adjusts existing timestamps for added or changed files. */
	private void adjustTestInfosForChangedFiles() throws StorageException {
		List<String> changedFiles = methodInfoDelta.getAddedOrChangedKeysAsStrings();
		if (changedFiles.isEmpty()) {
			return;
		}

		// Predecessor timestamps must be read before the removal below, because that removal
		// deletes the entries they are stored under.
		List<AssociatedMethodInfo> addedOrChangedMethodInfos = methodInfoIndex
				.getAssociatedMethodInfosForExactPaths(changedFiles);
		PairList<AssociatedMethodInfo, AssociatedMethodTimestamp> predecessorTimestamps = getPredecessorTimestamps(
				addedOrChangedMethodInfos);

		testInfoIndex.removeByUniformPath(changedFiles);

		// Writes one timestamp per method and partition under the method's current region. Methods
		// without earlier timestamps get none.
		for (int i = 0; i < predecessorTimestamps.size(); i++) {
			AssociatedMethodInfo methodInfo = predecessorTimestamps.getFirst(i);
			AssociatedMethodTimestamp timestampContainer = predecessorTimestamps.getSecond(i);

			testInfoIndex.setTimestamp(timestampContainer.getPartition(), methodInfo.getUniformPath(),
					methodInfo.getAssociatedRegion(), timestampContainer.getTimestamp());
		}
	}

	/**
	 * Reads the predecessor timestamp and returns it paired with its respective
	 * {@link AssociatedMethodInfo} of current region.
	 */
	private PairList<AssociatedMethodInfo, AssociatedMethodTimestamp> getPredecessorTimestamps(
			List<AssociatedMethodInfo> methodInfos) throws StorageException {
		PairList<AssociatedMethodInfo, AssociatedMethodTimestamp> timestamps = new PairList<>();
		for (AssociatedMethodInfo methodInfo : methodInfos) {
			String keyToReadTimestampFrom = getKeyToReadTimestampFrom(methodInfo);
			List<AssociatedMethodTimestamp> timestampContainers = testInfoIndex
					.getTimestampsForMethodKey(keyToReadTimestampFrom);

			for (AssociatedMethodTimestamp timestampContainer : timestampContainers) {
				timestamps.add(methodInfo, timestampContainer);
			}
		}
		return timestamps;
	}

	/**
	 * Returns the key to read from depending on the latest update in this commit.
	 */
	private String getKeyToReadTimestampFrom(AssociatedMethodInfo methodInfo) {
		// For a method info updated in this commit, its timestamps are still stored under the key
		// from before that update. Otherwise they are read under its own key.
		if (methodInfo.getLastInfoUpdateCommit().equals(commit)) {
			return methodInfo.getPredecessorKey();
		}
		return methodInfo.getKey();
	}

	/** Removes test infos for deleted files. */
	private void removeTestInfosForDeletedFiles() throws StorageException {
		// The empty check avoids an index call when no file was deleted.
		List<String> deletedUniformPaths = methodInfoDelta.getDeletedKeysAsStrings();
		if (deletedUniformPaths.isEmpty()) {
			return;
		}
		testInfoIndex.removeByUniformPath(deletedUniformPaths);
	}
}
