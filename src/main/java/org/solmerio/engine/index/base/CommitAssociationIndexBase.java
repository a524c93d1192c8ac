package org.solmerio.engine.index.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Base class for persisted storages for datastructures that are associated with
 * a certain commit.
 * 
 * @see CommitDescriptor
 * @see CommitAssociatedObjectBase
 */
public abstract class CommitAssociationIndexBase<T extends CommitAssociatedObjectBase>

extends SimpleCommitAssociationIndexBase<T>

implements ICommitAssociationIndex<T> {

	/** Constructor. */
	protected CommitAssociationIndexBase(IStore store) {
		super(store);
	}

	/** Returns the entry stored for the given commit. */
	public T getEntry(CommitDescriptor commit) throws StorageException {
		// The store is read by the key built from the commit, so the branch name and timestamp
		// must match those the entry was stored under.
		return deserializeEntry(store.get(createCommitKey(commit)));
	}

	/** Creates a key for the given commit descriptor. */
	private static byte[] createCommitKey(CommitDescriptor commit) {
		// The key starts with the commit's timestamp as 8 bytes and then the branch. So a scan by
		// plain timestamps finds every branch, and the first 8 bytes of a key give back its
		// timestamp.
		return commit.toTimestampBranchKey();
	}

	/**
	 * Adds a new entry. This will completely replace existing entries for the
	 * given commit.
	 */
	public void setEntry(T entry) throws StorageException {
		setEntry(createCommitKey(entry.getCommit()), entry);
	}

	/** {@inheritDoc} */
	@Override
	public List<T> getEntries(long startTimestamp, long endTimestamp) throws StorageException {
		ResultListCallback<T> callback = new ResultListCallback<>();
		// The bounds are bare 8-byte timestamps, so entries of all branches inside the interval
		// are returned.
		store.scan(ByteArrayUtils.longToByteArray(startTimestamp), ByteArrayUtils.longToByteArray(endTimestamp),
				callback);
		List<T> result = callback.getResultOrThrowException();
		// The scan returns entries in key byte order. Sorting puts them in the natural order of T.
		Collections.sort(result);
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public List<T> getEntries(List<? extends CommitDescriptor> commits) throws StorageException {
		List<byte[]> keys = CollectionUtils.map(commits, CommitAssociationIndexBase::createCommitKey);
		return CollectionUtils.mapWithException(store.get(keys), this::deserializeEntry);
	}

	/**
	 * Returns the list of affected commits contained in a
	 * {@link KeyDelta} which was created for this index.
	 */
	public static List<CommitDescriptor> deltaToCommits(KeyDelta delta) throws SolmeRioException {
		List<CommitDescriptor> result = new ArrayList<>();

		// Only added or changed keys are considered. Removed commits never appear in the result.
		for (StorageKey key : delta.getAddedOrChangedKeys()) {
			byte[] keyBytes = key.getBytes();
			// keys of at most 8 bytes (a plain timestamp) carry no commit
			if (keyBytes.length > 8) {
				result.add(CommitDescriptor.fromTimestampBranchKey(keyBytes));
			}
		}

		return result;
	}

	/** Removes all entries newer than the given timestamp of each branch. */
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
			String branchName = entry.getKey();

			// Adding one keeps entries at exactly the rollback timestamp and deletes only those
			// after it.
			byte[] beginKey = createCommitKey(new CommitDescriptor(branchName, entry.getValue() + 1));
			byte[] endKey = createCommitKey(new CommitDescriptor(branchName, Long.MAX_VALUE));
			// The key range is ordered by timestamp first, so it also covers other branches. This
			// check limits deletion to the given branch.
			StorageUtils.deleteRange(store, beginKey, endKey,
					(key) -> branchName.equals(CommitDescriptor.fromTimestampBranchKey(key).getBranchName()));
		}

		// The oldest and newest markers may now point at deleted entries, so they are rebuilt from
		// every remaining key of all branches.
		recalculateTimestamps();
	}

	/** Recalculates timestamps for entire store */
	private void recalculateTimestamps() throws StorageException {
		// One-element arrays let the anonymous callback update these values.
		final long[] maxTimestamp = new long[] { 0 };
		final long[] minTimestamp = new long[] { Long.MAX_VALUE };

		store.scanKeys(ByteArrayUtils.longToByteArray(0), ByteArrayUtils.longToByteArray(Long.MAX_VALUE),
				new IKeyValueCallback() {
					/** {@inheritDoc} */
					@Override
					public void callback(byte[] key, byte[] value) {
						// Only the timestamp prefix of each key is read. The branch part is
						// ignored.
						long timestamp = ByteArrayUtils.byteArrayToLong(Arrays.copyOf(key, 8));
						maxTimestamp[0] = Math.max(maxTimestamp[0], timestamp);
						minTimestamp[0] = Math.min(minTimestamp[0], timestamp);
					}
				});

		// A minimum still at Long.MAX_VALUE means no key was scanned. The markers are then
		// removed, so the getters return their defaults.
		if (minTimestamp[0] < Long.MAX_VALUE) {
			store.put(NEWEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(maxTimestamp[0]));
			store.put(OLDEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(minTimestamp[0]));
		} else {
			store.remove(NEWEST_TIMESTAMP_KEY);
			store.remove(OLDEST_TIMESTAMP_KEY);
		}
	}

}
