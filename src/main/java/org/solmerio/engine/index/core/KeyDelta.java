package org.solmerio.engine.index.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.clone.IDeepCloneable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A datatype indicating changes to a store. Keys are either added/changed or
 * deleted.
 */
public class KeyDelta implements Serializable, IDeepCloneable {

	/** Shared empty delta. */
	public static final KeyDelta EMPTY = new KeyDelta();

	/** Serialization ID. */
	private static final long serialVersionUID = 1L;

	/** Keys which were added or changed. */
	private final List<StorageKey> addedOrChanged = new ArrayList<StorageKey>();

	/** Keys which were deleted. */
	private final List<StorageKey> deleted = new ArrayList<StorageKey>();

	/** Internal constructor used for special "empty" entries. */
	private KeyDelta() {
	}

	/** Constructor. */
	public KeyDelta(Collection<StorageKey> addedOrChanged,
			Collection<StorageKey> deleted) {
		// Both collections are copied; passing null for either throws NullPointerException.
		this.addedOrChanged.addAll(addedOrChanged);
		this.deleted.addAll(deleted);
	}

	/** Returns the added or changed keys. */
	public UnmodifiableList<StorageKey> getAddedOrChangedKeys() {
		return CollectionUtils.asUnmodifiable(addedOrChanged);
	}

	/** Same as {@link #getAddedOrChangedKeys()}, but returns strings. */
	public List<String> getAddedOrChangedKeysAsStrings() {
		return asStrings(addedOrChanged);
	}

	/** Returns the deleted keys. */
	public UnmodifiableList<StorageKey> getDeletedKeys() {
		return CollectionUtils.asUnmodifiable(deleted);
	}

	/** Same as {@link #getDeletedKeys()}, but returns strings. */
	public List<String> getDeletedKeysAsStrings() {
		return asStrings(deleted);
	}

	/** Returns the union of the above methods. */
	public List<String> getAllKeysAsStrings() {
		// Built through a set union, so a key in both parts appears once.
		return new ArrayList<String>(CollectionUtils.unionSet(
				getAddedOrChangedKeysAsStrings(), getDeletedKeysAsStrings()));
	}

	/** Helper method to represent a list of keys as string. */
	private static List<String> asStrings(List<StorageKey> storageKeys) {
		List<String> result = new ArrayList<String>();
		for (StorageKey storageKey : storageKeys) {
			result.add(storageKey.getAsString());
		}

		return result;
	}

	/**
	 * This method always returns this instance.
	 * 
	 * @see IDeepCloneable#deepClone()
	 */
	@Override
	public IDeepCloneable deepClone() {
		// A clone shares this instance, including its key lists.
		return this;
	}

	/** True if this key delta does not change anything. */
	public boolean isEmpty() {
		return addedOrChanged.isEmpty() && deleted.isEmpty();
	}

	/** Returns the number of keys that have been changed by this delta. */
	public int size() {
		return addedOrChanged.size() + deleted.size();
	}

	/**
	 * Returns a collection of new KeyDeltas split with the given max key count
	 * per delta. The {@link KeyDelta} is split only if its size exceeds the
	 * given number of max keys, otherwise a collection containing itself is
	 * returned.
	 */
	public List<KeyDelta> split(int maxDeltaSize) {
		// Nothing is copied when the delta is small enough; the returned list holds this very
		// instance.
		if (size() <= maxDeltaSize) {
			return Collections.singletonList(this);
		}

		// we need to sort because we use subList later and only sorted key
		// lists make good deltas
		Collections.sort(addedOrChanged);
		// Sorting reorders this delta's own lists in place. After a split, the getters return keys
		// in sorted order.
		Collections.sort(deleted);

		List<KeyDelta> result = new ArrayList<KeyDelta>();
		// Added/changed and deleted keys never share a resulting delta. With 5 changed and 2
		// deleted keys and max 3, the result is deltas of 3 and 2 changed keys, then one of 2
		// deleted keys.
		if (!addedOrChanged.isEmpty()) {
			for (Collection<StorageKey> sublist : splitList(addedOrChanged,
					maxDeltaSize)) {
				// The sublists are views into this delta's lists. The KeyDelta constructor copies
				// them, so the parts do not share storage.
				result.add(new KeyDelta(sublist, Collections.<StorageKey> emptyList()));
			}
		}

		if (!deleted.isEmpty()) {
			for (Collection<StorageKey> sublist : splitList(deleted,
					maxDeltaSize)) {
				result.add(new KeyDelta(Collections.<StorageKey> emptyList(),
						sublist));
			}
		}
		return result;
	}

