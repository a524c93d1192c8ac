package org.solmerio.engine.index.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Utility class for continuous traversal of commit associated indexes object.
 */
public class CommitAssociationIndexUtils {

	/**
	 * The initial number of milliseconds the start timestamp will be decreased
	 * for fetching the next interval.
	 */
	private static final long DEFAULT_START_INTERVAL = 60 * 60 * 1000;

	/**
	 * Compile a list of old entries. This is done by reading older entries in
	 * larger and larger chunks until numResults results have been gathered.
	 */
	public static <T extends CommitAssociatedObjectBase> List<T> obtainEntriesOlder(int numResults,
			CommitDescriptor startCommit, ICommitAssociationIndex<T> index, ICommitFilter<T> commitFilter)
			throws StorageException {

		// The first window spans one hour (60 * 60 * 1000 ms).
		long interval = DEFAULT_START_INTERVAL;
		long upper = startCommit.getTimestamp();
		// Long.MAX_VALUE as the start is replaced by one past the newest stored timestamp, so the
		// first window covers real entries, the newest included.
		if (upper == Long.MAX_VALUE) {
			upper = index.getNewestTimestamp() + 1;
		}
		long lower = Math.max(0, upper - interval);
		List<T> result = new ArrayList<>();
		result.addAll(commitFilter.filter(index.getEntries(lower, upper)));
		// Windows are adjacent and double in size, e.g. from 10:00: [9:00, 10:00], then [7:00,
		// 9:00], then [3:00, 7:00]. The loop stops once enough entries are found or lower reaches
		// 0.
		while (result.size() < numResults && lower > 0) {
			upper = lower;

			// Double the interval.
			interval = interval * 2;

			lower = Math.max(0, lower - interval);
			result.addAll(commitFilter.filter(index.getEntries(lower, upper)));
		}

		// More entries than requested may have been gathered. The newest ones are kept because
		// they lie closest to the start commit.
		return sortAndTruncateResult(result, numResults, true);
	}

	/** Obtain index entries between two commit descriptors */
	public static <T extends CommitAssociatedObjectBase> List<T> obtainEntriesBetween(CommitDescriptor startCommit,
			CommitDescriptor endCommit, ICommitAssociationIndex<T> index, ICommitFilter<T> commitFilter)
			throws StorageException {

		List<T> result = new ArrayList<>();
		long endTimestamp = endCommit.getTimestamp();

		// Increment the end timestamp by one to include the end commit, unless
		// it is the head commit
		if (!endCommit.isHeadCommit()) {
			endTimestamp += 1;
		}

		result.addAll(commitFilter.filter(index.getEntries(startCommit.getTimestamp(), endTimestamp)));

		return result;
	}

	/**
	 * Sorts the result from oldest to newest and truncates it to at most
	 * numResults entries.
	 * 
	 * @param preserveNewer
	 *            <code>true</code> if the newest entries must be kept and
	 *            <code>false</code> if the oldest entries must be kept
	 */
	private static <T extends CommitAssociatedObjectBase> List<T> sortAndTruncateResult(List<T> result, int numResults,
			boolean preserveNewer) {

		Collections.sort(result);
		if (result.size() > numResults) {
			if (preserveNewer) {
				result = result.subList(result.size() - numResults, result.size());
			} else {
				result = result.subList(0, numResults);
			}
		}

		// subList is a view of the larger list. Copying gives an independent list of only the kept
		// entries.
		return new ArrayList<>(result);
	}

	/**
	 * Compile a list of newer entries. This is done by reading newer entries in
	 * larger and larger chunks until numResults results have been gathered.
	 */
	public static <T extends CommitAssociatedObjectBase> List<T> obtainEntriesNewer(int numResults,
			CommitDescriptor startCommit, ICommitAssociationIndex<T> index, ICommitFilter<T> commitFilter)
			throws StorageException {

		// add one to the start timestamp to exclude the start commit itself
		long newest = index.getNewestTimestamp();
		long interval = DEFAULT_START_INTERVAL;
		long lower = startCommit.getTimestamp() + 1;
		long upper = lower + interval;
		List<T> result = new ArrayList<>();
		result.addAll(commitFilter.filter(index.getEntries(lower, upper)));
		// Once the window has passed the newest stored timestamp, no further entries can exist.
		while (result.size() < numResults && upper <= newest) {
			lower = upper;

			// Double the interval. The upper limit may overflow, which is
			// handled below.
			interval = interval * 2;

			upper += interval;
			// A wrapped sum turns negative. Setting upper just past the newest timestamp lets the
			// last window cover all remaining entries and ends the loop.
			if (upper < 0) {
				// this situation can only occur if the interval grew too large.
				// We adjust the upper limit to cover all known entries.
				upper = newest + 1;
			}
			result.addAll(commitFilter.filter(index.getEntries(lower, upper)));
		}

		// The oldest entries are kept because they lie closest to the start commit.
		return sortAndTruncateResult(result, numResults, false);
	}
}
