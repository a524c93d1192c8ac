package com.melnevo.index.tracking;

import com.google.common.base.Functions;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.metrics.FindingsCountMetricUtils;
import com.melnevo.index.tracking.algorithm.ContentBasedTrackingAlgorithm;
import com.melnevo.index.tracking.algorithm.ITrackingAlgorithm;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.DerivedFindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndexBase;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/** Tracks findings over multiple commits. */
@ASolmeRioProcessor(description = "Tracks findings over"
		+ " multiple revisions.")
public class IndexBasedFindingsTracker extends SolmeRioProcessorBase {

	/** The findings index. */
	private FindingsIndex plainFindingsIndex;

	/** The findings delta between the last and this commit. */
	private KeyDelta plainFindingsDelta;

	/** The derived findings index. */
	private DerivedFindingsIndex derivedFindingsIndex;

	/** The findings delta between the last and this commit for derived findings. */
	private KeyDelta derivedFindingsDelta;

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The history index. */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "r-index", description = "The history index.")
	public ElementHistoryIndex historyIndex;

	/** The tracked findings index for the current commit. */
	private TrackedFindingsIndex trackedFindingsIndex;

	/** The tracked findings indexes of all parent commits. */
	private List<TrackedFindingsIndex> previousTrackedFindingsIndexes;

	/** The tracked findings by ID index for the current commit. */
	private TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/** The tracked findings by ID indexes of all parent commits. */
	private List<TrackedFindingsByIdIndex> previousTrackedFindingsByIdIndexes;

	/** The index to store the finding churn lists. */
	@ASolmeRioFieldParameter(parameter = "finding-churn-list", attribute = "rw-index", description = "The index to store finding churn lists.")
	public FindingChurnListIndex findingChurnListIndex;

	/** The index to store the finding churn counts. */
	@ASolmeRioFieldParameter(parameter = "finding-churn-count", attribute = "rw-index", description = "The index to store the finding churn counts.")
	public FindingChurnCountIndex findingChurnCountIndex;

	/** The index to read code changes from. */
	@ASolmeRioFieldParameter(parameter = "code-change", attribute = "r-index", description = "The index to read code changes from.")
	public CodeChangeIndex codeChangeIndex;

	/** The index to read commit information from. */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index", description = "The index to read commit information from.")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** The strategy to use for tracking. */
	private ITrackingAlgorithm trackingAlgorithm;

	/** The metric index to write the findings count to. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The metric index to write the findings count to.")
	public MetricsIndex metricsIndex;

	/** The tracked findings grouped by uniform path. */
	private final ListMap<String, TrackedFinding> uniformPathToTrackedFindings = new ListMap<>();

	/** Association between temporary findings and the new version. */
	private final Map<String, TrackedFinding> newToOldAssociationMap = new HashMap<>();

	/** All findings which have been created from the findings indexes. */
	private final List<TrackedFinding> allCreatedFindings = new ArrayList<>();

	/** Set to store all finding IDs which already exist */
	private final Set<String> usedIds = new HashSet<>();

	/** Set of keys which were added by the current commit. */
	private final Set<String> allAddedFindingsKeys = new HashSet<>();

	/** Set of keys which were deleted by the current commit. */
	private final Set<String> allDeletedFindingsKeys = new HashSet<>();

	/** The default branch name. */
	private String defaultBranchName;

	/** The content index that contains the associated content for each finding for the current commit. */
	private TokenElementIndex newContentIndex;

	/** The content index of the first parent commit, or the current one if there is no parent. */
	private TokenElementIndex oldContentIndex;

	/** The content indexes that contain the associated content for each finding of all parent commits. */
	private List<TokenElementIndex> oldContentIndexes;

	/** The index used for reading the blacklisted findings from. */
	@ASolmeRioFieldParameter(parameter = "finding-blacklist", attribute = "r-index", description = "The index used for reading the blacklisted findings from.")
	public FindingBlacklistIndex blacklistIndex;

	/** Sets the content indexes of the current and the parent commits. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The content information.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The raw store.") TokenElementIndex newContentIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The parent revisions of the store.") TokenElementIndex[] oldContentIndexes) {
		this.newContentIndex = newContentIndex;
		this.oldContentIndexes = Arrays.asList(oldContentIndexes);
		// Without a parent the current content also serves as the old content.
		if (this.oldContentIndexes.isEmpty()) {
			// no parent commit
			this.oldContentIndex = newContentIndex;
		} else {
			// The first parent is the one the regular tracking compares against.
			this.oldContentIndex = this.oldContentIndexes.get(0);
		}
	}

	/** Sets the findings index and its delta. */
	@ASolmeRioParameter(name = "findings", minOccurrences = 1, maxOccurrences = 1, description = "The reference to the findings that are to be tracked.")
	public void setFindings(
			@ASolmeRioAttribute(name = "r-index", description = "The index containing the findings.") FindingsIndex findingsIndex,
			@ASolmeRioAttribute(name = "delta", description = "The changes in the findings index.") KeyDelta findingsChanges) {
		this.plainFindingsIndex = findingsIndex;
		this.plainFindingsDelta = findingsChanges;
	}

	/** Sets the derived findings index and its delta. */
	@ASolmeRioParameter(name = "derived-findings", minOccurrences = 1, maxOccurrences = 1, description = "The reference to the derived findings that are to be tracked.")
	public void setDerivedFindings(
			@ASolmeRioAttribute(name = "r-index", description = "The index containing the findings.") DerivedFindingsIndex derivedFindingsIndex,
			@ASolmeRioAttribute(name = "delta", description = "The changes in the findings index.") KeyDelta findingsChanges) {
		this.derivedFindingsIndex = derivedFindingsIndex;
		this.derivedFindingsDelta = findingsChanges;
	}

	/** Sets the tracked findings index and the ones of the parent commits. */
	@ASolmeRioParameter(name = "tracked-findings", minOccurrences = 1, maxOccurrences = 1, description = "The tracked findings index.")
	public void setTrackedFindingsIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The tracked findings index.") TrackedFindingsIndex trackedFindingsIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The previous tracked findings indexes.") TrackedFindingsIndex[] previousTrackedFindingsIndexes) {
		this.trackedFindingsIndex = trackedFindingsIndex;
		this.previousTrackedFindingsIndexes = Arrays.asList(previousTrackedFindingsIndexes);
	}

	/** Sets the tracked findings by ID index and the ones of the parent commits. */
	@ASolmeRioParameter(name = "tracked-findings-by-id", minOccurrences = 1, maxOccurrences = 1, description = "The tracked findings by ID index.")
	public void setTrackedFindingsByIdIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The index to store the tracked findings accessible via their ID.") TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The previous tracked findings by ID indexes.") TrackedFindingsByIdIndex[] previousTrackedFindingsByIdIndexes) {
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.previousTrackedFindingsByIdIndexes = Arrays.asList(previousTrackedFindingsByIdIndexes);
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		ISolmeRioProcessorInfo processorInfo = getProcessorInfo();
		trackingAlgorithm = new ContentBasedTrackingAlgorithm(commit, newContentIndex, oldContentIndex, oldContentIndexes, historyIndex,
				processorInfo.getProfilingMonitor(), processorInfo.getLogger());
		defaultBranchName = commitDescriptorIndex.getDefaultBranchName();

		// Step 1. Prepare all required data.
		FindingChurnList churnList = prepareChurnList();
		// This depends on allAddedFindingsKeys and allDeletedFindingsKeys, which prepareChurnList
		// fills, so it must run after it.
		fetchExistingFindings();

		// Step 2. Extract new Findings and add them to processed Findings
		updateChurnList(churnList, plainFindingsIndex, plainFindingsDelta, false);
		// Derived findings must come after plain findings. Reverse siblings are looked up among
		// the added findings already in the churn list, and their origins are the plain findings
		// added by the call above.
		updateChurnList(churnList, derivedFindingsIndex, derivedFindingsDelta, true);

		// Step 3. Carry out tracking.
		PairList<TrackedFinding, TrackedFinding> tracked = trackingAlgorithm.performTracking(churnList.getRemovedFindings(),
				churnList.getAddedFindings(), churnList.getTimestamp());
		// This replaces the churn list's added and removed findings with only the unmatched ones.
		// Merge tracking below therefore sees only findings that the first-parent tracking left
		// unmatched.
		applyTrackingResults(churnList, tracked);

		// Step 3b. Transfer associations from merged branch
		PairList<TrackedFinding, TrackedFinding> trackedOverMerge = performMergeTracking(churnList);
		tracked.addAll(trackedOverMerge);

		// These are the IDs of the new side of every pair, including merge pairs, so this must run
		// after addAll. Those findings take over the old ID in updateFindingsLists, so their fresh
		// IDs are removed from the by-ID index.
		List<String> findingsIdsToDelete = CollectionUtils.map(tracked.extractSecondList(), TrackedFinding::getId);
		// This must run before persisting. Afterwards the fresh IDs would be in the by-ID index
		// and every unmatched finding would be reported as a collision. It only logs a warning and
		// never stops processing.
		checkForCollisions();
		updateFindingsLists();

		// Step 4. Apply results.
		persistResults(churnList, findingsIdsToDelete);
		return null;
	}

	/**
	 * Tracks the findings over a merge commit. For this, a matching is given for the added findings, as well as for the removed findings.
	 * If matched, the respective findings will be treated as the same.
	 *
	 * @param churnList The current churn list with the information required for matching.
	 * @return The overall matched findings.
	 */
	private PairList<TrackedFinding, TrackedFinding> performMergeTracking(FindingChurnList churnList)
			throws StorageException, SolmeRioException {

		PairList<TrackedFinding, TrackedFinding> tracked = new PairList<>();

		// Index 0 is the first parent, which the regular tracking against oldContentIndex already
		// covers. Only further parents are merged branches. For a commit with at most one parent
		// this loop does not run.
		for (int branchIndex = 1; branchIndex < previousTrackedFindingsIndexes.size(); branchIndex++) {
			// matches findings added in the merge against the findings of the merged branch
			tracked.addAll(trackFindingsAddedInBranch(churnList, branchIndex));

			// matches findings removed in the merge against findings of the merged branch by ID
			tracked.addAll(trackFindingsRemovedInBranch(churnList, branchIndex));
		}
		return tracked;
	}

	/**
	 * Performs merge tracking for the added findings during a merge.
	 *
	 * @param churnList   The churn list information.
	 * @param branchIndex The index of the branch processed.
	 * @return The matched findings.
	 */
	private PairList<TrackedFinding, TrackedFinding> trackFindingsAddedInBranch(FindingChurnList churnList,
																				int branchIndex) throws StorageException, SolmeRioException {
		// Only the paths touched by this commit are read from the merged branch. Paths unknown
		// there yield null entries, which are filtered out below.
		List<ArrayList<TrackedFinding>> parentFindingsLists = previousTrackedFindingsIndexes.get(branchIndex)
				.getValues(new ArrayList<>(uniformPathToTrackedFindings.getKeys()));

		// a finding may appear in several parent lists, so keep each only once
		Set<TrackedFinding> parentFindings = parentFindingsLists.stream().filter(Objects::nonNull)
				.flatMap(Collection::stream).collect(Collectors.toSet());

		PairList<TrackedFinding, TrackedFinding> findingsAddedInBranch = trackingAlgorithm.performMergeTracking(
				parentFindings, churnList.getAddedFindings(), commit.getTimestamp(), branchIndex);

		churnList.registerFindingsAddedInBranch(findingsAddedInBranch);

		Map<String, TrackedFinding> oldFindingsMap = getTrackedFindingsByIdMap(findingsAddedInBranch.extractFirstList());
		Map<String, TrackedFinding> newFindingsMap = getTrackedFindingsByIdMap(findingsAddedInBranch.extractSecondList());

		updateFindingsAndAssociationMap(findingsAddedInBranch, oldFindingsMap, newFindingsMap);
		return findingsAddedInBranch;
	}

	/**
	 * Performs merge tracking for the removed findings during a merge.
	 *
	 * @param churnList   The churn list information.
	 * @param branchIndex The index of the branch processed.
	 * @return The matched findings.
	 */
	private PairList<TrackedFinding, TrackedFinding> trackFindingsRemovedInBranch(FindingChurnList churnList,
																				 int branchIndex) throws StorageException, SolmeRioException {

		// Removed findings are looked up by ID in the merged branch. IDs unknown there come back
		// as null and are dropped.
		List<TrackedFinding> allPreviousFindings = CollectionUtils.filterNullEntries(previousTrackedFindingsByIdIndexes
				.get(branchIndex)
				.getValues(CollectionUtils.map(churnList.getRemovedFindings(), TrackedFinding::getId)));

		PairList<TrackedFinding, TrackedFinding> findingsRemovedInBranch = correlateRemovedFindingsById(allPreviousFindings,
				churnList.getRemovedFindings());

		churnList.registerFindingsRemovedInBranch(findingsRemovedInBranch);

		Map<String, TrackedFinding> oldFindingsMap = getTrackedFindingsByIdMap(findingsRemovedInBranch.extractFirstList());
		Map<String, TrackedFinding> newFindingsMap = getTrackedFindingsByIdMap(findingsRemovedInBranch.extractSecondList());

		findingsRemovedInBranch.forEach((existingFinding, newFinding) -> newFinding
				.setDeathCommit(existingFinding.getDeathCommit()));

		updateFindingsAndAssociationMap(findingsRemovedInBranch, oldFindingsMap, newFindingsMap);
		return findingsRemovedInBranch;
	}


	/**
	 * Restore churn list, if it exists in the index.
	 *
	 * @return The churn list.
	 */
	private FindingChurnList prepareChurnList() throws StorageException {
		// A churn list stored for this commit by an earlier run is extended rather than replaced.
		FindingChurnList churnList = findingChurnListIndex.getEntry(commit);
		if (churnList == null) {
			churnList = new FindingChurnList(commit);
		}

		// Both deltas feed one shared key set. Each key splits into a partition and a uniform
		// path, as splitKeys shows.
		Arrays.asList(plainFindingsDelta, derivedFindingsDelta).forEach(delta -> {
			allAddedFindingsKeys.addAll(delta.getAddedOrChangedKeysAsStrings());
			allDeletedFindingsKeys.addAll(delta.getDeletedKeysAsStrings());
		});

		// Remove already processed keys, so the same findings are not
		// processed twice for this commit.
		allAddedFindingsKeys.removeAll(churnList.getProcessedKeys());
		allDeletedFindingsKeys.removeAll(churnList.getProcessedKeys());

		churnList.addProcessedKeys(allAddedFindingsKeys);
		churnList.addProcessedKeys(allDeletedFindingsKeys);

		return churnList;
	}

	/**
	 * Load all tracked findings belonging to either new or deleted keys.
	 */
	private void fetchExistingFindings() throws StorageException {
		List<String> allUniformPaths = CollectionUtils.sort(
				CollectionUtils.unionSet(PartitionIndexBase.splitKeys(allAddedFindingsKeys).getValues(),
						PartitionIndexBase.splitKeys(allDeletedFindingsKeys).getValues()));

		FindingsCountMetricUtils.createPathToFindingsMap(trackedFindingsIndex, allUniformPaths,
				uniformPathToTrackedFindings);
	}

	/**
	 * Adds new findings into the appropriate lists.
	 *
	 * @param churnList      The current churn list that is to be updated.
	 * @param findingsIndex  The index from which the findings are to be retrieved.
	 * @param findingsDelta  The delta corresponding to the findings index.
	 * @param searchReverseSiblings Whether to search the added findings for reverse siblings.
	 */
	private void updateChurnList(FindingChurnList churnList, FindingsIndexBase findingsIndex, KeyDelta findingsDelta, boolean searchReverseSiblings)
			throws StorageException {
		// An empty delta leaves both the lists and the churn list unchanged.
		if (findingsDelta.isEmpty()) {
			return;
		}

		// Step 1: delete all findings that have changed or been deleted.
		// (ensures that if a file is changed its old version is removed)
		removeExistingFindings(churnList, findingsDelta);

		// Step 2: Add all findings that have changed.
		ListMap<String, String> splitKeys = PartitionIndexBase.splitKeys(CollectionUtils
				.intersectionSet(findingsDelta.getAddedOrChangedKeysAsStrings(), allAddedFindingsKeys));

		Map<String, List<TrackedFinding>> grouped = null;
		if (searchReverseSiblings) {
			// This is grouped once, before any derived finding of this call is added. Origin
			// candidates are therefore only findings that were added earlier, keyed as
			// "partition:location", for example "p1:src/A.java:3-5".
			grouped = churnList.getAddedFindings()
					.stream()
					.collect(Collectors.groupingBy(finding -> finding.getFindingIndexPartition() + ":" + finding.getLocationString()));
		}

		for (String partition : splitKeys.getKeys()) {
			List<String> uniformPaths = splitKeys.getCollection(partition);
			List<ArrayList<IndexFinding>> addedFindings = findingsIndex.getFindings(partition, uniformPaths);

			// Entries are aligned with uniformPaths by index and are null for paths without
			// findings.
			for (int i = 0; i < addedFindings.size(); i++) {
				ArrayList<IndexFinding> findings = addedFindings.get(i);
				if (findings != null) {
					ArrayList<TrackedFinding> addedTrackedFindings = convertFindings(findings, partition);
					allCreatedFindings.addAll(addedTrackedFindings);

					uniformPathToTrackedFindings.addAll(uniformPaths.get(i), addedTrackedFindings);
					churnList.addAddedFindings(addedTrackedFindings);

					if (grouped != null) {
						attachReverseSibling(grouped, addedTrackedFindings);
					}
				}
			}
		}
	}

	/**
	 * Adds the location of each finding with an origin partition as sibling location to a matching origin finding.
	 *
	 * @param grouped The grouped added findings by partition and location.
	 * @param findings The findings to attach candidate reverse siblings to.
	 */
	private static void attachReverseSibling(Map<String, List<TrackedFinding>> grouped, ArrayList<TrackedFinding> findings) {
		for (TrackedFinding finding : findings) {
			Object originPartition = finding.getProperties().get("origin-partition");
			// The "origin-partition" property must be a String, and the last sibling location is
			// taken as the origin's location.
			if (originPartition instanceof String && !finding.getSiblingLocations().isEmpty()) {
				List<TrackedFinding> originCandidates = grouped.get(originPartition + ":"
						+ finding.getSiblingLocations().get(finding.getSiblingLocations().size() - 1));

				if (originCandidates == null) {
					continue;
				}

				originCandidates
						.stream()
						.filter(origin -> finding.getMessage().endsWith(origin.getMessage()))
						.findAny()
						.ifPresent(origin -> {
							origin.addSiblingLocation(finding.getLocation());
						});
			}
		}
	}

	/**
	 * Finds and removes all findings in the given delta.
	 *
	 * <p>Both findings that were previously contained in the store and added
	 * by the current commit are removed. In addition, the deleted list is filled.</p>
	 *
	 * @param churnList The current churn list that is to be updated.
	 * @param findingsDelta The delta corresponding to the findings index.
	 */
	private void removeExistingFindings(FindingChurnList churnList, KeyDelta findingsDelta) {
		// Only keys claimed by this run are taken from the delta, so keys processed earlier for
		// this commit are left alone.
		List<String> allKeys = new ArrayList<>(CollectionUtils
				.intersectionSet(findingsDelta.getAddedOrChangedKeysAsStrings(), allAddedFindingsKeys));
		allKeys.addAll(CollectionUtils.intersectionSet(findingsDelta.getDeletedKeysAsStrings(), allDeletedFindingsKeys));

		ListMap<String, String> partitionMap = PartitionIndexBase.splitKeys(allKeys);

		for (String partition : partitionMap.getKeys()) {
			List<String> uniformPaths = partitionMap.getCollection(partition);

			for (String uniformPath : uniformPaths) {
				List<TrackedFinding> findings = uniformPathToTrackedFindings.getCollection(uniformPath);
				if (findings == null) {
					continue;
				}
				removeFindingsByPartition(findings, churnList, partition);
			}
		}
	}

	/**
	 * Removes all findings of the given findingIndexPartition from the given collection and adds them to churnList.
	 *
	 * @param findings              The collection to remove the findings from.
	 * @param churnList             The current churn list that will be updated.
	 * @param findingIndexPartition The indexPartition that determines which findings should be removed.
	 */
	private static void removeFindingsByPartition(List<TrackedFinding> findings, FindingChurnList churnList,
			String findingIndexPartition) {
		// The list is the live entry inside uniformPathToTrackedFindings, so it is copied and
		// cleared and then refilled with the findings of other partitions in their original order.
		// Findings of the given partition go only to the churn list's removed findings.
		List<TrackedFinding> findingsCopy = new ArrayList<>(findings);
		findings.clear();
		for (TrackedFinding finding : findingsCopy) {
			if (findingIndexPartition.equals(finding.getFindingIndexPartition())) {
				churnList.addRemovedFinding(finding);
			} else {
				findings.add(finding);
			}
		}
	}

	/**
	 * Convert the given findings to tracked findings
	 *
	 * @param findings              The findings to convert.
	 * @param findingIndexPartition The index partition of the findings.
	 * @return the tracked findings.
	 */
	private ArrayList<TrackedFinding> convertFindings(Collection<? extends IndexFinding> findings,
			String findingIndexPartition) {
		ArrayList<TrackedFinding> trackedFindings = new ArrayList<>();

		for (IndexFinding finding : findings) {
			// The ID is computed with the current commit as birth commit. usedIds spans both
			// findings indexes for this run, so a later finding with the same ID is dropped.
			TrackedFinding trackedFinding = new TrackedFinding(finding, calculateId(finding, commit), commit,
					findingIndexPartition);
			// findings with an ID that is already used are dropped
			if (usedIds.add(trackedFinding.getId())) {
				trackedFindings.add(trackedFinding);
			}
		}
		return trackedFindings;
	}

	/**
	 * Calculate/recalculate the finding ID
	 *
	 * @param finding     The finding.
	 * @param birthCommit The commit in which the finding was first seen.
	 * @return The ID
	 */
	private String calculateId(IndexFinding finding, CommitDescriptor birthCommit) {
		// On the default branch, we use timestamps for the finding id's. On
		// other branches, never use timestamps.
		String birthMarker = birthCommit.toServiceCallFormat();
		// On the default branch the birth marker is the commit timestamp. On other branches it is
		// the full commit descriptor, so equal findings born on different branches get different
		// IDs.
		if (defaultBranchName.equals(birthCommit.getBranchName())) {
			birthMarker = Long.toString(birthCommit.getTimestamp());
		}

		// For example, the result is "type:message:12345:src/A.java:10-20" followed by one
		// ":i-description-path-start-end-predecessors" segment per statement path element.
		// Findings equal in all of these parts get the same ID, and convertFindings keeps only the
		// first.
		String md5Content = finding.getTypeId() + ":" + FindingDeltaUtils.getNormalizedFindingMessage(finding)
				+ ":" + birthMarker;

		ElementLocation location = finding.getLocation();
		md5Content += ":" + location.getUniformPath();
		if (location instanceof TextRegionLocation) {
			md5Content += ":" + ((TextRegionLocation) location).getRawStartOffset() + "-"
					+ ((TextRegionLocation) location).getRawEndOffset();
		} else if (location instanceof QualifiedNameLocation) {
			md5Content += ":" + ((QualifiedNameLocation) location).getQualifiedName();
		}

		for (int i = 0; i < finding.getStatementPath().size(); i++) {
			StatementPathElement pathElement = finding.getStatementPath().get(i);
			// Every statement path element must have a TextRegionLocation, otherwise the cast
			// throws a ClassCastException.
			TextRegionLocation pathElementLocation = (TextRegionLocation) pathElement.getLocation();
			md5Content += ":" + i + "-" + pathElement.getDescription() + "-"
					+ pathElementLocation.getUniformPath() + "-" + pathElementLocation.getRawStartOffset() + "-"
					+ pathElementLocation.getRawEndOffset() + "-"
					+ StringUtils.concat(pathElement.getPredecessorPathElements());
		}

		return Digester.createMD5Digest(md5Content);
	}

	/**
	 * Apply the tracking result
	 *
	 * @param tracked The pairs of old and new findings.
	 * @param churnList The current churn list that is to be updated.
	 */
	private void applyTrackingResults(FindingChurnList churnList,
			PairList<TrackedFinding, TrackedFinding> tracked) throws StorageException {
		Map<String, TrackedFinding> removedFindingsMap = getTrackedFindingsByIdMap(churnList.getRemovedFindings());
		Map<String, TrackedFinding> addedFindingsMap = getTrackedFindingsByIdMap(churnList.getAddedFindings());

		updateFindingsAndAssociationMap(tracked, removedFindingsMap, addedFindingsMap);

		// The added findings are reduced to those not matched to a removed finding.
		churnList.replaceAddedFindings(CollectionUtils.sort(addedFindingsMap.values()));

		// These are the old findings of each pair, which now carry the new location, so the
		// changed-code check sees current positions.
		List<TrackedFinding> matchedFindings = tracked.extractFirstList();

		if (!commitDescriptorIndex.getCommit(commit).isMergeCommit()) {
			// not done for merge commits
			churnList.addFindingsInChangedCode(
					codeChangeIndex.reduceToFindingsInChangedCode(matchedFindings, commit.getTimestamp(), getLogger()));
		}

		// Only findings still unmatched here get this commit as death commit below.
		churnList.replaceRemovedFindings(CollectionUtils.sort(removedFindingsMap.values()));

		for (TrackedFinding removedFinding : churnList.getRemovedFindings()) {
			removedFinding.setDeathCommit(commit);
		}
	}

	/**
	 * Update the findings and association map with the given tracking information.
	 *
	 * @param findings          The association information.
	 * @param addedFindingsMap  The map of new findings.
	 * @param removedFindingMap The map of removed findings.
	 */
	private void updateFindingsAndAssociationMap(PairList<TrackedFinding, TrackedFinding> findings,
			Map<String, TrackedFinding> removedFindingMap, Map<String, TrackedFinding> addedFindingsMap) {

		Set<String> idsToRemove = new HashSet<>();
		for (int i = 0; i < findings.size(); i++) {
			TrackedFinding oldFinding = removedFindingMap.get(findings.getFirst(i).getId());
			TrackedFinding newFinding = addedFindingsMap.remove(findings.getSecond(i).getId());

			// The key is the temporary ID computed for the current commit. updateFindingsLists
			// uses it to swap in the old ID and birth commit.
			newToOldAssociationMap.put(newFinding.getId(), oldFinding);
			idsToRemove.add(oldFinding.getId());

			// A matched finding may have minor changes, so take over the
			// location and analysis timestamp of the new finding.
			oldFinding.setLocation(newFinding.getLocation());
			oldFinding.setAnalysisTimestamp(newFinding.getAnalysisTimestamp());
		}
		// Removal is deferred until after the loop, so an old finding that appears in more than
		// one pair is still found. Each new finding is removed at once, so unmatched findings are
		// what remain in addedFindingsMap.
		idsToRemove.forEach(removedFindingMap::remove);
	}

	/** Returns the given distinct findings mapped by their ID. */
	private static Map<String, TrackedFinding> getTrackedFindingsByIdMap(
			Collection<TrackedFinding> trackedFindings) {
		// Collectors.toMap throws IllegalStateException if two findings that are not equal share
		// an ID.
		return trackedFindings.stream().distinct()
				.collect(Collectors.toMap(TrackedFinding::getId, Function.identity()));
	}

	/**
	 * Check if any of the new ids are colliding with ids in the findings by ID index. Warn if yes.
	 */
	private void checkForCollisions() throws StorageException {
		List<String> ids = new ArrayList<>();

		for (TrackedFinding addedFinding : allCreatedFindings) {
			// Only unmatched findings keep their fresh ID, so only they can collide with stored
			// findings.
			if (!newToOldAssociationMap.containsKey(addedFinding.getId())) {
				ids.add(addedFinding.getId());
			}
		}

		// Values come back aligned with ids and are null for unknown IDs.
		for(TrackedFinding finding : trackedFindingsByIdIndex.getValues(ids)) {
			if(finding != null) {
				getLogger().warn("Had collision between two finding IDs during tracking! " +
						"Existing finding has ID " + finding.getId() + " and resides in " + finding.getLocationString());
			}
		}
	}

	/**
	 * Update the findings lists with the new id's.
	 */
	private void updateFindingsLists() {
		for (String key : uniformPathToTrackedFindings.getKeys()) {
			List<TrackedFinding> findingsList = uniformPathToTrackedFindings.getCollection(key);

			for (int i = 0; i < findingsList.size(); i++) {
				TrackedFinding newFinding = findingsList.get(i);
				TrackedFinding oldFinding = newToOldAssociationMap.get(newFinding.getId());
				if (oldFinding != null) {
					CCSMAssert.isTrue(
							newFinding.getFindingIndexPartition().equals(oldFinding.getFindingIndexPartition()),
							"May only match findings from same partition in finding index!");

					// A new object is built with the content of the new finding but the ID and
					// birth commit of the old one, and it replaces the entry in place.
					TrackedFinding updatedFinding = new TrackedFinding(newFinding, oldFinding.getId(),
							oldFinding.getBirthCommit(), newFinding.getFindingIndexPartition());
					findingsList.set(i, updatedFinding);
				}
			}
		}
	}

	/**
	 * Persist the results.
	 *
	 * @param churnList        The overall processed findings.
	 * @param findingsIdsToDelete The list of ids to delete from the "tracked-finding-by-id" index.
	 */
	private void persistResults(FindingChurnList churnList, List<String> findingsIdsToDelete) throws StorageException {

		List<String> deletedKeys = determineDeletedKeys();
		persistFindings(churnList, findingsIdsToDelete, deletedKeys);
		// Metrics are written for all touched paths, and the deleted paths are passed separately.
		FindingsCountMetricUtils.persistMetrics(metricsIndex, blacklistIndex, new HashSet<>(deletedKeys), uniformPathToTrackedFindings);
	}

	/**
	 * Stores the findings into the 4 indexes: the trackedFindingsIndex, trackedFindingsByIdIndex,
	 * findingsChurnIndex and findingsChurnCountIndex.
	 *
	 * @param churnList        The overall processed findings.
	 * @param findingsIdsToDelete The list of ids to delete from the "tracked-finding-by-id" index.
	 * @param deletedKeys      The keys of deleted files to remove from the tracked findings index.
	 */
	private void persistFindings(FindingChurnList churnList, List<String> findingsIdsToDelete, List<String> deletedKeys)
			throws StorageException {
		// Deleted paths are removed first. Every other touched path is then rewritten with its
		// sorted list, which may be empty.
		trackedFindingsIndex.removeValues(deletedKeys);
		PairList<String, ArrayList<TrackedFinding>> newFindings = new PairList<>();
		for (String key : uniformPathToTrackedFindings.getKeys()) {
			List<TrackedFinding> findingsList = uniformPathToTrackedFindings.getCollection(key);
			newFindings.add(key, new ArrayList<>(CollectionUtils.sort(findingsList)));
		}
		trackedFindingsIndex.setValues(newFindings);

		trackedFindingsByIdIndex.removeValues(findingsIdsToDelete);
		List<TrackedFinding> updatedTrackedFindings = new ArrayList<>();
		// The upsert covers removed findings carrying their death commit, findings matched over a
		// merge, and the current findings of all touched paths.
		updatedTrackedFindings.addAll(churnList.getRemovedFindings());
		updatedTrackedFindings.addAll(churnList.getFindingsAddedInBranch());
		updatedTrackedFindings.addAll(churnList.getFindingsRemovedInBranch());
		updatedTrackedFindings.addAll(uniformPathToTrackedFindings.getValues());
		trackedFindingsByIdIndex.insertOrUpdateFindings(updatedTrackedFindings);

		// The stored churn list includes the processed keys, so a rerun on this commit skips them.
		findingChurnListIndex.setEntry(churnList);
		findingChurnCountIndex.setEntry(new FindingChurnCount(churnList));
	}

	/**
	 * Determine all keys which correspond to actually deleted files
	 */
	private List<String> determineDeletedKeys() throws StorageException {
		Set<String> deletedKeys = new HashSet<>();
		// The partition is dropped and uniform paths from all partitions are merged without
		// duplicates.
		ListMap<String, String> partitionMap = PartitionIndexBase.splitKeys(allDeletedFindingsKeys);
		for (String partition : partitionMap.getKeys()) {
			deletedKeys.addAll(partitionMap.getCollection(partition));
		}
		List<String> deletedKeysAsList = CollectionUtils.sort(deletedKeys);
		// Values come back aligned with the sorted key list, with null for paths that have no
		// content in this commit. Only such paths count as deleted files. A path whose findings
		// were deleted while the file remains is kept.
		List<TokenElementInfo> content = newContentIndex.getValues(deletedKeysAsList);
		List<String> toBeDeleted = new ArrayList<>();
		for (int i = 0; i < deletedKeysAsList.size(); i++) {
			if (content.get(i) == null) {
				// The ElementInfo was not found. Therefore, we consider the
				// key as deleted.
				toBeDeleted.add(deletedKeysAsList.get(i));
			}
		}
		return toBeDeleted;
	}

	/**
	 * Matches removed findings from the current commit to removed findings from a previous branch by
	 * comparing their IDs.
	 *
	 * @param removedInBranch  The removed findings aggregated over the branch before the merge.
	 * @param removedInMerge  The removed findings in the merge commit.
	 * @return A pair list containing the matched findings.
	 */
	private static PairList<TrackedFinding, TrackedFinding> correlateRemovedFindingsById(
			Collection<TrackedFinding> removedInBranch, Collection<TrackedFinding> removedInMerge) {

		Map<String, TrackedFinding> removedInBranchById = removedInBranch.stream()
				.collect(Collectors.toMap(TrackedFinding::getId, Functions.identity()));

		PairList<TrackedFinding, TrackedFinding> result = new PairList<>();
		for (TrackedFinding removedInMergeFinding : removedInMerge) {
			TrackedFinding removedInBranchFinding = removedInBranchById.get(removedInMergeFinding.getId());
			if (removedInBranchFinding != null && removedInBranchFinding.getDeathCommit() != null) {
				// The finding keeps the death commit it already had on the merged branch instead
				// of the merge commit.
				removedInMergeFinding.setDeathCommit(removedInBranchFinding.getDeathCommit());
				result.add(removedInBranchFinding, removedInMergeFinding);
			}
		}
		return result;
	}
}
