package com.melnevo.index.external.input;

import java.util.Arrays;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of the indexes that collect the data of an upload session per commit. The entries of the commits are
 * stored under keys ordered by branch and timestamp, so the commits of a branch can be scanned in order.
 */
public abstract class SessionBasedIndexBase extends IndexBase {

	/** First byte of all commit keys, which sets them apart from the other keys of the index. */
	protected static final byte COMMIT_KEY_PREFIX = 0;

	/** Constructor. */
	protected SessionBasedIndexBase(IStore store) {
		super(store);
	}

	/** Returns the key of the given commit. */
	protected static byte[] commitKey(CommitDescriptor commit) {
		byte[] branchTimestampKey = commit.toBranchTimestampKey();
		byte[] key = new byte[branchTimestampKey.length + 1];
		key[0] = COMMIT_KEY_PREFIX;
		System.arraycopy(branchTimestampKey, 0, key, 1, branchTimestampKey.length);
		return key;
	}

	/** Returns the commit of the given key created with {@link #commitKey(CommitDescriptor)}. */
	protected static CommitDescriptor commitFromKey(byte[] key) {
		return CommitDescriptor.fromBranchTimestampKey(Arrays.copyOfRange(key, 1, key.length));
	}

	/** Throws an exception if there already is an entry for the given commit. */
	protected void ensureSessionIsUnique(CommitDescriptor commit) throws StorageException {
		if (store.get(commitKey(commit)) != null) {
			throw new StorageException("There already is an upload session for commit " + commit);
		}
	}
}
