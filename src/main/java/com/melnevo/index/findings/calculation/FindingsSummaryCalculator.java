package com.melnevo.index.findings.calculation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGroupInfo;
import org.solmerio.engine.index.shared.FindingsSummaryTypeIdInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/**
 * Counts findings by category, group and finding type (the finding summary of the findings
 * perspective, of deltas and of merge requests).
 */
public class FindingsSummaryCalculator {

	/** Summarizes the findings of the project of a service call. */
	public static List<FindingsSummaryCategoryInfo> createFindingsSummary(List<TrackedFinding> findings,
			boolean onlyRedFindings, ISolmeRioServiceInfo serviceInfo) {
		return createFindingsSummary(findings, onlyRedFindings, new FindingsCalculationInfo(serviceInfo));
	}

	/**
	 * Returns the number of findings by category, group and type id, each level sorted by name.
	 * With onlyRedFindings, findings that are not assessed red are not counted.
	 */
	public static List<FindingsSummaryCategoryInfo> createFindingsSummary(List<TrackedFinding> findings,
			boolean onlyRedFindings, FindingsCalculationInfo calculationInfo) {
		Map<String, Map<String, Map<String, Integer>>> counts = new TreeMap<>();
		for (TrackedFinding finding : findings) {
			if (onlyRedFindings && finding.getAssessment() != ETrafficLightColor.RED) {
				continue;
			}
			counts.computeIfAbsent(finding.getCategoryName(), category -> new TreeMap<>())
					.computeIfAbsent(finding.getGroupName(), group -> new TreeMap<>())
					.merge(finding.getTypeId(), 1, Integer::sum);
		}

		List<FindingsSummaryCategoryInfo> summary = new ArrayList<>();
		counts.forEach((category, countsByGroup) -> {
			List<FindingsSummaryGroupInfo> groupInfos = new ArrayList<>();
			countsByGroup.forEach((group, countsByTypeId) -> {
				List<FindingsSummaryTypeIdInfo> typeIdInfos = new ArrayList<>();
				countsByTypeId.forEach((typeId, count) -> typeIdInfos.add(new FindingsSummaryTypeIdInfo(typeId, count)));
				groupInfos.add(new FindingsSummaryGroupInfo(group, typeIdInfos));
			});
			summary.add(new FindingsSummaryCategoryInfo(category, groupInfos));
		});
		calculationInfo.getLogger().debug("Summarized " + findings.size() + " findings of project "
				+ calculationInfo.getProjectName() + " in " + summary.size() + " categories");
		return summary;
	}
}
