package com.melnevo.service.dashboard;

import com.melnevo.service.BundleContext;
import com.melnevo.service.project.ProjectsState;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.engine.service.license.LicenseInfoService;
import org.solmerio.engine.service.permissions.PermissionSummary;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Object containing all the relevant information needed in the Perspective Dashboard.
 */
@ExportToJavaScript
public class PerspectiveContext {

	/**
	 * Read from the BundleContext singleton once, when the context is constructed.
	 */
	private final String versionDetails = BundleContext.getInstance().getMelnevoVersionDetails();

	private final User currentUser;

	/** IDs and aliases of projects configured for refreshment. */
	private final List<String> projects;

	/**
	 * Information about projects configured for refreshment (both
	 * included and paused).
	 */
	private final List<ProjectInfo> projectInfos;

	/** summary of the users permissions. */
	private final PermissionSummary permissionSummary;

	/**
	 * Complete set of project IDs and project names.
	 */
	private final Set<String> allProjectIdsAndAliases;

	/**
	 * The analysis state of each project.
	 */
	private final Map<String, EAnalysisState> projectStates;

	/**
	 * The configured initial set of projects.
	 */
	private final List<String> initialProjects;

	/**
	 * The names of the perspective pages a user is allowed to access.
	 */
	private final List<String> allowedPerspectivePageNames;

	/**
	 * The value for all defined user options. This is normally only defined options where the user does not store
	 * anything, even the default value. However, in this array there is an entry for every option, even where the user
	 * does not need to have an entry and instead relies on the default value.
	 */
	private final Map<String, IOption> userOptions;

	/**
	 * URL that the user must contact to get a new license.
	 */
	private final String adminContactURL;

	/**
	 * Information about the currently running license. Contains all service and support information the user must
	 * know.
	 */
	private final LicenseInfoService.LicenseInfo licenseInfo;

	/**
	 * The feature toggles that are enabled in the instance.
	 */
	private final Set<EFeatureToggle> enabledFeatureToggles;

	/**
	 * The name of this Melnevo instance.
	 */
	private final String instanceName;

	/**
	 * Constructor
	 * @param currentUser                      Current user.
	 * @param projectsState                    Summary information about all configured projects.
	 * @param projectInfos                     List of projects with their metadata.
	 * @param allProjectIdsAndAliases          Set of all project IDs and aliases as required by
	 *                                            {@link ProjectsState}.
	 * @param permissionSummary                Summary of the global permissions of the current user
	 * @param allowedPerspectivePageNames      The names of all perspective pages the user is allowed to access.
	 * @param userOptions                      The value for all defined user options.
	 * @param adminContactURL                  URL that the user must contact to get a new license.
	 * @param licenseInfo                      All information about the current license instance.
	 * @param enabledFeatureToggles            Set of volatile features toggles that are enabled.
	 * @param instanceName                     The name of this Melnevo instance.
	 */
	public PerspectiveContext(User currentUser, ProjectsState projectsState, List<ProjectInfo> projectInfos,
			Set<String> allProjectIdsAndAliases, PermissionSummary permissionSummary,
			List<String> allowedPerspectivePageNames, Map<String, IOption> userOptions, String adminContactURL,
			LicenseInfoService.LicenseInfo licenseInfo, Set<EFeatureToggle> enabledFeatureToggles, String instanceName) {
		// All other arguments are stored as given, so the caller's collections and this context
		// share the same instances.
		this.currentUser = currentUser;
		// Project states and initial projects are taken from projectsState exactly as it returns
		// them, with no sorting.
		this.projectStates = projectsState.getProjectStates();
		// Project IDs and aliases are kept sorted; project infos below use a separate
		// case-insensitive name order.
		this.projects = CollectionUtils.sort(projectsState.getProjects());
		this.projectInfos = projectInfos;
		// This sorts the caller's list in place, because the same reference is stored in the field
		// above. The list must therefore be mutable. Names are compared in lower case, so "alpha"
		// sorts before "Beta". A project with a null name makes the sort throw.
		Collections.sort(projectInfos,
				(projectInfo1, projectInfo2) -> projectInfo1.getName().toLowerCase()
						.compareTo(projectInfo2.getName().toLowerCase()));
		this.allProjectIdsAndAliases = allProjectIdsAndAliases;
		this.permissionSummary = permissionSummary;
		this.initialProjects = projectsState.getInitialProjects();
		this.allowedPerspectivePageNames = allowedPerspectivePageNames;
		this.userOptions = userOptions;
		this.adminContactURL = adminContactURL;
		this.licenseInfo = licenseInfo;
		this.enabledFeatureToggles = enabledFeatureToggles;
		this.instanceName = instanceName;
	}

	/**
	 * The configured initial set of projects.
	 * @return List of initial project IDs and aliases.
	 */
	@SuppressWarnings("unused")
	public List<String> getInitialProjects() {
		return initialProjects;
	}

	/**
	 * Complete list of project IDs and aliases.
	 * @return all project IDs and aliases.
	 */
	@SuppressWarnings("unused")
	public List<String> getProjects() {
		// Returns the list sorted in the constructor, not the order ProjectsState delivered.
		return projects;
	}

	/**
	 * List of projects with their metadata.
	 * @return all project's metadata.
	 */
	@SuppressWarnings("unused")
	public List<ProjectInfo> getProjectInfos() {
		// Returns the same list the caller passed in, after it was sorted case-insensitively by
		// project name.
		return projectInfos;
	}

}
