package org.solmerio.engine.service.permissions;

import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Default roles for project permissions. These roles can be edited freely. */
public class DefaultProjectRoles {

	/** The name of the admin role. */
	public static final String PROJECT_ADMIN_ROLE_NAME = "Project Administrator";

	/**
	 * The project admin role includes all available project permissions for a
	 * project.
	 */
	public static final ProjectRole PROJECT_ADMIN = new ProjectRole(PROJECT_ADMIN_ROLE_NAME,
			"Project administrators have all available project permissions for a project. This role is not editable.",
			CollectionUtils.asHashSet(EProjectPermission.values()));

	/** Developers can view the project and edit the blacklist. */
	public static final ProjectRole DEVELOPER = new ProjectRole("Developer", "Developers can just view the project.",
			EProjectPermission.VIEW, EProjectPermission.EDIT_BLACKLIST);

	/**
	 * The project lead may view the project and manage baselines, tasks and the
	 * blacklist.
	 */
	public static final ProjectRole PROJECT_LEAD = new ProjectRole("Project Lead",
			"Project leads may view a project and additionally manage baselines and tasks.", EProjectPermission.VIEW,
			EProjectPermission.EDIT_BASELINES, EProjectPermission.EDIT_TASKS, EProjectPermission.EDIT_BLACKLIST);

	/** Architects are allowed managing the architecture of a project */
	public static final ProjectRole ARCHITECT = new ProjectRole("Architect",
			"Architects may view a project and create and edit architectures for it.", EProjectPermission.VIEW,
			EProjectPermission.EDIT_ARCHITECTURES, EProjectPermission.EDIT_BLACKLIST);

	/** The build role allows builds to upload external data and trigger commit hooks */
	public static final ProjectRole BUILD = new ProjectRole("Build",
			"Build permissions allow uploading external data and trigger information on commit hooks for a project.",
			EProjectPermission.EXTERNAL_UPLOADS, EProjectPermission.TRIGGER_COMMIT_HOOK);

	/** Array containing all roles which can be edited */
	public static final ProjectRole[] CHANGEABLE_PROJECT_ROLES = { DEVELOPER, PROJECT_LEAD, ARCHITECT, BUILD };

}
