package com.melnevo.index.merge_request;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.findings.calculation.FindingDeltaCalculator;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Calculates the finding delta caused by a merge. */
public class MergeRequestFindingChurnCalculator {
    private final CommitDescriptor source;
    private final CommitDescriptor target;
    private final FindingsFilterSettings filterSettings;
    private final FindingsCalculationInfo calculationContext;

    private MergeRequestFindingChurnCalculator(CommitDescriptor source, CommitDescriptor target,
                                               FindingsFilterSettings filterSettings,
                                               FindingsCalculationInfo calculationInfo) {
        this.source = source;
        this.target = target;
        this.filterSettings = filterSettings;
        this.calculationContext = calculationInfo;
    }

    /**
     * Creates a finding delta that contains the changes that will occur in the <code>target</code>
     * branch if the <code>source</code> branch is merged into the <code>target</code> branch.
     * <ul>
     * <li> added findings are all findings that will be introduced in the <code>target</code> branch
     * if <code>source</code> is merged into it</li>
     * <li> removed findings are findings removed in the source branch since the merge base that have not already
     * been removed in the target branch.</li>
     * </ul>
     *
     * The added and removed findings in the source DIFF are a superset of this method's result.
     * The difference comes into play when findings have been added to the target branch independently of the source
     * branch or were removed independently of the source branch since they have been introduced.
     */
    public static FindingDelta getFindingDeltaForMerge(CommitDescriptor source,
                                                       CommitDescriptor target, FindingsFilterSettings filterSettings,
                                                       FindingsCalculationInfo calculationContext)
            throws StorageException, ServiceException {
        return new MergeRequestFindingChurnCalculator(source, target, filterSettings, calculationContext).calculate();
    }

    /**
     * Resolves the merge base first, since both branch deltas are measured from it. Blacklist
     * filtering runs before the summary and the counts so all three match the final lists.
     */
    private FindingDelta calculate() throws StorageException, ServiceException {
        CommitDescriptorIndex commitIndex = calculationContext.getProjectStorageSystem()
                .openProjectIndex(CommitDescriptorIndex.class, null);
        Optional<MergeBaseResolver.MergeParentInfo> resolvedMergeParentInfo = MergeBaseResolver.computeMergeParentInfo(source, target, commitIndex);
        // Without a common ancestor no delta can be formed, so the request is rejected instead of
        // returning a partial result.
        if (!resolvedMergeParentInfo.isPresent()) {
            throw new BadRequestException(
                    "Could not find a common ancestor commit for " + source + " and " + target + ". Maybe the " +
                            "analyzed history is too short?");
        }
        MergeBaseResolver.MergeParentInfo mergeParentInfo = resolvedMergeParentInfo.get();
        FindingDelta sourceDelta = FindingDeltaCalculator.computeDelta("", mergeParentInfo.mergeBase, source,
                filterSettings, false, false, calculationContext);
        FindingDelta targetDelta = FindingDeltaCalculator.computeDelta("", mergeParentInfo.mergeBase, target,
                filterSettings, false, false, calculationContext);
        // Snapshot of the target at its own timestamp. Changed-code findings are kept only if they
        // still exist here.
        Set<TrackedFinding> findingsInTarget = new HashSet<>(FindingsServiceUtils.getFindingsAtCommit("",
                HistoryAccessOption.readTimestamp(target.getBranchName(), target.getTimestamp()), calculationContext).values());
        // Shared by the added and removed calculations. Copied into a set so each membership check
        // is a hash lookup.
        Set<TrackedFinding> removedFindingsInTarget = new HashSet<>(targetDelta.getRemovedFindings());

        // Example: source added {A, B, C}, target added {B}, target removed {C} gives [A].
        // Membership relies on TrackedFinding equality.
        List<TrackedFinding> addedFindings =
                calculateAddedFindings(new HashSet<>(sourceDelta.getAddedFindings()),
                        new HashSet<>(targetDelta.getAddedFindings()), removedFindingsInTarget);

        // Example: source removed {X, Y}, target removed {Y} gives [X], since Y is already gone
        // from the target.
        List<TrackedFinding> removedFindings =
                calculateRemovedFindings(new HashSet<>(sourceDelta.getRemovedFindings()), removedFindingsInTarget);

        List<TrackedFinding> changedCodeFindings =
                calculateFindingsInChangedCode(mergeParentInfo, findingsInTarget);

        // Removed findings are not filtered; only added and changed-code findings are checked
        // against the blacklist.
        removeBlacklistedFindings(addedFindings, changedCodeFindings);
        List<FindingsSummaryCategoryInfo> findingsSummary =
                FindingsSummaryCalculator.createFindingsSummary(addedFindings, false,
                        calculationContext);

        // Counts are the sizes of the filtered lists, so they always agree with the lists passed
        // alongside them.
        return new FindingDelta(addedFindings, changedCodeFindings, removedFindings,
                addedFindings.size(), changedCodeFindings.size(), removedFindings.size(), findingsSummary);
    }

