package org.solmerio.engine.service.permissions;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EConfigurationFeature;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Access controller for solmerio services. Is based on permission information
 * stored in {@link PermissionIndex}.
 */
public class ServicePermissions {

	/** User and user groups information */
	private final PermissionIndex.UserAndGroupsInfo currentUserAndUserGroupIndex;

	/** The project index. **/
	private final ProjectIndex projectIndex;

	/** The permission index. */
	private final PermissionIndex permissionIndex;

	/** The current project. */
	private final String currentProject;

	/**
	 * Class containing all the permissions of the user. Is constructed only
	 * once, when the {@link ServicePermissions} instance is created.
	 * 
	 */
	private final UserPermissions permissionInfo;

	/** Create ServicePermission object. */
	public ServicePermissions(User user, String currentProject,
			UserGroupIndex userGroupIndex, ProjectIndex projectIndex,
			PermissionIndex permissionIndex) throws StorageException {
		this.currentProject = currentProject;
		this.projectIndex = projectIndex;
		this.permissionIndex = permissionIndex;
		// A null user is accepted. The combined user and group info then stays null, so members
		// that read its user field need an instance built with a user.
		if (user != null) {
			this.currentUserAndUserGroupIndex = new PermissionIndex.UserAndGroupsInfo(
					user, userGroupIndex);
		} else {
			this.currentUserAndUserGroupIndex = null;
		}

		// The user's permissions are fetched once here, and every later check on this instance
		// reads permissionInfo instead of asking permissionIndex again. An anonymous (null) user
		// gets empty permissions.
		this.permissionInfo = new UserPermissionsProvider(userGroupIndex, permissionIndex)
				.getOrCreateCachedUserPermissions(user);
	}

	/** Returns a summary of permissions for the current user. */
	public PermissionSummary getPermissionSummary() {
		return permissionInfo.getPermissionSummary();
	}

	/**
	 * Returns a {@link PermissionLookup} for the given permission scope.
	 */
	public PermissionLookup<EBasicPermission> getPermissionLookup(
			EBasicPermissionScope permissionScope) {
		return permissionInfo.getBasicPermissionLookup(permissionScope);
	}

	/** Returns the project permission lookup. */
	public PermissionLookup<EProjectPermission> getProjectPermissionLookup() {
		return permissionInfo.getProjectPermissionLookup();
	}

	/**
	 * Constructs a permission filter on a certain aspect for the current user.
	 */
	private <S> PermissionFilter<S, EBasicPermission> createFilter(
			EBasicPermissionScope permissionScope,
			EBasicPermission neededPermission, Function<S, String> identityExtractor) {
		// The filter keeps only items on which the user holds neededPermission in the given scope,
		// keyed by the extracted id.
		return new PermissionFilter<>(
				permissionInfo.getBasicPermissionLookup(permissionScope),
				identityExtractor, neededPermission);
	}

	/**
	 * Gets a list of all instances in an index where the current user has a
	 * certain permission.
	 */
	private <T extends Serializable> List<T> getFromValueIndex(
			SerializationBasedValueIndexBase<T> userIndex,
			EBasicPermissionScope permissonScope, Function<T, String> idExtractor) throws StorageException {
		PermissionFilter<T, EBasicPermission> filter = createFilter(
				permissonScope, EBasicPermission.VIEW, idExtractor);
		// Loads every entry of the index and keeps those on which the user has VIEW. The extractor
		// supplies the instance id that the permission lookup is keyed by.
		return filter.filter(userIndex.getAllEntries()
				.extractSecondList());
	}

	/** Gets a list of all users for which the current user can view */
	public List<User> getVisibleUsers(UserIndex userIndex)
			throws StorageException {
		// For the USERS scope the username serves as the instance id.
		return getFromValueIndex(userIndex, EBasicPermissionScope.USERS, user -> user.getUsername());
	}

	/** Gets a list of all groups for which the current user can view */
	public List<UserGroup> getVisibleGroups(UserGroupIndex index)
			throws StorageException {
		return getFromValueIndex(index, EBasicPermissionScope.GROUPS, group -> group.getName());
	}

