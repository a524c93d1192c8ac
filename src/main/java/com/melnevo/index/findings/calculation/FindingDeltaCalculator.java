package com.melnevo.index.findings.calculation;

import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Computes which tracked findings under a path were added, deleted or lie in changed code between
 * two commits, then narrows the result with the user's filter settings.
 */
public class FindingDeltaCalculator {

	/**
	 * Compute the finding delta between the two provided commits.
	 *
	 * @param uniformPath,
	 *            the path of the root element or path of the folder for which
	 *            all of the children should be considered
	 * @param start,
	 *            commit from which the delta is computed. it is the state
	 *            before the changes in question take place
	 * @param end,
	 *            commit until which the delta is compute, meaning all the
	 *            changes between the start and end commit will be included.
	 * @param filterSettings,
	 *            the settings to filter the findings before returning them, like
	 *            category, groups, assessment.
	 * @param excludeFindingsBeforeStart,
	 *            whether added findings that were created before the start
	 *            commit are left out.
	 * @param numericDeltaOnly,
	 *            whether only the counts of the filtered findings are returned.
	 * @return the finding delta between the requested commits
	 */
	public static FindingDelta computeDelta(String uniformPath, CommitDescriptor start, CommitDescriptor end,
			FindingsFilterSettings filterSettings,
											boolean excludeFindingsBeforeStart, boolean numericDeltaOnly,
											FindingsCalculationInfo calculationInfo)
			throws StorageException, ServiceException {

		// Holds every finding at the start commit. It becomes the deleted set only once the common
		// IDs are removed below.
		Map<String, TrackedFinding> deletedFindings = getFindings(uniformPath, start, calculationInfo);
		// Holds every finding at the end commit until the common IDs are removed below.
		Map<String, TrackedFinding> addedFindings = getFindings(uniformPath, end, calculationInfo);

		Set<String> commonFindings = CollectionUtils.intersectionSet(deletedFindings.keySet(),
				addedFindings.keySet());

		// Must run before the common IDs are removed from addedFindings, because the candidates
		// are looked up there by those IDs. It therefore uses the end-commit versions of the
		// common findings.
		List<TrackedFinding> changedCodeFindings = getFindingsInChangedCode(start, end, addedFindings, commonFindings,
				calculationInfo);

		// Removing through the key set views drops the entries from the maps. What remains is
		// findings only at start (deleted) and findings only at end (added).
		deletedFindings.keySet().removeAll(commonFindings);
		addedFindings.keySet().removeAll(commonFindings);

		// exclude findings created before the start commit
		if (excludeFindingsBeforeStart) {
			// Runs before the summary is built, so excluded findings count neither in the summary
			// nor in the delta.
			filterFindingsCreatedBeforeStart(addedFindings, start);
		}

		// Pass all findings to compute the finding summary and categories.
		List<TrackedFinding> allFindings = new ArrayList<>();
		allFindings.addAll(deletedFindings.values());
		allFindings.addAll(changedCodeFindings);
		allFindings.addAll(addedFindings.values());

		// Built from the findings before the user filters below, so its categories show totals the
		// filters do not narrow.
		List<FindingsSummaryCategoryInfo> findingSummary = FindingsSummaryCalculator
				.createFindingsSummary(allFindings, false, calculationInfo);

		SchemaAwareStorageSystem projectStorageSystem = calculationInfo.getProjectStorageSystem();
		List<TrackedFinding> filteredAddedFindings = filterFindings(addedFindings.values(), filterSettings,
				projectStorageSystem);
		List<TrackedFinding> filteredChangedCodeFindings = filterFindings(changedCodeFindings, filterSettings,
				projectStorageSystem);
		List<TrackedFinding> filteredDeletedFindings = filterFindings(deletedFindings.values(), filterSettings,
				projectStorageSystem);

		// The numeric path reports filtered counts, returns no summary and skips the death commit
		// lookup.
		if (numericDeltaOnly) {
			return new FindingDelta(CollectionUtils.emptyList(), CollectionUtils.emptyList(),
					CollectionUtils.emptyList(), filteredAddedFindings.size(), filteredChangedCodeFindings.size(),
					filteredDeletedFindings.size(), null);
		}

		// Only the full delta pays for the extra reads at the branch head.
		updateDeathTimestamps(uniformPath, end, filteredAddedFindings, filteredChangedCodeFindings,calculationInfo);

		// The lists are filtered, while the counts are those of all added, changed and deleted
		// findings.
		return new FindingDelta(filteredAddedFindings, filteredChangedCodeFindings, filteredDeletedFindings,
				addedFindings.size(), changedCodeFindings.size(), deletedFindings.size(), findingSummary);
	}

	/**
	 * Filters out any findings that were created before the given start commit
	 */
	private static void filterFindingsCreatedBeforeStart(Map<String, TrackedFinding> findings,
			CommitDescriptor start) {
		// Keys are collected first and removed after the loop, since removing from the key set
		// while iterating it would throw ConcurrentModificationException.
		Set<String> findingsToRemove = new HashSet<>();
		for (String finding : findings.keySet()) {
			// Strictly earlier, so a finding born at exactly the start timestamp is kept.
			if (findings.get(finding).getBirthCommit().getTimestamp() < start.getTimestamp()) {
				findingsToRemove.add(finding);
			}
		}
		findings.keySet().removeAll(findingsToRemove);
	}

