package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index that stores for each branch the timestamp of the earliest code
 * commit that was inserted.
 */
@AIndex(name = FirstCodeCommitIndex.NAME, options = EStorageOption.COMMIT_ISOLATED)
public class FirstCodeCommitIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** Unique name of this index. */
	public static final String NAME = "first-code-commit";

	/** Prefix for storage keys (to avoid clashes) */
	private static final String CODE_KEY_PREFIX = "C";

	/** Constructor. */
	public FirstCodeCommitIndex(IStore store) {
		// Opens the index on the given store; every entry lives under a key "C" followed by the
		// branch name.
		super(store);
	}

	/**
	 * Get the timestamp of the first code commit on the given branch. Returns
	 * {@link OptionalLong#empty()} if there is no entry for the branch.
	 */
	public OptionalLong getFirstCodeTimestamp(String branchName) throws StorageException {
		// The key is the prefix plus the branch name, so a branch without an entry yields an empty
		// result.
		byte[] firstCodeTimestampBytes = store.getWithString(CODE_KEY_PREFIX + branchName);
		return ByteArrayUtils.byteArrayToOptionalLong(firstCodeTimestampBytes);
	}

	/** Check if there is at least one code commit present at the given commit */
	public boolean isCodePresentAt(CommitDescriptor commit) throws StorageException {
		OptionalLong firstCodeTimestamp = getFirstCodeTimestamp(commit.getBranchName());
		// A commit at exactly the first code timestamp already counts as having code.
		return firstCodeTimestamp.isPresent() && firstCodeTimestamp.getAsLong() <= commit.getTimestamp();
	}

	/**
	 * Returns a map that maps branch names onto the timestamps of the first code
	 * commit.
	 */
	public Map<String, Long> getBranchToFirstCodeCommitMapping() throws StorageException {
		Map<String, Long> branchToFirstCodeCommitMapping = new HashMap<>();
		// Only keys with the prefix are visited, and the prefix is stripped again to recover the
		// branch name.
		store.scan(CODE_KEY_PREFIX, (key, value) -> {
			long timestamp = ByteArrayUtils.byteArrayToLong(value);
			String branchName = StringUtils.stripPrefix(StringUtils.bytesToString(key), CODE_KEY_PREFIX);
			branchToFirstCodeCommitMapping.put(branchName, timestamp);
		});
		return branchToFirstCodeCommitMapping;
	}

	/**
	 * Insert a new code commit into this index. Returns whether the commit was
	 * stored, i.e. whether there was no entry for its branch yet.
	 */
	public boolean insertCodeCommit(CommitDescriptor commit, ILogger logger) throws StorageException {
		OptionalLong currentTimestamp = getFirstCodeTimestamp(commit.getBranchName());
		if (currentTimestamp.isPresent()) {
			// An existing entry is never overwritten. A later timestamp is the expected case and
			// is ignored silently. An equal or earlier timestamp is logged but also rejected.
			if (currentTimestamp.getAsLong() >= commit.getTimestamp()) {
				logger.warn("Expected first inserted value to be the smallest one! Tried to insert "
						+ commit.toServiceCallFormat() + ", but already had timestamp " + currentTimestamp.getAsLong());
			}
			return false;
		}

		store.putWithString(CODE_KEY_PREFIX + commit.getBranchName(),
				ByteArrayUtils.longToByteArray(commit.getTimestamp()));
		return true;
	}

	/**
	 * For every branch that had a first code commit newer than the given
	 * timestamp, the entry is deleted.
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		// retrieve all relevant entries
		List<String> branchNames = new ArrayList<>(timestampByBranch.keySet());
		// The loop below pairs results with branch names by index, so the result must keep the
		// order of the requested keys.
		List<byte[]> codeTimestampBytes = store
				.getWithStrings(CollectionUtils.map(branchNames, name -> CODE_KEY_PREFIX + name));
		List<OptionalLong> codeTimestampValues = CollectionUtils.map(codeTimestampBytes,
				ByteArrayUtils::byteArrayToOptionalLong);

		// delete entries where the timestamp is newer than the one in the map
		List<String> keysToDelete = new ArrayList<>();
		for (int i = 0; i < branchNames.size(); i++) {
			String branchName = branchNames.get(i);
			// Only strictly newer entries are deleted. An entry equal to the preserved timestamp
			// survives, and branches without an entry are skipped.
			if (codeTimestampValues.get(i).isPresent()
					&& codeTimestampValues.get(i).getAsLong() > timestampByBranch.get(branchName)) {
				keysToDelete.add(CODE_KEY_PREFIX + branchName);
			}
		}

		// Avoids a store call when nothing is to be removed.
		if (!keysToDelete.isEmpty()) {
			store.removeWithStrings(keysToDelete);
		}
	}
}
