package org.solmerio.engine.persistence.store.hist;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;

/**
 * Which state of a branched or historized index is read, and where writes go:
 * the head or the state at a timestamp, of a branch (<code>null</code> for
 * unbranched access); writes go to the write timestamp if one is given, else
 * to the current time (branched stores: only when the head is read). Stores
 * without history ignore the option.
 */
public class HistoryAccessOption {

	/** The branch, <code>null</code> for unbranched access. */
	private final String branchName;

	/** The timestamp read, {@link HistorizingStoreBase#HEAD_TIMESTAMP} for the head. */
	private final long readTimestamp;

	/** The timestamp written, <code>null</code> if this option only reads. */
	private final Long writeTimestamp;

	/** Branch of the explicit parent commit of the written commit, if set. */
	private String explicitParentBranch;

	/** Timestamp of the explicit parent commit of the written commit, if set. */
	private Long explicitParentTimestamp;

	/** Constructor. */
	private HistoryAccessOption(String branchName, long readTimestamp, Long writeTimestamp) {
		this.branchName = branchName;
		this.readTimestamp = readTimestamp;
		this.writeTimestamp = writeTimestamp;
	}

	/** Reads the head of the branch. */
	public static HistoryAccessOption readHead(String branchName) {
		return new HistoryAccessOption(branchName, HistorizingStoreBase.HEAD_TIMESTAMP, null);
	}

	/** Reads the head without branches. */
	public static HistoryAccessOption readHeadUnbranched() {
		return readHead(null);
	}

	/** Reads the state of the branch at the timestamp. */
	public static HistoryAccessOption readTimestamp(String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, timestamp, null);
	}

	/** Reads the state at the timestamp without branches. */
	public static HistoryAccessOption readTimestampUnbranched(long timestamp) {
		return readTimestamp(null, timestamp);
	}

	/** Reads the head of the branch and writes at the timestamp. */
	public static HistoryAccessOption readHeadWriteTimestamp(String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, HistorizingStoreBase.HEAD_TIMESTAMP, timestamp);
	}

	/** Reads the head and writes at the timestamp without branches. */
	public static HistoryAccessOption readHeadWriteTimestampUnbranched(long timestamp) {
		return readHeadWriteTimestamp(null, timestamp);
	}

	/** Returns the branch, <code>null</code> for unbranched access. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns whether the head is read. */
	public boolean isReadHead() {
		return readTimestamp == HistorizingStoreBase.HEAD_TIMESTAMP;
	}

	/** Returns the write timestamp if one is set, else the read timestamp. */
	public long getTimestamp() {
		if (writeTimestamp != null) {
			return writeTimestamp;
		}
		return readTimestamp;
	}

	/** Returns {@link #getTimestamp()}, or the current time for reads of the head without write timestamp. */
	public long getTimestampOrNow() {
		if (writeTimestamp == null && isReadHead()) {
			return System.currentTimeMillis();
		}
		return getTimestamp();
	}

	/** Sets the commit the written commit continues from if it has no earlier commit on its own branch. */
	public void setExplicitParentCommit(String parentBranchName, long parentTimestamp) {
		this.explicitParentBranch = parentBranchName;
		this.explicitParentTimestamp = parentTimestamp;
	}

	/** Returns a copy of this option without branch. */
	public HistoryAccessOption cloneToUnbranchedAccessOption() {
		return cloneWithNewTimestamp(null, readTimestamp);
	}

	/** Returns a copy of this option that reads the branch at the timestamp. */
	public HistoryAccessOption cloneWithNewTimestamp(String branchName, long timestamp) {
		HistoryAccessOption clone = new HistoryAccessOption(branchName, timestamp, writeTimestamp);
		clone.explicitParentBranch = explicitParentBranch;
		clone.explicitParentTimestamp = explicitParentTimestamp;
		return clone;
	}

	/** Returns the view of the raw store of the index that this option reads and writes. */
	public IStore createStore(IStore rawStore, SchemaEntry schemaEntry) throws StorageException {
		if (schemaEntry.usesOption(EStorageOption.BRANCHED)) {
			return createBranchedStore(rawStore);
		}
		if (schemaEntry.usesOption(EStorageOption.HISTORIZED)) {
			return new HistorizingStoreBase(rawStore) {
				@Override
				protected long getReadTimestamp() {
					return readTimestamp;
				}

				@Override
				protected long getWriteTimestamp() {
					if (writeTimestamp != null) {
						return writeTimestamp;
					}
					return System.currentTimeMillis();
				}
			};
		}
		return rawStore;
	}

	/**
	 * Returns the view of a branched store. Reads of a past time only read the
	 * newest commit of the branch at that time (else the explicit parent).
	 * Otherwise writes go to the commit at the write timestamp, or for reads of
	 * the head without one, to a new commit after the head at the current
	 * time; the commit continues from the branch's newest earlier commit, else
	 * from the explicit parent.
	 */
	private IStore createBranchedStore(IStore rawStore) throws StorageException {
		if (writeTimestamp == null && !isReadHead()) {
			BranchCommitInfo commit = BranchedStoreUtils.getNewestCommitBeforeOrAt(branchName, readTimestamp,
					rawStore);
			if (commit != null) {
				return new BranchCommitReadingStore(rawStore, commit.getCommitName());
			}
			return new BranchCommitReadingStore(rawStore, getExplicitParentCommitName(rawStore));
		}
		long commitTimestamp;
		if (writeTimestamp != null) {
			commitTimestamp = writeTimestamp;
		} else {
			long head = BranchedStoreUtils.getLatestTimestampForBranch(rawStore, branchName);
			commitTimestamp = Math.max(System.currentTimeMillis(), head == Long.MIN_VALUE ? head : head + 1);
		}
		byte[] parentName;
		BranchCommitInfo parent = BranchedStoreUtils.getNewestCommitBeforeOrAt(branchName, commitTimestamp - 1,
				rawStore);
		if (parent != null) {
			parentName = parent.getCommitName();
		} else {
			parentName = getExplicitParentCommitName(rawStore);
		}
		return new BranchCommitInsertingStore(rawStore, BranchedStoreUtils.createCommitName(branchName, commitTimestamp),
				parentName);
	}

	/** Returns the newest commit at or before the explicit parent commit, or <code>null</code>. */
	private byte[] getExplicitParentCommitName(IStore rawStore) throws StorageException {
		if (explicitParentTimestamp == null) {
			return null;
		}
		BranchCommitInfo parent = BranchedStoreUtils.getNewestCommitBeforeOrAt(explicitParentBranch,
				explicitParentTimestamp, rawStore);
		if (parent == null) {
			return null;
		}
		return parent.getCommitName();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		String read = isReadHead() ? "head" : String.valueOf(readTimestamp);
		return "branch " + branchName + ", read " + read + ", write " + writeTimestamp;
	}
}