	/** Gets a list of all external credentials which the current user can view */
	public List<ExternalCredentials> getVisibleExternalCredentialss(ExternalCredentialsIndex index)
			throws StorageException {
		return getFromValueIndex(index, EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
				credentials -> credentials.credentialsName);
	}

	/**
	 * Gets a list of all analyis profiles for which the current user can view
	 */
	public List<AnalysisProfile> getVisibleAnalysisProfiles(
			AnalysisProfileIndex index) throws StorageException {
		return getFromValueIndex(index,
				EBasicPermissionScope.ANALYSIS_PROFILES, profile -> profile.getName());
	}

	/**
	 * Gets a list of all metric threshold configurations for which the current
	 * user can view
	 */
	public List<MetricThresholdConfiguration> getVisibleMetricThresholdConfigurations(
			MetricThresholdConfigurationIndex index) throws StorageException {
		return getFromValueIndex(index,
				EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
				configuration -> configuration.getName());
	}

	/**
	 * This method checks whether the current user has the given permission in
	 * the given project.
	 * 
	 * @param project
	 *            The project or project alias name.
	 * @param projectPermission
	 *            The required permission
	 * @throws StorageException
	 *             <li>If an error occurs during accessing the index.
	 * @throws UnauthorizedException
	 *             <li>If the user is not authorized to perform the action on
	 *             the project.
	 */
	public void checkProjectPermission(String project,
			EProjectPermission projectPermission) throws StorageException,
			UnauthorizedException {
		if (!userHasProjectPermission(project, projectPermission)) {
			throw new UnauthorizedException("User doesn't have permission "
					+ projectPermission + " on project " + project + ".");
		}
	}

	/**
	 * This method checks whether the current user has the given permission in
	 * the context project.
	 * 
	 * @param projectPermission
	 *            The expected permission
	 * @throws StorageException
	 *             <li>If an error occurs during accessing the index.
	 * @throws UnauthorizedException
	 *             <li>If the user is not authorized to perform the action on
	 *             the project.
	 */
	public void checkProjectPermission(EProjectPermission projectPermission)
			throws StorageException, UnauthorizedException {
		checkProjectPermission(currentProject, projectPermission);
	}

	/**
	 * Checks whether a user has the given permission in the current project.
	 */
	public boolean userHasProjectPermission(
			EProjectPermission projectPermission) throws StorageException {
		return userHasProjectPermission(currentProject, projectPermission);
	}

	/**
	 * Checks whether a user has the given permission in a specified project.
	 * 
	 * @param projectOrAlias
	 *            the project ID or project alias.
	 */
	public boolean userHasProjectPermission(String projectOrAlias,
			EProjectPermission projectPermission) throws StorageException {
		// Both ids and aliases are resolved. An unknown project yields false rather than an
		// exception, so the check methods report it as unauthorized.
		ProjectInfo projectInfo = projectIndex.resolveProject(projectOrAlias);
		if (projectInfo == null) {
			return false;
		}
		// VIEW or any other permission granted on either the alias or the id is enough. The alias
		// is only consulted when the project has one.
		String projectAlias = projectInfo.getAlias();
		if (projectAlias != null
				&& permissionInfo.hasProjectPermission(projectAlias,
						projectPermission)) {
			return true;
		}
		return permissionInfo.hasProjectPermission(projectInfo.getId(),
				projectPermission);
	}

	/**
	 * Returns a set of all project IDs and aliases to which the user has
	 * {@link EProjectPermission#VIEW} access to (including deleting and
	 * reanalyzing projects).
	 */
	public Set<String> getProjectAccessInfo() throws StorageException {
		// Deleting and reanalyzing projects are included here, unlike the public
		// getVisibleProjects variants that default to excluding them.
		return getProjectAccessInfo(() -> getProjectInfos(true, true));
	}

