package org.solmerio.engine.index.repository;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Makes commit timestamps unique per branch. Several repositories of a project may have commits at
 * the same time on the same branch; a commit is identified by branch and timestamp, so a timestamp
 * taken by another repository is moved to the next free one. Each taken timestamp is remembered
 * with the repository that took it, so asking again for the same repository gives the same answer.
 */
@AIndex(name = TimestampCorrectionIndex.NAME)
public class TimestampCorrectionIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "timestamp-corrections";

	/** Constructor. */
	public TimestampCorrectionIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the first timestamp at or after the given one that is free on the branch or already
	 * taken by the given repository, and takes it for the repository.
	 */
	public synchronized long obtainUniqueTimestamp(long timestamp, String branchName, String repositoryIdentifier)
			throws StorageException {
		byte[] repository = repositoryIdentifier.getBytes(StandardCharsets.UTF_8);
		long candidate = timestamp;
		while (true) {
			byte[] key = createKey(branchName, candidate);
			byte[] owner = store.get(key);
			if (owner == null) {
				store.put(key, repository);
				return candidate;
			}
			if (Arrays.equals(owner, repository)) {
				return candidate;
			}
			candidate++;
		}
	}

	/** Returns the key for the branch and timestamp. */
	private static byte[] createKey(String branchName, long timestamp) {
		byte[] branch = String.valueOf(branchName).getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(branch.length + 1 + Long.BYTES).put(branch).put((byte) 0).putLong(timestamp)
				.array();
	}
}
