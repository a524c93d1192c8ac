package com.melnevo.index.findings.calculation;

import com.melnevo.index.task.TaskIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Filters for tracked finding lists. Each filter returns a list and does not modify its input.
 */
public class FindingFilterUtils {

	/**
	 * Backticks mark inline code in finding messages. They are stripped before regex matching, so
	 * that "rename foo" finds the message "Rename `foo`".
	 */
	private static final String INLINE_CODE_MARKDOWN_MARKER = "`";

	/**
	 * Filter the findings by given categories/groups and inverted information.
	 */
	@SuppressWarnings("unchecked")
	public static List<TrackedFinding> filterByCategoryAndGroups(Collection<TrackedFinding> findings,
			FindingsFilterSettings filterSettings) {
		List<String> filters = filterSettings.getCategoryAndGroupsFilters();
		boolean invertFilters = filterSettings.isInvertCategoryAndGroupsFilters();
		// No filters keeps all findings, but inverting no filters keeps none.
		if (filters == null || filters.isEmpty()) {
			if (invertFilters) {
				return new ArrayList<>();
			} else {
				return new ArrayList<>(findings);
			}
		}
		ArrayList<TrackedFinding> result = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			boolean excluded = false;
			for (String filter : filters) {
				if (isFilteredOut(filter, finding)) {
					excluded = true;
					break;
				}
			}
			// Normally a finding matching any filter is dropped; when inverted, only such findings
			// are kept. Example: filters ["A"] and a finding of category A is dropped without
			// invert and kept with it.
			if (excluded == invertFilters) {
				result.add(finding);
			}
		}
		return result;
	}

	/**
	 * Filter the findings by given assessment.
	 */
	public static List<TrackedFinding> filterByAssessment(Collection<TrackedFinding> findings,
			FindingsFilterSettings filterSettings) throws ServiceNotFoundException {
		return FindingFilterUtils.filterByAssessment(findings, filterSettings.getAssessmentFilters());
	}

	/**
	 * Filter the findings by given regex.
	 */
	public static List<TrackedFinding> filterByRegex(List<TrackedFinding> findings,
			FindingsFilterSettings filterSettings) throws ServiceException {
		return FindingFilterUtils.filterByRegex(findings, filterSettings.getRegexFilter(),
				filterSettings.getExcludeRegexFilter());
	}

	/** Checks whether a finding is to be excluded based on a given filter. */
	private static boolean isFilteredOut(String filter, TrackedFinding finding) {
		// Exact, case-sensitive comparison against either the category name or the qualified group
		// name.
		return finding.getCategoryName().equals(filter) || finding.getQualifiedGroupName().equals(filter);
	}

	/**
	 * Returns the given findings list with all findings removed that are of one
	 * of the given traffic light colors.
	 */
	public static List<TrackedFinding> filterByAssessment(Collection<TrackedFinding> findings, String[] assessments)
			throws ServiceNotFoundException {
		// Null or empty keeps all findings, as a copy.
		if (assessments == null || assessments.length == 0) {
			return new ArrayList<>(findings);
		}

		ArrayList<TrackedFinding> filteredFindings = new ArrayList<>();

		// The listed colors are the ones removed, and repeats collapse in the set. Any
		// unrecognized name fails the whole request rather than being ignored.
		EnumSet<ETrafficLightColor> filteredAssessments = EnumSet.noneOf(ETrafficLightColor.class);
		for (String assessment : assessments) {
			ETrafficLightColor assessmentcolor = EnumUtils.valueOfIgnoreCase(ETrafficLightColor.class, assessment);
			if (assessmentcolor == null) {
				throw new ServiceNotFoundException("Invalid filter assessment: " + assessment);
			}

			filteredAssessments.add(assessmentcolor);
		}

		for (TrackedFinding finding : findings) {
			if (!filteredAssessments.contains(finding.getAssessment())) {
				filteredFindings.add(finding);
			}
		}
		return filteredFindings;

	}

	/**
	 * Returns the given findings list with all findings removed that do not
	 * match an optional regex. If no regex is specified, no filtering is
	 * applied.
	 */
	public static List<TrackedFinding> filterByRegex(List<TrackedFinding> findings, String regex,
			boolean excludeMatches) throws ServiceException {
		// A null regex returns the same list instance instead of a copy.
		if (regex == null) {
			return findings;
		}
		ArrayList<TrackedFinding> filteredFindings = new ArrayList<>();

		Pattern pattern;
		try {
			// Case-insensitive. The find call below matches anywhere in a text, not only the whole
			// text.
			pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		} catch (PatternSyntaxException e) {
			throw new InternalServiceException("Invalid regex '" + regex + "': " + e.getMessage(), e);
		}

		for (TrackedFinding finding : findings) {
			// Without excludeMatches, matching findings are kept; with it, only the non-matching
			// ones are.
			if (excludeMatches != isIncluded(finding, pattern)) {
				filteredFindings.add(finding);
			}
		}

		return filteredFindings;
	}

	/**
	 * Whether the given finding should be included in the list due to matching
	 * the given regex filter.
	 */
	private static boolean isIncluded(TrackedFinding finding, Pattern pattern) {
		List<String> textsToMatch = getTextsToMatchRegex(finding);
		for (String textToMatch : textsToMatch) {
			if (pattern.matcher(textToMatch).find()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fetches Strings to match the regex filter against.
	 */
	private static List<String> getTextsToMatchRegex(TrackedFinding finding) {
		List<String> textsToMatch = new ArrayList<>();
		String messageInMarkdown = finding.getMessage();
		textsToMatch.add(messageInMarkdown.replace(INLINE_CODE_MARKDOWN_MARKER, ""));
		textsToMatch.add(finding.getLocationString());
		textsToMatch.add(finding.getTypeId());

		// Only string-valued properties are matched; others are skipped.
		for (Object property : finding.getProperties().values()) {
			if (property instanceof String) {
				textsToMatch.add((String) property);
			}
		}

		return textsToMatch;
	}


	/**
	 * Filters out findings which were added to a task (if the boolean is set).
	 */
	@SuppressWarnings("unchecked")
	public static List<TrackedFinding> filterTaskRelatedFindings(List<TrackedFinding> findings, TaskIndex taskIndex,
			FindingsFilterSettings filterSettings) throws StorageException {
		// When disabled, the same list instance is returned.
		if (!filterSettings.filterFindingsAddedToTasks()) {
			return findings;
		}
		Set<String> relatedFindings = new HashSet<>();
		// Loads every task of the project on each call, so the cost grows with the number of
		// tasks, not with the number of findings.
		for (Task task : taskIndex.getValues(taskIndex.getAllKeys())) {
			relatedFindings.addAll(task.getFindingIds());
		}
		ArrayList<TrackedFinding> filteredFindings = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			if (!relatedFindings.contains(finding.getId())) {
				filteredFindings.add(finding);
			}
		}

		return filteredFindings;
	}
}