	/** Helper method to chain suppliers to get project info data. */
	private Set<String> getProjectAccessInfo(
			CollectionUtils.SupplierWithException<List<ProjectInfo>, StorageException> allProjects)
			throws StorageException {
		// Id and alias are added independently, each only when that exact key has VIEW. The result
		// may therefore hold a project's alias but not its id, or the other way round.
		List<ProjectInfo> projectInfos = allProjects.get();

		Set<String> allProjectIdsAndAliases = new HashSet<>();
		projectInfos.forEach(projectInfo -> {

			if (permissionInfo.getProjectPermissions(projectInfo.getId())
					.contains(EProjectPermission.VIEW)) {
				allProjectIdsAndAliases.add(projectInfo.getId());
			}

			// Projects without an alias contribute at most their id.
			Optional.ofNullable(projectInfo.getAlias()).ifPresent(
					alias -> {
						if (permissionInfo.getProjectPermissions(alias)
								.contains(EProjectPermission.VIEW)) {
							allProjectIdsAndAliases.add(alias);
						}
					});

		});

		return allProjectIdsAndAliases;
	}

	/**
	 * Return a sorted list of all project ids or aliases that the current user
	 * has view permission on.
	 * 
	 * @param alsoCheckAliasIfPresent
	 *            if set, also checks whether the current user has view
	 *            permission on the alias and includes it in the list.
	 * @param includeDeleting
	 *            If true also includes projects that are deleting
	 * @param includeReanalyzing
	 *            If true also includes projects that are reanalyzing
	 * @param returnIds -
	 *            if set the project Ids will be returned and the aliases ignored.
	 */
	private List<String> getVisibleProjects(boolean alsoCheckAliasIfPresent,
			boolean includeDeleting, boolean includeReanalyzing, boolean returnIds)
			throws StorageException {

		// Loaded once and reused for computing the access info.
		List<ProjectInfo> projectInfos = getProjectInfos(includeDeleting,
				includeReanalyzing);

		// The already loaded list is handed over as the supplier, so the project index is read
		// only once per call and both steps see the same projects.
		Set<String> allProjectIdsAndAliases = getProjectAccessInfo(
				() -> projectInfos);

		// A set, so an id or alias is never listed twice; the result is sorted at the end.
		Set<String> visibleProjects = new HashSet<>();

		for (ProjectInfo project : projectInfos) {

			// Id and alias visibility come from the same access set, which holds each key only if
			// that key itself carries VIEW.
			boolean userMayViewProject = allProjectIdsAndAliases
					.contains(project.getId());

			boolean userMayViewAlias = project.getAlias() != null
					&& allProjectIdsAndAliases.contains(project.getAlias());

			// With alias checking on, a visible alias replaces the id in the result, even if the
			// id is visible too; returnIds forces the id instead. Example: project "p1" has alias
			// "a" and VIEW is granted only on "a". getVisibleProjects(false) gives [],
			// getVisibleProjects(true) gives ["a"], and getVisibleProjectsIds() gives ["p1"]. With
			// VIEW on both and aliases on, only "a" is returned, not both.
			if (userMayViewProject
					|| (alsoCheckAliasIfPresent && userMayViewAlias)) {
				if (alsoCheckAliasIfPresent && userMayViewAlias
						&& !returnIds) {
					visibleProjects.add(project.getAlias());
				} else {
					visibleProjects.add(project.getId());
				}
			}
		}

		return CollectionUtils.sort(visibleProjects);
	}

	/** Loads all project infos and filters the result. */
	private List<ProjectInfo> getProjectInfos(boolean includeDeleting,
			boolean includeReanalyzing) throws StorageException {
		// A project that is deleting is dropped unless includeDeleting is set, and one that is
		// reanalyzing is dropped unless includeReanalyzing is set; both flags must allow a project
		// for it to stay.
		return projectIndex.getAllEntries().extractSecondList().stream()
				.filter(project -> (includeDeleting || !project.isDeleting())
						&& (includeReanalyzing || !project.isReanalyzing()))
				.collect(Collectors.toList());
	}

