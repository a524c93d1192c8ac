package com.melnevo.index.code_change;

import com.melnevo.index.code_change.refactoring_detection.RefactoringDetector;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This is a collection of miscellaneous pieces of persisted data created while
 * synchronizing code changes. This data is thrown away after synchronizing is
 * done, but is persisted during synchronizing in order to allow to save what is
 * needed for the next commit/building.
 */
public class TemporaryCodeChangeSynchronizerDataIndex extends SerializationBasedValueIndexBase<MatchRegionContent> implements IRollbackableIndex {

	/** The name of the index */
	public static final String INDEX_NAME = "temporary-synchronizer-data";

	/** The key for the creation timestamp */
	/* package */final static String CREATION_TIMESTAMP_KEY = "creation-timestamp";

	/** The key where unmatched regions are stored */
	private static final String UNMATCHED_REGIONS_KEY = "unmatched-regions";

	/** The key where refactoring detector state is stored */
	private static final String REFACTORING_DETECTOR_KEY = "refactoring-detector";

	/** Constructor */
	public TemporaryCodeChangeSynchronizerDataIndex(IStore store) {
		super(store);
	}

	@Override
	public void setCurrentCommit(CommitDescriptor commit) throws StorageException {
		// Must be called before getRefactoringDetector() is asked to create a new detector; that
		// method asserts the timestamp exists.
		setSerializable(commit.getBranchName(), CREATION_TIMESTAMP_KEY, commit.getTimestamp());
	}

	/** Gets the current timestamp for this commit. Null if nonexisting. */
	public Long getCurrentTimestamp(CommitDescriptor commit) throws StorageException {
		return getCurrentTimestamp(commit.getBranchName());
	}

	private Long getCurrentTimestamp(String branchName) throws StorageException {
		return (Long) getSerializable(branchName, CREATION_TIMESTAMP_KEY);
	}

	/** Get the regions unmatched so far */
	public MethodRegionMatching getUnmatchedRegions(String currentBranch, String parentBranch)
			throws StorageException {
		// The key is branch + "#!#" + parent + "#!#unmatched-regions", e.g.
		// "main#!#dev#!#unmatched-regions". A null parent is concatenated as the text "null".
		MethodRegionMatching matching = (MethodRegionMatching) getSerializable(currentBranch,
				makeRegionKey(parentBranch));
		if (matching == null) {
			// A missing entry yields a fresh empty matching. It is not stored until
			// setUnmatchedRegions() is called.
			matching = new MethodRegionMatching();
		}

		return matching;
	}

	/** Construct the key for the unmatched regions of a parent branch */
	private static String makeRegionKey(String parentBranch) {
		return parentBranch + "#!#" + UNMATCHED_REGIONS_KEY;
	}

	/** Set the regions unmatched so far to the regions given */
	public void setUnmatchedRegions(String branch, String parentBranch, MethodRegionMatching matching)
			throws StorageException {
		setSerializable(branch, makeRegionKey(parentBranch), matching);
	}

	/** Gets the current refactoring detector on this branch. */
	public RefactoringDetector getRefactoringDetector(CommitDescriptor currentCommit, String parentBranch) throws StorageException {
		// The key is branch + "#!#refactoring-detector#!#" + parent, so each parent branch keeps
		// its own detector.
		byte[] serialized = store.getWithString(makeRefactoringDetectorKey(currentCommit, parentBranch));
		RefactoringDetector detector = (RefactoringDetector) StorageUtils.deserialize(serialized);

		if (detector == null) {
			Long currentTimestamp = getCurrentTimestamp(currentCommit);

			CCSMAssert.isNotNull(currentTimestamp, "You must first call setCurrentTimestamp() before using this index!");

			// A new detector starts from the branch's stored creation timestamp. It is not
			// persisted until setRefactoringDetector() is called.
			detector = new RefactoringDetector(currentTimestamp);
		}

		return detector;
	}

	/** Sets the current refactoring detector */
	public void setRefactoringDetector(CommitDescriptor commit, String parentBranch, RefactoringDetector detector) throws StorageException {
		store.putWithString(makeRefactoringDetectorKey(commit, parentBranch),
				StorageUtils.serialize(detector));
	}

	/** Make the refactoring detector key */
	private static String makeRefactoringDetectorKey(CommitDescriptor currentCommit, String parentBranch) {
		return currentCommit.getBranchName() + "#!#" + REFACTORING_DETECTOR_KEY + "#!#" + parentBranch;
	}

	@Override
	public void clear(String branch) throws StorageException {
		// Every key string this class builds starts with branch + "#!#". The creation timestamp,
		// unmatched regions, detectors and region contents of the branch are therefore removed
		// together.
		store.removeByPrefix(StringUtils.stringToBytes(branch + "#!#"));
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> clearAfterTimestampsByBranch) throws StorageException {
		for (String branch : clearAfterTimestampsByBranch.keySet()) {
			Long existingCreationTimestamp = getCurrentTimestamp(branch);
			Long rollbackCreationTimestamp = clearAfterTimestampsByBranch.get(branch);
			// Only branches whose stored timestamp is strictly newer than the rollback timestamp
			// are cleared, and they are cleared completely. Branches without a stored timestamp
			// are kept.
			if (existingCreationTimestamp != null && existingCreationTimestamp > rollbackCreationTimestamp) {
				clear(branch);
			}
		}
	}

	/** Gets a serializable */
	private Serializable getSerializable(String branch, String key) throws StorageException {
		byte[] serialized = store.getWithString(branch + "#!#" + key);
		return StorageUtils.deserialize(serialized);
	}

	/** Sets a serializable */
	private void setSerializable(String branch, String key, Serializable object) throws StorageException {
		store.putWithString(branch + "#!#" + key, StorageUtils.serialize(object));
	}

	/** Gets the method content for the given methods */
	public List<MatchRegionContent> getContentForRegions(String branch, String parentBranch, List<MatchRegion> methods, boolean isNew) throws StorageException {
		List<String> keys = CollectionUtils.map(methods, method -> makeNewOldRegionKey(branch, parentBranch, method, isNew));

		return getValues(keys, true);
	}

	/** Gets storage key for a method's content */
	private static String makeNewOldRegionKey(String branch, String parentBranch, MatchRegion method, boolean isNew) {
		// The "o:" and "n:" prefixes keep the old and new content of the same region under
		// separate keys.
		String oldNewPrefix = "o:";
		if (isNew) {
			oldNewPrefix = "n:";
		}
		return branch + "#!#" + parentBranch + "#!#" + oldNewPrefix + MethodInfoIndex.makeKeyFromPathAndRegion(method.getUniformPath(), method);
	}

	/** Sets the method content for the given methods */
	public void setContentForRegions(String branch, String parentBranch, List<MatchRegion> methods, boolean isNew) throws StorageException {
		// An empty list writes nothing and returns without touching the store.
		if (methods.isEmpty()) {
			// Nothing to store
			return;
		}
		PairList<String, MatchRegionContent> data = methods.stream().map(m -> {
			String key = makeNewOldRegionKey(branch, parentBranch, m, isNew);
			return new Pair<>(key, m.getContent());
		}).collect(PairList.toPairList());

		setValues(data);
	}

}
