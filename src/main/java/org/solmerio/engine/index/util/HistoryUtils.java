package org.solmerio.engine.index.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.HistoryEntry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistorizationUtils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Collection of utils support retrieving historical data from a index store.
 * Supports both, historical and branched persistence strategies.
 */
public class HistoryUtils {

	/**
	 * Get all elements of a history for a historized key between two versions.
	 * You can use it as follows:
	 * <ul>
	 * <li>invoke with (0, now) to get the full history
	 * <li>invoke with (x, y) to get the elements at versions x to y
	 * <li>invoke with (x, now) to get everything since x up to now
	 * </ul>
	 * 
	 * @param <T>
	 *            the type of the elements in the history (Only usable for
	 *            historized stores).
	 * @param key
	 *            the key to find the history for (Only usable for historized
	 *            stores).
	 * @param lowerBoundInclusive
	 *            Lower bound of the version (=timestamp) interval (inclusive).
	 * @param upperBoundInclusive
	 *            Upper bound of the version (=timestamp) interval (inclusive).
	 * @param raw
	 *            IStore to be queried. Must be the raw store which is used be
	 *            the historized store.
	 * @param schemaEntry
	 *            schema entry of this index.
	 * @return an ordered list of all instances.
	 * 
	 * @throws StorageException
	 *             if the underlying solmerio store ran into an exception
	 */
	public static <T extends Serializable> List<HistoryEntry<T>> getEntryHistory(
			String key, Class<T> clazz, long lowerBoundInclusive,
			long upperBoundInclusive, IStore raw, SchemaEntry schemaEntry)
			throws StorageException {

		// Only historized schemas are accepted. The string key is converted to bytes for the
		// private overload.
		CCSMAssert.isTrue(schemaEntry.usesOption(EStorageOption.HISTORIZED),
				"This method does only work for historized stores!");

		return getEntryHistory(StringUtils.stringToBytes(key), clazz,
				lowerBoundInclusive, upperBoundInclusive, raw, schemaEntry);
	}

	/**
	 * Same as the other {@link #getEntryHistory} method, but using byte array
	 * as key.
	 */
	private static <T extends Serializable> List<HistoryEntry<T>> getEntryHistory(
			byte[] key, Class<T> clazz, long lowerBoundInclusive,
			long upperBoundInclusive, IStore raw, SchemaEntry schemaEntry)
			throws StorageException {

		// Each pair holds a version timestamp and the raw stored value.
		PairList<Long, byte[]> history = HistorizationUtils.queryHistory(key,
				lowerBoundInclusive, upperBoundInclusive, raw, schemaEntry);
		// Ascending timestamp order is required: the reset on null below assumes that later
		// entries follow earlier ones.
		CollectionUtils.sortByFirst(history);
		List<HistoryEntry<T>> instances = new ArrayList<>();
		for (int i = 0; i < history.size(); i++) {
			// A null value marks a removal, so everything collected so far is dropped. Example:
			// values at 1 and 2, null at 3, value at 4 yield only the entry at 4.
			if (history.getSecond(i) == null) {
				instances.clear();
			} else {
				try {
					T instance = clazz.cast(StorageUtils.deserialize(
							history.getSecond(i)));
					instances.add(new HistoryEntry<T>(history.getFirst(i),
							instance));
				} catch (ClassCastException e) {
					// A stored value of the wrong type is reported as a StorageException.
					throw new StorageException(e);
				}
			}
		}
		return instances;
	}

	/**
	 * For the given raw {@link IStore}, get commit descriptors of all available
	 * commits (from all branches).
	 */
	public static List<ParentedCommitDescriptor> extractCommitDescriptorsFromRawBranchedStore(
			IStore raw) throws StorageException {
		List<BranchCommitInfo> commitInfos = BranchedStoreUtils
				.getCommitInfos(raw);
		// The result is sorted by the natural order of ParentedCommitDescriptor.
		return CollectionUtils.sort(CollectionUtils
				.map(commitInfos, HistoryUtils::convertToCommitDescriptor));
	}

	/**
	 * For the given raw {@link IStore}, get commit descriptors of all available
	 * commits (from the branch with the given {@code branchName}).
	 */
	public static List<ParentedCommitDescriptor> extractCommitDescriptorsFromRawBranchedStore(
			IStore raw, String branchName) throws StorageException {
		List<BranchCommitInfo> commitInfos = BranchedStoreUtils
				.getCommitInfosForBranch(raw, branchName);
		return CollectionUtils.sort(CollectionUtils
				.map(commitInfos, HistoryUtils::convertToCommitDescriptor));
	}

