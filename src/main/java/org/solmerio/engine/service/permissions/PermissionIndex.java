package org.solmerio.engine.service.permissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.transaction.TransactionalStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.IRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index for managing user permissions.
 */
@SuppressWarnings("unchecked")
@AIndex(name = "permissions", options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED })
public class PermissionIndex extends IndexBase implements IGlobalIndex {

	/**
	 * The key to retrieve the lock for the PermissionIndex.
	 */
	private static final String PERMISSION_INDEX_UPDATE_LOCK = "PERMISSION_INDEX_UPDATE_LOCK";

	/**
	 * Cache for permissions. Always synch on this object before using it.
	 */
	private static PermissionCache permissionCache;

	public PermissionIndex(IStore store) {
		super(store);

	}

	/**
	 * Initialize the permission cache with a {@link PermissionCache#PermissionCache(IMessageBroker)}. Does nothing if
	 * the permission cache is already initialized.
	 */
	public synchronized static void initializePermissionCache(IMessageBroker messageBroker) {
		// Runs under the class lock, so only one cache is ever created. Later calls ignore their
		// broker argument.
		if (permissionCache == null) {
			permissionCache = new PermissionCache(messageBroker);
		}
	}

	/**
	 * Returns the shared instance of the permission cache. Can be used to query
	 * for concrete permissions.
	 */
	public static synchronized PermissionCache getPermissionCache() {
		// Fails with an assertion if initializePermissionCache has not run yet.
		CCSMAssert.isNotNull(permissionCache, "Must initialize permission cache before requesting permissions.");
		return permissionCache;
	}

	/**
	 * Gets the individual role assignments for all subjects in <code>subjects</code>,
	 * in the same order. If no roles have been stored for a subject, an empty
	 * {@link SubjectRoleAssignments} for that subject is returned.
	 */
	public List<SubjectRoleAssignments> getSubjectRoleAssignments(List<ISubject> subjects) throws StorageException {

		// Keys keep the order of subjects, so position i of the fetched values belongs to
		// subjects.get(i).
		List<String> roleAssignmentKeys = CollectionUtils.map(subjects,
				PermissionIndexKeyUtils::createRoleAssignmentKey);
		List<byte[]> serializedRoleAssignments = store.getWithStrings(roleAssignmentKeys);
		List<SubjectRoleAssignments> roleAssignments = new ArrayList<>(serializedRoleAssignments.size());
		for (int i = 0; i < serializedRoleAssignments.size(); i++) {
			SubjectRoleAssignments roleAssignment = StorageUtils.deserialize(serializedRoleAssignments.get(i));

			// A subject with no stored entry comes back as null. An empty assignment is put in its
			// place, so the result always has one element per subject.
			if (roleAssignment == null) {
				ISubject subject = subjects.get(i);
				roleAssignments.add(new SubjectRoleAssignments(subject.getSubjectType(), subject.getSubjectId()));
			} else {
				roleAssignments.add(roleAssignment);
			}
		}
		return roleAssignments;
	}

	/**
	 * Updates a {@link UserPermissions} object with the {@link SubjectRoleAssignments} that were given. If the given
	 * assignments is <code>null</code>, does nothing.
	 *
	 * @param userPermissions
	 *            the permissions to update with permissions from the given assignments.
	 * @param roleAssignments
	 *            the assignments that are currently applied to the user who is represented by the given
	 *            <code>userPermissions</code>.
	 * @param roleSchema
	 *            the schema containing the definitions
	 * @return the provided {@link UserPermissions} with additional permissions.
	 */
	private static UserPermissions updateUserPermissionsWithAssignments(UserPermissions userPermissions,
			SubjectRoleAssignments roleAssignments, RoleSchema roleSchema) {
		// no assignments, means there was no new information in this assignment
		if (roleAssignments == null) {
			// A null assignment stands for a subject with no stored entry. The given permissions
			// are returned unchanged.
			return userPermissions;
		}

		// load global roles
		roleAssignments.getGlobalRoleNames()
				.forEach(roleName -> userPermissions.addGlobalPermissions(roleSchema.getGlobalRole(roleName)));

		// load roles on global projects
		roleAssignments.getGlobalProjectRoles()
				.forEach(role -> userPermissions.addGlobalProjectPermissions(roleSchema.getProjectRole(role)));

		// load roles on projects
		roleAssignments.getProjectRoles().forEach((projectIdOrAlias, roleNames) -> roleNames.forEach(roleName -> userPermissions
				.addProjectPermission(projectIdOrAlias, roleSchema.getProjectRole(roleName))));

		// load instance roles in all scopes
		for (EBasicPermissionScope permissionScope : EBasicPermissionScope.values()) {
			// Every scope is visited, so a new EBasicPermissionScope value is picked up without
			// changes here.
			roleAssignments.getGlobalInstanceRoles(permissionScope)
					.forEach(role -> userPermissions.addGlobalBasicPermission(permissionScope,
							roleSchema.getBasicRole(role)));

			roleAssignments.getInstanceRoles(permissionScope).forEach((instanceId, roleNames) -> roleNames
					.forEach(role -> userPermissions.addBasicPermission(permissionScope, instanceId,
							roleSchema.getBasicRole(role))));
		}

		return userPermissions;
	}