    /** Removes all findings from the given lists which have been blacklisted in the source or target commit. */
    private void removeBlacklistedFindings(List<TrackedFinding> addedFindings, List<TrackedFinding> changedCodeFindings) {
        // Union of IDs from both lists, deduplicated so each ID is queried once per commit.
        Set<String> findingIds = new HashSet<>(
                CollectionUtils.map(addedFindings, TrackedFinding::getId));
        findingIds.addAll(CollectionUtils.map(changedCodeFindings, TrackedFinding::getId));

        List<String> findingIdList = new ArrayList<>(findingIds);
        // A finding is dropped if it is blacklisted in either the source or the target commit.
        Set<String> idsOfBlacklistedFindings = new HashSet<>(getBlacklistedFindingIds(source, findingIdList));
        idsOfBlacklistedFindings.addAll(getBlacklistedFindingIds(target, findingIdList));

        addedFindings.removeIf(finding -> idsOfBlacklistedFindings.contains(finding.getId()));
        changedCodeFindings.removeIf(finding -> idsOfBlacklistedFindings.contains(finding.getId()));
    }

    /**
     * Returns the IDs of the blacklisted findings in the given list of finding IDs in the given commit.
     * Returns an empty list if an error occurs.
     */
    private List<String> getBlacklistedFindingIds(CommitDescriptor commit,
                                                  List<String> findingIdsToConsider) {
        // The blacklist index is opened at the commit's branch and timestamp, so blacklisting done
        // later is not seen.
        try {
            FindingBlacklistIndex blacklistIndex =
                    calculationContext.getProjectStorageSystem().openProjectIndex(FindingBlacklistIndex.class,
                            HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));

            // IDs without a blacklist entry come back as null and are dropped here.
            return CollectionUtils.map(
                    CollectionUtils.filterNullEntries(blacklistIndex.getValues(findingIdsToConsider)),
                    FindingBlacklistInfo::getFindingId);
        } catch (StorageException e) {
            // A storage failure is logged and treated as "nothing blacklisted" for this commit, so
            // the merge delta is still returned.
            calculationContext.getLogger().error("Error retrieving blacklisted findings in merge request for commit "
                    + commit, e);
            return CollectionUtils.emptyList();
        }
    }

    /**
     * Returns all findings added by the source of the merge that have neither been added nor removed in the
     * target.
     */
    private static List<TrackedFinding> calculateAddedFindings(
            Set<TrackedFinding> addedInSource,
            Set<TrackedFinding> addedInTarget,
            Set<TrackedFinding> removedFindingsInTarget) {
        return CollectionUtils.filter(addedInSource,
                finding -> !addedInTarget.contains(finding) && !removedFindingsInTarget.contains(finding));
    }

    /**
     * Returns all findings removed by the source of the merge that have not already been removed in the target.
     */
    private static List<TrackedFinding> calculateRemovedFindings(Set<TrackedFinding> removedFindingsInSource,
                                                                 Set<TrackedFinding> removedFindingsInTarget) {
        return CollectionUtils.filter(removedFindingsInSource,
                finding -> !removedFindingsInTarget.contains(finding));
    }

    /**
     * Returns all findings in the code changed by the source that are also present in the target.
     */
    private List<TrackedFinding> calculateFindingsInChangedCode(MergeBaseResolver.MergeParentInfo mergeParentInfo,
                                                                Set<TrackedFinding> findingsInTarget) throws StorageException, ServiceException {
        // Without such a commit the source has no own changes to inspect, and no changed-code
        // findings are reported.
        if (mergeParentInfo.oldestNonMergeChildInSourceHistory.isPresent()) {
            FindingDelta changedCodeFindingsDelta =
                    FindingDeltaCalculator.computeDelta("", mergeParentInfo.oldestNonMergeChildInSourceHistory.get(),
                            source, filterSettings, false, false, calculationContext);

            // Only changed-code findings still present in the target are reported.
            return CollectionUtils.filter(changedCodeFindingsDelta.getFindingsInChangedCode(), findingsInTarget::contains);
        }
        // Must stay mutable because removeBlacklistedFindings later calls removeIf on it.
        return new ArrayList<>();
    }
}
