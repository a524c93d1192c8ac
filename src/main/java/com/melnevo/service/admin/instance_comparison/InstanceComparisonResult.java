package com.melnevo.service.admin.instance_comparison;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stores the results of a comparison.
 */
public class InstanceComparisonResult {

	private final String instance1;
	private final String instance2;
	private final List<String> onlyInstance1Projects = new ArrayList<>();
	private final List<String> onlyInstance2Projects = new ArrayList<>();
	private final List<ProjectComparisonResult> projectResults = new ArrayList<>();

	/**
	 * Creates a new {@link InstanceComparisonResult}.
	 */
	public InstanceComparisonResult(String instance1, String instance2) {
		this.instance1 = instance1;
		this.instance2 = instance2;
	}

	/**
	 * Returns the URL of the first instance.
	 */
	public String getInstance1() {
		return instance1;
	}

	/**
	 * Returns the URL of the second instance.
	 */
	public String getInstance2() {
		return instance2;
	}

	/**
	 * Adds all projects from a collection that are available on the first instance only.
	 */
	public void addOnlyInstance1Projects(Collection<String> projects) {
		// The list is re-sorted after every addition, so it stays in name order whatever the order
		// of the incoming collection.
		onlyInstance1Projects.addAll(projects);
		Collections.sort(onlyInstance1Projects);
	}

	/**
	 * Adds all projects from a collection that are available on the second instance only.
	 */
	public void addOnlyInstance2Projects(Collection<String> projects) {
		onlyInstance2Projects.addAll(projects);
		Collections.sort(onlyInstance2Projects);
	}

	/**
	 * Adds the comparison result for one project and keeps the list sorted.
	 */
	public void addProjectComparisonResult(ProjectComparisonResult result) {
		projectResults.add(result);
		// Results stay sorted by project name after each addition, independent of the iteration
		// order of the project intersection.
		projectResults.sort(Comparator.comparing(ProjectComparisonResult::getProject));
	}
}