	/**
	 * Get all permissions of the given user.
	 *
	 * @param userAndGroupsInfo
	 *            the user and the necessary information to fetch their groups.
	 * @return A {@link UserPermissions} object containing the permissions of the given user. Returns {@code null} if
	 *         userAndGroupsInfo is {@code null}.
	 */
	public UserPermissions getUserPermissions(UserAndGroupsInfo userAndGroupsInfo) throws StorageException {
		if (userAndGroupsInfo == null) {
			return null;
		}
		// The lookup, the recomputation on a miss and the cache fill all happen under the cache
		// lock. This keeps an invalidation from performInvalidation's commit from interleaving
		// with a rebuild.
		synchronized (permissionCache) {
			UserPermissions userPermissions = permissionCache.getUserPermissions(userAndGroupsInfo.user);
			if (userPermissions == null) {
				// One key per subject: every group of the user plus the user. Permissions are the
				// union of all of them.
				List<String> roleAssignmentKeys = CollectionUtils.map(userAndGroupsInfo.getSubjects(),
						PermissionIndexKeyUtils::createRoleAssignmentKey);

				List<byte[]> roleChange = store.getWithStrings(roleAssignmentKeys);

				userPermissions = new UserPermissions(userAndGroupsInfo);
				RoleSchema roleSchema = getRoleSchema();

				// Subjects without a stored entry yield null here.
				// updateUserPermissionsWithAssignments skips null, so users and groups without
				// roles add nothing.
				for (byte[] serializedRoleAssignment : roleChange) {
					SubjectRoleAssignments roleAssignment = StorageUtils.deserialize(serializedRoleAssignment);
					// add users permission and all the group info to the user permissions

					updateUserPermissionsWithAssignments(userPermissions, roleAssignment, roleSchema);
				}

				// Derived features are computed only after all assignments of the user and their
				// groups are merged, so they reflect the combined permissions.
				userPermissions.calculateConfigurationFeatures();
				permissionCache.setFeatureAccessInfo(userAndGroupsInfo.user, userPermissions);
			}
			return userPermissions;
		}
	}

	/**
	 * Returns true if the given user or one if their groups have the given global permission.
	 */
	private boolean hasGlobalPermission(UserAndGroupsInfo userInfo, EGlobalPermission permission)
			throws StorageException {
		// Requires a non-null userInfo.
		return new UserPermissionsProvider(userInfo.groupIndex, this).getOrCreateCachedUserPermissions(userInfo.user)
				.hasGlobalPermission(permission);
	}

	/**
	 * Returns true if the given user or one of their groups have the given permission on the given project, or if they
	 * have the permission globally.
	 */
	private boolean hasProjectPermission(UserAndGroupsInfo userInfo, String projectIdOrAlias,
			EProjectPermission permission) throws StorageException {
		return new UserPermissionsProvider(userInfo.groupIndex, this).getOrCreateCachedUserPermissions(userInfo.user)
				.hasProjectPermission(projectIdOrAlias, permission);
	}

	/**
	 * Returns true if the given user or one if their groups have the given permission for the given object or if they
	 * have the permission globally.
	 */
	private boolean hasInstancePermission(UserAndGroupsInfo userInfo, EBasicPermissionScope permissionScope, String objectId,
			EBasicPermission permission) throws StorageException {
		return new UserPermissionsProvider(userInfo.groupIndex, this).getOrCreateCachedUserPermissions(userInfo.user)
				.hasBasicPermission(permissionScope, objectId, permission);
	}

	/**
	 * Throws an exception if the permission check fails.
	 */
	private static void checkPermissions(CollectionUtils.SupplierWithException<Boolean, StorageException> permissionCheck,
			String message, boolean checkPermissions) throws StorageException {
		// The check supplier is only evaluated when checks are on. The internal grant methods pass
		// a null user together with false, so getUserPermissions, which returns null for a null
		// user, is never dereferenced for them.
		if (checkPermissions && !permissionCheck.get()) {
			throw new StorageException(message);
		}
	}

	/**
	 * Applies the necessary changes from {@link RoleChange} to the relevant {@link SubjectRoleAssignments}.
	 * @param transactionalStore the store where the change is written.
	 * @param roleChange the {@link RoleChange} that describes the change to apply to {@link SubjectRoleAssignments}
	 * @param roleResolver resolves role names to the correct roles from the {@link RoleSchema}. Returning null makes this throw.
	 * @param roleAssignmentAdder adding the given role (third parameter) to the selected {@link SubjectRoleAssignments}
	 * @param roleAssignmentRemover removing the given role (third parameter) to the selected {@link SubjectRoleAssignments}
	 * @param <T> the identifier of the role.
	 * @param <V> the kind of role for the second and third parameter.
	 * @throws StorageException if a role doesn't exist or the store access fails.
	 */
	private static <T, V extends IRole<T>> void alterRoleAssignment(ConvenientStore transactionalStore, RoleChange roleChange,
			Function<String, V> roleResolver, BiConsumer<SubjectRoleAssignments, V> roleAssignmentAdder,
			BiConsumer<SubjectRoleAssignments, V> roleAssignmentRemover) throws StorageException {
		// Removals are applied before additions. Each pass groups its own set by subject and
		// writes every touched subject once.
		alterRoleAssignment(transactionalStore, roleChange.removedRoles, roleResolver, roleAssignmentRemover);
		alterRoleAssignment(transactionalStore, roleChange.addedRoles, roleResolver, roleAssignmentAdder);
	}

