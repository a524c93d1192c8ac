package org.solmerio.engine.index.repository;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Base class of indexes that map commits to ids (e.g. of issues or tasks) and ids to commits. An
 * id may belong to several commits (e.g. the same revision on several branches).
 */
public abstract class RepositoryCommitMappingIndexBase extends IndexBase {

	/** Prefix of the keys from a commit to its ids. */
	private static final byte COMMIT_PREFIX = 'c';

	/** Prefix of the keys from an id to one of its commits. */
	private static final byte ID_PREFIX = 'i';

	/** Constructor. */
	protected RepositoryCommitMappingIndexBase(IStore store) {
		super(store);
	}

	/** Returns the key of the ids of the commit. */
	private static byte[] commitKey(CommitDescriptor commit) {
		byte[] commitKey = commit.toBranchTimestampKey();
		byte[] key = new byte[commitKey.length + 1];
		key[0] = COMMIT_PREFIX;
		System.arraycopy(commitKey, 0, key, 1, commitKey.length);
		return key;
	}

	/** Returns the key prefix of the commits of the id. */
	private static byte[] idPrefix(String id) {
		byte[] idBytes = id.getBytes(StandardCharsets.UTF_8);
		byte[] key = new byte[idBytes.length + 2];
		key[0] = ID_PREFIX;
		System.arraycopy(idBytes, 0, key, 1, idBytes.length);
		return key;
	}

	/** Maps the commit to the given ids (and each id to the commit). */
	public void setIdsForCommit(CommitDescriptor commit, List<String> ids) throws StorageException {
		PairList<byte[], byte[]> values = new PairList<>();
		values.add(commitKey(commit), StorageUtils.serialize(new ArrayList<>(ids)));
		byte[] commitBytes = commit.toBranchTimestampKey();
		for (String id : ids) {
			byte[] prefix = idPrefix(id);
			byte[] key = new byte[prefix.length + commitBytes.length];
			System.arraycopy(prefix, 0, key, 0, prefix.length);
			System.arraycopy(commitBytes, 0, key, prefix.length, commitBytes.length);
			values.add(key, commitBytes);
		}
		store.put(values);
	}

	/** Returns the commits of the id (empty if none). */
	public List<CommitDescriptor> getCommitsForId(String id) throws StorageException {
		List<CommitDescriptor> result = new ArrayList<>();
		store.scan(idPrefix(id), (key, value) -> {
			synchronized (result) {
				result.add(CommitDescriptor.fromBranchTimestampKey(value));
			}
		});
		return result;
	}

	/** Returns the commits of each of the ids. */
	public SetMap<String, CommitDescriptor> getCommitsForIds(List<String> ids) throws StorageException {
		SetMap<String, CommitDescriptor> result = new SetMap<>();
		for (String id : ids) {
			result.addAll(id, getCommitsForId(id));
		}
		return result;
	}

	/** Returns the ids of the commit (empty if none). */
	@SuppressWarnings("unchecked")
	public List<String> getIdsForCommit(CommitDescriptor commit) throws StorageException {
		byte[] value = store.get(commitKey(commit));
		if (value == null) {
			return new ArrayList<>();
		}
		return (List<String>) StorageUtils.deserialize(value);
	}

	/** Returns the ids of each of the commits, in the order of the commits. */
	public List<List<String>> getIdsForCommits(List<CommitDescriptor> commits) throws StorageException {
		List<List<String>> result = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			result.add(getIdsForCommit(commit));
		}
		return result;
	}
}
