package org.solmerio.engine.service.permissions;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.service.permissions.roles.EConfigurationFeature;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** A summary of the permissions of a user, as sent to the web UI. */
public class PermissionSummary implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The configuration features the user may access. */
	private final Set<EConfigurationFeature> configurationFeatures;

	/** The global permissions. */
	private final Set<EGlobalPermission> globalPermissions;

	/** The project permissions on all projects. */
	private final Set<EProjectPermission> globalProjectPermissions;

	/** The project permissions per project. */
	private final Map<String, Set<EProjectPermission>> projectPermissions;

	/** Constructor. */
	public PermissionSummary(Set<EConfigurationFeature> configurationFeatures,
			Set<EGlobalPermission> globalPermissions, Set<EProjectPermission> globalProjectPermissions,
			Map<String, Set<EProjectPermission>> projectPermissions) {
		this.configurationFeatures = configurationFeatures;
		this.globalPermissions = globalPermissions;
		this.globalProjectPermissions = globalProjectPermissions;
		this.projectPermissions = projectPermissions;
	}
}
