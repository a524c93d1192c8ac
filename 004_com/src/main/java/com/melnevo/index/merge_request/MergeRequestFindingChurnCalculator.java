/*
 * Computes the finding churn of merging a source commit into a target commit. The static entry
 * point builds an instance holding the inputs and runs calculate once: the merge base is resolved
 * from the commit index, deltas from that base to source and to target are computed, and the
 * source's added and removed findings are filtered against what the target already changed.
 * Findings in the source's changed code are kept only if the target still has them, and the added
 * findings also feed the summary.
 */
package com.melnevo.index.merge_request;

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
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Calculates finding churn for a merge of two commits. */
public class MergeRequestFindingChurnCalculator {

	/**
	 * Inputs fixed at construction and shared by calculate and the changed-code helper.
	 */
	private final CommitDescriptor source;
	private final CommitDescriptor target;
	private final FindingsFilterSettings filterSettings;
	private final FindingsCalculationInfo calculationInfo;

	private MergeRequestFindingChurnCalculator(CommitDescriptor source, CommitDescriptor target,
			FindingsFilterSettings filterSettings, FindingsCalculationInfo calculationInfo) {
		this.source = source;
		this.target = target;
		this.filterSettings = filterSettings;
		this.calculationInfo = calculationInfo;
	}

	/** Returns the finding delta for the given source and target commit. */
	public static FindingDelta getFindingDeltaForMerge(CommitDescriptor source, CommitDescriptor target,
			FindingsFilterSettings filterSettings, FindingsCalculationInfo calculationInfo)
			throws StorageException, ServiceException {
		return new MergeRequestFindingChurnCalculator(source, target, filterSettings, calculationInfo).calculate();
	}

	private FindingDelta calculate() throws StorageException, ServiceException {
		// The commit index is only used to resolve the merge base.
		CommitDescriptorIndex commitIndex = calculationInfo.getProjectStorageSystem()
				.openProjectIndex(CommitDescriptorIndex.class, null);

		Optional<MergeBaseResolver.MergeParentInfo> resolvedMergeParentInfo = MergeBaseResolver
				.computeMergeParentInfo(source, target, commitIndex);

		// An empty result means the resolver found no common ancestor in the history it walked,
		// which is reported as a bad request rather than returning an empty delta.
		if (!resolvedMergeParentInfo.isPresent()) {
			throw new BadRequestException("Could not find a common ancestor commit for " + source + " and " + target
					+ ". Maybe the analyzed history is too short?");
		}

		MergeBaseResolver.MergeParentInfo mergeParentInfo = resolvedMergeParentInfo.get();

		// Both deltas start at the same merge base, so a finding can be compared between them.
		FindingDelta sourceDelta = FindingDeltaCalculator.computeDelta("", mergeParentInfo.mergeBase, source,
				filterSettings, false, false, calculationInfo);
		FindingDelta targetDelta = FindingDeltaCalculator.computeDelta("", mergeParentInfo.mergeBase, target,
				filterSettings, false, false, calculationInfo);
		// Findings present at the target's branch and timestamp, used only to restrict the
		// changed-code findings.
		Set<TrackedFinding> findingsInTarget = new HashSet<>(FindingsServiceUtils.getFindingsAtCommit("",
				HistoryAccessOption.readTimestamp(target.getBranchName(), target.getTimestamp()), calculationInfo)
				.values());
		// Copied into a hash set because both filters test membership for every source finding.
		Set<TrackedFinding> removedFindingsInTarget = new HashSet<>(targetDelta.getRemovedFindings());

		// Example: if the source adds F1, F2 and F3, the target also adds F2 and removes F3, only
		// F1 counts as added.
		List<TrackedFinding> addedFindings = calculateAddedFindings(sourceDelta, targetDelta,
				removedFindingsInTarget);
		// A finding removed by both source and target is dropped here, since the target already
		// removed it.
		List<TrackedFinding> removedFindings = calculateRemovedFindings(sourceDelta, removedFindingsInTarget);
		List<TrackedFinding> changedCodeFindings = calculateFindingsInChangedCode(mergeParentInfo, findingsInTarget);

		List<FindingsSummaryCategoryInfo> summary = FindingsSummaryCalculator
				.createFindingsSummary(addedFindings, false, calculationInfo);

		// The three counts are the sizes of the filtered lists.
		return new FindingDelta(addedFindings, changedCodeFindings, removedFindings,
				addedFindings.size(), changedCodeFindings.size(), removedFindings.size(), summary);
	}

	/**
	 * The findings that are new in the source commit and neither added nor
	 * removed in the target.
	 */
	private static List<TrackedFinding> calculateAddedFindings(FindingDelta sourceDelta, FindingDelta targetDelta,
			Set<TrackedFinding> removedFindingsInTarget) {
		return CollectionUtils.filter(sourceDelta.getAddedFindings(), finding -> !targetDelta.getAddedFindings()
				.contains(finding) && !removedFindingsInTarget.contains(finding));
	}

	/**
	 * The findings that are removed in the source commit and not previously
	 * removed in the target.
	 */
	private static List<TrackedFinding> calculateRemovedFindings(FindingDelta sourceDelta,
			Set<TrackedFinding> removedFindingsInTarget) {
		return CollectionUtils.filter(sourceDelta.getRemovedFindings(),
				finding -> !removedFindingsInTarget.contains(finding));
	}

	/**
	 * The findings in code changed in the source history that are also present
	 * in the target commit.
	 */
	private List<TrackedFinding> calculateFindingsInChangedCode(MergeBaseResolver.MergeParentInfo mergeParentInfo,
			Set<TrackedFinding> findingsInTarget) throws StorageException, ServiceException {
		// The changed-code delta starts at the oldest non-merge child in the source history rather
		// than at the merge base; without that commit the result is an empty list.
		if (mergeParentInfo.oldestNonMergeChildInSourceHistory.isPresent()) {
			FindingDelta changedCodeFindingsDelta = FindingDeltaCalculator.computeDelta("",
					mergeParentInfo.oldestNonMergeChildInSourceHistory.get(), source, filterSettings, false, false,
					calculationInfo);
			// Keeps only changed-code findings that still exist at the target.
			return CollectionUtils.filter(changedCodeFindingsDelta.getFindingsInChangedCode(),
					finding -> findingsInTarget.contains(finding));
		} else {
			return new ArrayList<>();
		}
	}
}
