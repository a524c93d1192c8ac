package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maintains the tests to methods mapping index. Maps from {@code test case -> covered methods} and {@code methods ->
 * covering tests}. (t#)PathId -> Covered (m#)MethodPathIds / (m#)MethodPathId -> Covering (t#) PathIds If a control
 * flow change occurs, we have to change the coverage mapping from t# -> m# and the test -> method mapping from m# ->
 * t#
 */
@AIndex(name = TestsToMethodsMapIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class TestsToMethodsMapIndex extends PartitionIndexBase implements IProjectIndex {

	/** The name of the denoted index. */
	public static final String INDEX_NAME = "tests-to-methods";

	/** Prefix for the test case path ids in the key prefix. */
	private static final String TEST_PREFIX = "t#";

	/** Prefix for the method path ids in the key prefix. A list of all tests affected by a methodPathId. */
	private static final String METHOD_PREFIX = "m#";

	/** Signifies that no timestamp is available */
	private static final long NO_TIMESTAMP = -1L;

	/** Constructor. */
	public TestsToMethodsMapIndex(IStore store) {
		super(store);
	}

	/**
	 * First updates the mapping {@code method -> tests} then calls
	 * {@link TestsToMethodsMapIndex#overwriteTestToMethodsMapping(long, SetMap)}.
	 */
	public void appendCoverageInfos(long timestamp, SetMap<PartitionAndPath, String> testMethodsList)
			throws StorageException {
		// This must run before the t# entries are overwritten. It reads the old t# method sets to
		// find lost and gained methods, and after the overwrite old and new would be equal.
		updateMethodToTestsMapping(testMethodsList);
		overwriteTestToMethodsMapping(timestamp, testMethodsList);
	}

	/**
	 * Updates the {@code method -> tests} mapping (i.e. the ({@code m#})* keys stored in this index.
	 */
	private void updateMethodToTestsMapping(SetMap<PartitionAndPath, String> testMethodsList)
			throws StorageException {
		// make possible to iterate in the same order over two different lists
		List<PartitionAndPath> currentExecutedTests = new ArrayList<>(testMethodsList.getKeys());
		// get (old) list of all methods that are now stored
		List<MethodSet> previouslyCoveredMethods = getMethodsCoveredBy(currentExecutedTests);
		// prepare (create) mapping from methods -> tests
		// note that the mapping method -> tests will be inserted in the
		// methodToTestsMapping-List
		// even though it is already in the store. This is necessary since we can't put
		// elements in the store, we have to update the whole structure.
		Map<String, ArrayList<PartitionAndPath>> methodToTestsMapping = getMethodToTestsMapping(
				mergeSets(testMethodsList.getValues(), previouslyCoveredMethods));

		// update methods to tests mapping each executed test
		for (int i = 0; i < testMethodsList.size(); i++) {
			// get old set of methods. If a test has been executed now but was not in the
			// storage so far, old set will be null and we set oldMethods to the empty set.
			MethodSet oldMethods = previouslyCoveredMethods.get(i);
			// A test with no stored t# entry has never covered anything, so every method it covers
			// now counts as newly covered.
			if (oldMethods == null) {
				oldMethods = new MethodSet(NO_TIMESTAMP);
			}
			// PathId of the executed test case
			PartitionAndPath testCase = currentExecutedTests.get(i);
			// now also make a set of all output methods (here:methods covered by
			// pathId) to then calculate the methods that "lost" cov. so far
			MethodSet newMethods = new MethodSet(NO_TIMESTAMP, testMethodsList.getCollection(testCase));
			// methods which are no longer covered by pathId
			MethodSet methodsNotExecutedAnymore = MethodSet.getRelativeComplement(oldMethods, newMethods);
			// methods which are newly covered by pathId
			MethodSet newlyExecutedMethods = MethodSet.getRelativeComplement(newMethods, oldMethods);
			// now remove test case from all "lost coverage" methods
			for (String method : methodsNotExecutedAnymore) {
				// Never null here, because the mapping was built from the union of old and new
				// method sets.
				ArrayList<PartitionAndPath> tests = methodToTestsMapping.get(method);
				tests.remove(testCase);
			}
			// now add test case to all methods that gained cov. so far (N)
			for (String method : newlyExecutedMethods) {
				ArrayList<PartitionAndPath> tests = methodToTestsMapping.get(method);
				// The test is added only for methods it did not cover before. As long as both
				// directions agree, each test appears at most once per list.
				tests.add(testCase);
			}
		}
		// now store all covered lists
		storeMethodsToTestsMapping(methodToTestsMapping);
	}

	/**
	 * Returns a {@code method -> tests} mapping for the given {@code methods}.
	 */
	private Map<String, ArrayList<PartitionAndPath>> getMethodToTestsMapping(Set<String> methods)
			throws StorageException {
		// get list T(m) of all tests that covered those methods so far (needed later)
		// i.e. MethodPathIds -> TestCaseIDs
		List<String> allAffectedMethods = new ArrayList<>(methods);
		// get list of ALL lists of test cases that (previously) covered methods. In
		// order to store for each method which tests cover,
		// we first have to get which tests were stored so far at the given Paths
		List<ArrayList<PartitionAndPath>> previouslyCoveringTests = getTestsCoveringMethods(allAffectedMethods);
		// create a mapping from methods -> tests. We need this since we can't get single
		// values from the store but have to update the whole list at once.
		Map<String, ArrayList<PartitionAndPath>> mapping = new HashMap<>();
		// Results are positional: previouslyCoveringTests.get(i) belongs to
		// allAffectedMethods.get(i).
		for (int i = 0; i < allAffectedMethods.size(); i++) {
			ArrayList<PartitionAndPath> tests = previouslyCoveringTests.get(i);
			// A method with no m# entry starts with an empty list so callers can add to it
			// directly.
			if (tests == null) {
				tests = new ArrayList<>();
			}
			mapping.put(allAffectedMethods.get(i), tests);
		}
		return mapping;
	}

	/**
	 * Returns the union of all elements in {@code startSet} and all {@code listOfSets}.
	 */
	private static Set<String> mergeSets(Set<String> startSet, List<MethodSet> listOfSets) {
		// The input is copied so that testMethodsList's key set is not changed.
		Set<String> result = new HashSet<>(startSet);
		for (MethodSet previouslyCoveredMethodSet : listOfSets) {
			if (previouslyCoveredMethodSet != null) {
				result.addAll(previouslyCoveredMethodSet.toSet());
			}
		}
		return result;
	}

	/**
	 * Stores a {@code method -> tests} mapping to this index's {@link #store}.
	 */
	private void storeMethodsToTestsMapping(Map<String, ArrayList<PartitionAndPath>> methodToTestsMapping)
			throws StorageException {
		// Methods whose test list became empty are written with an empty list, not removed.
		PairList<String, byte[]> updatedEntries = new PairList<>();
		for (String method : methodToTestsMapping.keySet()) {
			updatedEntries.add(makeMethodKey(method),
					StorageUtils.serialize(methodToTestsMapping.get(method)));
		}
		store.putWithStrings(updatedEntries);
	}

	/**
	 * Returns a list of {@link ArrayList} for each given method. A single element of this list corresponds to a set of
	 * test cases which cover a single method which is given to this method by list T(m).
	 */
	private List<ArrayList<PartitionAndPath>> getTestsCoveringMethods(List<String> methods) throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(makeMethodKeys(methods)));
	}

	/**
	 * Inserts every element of {@code testMethodsList} into the index with the mapping {@code testPathId -> methods},
	 * using the {@code timestamp} as {@link MethodSet} version.
	 */
	private void overwriteTestToMethodsMapping(long timestamp,
			SetMap<PartitionAndPath, String> testMethodsList) throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();
		for (PartitionAndPath testCase : testMethodsList.getKeys()) {
			// Test keys carry the partition, for example partition p and test path x give
			// makeKey(p, "t#x").
			String key = makeTestKey(testCase);
			MethodSet newMethodSet = new MethodSet(timestamp, testMethodsList.getCollection(testCase));
			// The whole entry is replaced. Methods from a previous run of this test do not survive
			// unless covered again.
			byte[] value = StorageUtils.serialize(newMethodSet);
			keysValues.add(key, value);
		}
		store.putWithStrings(keysValues);
	}

	/**
	 * Returns a list of {@link MethodSet} for each given test. A single element of this list corresponds to a set of
	 * all method path IDs covered by a given test.
	 */
	private List<MethodSet> getMethodsCoveredBy(List<PartitionAndPath> tests) throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(makeTestKeys(tests)));
	}

	/**
	 * Returns the key for a test ID.
	 */
	private static String makeTestKey(PartitionAndPath testCase) {
		return makeKey(testCase.getPartition(), TEST_PREFIX + testCase.getUniformPath());
	}

	/**
	 * Returns the keys for the given test IDs.
	 */
	private static List<String> makeTestKeys(List<PartitionAndPath> testCases) {
		return CollectionUtils.map(testCases, TestsToMethodsMapIndex::makeTestKey);
	}

	/**
	 * Returns the key for the given methodPathId.
	 */
	private static String makeMethodKey(String method) {
		// Method keys carry no partition. One m# entry lists tests of every partition, which is
		// why lookups filter by partition.
		return METHOD_PREFIX + method;
	}

	/**
	 * Returns the keys for the given methodPathIds.
	 */
	private static List<String> makeMethodKeys(List<String> methods) {
		return CollectionUtils.map(methods, TestsToMethodsMapIndex::makeMethodKey);
	}

	/**
	 * When a method-key is changed, we need to adapt {@code test -> method} and {@code method -> test} mapping.
	 */
	public void applyMethodKeyChanges(List<String> oldMethods, String newMethod) throws StorageException {
		// The set of tests to update coverage of
		List<ArrayList<PartitionAndPath>> testsCoveringMethods = getTestsCoveringMethods(oldMethods);

		// Old keys without an m# entry give null and are skipped. A test covering several old
		// methods is listed once.
		ArrayList<PartitionAndPath> mergedTests = testsCoveringMethods.stream().filter(Objects::nonNull)
				.flatMap(Collection::stream).distinct().collect(Collectors.toCollection(ArrayList::new));

		// When no test covers any old key, nothing is changed and the new key gets no entry.
		if (mergedTests.isEmpty()) {
			return;
		}

		// The set of methods to replace
		List<MethodSet> methodsCoveredByTests = getMethodsCoveredBy(mergedTests);

		PairList<String, byte[]> keyValues = new PairList<>();

		for (MethodSet methodSet : methodsCoveredByTests) {
			methodSet.removeAll(oldMethods);
			methodSet.add(newMethod);
		}

		// The old m# entries are removed before the new one is written. If the new key equals an
		// old key, the final put restores it.
		store.removeWithStrings(makeMethodKeys(oldMethods));

		for (int i = 0; i < mergedTests.size(); i++) {
			keyValues.add(makeTestKey(mergedTests.get(i)), StorageUtils.serialize(methodsCoveredByTests.get(i)));
		}

		// Update the mapping for the current method to contain exactly all tests that cover the old methods
		store.putWithStrings(keyValues);
		store.putWithString(makeMethodKey(newMethod), StorageUtils.serialize(mergedTests));
	}

	/**
	 * Returns, for each given {@link AssociatedMethodInfo AssociatedMethodInfos} that is covered, its region and the
	 * {@link PartitionAndPath testcases} which cover this method, grouped by partition.
	 */
	public PairList<OffsetBasedRegion, ListMap<String, String>> getAllCoveringTestsForMethodsGrouped(Set<String> partitions, List<AssociatedMethodInfo> methods) throws StorageException {
		// Builds the same "m#" + method key as the stored entries, as bytes for the byte-keyed
		// store lookup.
		List<byte[]> keys = methods.stream().map(m -> MethodInfoIndex.makeKeyFromPathAndRegion(m.getUniformPath(), m.getAssociatedRegion())).map(TestsToMethodsMapIndex::makeMethodKey)
				.map(StringUtils::stringToBytes).collect(Collectors.toList());
		return getTestsForKeysGrouped(partitions, keys);
	}

	/**
	 * Returns, for each given key that is covered, the method region and the {@link PartitionAndPath test cases}
	 * which cover this method, grouped by partition.
	 *
	 * @param methodKeys
	 *            The keys to get the tests for.
	 */
	private PairList<OffsetBasedRegion, ListMap<String, String>> getTestsForKeysGrouped(Set<String> partitions, List<byte[]> methodKeys)
			throws StorageException {
		List<ArrayList<PartitionAndPath>> testsPerMethod = StorageUtils.deserializeValues(store.get(methodKeys));
		PairList<OffsetBasedRegion, ListMap<String, String>> coverage = new PairList<>();
		for (int i = 0; i < methodKeys.size(); i++) {
			ArrayList<PartitionAndPath> tests = testsPerMethod.get(i);
			// Methods without an m# entry are left out. The result can be shorter than the input
			// list, so positions do not match it.
			if (tests != null) {
				ListMap<String, String> testPathsByPartition = new ListMap<>();
				for (PartitionAndPath test : tests) {
					// Tests from partitions not asked for are dropped. A covered method can still
					// be returned with an empty grouping.
					if (partitions.contains(test.getPartition())) {
						testPathsByPartition.add(test.getPartition(), test.getUniformPath());
					}
				}

				// The prefix is stripped to get back the MethodInfoIndex key, from which the
				// region is read.
				String methodKey = StringUtils.stripPrefix(StringUtils.bytesToString(methodKeys.get(i)), METHOD_PREFIX);
				OffsetBasedRegion region = MethodInfoIndex.getRegion(methodKey);
				coverage.add(region, testPathsByPartition);
			}

		}
		return coverage;
	}

	/**
	 * Returns a merged and unique list of all {@link PartitionAndPath testcases} which cover any of the given
	 * {@link AssociatedMethodInfo AssociatedMethodInfos}.
	 */
	public List<PartitionAndPath> getAllCoveringTestsForMethodsMerged(Set<String> partitions, List<AssociatedMethodInfo> methods) throws StorageException {
		List<byte[]> keys = methods.stream().map(m -> MethodInfoIndex.makeKeyFromPathAndRegion(m.getUniformPath(), m.getAssociatedRegion())).map(TestsToMethodsMapIndex::makeMethodKey)
				.map(StringUtils::stringToBytes).collect(Collectors.toList());
		return getTestsForKeysMerged(partitions, keys);
	}

	/**
	 * Returns a merged and unique list which contains all {@link PartitionAndPath test cases} covering the provided
	 * method keys.
	 *
	 * @param keys
	 *            The keys to get the tests for.
	 */
	private List<PartitionAndPath> getTestsForKeysMerged(Set<String> partitions, List<byte[]> keys)
			throws StorageException {
		List<ArrayList<PartitionAndPath>> values = StorageUtils
				.deserializeValues(store.get(keys));
		// The set removes duplicates when a test covers several of the methods. The order of the
		// returned list is unspecified.
		Set<PartitionAndPath> coverage = new HashSet<>();
		for (int i = 0; i < keys.size(); i++) {
			ArrayList<PartitionAndPath> value = values.get(i);
			if (value != null) {
				for (PartitionAndPath test : value) {
					if (partitions.contains(test.getPartition())) {
						coverage.add(test);
					}
				}
			}
		}

		return new ArrayList<>(coverage);
	}

	/**
	 * Removes the provided tests from both directions of the test-coverage mapping.
	 */
	public void deleteTests(List<PartitionAndPath> testPartitionAndUniformPaths) throws StorageException {
		// Tests without a t# entry give null. They have nothing to remove from the m# side, but
		// their key is still deleted below.
		List<MethodSet> coveredMethods = getMethodsCoveredBy(testPartitionAndUniformPaths);
		Map<String, ArrayList<PartitionAndPath>> methodToTestsMapping = getMethodToTestsMapping(
				mergeSets(Collections.emptySet(), coveredMethods));

		// remove current test case from the previous methods -> test mappings
		for (int i = 0; i < testPartitionAndUniformPaths.size(); i++) {
			MethodSet oldMethods = coveredMethods.get(i);
			if (oldMethods != null) {
				PartitionAndPath testCase = testPartitionAndUniformPaths.get(i);
				for (String method : oldMethods) {
					// Never null, because the mapping contains every method of every non-null
					// covered set.
					ArrayList<PartitionAndPath> tests = methodToTestsMapping.get(method);
					tests.remove(testCase);
				}
			}

		}

		// at last update this index:
		// 1. update and store all methods tests mappings mapping
		storeMethodsToTestsMapping(methodToTestsMapping);
		// 2. finally remove the entries of the test methods mapping
		store.removeWithStrings(makeTestKeys(testPartitionAndUniformPaths));
	}

	/**
	 * Returns a list of all covered {@code method path} IDs of the given {@link PartitionAndPath testCase}.
	 */
	public List<String> getMethodsCoveredBy(PartitionAndPath testCase) throws StorageException {
		MethodSet methodSet = StorageUtils.deserialize(store.getWithString(makeTestKey(testCase)));

		// An unknown test yields an empty list instead of null.
		if (methodSet == null) {
			return Collections.emptyList();
		}
		return methodSet.toList();
	}

}
