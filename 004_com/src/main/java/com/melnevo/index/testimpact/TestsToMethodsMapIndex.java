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
 * This index maintains a two-way mapping between test cases and the methods they cover. Note that the index is only
 * supposed to store one coverage, i.e. the coverage of the latest executions.
 */
@AIndex(name = TestsToMethodsMapIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class TestsToMethodsMapIndex extends PartitionIndexBase implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "tests-to-methods";

	/** Prefix for tests in the store. */
	private static final String TEST_PREFIX = "t#";

	/** Prefix for methods in the store. */
	private static final String METHOD_PREFIX = "m#";

	/** Placeholder timestamp for method sets that need none. */
	private static final long NO_TIMESTAMP = -1L;

	/** Constructor. */
	public TestsToMethodsMapIndex(IStore store) {
		// The store is shared by two mappings: test keys start with "t#" and map to a MethodSet,
		// method keys start with "m#" and map to a list of tests.
		super(store);
	}

	/** Appends coverage info for the given keys. If there's already coverage for a test, it is replaced. */
	public void appendCoverageInfos(long timestamp, SetMap<PartitionAndPath, String> testMethodsList)
			throws StorageException {
		// keep the order: the update reads the previous coverage before it is overwritten
		updateMethodToTestsMapping(testMethodsList);
		overwriteTestToMethodsMapping(timestamp, testMethodsList);
	}

	/**
	 * Updates the method-to-tests mapping based on the newly gathered coverage.
	 */
	private void updateMethodToTestsMapping(SetMap<PartitionAndPath, String> testMethodsList) throws StorageException {
		// first map of old covered methods
		List<PartitionAndPath> currentExecutedTests = new ArrayList<>(testMethodsList.getKeys());
		// The result is matched to currentExecutedTests by index. An entry is null for a test that
		// has no stored coverage yet.
		List<MethodSet> previouslyCoveredMethods = getMethodsCoveredBy(currentExecutedTests);

		// create a mapping from a method to the tests where we know the mapping must have changed,
		// i.e. methods we see in any of these sets
		Map<String, ArrayList<PartitionAndPath>> methodToTestsMapping =
				getMethodToTestsMapping(mergeSets(testMethodsList.getValues(), previouslyCoveredMethods));

		// now for each tuple of list, see what has changed and update the mapping accordingly.
		// Note that this also takes care of adding empty new information.
		for (int i = 0; i < testMethodsList.size(); i++) {
			// get old methods
			MethodSet oldMethods = previouslyCoveredMethods.get(i);
			// A test without stored coverage counts as having covered nothing, so all of its new
			// methods count as newly executed.
			if (oldMethods == null) {
				oldMethods = new MethodSet(NO_TIMESTAMP);
			}

			PartitionAndPath testCase = currentExecutedTests.get(i);
			// These sets are only diffed and never stored, so they need no timestamp.
			MethodSet newMethods = new MethodSet(NO_TIMESTAMP, testMethodsList.getCollection(testCase));

			// For example, old {a, b} and new {b, c} give "not executed anymore" {a} and "newly
			// executed" {c}, and b's test list is left alone.
			MethodSet methodsNotExecutedAnymore = MethodSet.getRelativeComplement(oldMethods, newMethods);
			MethodSet newlyExecutedMethods = MethodSet.getRelativeComplement(newMethods, oldMethods);

			// update for entries that were not executed anymore
			for (String method : methodsNotExecutedAnymore) {
				// This lookup never returns null, because the mapping has a key for every method
				// in the union of the old and new sets.
				ArrayList<PartitionAndPath> tests = methodToTestsMapping.get(method);
				tests.remove(testCase);
			}

			// update for newly executed methods
			for (String method : newlyExecutedMethods) {
				ArrayList<PartitionAndPath> tests = methodToTestsMapping.get(method);
				tests.add(testCase);
			}
		}

		// Every affected method is written back, including unchanged ones. A list that became
		// empty is stored as an empty list, not removed.
		storeMethodsToTestsMapping(methodToTestsMapping);
	}

	/**
	 * Returns a mapping from the given methods to the tests that have been registered for these so far. If no tests
	 * were registered for a given method, the list will be empty.
	 */
	private Map<String, ArrayList<PartitionAndPath>> getMethodToTestsMapping(Set<String> methods)
			throws StorageException {
		// The set is copied into a list to fix an order, so that the store's results can be
		// matched by index.
		List<String> allAffectedMethods = new ArrayList<>(methods);
		List<ArrayList<PartitionAndPath>> previouslyCoveringTests = getTestsCoveringMethods(allAffectedMethods);

		Map<String, ArrayList<PartitionAndPath>> mapping = new HashMap<>();
		for (int i = 0; i < allAffectedMethods.size(); i++) {
			ArrayList<PartitionAndPath> tests = previouslyCoveringTests.get(i);
			// A method with no stored entry starts with an empty, mutable list, so callers can add
			// to it without a null check.
			if (tests == null) {
				tests = new ArrayList<>();
			}
			mapping.put(allAffectedMethods.get(i), tests);
		}
		return mapping;
	}

	/**
	 * Merges the given set, together with all elements in listOfSets which are not <code>null</code>, into a single
	 * set.
	 */
	private static Set<String> mergeSets(Set<String> startSet, List<MethodSet> listOfSets) {
		// The start set is copied, so adding the previous sets never changes the caller's set.
		Set<String> result = new HashSet<>(startSet);
		for (MethodSet previouslyCoveredMethodSet : listOfSets) {
			if (previouslyCoveredMethodSet != null) {
				result.addAll(previouslyCoveredMethodSet.toSet());
			}
		}
		return result;
	}

	/**
	 * Stores the method-to-tests mapping.
	 */
	private void storeMethodsToTestsMapping(Map<String, ArrayList<PartitionAndPath>> methodToTestsMapping)
			throws StorageException {
		PairList<String, byte[]> updatedEntries = new PairList<>();
		for (String method : methodToTestsMapping.keySet()) {
			updatedEntries.add(makeMethodKey(method), StorageUtils.serialize(methodToTestsMapping.get(method)));
		}
		store.putWithStrings(updatedEntries);
	}

	/**
	 * Returns a list of tests covering the given methods
	 */
	private List<ArrayList<PartitionAndPath>> getTestsCoveringMethods(List<String> methods) throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(makeMethodKeys(methods)));
	}

	/** Overwrites the previous coverage with the given ones. */
	private void overwriteTestToMethodsMapping(long timestamp, SetMap<PartitionAndPath, String> testMethodsList)
			throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();

		for (PartitionAndPath testCase : testMethodsList.getKeys()) {
			String key = makeTestKey(testCase);
			// Only test entries record the timestamp. Method entries hold nothing but the list of
			// tests.
			MethodSet newMethodSet = new MethodSet(timestamp, testMethodsList.getCollection(testCase));
			byte[] value = StorageUtils.serialize(newMethodSet);
			keysValues.add(key, value);
		}

		store.putWithStrings(keysValues);
	}

	/**
	 * Returns a list of {@linkplain MethodSet}s for the given tests.
	 */
	private List<MethodSet> getMethodsCoveredBy(List<PartitionAndPath> tests) throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(makeTestKeys(tests)));
	}

	/**
	 * Creates a key for a given test case.
	 */
	private static String makeTestKey(PartitionAndPath testCase) {
		// Test keys include the partition. Method keys do not, so one method entry collects tests
		// from every partition, and the query methods filter by partition.
		return makeKey(testCase.getPartition(), TEST_PREFIX + testCase.getUniformPath());
	}

	/**
	 * Creates keys for the given list of test cases.
	 */
	private static List<String> makeTestKeys(List<PartitionAndPath> testCases) {
		return CollectionUtils.map(testCases, TestsToMethodsMapIndex::makeTestKey);
	}

	/**
	 * Creates key for a method.
	 */
	private static String makeMethodKey(String method) {
		return METHOD_PREFIX + method;
	}

	/**
	 * Creates keys for a list of methods.
	 */
	private static List<String> makeMethodKeys(List<String> methods) {
		return CollectionUtils.map(methods, TestsToMethodsMapIndex::makeMethodKey);
	}

	/**
	 * Replaces the method keys given by oldMethods with the single key given by newMethod. Note that this
	 * method assumes that the set has *not* been updated yet, i.e. if you change multiple keys, make sure to represent
	 * the original state rather than an updated one.
	 */
	public void applyMethodKeyChanges(List<String> oldMethods, String newMethod) throws StorageException {
		// This is the union of the tests covering any old method. Unknown methods give null and
		// are skipped, and distinct keeps a test that covered two old methods only once.
		List<ArrayList<PartitionAndPath>> testsCoveringMethods = getTestsCoveringMethods(oldMethods);
		ArrayList<PartitionAndPath> mergedTests =
				testsCoveringMethods.stream().filter(Objects::nonNull).flatMap(Collection::stream).distinct()
						.collect(Collectors.toCollection(ArrayList::new));

		// early exit, if the method is not covered yet, we don't have to do anything
		if (mergedTests.isEmpty()) {
			// Old method keys that hold empty lists stay in place on this path.
			return;
		}

		// This matches mergedTests by index. It relies on every test listed under a method also
		// having its own test entry, because null sets are not skipped below.
		List<MethodSet> methodsCoveredByTests = getMethodsCoveredBy(mergedTests);
		PairList<String, byte[]> keyValues = new PairList<>();
		for (MethodSet methodSet : methodsCoveredByTests) {
			// For example, a test covering {A, B, C} with old methods [A, B] and new method N ends
			// up covering {C, N}.
			methodSet.removeAll(oldMethods);
			methodSet.add(newMethod);
		}

		// The old keys are removed before the new key is written. That way, a newMethod equal to
		// one of the old methods is re-created and not deleted.
		store.removeWithStrings(makeMethodKeys(oldMethods));

		// to make sure we do not mess up the order
		for (int i = 0; i < mergedTests.size(); i++) {
			keyValues.add(makeTestKey(mergedTests.get(i)), StorageUtils.serialize(methodsCoveredByTests.get(i)));
		}
		store.putWithStrings(keyValues);
		store.putWithString(makeMethodKey(newMethod), StorageUtils.serialize(mergedTests));
	}

	/**
	 * For the given partitions and the given list of methods this method will return the tests that cover any of the
	 * methods in the given partition grouping them by the method that was covered.
	 */
	public PairList<OffsetBasedRegion, ListMap<String, String>> getAllCoveringTestsForMethodsGrouped(
			Set<String> partitions, List<AssociatedMethodInfo> methods) throws StorageException {
		// A method key is the MethodInfoIndex key of path and region plus the "m#" prefix. It is
		// converted to bytes because store.get takes byte keys.
		List<byte[]> keys = methods.stream().map(m -> MethodInfoIndex
						.makeKeyFromPathAndRegion(m.getUniformPath(), m.getAssociatedRegion())).map(TestsToMethodsMapIndex::makeMethodKey)
				.map(StringUtils::stringToBytes).collect(Collectors.toList());

		return getTestsForKeysGrouped(partitions, keys);
	}

	/**
	 * Returns the tests for the keys provided, grouped by the region of the covered method.
	 * <p>
	 * The result is filtered based on the selected test-environments.
	 */
	private PairList<OffsetBasedRegion, ListMap<String, String>> getTestsForKeysGrouped(Set<String> partitions,
			List<byte[]> keys) throws StorageException {
		List<ArrayList<PartitionAndPath>> values = StorageUtils.deserializeValues(store.get(keys));

		PairList<OffsetBasedRegion, ListMap<String, String>> coverage = new PairList<>();
		for (int i = 0; i < keys.size(); i++) {
			// The prefix is stripped so that MethodInfoIndex can parse the region back out of the
			// key.
			String methodKey = StringUtils.stripPrefix(StringUtils.bytesToString(keys.get(i)), METHOD_PREFIX);
			ListMap<String, String> tests = new ListMap<>();

			ArrayList<PartitionAndPath> value = values.get(i);
			// Uncovered methods are left out entirely, so the result can be shorter than the
			// method list and is not index-aligned with it.
			if (value == null) {
				continue;
			}

			for (PartitionAndPath test : value) {
				// A method covered only in other partitions still gets an entry, with an empty
				// ListMap.
				if (!partitions.contains(test.getPartition())) {
					continue;
				}
				// Tests are grouped by partition, then listed by uniform path.
				tests.add(test.getPartition(), test.getUniformPath());
			}

			OffsetBasedRegion region = MethodInfoIndex.getRegion(methodKey);
			coverage.add(region, tests);
		}

		return coverage;
	}

	/**
	 * For the given partitions and the given list of methods this method will return the tests that cover any of the
	 * methods in the given partition merging them into a global list.
	 */
	public List<PartitionAndPath> getAllCoveringTestsForMethodsMerged(Set<String> partitions,
			List<AssociatedMethodInfo> methods) throws StorageException {
		List<byte[]> keys = methods.stream().map(m -> MethodInfoIndex
						.makeKeyFromPathAndRegion(m.getUniformPath(), m.getAssociatedRegion())).map(TestsToMethodsMapIndex::makeMethodKey)
				.map(StringUtils::stringToBytes).collect(Collectors.toList());

		return getTestsForKeysMerged(partitions, keys);
	}

	/**
	 * Returns a list of tests as <code>{@link PartitionAndPath}</code>s for the keys provided.
	 *
	 * The result is filtered based on the selected test-environments.
	 */
	private List<PartitionAndPath> getTestsForKeysMerged(Set<String> partitions,
			List<byte[]> keys) throws StorageException {
		List<ArrayList<PartitionAndPath>> values = StorageUtils.deserializeValues(store.get(keys));

		// A set keeps each test once even when it covers several methods. The order of the
		// returned list is unspecified.
		Set<PartitionAndPath> coverage = new HashSet<>();
		for (int i = 0; i < keys.size(); i++) {
			ArrayList<PartitionAndPath> value = values.get(i);
			if (value == null) {
				continue;
			}

			for (PartitionAndPath test : value) {
				if (!partitions.contains(test.getPartition())) {
					continue;
				}
				coverage.add(test);
			}
		}

		return new ArrayList<>(coverage);
	}

	/**
	 * Deletes the given tests from the index.
	 */
	public void deleteTests(List<PartitionAndPath> testPartitionAndUniformPaths) throws StorageException {
		// This is matched to the given tests by index. The mapping holds only methods that these
		// tests covered.
		List<MethodSet> coveredMethods = getMethodsCoveredBy(testPartitionAndUniformPaths);
		Map<String, ArrayList<PartitionAndPath>> methodToTestsMapping =
				getMethodToTestsMapping(mergeSets(Collections.emptySet(), coveredMethods));

		// now update the corresponding methods
		for (int i = 0; i < testPartitionAndUniformPaths.size(); i++) {
			// get old methods
			MethodSet oldMethods = coveredMethods.get(i);
			// An unknown test has no methods to update, but its key is still included in the
			// removal at the end.
			if (oldMethods == null) {
				continue;
			}

			PartitionAndPath testCase = testPartitionAndUniformPaths.get(i);

			// remove the test from each method it covered
			for (String method : oldMethods) {
				ArrayList<PartitionAndPath> tests = methodToTestsMapping.get(method);
				tests.remove(testCase);
			}
		}

		// put methods and remove concerning tests
		storeMethodsToTestsMapping(methodToTestsMapping);
		store.removeWithStrings(makeTestKeys(testPartitionAndUniformPaths));
	}

	/** Returns the methods covered by the given test case. */
	public List<String> getMethodsCoveredBy(PartitionAndPath testCase) throws StorageException {
		// A test with no entry yields an empty list, not null.
		MethodSet methodSet = StorageUtils.deserialize(store.getWithString(makeTestKey(testCase)));
		if (methodSet == null) {
			return Collections.emptyList();
		}
		return methodSet.toList();
	}
}
