package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of indexes holding the history (trend) of values of elements: one
 * entry per element and commit in which its value changed.
 */
public abstract class TrendIndexBase<T extends Serializable> extends IndexBase implements IRollbackableIndex {

	/** Separates the parts of the keys. */
	private static final String SEPARATOR = "#!#";

	/** Constructor. */
	protected TrendIndexBase(IStore store) {
		super(store);
	}

	/** Returns the key of the value of the element at the commit. */
	private static String createKey(String uniformPath, CommitDescriptor commit) {
		return uniformPath + SEPARATOR + commit.getBranchName() + SEPARATOR + commit.getTimestamp();
	}

	/** Records the value of the element at the commit. */
	public void addEntry(String uniformPath, CommitDescriptor commit, T value) throws StorageException {
		store.putWithString(createKey(uniformPath, commit), StorageUtils.serialize(value));
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		List<byte[]> keysToRemove = new ArrayList<>();
		store.scanKeys(new byte[0], (key, value) -> {
			String[] parts = StringUtils.bytesToString(key).split(SEPARATOR);
			Long rollbackTimestamp = timestampByBranch.get(parts[parts.length - 2]);
			if (rollbackTimestamp != null && Long.parseLong(parts[parts.length - 1]) > rollbackTimestamp) {
				keysToRemove.add(key);
			}
		});
		store.remove(keysToRemove);
	}

	/**
	 * Returns the values of the element at those of the given commits at which a
	 * value was recorded, ordered by time.
	 */
	public List<TrendEntry<T>> extractTrend(String uniformPath, List<CommitDescriptor> commits)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			keys.add(createKey(uniformPath, commit));
		}
		List<byte[]> values = store.getWithStrings(keys);
		List<TrendEntry<T>> result = new ArrayList<>();
		for (int i = 0; i < commits.size(); i++) {
			if (values.get(i) != null) {
				T value = StorageUtils.deserialize(values.get(i));
				result.add(new TrendEntry<>(commits.get(i).getTimestamp(), value));
			}
		}
		result.sort((first, second) -> Long.compare(first.getTimestamp(), second.getTimestamp()));
		return result;
	}

	/** A value of an element at a point in time; entries are ordered by time. */
	public static class TrendEntry<T> implements Serializable, Comparable<TrendEntry<T>> {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1L;

		/** The timestamp. */
		private final long timestamp;

		/** The value. */
		private final T value;

		/** Constructor. */
		public TrendEntry(long timestamp, T value) {
			this.timestamp = timestamp;
			this.value = value;
		}

		/** Returns the timestamp. */
		public long getTimestamp() {
			return timestamp;
		}

		/** Returns the value. */
		public T getValue() {
			return value;
		}

		/** {@inheritDoc} */
		@Override
		public int compareTo(TrendEntry<T> other) {
			return Long.compare(timestamp, other.timestamp);
		}
	}
}
