package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A log of actions done per path on the repository. The key is commit (since
 * that's the logical isolation level) and path. The actions are
 * highlighted in {@link RepositoryLogFileEntry}
 */
@AIndex(name = RepositoryLogFileIndex.INDEX_NAME, options = {
		EStorageOption.COMMIT_ISOLATED })
public class RepositoryLogFileIndex extends IndexBase implements IRollbackableIndex, IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "repository-log-file";

	/** The commit path separator. */
	private static final byte[] PATH_SEPARATOR = new byte[] { 0, (byte) 0xFF, 0 };

	/** Constructor. */
    public RepositoryLogFileIndex(IStore store) {
        super(store);
    }

	/** Inserts the given entries. */
    public void insertEntries(Collection<RepositoryLogFileEntry> entries)
            throws StorageException {
        PairList<byte[], byte[]> insertions = new PairList<>();

        for (RepositoryLogFileEntry entry : entries) {
            // Keys are built the same way as the lookup keys, so stored entries can be found by
            // commit prefix scans.
            insertions.add(makeCommitKey(entry), StorageUtils.serialize(entry));
        }

		store.put(insertions);
	}

	/**
	 * Produces a key for the given entry. It has to be the same than the one computed in
	 * {@link #makeKey(CommitDescriptor, String)} to ensure that they are all in the same commit spot in the index.
	 */
    private static byte[] makeCommitKey(RepositoryLogFileEntry entry) {
        return makeKey(entry.getCommit(), entry.getUniformPath());
    }

	/** Computes the key for the given commit and path. */
    private static byte[] makeKey(CommitDescriptor commit, String path) {
        // Key layout: the commit's branch-timestamp key, then the 3-byte separator, then the path
        // bytes. extractCommit splits the key at the separator to recover the commit.
        return ByteArrayUtils.concat(commit.toBranchTimestampKey(), PATH_SEPARATOR,
                StringUtils.stringToBytes(path));
    }

	/** Computes the key prefix for the given commit. */
    private static byte[] makeKey(CommitDescriptor commit) {
        // With an empty path the key ends in the separator, so a prefix scan returns every path
        // stored for exactly this commit.
        return makeKey(commit, "");
    }

	/** Returns the entries for the given commits and paths. */
    public List<RepositoryLogFileEntry> getEntriesByCommitsAndPath(List<? extends CommitDescriptor> commits,
            String path) throws StorageException {
        ResultListCallback<RepositoryLogFileEntry> callback = new ResultListCallback<>();
        store.scan(CollectionUtils.map(commits, commit -> makeKey(commit, path)), callback);
        return callback.getResultOrThrowException();
    }

	/** Returns the commits that have entries at the given paths */
    public Set<CommitDescriptor> getCommitsWithEntriesAtPaths(List<CommitDescriptor> commits, List<String> paths)
            throws StorageException {
        // One key is built for every commit and path pair, so the capacity is their product.
        List<byte[]> keys = new ArrayList<>(commits.size() * paths.size());
        for (String path : paths) {
            keys.addAll(CollectionUtils.map(commits, commit -> makeKey(commit, path)));
        }
        Set<CommitDescriptor> keysFromStore = new HashSet<>();
        @SuppressWarnings("synthetic-access")
        ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
            @Override
            protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
                if (key != null && value != null) {
                    // The shared set is synchronized, so the callback does not depend on being
                    // invoked from a single thread.
                    synchronized (keysFromStore) {
                        // Several matching paths of one commit collapse into a single set element.
                        keysFromStore.add(extractCommit(key));
                    }
                }
            }
        };
        store.scan(keys, callback);
        // Exceptions caught inside the callback are rethrown here after the scan, so a key without
        // a separator still reaches the caller.
        callback.throwCaughtException();

        return keysFromStore;
    }

	/** Returns all {@link RepositoryLogFileEntry}s for the given commit. */
    public List<RepositoryLogFileEntry> getEntriesByCommit(CommitDescriptor commit) throws StorageException {
        ResultListCallback<RepositoryLogFileEntry> callback = new ResultListCallback<>();
        store.scan(makeKey(commit), callback);
        return callback.getResultOrThrowException();
    }

	/** Returns all {@link RepositoryLogFileEntry}s for the given commits. */
    public List<RepositoryLogFileEntry> getEntriesByCommits(Collection<CommitDescriptor> commits) throws StorageException {
        List<byte[]> commitsTimestamps = commits.stream()
                .map(RepositoryLogFileIndex::makeKey).collect(Collectors.toList());
        ResultListCallback<RepositoryLogFileEntry> callback = new ResultListCallback<>();
        store.scan(commitsTimestamps, callback);
        return callback.getResultOrThrowException();
    }

	/**
	 * Returns all {@link RepositoryLogFileEntry}s with the given path prefix (on source)
	 * for the given commit.
	 */
    public List<RepositoryLogFileEntry> getEntriesByCommitAndPath(CommitDescriptor commit,
            String pathPrefix) throws StorageException {
        ResultListCallback<RepositoryLogFileEntry> callback = new ResultListCallback<>();

        // The scan is prefix-based, so "src/a" also returns entries for "src/ab" and
        // "src/a/b.java".
        store.scan(makeKey(commit, pathPrefix), callback);

        return callback.getResultOrThrowException();
    }

	/**
	 * Removes all entries after the given timestamp for each branch
	 */
    @Override
    public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
        List<byte[]> deleteKeys = new ArrayList<>();

        for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
            String branchName = entry.getKey();
            // Only entries later than the given timestamp are removed. For example, a timestamp of
            // 1000 deletes keys from 1001 up to Long.MAX_VALUE for that branch, and 1000 itself is
            // kept.
            store.scanKeys(makeKey(new CommitDescriptor(branchName, entry.getValue() + 1)),
                    makeKey(new CommitDescriptor(branchName, Long.MAX_VALUE)),
                    (key, value) -> {
                        deleteKeys.add(key);
                    });
        }

		// Keys from all branches are collected first and removed in one batch after the scans.
		store.remove(deleteKeys);
	}
	
	/**
	 * Extracts the {@link CommitDescriptor} form the given key. 
	 */
    private static CommitDescriptor extractCommit(byte[] key) throws StorageException {
		// The key is split at the first occurrence, so the commit part must not itself contain the
		// separator bytes.
		int index = ByteArrayUtils.indexOf(PATH_SEPARATOR, key, 0);
		if (index < 0) {
			throw new StorageException("Missing path separator in key!");
		}
        byte[] commitPartOfKey = Arrays.copyOfRange(key, 0, index);

        return CommitDescriptor.fromBranchTimestampKey(commitPartOfKey);
    }

}
