package com.melnevo.index.architecture.external;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A mapping from an uniformPath (ensemble-element) to {@link CommitDescriptor} to {@link EArchitectureUploadType}
 * (delete/add).
 */
@AIndex(name = ArchitectureUploadAnalysisStateIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED })
public class ArchitectureUploadAnalysisStateIndex
		extends SerializationBasedValueIndexBase<ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType>
		implements IProjectIndex, IRollbackableIndex {

	/** The delimiter which compiles the string keys. */
	private static final String KEY_DELIMITER = "#-#";

	/** Index name. */
	public static final String INDEX_NAME = "architecture-upload-state";

	/**
	 * @param store
	 *            The store.
	 */
	public ArchitectureUploadAnalysisStateIndex(IStore store) {
		super(store);
	}

	/** The types / values stored by this index */
	public enum EArchitectureUploadType {
		ADD, DELETE
	}

	/**
	 * Removes the upload type of the {@link CommitDescriptor} from the index
	 */
	public void removeValue(String uniformPath, CommitDescriptor commit) throws StorageException {
		super.removeValue(createKey(uniformPath, commit));
	}

	/**
	 * Sets the upload type of the {@link CommitDescriptor} to the index
	 */
	public void setValue(String uniformPath, CommitDescriptor commit, EArchitectureUploadType value)
			throws StorageException {
		super.setValue(createKey(uniformPath, commit), value);
	}

	/**
	 * Returns the upload type of the {@link CommitDescriptor} if the value was set for this commit
	 */
	public EArchitectureUploadType getValue(String uniformPath, CommitDescriptor commit) throws StorageException {
		return getValue(createKey(uniformPath, commit));
	}

	/** Splits a given full key into the path and CommitDescriptor */
	public static Pair<String, CommitDescriptor> splitKey(String key) {
		// The parts come back in key order: branch, path, timestamp. The returned pair puts the
		// path first. A non-numeric third part makes Long.valueOf throw.
		String[] parts = key.split(KEY_DELIMITER);

		return new Pair<String, CommitDescriptor>(parts[1],
				new CommitDescriptor(parts[0], Long.valueOf(parts[2]).longValue()));
	}

	/** Creates a key for the index which contains the path and commit. */
	public static String createKey(String uniformPath, CommitDescriptor commit) {
		// Keys have the form branch#-#path#-#timestamp. For example, branch "main", path
		// "arch/a.architecture" and timestamp 1700 give "main#-#arch/a.architecture#-#1700".
		// Neither branch nor path may contain the delimiter, or splitKey reads the wrong parts.
		return commit.getBranchName() + KEY_DELIMITER + uniformPath + KEY_DELIMITER + commit.getTimestamp();
	}

	/**
	 * Returns all entries for a given branch name
	 */
	public PairList<String, EArchitectureUploadType> getAllEntriesForBranch(String branch) throws StorageException {
		// The delimiter is part of the prefix so that branch "main" does not also match keys of
		// branch "main2".
		return getEntriesStartingWith(branch + KEY_DELIMITER);
	}

	/**
	 * Deletes all entries in this index on the commit's branch that are older than or at the given commit
	 */
	public void removeAllEntriesBeforeOrAt(CommitDescriptor commit) throws StorageException {
		// Keys are collected first and removed after the scan. The comparison is inclusive, so an
		// entry at exactly the commit's timestamp is removed too.
		ArrayList<String> toRemove = new ArrayList<>();
		for (Pair<String, EArchitectureUploadType> entry : getEntriesStartingWith(
				commit.getBranchName() + KEY_DELIMITER)) {
			Pair<String, CommitDescriptor> keyComponents = splitKey(entry.getFirst());
			if (keyComponents.getSecond().getTimestamp() <= commit.getTimestamp()) {
				toRemove.add(entry.getFirst());
			}
		}
		removeValues(toRemove);
	}

	/**
	 * Removes the values for the given paths on the commit's branch up to and including the commit's timestamp.
	 */
	public void removeValuesAndPredecessors(Collection<String> uniformPaths, CommitDescriptor commit)
			throws StorageException {
		ArrayList<String> toRemove = new ArrayList<>();
		for (Pair<String, EArchitectureUploadType> entry : getAllEntriesForBranch(commit.getBranchName())) {
			Pair<String, CommitDescriptor> keyComponents = splitKey(entry.getFirst());
			if (uniformPaths.contains(keyComponents.getFirst())
					&& keyComponents.getSecond().getTimestamp() <= commit.getTimestamp()) {
				toRemove.add(entry.getFirst());
			}
		}
		removeValues(toRemove);
	}

	/** Removes the entries of the branch that are newer than the timestamp. */
	public void rollbackTo(String branch, long timestamp) throws StorageException {
		// Unlike the inclusive removal above, only entries strictly newer than the timestamp are
		// removed, and entries at it survive. Keys of all branches are scanned and filtered by
		// branch.
		List<String> keys = getAllKeys();
		List<String> keysToBeRemoved = new ArrayList<>();

		for (String key : keys) {
			CommitDescriptor keyCommit = splitKey(key).getSecond();
			if (keyCommit.getTimestamp() > timestamp && keyCommit.getBranchName().equals(branch)) {
				keysToBeRemoved.add(key);
			}
		}
		removeValues(keysToBeRemoved);
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
			rollbackTo(entry.getKey(), entry.getValue());
		}
	}
}
