/*
 * Answers a GET query with the findings of one element or, when recursive, of a whole sub-tree.
 * processQuery runs a fixed pipeline: retrieveFilterAndSortFindings reads findings from the
 * tracked findings index, filters them by category, group, baseline, assessment, regex and tasks,
 * and sorts them; then the blacklist filter runs, a start/max page is cut, and optional
 * pretty-print adjustment and qualified-name filtering follow. When requested, FindingsWithCount
 * wraps the page together with counts taken from the lists before and after the blacklist filter.
 */
package com.melnevo.service.findings;

import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns the list of findings for an element or a resource sub-tree.
 */
@ASolmeRioService(id = "findings/", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the list of findings for an element or a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<TrackedFinding>", description = "Returns the findings for the element provided after the slash. For recursive queries, these are all findings found in the sub-tree. Filter parameters allow to only retrieve findings in a specific category and/or group. There is an upper limit for the number of returned findings.")
@ASolmeRioServiceParameterDocs({
        @ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "pretty", required = false, description = "If this is true, the findings are adjusted to match a pretty printed version of the code. This may not be used together with recursive queries to directories."),
        @ASolmeRioServiceParameterDoc(name = ElementFindingsService.ALL_FINDINGS_PARAMETER, methods = EHttpMethod.GET, required = false, description = "If this is true, the finding list is not truncated to 300 elements."),
        @ASolmeRioServiceParameterDoc(name = ElementFindingsService.INCLUDE_COUNT_INFORMATION_PARAMETER, methods = EHttpMethod.GET, required = false, description = "If this is true, the finding list is not returned plainly, but wrapped in in a "
                + "FindingsWithCount object, that countains additional count information."),
        @ASolmeRioServiceParameterDoc(name = ElementFindingsService.START_INDEX_PARAMETER, methods = EHttpMethod.GET, required = false, description = "If this parameter is given, the findings returned will start from this index "
                + "(0 based), i.e. the first start findings in the list (for current sorting) will be skipped."),
        @ASolmeRioServiceParameterDoc(name = ElementFindingsService.MAX_RESULTS_PARAMETER, methods = EHttpMethod.GET, required = false, description = "Limits the number of findings returned. If also the "
                + "parameter 'all' is used, the limit is ignored. Providing no limit will use the default limit of " + ElementFindingsService.FINDINGS_LIMIT + "."),
        @ASolmeRioServiceParameterDoc(name = ElementFindingsService.QUALIFIED_NAME_PARAMETER, methods = EHttpMethod.GET, required = false, description = "If this parameter is given, general findings "
                + "and such covering the specified qualified location are returned.") })
public class ElementFindingsService extends ElementFindingsServiceBase {

	/** Identifier for "all". */
	public static final String ALL_FINDINGS_PARAMETER = "all";

	/** Parameter to include count information in the result. */
	public static final String INCLUDE_COUNT_INFORMATION_PARAMETER = "with-count";

	/**
	 * Start index parameter identifier for {@link ElementFindingsService}.
	 */
	public static final String START_INDEX_PARAMETER = "start";

	/** Maximum number of results parameter. */
	public static final String MAX_RESULTS_PARAMETER = "max";

	/** Qualified name parameter. */
	public static final String QUALIFIED_NAME_PARAMETER = "qualified-name";

	/** The number of findings we will return by default. */
	public static final int FINDINGS_LIMIT = 300;

	// The order of steps matters: paging happens before pretty adjustment and qualified-name
	// filtering, so a returned page can hold fewer findings than the requested maximum.
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {
		// The stripped path is used for every later step, including the index lookup and the
		// pretty-print adjuster.
		uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		List<TrackedFinding> filteredFindings = retrieveFilterAndSortFindings(query, uniformPath,
				historyAccessOption, recursive);
		// filteredFindings is kept unchanged; its size and the size of the blacklist-filtered list
		// are both needed for the count information.
		List<TrackedFinding> blacklistFilteredFindings = applyBlacklistFilter(query, filteredFindings);

		// Paging works on the sorted, blacklist-filtered list, so the start index refers to that
		// order.
		List<TrackedFinding> selectedFindings = selectFindingsRange(blacklistFilteredFindings, query);

		boolean pretty = query.getBooleanParameter("pretty");
		if (pretty) {
			// Findings whose location cannot be mapped are dropped here, which can shrink the page
			// further.
			selectedFindings = prettyPrintAdjustFindings(selectedFindings, uniformPath, historyAccessOption);
		}

		String qualifiedName = query.getStringParameter(QUALIFIED_NAME_PARAMETER);
		if (qualifiedName != null) {
			// Runs on the already paged list, so it only narrows the current page.
			selectedFindings = filterFindingsByQualifiedName(selectedFindings, qualifiedName);
		}

		if (query.getBooleanParameter(INCLUDE_COUNT_INFORMATION_PARAMETER)) {
			// Counts describe the whole result, not the page: with 50 findings before and 42 after
			// the blacklist filter and a page of 10, the default option reports 42 non-blacklisted
			// and 8 blacklisted.
			return new FindingsWithCount(selectedFindings,
					determineNonBlacklistedAndBlacklistedCount(query, filteredFindings.size(),
							blacklistFilteredFindings.size()));
		}

		return selectedFindings;
	}