	/**
	 * Splits the list into sublists and returns them as a collection of lists.
	 */
	private static Collection<Collection<StorageKey>> splitList(
			List<StorageKey> list, int maxSize) {
		Collection<Collection<StorageKey>> result = new ArrayList<Collection<StorageKey>>();

		// Each pass moves start to end, so maxSize must be positive for the loop to end. With 5
		// keys and maxSize 2 the ranges are [0,2), [2,4) and [4,5).
		for (int start = 0; start < list.size();) {
			int end = Math.min(list.size(), start + maxSize);
			result.add(list.subList(start, end));
			start = end;
		}

		return result;
	}

	/** @return "added/changed: 3, deleted: 4" */
	public String shortSummaryString() {
		return "added/changed: " + addedOrChanged.size() + ", deleted: "
				+ deleted.size();
	}

	/** @return "added/changed: [...], deleted: [...]" */
	@Override
	public String toString() {
		return "added/changed: " + addedOrChanged + ", deleted: " + deleted;
	}

	/**
	 * Creates a delta from collections of paths that are converted to
	 * {@link StorageKey}s.
	 */
	public static KeyDelta fromStrings(Collection<String> addedOrChanged,
			Collection<String> deleted) {
		return new KeyDelta(convertToStorageKeys(addedOrChanged),
				convertToStorageKeys(deleted));
	}

	/**
	 * Helper method to convert a collection of String paths to a collection of
	 * {@link StorageKey}s.
	 */
	private static Collection<StorageKey> convertToStorageKeys(
			Collection<String> paths) {
		Collection<StorageKey> storageKeys = new ArrayList<StorageKey>();
		for (String path : paths) {
			// Each string becomes one StorageKey; duplicate strings stay duplicate keys.
			storageKeys.add(new StorageKey(path));
		}
		return storageKeys;
	}

	/**
	 * Merges the deltas into a single delta. Keys which are added or changed
	 * in any of the deltas are added to the set of added or changed keys. Keys
	 * which are deleted in any delta and are not changed in any delta are
	 * deleted.
	 */
	public static KeyDelta mergeDeltas(KeyDelta... parts) {
		return mergeDeltas(Arrays.asList(parts));
	}

	/**
	 * Merges the deltas into a single delta. Keys which are added or changed
	 * in any of the deltas are added to the set of added or changed keys. Keys
	 * which are deleted in any delta and are not changed in any delta are
	 * deleted.
	 */
	public static KeyDelta mergeDeltas(List<KeyDelta> parts) {
		Set<StorageKey> addedOrChanged = new HashSet<StorageKey>();
		Set<StorageKey> deleted = new HashSet<StorageKey>();

		// The sets drop duplicate keys and the order of keys in the parts.
		for (KeyDelta delta : parts) {
			addedOrChanged.addAll(delta.addedOrChanged);
			deleted.addAll(delta.deleted);
		}

		// ensure that no keys is listed in both lists
		deleted.removeAll(addedOrChanged);

		// Changes win over deletions whatever the order of the parts. If one part deletes k and
		// any other part changes it, k ends up only in added/changed.
		return new KeyDelta(addedOrChanged, deleted);
	}

}
