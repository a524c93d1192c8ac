/*
 * Turns a coverage delta into per-method test history for the current commit. When coverage
 * entries are deleted, timestamps inherited from the old last-tested indexes are written straight
 * into the new one. For added or changed coverage stamped with the current commit's time, each
 * method's offset region is turned into a line region and checked against the covered lines.
 * Covered methods go into four accumulator fields: executed methods, last-tested updates, newly
 * covered methods per partition and covered files. persistResults writes these out at the end, and
 * setCoverageStoreAndDelta must run before process because process reads the delta and the
 * coverage index directly.
 */
package com.melnevo.index.testgap;

import com.melnevo.index.testcoverage.CoverageMetricSynchronizerBase;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex.AccessKey;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Stream;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.TextElementUtils;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.Region;

/**
 * Fills the {@link MethodLastTestedIndex}, the {@link ExecutedMethodIndex}, the
 * {@link TestCoverageDeltaIndex} and the {@link NewlyCoveredMethodsIndex} based
 * on the uploaded line coverage.
 */
public class MethodLastTestedSynchronizer implements ISolmeRioParameterObject {

	/**
	 * Supplies the commit being processed, the method info index, the old last-tested indexes with
	 * their partition-to-last-update maps, and the new last-tested index that receives results.
	 */
	private final TestInfoProcessorParameters parameters;

	/**
	 * Receives the partition and path of files with at least one covered method, keyed by commit.
	 */
	@ASolmeRioFieldParameter(parameter = "test-delta", attribute = "rw-index", description = "Index storing delta for method changes and test execution.")
	public TestCoverageDeltaIndex deltaIndex;

	/**
	 * Receives every method that has at least one fully or partially covered line in this commit.
	 */
	@ASolmeRioFieldParameter(parameter = "executed-methods", attribute = "rw-index", description = "Index storing all executed methods.")
	public ExecutedMethodIndex executedMethodIndex;

	/**
	 * Receives, per partition, methods covered now that were never covered before or have changed
	 * since their last coverage.
	 */
	@ASolmeRioFieldParameter(parameter = "newly-covered-methods", attribute = "rw-index", description = "Index storing all newly covered methods.")
	public NewlyCoveredMethodsIndex newlyCoveredMethodsIndex;

	/**
	 * Gives the file text and entities per uniform path; these convert method offset regions to
	 * lines and correct the line coverage.
	 */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/** File line coverage store. */
	private LineCoverageIndex coverageIndex;

	/** Delta for file coverage store. */
	private KeyDelta coverageDelta;

