package com.melnevo.service.findings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;

import com.melnevo.index.findings.calculation.FindingFilterUtils;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.task.TaskIndex;

/**
 * Base class of services that list the findings of an element or a sub-tree, filtered by the parameters of
 * {@link FindingsFilterSettings} (categories and groups, assessments, regular expression, findings in tasks)
 * and by baseline, and sorted.
 */
public abstract class ElementFindingsServiceBase extends FilteredFindingsServiceBase {

	/** Returns the findings of the categories and groups of the filter parameters. */
	protected Collection<TrackedFinding> filterByCategoryAndGroups(Collection<TrackedFinding> findings,
			HttpQuery query) {
		return FindingFilterUtils.filterByCategoryAndGroups(findings, new FindingsFilterSettings(query));
	}

	/** Returns the findings of the assessments of the filter parameters. */
	protected List<TrackedFinding> filterByAssessment(List<TrackedFinding> findings, HttpQuery query)
			throws ServiceNotFoundException {
		return FindingFilterUtils.filterByAssessment(findings, new FindingsFilterSettings(query));
	}

	/** Returns the findings that the regular expression of the filter parameters selects. */
	protected List<TrackedFinding> filterByRegex(List<TrackedFinding> findings, HttpQuery query)
			throws ServiceException {
		return FindingFilterUtils.filterByRegex(findings, new FindingsFilterSettings(query));
	}

	/** Returns the findings without those added to tasks, if the filter parameters ask for it. */
	protected List<TrackedFinding> filterTaskRelatedFindings(List<TrackedFinding> findings, HttpQuery query,
			TaskIndex taskIndex) throws StorageException {
		return FindingFilterUtils.filterTaskRelatedFindings(findings, taskIndex, new FindingsFilterSettings(query));
	}

	/** Sorts the findings in their natural order (by location). */
	protected void sortFindings(List<TrackedFinding> findings, HttpQuery query) {
		Collections.sort(findings);
	}

	/**
	 * Returns the findings of the element (or, if recursive, of the sub-tree), with all filters applied and
	 * sorted.
	 */
	protected List<TrackedFinding> retrieveFilteredSortedFindings(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive) throws StorageException, ServiceException {
		List<TrackedFinding> findings = new ArrayList<>();
		if (recursive) {
			findings.addAll(getFindingsRecursive(uniformPath, historyAccessOption));
		} else {
			@SuppressWarnings("unchecked")
			List<TrackedFinding> elementFindings = (List<TrackedFinding>) openFindingsIndex(historyAccessOption)
					.getValue(uniformPath);
			if (elementFindings != null) {
				findings.addAll(elementFindings);
			}
		}
		findings = new ArrayList<>(filterByCategoryAndGroups(findings, query));
		findings = filterByBaseline(query, findings);
		findings = filterByAssessment(findings, query);
		findings = filterByRegex(findings, query);
		findings = filterTaskRelatedFindings(findings, query, openIndexInProject("tasks", TaskIndex.class, null));
		sortFindings(findings, query);
		return findings;
	}
}