	/**
	 * Updates the death commits of those added and changed findings that no
	 * longer exist at the latest commit of the end branch.
	 */
	private static void updateDeathTimestamps(String uniformPath, CommitDescriptor end, List<TrackedFinding> filteredAddedFindings,
			List<TrackedFinding> filteredChangedCodeFindings, FindingsCalculationInfo calculationInfo)
			throws StorageException {
		// Findings present at the latest commit of the end branch are still alive. Only the others
		// can have a death commit to fill in.
		Set<String> currentFindingsIds = getFindings(uniformPath, CommitDescriptor.latestOnBranch(end.getBranchName()),
				calculationInfo).keySet();

		List<TrackedFinding> removedFindingsToUpdate = CollectionUtils.filter(filteredAddedFindings,
				finding -> !currentFindingsIds.contains(finding.getId()));
		removedFindingsToUpdate.addAll(CollectionUtils.filter(filteredChangedCodeFindings,
				finding -> !currentFindingsIds.contains(finding.getId())));

		// Findings missing from the returned map keep their current death commit through the
		// getOrDefault fallback below.
		Map<String, TrackedFinding> updatedRemovedFindings = getFindingsWithUpdatedDeathTimestamp(
				removedFindingsToUpdate, end, calculationInfo);

		// refresh updated findings (changes to death commit) in the delta lists
		filteredAddedFindings.forEach(finding -> finding.setDeathCommit(
				updatedRemovedFindings.getOrDefault(finding.getId(), finding).getDeathCommit()));

		filteredChangedCodeFindings.forEach(finding -> finding.setDeathCommit(
				updatedRemovedFindings.getOrDefault(finding.getId(), finding).getDeathCommit()));
	}

	/**
	 * Filters the list by category, groups, assessment, a given regex filter
	 * and membership in tasks
	 */
	private static List<TrackedFinding> filterFindings(Collection<TrackedFinding> findings,
			FindingsFilterSettings filterSettings, SchemaAwareStorageSystem projectStorageSystem)
			throws ServiceException, StorageException {
		// Each step returns the survivors of the previous one: category and groups, then
		// assessment, regex and tasks. The first step always builds a new list, so the passed
		// collection is not changed.
		List<TrackedFinding> result = FindingFilterUtils.filterByCategoryAndGroups(findings, filterSettings);
		result = FindingFilterUtils.filterByAssessment(result, filterSettings);
		result = FindingFilterUtils.filterByRegex(result, filterSettings);
		return FindingFilterUtils.filterTaskRelatedFindings(result,
				projectStorageSystem.openProjectIndex(TaskIndex.class, null), filterSettings);
	}

	/**
	 * Returns the findings with the given keys that lie in code changed between
	 * the start and end commit
	 */
	private static List<TrackedFinding> getFindingsInChangedCode(CommitDescriptor start, CommitDescriptor end,
			Map<String, TrackedFinding> findings, Set<String> findingsKeys,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		List<TrackedFinding> findingsInChangedCode = new ArrayList<>();
		// Every key is expected to be in the map; a missing one would add null to the list.
		for (String key : findingsKeys) {
			findingsInChangedCode.add(findings.get(key));
		}

		// The change index is read as of the end commit, and findings are reduced to code changed
		// since the start timestamp.
		CodeChangeIndex codeChangeIndex = calculationInfo.getProjectStorageSystem().openProjectIndex(
				CodeChangeIndex.class, HistoryAccessOption.readTimestamp(end.getBranchName(), end.getTimestamp()));

		return codeChangeIndex.reduceToFindingsInChangedCode(findingsInChangedCode, start.getTimestamp(),
				calculationInfo.getLogger());
	}

	/**
	 * Get the findings for the requested commit
	 */
	private static Map<String, TrackedFinding> getFindings(String uniformPath, CommitDescriptor commit,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		return FindingsServiceUtils.getFindingsAtCommit(uniformPath,
				getTrackedFindingsHistoryAccessOption(commit), calculationInfo);
	}

	/**
	 * Returns the correct access option based on the given commit to use for
	 * opening the tracked findings index.
	 */
	private static HistoryAccessOption getTrackedFindingsHistoryAccessOption(CommitDescriptor commit) {
		// Reads the index state of the commit's branch as of the commit's timestamp.
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/**
	 * Gets the updated findings, with the new death commit, for the filtered removed findings list.
	 */
	private static Map<String, TrackedFinding> getFindingsWithUpdatedDeathTimestamp(
			List<TrackedFinding> filteredFindings, CommitDescriptor end, FindingsCalculationInfo calculationInfo)
			throws StorageException {
		// Read at the branch head rather than at the end commit, so death commits set after the
		// end commit are seen.
		TrackedFindingsByIdIndex headIndex = calculationInfo.getProjectStorageSystem().openProjectIndex(
				TrackedFindingsByIdIndex.class, HistoryAccessOption.readHead(end.getBranchName()));

		List<String> allIds = CollectionUtils.map(filteredFindings, TrackedFinding::getId);
		Map<String, TrackedFinding> updatedFindingsMap = new HashMap<>();

		// The pairing below assumes getValues returns one entry per requested ID, in the same
		// order, with null where the head has no finding for that ID.
		List<TrackedFinding> updatedFindings = headIndex.getValues(allIds);

		for (int i = 0; i < updatedFindings.size(); i++) {
			if (updatedFindings.get(i) != null) {
				TrackedFinding trackedFinding = filteredFindings.get(i);
				// The finding from the delta list is changed in place. Its other data stays as of
				// the end commit, and only the death commit comes from the head.
				trackedFinding.setDeathCommit(updatedFindings.get(i).getDeathCommit());
				updatedFindingsMap.put(trackedFinding.getId(), trackedFinding);
			}
		}

		return updatedFindingsMap;
	}

}