	/**
	 * Both values are stored together. process dereferences the delta and index without checks, so
	 * this must be called first.
	 */
	@ASolmeRioParameter(name = "line-coverage", minOccurrences = 1, maxOccurrences = 1, description = "The index for storing coverage information.")
	public void setCoverageStoreAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The coverage index.") LineCoverageIndex newIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		coverageIndex = newIndex;
		coverageDelta = delta;
	}

	/**
	 * List of covered files represented by a tuple of partition and uniform path
	 * for further testinfo analysis.
	 */
	private final PairList<String, String> coveredFilesPartitionAndPath = new PairList<>();

	/** List of executed methods for further testinfo analysis. */
	private final List<AssociatedMethodInfo> executedMethods = new ArrayList<>();

	/** TestInfo updates. */
	private final PairList<AccessKey, Long> updatedTestInfoData = new PairList<>();

	/** list of newly covered methods per partition */
	private final Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition = new HashMap<>();

	/**
	 * The accumulator fields start empty and are filled only by processCoverageForFile.
	 */
	public MethodLastTestedSynchronizer(TestInfoProcessorParameters parameters) {
		this.parameters = parameters;
	}

	/**
	 * Deleted keys are handled first, so their timestamps are written even when no coverage was
	 * added or changed.
	 */
	public void process() throws SolmeRioException {
		updateDeletedEntries();

		// With no added or changed keys nothing is persisted, not even the covered-files entry in
		// the delta index.
		List<String> changedFiles = coverageDelta.getAddedOrChangedKeysAsStrings();
		if (changedFiles.isEmpty()) {
			return;
		}

		Map<PartitionAndPath, LineCoverageInfo> coverageInfosByPartitionAndPath = coverageIndex
				.getCoverageInfosRaw(new ArrayList<>(PartitionIndexBase.filterKeys(changedFiles)));
		// Only coverage whose timestamp equals the commit's is processed. An entry stamped 900
		// while the commit is at 1000 is read but skipped.
		List<Entry<PartitionAndPath, LineCoverageInfo>> relevantEntries = CollectionUtils
				.filter(coverageInfosByPartitionAndPath.entrySet(), entry -> entry.getValue()
						.getTimestamp() == parameters.commit.getTimestamp());
		List<String> uniformPaths = CollectionUtils.map(relevantEntries, entry -> entry.getKey().getUniformPath());
		// The loop below reads containers and token infos by position, so each list is taken to
		// hold one value per path in the same order as relevantEntries.
		List<MethodInfoContainer> containers = parameters.getMethodInfoIndex().getValues(uniformPaths);
		List<TokenElementInfo> tokenElementInfos = contentIndex.getValues(uniformPaths);

		List<PartitionAndPath> relevantPartitionsAndPaths = CollectionUtils.map(relevantEntries, Entry::getKey);
		Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps = getLastCoverageTimestamps(
				relevantPartitionsAndPaths, containers);
		for (int i = 0; i < relevantEntries.size(); i++) {
			Entry<PartitionAndPath, LineCoverageInfo> entry = relevantEntries.get(i);
			MethodInfoContainer container = containers.get(i);
			TokenElementInfo tokenElementInfo = tokenElementInfos.get(i);
			// Files without method info are skipped silently. A file with method info but no
			// content fails the assertion.
			if (container != null) {
				CCSMAssert.isNotNull(tokenElementInfo, "The file for which coverage was uploaded does not exist.");
				processCoverageForFile(entry.getKey().getPartition(), entry.getKey().getUniformPath(), container,
						entry.getValue(), tokenElementInfo, lastCoverageTimestamps);
			}
		}

		persistResults(coverageInfosByPartitionAndPath);
	}

	/**
	 * For each deleted coverage key, looks up the file's current methods and copies their latest
	 * inherited timestamps unchanged into the new last-tested index.
	 */
	private void updateDeletedEntries() throws StorageException {
		List<String> deletedKeys = coverageDelta.getDeletedKeysAsStrings();
		if (deletedKeys.isEmpty()) {
			return;
		}

		// Each deleted key is split back into its partition and uniform path.
		List<PartitionAndPath> partitionAndPaths = CollectionUtils.map(deletedKeys,
				deletedKey -> new PartitionAndPath(PartitionIndexBase.splitKey(deletedKey)));
		List<String> uniformPaths = CollectionUtils.map(partitionAndPaths, PartitionAndPath::getUniformPath);
		List<MethodInfoContainer> containers = parameters.getMethodInfoIndex().getValues(uniformPaths);

		// timestamps are directly written to the new method last tested index
		Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps = getLastCoverageTimestamps(partitionAndPaths,
				containers);
		PairList<AccessKey, Long> updatedEntries = new PairList<>();
		// Converts each partition and method location pair into the AccessKey used by the
		// last-tested index.
		for (Entry<Pair<String, MethodLocation>, Long> entry : lastCoverageTimestamps.entrySet()) {
			Pair<String, MethodLocation> key = entry.getKey();
			MethodLocation methodId = key.getSecond();
			updatedEntries.add(new AccessKey(key.getFirst(), methodId.getUniformPath(), methodId.getRegion()),
					entry.getValue());
		}
		// Written immediately with 0 as the second argument, unlike persistResults, which passes
		// the commit timestamp.
		parameters.getNewLastTestedIndex().setLastTestedTimestamps(updatedEntries, 0);
	}

	/**
	 * Get the last timestamp the method covered until the covered file was updated
	 * in inherited branches. These inherited timestamps will be later compared to
	 * the method info timestamps in {@link #isNewlyCovered}.
	 */
	private Map<Pair<String, MethodLocation>, Long> getLastCoverageTimestamps(
			List<PartitionAndPath> relevantPartitionsAndPaths, List<MethodInfoContainer> containers)
			throws StorageException {
		// Partitions are deduplicated through a set, so their order in the query list is not
		// fixed.
		List<String> partitions = new ArrayList<>(
				new HashSet<>(CollectionUtils.map(relevantPartitionsAndPaths, PartitionAndPath::getPartition)));
		PairList<String, OffsetBasedRegion> uniformPathsAndRegions = buildRelevantPathsAndRegionsList(
				relevantPartitionsAndPaths, containers);

		Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps = new HashMap<>();
		// Each old index i is queried with its own partition map i. Results for the same partition
		// and method keep the maximum, so parents reporting 500 and 700 give 700.
		for (int i = 0; i < parameters.getOldLastTestedIndexes().length; i++) {
			MethodLastTestedIndex oldTestInfoIndex = parameters.getOldLastTestedIndexes()[i];
			// there is only one element in the list for a sequential upload
			List<AssociatedMethodTimestamp> lastChangeTimestampsInIndex = oldTestInfoIndex
					.getTestInfosForPartitionsAndPathsAndRegions(partitions, uniformPathsAndRegions,
							parameters.getOldPartitionToLastUpdateMap(i));

			for (AssociatedMethodTimestamp lastChange : lastChangeTimestampsInIndex) {
				MethodLocation methodId = new MethodLocation(lastChange.getUniformPath(),
						lastChange.getAssociatedRegion());
				Pair<String, MethodLocation> key = new Pair<>(lastChange.getPartition(), methodId);
				lastCoverageTimestamps.merge(key, lastChange.getTimestamp(), Math::max);
			}
		}
		return lastCoverageTimestamps;
	}

	/**
	 * Builds a single pair list with all the uniform paths and corresponding
	 * regions for which we need to retrieve the last tested info.
	 */
	private static PairList<String, OffsetBasedRegion> buildRelevantPathsAndRegionsList(
			List<PartitionAndPath> relevantPartitionsAndPaths, List<MethodInfoContainer> containers) {
		PairList<String, OffsetBasedRegion> uniformPathsAndRegions = new PairList<>();
		// Each method region in a non-null container yields one pair, with the file's path
		// repeated for every region.
		for (int i = 0; i < relevantPartitionsAndPaths.size(); i++) {
			String uniformPath = relevantPartitionsAndPaths.get(i).getUniformPath();
			MethodInfoContainer container = containers.get(i);
			if (container != null) {
				for (Entry<OffsetBasedRegion, MethodInfo> entry : container.entrySet()) {
					uniformPathsAndRegions.add(uniformPath, entry.getKey());
				}
			}
		}
		return uniformPathsAndRegions;
	}

	/**
	 * Processes coverage for a single file.
	 * 
	 * @param container              the method info container of this file from
	 *                               the current commit
	 * @param coverageInfo           the line coverage info from the current commit
	 * @param lastCoverageTimestamps the last coverage timestamps inherited from the
	 *                               previous commits
	 */
	private void processCoverageForFile(String partition, String uniformPath, MethodInfoContainer container,
			LineCoverageInfo coverageInfo, TokenElementInfo tokenElementInfo,
			Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps) throws SolmeRioException {
		// Wraps the token info so offset regions can be converted to raw line numbers.
		TokenElementIndexDeltaScope.IndexTokenElement element = new TokenElementIndexDeltaScope.IndexTokenElement(
				tokenElementInfo);

		boolean coveredAtLeastOneMethod = false;
		for (Entry<OffsetBasedRegion, MethodInfo> entry : container.entrySet()) {
			OffsetBasedRegion region = entry.getKey();

			// the offset region given to us by the container needs to be converted to line
			// based region to compare to our line based coverage
			Region convertedRegion = TextElementUtils.convertFilteredOffsetRegionToRawLineRegion(element, region);
			// Rebuilt as a LineBasedRegion so containsPosition can be tested against line numbers.
			LineBasedRegion lineBasedRegion = new LineBasedRegion(convertedRegion.getStart(), convertedRegion.getEnd());

			// Runs once per method on the same coverage info, before the covered lines are read.
			CoverageMetricSynchronizerBase.correctLineCoverage(tokenElementInfo, coverageInfo,
					tokenElementInfo.getShallowEntities(), true);
			// A Stream can be consumed only once, so it is rebuilt for every method before
			// noneMatch uses it.
			Stream<Integer> coveredLines = Stream.concat(coverageInfo.getFullyCoveredLines().stream(),
					coverageInfo.getPartiallyCoveredLines().stream());

			if (coveredLines.noneMatch(lineBasedRegion::containsPosition)) {
				Long lastTestTimestamp = lastCoverageTimestamps.get(new Pair<>(partition, new MethodLocation(uniformPath, region)));
				if (lastTestTimestamp != null) {
					updatedTestInfoData.add(new AccessKey(partition, uniformPath, region), lastTestTimestamp);
				}
				continue;
			}

			// A covered method is recorded as executed, and its last-tested time becomes the
			// commit timestamp.
			executedMethods.add(new AssociatedMethodInfo(uniformPath, region, entry.getValue()));
			updatedTestInfoData.add(new AccessKey(partition, uniformPath, region),
					parameters.commit.getTimestamp());

			if (isNewlyCovered(partition, uniformPath, region, entry.getValue(), lastCoverageTimestamps)) {
				// Creates the partition's list on first use so methods from several files in one
				// partition share it.
				newlyCoveredMethodsByPartition.putIfAbsent(partition, new ArrayList<>());
				newlyCoveredMethodsByPartition.get(partition)
						.add(new MethodLocation(uniformPath, region));
			}

			coveredAtLeastOneMethod = true;
		}
		// A file joins the covered-files list only if at least one of its methods had a covered
		// line.
		if (coveredAtLeastOneMethod) {
			coveredFilesPartitionAndPath.add(partition, uniformPath);
		}
	}

	/** Persists results. */
	private void persistResults(Map<PartitionAndPath, LineCoverageInfo> coverageInfosByPartitionAndPath)
			throws StorageException {
		// Checks the unfiltered coverage map, so the delta index is written even when no method
		// was covered or all entries had other timestamps.
		if (!coverageInfosByPartitionAndPath.isEmpty()) {
			deltaIndex.addCoveredFiles(parameters.commit, coveredFilesPartitionAndPath);
		}

		if (!executedMethods.isEmpty()) {
			executedMethodIndex.addExecutedMethods(executedMethods);
		}

		if (!updatedTestInfoData.isEmpty()) {
			parameters.getNewLastTestedIndex().setLastTestedTimestamps(updatedTestInfoData, parameters.commit.getTimestamp());
		}

		// One store call is made per partition that has newly covered methods.
		for (Entry<String, List<MethodLocation>> methodInfoInPartition : newlyCoveredMethodsByPartition.entrySet()) {
			newlyCoveredMethodsIndex.storeMethodsAsNewlyCovered(parameters.commit, methodInfoInPartition.getKey(), methodInfoInPartition.getValue());
		}
	}

	/**
	 * A method is newly covered if it was never covered before or if it was
	 * changed more recently than it was last covered.
	 */
	private static boolean isNewlyCovered(String partition, String uniformPath, OffsetBasedRegion region,
			MethodInfo methodInfo, Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps) {
		// A method is newly covered when it has no inherited timestamp or changed later. Last
		// tested at 1000 and changed at 1200 is newly covered, while equal times are not.
		Long lastTestTimestamp = lastCoverageTimestamps.get(new Pair<>(partition, new MethodLocation(uniformPath, region)));
		return lastTestTimestamp == null || methodInfo.getLastChangedTimestamp() > lastTestTimestamp;
	}

}
