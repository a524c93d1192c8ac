package com.melnevo.index.usage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Index that maps string keys to long values, used to store usage counts. */
public class MethodUsageCountIndex extends LongIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "method-usage-count";

	/**
	 * Constructor.
	 */
	public MethodUsageCountIndex(IStore layer) {
		super(layer);
	}

	/**
	 * Add a usage count delta for the given key. The delta is summed up with the value already stored for the key.
	 */
	public void addUsageCountDelta(String key, long delta) throws StorageException {
		// The delta is added to the stored count, e.g. a stored 5 and a delta of -2 give 3; a key
		// with no stored value takes the delta.
		setOrMergeValue(key, delta, Long::sum);
	}

	/**
	 * Moves the given usage count for methods to use different keys for the same methods.
	 * 
	 * @param oldToNewKeys A list of methods, mapping old full path keys to new full path keys.
	 */
	public void applyMethodMoves(PairList<String, String> oldToNewKeys) throws StorageException {
		List<String> oldKeys = oldToNewKeys.extractFirstList();
		// storedValues lines up with oldToNewKeys by position, so index i refers to the same
		// method in both lists.
		List<Long> storedValues = getValues(oldKeys);

		List<String> removalKeys = new ArrayList<>();
		PairList<String, Long> newKeyValues = new PairList<>();
		for (int i = 0; i < oldToNewKeys.size(); i++) {
			Long value = storedValues.get(i);
			// Old keys with no stored count are skipped, so no entry is created under their new
			// key.
			if (value != null) {
				removalKeys.add(oldToNewKeys.getFirst(i));
				newKeyValues.add(oldToNewKeys.getSecond(i), value);
			}
		}

		// Removing before writing keeps chained moves intact: for A->B and B->C, B gets A's count
		// and C gets B's old count.
		removeValues(removalKeys);
		setValues(newKeyValues);
	}
}
