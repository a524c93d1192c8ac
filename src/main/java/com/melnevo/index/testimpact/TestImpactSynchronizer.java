package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.math.Range;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.LineOffsetUtils;

/**
 * Synchronizes the coverage information with the test impact data. Combines information from
 * {@link TestDetailsIndex}, the {@link TemporaryTestwiseCoverageIndex}, and {@link MethodInfoIndex} and stores it in
 * the {@link TestsToMethodsMapIndex}.
 */
@ASolmeRioProcessor(description = "Implements test impact synchronization.")
public class TestImpactSynchronizer extends SolmeRioProcessorBase {

	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The method info index. */
	private MethodInfoIndex methodInfoIndex;

	/** Delta of the method info index. */
	private KeyDelta methodInfoDelta;

	/**
	 * The current content index for the current revision, which contains the file contents.
	 */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/**
	 * Stores the testwise coverage for the processed commit if the input contains testwise coverage. Only used as
	 * temporary storage until the synchronizer has added the coverage information to {@link #testsToMethodsMapIndex}.
	 * In this case, the testwise coverage always comes from a single partition and a single {@link CommitDescriptor}
	 */
	private TemporaryTestwiseCoverageIndex temporaryTestwiseCoverageIndex;

	/** Delta updates of {@link #temporaryTestwiseCoverageIndex}, if it was changed now */
	private KeyDelta coverageDelta;

	/**
	 * Contains the details about test cases, as they were last known by Melnevo
	 */
	private TestDetailsIndex testDetailsIndex;

	/**
	 * Delta updates to {@link #testDetailsIndex}
	 */
	private KeyDelta testDetailsDelta;

	/** The tests to methods mapping index */
	@ASolmeRioFieldParameter(parameter = "tests-to-methods", attribute = "rw-index", description = "The tests to methods mapping index.")
	public TestsToMethodsMapIndex testsToMethodsMapIndex;

