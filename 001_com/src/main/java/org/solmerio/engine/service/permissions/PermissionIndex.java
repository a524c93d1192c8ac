package org.solmerio.engine.service.permissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.IRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class holds all information on the global permission system, namely:
 * <ul>
 * <li>A {@link RoleSchema} that describes what roles exist on all authorization
 * levels.</li>
 * <li>A collection of role assignments for subjects. These concrete
 * role-to-id assignments can either be global (refer to all instances of some
 * domain entity) or instance-based for one concrete entity (i.e., a single
 * project).</li>
 * </ul>
 * This class writes directly into the index: all of its internal data
 * structures correspond directly to {@link IStore} entries, using the same
 * format used for serialization of the entries themselves.
 */
@AIndex(name = "permissions", options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED })
public class PermissionIndex extends IndexBase implements IGlobalIndex {
	/** The name of the lock used to synchronize updates to the permission index. */
	private static final String PERMISSION_INDEX_UPDATE_LOCK = "PERMISSION_INDEX_UPDATE_LOCK";
	/**
	 * Permission cache, which can be used to query permissions. Shared by all
	 * instances of this class.
	 *
	 * Must be explicitly initialized via
	 * {@link #initializePermissionCache(IMessageBroker)} prior to use.
	 */
	private static PermissionCache permissionCache;

	/** Creates the index on the basis of the data stored in <code>store</code>. */
	public PermissionIndex(IStore store) {
		super(store);
	}

