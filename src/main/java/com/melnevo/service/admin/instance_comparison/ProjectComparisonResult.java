/*
 * Pairs a project name with three lists of difference texts, one each for repository activity,
 * metric values and finding counts.
 */
package com.melnevo.service.admin.instance_comparison;

import java.util.ArrayList;
import java.util.List;

/** Holds the results of comparing one project between two instances. */
public class ProjectComparisonResult {

	private final String project;

	private final List<String> repositoryActivityDifferences = new ArrayList<>();
	private final List<String> metricValueDifferences = new ArrayList<>();
	private final List<String> findingCountDifferences = new ArrayList<>();

	/**
	 * The three lists are copied into the object's own lists, so the caller may reuse or change
	 * its lists afterwards.
	 */
	public ProjectComparisonResult(String project, List<String> repositoryActivityDifferences, List<String> metricValueDifferences, List<String> findingCountDifferences) {
		this.project = project;
		this.repositoryActivityDifferences.addAll(repositoryActivityDifferences);
		this.metricValueDifferences.addAll(metricValueDifferences);
		this.findingCountDifferences.addAll(findingCountDifferences);
	}

	public String getProject() {
		return project;
	}
}