	/**
	 * Applies the necessary changes from a set {@link RoleAssignment} to the relevant subject role assignments.
	 * @param transactionalStore the store where the change is written.
	 * @param roleChange the set of changes to apply to {@link SubjectRoleAssignments}
	 * @param roleResolver resolves role names to the correct roles from the {@link RoleSchema}. Returning null makes this throw.
	 * @param assignmentChanger changing the roles of the selected {@link SubjectRoleAssignments} for the given role.
	 * @param <T> the identifier of the role.
	 * @param <V> the kind of role for the second and third parameter.
	 * @throws StorageException if a role doesn't exist or the store access fails.
	 */
	private static <T, V extends IRole<T>> void alterRoleAssignment(ConvenientStore transactionalStore, Set<RoleAssignment> roleChange,
			Function<String, V> roleResolver, BiConsumer<SubjectRoleAssignments, V> assignmentChanger) throws StorageException {

		// Groups role names by subject so each subject's assignments are read, changed and written
		// exactly once. For example, {(USER,"a","X"), (USER,"a","Y"), (GROUP,"g","X")} gives two
		// keys, so there are two reads and two writes.
		SetMap<Pair<ESubjectType, String>, String> roleNamesByKey = new SetMap<>();
		roleChange.forEach(assignment -> roleNamesByKey.add(
				new Pair<>(assignment.subjectType, assignment.subjectId),
				assignment.roleName));

		// The fixed list keeps subjects, keys and fetched values aligned by index. The loop below
		// relies on getWithStrings returning values in the order of the given keys.
		List<Pair<ESubjectType, String>> subjectsOrdered = new ArrayList<>(roleNamesByKey.getKeys());
		List<String> keys = CollectionUtils.map(subjectsOrdered,
				pair -> PermissionIndexKeyUtils.createRoleAssignmentKey(pair.getFirst(), pair.getSecond()));

		ConvenientStore store = new ConvenientStore(transactionalStore);
		List<byte[]> values = store.getWithStrings(keys);
		PairList<String, byte[]> updatedAssignments = new PairList<>(keys.size());
		for (int i = 0; i < keys.size(); i++) {
			SubjectRoleAssignments roleAssignment = StorageUtils.deserialize(values.get(i));
			Pair<ESubjectType, String> subjectPair = subjectsOrdered.get(i);
			// A subject without a stored entry gets a fresh, empty assignment object, so the first
			// grant for a subject creates its entry.
			if (roleAssignment == null) {
				roleAssignment = new SubjectRoleAssignments(subjectPair.getFirst(), subjectPair.getSecond());
			}

			for (String roleName : roleNamesByKey.getCollectionOrEmpty(subjectPair)) {
				V resolvedRole = roleResolver.apply(roleName);

				// An unknown role name aborts the whole pass before anything is written. The
				// enclosing transaction is then not committed.
				if (resolvedRole == null) {
					throw new StorageException("Role doesn't exist: " + roleName);
				}

				assignmentChanger.accept(roleAssignment, resolvedRole);
			}

			updatedAssignments.add(keys.get(i), StorageUtils.serialize(roleAssignment));
		}

		// All subjects of this pass are written in one call, after every role has been resolved.
		store.putWithStrings(updatedAssignments);
	}

	/**
	 * Change the project roles for the given subject by performing the necessary changes to the
	 * {@link SubjectRoleAssignments} of all affected subjects.
	 * @param userInfo the user performing this action. Only used if {@code checkPermissions} is true.
	 * @param projectIdOrAlias the id or alias of the project whose roles are being changed, must be a non-null value.
	 * @param roleChange the set of changes that are applied to the relevant subjects.
	 * @param checkPermissions if true, permission checks are run on the given user and otherwise no checks are performed
	 * @throws StorageException if an error occurred when writing to the store.
	 */
	private void alterProjectRole(UserAndGroupsInfo userInfo, String projectIdOrAlias, RoleChange roleChange, boolean checkPermissions)
			throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			RoleSchema schema = getRoleSchema();

			// The check runs inside the update transaction, under the update lock, so no other
			// permission update can land between the check and the write.
			checkPermissions(() -> hasProjectPermission(userInfo, projectIdOrAlias, EProjectPermission.EDIT_ROLES),
					"User cant assign roles on this project.", checkPermissions);