	// Builds the complete, sorted candidate list; every filter below applies to both the recursive
	// and the single-element case.
	private List<TrackedFinding> retrieveFilterAndSortFindings(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException, ServiceException, ServiceNotFoundException {
		// The index is only read in the non-recursive branch; recursive lookups go through
		// getFindingsRecursive.
		TrackedFindingsIndex index = openFindingsIndex(historyAccessOption);
		List<TrackedFinding> filteredFindings = new ArrayList<>();

		if (recursive) {
			filteredFindings
					.addAll(filterByCategoryAndGroups(getFindingsRecursive(uniformPath, historyAccessOption), query));
		} else {
			// A path without an index entry yields null, which is treated as an empty result
			// rather than an error.
			ArrayList<TrackedFinding> findings = index.getValue(uniformPath);
			if (findings != null) {
				filteredFindings.addAll(filterByCategoryAndGroups(findings, query));
			}
		}

		filteredFindings = filterByBaseline(query, filteredFindings);
		filteredFindings = filterByAssessment(filteredFindings, query);
		filteredFindings = filterByRegex(filteredFindings, query);
		// The task index is opened anew for each query.
		filteredFindings = filterTaskRelatedFindings(filteredFindings, query,
				openIndexInProject("tasks", TaskIndex.class, null));

		// Sorting in place fixes the order that the start and max parameters later slice.
		sortFindings(filteredFindings, query);
		return filteredFindings;
	}

	// The blacklist filter keeps either the blacklisted findings (ONLYBLACKLISTED) or, otherwise,
	// the non-blacklisted ones, so the kept size is one count and the difference is the other.
	// Example: total 20, kept 5 gives 15 non-blacklisted and 5 blacklisted with ONLYBLACKLISTED,
	// and 5 non-blacklisted and 15 blacklisted otherwise.
	private Pair<Integer, Integer> determineNonBlacklistedAndBlacklistedCount(HttpQuery query,
			int totalFindingsCount, int filteredFindingsCount) {
		int numBlacklisted;
		int numNonBlacklisted;
		if (getBlacklistingOptionFromQuery(query) == EBlacklistingOption.ONLYBLACKLISTED) {
			numBlacklisted = filteredFindingsCount;
			numNonBlacklisted = totalFindingsCount - filteredFindingsCount;
		} else {
			numBlacklisted = totalFindingsCount - filteredFindingsCount;
			numNonBlacklisted = filteredFindingsCount;
		}
		// Pair order is (non-blacklisted, blacklisted), matching how the FindingsWithCount
		// constructor reads it.
		return new Pair<>(numNonBlacklisted, numBlacklisted);
	}

	/** Keeps only findings located in a direct sub block of the given qualified name. */
	private static List<TrackedFinding> filterFindingsByQualifiedName(List<TrackedFinding> findings,
			String qualifiedName) {
		// Builds a new list and keeps the input order.
		List<TrackedFinding> selectedFindings = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			if (isFindingRelevant(qualifiedName, finding)) {
				selectedFindings.add(finding);
			}
		}
		return selectedFindings;
	}

	private static boolean isFindingRelevant(String qualifiedName, TrackedFinding finding) {
		// Only findings with a QualifiedNameLocation can match; findings with any other location
		// type are dropped.
		if (finding.getLocation() instanceof QualifiedNameLocation) {
			return affectsDirectSubBlock(qualifiedName,
					((QualifiedNameLocation) finding.getLocation()).getQualifiedName());
		}
		return false;
	}