	/**
	 * Return a sorted list of all project ids that the current user has view
	 * permission on. To include aliases within the result caller needs to set
	 * includeAliases to true.
	 *
	 */
	public List<String> getVisibleProjects(boolean includeAliases)
			throws StorageException {
		// Deleting and reanalyzing projects are left out.
		return getVisibleProjects(includeAliases, false, false);
	}

	/**
	 * Returns a sorted list of project ids that the user can view. A project
	 * id is included if the user can view the project id or its alias.
	 */
	public List<String> getVisibleProjectsIds() throws StorageException {
		// Returns ids even for projects whose VIEW permission is granted only through the alias.
		return getVisibleProjects(true, false, false, true);
	}

	/**
	 * Return a sorted list of all project ids or aliases that the current user
	 * has view permission on.
	 * 
	 * @param includeAliases
	 *            If true also includes project aliases in the list.
	 * @param includeDeleting
	 *            If true also includes projects that are deleting
	 * @param includeReanalyzing
	 *            If true also includes projects that are reanalyzing
	 */
	public List<String> getVisibleProjects(boolean includeAliases,
			boolean includeDeleting, boolean includeReanalyzing)
			throws StorageException {
		return getVisibleProjects(includeAliases, includeDeleting,
				includeReanalyzing, false);
	}

	/**
	 * Checks whether the current user can view the current project.
	 * 
	 * @throws StorageException
	 *             <li>If an error occurs during accessing the index
	 * @throws ServiceException
	 *             <li>If the user doesn't have the VIEW permission in the
	 *             current project.
	 */
	public void checkReadCurrentProject() throws ServiceException,
			StorageException {
		checkReadInProject(currentProject);
	}

	/** Checks the permission to read project data in the current project. */
	public void checkRead() throws ServiceException, StorageException {
		checkReadCurrentProject();
	}

	/** Creates a modifier of the permissions on objects of the current user. */
	public PermissionModifier createPermissionModifier() {
		return new PermissionModifier(this);
	}

	/** Checks the permission to read project data in the specified project. */
	public void checkReadInProject(String project) throws ServiceException,
			StorageException {
		if (!mayReadProject(project)) {
			// The message reads the user field, which is only set when this instance was built
			// with a user.
			throw new UnauthorizedException("User '"
					+ currentUserAndUserGroupIndex.user
					+ "' does not have permission to view project '" + project
					+ "'");
		}
	}

	/** Returns true iff the user may view the specified project. */
	public boolean mayReadProject(String project) throws StorageException {
		return userHasProjectPermission(project, EProjectPermission.VIEW);
	}

	/** Returns true iff the user has basic permission on given entity. */
	public boolean hasBasicPermission(EBasicPermissionScope permissionScope,
			String instanceId, EBasicPermission instancePermission) {
		return permissionInfo.hasBasicPermission(permissionScope, instanceId,
				instancePermission);
	}

	/**
	 * Checks basic permission on the given entity, unauthorized if the user
	 * doesn't have permission.
	 */
	public void checkBasicPermission(EBasicPermissionScope permissionScope,
			String instanceId, EBasicPermission instancePermission)
			throws UnauthorizedException {
		if (!hasBasicPermission(permissionScope, instanceId, instancePermission)) {
			throw new UnauthorizedException(
					"The current user doesn't have the permission "
							+ instancePermission + " on "
							+ permissionScope.readableName + " " + instanceId);
		}
	}

	/**
	 * Checks global permission, unauthorized if the user doesn't have
	 * permission.
	 */
	public void checkGlobalPermission(EGlobalPermission globalPermission)
			throws UnauthorizedException {
		if (!hasGlobalPermission(globalPermission)) {
			throw new UnauthorizedException(
					"The current user doesn't have the global permission "
							+ globalPermission + ".");
		}
	}

	/**
	 * Returns true iff the user has global permission with specified name.
	 */
	public boolean hasGlobalPermission(EGlobalPermission globalPermission) {
		return permissionInfo.hasGlobalPermission(globalPermission);
	}