	/** Sets the method info index and its delta. */
	@ASolmeRioParameter(name = "tga-method-info", minOccurrences = 1, maxOccurrences = 1, description = "Index containing method info.")
	public void setContentStoreAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The method info index.") MethodInfoIndex newIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		methodInfoIndex = newIndex;
		methodInfoDelta = delta;
	}

	/**
	 * Sets the store for temporarily storing coverage information. The coverage is stored in a testwise fashion,
	 * i.e. it specifies which files were covered by which test. It is only kept until it can be processed in
	 * {@link #process()}.
	 */
	@ASolmeRioParameter(name = "temp-testwise-coverage", minOccurrences = 1, maxOccurrences = 1, description = "The index for temporary storing coverage information.")
	public void setCoverageStoreAndDelta(
			@ASolmeRioAttribute(name = "raw-store", description = "The testwise coverage store.") IStore store,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		temporaryTestwiseCoverageIndex = new TemporaryTestwiseCoverageIndex(store);
		coverageDelta = delta;
	}

	@ASolmeRioParameter(name = "test-details", minOccurrences = 1, maxOccurrences = 1, description = "The test details index.")
	public void setTestDetailsAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The test details index.") TestDetailsIndex newIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		testDetailsIndex = newIndex;
		testDetailsDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws StorageException {
		// Coverage is applied first, then method key changes, then deletions. Deleting tests last
		// removes them from both mappings even if coverage above has just written them.
		if (!coverageDelta.isEmpty()) {
			processCoverage();
		}

		if (!methodInfoDelta.isEmpty()) {
			processChangedMethods(methodInfoDelta);
		}

		// Keys of test details deleted in this commit are turned into partition and path pairs so
		// that those tests can be removed from the test impact index.
		List<String> deletedTestDetails = testDetailsDelta.getDeletedKeysAsStrings();
		if (!deletedTestDetails.isEmpty()) {
			testsToMethodsMapIndex
					.deleteTests(PartitionIndexBase.convertKeysToPartitionAndPaths(deletedTestDetails));
		}
		return null;
	}

	private void processCoverage() throws StorageException {
		// The keys are removed from the temporary index right after reading. Coverage dropped by
		// the early returns below is not kept for a later run.
		List<String> changedKeys = coverageDelta.getAddedOrChangedKeysAsStrings();

		Map<PartitionAndPath, MultiFileRangeCoverageInfo> coverageInfosByPartitionAndPath = temporaryTestwiseCoverageIndex
				.getCoverageInfos(changedKeys);
		temporaryTestwiseCoverageIndex.removeCoverage(changedKeys);

		// Nothing was stored under the changed keys, so there is nothing to map.
		if (coverageInfosByPartitionAndPath.isEmpty()) {
			return;
		}

		// We can only handle one partition + timestamp per execution, so all changes are
		// assumed to belong to the partition and timestamp of the first entry
		Map.Entry<PartitionAndPath, MultiFileRangeCoverageInfo> someEntry = coverageInfosByPartitionAndPath.entrySet().iterator().next();
		String partition = someEntry.getKey().getPartition();
		long timestamp = someEntry.getValue().getTimestamp();

		// since we force correctness with the assertions when converting coverage, we
		// can just make sure that the timestamp matches
		if (timestamp != commit.getTimestamp()) {
			return;
		}

		// Produces one entry per known test with the set of method keys it covered, all in this
		// partition.
		SetMap<PartitionAndPath, String> methodInfoSetMap = convertToTestsToMethodsMapping(partition, timestamp,
				coverageInfosByPartitionAndPath);

		testsToMethodsMapIndex.addPartition(partition);
		testsToMethodsMapIndex.appendCoverageInfos(timestamp, methodInfoSetMap);
	}

	private SetMap<PartitionAndPath, String> convertToTestsToMethodsMapping(String partition, long timestamp,
			Map<PartitionAndPath, MultiFileRangeCoverageInfo> coverageInfosByPartitionAndPath) throws StorageException {
		Map<String, PairList<OffsetBasedRegion, LineBasedRegion>> methodInfoMap = prefetchMethodInfos(
				coverageInfosByPartitionAndPath.values());
		// Coverage keys hold external test ids, while the test impact index is keyed by uniform
		// path. This map translates one to the other for the partition.
		Map<String, String> uniformPathMap = testDetailsIndex.getExternalIdToUniformPathMap(partition);

		SetMap<PartitionAndPath, String> methodInfoSetMap = new SetMap<>();

		// convert file- + offset- coverage to method-coverage
		for (Map.Entry<PartitionAndPath, MultiFileRangeCoverageInfo> entry : coverageInfosByPartitionAndPath
				.entrySet()) {
			CCSMAssert.isTrue(partition.equals(entry.getKey().getPartition()),
					"Change set contains coverage of two different partitions");
			CCSMAssert.isTrue(timestamp == entry.getValue().getTimestamp(),
					"Change set contains coverage of two different timestamps");

			// the coverage key holds the test's external id, which is mapped to its uniform path
			String testExternalId = entry.getKey().getUniformPath();
			// An external id with no test details in this partition gives null and is handled
			// below.
			String testUniformPath = uniformPathMap.get(testExternalId);

			// Tests without details are logged and skipped, so their coverage is not written. The
			// other tests of the change set are still processed.
			if (testUniformPath == null) {
				getLogger().log(ELogLevel.ERROR,
						"No test case details found for " + testExternalId + " at " + commit.getTimestamp());
				continue;
			}

			// A test whose coverage touches no known method still gets an entry, with an empty
			// method set.
			Set<String> coveredMethods = aggregateMultiFileCoverageToMethods(entry.getValue(), methodInfoMap);

			PartitionAndPath testCase = new PartitionAndPath(partition, testUniformPath);

			methodInfoSetMap.addAll(testCase, coveredMethods);
		}
		return methodInfoSetMap;

	}

	/**
	 * Returns a {@link Map} from file path to all {@link OffsetBasedRegion methods} and their
	 * corresponding {@link LineBasedRegion line based ranges}.
	 */
	private Map<String, PairList<OffsetBasedRegion, LineBasedRegion>> prefetchMethodInfos(
			Collection<MultiFileRangeCoverageInfo> coverageInfos) throws StorageException {
		// Paths covered by several tests are requested once. The list order fixes the positions
		// used for the two lookups below.
		List<String> allCoveredUniformPaths = coverageInfos.stream()
				.flatMap(multiFileRangeCoverageInfo -> multiFileRangeCoverageInfo.getCoverage().keySet().stream())
				.distinct().collect(Collectors.toList());

		// Both lookups are paired with allCoveredUniformPaths by position. The loop below relies
		// on one result per requested path, in request order.
		List<MethodInfoContainer> containers = methodInfoIndex.getValues(allCoveredUniformPaths);
		List<TokenElementInfo> tokenElement = contentIndex.getValues(allCoveredUniformPaths);

		Map<String, PairList<OffsetBasedRegion, LineBasedRegion>> uniformPathToMethodsMap = new HashMap<>(
				allCoveredUniformPaths.size());

		for (int i = 0; i < allCoveredUniformPaths.size(); i++) {
			// Covered files that have no method info get no entry in the map, and their coverage
			// is ignored later.
			if (containers.get(i) == null) {
				continue;
			}
			// One converter per file serves all methods of that file. It is built from the file
			// text at the current revision, so method offsets match that text.
			LineOffsetConverter converter = new LineOffsetConverter(tokenElement.get(i).getText());
			for (OffsetBasedRegion region : containers.get(i).keySet()) {
				// Coverage is given as line ranges, so each method's offset region is also turned
				// into lines for the overlap test.
				LineBasedRegion lineBasedRegion = LineOffsetUtils.convertToLineRegion(region, converter);
				PairList<OffsetBasedRegion, LineBasedRegion> methodList = uniformPathToMethodsMap
						.computeIfAbsent(allCoveredUniformPaths.get(i), path -> new PairList<>());
				methodList.add(region, lineBasedRegion);
			}
		}
		return uniformPathToMethodsMap;

	}

	/**
	 * Converts {@link MultiFileRangeCoverageInfo} (i.e. file->ranges of a single test) into a set of covered methods.
	 */
	private static Set<String> aggregateMultiFileCoverageToMethods(
			MultiFileRangeCoverageInfo multiFileRangeCoverageInfo,
			Map<String, PairList<OffsetBasedRegion, LineBasedRegion>> methodInfoMap) {
		Set<String> methodInfoSetMap = new HashSet<>();
		Map<String, Set<Range>> coverage = multiFileRangeCoverageInfo.getCoverage();
		for (String uniformPath : coverage.keySet()) {
			// A path absent from the map has no method info, so its ranges cannot cover any
			// method.
			PairList<OffsetBasedRegion, LineBasedRegion> methodInfos = methodInfoMap.get(uniformPath);
			if (methodInfos != null) {
				methodInfoSetMap.addAll(aggregateRangesToCoveredMethods(uniformPath, methodInfos,
						coverage.get(uniformPath)));
			}
		}
		return methodInfoSetMap;
	}

	/**
	 * Converts a set of {@link Range} (i.e. a list of line-ranges) into the set of methods (given by a {@link List} of
	 * any number of {@link LineBasedRegion}) that overlap with at least one of those {@link Range ranges}.
	 *
	 * @param uniformPath
	 *            The uniform path where the method resides.
	 */
	private static Collection<String> aggregateRangesToCoveredMethods(String uniformPath,
			PairList<OffsetBasedRegion, LineBasedRegion> methodInfos, Set<Range> coveredRanges) {
		Set<String> methodsCoveredByTests = new HashSet<>();
		for (Pair<OffsetBasedRegion, LineBasedRegion> pair : methodInfos) {
			LineBasedRegion lineBasedRegion = pair.getSecond();
			if (isCovering(coveredRanges, lineBasedRegion)) {
				// The key is built the same way as MethodInfoIndex keys, so it matches the m# keys
				// and later method key changes.
				methodsCoveredByTests.add(MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, pair.getFirst()));
			}
		}

		return methodsCoveredByTests;
	}

	/**
	 * Checks if at least a single range from the list of {@link Range ranges} overlaps with the specified method the
	 * same way (e.g. covers at least a single line if it is a line range).
	 */
	private static boolean isCovering(Set<Range> coveredRanges, LineBasedRegion lineBasedRegion) {
		// Example: a method on lines 10–20 with covered ranges {3–5, 15–16} counts as covered
		// because 15–16 overlaps it. With {3–5} alone it does not.
		Range methodRange = new Range(lineBasedRegion.getStart(), lineBasedRegion.getEnd());
		// An empty set of covered ranges never covers a method.
		return coveredRanges.stream().anyMatch(methodRange::overlaps);
	}

	private void processChangedMethods(KeyDelta keyDelta) throws StorageException {
		List<String> changedMethods = keyDelta.getAddedOrChangedKeysAsStrings();
		// Returns method infos for the exact changed paths. Each one is checked against the
		// current commit below.
		List<AssociatedMethodInfo> infos = methodInfoIndex.getAssociatedMethodInfosForExactPaths(changedMethods);
		for (AssociatedMethodInfo info : infos) {
			// only method infos updated in the currently processed commit are relevant
			if (info.getLastInfoUpdateCommit().equals(commit)) {
				List<String> predecessorKeys = info.extractPredecessorKeys();
				String newMethodKey = MethodInfoIndex.makeKeyFromPathAndRegion(info.getUniformPath(),
						info.getAssociatedRegion());
				// Moves the coverage recorded under every predecessor key onto the method's
				// current key.
				testsToMethodsMapIndex.applyMethodKeyChanges(predecessorKeys, newMethodKey);
			}
		}
	}

}
