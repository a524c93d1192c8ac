/*
 * Decides whether two commits' Gerrit refs put them in one order: refs are grouped by change-set
 * name, a number is taken from the last part of each ref name, and every number pair across the
 * two sets must compare the same way. The private methods share the observed sign and the
 * inconsistency flag as instance state, and findConsistentSorting resets that state at the start
 * of each call, so calls must not overlap on one instance.
 */
package com.melnevo.index.repository.git.gerrit;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.Ref;

/**
 * Checks whether the change numbers in two sets of Gerrit refs imply one
 * consistent order.
 */
class GerritSortingConsistencyChecker {
	/**
	 * Empty until the first pair is compared; after that it holds the Integer.compareTo result of
	 * -1, 0 or 1 that every later pair must match.
	 */
	private Optional<Integer> sortingObservedSoFar;
	private boolean inconsistencyDetected;
	private final ILogger logger;

	public GerritSortingConsistencyChecker(ILogger logger) {
		this.logger = logger;
	}

	private void init() {
		sortingObservedSoFar = Optional.empty();
		inconsistencyDetected = false;
	}

	/**
	 * Returns empty when there is no common change-set name or when any pair disagrees, and
	 * otherwise the one sign shared by all pairs.
	 */
	public Optional<Integer> findConsistentSorting(Set<Ref> refs1, Set<Ref> refs2,
			Set<String> changeSetNamesInBothRefs) {
		init();
		for (String changeSetName : changeSetNamesInBothRefs) {
			Set<Integer> changeIdsForChangeSetName1 = extractChangeIds(refs1, changeSetName);
			Set<Integer> changeIdsForChangeSetName2 = extractChangeIds(refs2, changeSetName);
			computeConsistencyOnChangesets(changeIdsForChangeSetName1, changeIdsForChangeSetName2);
			if (inconsistencyDetected) {
				logger.warn("Ambiguous refs for " + changeSetName + ": refs1 " + refs1 + ", refs2 " + refs2 + ".");
				return Optional.empty();
			}
		}
		return sortingObservedSoFar;
	}

	private void computeConsistencyOnChangesets(Set<Integer> changeIdsForChangeSetName1,
			Set<Integer> changeIdsForChangeSetName2) {
		for (Integer changeId1 : changeIdsForChangeSetName1) {
			for (Integer changeId2 : changeIdsForChangeSetName2) {
				computeConsistencyOnChanges(changeId1, changeId2);
				if (inconsistencyDetected) {
					return;
				}
			}
		}
	}

	private void computeConsistencyOnChanges(Integer changeId1, Integer changeId2) {
		// For example numbers {3} against {5, 1}: 3 against 5 stores -1, then 3 against 1 gives 1,
		// which differs and sets the inconsistency flag.
		int sorting = changeId1.compareTo(changeId2);
		if (!sortingObservedSoFar.isPresent()) {
			sortingObservedSoFar = Optional.of(sorting);
		}
		if (!sortingObservedSoFar.get().equals(sorting)) {
			inconsistencyDetected = true;
		}
	}

	/**
	 * A matching ref whose last part is not a number makes Integer.valueOf throw
	 * NumberFormatException, and equal numbers collapse into one set entry.
	 */
	static Set<Integer> extractChangeIds(Set<Ref> refs, String changeSetName) {
		return refs.stream().map(Ref::getName)
				.filter(refName -> changeSetName.equals(StringUtils.removeLastPart(refName, '/')))
				.map(refName -> Integer.valueOf(StringUtils.getLastPart(refName, "/"))).collect(Collectors.toSet());
	}

}