	/** Checks whether a finding is in a direct sub block of the given qualified name. */
	private static boolean affectsDirectSubBlock(String qualifiedName, String findingLocation) {
		// Example with qualified name "a/b": location "a/b/c" becomes "/c" with one slash and
		// matches; "a/b/c/d" becomes "/c/d" with two slashes and does not; "a/b" itself becomes ""
		// with none and does not.
		if (findingLocation.startsWith(qualifiedName)) {
			// replace removes every occurrence of the qualified name, not only the leading one.
			findingLocation = findingLocation.replace(qualifiedName, "");
			int numberOfSubBlocks = StringUtils.countCharacter(findingLocation, '/');
			if (numberOfSubBlocks == 1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Selects a range of findings from the result based on parameters given via {@link HttpQuery}.
	 *
	 * @throws BadRequestException
	 *             if parameters were invalid
	 */
	private static List<TrackedFinding> selectFindingsRange(List<TrackedFinding> findings, HttpQuery query)
			throws BadRequestException {
		// start defaults to 0 and max to FINDINGS_LIMIT. Example with 300 findings and start 290:
		// end is 590, clamped to 300, giving 10 findings.
		int start = query.getIntParameter(START_INDEX_PARAMETER, 0);
		int end = start + query.getIntParameter(MAX_RESULTS_PARAMETER, ElementFindingsService.FINDINGS_LIMIT);
		end = Math.min(end, findings.size());
		// all overrides the max limit but the start offset still applies.
		if (query.getBooleanParameter(ALL_FINDINGS_PARAMETER)) {
			end = findings.size();
		}
		// A start at or past the end, such as start 400 with 300 findings, yields an empty list
		// instead of a subList error.
		if (start >= end) {
			return new ArrayList<>();
		}
		// The subList view is copied into a new list, so later steps do not work on a view of the
		// full list.
		return new ArrayList<>(findings.subList(start, end));
	}

	/**
	 * Adjusts all findings to return the corresponding location in the pretty printed file.
	 */
	private ArrayList<TrackedFinding> prettyPrintAdjustFindings(List<TrackedFinding> findings, String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException, ServiceException {
		// The adjuster is built for the single element at uniformPath in the requested history
		// state.
		LocationAdjuster adjuster = TokenElementService.getPrettyPrintingAdjuster(uniformPath, historyAccessOption,
				getProjectStorageSystem());
		ArrayList<TrackedFinding> adjustedFindings = new ArrayList<>();

		for (TrackedFinding finding : findings) {
			// A null result means the location has no counterpart in the pretty printed code.
			ElementLocation adjustedLocation = adjuster.adjustLocation(finding.getLocation());
			if (adjustedLocation != null) {
				// The location is changed on the finding object itself, which is the same object
				// held by the earlier lists.
				finding.setLocation(adjustedLocation);
				adjustedFindings.add(finding);
			}
		}
		return adjustedFindings;
	}

	/**
	 * A data structure we use to send a result list of findings that also accompanies the total number of blacklisted /
	 * not blacklisted findings.
	 */
	public static class FindingsWithCount {

		/**
		 * The filtered result list.
		 */
		private final List<TrackedFinding> findings;

		/**
		 * The number of elements in the original list that were no blacklisted.
		 */
		private final int nonBlacklistedFindingsCount;

		/**
		 * The number of elements in the original list that were blacklisted.
		 */
		private final int blacklistedFindingsCount;

		/**
		 * Expects the pair as (non-blacklisted, blacklisted), as produced by
		 * determineNonBlacklistedAndBlacklistedCount; both values are unboxed here.
		 */
		public FindingsWithCount(List<TrackedFinding> findings,
				Pair<Integer, Integer> nonBlacklistedAndBlacklistedCount) {
			this.findings = findings;
			this.nonBlacklistedFindingsCount = nonBlacklistedAndBlacklistedCount.getFirst();
			this.blacklistedFindingsCount = nonBlacklistedAndBlacklistedCount.getSecond();
		}

		public List<TrackedFinding> getFindings() {
			return findings;
		}

		public int getNonBlacklistedFindingsCount() {
			return nonBlacklistedFindingsCount;
		}

		public int getBlacklistedFindingsCount() {
			return blacklistedFindingsCount;
		}
	}
}
