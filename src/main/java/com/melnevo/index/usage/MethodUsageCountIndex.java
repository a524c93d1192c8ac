package com.melnevo.index.usage;

import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index that tracks the number of times a method is called. The key is the
 * method location as expected by {@link MethodLocation#toIndexKey()}. The
 * values are {@link Long}s that indicate how often the method was called.
 */
@AIndex(name = MethodUsageCountIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.BRANCHED })
public class MethodUsageCountIndex extends LongIndex implements IProjectIndex {

	/** The Index name. */
	public static final String INDEX_NAME = "method-usage-count";

	/** Constructor. */
	public MethodUsageCountIndex(IStore store) {
		super(store);
	}

	/**
	 * Sets the usage count for the given method to {@code oldUsage + delta}.
	 */
	public void addUsageCountDelta(MethodLocation method, long delta) throws StorageException {
		String key = method.toIndexKey();
		// Long::sum merges delta into any stored value, so a negative delta lowers the count. A
		// key with nothing stored yet starts at delta.
		setOrMergeValue(key, delta, Long::sum);
	}

	/**
	 * Applies the given method moves to the index, given a {@link PairList} of
	 * (oldKey, newKey) pairs. At a high level, for every entry of
	 * {@code oldToNewKeys} the index entry associated with oldKey is moved to newKey
	 * if there is a value associated with oldKey.
	 */
	public void applyMethodMoves(PairList<String, String> oldToNewKeys) throws StorageException {
		List<String> oldKeys = oldToNewKeys.extractFirstList();
		// The loop relies on the values being aligned with oldKeys by index, with null where
		// nothing is stored.
		List<Long> storedValues = getValues(oldKeys);

		List<String> removalKeys = new ArrayList<>();
		PairList<String, Long> newKeyValues = new PairList<>();
		for (int i = 0; i < oldToNewKeys.size(); i++) {
			Long value = storedValues.get(i);
			if (value != null) {
				removalKeys.add(oldToNewKeys.getFirst(i));
				newKeyValues.add(oldToNewKeys.getSecond(i), value);
			}
		}
		// Every old value is read and every old key removed before anything is written. That way a
		// chain or swap keeps its values. E.g. for A->B and B->A, both values are read, both keys
		// removed, then each value is written to the other key.
		removeValues(removalKeys);
		setValues(newKeyValues);
	}
}
