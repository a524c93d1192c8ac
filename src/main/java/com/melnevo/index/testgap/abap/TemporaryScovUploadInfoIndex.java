package com.melnevo.index.testgap.abap;

import com.melnevo.index.external.input.SessionBasedIndexBase;

import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * An index for temporary storage of SCOV coverage profiles. Calling
 * {@link #setCompleted(CommitDescriptor)} deletes the previously completed coverage profile.
 */
@AIndex(name = TemporaryScovUploadInfoIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class TemporaryScovUploadInfoIndex extends SessionBasedIndexBase implements IProjectIndex {

	/** Index name of index. */
	public static final String INDEX_NAME = "scov-upload-infos";
	// Store lock name, shared by every caller of setFeaturesForCommit so the uniqueness check and
	// the write cannot interleave.
	private static final String LOCK_SUFFIX = "access-lock";
	/**
	 * Warning to display when a SCOV coverage profile timestamp is older than the timestamp of a previously uploaded
	 * SCOV coverage profile.
	 */
	public static final String OLDER_UPLOAD_ERROR_MESSAGE = "Cannot process ABAP usage counts for commit '%s', because a newer upload already exists. Execution counts will still be correct for most methods, because SCOV reports aggregated execution counts unless a method changes."
			+ " Hence, only changed methods will have false execution counts. To get accurate results, upload coverage reports in the correct order. ";
	// Fixed key whose value is the commit key of the last completed profile (the diff baseline),
	// not a profile itself.
	private static final byte[] OLDEST_UPLOAD_KEY = { 1 };

	/**
	 * Constructor.
	 */
	public TemporaryScovUploadInfoIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the counts of one SCOV coverage profile to allow diffing against the coverage profile with the next
	 * timestamp.
	 * 
	 * @throws StorageException
	 *             If {@code scovUploadCommit} is older than the timestamp of a previously set SCOV coverage profile.
	 */
	public void setFeaturesForCommit(CommitDescriptor scovUploadCommit, Map<ScovIdFeature, Long> featureCounts,
			String username, String message, String partition, boolean isAllDelta) throws StorageException {
		// Equal timestamps count as old too, so a profile at the completed commit's timestamp is
		// rejected.
		if (isOldCommit(scovUploadCommit)) {
			throw new StorageException(String.format(OLDER_UPLOAD_ERROR_MESSAGE, scovUploadCommit));
		}

		ScovUploadInfo info = new ScovUploadInfo(featureCounts, username, message, partition, isAllDelta);

		// The uniqueness check and the put run under one lock; otherwise two uploads for the same
		// commit could both pass the check.
		Lock lock = store.obtainLock(LOCK_SUFFIX);
		lock.lock();
		try {
			ensureSessionIsUnique(scovUploadCommit);
			store.put(commitKey(scovUploadCommit), StorageUtils.serialize(info));
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns whether {@code scovUploadCommit} is older than the timestamp of a previously uploaded SCOV coverage
	 * profile.
	 */
	private boolean isOldCommit(CommitDescriptor scovUploadCommit) throws StorageException {
		byte[] oldestKey = store.get(OLDEST_UPLOAD_KEY);
		return oldestKey != null && scovUploadCommit.getTimestamp() <= commitFromKey(oldestKey).getTimestamp();
	}

	/**
	 * Returns the information of a previously uploaded SCOV coverage profile.
	 */
	public ScovUploadInfo getUploadInfo(CommitDescriptor scovUploadCommit) throws StorageException {
		return (ScovUploadInfo) StorageUtils.deserialize(store.get(commitKey(scovUploadCommit)));
	}

	/**
	 * Deletes the SCOV coverage profile with an earlier timestamp if there was an earlier timestamp and sets
	 * {@code scovUploadCommit} as new marker of the oldest SCOV coverage profile.
	 */
	public void setCompleted(CommitDescriptor scovUploadCommit) throws StorageException {
		// The previous marker must be read before it is overwritten, or its profile could no
		// longer be found and removed.
		byte[] previousKey = store.get(OLDEST_UPLOAD_KEY);
		if (previousKey != null) {
			store.remove(previousKey);
		}
		// From now on, uploads at or before this timestamp are rejected and getCountDeltas returns
		// null for them.
		store.put(OLDEST_UPLOAD_KEY, commitKey(scovUploadCommit));
	}

	/**
	 * Computes the counts by calculating the deltas from the previous SCOV coverage profile.
	 * 
	 * @return {@link Map} from {@link ScovIdFeature}s to the delta counts in {@code scovUploadCommit}, or
	 *         {@code null} if {@code scovUploadCommit} is not newer than the oldest stored SCOV coverage profile.
	 */
	public Map<String, Long> getCountDeltas(CommitDescriptor scovUploadCommit) throws StorageException {
		// Same rule as in setFeaturesForCommit, so profiles at or behind the completed marker
		// yield null rather than a delta.
		if (isOldCommit(scovUploadCommit)) {
			return null;
		}

		ScovUploadInfo uploadInfo = getUploadInfo(scovUploadCommit);
		Map<String, Long> uploadedCounts = uploadInfo.getCounts();
		// Counts of an all-delta upload already are deltas, so no previous profile is read.
		if (uploadInfo.isAllDelta()) {
			return uploadedCounts;
		}
		Map<String, Long> previousCounts = getPreviousCounts(scovUploadCommit);

		Map<String, Long> deltaCounts = new HashMap<>();
		uploadedCounts.forEach((feature, uploadedCount) -> {
			// A feature absent from the previous profile starts at 0, so its whole uploaded count
			// is the delta.
			long previousCount = previousCounts.getOrDefault(feature, 0L);
			// d = c - p if c >= p
			// otherwise, d = c
			long delta = uploadedCount;
			// Counts are cumulative unless a method changed. Previous 5 and uploaded 8 give 3;
			// uploaded 3 after 5 means the counter restarted, so the delta is 3.
			if (uploadedCount >= previousCount) {
				delta = uploadedCount - previousCount;
			}

			deltaCounts.put(feature, delta);
		});
		return deltaCounts;
	}

	/**
	 * Returns the counts of the newest SCOV coverage profile older than {@code commit}, or an empty map if there is
	 * none.
	 */
	private Map<String, Long> getPreviousCounts(CommitDescriptor commit) throws StorageException {
		// Timestamp 0 starts the scan at the beginning of this branch's commit keys.
		CommitDescriptor startCommit = new CommitDescriptor(commit.getBranchName(), 0);

		ArrayList<byte[]> keys = new ArrayList<>();
		store.scanKeys(commitKey(startCommit), commitKey(commit), new KeyCollectingCallback(keys));

		// The greatest commit in natural order among the scanned keys serves as the predecessor
		// profile.
		Optional<CommitDescriptor> previousKey = keys.stream().map(SessionBasedIndexBase::commitFromKey)
				.max(Comparator.naturalOrder());
		if (previousKey.isPresent()) {
			return getUploadInfo(previousKey.get()).getCounts();
		}
		// Without a predecessor every uploaded count is used unchanged as its delta.
		return CollectionUtils.emptyMap();
	}
}
