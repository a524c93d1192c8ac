/*
 * Holds the user, permission, project, option, license and feature-toggle data that a dashboard
 * perspective is built from, in final fields set once by the constructor. The collections are kept
 * as the references passed in, so a caller that later changes one of those lists or sets also
 * changes what this context holds. Only the two project-name lists have getters.
 */
package com.melnevo.service.dashboard;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.service.license.LicenseInfoService;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.PermissionListEntry;

/**
 * A perspective context is a state-full context of information, that allows users to get the most up-to-date information
 * about completed and currently-analyzed projects
 */
public class PerspectiveContext {

	private final User currentUser;
	/**
	 * The current user's permission entries, passed separately from the user object.
	 */
	private final Set<PermissionListEntry> currentUserPermissions;
	private final List<User> allUsers;
	private final List<UserGroup> allGroups;
	private final List<String> projects;
	private final List<ProjectInfo> projectInfos;
	/**
	 * The starting subset of project names, kept apart from the full project list and returned by
	 * getInitialProjects.
	 */
	private final List<String> initialProjects;
	private final List<String> allowedPerspectivePageNames;
	private final Map<String, IOption> userOptions;
	private final String adminContactURL;
	private final LicenseInfoService.LicenseInfo licenseInfo;
	private final Set<EFeatureToggle> enabledFeatureToggles;

	/** Ctor */
	public PerspectiveContext(User currentUser, List<User> allUsers, List<UserGroup> allGroups,
							  List<String> projects, List<ProjectInfo> projectInfos,
							  List<String> initialProjects, List<String> allowedPerspectivePageNames,
							  Map<String, IOption> userOptions, String adminContactURL,
							  Set<PermissionListEntry> currentUserPermissions,
							  LicenseInfoService.LicenseInfo licenseInfo, Set<EFeatureToggle> enabledFeatureToggles) {
		// Constructor arguments are assigned as given, with no null checks or copying.
		this.currentUser = currentUser;
		this.allUsers = allUsers;
		this.allGroups = allGroups;
		this.projects = projects;
		this.projectInfos = projectInfos;
		this.initialProjects = initialProjects;
		this.allowedPerspectivePageNames = allowedPerspectivePageNames;
		this.userOptions = userOptions;
		this.adminContactURL = adminContactURL;
		this.currentUserPermissions = currentUserPermissions;
		this.licenseInfo = licenseInfo;
		this.enabledFeatureToggles = enabledFeatureToggles;
	}

	/**
	 * Return the starter projects
	 */
	public List<String> getInitialProjects() {
		return initialProjects;
	}

	/**
	 * Returns the projects
	 */
	public List<String> getProjects() {
		return projects;
	}
}
