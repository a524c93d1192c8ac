package com.melnevo.service.testgap.index;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.MethodLocation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * {@link ITgaDataRetriever} retrieving data for a single issue and using the fetched data to create an
 * {@link UnassessedTestGapData}.
 */
public class SingleIssueDataRetriever implements ITgaDataRetriever {

	/** {@link MethodIssueIndex} to retrieve the methods of the issue from */
	private final MethodIssueIndex methodIssueIndex;

	/** The id of the issue this retriever if for */
	private final String issueId;

	/**
	 * A list of all partitions this instance will use to filter test results. May be <= {@code latestTestedIndex#
	 * getPartitions()}.
	 */
	private final List<String> partitions;

	/** {@link MethodInfoIndex} to retrieve method info's from */
	private final MethodInfoIndex methodInfoIndex;

	/** {@link MethodLastTestedIndex} to retrieve last-tested info from */
	private final MethodLastTestedIndex methodLastTestedIndex;

	/** {@link CrossAnnotator} instance to use for cross-annotation */
	private final CrossAnnotator crossAnnotator;

	/** The baseline timestamp; 0 when retrieving data for a specific issue */
	private final long baselineTimestamp;

	/**
	 * Holds the timestamps of all partition updates per partition. This is needed to check if items in the test gap
	 * index have been updated before or after a certain partition.
	 */
	private final ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	/**
	 * Creates a SingleIssueDataRetriever for the given issue.
	 */
	public SingleIssueDataRetriever(String issueId, List<String> partitions, MethodInfoIndex methodInfoIndex,
									MethodLastTestedIndex methodLastTestedIndex,
									ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex,
									CrossAnnotator crossAnnotator, MethodIssueIndex methodIssueIndex) {
		this.issueId = issueId;
		// A retriever for a named issue has no baseline, so it is fixed to 0.
		this.baselineTimestamp = 0;
		this.partitions = partitions;
		this.crossAnnotator = crossAnnotator;
		this.methodIssueIndex = methodIssueIndex;
		this.methodInfoIndex = methodInfoIndex;
		this.methodLastTestedIndex = methodLastTestedIndex;
		this.partitionLastUpdateIndex = partitionLastUpdateIndex;
	}

	/**
	 * Creates a SingleIssueDataRetriever with a baseline timestamp for the changes not associated with any issue.
	 */
	public SingleIssueDataRetriever(long baselineTimestamp, List<String> partitions, MethodInfoIndex methodInfoIndex,
									MethodLastTestedIndex methodLastTestedIndex,
									ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex,
									CrossAnnotator crossAnnotator, MethodIssueIndex methodIssueIndex) {
		// This id is the same key ITgaRequest dispatches on, so fetchData asks methodIssueIndex
		// for the methods mapped to it like for any other issue.
		this.issueId = "[no-issue]";
		this.baselineTimestamp = baselineTimestamp;
		this.partitions = partitions;
		this.crossAnnotator = crossAnnotator;
		this.methodIssueIndex = methodIssueIndex;
		this.methodInfoIndex = methodInfoIndex;
		this.methodLastTestedIndex = methodLastTestedIndex;
		this.partitionLastUpdateIndex = partitionLastUpdateIndex;
	}

	/**
	 * Retrieve and create a UnassessedTestGapData for the issue and partitions.
	 *
	 * @return UnassessedTestGapData assembled for the issue id
	 */
	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		Map<MethodLocation, Long> mapping = methodIssueIndex.getMappingForIssueId(issueId);
		// A null mapping from the index becomes an empty map, so an unknown issue yields data
		// without methods instead of failing.
		return createUnassessedData(partitions, CollectionUtils.emptyIfNull(mapping, HashMap::new));
	}

	/** Creates an UnssessedTestGapData for all methods with "method location" in methodIssueMap */
	private UnassessedTestGapData createUnassessedData(List<String> partitions,
													   Map<MethodLocation, Long> lastChangeInIssuePerMethod) throws StorageException {
		// Only path and region go to the indexes. The last-change timestamps stay in the map for
		// fixLastChangeTimestamp.
		PairList<String, OffsetBasedRegion> methodPathsAndRegions =
				lastChangeInIssuePerMethod.keySet().stream()
										  .map(location -> new Pair<>(location.getUniformPath(), location.getRegion()))
			                              .collect(PairList.toPairList());

		List<AssociatedMethodInfo> issueSpecificMethodInfos =
				methodInfoIndex.getMethodInfosForExactPathsAndRegions(methodPathsAndRegions);
		List<AssociatedMethodTimestamp> issueSpecificTestInfos =
				methodLastTestedIndex.getTestInfosForPartitionsAndPathsAndRegions(partitions, methodPathsAndRegions,
						partitionLastUpdateIndex.getPartitionToLastUpdateMap());

		// The timestamps set here are not the issue's own last changes. They must be overwritten
		// before the data is returned.
		UnassessedTestGapData dataWithIncorrectLastChangeTimestamps =
				DataRetrieverUtils.createUnassessedTestGapData(issueSpecificMethodInfos, issueSpecificTestInfos,
						crossAnnotator);

		// This step must run after the data is built, because it replaces every method's
		// last-change timestamp with the one recorded for the issue.
		return fixLastChangeTimestamp(dataWithIncorrectLastChangeTimestamps, lastChangeInIssuePerMethod);
	}

	/** Replaces the last changed timestamp of all methods with those of the provided map */
	private UnassessedTestGapData fixLastChangeTimestamp(UnassessedTestGapData data,
														 Map<MethodLocation, Long> lastChangeInIssuePerMethod) {
		// New data is built from copies made by withLastChangeTimestamp, and the input is left as
		// it was.
		UnassessedTestGapData fixedData = new UnassessedTestGapData();
		for (UnassessedTestGapData.UnassessedMethodData method : data.getMethods()) {
			// The lookup is by location, so every returned method must have a location that is a
			// key of the map. Otherwise the assertion below fails.
			Long lastChangeTimestamp = lastChangeInIssuePerMethod.get(method.getLocation());
			CCSMAssert.isNotNull(lastChangeTimestamp,
					"Couldn't fix last change timestamp for " + method + ". This is a programming error");
			fixedData.addMethod(method.withLastChangeTimestamp(lastChangeTimestamp));
		}
		return fixedData;
	}

}
