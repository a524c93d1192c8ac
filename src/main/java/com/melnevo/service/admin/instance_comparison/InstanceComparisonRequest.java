package com.melnevo.service.admin.instance_comparison;

import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Input to the comparison as JSON object.
 */
public class InstanceComparisonRequest {

	private final InstanceCredentials credentials1;
	private final InstanceCredentials credentials2;

	/**
	 * Null when no inclusion filter was given.
	 */
	@Nullable
	private final String projectInclusionPattern;

	/**
	 * Null when no exclusion filter was given.
	 */
	@Nullable
	private final String projectExclusionPattern;

	/**
	 * Creates a new {@link InstanceComparisonRequest}.
	 */
	public InstanceComparisonRequest(InstanceCredentials credentials1, InstanceCredentials credentials2,
									 String projectInclusionPattern, String projectExclusionPattern) {
		this.credentials1 = credentials1;
		this.credentials2 = credentials2;
		this.projectInclusionPattern = projectInclusionPattern;
		this.projectExclusionPattern = projectExclusionPattern;
	}

	/**
	 * Returns the credentials for the first instance.
	 */
	public InstanceCredentials getCredentials1() {
		return credentials1;
	}

	/**
	 * Returns the credentials for the second instance.
	 */
	public InstanceCredentials getCredentials2() {
		return credentials2;
	}

	/**
	 * Returns the project inclusion pattern; may be {@code null}
	 */
	public String getProjectInclusionPattern() {
		return projectInclusionPattern;
	}

	/**
	 * Returns the project exclusion pattern; may be {@code null}
	 */
	public String getProjectExclusionPattern() {
		return projectExclusionPattern;
	}

	/**
	 * Filters the given list of projects based on the inclusion/exclusion pattern.
	 */
	public List<String> filterProjects(List<String> projects) {
		IncludeExcludeRegexSupport filteringSupport = new IncludeExcludeRegexSupport();
		// Null and empty patterns are skipped rather than added. The same request filters the
		// project lists of both instances, so both sides see the same pattern set.
		if (!StringUtils.isEmpty(projectInclusionPattern)) {
			filteringSupport.addIncludePattern(projectInclusionPattern);
		}
		if (!StringUtils.isEmpty(projectExclusionPattern)) {
			filteringSupport.addExcludePattern(projectExclusionPattern);
		}
		return CollectionUtils.filter(projects, filteringSupport::isIncluded);
	}
}
