package org.solmerio.engine.index.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.engine.persistence.store.StorageException;

/** Utility class for index implementations */
public class TimestampedIndexUtils {

	/**
	 * Sorts the result and truncates it to at most numResults entries.
	 * 
	 * @param preserveNewer
	 *            <code>true</code> if the list must be sorted newest to oldest
	 *            and <code>false</code> if it must be sorted oldest to newest
	 */
	private static <T extends TimestampedObjectBase> List<T> sortAndTruncateResult(List<T> result, int numResults,
			boolean preserveNewer) {

		// Sorting newest first puts the entries to keep at the head, so truncation below always
		// keeps the first numResults.
		if (preserveNewer) {
			Collections.sort(result, Collections.reverseOrder());
		} else {
			Collections.sort(result);
		}

		if (result.size() > numResults) {
			result = result.subList(0, numResults);
		}

		return new ArrayList<T>(result);
	}

	/** Obtain a list of entries in the index between two given timestamps */
	public static <T extends TimestampedObjectBase> List<T> obtainEntriesBetween(int numResults, long startTimestamp,
			long endTimestamp, ITimestampedIndex<? extends T> index, ITimestampFilter<T> timestampFilter)
			throws StorageException {

		List<T> result = new ArrayList<>();
		// A start after the end asks for newest-first order. E.g. start 200 and end 100 scans
		// [100, 200] and returns the entries newest first.
		boolean newToOld = startTimestamp > endTimestamp;

		// ensure startTimestamp <= endTimestamp for scanning
		if (newToOld) {
			long cachedTimestamp = startTimestamp;
			startTimestamp = endTimestamp;
			endTimestamp = cachedTimestamp;
		}

		// collect the scanned entries which fulfill the filter condition.
		result.addAll(timestampFilter.filter(index.getEntries(startTimestamp, endTimestamp)));

		// newToOld both restores the requested direction and decides which end of the range
		// survives truncation.
		return sortAndTruncateResult(result, numResults, newToOld);
	}
}