	/**
	 * Returns an ordered list of existing parents for the commit descriptor or
	 * <code>null</code> if the commit descriptor is unknown.
	 */
	public static ParentedCommitDescriptor resolveParentedCommit(IStore raw,
			CommitDescriptor commitDescriptor) throws StorageException {
		// The key is built from the branch name and timestamp, using the same scheme as
		// commitDescriptorToCommitName.
		byte[] binCommitName = BranchedStoreUtils
				.commitKey(commitDescriptorToCommitName(commitDescriptor));

		byte[] rawInfo = raw.get(binCommitName);
		if (rawInfo == null) {
			return null;
		}
		return convertToCommitDescriptor(
				(BranchCommitInfo) StorageUtils.deserialize(rawInfo));
	}

	/** Converts a commit info to a parented commit descriptor. */
	private static ParentedCommitDescriptor convertToCommitDescriptor(
			BranchCommitInfo commitInfo) {
		Pair<String, Long> commitName = BranchedStoreUtils
				.parseCommitName(commitInfo.getCommitName());
		CommitDescriptor commit = new CommitDescriptor(commitName.getFirst(),
				commitName.getSecond());
		// A commit without a parent name gets an empty parent list. Otherwise it gets exactly one
		// parent, so there are never more than one.
		if (commitInfo.getParentCommitName() == null) {
			return new ParentedCommitDescriptor(commit,
					Collections.<CommitDescriptor> emptyList());
		}
		Pair<String, Long> parentName = BranchedStoreUtils
				.parseCommitName(commitInfo.getParentCommitName());
		CommitDescriptor parentCommit = new CommitDescriptor(
				parentName.getFirst(), parentName.getSecond());
		return new ParentedCommitDescriptor(commit,
				Collections.singletonList(parentCommit));
	}

	/**
	 * Get all elements of a history for a versioned key between one version and
	 * the oldest version in the product index.
	 * 
	 * Index must use the {@link EStorageOption#BRANCHED} option.
	 * 
	 * @param key
	 *            the key to search for (the key of the data index).
	 * @param newestIncludedCommit
	 *            the newest included commit (inclusive).
	 * @param oldestIncludedTimestamp
	 *            the timestamp of the oldest commit, which should not be
	 *            included anymore.
	 * @param commitCache
	 *            a {@link CommitDescriptorIndex} for the project.
	 * @param dataIndexStore
	 *            the data index store to be queried.
	 * @param dataIndexSchemaEntry
	 *            schema entry of this index.
	 * 
	 * @return an ordered list of all instances.
	 * 
	 * @throws StorageException
	 *             if the underlying solmerio store ran into an exception
	 */
	public static <ValueType extends Serializable> List<ValueType> getEntryHistory(
			String key, CommitDescriptor newestIncludedCommit,
			long oldestIncludedTimestamp, CommitDescriptorIndex commitCache,
			IStore dataIndexStore, SchemaEntry dataIndexSchemaEntry)
			throws StorageException {

		// we assume that the relation is "one data index: one commit cache".
		return getEntryHistory(key, newestIncludedCommit,
				oldestIncludedTimestamp, commitCache, dataIndexStore,
				newestIncludedCommit.getBranchName(), dataIndexSchemaEntry);
	}

	/**
	 * Same as the method above, but with an explicitly given branch name.
	 */
	public static <ValueType extends Serializable> List<ValueType> getEntryHistory(
			String key, CommitDescriptor newestIncludedCommit,
			long oldestIncludedTimestamp, CommitDescriptorIndex commitCache,
			IStore dataIndexStore, String commitCacheBranchName,
			SchemaEntry dataIndexSchemaEntry) throws StorageException {

		// Requires a BRANCHED schema and a newest timestamp strictly greater than the bound. Equal
		// timestamps fail the assertion.
		CCSMAssert.isTrue(dataIndexSchemaEntry.usesOption(EStorageOption.BRANCHED),
				"This method does only work for historized stores!");
		CCSMAssert.isTrue(
				newestIncludedCommit.getTimestamp() > oldestIncludedTimestamp,
				"The startCommits timestamp must be bigger than the lowestTimestampBoundary (in order to search from new to old).");

		List<ValueType> instances = new ArrayList<>();

		// If the commit cache finds no actual commit for this range, the result is empty and the
		// data store is never read.
		Optional<CommitDescriptor> maybeLastActualCommitFromNow = commitCache
				.getFirstActualCommitBefore(newestIncludedCommit,
						oldestIncludedTimestamp);

		if (!maybeLastActualCommitFromNow.isPresent()) {
			return instances;
		}

		// Only first parents are followed, back to the timestamp bound.
		List<CommitDescriptor> history = commitCache
				.getCommitHistoryWithFirstParentCommits(
						maybeLastActualCommitFromNow.get(),
						oldestIncludedTimestamp);

		instances.addAll(extractValueTypesFromHistoricalCommits(history, key,
				dataIndexStore, commitCacheBranchName));
		return instances;
	}

