package com.melnevo.index.code_change;

import com.melnevo.index.code_change.refactoring_detection.RefactoringDetector;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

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
 * Stores temporary intermediate data of the code change synchronizer per branch.
 */
public class TemporaryCodeChangeSynchronizerDataIndex
        extends SerializationBasedValueIndexBase<MatchRegionContent> implements IRollbackableIndex {

	public static final String INDEX_NAME = "temporary-synchronizer-data";

	/** Key under which the current timestamp is stored. */
	private static final String CREATION_TIMESTAMP_KEY = "creation-timestamp";

	/**
	 * Stored per prefix through the serialized getters and setters below.
	 */
	private static final String UNMATCHED_REGIONS_KEY = "unmatched-regions";

	private static final String REFACTORING_DETECTOR_KEY = "refactoring-detector";

	/** see {@link SerializationBasedValueIndexBase#SerializationBasedValueIndexBase(IStore)} */
	public TemporaryCodeChangeSynchronizerDataIndex(IStore store) {
		super(store);
	}

	/**
	 * @see #CREATION_TIMESTAMP_KEY
	 */
	public void setCurrentTimestamp(String prefix, long baseLineTimestamp) throws StorageException {
		setSerializable(prefix, CREATION_TIMESTAMP_KEY, baseLineTimestamp);
	}

	/**
	 * @see #setCurrentTimestamp(String, long)
	 */
	public Long getCurrentTimestamp(String prefix) throws StorageException {
		return (Long) getSerializable(prefix, CREATION_TIMESTAMP_KEY);
	}

	/**
	 * @see #UNMATCHED_REGIONS_KEY
	 */
	public UnmatchedRegions getUnmatchedRegions(String prefix) throws StorageException {
		UnmatchedRegions unmatchedRegions = (UnmatchedRegions) getSerializable(prefix, UNMATCHED_REGIONS_KEY);
		if (unmatchedRegions == null) {
			// Nothing stored yet, start with empty unmatched regions
			unmatchedRegions = new UnmatchedRegions();
		}
		return unmatchedRegions;
	}

	/**
	 * @see #UNMATCHED_REGIONS_KEY
	 */
	public void setUnmatchedRegions(String prefix, UnmatchedRegions unmatchedRegions) throws StorageException {
		setSerializable(prefix, UNMATCHED_REGIONS_KEY, unmatchedRegions);
	}

	/**
	 * @see #REFACTORING_DETECTOR_KEY
	 */
	public RefactoringDetector getRefactoringDetector(String prefix) throws StorageException {
		RefactoringDetector refactoringDetector = (RefactoringDetector) getSerializable(prefix, REFACTORING_DETECTOR_KEY);
		if (refactoringDetector == null) {
			// A new detector needs the stored timestamp. It is not saved until
			// setRefactoringDetector is called.
			Long currentTimestamp = getCurrentTimestamp(prefix);
			CCSMAssert.isNotNull(currentTimestamp, "You must first call setCurrentTimestamp() before using this index!");
			refactoringDetector = new RefactoringDetector(currentTimestamp);
		}
		return refactoringDetector;
	}

	/**
	 * @see #REFACTORING_DETECTOR_KEY
	 */
	public void setRefactoringDetector(String prefix, RefactoringDetector refactoringDetector) throws StorageException {
		setSerializable(prefix, REFACTORING_DETECTOR_KEY, refactoringDetector);
	}

	/** Removes the entries of the given branch and timestamp prefix. */
	public void clear(String branchTimestamp) throws StorageException {
		// Keys written through the serialized setters and the region-content keys start with the
		// same separator. They are removed here only if the branch is passed as their prefix.
		store.removeByPrefix(StringUtils.stringToBytes(branchTimestamp + "#!#"));
	}

	@Override
	public void performRollback(Map<String, Long> timestampBeforeAnalysisByBranch) throws StorageException {
		// The timestamps are ignored; each listed branch is cleared entirely.
		for (String branch : timestampBeforeAnalysisByBranch.keySet()) {
			clear(branch);
		}
	}

	private Serializable getSerializable(String prefix, String key) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(prefix + "#!#" + key));
	}

	private void setSerializable(String prefix, String key, Serializable serializable) throws StorageException {
		store.putWithString(prefix + "#!#" + key, StorageUtils.serialize(serializable));
	}


	/**
	 * Returns the stored contents for the given regions, depending on whether these
	 * are new or old regions. The order matches the order of the given regions.
	 */
	public List<MatchRegionContent> getContentForRegions(String branch, List<MatchRegion> matchedRegions, boolean isNew)
			throws StorageException {
		List<String> statementListPairKeys = CollectionUtils.map(matchedRegions, element -> makeNewOldRegionKey(branch, element, isNew));
		return getValues(statementListPairKeys, true);
	}

	/**
	 * Returns an unique string key for this region, depending on whether this region
	 * is old or new and the current branch
	 */
	private static String makeNewOldRegionKey(String branch, MatchRegion element, boolean isNew) {
		String prefix;
		if (isNew) {
			// Separate markers let old and new content of the same path and region be stored side
			// by side.
			prefix = "n:";
		} else {
			prefix = "o:";
		}
		// We use the uniform path here as the key, as this is branch independent
		return branch + "#!#" + prefix + MethodInfoIndex.makeKeyFromPathAndRegion(element.getUniformPath(), element);
	}

	/**
	 * Stores the content of each of the given regions, depending on whether these
	 * are new or old regions.
	 */
	public void setContentForRegions(String branch, List<MatchRegion> regions, boolean isNew) throws StorageException {
		// An empty list returns without touching the store.
		if (regions.isEmpty()) {
			return;
		}
		PairList<String, MatchRegionContent> newOldKeyContentPairs = regions.stream().map(element -> {
			String key = makeNewOldRegionKey(branch, element, isNew);
			return new Pair<>(key, element.getContent());
		}).collect(PairList.toPairList());
		setValues(newOldKeyContentPairs);
	}
}
