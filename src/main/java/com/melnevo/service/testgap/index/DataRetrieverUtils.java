/*
 * Builds unassessed test gap data from methods and their test times. fetchTestInfos reads the test
 * entries of the methods' paths and regions for the partitions, then createUnassessedTestGapData
 * joins them with the methods and passes each method through the cross annotator.
 */
package com.melnevo.service.testgap.index;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.MethodLocation;

/** Utility methods of the retrievers of test gap data. */
public class DataRetrieverUtils {

	/**
	 * Joins the methods with their test times (the latest of all partitions) and the cross annotation into
	 * unassessed data.
	 */
	public static UnassessedTestGapData createUnassessedTestGapData(List<AssociatedMethodInfo> methods,
			List<AssociatedMethodTimestamp> testInfos, CrossAnnotator crossAnnotator) throws StorageException {
		// Entries of one method from several partitions share a location key, and Math::max keeps
		// the latest; entries at 100 and 250 give 250.
		Map<MethodLocation, Long> lastTested = new HashMap<>();
		for (AssociatedMethodTimestamp testInfo : testInfos) {
			lastTested.merge(new MethodLocation(testInfo.getUniformPath(), testInfo.getAssociatedRegion()),
					testInfo.getTimestamp(), Math::max);
		}
		UnassessedTestGapData data = new UnassessedTestGapData();
		for (AssociatedMethodInfo method : methods) {
			MethodLocation location = new MethodLocation(method.getUniformPath(), method.getAssociatedRegion());
			// A method without entries gets NEVER_TESTED (-1). annotate returns the given time
			// unless its own time is non-negative, later than it, and the method was executed
			// elsewhere. For a request of the code base that time is Long.MAX_VALUE, so such a
			// method counts as tested after any change.
			long testedTimestamp = crossAnnotator.annotate(method,
					lastTested.getOrDefault(location, UnassessedTestGapData.NEVER_TESTED));
			data.addMethod(new UnassessedTestGapData.UnassessedMethodData(location, method.getMethodName(),
					method.getCreationTimestamp(), method.getLastChangedTimestamp(), testedTimestamp));
		}
		return data;
	}

	/** Returns the paths and regions of the methods. */
	static PairList<String, OffsetBasedRegion> getPathsAndRegions(List<AssociatedMethodInfo> methods) {
		// The pairs keep the order of the methods, one pair per method.
		PairList<String, OffsetBasedRegion> pathsAndRegions = new PairList<>();
		for (AssociatedMethodInfo method : methods) {
			pathsAndRegions.add(method.getUniformPath(), method.getAssociatedRegion());
		}
		return pathsAndRegions;
	}

	/** Reads the test times of the methods and creates the unassessed data. */
	static UnassessedTestGapData fetchTestInfos(List<AssociatedMethodInfo> methods, List<String> partitions,
			MethodLastTestedIndex methodLastTestedIndex, ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex,
			CrossAnnotator crossAnnotator) throws StorageException {
		List<AssociatedMethodTimestamp> testInfos = methodLastTestedIndex.getTestInfosForPartitionsAndPathsAndRegions(
				partitions, getPathsAndRegions(methods), partitionLastUpdateIndex.getPartitionToLastUpdateMap());
		return createUnassessedTestGapData(methods, testInfos, crossAnnotator);
	}
}
