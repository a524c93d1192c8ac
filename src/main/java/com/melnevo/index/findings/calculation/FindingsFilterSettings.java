package com.melnevo.index.findings.calculation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.service.core.HttpQuery;

/**
 * Class that contains the filter settings of the findings filters.
 */
public class FindingsFilterSettings {
    /**
     * Parameter name for the filter to filter the findings with respect to their category or their groups.
     */
    public final static String FILTER_PARAMETER_NAME = "filter";

    /**
     * Parameter name for the filter to invert the category and groups filter of the findings with respect to their category or their groups.
     */
    public final static String INVERT_CATEGORIES_GROUPS_FILTER = "invert";

    /**
     * Parameter name for the filter which excludes findings according to a regular expression.
     */
    public final static String EXCLUDE_REGEX_PARAMETER_NAME = "exclude-regex";

    /**
     * Parameter name for the filter to filter the findings with respect to a regular expression (in particular also the location of the findings).
     */
    public final static String REGEX_PARAMETER_NAME = "regex";

    /**
     * Parameter name for the filter to filter the findings with respect to their assessment / traffic light color (red, yellow, etc).
     */
    public final static String ASSESSMENT_PARAMETER_NAME = "assessment-filters";

    /**
     * Parameter name for the boolean which decides whether the findings filter hides findings member of any task.
     */
    public final static String ADDED_TO_TASK_PARAMETER_NAME = "added-to-task";

    /**
     * Category and group filters sent as HTTP parameters.
     */
    private List<String> categoryAndGroupsFilters;

    /**
     * Invert filter for categories and groups.
     */
    private boolean invertCategoryAndGroupsFilters;

    /**
     * The assessment filters sent by the user.
     */
    private String[] assessmentFilters;

    /**
     * The regex filter input by the user.
     */
    private String regexFilter;

    /**
     * boolean indicating whether matches of the regex should be excluded.
     */
    private boolean excludeRegexFilter;

    /**
     * Whether the findings filter should hide findings member of any task.
     */
    private boolean filterFindingsAddedToTasks;

    /**
     * When a parameter is absent, assessmentFilters and categoryAndGroupsFilters become null,
     * which the filters treat as no filter.
     */
    public FindingsFilterSettings(HttpQuery query) {
        invertCategoryAndGroupsFilters = query.getBooleanParameter(INVERT_CATEGORIES_GROUPS_FILTER);
        assessmentFilters = query.getParameters().get(ASSESSMENT_PARAMETER_NAME);
        regexFilter = query.getStringParameter(REGEX_PARAMETER_NAME);
        excludeRegexFilter = query.getBooleanParameter(EXCLUDE_REGEX_PARAMETER_NAME);
        filterFindingsAddedToTasks = query.getBooleanParameter(ADDED_TO_TASK_PARAMETER_NAME);
        categoryAndGroupsFilters = getFiltersFromQuery(query);
    }

    /**
     * Checks if the filters are given in the HTTP GET parameters and returns them.
     */
    private static List<String> getFiltersFromQuery(HttpQuery query) {
        Map<String, String[]> parameters = query.getParameters();
        // Returns null rather than an empty list when the parameter is absent;
        // filterByCategoryAndGroups treats both alike. Every repeated "filter" value is kept.
        if (parameters.containsKey(FILTER_PARAMETER_NAME)) {
            // Arrays.asList gives a fixed-size list backed by the parameter array.
            return Arrays.asList(parameters.get(FILTER_PARAMETER_NAME));
        }
        return null;
    }

    /**
     * Settings with no category, group, assessment or task filtering. excludeRegexFilter keeps
     * Java's default of false.
     */
    public FindingsFilterSettings() {
        invertCategoryAndGroupsFilters = false;
        assessmentFilters = new String[0];
        regexFilter = "";
        filterFindingsAddedToTasks = false;
        categoryAndGroupsFilters = Collections.emptyList();
    }

    public List<String> getCategoryAndGroupsFilters() {
        return categoryAndGroupsFilters;
    }

    public boolean isInvertCategoryAndGroupsFilters() {
        return invertCategoryAndGroupsFilters;
    }

    public String[] getAssessmentFilters() {
        return assessmentFilters;
    }

    public String getRegexFilter() {
        return regexFilter;
    }

    public boolean getExcludeRegexFilter() {
        return excludeRegexFilter;
    }

    public boolean filterFindingsAddedToTasks() {
        return filterFindingsAddedToTasks;
    }
}