	/**
	 * Checks whether the current user has permission for accessing
	 * administrative services. If this is not the case, an exception is thrown.
	 */
	public void checkAccessAdministrativeServices()
			throws UnauthorizedException {
		// Same test as checkGlobalPermission, but with its own message.
		if (!permissionInfo
				.hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)) {
			throw new UnauthorizedException(
					"User must be admin to access this feature.");
		}
	}

	/**
	 * Checks whether the user has permission to view the authentication server
	 * panel. This also means that the user has permission to create groups or
	 * users.
	 */
	public void checkViewAuthenticationServers() throws UnauthorizedException {

		// Either the group or the user configuration feature is sufficient; the exception is
		// thrown only if both are missing.
		if (!permissionInfo
				.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_GROUPS)
				&& !permissionInfo
						.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_USERS)) {
			throw new UnauthorizedException(
					"User must have the permission to edit or create groups or users to view authentication servers.");
		}
	}

	/** Checks the permission to administer users, i.e. to view the authentication servers. */
	public void checkAdminUsers() throws UnauthorizedException {
		checkViewAuthenticationServers();
	}

	/** Checks whether the user can configure projects. */
	public void checkConfigureProjects() throws UnauthorizedException {
		if (!mayConfigureProjects()) {
			throw new UnauthorizedException("User can't configure projects.");
		}
	}

	/** Returns {@code true} if the user may configure projects. */
	public boolean mayConfigureProjects() {
		return permissionInfo
				.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_PROJECTS);
	}

	/** Returns {@code true} if the user may access the projects perspective. */
	public boolean mayAccessProjectsPerspective() {
		// Any one of these permissions grants access to the perspective.
		return mayConfigureProjects()
				|| mayConfigureAnalysisProfiles()
				|| permissionInfo
						.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_METRIC_THRESHOLD_CONFIGURATIONS)
				|| permissionInfo
						.hasGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
                || permissionInfo
						.hasGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA);
	}

	/** Returns {@code true} if the user may access the admin perspective. */
	public boolean mayAccessAdminPerspective() {
		// Any one of these permissions grants access to the admin perspective.
		return permissionInfo
				.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_USERS)
				|| permissionInfo
						.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_GROUPS)
				|| permissionInfo
						.hasGlobalPermission(EGlobalPermission.EDIT_GLOBAL_NOTIFICATION_SETTINGS)
				|| permissionInfo
						.hasGlobalPermission(EGlobalPermission.BACKUP);
	}

	/** Checks permission for creating or editing an analysis profile. */
	public void checkCreateOrEditAnalysisProfiles()
			throws UnauthorizedException {
		if (!mayConfigureAnalysisProfiles()) {
			throw new UnauthorizedException(
					"User can't configure analysis profiles.");
		}
	}

	/** Returns {@code true} if the user may configure analysis profiles. */
	public boolean mayConfigureAnalysisProfiles() {
		return permissionInfo
				.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_ANALYSIS_PROFILES);
	}

	/**
	 * Returns {@code true} if the current user may edit tasks in the current
	 * project.
	 */
	public boolean mayEditTasks() throws StorageException {
		return userHasProjectPermission(currentProject,
				EProjectPermission.EDIT_TASKS);
	}

	/** Returns {@code true} if the user may view the system status. */
	public boolean mayViewSystemStatus() {
		return hasGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS);
	}

	/**
	 * Checks whether the user can access account options. If he can't access an
	 * exception is thrown.
	 */
	public void checkAccessAccountOptions(String accountName, EBasicPermission instancePermission)
			throws ServiceException {
		if (!canAccessAccountOptions(accountName, instancePermission)) {
			throw new UnauthorizedException(
					"Current user can't edit account options.");
		}
	}

	/** Returns true iff the user can access the account options. */
	public boolean canAccessAccountOptions(String accountName, EBasicPermission instancePermission) {
		return hasBasicPermission(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
				accountName, instancePermission);
	}

	/**
	 * Returns true if current user is allowed to create external tool account options. 	
	 */
	public boolean canCreateAccountOptions() {
		return hasGlobalPermission(
				EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS);
	}

	/**
	 * Checks whether the current user can read the data of the edited user.
	 */
	public void checkReadUserOptions(User currentUser, User targetUser)
			throws ServiceException {
		// Reading another user's options follows the same rule as editing them.
		checkUserEdit(currentUser, targetUser);
	}

	/**
	 * Checks whether the current user can edit the given user data.
	 */
	public void checkUserEdit(User currentUser, User editedUser)
			throws ServiceException {
		// users can always edit themselves
		if (editedUser.getUsername().equals(currentUser.getUsername())) {
			return;
		}
		// Other users can only be edited with EDIT in the USERS scope on the target's username.
		if (hasBasicPermission(EBasicPermissionScope.USERS,
				editedUser.getUsername(), EBasicPermission.EDIT)) {
			return;
		}

		throw new UnauthorizedException(
				"User from session doesn't have the permissions to edit this user.");
	}

	/** Checks for permission for backup access and throws exception if denied. */
	public void checkBackupAccess() throws UnauthorizedException {
		checkGlobalPermission(EGlobalPermission.BACKUP);
	}

	/** Checks the permission to import external analysis results into the current project. */
	public void checkExternalAnalysisImport() throws UnauthorizedException, StorageException {
		checkExternalUpload();
	}

	/**
	 * Checks whether the user has the external upload permission for the
	 * current project.
	 * 
	 * @throws UnauthorizedException
	 *             If user does not have permission.
	 */
	public void checkExternalUpload() throws UnauthorizedException,
			StorageException {
		if (!userHasProjectPermission(currentProject,
				EProjectPermission.EXTERNAL_UPLOADS)) {
			throw new UnauthorizedException("User '"
					+ currentUserAndUserGroupIndex.user
					+ "' does not have permission to upload data into project '"
					+ currentProject + "'");
		}
	}

	/** Checks whether the current user may view the system status. */
	public void checkViewSystemStatus() throws UnauthorizedException {
		if (!hasGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)) {
			throw new UnauthorizedException("User '"
					+ currentUserAndUserGroupIndex.user
					+ "' does not have the permission to view the system status!");
		}
	}

	/**
	 * Checks whether the current user is authorized to trigger the commit hook
	 * for the given project
	 * 
	 * @param projectIdOrAlias
	 *            the project name or alias
	 */
	public void checkCommitHook(String projectIdOrAlias)
			throws StorageException, UnauthorizedException {
		checkProjectPermission(projectIdOrAlias,
				EProjectPermission.TRIGGER_COMMIT_HOOK);
	}

	/** Checks whether the current user may edit the baseline. */
	public void checkEditBaseline() throws StorageException,
			UnauthorizedException {
		checkProjectPermission(EProjectPermission.EDIT_BASELINES);
	}

	/** Checks whether the current user may edit the blacklist. */
	public void checkEditBlacklist() throws StorageException,
			UnauthorizedException {
		checkProjectPermission(EProjectPermission.EDIT_BLACKLIST);
	}

	/** Checks whether the current user may edit the issue metrics. */
	public void checkEditIssueMetrics() throws StorageException,
			UnauthorizedException {
		checkProjectPermission(EProjectPermission.EDIT_ISSUE_METRICS);
	}
	
	/** Checks whether the current user may edit the external findings schema. */
	public void checkEditExternalFindingsSchema() throws UnauthorizedException {
        checkGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA);
    }
	
	/** Checks whether the current user may edit the external metric schema. */
    public void checkEditExternalMetricsSchema() throws UnauthorizedException {
        checkGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA);
    }

	/**
	 * Checks whether a user has sufficient permissions to configure the given
	 * analysis profiles.
	 */
	public void checkAnalysisProfile(String name,
			EBasicPermission permission) throws UnauthorizedException {
		checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, name,
				permission);
	}

	/**
	 * Checks whether a user has sufficient permissions to access the admin
	 * dashboard.
	 */
	public boolean hasAdminDashboardAccess() {
		return hasGlobalPermission(EGlobalPermission.ADMIN_DASHBOARDS);
	}

	/** Assigns ownership of instance */
	public void makeCurrentUserOwner(EBasicPermissionScope permissionScope,
			String instanceId) throws StorageException {
		// Needs an instance built with a user, since the user field is read directly.
		permissionIndex.makeOwner(currentUserAndUserGroupIndex.user,
				permissionScope, instanceId);
	}

	/** Makes the current user admin of the project */
	public void makeCurrentUserProjectAdmin(ProjectInfo projectInfo)
			throws StorageException {
		// Needs an instance built with a user, since the user field is read directly.
		permissionIndex.makeProjectAdmin(currentUserAndUserGroupIndex.user,
				projectInfo);
	}
	
	/** Updates some global role */
	public void changeGlobalRoles(RoleChange change) throws StorageException {
		// An empty change leaves the index untouched.
		if (change.hasChange()) {
			permissionIndex.changeGlobalRole(currentUserAndUserGroupIndex,
					change);
		}
	}

	/**
	 * Changes project roles for the specified project. This checks whether the
	 * current user has permission for editing project roles.
	 */
	public void changeProjectRoles(String projectIdOrAlias,
			GlobalAndInstanceRoleChange change) throws StorageException,
			UnauthorizedException {
		// Each part is applied only when it carries a change. The EDIT_ROLES check guards only the
		// instance part of the change.
		if (change.instanceChange.hasChange()) {
			checkProjectPermission(projectIdOrAlias,
					EProjectPermission.EDIT_ROLES);
			// The check comes first, so a refusal changes nothing. Because the global part is
			// handled afterwards, it is skipped as well.
			permissionIndex.changeProjectRole(currentUserAndUserGroupIndex,
					projectIdOrAlias, change.instanceChange);
		}
		if (change.globalChange.hasChange()) {
			permissionIndex.changeGlobalProjectRole(
					currentUserAndUserGroupIndex, change.globalChange);
		}
	}

	/**
	 * Modifies instance roles. This checks whether the current user has
	 * permission for editing roles on the instance.
	 */
	public void changeInstanceRoles(EBasicPermissionScope permissionScope,
			String instanceId, GlobalAndInstanceRoleChange change)
			throws StorageException, UnauthorizedException {
		// Same order as for project roles: EDIT_ROLES on this instance is checked first, and a
		// refusal also skips the global part.
		if (change.instanceChange.hasChange()) {
			checkBasicPermission(permissionScope, instanceId,
					EBasicPermission.EDIT_ROLES);
			permissionIndex.changeBasicRole(currentUserAndUserGroupIndex,
					permissionScope, instanceId, change.instanceChange);
		}
		if (change.globalChange.hasChange()) {
			permissionIndex.changeGlobalBasicRole(
					currentUserAndUserGroupIndex, permissionScope,
					change.globalChange);
		}
	}

	/**
	 * Adds a global role, or renames and modifies an existing one
	 */
	public void setGlobalRole(GlobalRole globalRole, String oldGlobalRoleName)
			throws StorageException {
		permissionIndex.setGlobalRole(currentUserAndUserGroupIndex,
				oldGlobalRoleName, globalRole);
	}

	/**
	 * Adds a project role, or renames and modifies an existing one.
	 */
	public void setProjectRole(ProjectRole projectRole, String oldProjectRoleName)
			throws StorageException {
		permissionIndex.setProjectRole(currentUserAndUserGroupIndex,
				oldProjectRoleName, projectRole);
	}

	/**
	 * Removes a global role
	 */
	public void removeGlobalRole(String globalRoleName)
			throws StorageException {
		permissionIndex.removeGlobalRole(currentUserAndUserGroupIndex,
				globalRoleName);
	}

	/**
	 * Removes a custom project role.
	 */
	public void removeProjectRole(String projectRoleName)
			throws StorageException {
		permissionIndex.removeProjectRole(currentUserAndUserGroupIndex,
				projectRoleName);
	}
}