	/**
	 * Initializes the {@link #permissionCache} field if it has not been
	 * initialized yet.
	 */
	public static synchronized void initializePermissionCache(IMessageBroker messageBroker) {
		// Only the first call creates the cache. Later calls keep the existing instance and ignore
		// their broker argument.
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
	 * Removes or adds roles described by <code>roleChange</code> according to
	 * <code>roleAssignmentAdder</code> and <code>roleAssignmentRemover</code>.
	 */
	private static <T, V extends IRole<T>> void alterRoleAssignments(ConvenientStore transactionalStore,
			RoleChange roleChange, Function<String, V> roleResolver,
			BiConsumer<SubjectRoleAssignments, V> roleAssignmentAdder,
			BiConsumer<SubjectRoleAssignments, V> roleAssignmentRemover) throws StorageException {
		// Removals are applied before additions, so a role listed in both sets for the same
		// subject ends up assigned.
		alterRoleAssignments(transactionalStore, roleChange.removedRoles, roleResolver, roleAssignmentRemover);
		alterRoleAssignments(transactionalStore, roleChange.addedRoles, roleResolver, roleAssignmentAdder);
	}

	/**
	 * Helper method to change role assignments. Yields and writes a new version
	 * of the object corresponding to the assignments stored in
	 * <code>roleChange</code>. <code>roleResolver</code> is used to resolve
	 * Strings describing individual roles to the corresponding role object.
	 * <code>assignmentChanger</code> is used to either add or remove the role
	 * assignments represented by <code>roleChange</code> to or from the
	 * currently loaded object.
	 *
	 * @throws StorageException
	 *             if one of the symbols in <code>roleChange</code> is not
	 *             defined in <code>roleResolver</code>
	 */
	private static <T, V extends IRole<T>> void alterRoleAssignments(ConvenientStore transactionalStore,
			Set<RoleAssignment> roleChange, Function<String, V> roleResolver,
			BiConsumer<SubjectRoleAssignments, V> assignmentChanger) throws StorageException {
		// Names are grouped by subject, so each subject's entry is read and written once per call,
		// however many roles change.
		SetMap<Pair<ESubjectType, String>, String> roleNamesByKey = new SetMap<>();
		roleChange.forEach(
				assignment -> roleNamesByKey.add(new Pair<>(assignment.subjectType, assignment.subjectId), assignment.roleName));

		// This list fixes one order, so keys, fetched values and subjects line up by index in the
		// loop below.
		List<Pair<ESubjectType, String>> subjectsOrdered = new ArrayList<>(roleNamesByKey.getKeys());
		List<String> keys = CollectionUtils.map(subjectsOrdered,
				pair -> PermissionIndexKeyUtils.createRoleAssignmentKey(pair.getFirst(), pair.getSecond()));

		ConvenientStore store = new ConvenientStore(transactionalStore);
		List<byte[]> values = store.getWithStrings(keys);

		PairList<String, byte[]> updatedAssignments = new PairList<>(keys.size());
		for (int i = 0; i < keys.size(); i++) {
			SubjectRoleAssignments roleAssignment = StorageUtils.deserialize(values.get(i));

			Pair<ESubjectType, String> subjectPair = subjectsOrdered.get(i);
			// A subject without a stored entry starts from empty assignments and gets a new entry
			// on write.
			if (roleAssignment == null) {
				roleAssignment = new SubjectRoleAssignments(subjectPair.getFirst(), subjectPair.getSecond());
			}
			for (String roleName : roleNamesByKey.getCollectionOrEmpty(subjectPair)) {
				V resolvedRole = roleResolver.apply(roleName);
				// An unknown name aborts the whole change. The exception escapes before commit in
				// performUpdateTransaction, so removals already written to the transaction are not
				// committed either.
				if (resolvedRole == null) {
					throw new StorageException("Role doesn't exist: " + roleName);
				}
				assignmentChanger.accept(roleAssignment, resolvedRole);
			}
			updatedAssignments.add(keys.get(i), StorageUtils.serialize(roleAssignment));
		}

		// Every subject named in the change is rewritten in one batch, even if its roles did not
		// actually change.
		store.putWithStrings(updatedAssignments);
	}

	/**
	 * Changes, removes or creates the project role assignments for the project
	 * identified by <code>projectIdOrAlias</code>. Changes in the role assignment
	 * are described by <code>roleChange</code>.
	 */
	private void alterProjectRole(String projectIdOrAlias, RoleChange roleChange) throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			// The schema is read from the committed store inside the update lock, not through the
			// transaction.
			RoleSchema schema = getRoleSchema();
			alterRoleAssignments(transactionalStore, roleChange, roleName -> schema.getProjectRole(roleName),
					(roleAssignment, role) -> roleAssignment.addProjectRole(projectIdOrAlias, role),
					(roleAssignment, role) -> roleAssignment.removeProjectRole(projectIdOrAlias, role));
		}, "Role assignment change for project " + projectIdOrAlias + ": " + roleChange);
	}

	/** Makes role assignment specified in {@code roleChange} for the given project. */
	/* package */ void changeProjectRoleAssignments(String projectIdOrAlias, RoleChange roleChange)
			throws StorageException {
		alterProjectRole(projectIdOrAlias, roleChange);
	}

	/**
	 * Assigns the project admin role of the specified {@code projectInfo} to the specified {@code subject}.
	 *
	 * Throws if no such role is defined in the current role schema.
	 */
	/* package */ void makeProjectAdmin(ISubject subject, ProjectInfo projectInfo) throws StorageException {
		// iterate over project id and alias such that every changed project has both
		// roles assigned
		Set<String> ids = Stream.of(projectInfo.getId(), projectInfo.getAlias()).filter(id -> id != null)
				.collect(Collectors.toSet());
		// Each id runs in its own transaction. If the alias fails, the change for the id stays
		// committed. The set drops a null alias and an alias equal to the id.
		for (String id : ids) {
			alterProjectRole(id, new RoleChange(subject, DefaultProjectRoles.PROJECT_ADMIN.getReadableName()));
		}
	}

	/**
	 * Fetches all serialized role assignments in the index.
	 */
	private PairList<byte[], byte[]> getAllRoleAssignments() throws StorageException {
		// The prefix has no delimiter, so every key starting with "ROLE_ASSIGNMENTS" matches. The
		// schema key "ROLE_SCHEMA" does not.
		return new ConvenientStore(store)
				.getEntriesStartingWith(PermissionIndexKeyUtils.createAllRoleAssignmentKeyPrefix());
	}


	/**
	 * Iterates over all role assignments stored in the PermissionIndex.
	 * 
	 * @param roleConsumer
	 *            is invoked with each role assignment
	 */
	private void iterateRolesAssignments(Consumer<SubjectRoleAssignments> roleConsumer) throws StorageException {
		// Reads the committed store without the update lock, so a concurrent update may or may not
		// be visible.
		PairList<byte[], byte[]> allRoleAssignments = getAllRoleAssignments();

		for (Pair<byte[], byte[]> keyAndSerializedRole : allRoleAssignments) {
			roleConsumer.accept(StorageUtils.deserialize(keyAndSerializedRole.getSecond()));
		}
	}

	/**
	 * Checks each {@link SubjectRoleAssignments} loaded from the index and uses
	 * {@code instanceRolesLoader} and {@code globalRoleLoader} to find roles associated
	 * with the instance and globally.
	 */
	private Set<RoleAssignmentWithGlobalInfo> getRoles(Function<SubjectRoleAssignments, Set<String>> instanceRolesLoader,
			Function<SubjectRoleAssignments, Set<String>> globalRoleLoader) throws StorageException {

		Set<RoleAssignmentWithGlobalInfo> assignments = new HashSet<>();
		iterateRolesAssignments(assignment -> {
			Set<String> rolesOnInstance = instanceRolesLoader.apply(assignment);
			Set<String> globalRoles = globalRoleLoader.apply(assignment);

			// Global roles are collected before the null check, so a subject with no roles on this
			// instance still contributes its global roles.
			globalRoles.forEach(role -> assignments.add(createRoleAssignment(assignment, role, true)));

			// The map lookup yields null when the subject has no roles on the requested instance.
			if (rolesOnInstance == null) {
				return;
			}

			rolesOnInstance.forEach(role -> assignments.add(createRoleAssignment(assignment, role, false)));
		});

		return assignments;
	}

	/** Returns all the globally assigned role names for the given subject. */
	public Set<String> getGlobalRoles(ESubjectType subjectType, String subjectId) throws StorageException {
		SubjectRoleAssignments roleAssignments = StorageUtils.deserialize(
				store.getWithString(PermissionIndexKeyUtils.createRoleAssignmentKey(subjectType, subjectId)));

		if (roleAssignments == null) {
			return CollectionUtils.emptySet();
		}

		return roleAssignments.getGlobalRoleNames();
	}

	/**
	 * Returns all assigned Basic roles for the object of the specified
	 * {@link EBasicPermissionScope scope} and identified by <code>instanceId</code>.
	 */
	public Set<RoleAssignmentWithGlobalInfo> getBasicRoles(EBasicPermissionScope scope, String instanceId)
			throws StorageException {
		// Basic roles are keyed per scope and then per instance id. A subject lacking this
		// instance id yields null, which getRoles skips.
		return getRoles(assignment -> assignment.getBasicRoles(scope).get(instanceId),
				assignment -> assignment.getGlobalBasicRoles(scope));
	}

	/** Creates a role assignment for the subject of the given {@code roleAssignment}. */
	private static RoleAssignmentWithGlobalInfo createRoleAssignment(SubjectRoleAssignments roleAssignment,
			String roleName, boolean isGlobal) {
		return new RoleAssignmentWithGlobalInfo(roleAssignment.getSubjectType(), roleAssignment.getSubjectId(), roleName,
				isGlobal);
	}

	/**
	 * Returns all assigned Project roles for the <code>projectOrAlias</code> id.
	 */
	public Set<RoleAssignmentWithGlobalInfo> getProjectRoles(String projectOrAlias) throws StorageException {
		// Only the exact string projectOrAlias is looked up. Roles stored under a project's other
		// identifier are not included.
		return getRoles(assignment -> assignment.getProjectRoles().get(projectOrAlias),
				assignment -> assignment.getGlobalProjectRoles());
	}

	/**
	 * Makes role assignment specified in {@code roleChange} for the given object.
	 */
	private void alterBasicRoleAssignments(EBasicPermissionScope permissionScope, String objectId,
			RoleChange roleChange) throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			RoleSchema schema = getRoleSchema();
			alterRoleAssignments(transactionalStore, roleChange, roleName -> schema.getBasicRole(roleName),
					(roleAssignment, role) -> roleAssignment.addBasicRole(permissionScope, objectId, role),
					(roleAssignment, role) -> roleAssignment.removeBasicRole(permissionScope, objectId, role));
		}, "Role assignment change for instance " + objectId + " in scope " + permissionScope + ": " + roleChange);
	}

	/** Makes role assignment specified in {@code roleChange} for the given object. */
	public void changeBasicRoleAssignments(EBasicPermissionScope permissionScope, String objectId,
			RoleChange roleChange) throws StorageException {
		alterBasicRoleAssignments(permissionScope, objectId, roleChange);
	}

	/**
	 * Assigns the Owner role of the provided {@code permissionScope} and
	 * {@code objectId} to the provided {@code subject}. Fails if {@link EBasicRole#OWNER} is not present
	 * in the role schema.
	 */
	public void makeOwner(ISubject subject, EBasicPermissionScope permissionScope, String objectId)
			throws StorageException {
		alterBasicRoleAssignments(permissionScope, objectId,
				new RoleChange(subject, EBasicRole.OWNER.getReadableName()));
	}

	/**
	 * Changes role assignments according to {@code roleChange} for global roles.
	 * Fails if the role is not present in the role schema.
	 */
	private void alterGlobalRoleAssignments(RoleChange roleChange) throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			RoleSchema schema = getRoleSchema();
			// Removal of a global role goes by name. The other alter methods pass the resolved
			// role object.
			alterRoleAssignments(transactionalStore, roleChange, roleName -> schema.getGlobalRole(roleName),
					(roleAssignment, role) -> roleAssignment.addGlobalRole(role),
					(roleAssignment, role) -> roleAssignment.removeGlobalRole(role.getReadableName()));
		}, "Performing role change for global roles: " + roleChange);
	}

	/**
	 * Makes role assignment specified in {@code roleChange}.
	 *
	 * Fails if a role in {@code roleChange} is not a valid global role
	 */
	/* package */ void changeGlobalRoleAssignments(RoleChange roleChange) throws StorageException {
		alterGlobalRoleAssignments(roleChange);
	}

	/**
	 * Assigns the {@link DefaultGlobalRoles#INSTANCE_ADMIN} to {@code subject}.
	 *
	 * Fails if {@link DefaultGlobalRoles#INSTANCE_ADMIN} is not present in the role
	 * schema.
	 */
	/* package */ void makeInstanceAdmin(ISubject subject) throws StorageException {
		alterGlobalRoleAssignments(new RoleChange(subject, DefaultGlobalRoles.INSTANCE_ADMIN.getReadableName()));
	}

	/** Applies a {@link RoleChange} to the given global project roles. */
	private void alterGlobalProjectRoleAssignments(RoleChange roleChange) throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			RoleSchema schema = getRoleSchema();
			alterRoleAssignments(transactionalStore, roleChange, roleName -> schema.getProjectRole(roleName),
					(roleAssignment, role) -> roleAssignment.addGlobalProjectRole(role),
					(roleAssignment, role) -> roleAssignment.removeGlobalProjectRole(role));
		}, "Performing global project role change: " + roleChange);
	}

	/**
	 * Changes, removes or creates the global project role assignments.
	 * Changes in the role assignment are described by <code>roleChange</code>.
	 * Fails if no such role (project role) is defined.
	 * 
	 * <em>Note</em>: This method acquires the index update lock, such that calls to this method
	 * must <em>not</em> acquire this lock beforehand.
	 */
	/* package */ void changeGlobalProjectRoleAssignments(RoleChange roleChange) throws StorageException {
		alterGlobalProjectRoleAssignments(roleChange);
	}

	/**
	 * Assigns a global project role to {@code subject}.
	 *
	 * Fails if the role specified in {@code roleName} is not defined.
	 */
	/* package */ void assignGlobalProjectRole(ISubject subject, String roleName) throws StorageException {
		alterGlobalProjectRoleAssignments(new RoleChange(subject, roleName));
	}

	/**
	 * Applies a {@link RoleChange} to the set of currently assigned global
	 * basic roles of the given scope.
	 */
	private void alterGlobalBasicRoleAssignments(EBasicPermissionScope permissionScope, RoleChange roleChange)
			throws StorageException, AssertionError {
		performUpdateTransaction(transactionalStore -> {
			RoleSchema schema = getRoleSchema();
			alterRoleAssignments(transactionalStore, roleChange, roleName -> schema.getBasicRole(roleName),
					(roleAssignment, role) -> roleAssignment.addGlobalBasicRole(permissionScope, role),
					(roleAssignment, role) -> roleAssignment.removeGlobalBasicRole(permissionScope, role));
		}, "Performing global instance role change for scope " + permissionScope + ": " + roleChange);
	}

	/** Applies a {@link RoleChange} to the given global instance roles. */
	/* package */ void changeGlobalBasicRoleAssignments(EBasicPermissionScope permissionScope, RoleChange roleChange)
			throws StorageException, AssertionError {
		alterGlobalBasicRoleAssignments(permissionScope, roleChange);
	}

	/** Assigns a global role to a {@link ISubject}. */
	/* package */ void assignGlobalBasicRole(ISubject subject, String roleName, EBasicPermissionScope permissionScope)
			throws StorageException, AssertionError {
		alterGlobalBasicRoleAssignments(permissionScope, new RoleChange(subject, roleName));
	}

	/**
	 * Allows updating the active {@link RoleSchema} using
	 * {@code roleSchemaChanger}.
	 */
	private void updateRoleSchema(ConvenientStore transactionalStore,
			CollectionUtils.ConsumerWithException<RoleSchema, StorageException> roleSchemaChanger)
			throws StorageException {
		// The schema comes from the committed store. Schema writes made earlier in the same
		// transaction are not seen here.
		RoleSchema roleSchema = getRoleSchema();
		roleSchemaChanger.accept(roleSchema);
		transactionalStore.putWithString(PermissionIndexKeyUtils.createRoleSchemaKey(),
				StorageUtils.serialize(roleSchema));
	}

	/**
	 * Changes a {@link GlobalRole} in the mapping and also renames the role
	 * description in all role assignments if the role name has changed.
	 */
	/* package */ void setGlobalRole(String oldRoleName, GlobalRole role) throws StorageException {
		setRoleInSchema(oldRoleName, role, roleSchema -> roleSchema.setGlobalRole(oldRoleName, role),
				roleAssignment -> roleAssignment.renameGlobalRole(oldRoleName, role),
				"Writing new global role: " + role.getReadableName());
	}

	/**
	 * Removes a global role from both the role schema and all role assignments.
	 */
	/* package */ void removeGlobalRole(String roleName) throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			// Schema and assignments change in one transaction, so both commit together or not at
			// all.
			updateRoleSchema(transactionalStore, roleSchema -> roleSchema.deleteGlobalRole(roleName));
			updateAllRoleAssignments(transactionalStore, roleAssignment -> roleAssignment.removeGlobalRole(roleName));
		}, "Removing role: " + roleName);
	}

	/**
	 * Removes a project role from both the role schema and all role assignments.
	 */
	/* package */ void removeProjectRole(String roleName) throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			updateRoleSchema(transactionalStore, roleSchema -> roleSchema.deleteProjectRole(roleName));
			updateAllRoleAssignments(transactionalStore, roleAssignment -> roleAssignment.deleteProjectRole(roleName));
		}, "Removing role: " + roleName);
	}

	/**
	 * Adds a new {@link GlobalRole} to the current index mapping.
	 */
	/* package */ void setGlobalRole(GlobalRole role) throws StorageException {
		performUpdateTransaction(
				transactionalStore -> updateRoleSchema(transactionalStore, roleSchema -> roleSchema.setGlobalRole(null, role)),
				"Writing new global role: " + role.getReadableName());
	}

	/**
	 * Allows updating all {@link SubjectRoleAssignments} using
	 * {@code assignmentChanger}.
	 */
	private static void updateAllRoleAssignments(ConvenientStore transactionalStore,
			Consumer<SubjectRoleAssignments> assignmentChanger) throws StorageException {
		// Reads through the transaction, then writes every assignment back under its original key,
		// changed or not.
		PairList<byte[], byte[]> currentAssignments = transactionalStore
				.getEntriesStartingWith(PermissionIndexKeyUtils.createAllRoleAssignmentKeyPrefix());
		PairList<byte[], byte[]> updatedAssignments = new PairList<>(currentAssignments.size());
		for (Pair<byte[], byte[]> keyAndSerializedAssignment : currentAssignments) {
			SubjectRoleAssignments assignment = StorageUtils.deserialize(keyAndSerializedAssignment.getSecond());
			assignmentChanger.accept(assignment);
			updatedAssignments.add(keyAndSerializedAssignment.getFirst(), StorageUtils.serialize(assignment));
		}
		transactionalStore.put(updatedAssignments);
	}

	/**
	 * Returns whether {@code oldRoleName} is set and differs from the name of
	 * {@code role}, i.e. whether the role is being renamed.
	 */
	private static boolean isRoleRename(String oldRoleName, IRole<?> role) {
		// Null or empty old name means a new role. An unchanged name means a schema-only edit.
		// Example: old "Viewer" with a role named "Reader" returns true.
		return !StringUtils.isEmpty(oldRoleName) && !oldRoleName.equals(role.getReadableName());
	}

	/**
	 * Changes the role schema entry and optionally renames the role description in
	 * all role assignments if the role name has changed. First, {@code roleSchemaUpdater} is invoked to
	 * add, remove or change a role from the role schema. Then, {@code oldRoleName} is compared to {@code role} and the
	 * appropriate {@link SubjectRoleAssignments} are changed using {@code roleAssignmentUpdater}.
	 * In order to extend the index schema (e.g. by adding a NEW role), {@code oldRoleName}
	 * must be set to {@code null}.
	 * All operations will be performed within a transaction guaranteeing the consistency of the role schema and
	 * the role assignments.
	 * 
	 * <em>Note</em>: This method acquires the index update lock, such that calls to this method
	 * must <em>not</em> acquire this lock beforehand.
	 */
	private void setRoleInSchema(String oldRoleName, IRole<?> role,
			CollectionUtils.ConsumerWithException<RoleSchema, StorageException> roleSchemaUpdater,
			Consumer<SubjectRoleAssignments> roleAssignmentUpdater, String updateMessage) throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			// update the schema first, then rename the role in all assignments if needed
			updateRoleSchema(transactionalStore, roleSchemaUpdater);
			if (isRoleRename(oldRoleName, role)) {
				updateAllRoleAssignments(transactionalStore, roleAssignmentUpdater);
			}
		}, updateMessage);
	}

	/**
	 * Changes a {@link ProjectRole} in the mapping and also renames the role
	 * description in all role assignments if the role name has changed.
	 */
	/* package */ void setProjectRole(String oldRoleName, ProjectRole role) throws StorageException {
		setRoleInSchema(oldRoleName, role, roleSchema -> roleSchema.setProjectRole(oldRoleName, role),
				roleAssignment -> roleAssignment.renameProjectRole(oldRoleName, role),
				"Writing new project role: " + role.getReadableName());
	}

	/** Adds a new {@link ProjectRole} to the current index mapping. */
	/* package */ void setProjectRole(ProjectRole role) throws StorageException {
		performUpdateTransaction(
				transactionalStore -> updateRoleSchema(transactionalStore, roleSchema -> roleSchema.setProjectRole(null, role)),
				"Writing new project role: " + role.getReadableName());
	}

	/** Returns the current {@link RoleSchema}, or a new one if none is stored yet. */
	public RoleSchema getRoleSchema() throws StorageException {
		RoleSchema roleSchema = StorageUtils
				.deserialize(store.getWithString(PermissionIndexKeyUtils.createRoleSchemaKey()));

		// With no stored schema, an empty one is returned. Role lookups against it find nothing,
		// so alter calls throw.
		if (roleSchema == null) {
			roleSchema = new RoleSchema();
		}
		return roleSchema;
	}

	/**
	 * Invalidate the {@link PermissionCache} to force refetching when {@code permissionCache} is
	 * next requested.
	 */
	public static void invalidatePermissionCache(String reasonMessage) {
		// Requires initializePermissionCache to have run. The field is dereferenced without a
		// check.
		permissionCache.invalidateCache(reasonMessage);
	}

	/**
	 * Performs an update transaction on all of the permission settings. Must be
	 * called for all changes in possible access privileges to ensure correct and
	 * synchronized behavior.
	 * 
	 * An IStore lock is acquired to ensure atomicity. Internally, calls the
	 * {@link PermissionCache#invalidateCache(String)} operation to invalidate all old
	 * permission settings and force refetching. The permission cache itself is
	 * synchronized to prevent reads during configuration writes.
	 */
	private void performUpdateTransaction(
			CollectionUtils.ConsumerWithException<ConvenientStore, StorageException> transactionalOperation,
			String updateMessage) throws StorageException {
		// The lock is obtained by a fixed name from the store, so every PermissionIndex on the
		// same store contends for it.
		Lock lock = store.obtainLock(PERMISSION_INDEX_UPDATE_LOCK);
		TransactionalStore transactionalStore = new TransactionalStore(store);

		// The store lock is taken before the cache monitor. Cache users synchronizing on the cache
		// block until the update and invalidation finish. The monitor also needs the cache to be
		// initialized.
		lock.lock();
		synchronized (permissionCache) {
			try {
				transactionalOperation.accept(new ConvenientStore(transactionalStore));
				// Commit happens before invalidation, so a refetch triggered by the invalidation
				// sees the new data.
				transactionalStore.commit();
				invalidatePermissionCache(updateMessage);
			} finally {
				// If the operation or commit throws, commit and invalidation are skipped, and the
				// lock is still released.
				lock.unlock();
			}
		}
	}
}