			alterRoleAssignment(transactionalStore, roleChange,
					roleName -> schema.getProjectRole(roleName),
					(roleAssignment, role) -> roleAssignment.addProjectRole(projectIdOrAlias, role),
					(roleAssignment, role) -> roleAssignment.removeProjectRole(projectIdOrAlias, role));
		}, "Role assignment change for project " + projectIdOrAlias + ": " + roleChange);
	}

	/**
	 * Change the project roles for the given subject by performing the necessary changes to the
	 * {@link SubjectRoleAssignments} of all affected subjects.
	 * @param userInfo the user performing this action, whose permissions are checked.
	 * @param projectIdOrAlias the id or alias of the project whose roles are being changed, must be a non-null value.
	 * @param roleChange the set of changes that are applied to the relevant subjects.
	 * @throws StorageException if an error occurred when writing to the store.
	 */
	void changeProjectRole(UserAndGroupsInfo userInfo, String projectIdOrAlias, RoleChange roleChange) throws StorageException {
		alterProjectRole(userInfo, projectIdOrAlias, roleChange, true);
	}

	/**
	 * Make the given subject an admin of the given project by giving them the {@link DefaultProjectRoles#PROJECT_ADMIN}
	 * role on the project identified by the ids and aliases of the given project info.
	 */
	void makeProjectAdmin(ISubject subject, ProjectInfo projectInfo) throws StorageException {
		// Assignments are keyed by the project string as given, so admin rights are granted under
		// both the id and the alias. Null values are dropped, and the set collapses id and alias
		// when they are equal.
		Set<String> ids = Stream.of(projectInfo.getId(), projectInfo.getAlias()).filter(value -> value != null).collect(Collectors.toSet());
		// Each id or alias is granted in its own transaction. If the second grant fails, the first
		// one stays committed.
		for (String id : ids) {
			alterProjectRole(null, id,
					new RoleChange(subject, DefaultProjectRoles.PROJECT_ADMIN.getReadableName()),
					false);
		}
	}

	/**
	 * Returns all {@link SubjectRoleAssignments} that exist in the store.
	 * @return a list of keys and serialized assignments that are currently in the store.
	 */
	private PairList<byte[], byte[]> getAllRoleAssignments() throws StorageException {
		return new ConvenientStore(store).getEntriesStartingWith(PermissionIndexKeyUtils.createAllRoleAssignmentKeyPrefix());
	}

	/**
	 * Apply the consumer to the deserialized {@link SubjectRoleAssignments} in the store, one at a time.
	 * @param roleConsumer the role assignments are being applied one at a time to the consumer.
	 */
	private void iterateRolesAssignments(Consumer<SubjectRoleAssignments> roleConsumer) throws StorageException {
		PairList<byte[], byte[]> allRoleAssignments = getAllRoleAssignments();
		for (Pair<byte[], byte[]> keyAndSerializedRole : allRoleAssignments) {
			roleConsumer.accept(StorageUtils.deserialize(keyAndSerializedRole.getSecond()));
		}
	}

	/**
	 * Load all set of roles based on the selected {@link SubjectRoleAssignments}. Global roles are included as well and
	 * are marked as global in the resulting {@link RoleAssignmentWithGlobalInfo}.
	 * @param instanceRolesLoader used to select the instance roles of the given scope from the {@link SubjectRoleAssignments}
	 * @param globalRoleLoader used to select the global roles of the given scope from the {@link SubjectRoleAssignments}
	 * @return the set of all roles meeting the selected criteria from the instance or global scope.
	 */
	private Set<RoleAssignmentWithGlobalInfo> getRoles(Function<SubjectRoleAssignments, Set<String>> instanceRolesLoader,
			Function<SubjectRoleAssignments, Set<String>> globalRoleLoader) throws StorageException {
		Set<RoleAssignmentWithGlobalInfo> assignments = new HashSet<>();
		iterateRolesAssignments(assignment-> {
			Set<String> rolesOnInstance = instanceRolesLoader.apply(assignment);
			Set<String> globalRoles = globalRoleLoader.apply(assignment);

			// Global roles are added before the null check, so subjects with no role on this
			// particular instance or project still show up with their global roles.
			globalRoles.forEach(role -> assignments.add(createRoleAssignment(assignment, role, true)));

			// Null means the subject has no roles on the requested instance or project. This scans
			// every stored assignment, so the cost grows with the number of subjects.
			if (rolesOnInstance == null) {
				return;
			}

			rolesOnInstance.forEach(role -> assignments
					.add(createRoleAssignment(assignment, role, false)));
		});

		return assignments;
	}

	/**
	 * Returns all global roles assigned to the given user.
	 * @param subjectType the {@link ESubjectType} of the user.
	 * @param subjectId the id of the user.
	 * @return the names of the global roles the given user has.
	 */
	public Set<String> getGlobalRoles(ESubjectType subjectType, String subjectId) throws StorageException {
		// A subject without a stored entry gets an empty set rather than null.
		SubjectRoleAssignments roleAssignments = StorageUtils.deserialize(store.getWithString(PermissionIndexKeyUtils.createRoleAssignmentKey(
				subjectType, subjectId)));
		if (roleAssignments == null) {
			return CollectionUtils.emptySet();
		}

		return roleAssignments.getGlobalRoleNames();
	}

	/**
	 * Returns all global project roles assigned to the given user.
	 * @param subjectType the {@link ESubjectType} of the user.
	 * @param subjectId the id of the user.
	 * @return the names of the global project roles the given user has.
	 */
	public Set<String> getGlobalProjectRoles(ESubjectType subjectType, String subjectId) throws StorageException {
		SubjectRoleAssignments roleAssignments = StorageUtils.deserialize(store.getWithString(PermissionIndexKeyUtils.createRoleAssignmentKey(
				subjectType, subjectId)));
		if (roleAssignments == null) {
			return CollectionUtils.emptySet();
		}

		return roleAssignments.getGlobalProjectRoles();
	}

	/**
	 * Returns all global instance roles assigned to the given user.
	 * @param subjectType the {@link ESubjectType} of the user.
	 * @param subjectId the id of the user.
	 * @return the names of the global instance roles the given user has, per permission scope.
	 */
	public Map<EBasicPermissionScope, Set<String>> getGlobalBasicRoles(ESubjectType subjectType, String subjectId) throws StorageException {
		SubjectRoleAssignments roleAssignments = StorageUtils.deserialize(store.getWithString(PermissionIndexKeyUtils.createRoleAssignmentKey(
				subjectType, subjectId)));
		if (roleAssignments == null) {
			return CollectionUtils.emptyMap();
		}

		// When the subject has a stored entry, the result holds one entry per scope. An unknown
		// subject yields an empty map, so callers must handle absent scopes.
		Map<EBasicPermissionScope, Set<String>> result = new HashMap<>();
		for (EBasicPermissionScope permissionScope : EBasicPermissionScope.values()) {
			result.put(permissionScope, roleAssignments.getGlobalInstanceRoles(permissionScope));
		}

		return result;
	}

	/**
	 * Returns all roles on the instance with the given object Id.
	 * @param scope a specific instance scope that filters the considered instances.
	 * @param instanceId the identifier of the instance.
	 * @return the role assignments on the instance, including the global ones of the scope.
	 */
	public Set<RoleAssignmentWithGlobalInfo> getInstanceRoles(EBasicPermissionScope scope, String instanceId) throws StorageException {
		// The per-scope map has no entry for instances the subject has no role on, which yields
		// null for getRoles to skip.
		return getRoles(assignment -> assignment.getInstanceRoles(scope).get(instanceId),
				assignment -> assignment.getGlobalInstanceRoles(scope));
	}

	/**
	 * Creates and returns a new role assignment with the given information.
	 * @param roleAssignment the {@link SubjectRoleAssignments} that contains the necessary information.
	 * @param roleName the name of the role.
	 * @param isGlobal a boolean indicating whether the role is a global or instance role.
	 */
	private static RoleAssignmentWithGlobalInfo createRoleAssignment(SubjectRoleAssignments roleAssignment, String roleName,
			boolean isGlobal) {
		return new RoleAssignmentWithGlobalInfo(roleAssignment.getSubjectType(), roleAssignment.getSubjectId(),
				roleName, isGlobal);
	}

	/**
	 * Returns information about all project roles that are given on the given project alias or ID.
	 */
	public Set<RoleAssignmentWithGlobalInfo> getProjectRoles(String projectOrAlias)
			throws StorageException {
		return getRoles(assignment -> assignment.getProjectRoles().get(projectOrAlias),
				assignment -> assignment.getGlobalProjectRoles());
	}

	/**
	 * Alter the role of a user on a specific object.
	 * @param userInfo the user performing this change. Only used if {@code checkPermissions} is true.
	 * @param permissionScope the scope of this change that determines in which type of objects it is applied.
	 * @param objectId the id of the object on which this change is performed.
	 * @param roleChange a set of role changes to be applied to the subjects given in it.
	 * @param checkPermissions if true permission checks are run, otherwise no permission checks are run.
	 * @throws StorageException in case of store access problems or a permission error.
	 */
	private void alterInstanceRole(UserAndGroupsInfo userInfo, EBasicPermissionScope permissionScope, String objectId, RoleChange roleChange,
			boolean checkPermissions)
			throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			checkPermissions(() -> hasInstancePermission(userInfo, permissionScope, objectId, EBasicPermission.EDIT_ROLES),
					"Only owners can change permissions.", checkPermissions);

			RoleSchema schema = getRoleSchema();
			alterRoleAssignment(transactionalStore, roleChange,
					roleName -> schema.getBasicRole(roleName),
					(roleAssignment, role) -> roleAssignment.addInstanceRole(permissionScope, objectId, role),
					(roleAssignment, role) -> roleAssignment.removeInstanceRole(permissionScope, objectId, role));
		}, "Role assignment change for instance " + objectId + " in scope " + permissionScope + ": " + roleChange);
	}

	/**
	 * Applies the changes from the role change set to the {@link SubjectRoleAssignments} identified by the object type
	 * and id of the action that is being changed.
	 * @param userInfo the user performing these role changes.
	 * @param permissionScope the scope of these role changes.
	 * @param objectId the id of the object for which this change is introduced.
	 * @param roleChange the roles that are added or removed from the subjects given in it.
	 * @throws StorageException thrown if there is an error writing to the store.
	 */
	public void changeBasicRole(UserAndGroupsInfo userInfo, EBasicPermissionScope permissionScope, String objectId,
			RoleChange roleChange)
			throws StorageException {
		alterInstanceRole(userInfo, permissionScope, objectId, roleChange, true);
	}

	/**
	 * Adds the {@link EBasicRole#OWNER} role to the given user for the object identified by the given object type and id.
	 * @param subject the subject to get the ownership role.
	 * @param permissionScope the scope of this role.
	 * @param objectId the id of the object on which the ownership is granted.
	 * @throws StorageException thrown if there is an error writing to the store.
	 */
	public void makeOwner(ISubject subject, EBasicPermissionScope permissionScope, String objectId)
			throws StorageException {
		alterInstanceRole(null, permissionScope, objectId, new RoleChange(subject, EBasicRole.OWNER.getReadableName()),
				false);
	}

	/**
	 * Apply the global role changes in the given {@link RoleChange} to the given subjects.
	 * @param userInfo the user that performs this action. Only used if {@code checkPermissions} is true.
	 * @param roleChange the set of role changes to apply to the subjects that are selected by the roleChange object.
	 * @param checkPermissions if true, a permission check is run on the given user.
	 */
	private void alterGlobalRole(UserAndGroupsInfo userInfo, RoleChange roleChange, boolean checkPermissions)
			throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			checkPermissions(() -> hasGlobalPermission(userInfo, EGlobalPermission.EDIT_GLOBAL_ROLES),
					"Only admins can assign global roles.", checkPermissions);

			RoleSchema schema = getRoleSchema();
			// Global roles are removed by their readable name, unlike the other scopes, which pass
			// the role object.
			alterRoleAssignment(transactionalStore, roleChange,
					roleName -> schema.getGlobalRole(roleName),
					(roleAssignment, role) -> roleAssignment.addGlobalRole(role),
					(roleAssignment, role) -> roleAssignment.removeGlobalRole(role.getReadableName()));
		}, "Performing role change for global roles: " + roleChange);
	}

	/**
	 * Apply the global role change defined in the given {@link RoleChange} to the user defined in it.
	 * @param userInfo the user that performs this action, whose permissions are checked.
	 * @param roleChange the set of role changes to apply to the subjects that are selected by the roleChange object.
	 */
	void changeGlobalRole(UserAndGroupsInfo userInfo, RoleChange roleChange) throws StorageException {
		alterGlobalRole(userInfo, roleChange, true);
	}

	/**
	 * Grants the given subject the role of instance admin, which grants them access to all projects.
	 */
	void makeInstanceAdmin(ISubject subject) throws StorageException {
		alterGlobalRole(null, new RoleChange(subject, DefaultGlobalRoles.INSTANCE_ADMIN.getReadableName()), false);
	}

	/**
	 * Change the global project roles of the subjects given in the {@link RoleChange}.
	 */
	private void alterGlobalProjectRole(UserAndGroupsInfo userInfo, RoleChange roleChange, boolean checkPermissions)
			throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			checkPermissions(() -> hasGlobalPermission(userInfo, EGlobalPermission.EDIT_GLOBAL_ROLES),
					"Only admins can change global project roles.", checkPermissions);

			RoleSchema schema = getRoleSchema();
			alterRoleAssignment(transactionalStore, roleChange,
					roleName -> schema.getProjectRole(roleName),
					(roleAssignment, role) -> roleAssignment.addGlobalProjectRole(role),
					(roleAssignment, role) -> roleAssignment.removeGlobalProjectRole(role));
		}, "Performing global project role change: " + roleChange);
	}

	/**
	 * Apply the roles in the roleChange object to the user referenced there.
	 * @param userInfo the user who performs this change, whose permissions are checked.
	 * @param roleChange the needed information for the change that needs to be applied to the user.
	 */
	void changeGlobalProjectRole(UserAndGroupsInfo userInfo, RoleChange roleChange) throws StorageException {
		alterGlobalProjectRole(userInfo, roleChange, true);
	}

	/**
	 * Grants the global project role with the given name to the given subject.
	 */
	void assignGlobalProjectRole(ISubject subject, String roleName) throws StorageException {
		alterGlobalProjectRole(null, new RoleChange(subject, roleName), false);
	}

	/**
	 * Change the instance roles of the given user for the given {@link EBasicPermissionScope}
	 */
	private void alterGlobalInstanceRole(UserAndGroupsInfo userInfo, EBasicPermissionScope permissionScope,
			RoleChange roleChange, boolean checkPermissions)
			throws StorageException, AssertionError {
		performUpdateTransaction(transactionalStore -> {
			checkPermissions(() -> hasGlobalPermission(userInfo, EGlobalPermission.EDIT_GLOBAL_ROLES),
					"Only admins can change global project roles.", checkPermissions);

			RoleSchema schema = getRoleSchema();
			alterRoleAssignment(transactionalStore, roleChange,
					roleName -> schema.getBasicRole(roleName),
					(roleAssignment, role) -> roleAssignment.addGlobalInstanceRole(permissionScope, role),
					(roleAssignment, role) -> roleAssignment.removeGlobalInstanceRole(permissionScope, role));
		}, "Performing global instance role change for scope " + permissionScope + ": " + roleChange);
	}

	/**
	 * Apply the change in roleChange to the user described by it for the given scope.
	 */
	void changeGlobalBasicRole(UserAndGroupsInfo userInfo, EBasicPermissionScope permissionScope, RoleChange roleChange)
			throws StorageException, AssertionError {
		alterGlobalInstanceRole(userInfo, permissionScope, roleChange, true);
	}

	/**
	 * Assigns the global instance role with the given name to the given subject for the given permission scope.
	 */
	void assignGlobalInstanceRole(ISubject subject, String roleName, EBasicPermissionScope permissionScope)
			throws StorageException, AssertionError {
		alterGlobalInstanceRole(null, permissionScope, new RoleChange(subject, roleName), false);
	}

	/**
	 * Changes the {@link RoleSchema}. This operation is atomic since it reads, changes and writes the schema in a single
	 * transaction.
	 * @param transactionalStore the store within a write transaction, in which the role schema is updated.
	 * @param roleSchemaChanger additional changes to be applied to the role schema within the update.
	 */
	private void updateRoleSchema(ConvenientStore transactionalStore,
	                              CollectionUtils.ConsumerWithException<RoleSchema, StorageException> roleSchemaChanger)
			throws StorageException {
		// The schema is read from the underlying store rather than the transaction, so changes
		// made earlier in the same transaction are not seen. Each transaction here updates the
		// schema only once.
		RoleSchema roleSchema = getRoleSchema();
		roleSchemaChanger.accept(roleSchema);
		transactionalStore.putWithString(PermissionIndexKeyUtils.createRoleSchemaKey(),
				StorageUtils.serialize(roleSchema));
	}

	/**
	 * Adds a global role to the {@link RoleSchema} or updates a role with the given name to the new role object.
	 * @param userInfo the user who performs this change.
	 * @param oldRoleName the name of the role that is replaced by the new role. If null, the role is added to the schema
	 *                    instead.
	 * @param role the new role that is written to the schema.
	 */
	void setGlobalRole(UserAndGroupsInfo userInfo, String oldRoleName, GlobalRole role) throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			checkPermissions(() -> hasGlobalPermission(userInfo, EGlobalPermission.EDIT_ROLES),
					"Can't change the role schema..", true);

			// The schema change and the renaming of all assignments share one transaction. After
			// commit, no assignment refers to the old name while the schema has the new one.
			updateRoleSchema(transactionalStore, roleSchema -> roleSchema.setGlobalRole(oldRoleName, role));

			if (isRoleRename(oldRoleName, role)) {
				updateAllRoleAssignments(transactionalStore, roleAssignment -> roleAssignment.renameGlobalRole(oldRoleName, role));
			}
		}, "Writing new global role: " + role.getReadableName());
	}

	/**
	 * Removes the given global role from the schema and all role assignments.
	 */
	void removeGlobalRole(UserAndGroupsInfo userInfo, String roleName) throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			checkPermissions(() -> hasGlobalPermission(userInfo, EGlobalPermission.EDIT_ROLES),
					"Can't change the role schema..", true);

			updateRoleSchema(transactionalStore, roleSchema -> roleSchema.deleteGlobalRole(roleName));
			// Deleting from the schema and from every assignment in the same transaction keeps
			// stored assignments free of role names the committed schema no longer has.
			updateAllRoleAssignments(transactionalStore, roleAssignment -> roleAssignment.removeGlobalRole(roleName));
		}, "Removing role: " + roleName);
	}

	/**
	 * Removes the given project role from the schema and all role assignments.
	 */
	void removeProjectRole(UserAndGroupsInfo userInfo, String roleName) throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			checkPermissions(() -> hasGlobalPermission(userInfo, EGlobalPermission.EDIT_ROLES),
					"Can't change the role schema..", true);

			updateRoleSchema(transactionalStore, roleSchema -> roleSchema.deleteProjectRole(roleName));
			updateAllRoleAssignments(transactionalStore, roleAssignment -> roleAssignment.deleteProjectRole(roleName));
		}, "Removing role: " + roleName);
	}

	/**
	 * Stores a global role in the role schema. No permission check is performed.
	 */
	void setGlobalRole(GlobalRole role) throws StorageException {
		performUpdateTransaction(transactionalStore -> updateRoleSchema(transactionalStore,
				roleSchema -> roleSchema.setGlobalRole(null, role)),
				"Writing new global role: " + role.getReadableName());
	}

	/**
	 * Change all stored {@link SubjectRoleAssignments} in the store using the given consumer.
	 */
	private static void updateAllRoleAssignments(ConvenientStore transactionalStore, Consumer<SubjectRoleAssignments> assignmentChanger)
			throws StorageException {
		// Reads every role assignment entry via the transactional store. Every entry is rewritten,
		// even ones the consumer leaves unchanged.
		PairList<byte[], byte[]> currentAssignments = transactionalStore
				.getEntriesStartingWith(PermissionIndexKeyUtils.createAllRoleAssignmentKeyPrefix());

		PairList<byte[], byte[]> updatedAssignments = new PairList<>(currentAssignments.size());
		for (Pair<byte[], byte[]> keyAndSerializedAssignment : currentAssignments) {
			SubjectRoleAssignments assignment = StorageUtils.deserialize(keyAndSerializedAssignment.getSecond());

			assignmentChanger.accept(assignment);

			// The original raw key is reused, so each updated assignment overwrites its own entry
			// and no new keys are created.
			updatedAssignments.add(keyAndSerializedAssignment.getFirst(), StorageUtils.serialize(assignment));
		}

		transactionalStore.put(updatedAssignments);
	}

	/**
	 * Returns true if applying written role is a name change of a role with the given old name.
	 */
	private static boolean isRoleRename(String oldRoleName, IRole<?> role) {
		// Only a non-empty old name that differs from the new name counts as a rename. For
		// example, "Viewer" to "Reader" is true, "Viewer" to "Viewer" is false, and null or ""
		// means a new role, so stored assignments need no rewrite.
		return !StringUtils.isEmpty(oldRoleName) && !oldRoleName.equals(role.getReadableName());
	}

	/**
	 * Adds a project role to the {@link RoleSchema} or updates a role with the given name to the new role object.
	 * @param userInfo the user who performs this change.
	 * @param oldRoleName the name of the role that is replaced by the new role. If null, the role is added to the schema instead.
	 * @param role the new role that is written to the schema.
	 */
	void setProjectRole(UserAndGroupsInfo userInfo, String oldRoleName, ProjectRole role) throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			checkPermissions(() -> hasGlobalPermission(userInfo, EGlobalPermission.EDIT_ROLES),
					"Can't change the role schema.", true);

			updateRoleSchema(transactionalStore, roleSchema -> roleSchema.setProjectRole(oldRoleName, role));

			if (isRoleRename(oldRoleName, role)) {
				updateAllRoleAssignments(transactionalStore, roleAssignment -> roleAssignment.renameProjectRole(oldRoleName, role));
			}
		}, "Writing new project role: " + role.getReadableName());
	}

	/**
	 * Stores a project role in the role schema. No permission check is performed.
	 */
	void setProjectRole(ProjectRole role) throws StorageException {
		performUpdateTransaction(transactionalStore -> updateRoleSchema(transactionalStore,
				roleSchema -> roleSchema.setProjectRole(null, role)),
				"Writing new project role: " + role.getReadableName());
	}

	/**
	 * @return the role schema.
	 */
	public RoleSchema getRoleSchema() throws StorageException {
		RoleSchema roleSchema = StorageUtils.deserialize(store.getWithString(PermissionIndexKeyUtils.createRoleSchemaKey()));
		// A missing schema yields an empty one that is not persisted until some update writes it.
		if (roleSchema == null) {
			roleSchema = new RoleSchema();
		}

		return roleSchema;
	}

	/**
	 * @see PermissionCache#invalidateCache(String)
	 *
	 * @param reasonMessage
	 *            the message to log to reason the invalidation.
	 */
	public static void invalidatePermissionCache(String reasonMessage) {
		// Requires initializePermissionCache to have been called first, otherwise permissionCache
		// is null.
		permissionCache.invalidateCache(reasonMessage);
	}

	/**
	 * Operation used to run modifications to a store transactionally, locking properly by a global lock and the
	 * permission cache. Transaction-local changes are not considered when reading the role assignments.
	 *
	 * @param transactionalOperation Operation working on the given store (with an ongoing transaction). The actual store
	 *                               may not be updated before committing the transaction.
	 * @param updateMessage Message describing update for logging
	 */
	private void performUpdateTransaction(CollectionUtils.ConsumerWithException<ConvenientStore, StorageException> transactionalOperation, String updateMessage)
			throws StorageException {
		// The store-level lock serializes permission updates on this store, and the monitor below
		// only covers this JVM. The lock is taken before the monitor and released in the finally
		// block, so it is freed even when the operation or the commit throws.
		Lock lock = store.obtainLock(PERMISSION_INDEX_UPDATE_LOCK);
		TransactionalStore transactionalStore = new TransactionalStore(store);
		lock.lock();
		// The cache lock is held from before the commit until after invalidation, so a concurrent
		// getUserPermissions cannot rebuild the cache from pre-commit data and keep it after the
		// change. Java monitors are reentrant, so the permission checks inside the operation can
		// call getUserPermissions, which synchronizes on the same object, without deadlocking. If
		// initializePermissionCache was never called, this throws a NullPointerException.
		synchronized (permissionCache) {
			try {
				// If the operation throws, nothing is committed and the cache is not invalidated,
				// so a failed permission check or an unknown role leaves both the store and the
				// cache as they were.
				transactionalOperation.accept(new ConvenientStore(transactionalStore));
				transactionalStore.commit();
				permissionCache.invalidateCache(updateMessage);
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Auxiliary class to provide information about the current user and their groups.
	 */
	static class UserAndGroupsInfo {
		/**
		 * The user in question.
		 */
		public final User user;

		/**
		 * Group index instance used for determining the groups of the current user. This index must be provided by
		 * the caller side.
		 */
		private final UserGroupIndex groupIndex;

		public UserAndGroupsInfo(User user, UserGroupIndex groupIndex) {
			this.user = user;
			this.groupIndex = groupIndex;
		}

		/**
		 * Returns the user and all their groups inside a combined list.
		 */
		private List<ISubject> getSubjects() throws StorageException {
			// Groups come first and the user last. Group membership is fetched from the group
			// index on every call, not cached here.
			List<ISubject> userAndGroups = new ArrayList<>(getGroups());
			userAndGroups.add(user);
			return userAndGroups;
		}

		/**
		 * Get the groups of the user contained in this class.
		 */
		public List<UserGroup> getGroups() throws StorageException {
			return groupIndex.getGroupsForUser(user);
		}
	}
}