	/**
	 * Extracts the values stored for the key in the given commits, skipping
	 * consecutive duplicates and stopping at a tomb stone.
	 */
	private static <ValueType extends Serializable> List<ValueType> extractValueTypesFromHistoricalCommits(
			List<CommitDescriptor> historicalCommits, String key,
			IStore rawStore, String branch) throws StorageException {
		List<ValueType> instances = new ArrayList<>();
		// Besides giving an empty result, this return keeps the subList below from being called
		// with size 0.
		if (historicalCommits.isEmpty()) {
			return instances;
		}

		// All commits but the last are read in one batch as entries written in exactly that
		// commit. The last one is read through a commit view further down.
		CommitDescriptor lastCommit = CollectionUtils
				.getLast(historicalCommits);
		byte[] rawKey = StringUtils.stringToBytes(key);

		// Get history keys for all previous commits.
		List<byte[]> historyKeys = CollectionUtils.map(
				historicalCommits.subList(0, historicalCommits.size() - 1),
				previousCommit -> BranchCommitReadingStore.commitEntryKey(
						commitDescriptorToCommitName(previousCommit), rawKey));

		// The loop walks the results in the order of historyKeys and skips commits that yield
		// null.
		List<byte[]> rawValues = rawStore.get(historyKeys);

		// The raw value appended most recently.
		byte[] prevRawValue = null;

		// Note: If we stumble upon a tomb stone, we know that the key has been
		// removed. We can safely return without querying the rest of the
		// history.
		for (byte[] rawValue : rawValues) {
			if (rawValue == null) {
				continue;
			}
			// The first tomb stone ends the search, so later commits in the list, including the
			// last one, add nothing.
			if (BranchCommitReadingStore.isTombStone(rawValue)) {
				return instances;
			}
			// Only the most recently appended value is compared. Example: raw values A, A, B, A
			// yield A, B, A.
			if (prevRawValue != null && Arrays.equals(prevRawValue, rawValue)) {
				// Skip successors with same value
				continue;
			}
			prevRawValue = rawValue;
			// Each entry is resolved through the store before it is deserialized.
			convertAndAppend(BranchCommitReadingStore
					.resolveDataReference(rawValue, rawStore), instances);
		}

		// Try to get the value from lastCommit itself (may not be available if
		// the commit does not exist in the store)
		byte[] lastCommitEntry = commitDescriptorToCommitName(lastCommit);

		// The last commit contributes only if its commit info exists in the store.
		if (BranchedStoreUtils.commitExists(lastCommitEntry, rawStore)) {
			BranchCommitReadingStore lastCommitView = new BranchCommitReadingStore(
					rawStore, lastCommitEntry);

			byte[] lastRawValue = lastCommitView.get(rawKey);
			// A missing value, or one equal to the most recently appended raw value, adds nothing.
			if (lastRawValue == null
					|| (prevRawValue != null && Arrays.equals(prevRawValue, lastRawValue))) {
				// empty or equals last commit in history
				return instances;
			}
			convertAndAppend(lastRawValue, instances);
		}

		return instances;
	}

	/** Converts a commit descriptor to a commit name. */
	private static byte[] commitDescriptorToCommitName(
			CommitDescriptor lastCommit) {
		// Branch name plus timestamp identify a commit in the branched store.
		return BranchedStoreUtils.createCommitName(lastCommit.getBranchName(),
				lastCommit.getTimestamp());
	}

	/** Helper method to convert from raw to value. */
	private static <ValueType extends Serializable> void convertAndAppend(
			byte[] binaryValue, List<ValueType> foundEntries)
			throws StorageException {
		@SuppressWarnings("unchecked")
		ValueType value = (ValueType) StorageUtils.deserialize(binaryValue);
		// Values that deserialize to null are dropped, so the result never holds null. The cast is
		// unchecked, so a wrong type only surfaces when the caller uses the element.
		if (value != null) {
			foundEntries.add(value);
		}
	}
}
