package org.solmerio.engine.service.permissions;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Service for loading and updating the assigend global or globally assigned roles for a subject. */
@ASolmeRioService(id = "global-roles", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for loading and updating the assigend global or globally assigned roles for a subject.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns global and globally assigned roles with possible roles to assign.", returnValue = "GlobalRolesWithAssignments"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, description = "Updates the role assignments with the given changes provided as an object of Java type GlobalRoleChanges.", returnValue = "A success message.") })
@ASolmeRioServiceParameterDoc(name = GlobalRolesService.SUBJECT_TYPE_PARAMETER, description = "The ESubjectType of of for the subject.")
public class GlobalRolesService extends SolmeRioServiceBase {

	/** Name of the query parameter used to specify the subject type. */
	protected static final String SUBJECT_TYPE_PARAMETER = "subjectType";

	/**
	 * The global roles with user or group assignments, returned by service get.
	 */
	public static class GlobalRolesWithAssignments {

		/** The possible global roles. */
		public final Set<GlobalRole> globalRoles;

		/** The global role assignments for the user or group. */
		public final Set<String> globalRoleAssignments;

		/** Constructor. */
		public GlobalRolesWithAssignments(Set<GlobalRole> globalRoles,
				Set<String> globalRoleAssignments) {
			this.globalRoles = globalRoles;
			this.globalRoleAssignments = globalRoleAssignments;
		}
	}

	/** The changes in global and globally assigned roles for a user or group. */
	public static class GlobalRoleChanges {

		/** Updates for global role assignments. */
		public final RoleChange globalRolesChange;

		/** Updates for globally assigned project roles. */
		public final RoleChange globalProjectRolesChange;

		/**
		 * Updates for globally assigned basic roles by
		 * {@link EBasicPermissionScope}.
		 */
		public final Map<EBasicPermissionScope, RoleChange> globalBasicRoleChangesByScope;

		public GlobalRoleChanges(RoleChange globalRolesChange,
				RoleChange globalProjectRolesChange,
				Map<EBasicPermissionScope, RoleChange> globalBasicRoleChangesByScope) {
			this.globalRolesChange = globalRolesChange;
			this.globalProjectRolesChange = globalProjectRolesChange;
			this.globalBasicRoleChangesByScope = globalBasicRoleChangesByScope;
		}

	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// Every method needs EDIT_GLOBAL_ROLES before anything else runs, so callers without it
		// learn nothing about subjects.
		getPermissions().checkGlobalPermission(
				EGlobalPermission.EDIT_GLOBAL_ROLES);

		switch (query.getMethod()) {
		case GET:
			// GET requires subjectType. Unknown names become null here, and checkRequest turns
			// that into a BadRequestException.
			query.requireParameter(SUBJECT_TYPE_PARAMETER);
			String subjectTypeName = query
					.getStringParameter(SUBJECT_TYPE_PARAMETER);
			ESubjectType subjectType = EnumUtils.valueOfIgnoreCase(
					ESubjectType.class, subjectTypeName);
			// The target is the user or group name. An empty target is rejected in checkRequest.
			String subjectId = query.getTarget();
			PermissionIndex permissionIndex = openGlobalIndex(
					PermissionIndex.class, null);
			RoleSchema roleSchema = permissionIndex.getRoleSchema();
			// Validation runs before assignments are read, so unknown subjects and subjects the
			// caller may not VIEW never reach getGlobalRoles.
			checkRequest(subjectTypeName, subjectType, subjectId);
			// The response lists all global roles of the schema alongside the role names assigned
			// to this subject.
			return serializeObjectToHttp(new GlobalRolesWithAssignments(
					roleSchema.getGlobalRoles(), permissionIndex
							.getGlobalRoles(subjectType, subjectId)), query);
		case PUT:
			// The PUT body holds the changes of global, globally assigned project and basic roles.
			GlobalRoleChanges roleChanges = parseObjectFromHttp(query,
					GlobalRoleChanges.class);
			// Changes that touch the Administrators group are rejected before anything is written.
			PermissionUtils.checkRoleChange(roleChanges.globalRolesChange);
			PermissionUtils.checkRoleChange(roleChanges.globalProjectRolesChange);
			for (RoleChange basicRoleChange : roleChanges.globalBasicRoleChangesByScope.values()) {
				PermissionUtils.checkRoleChange(basicRoleChange);
			}
			getPermissions().changeGlobalRoles(roleChanges.globalRolesChange);
			// Without an instance change, only the global part of these changes is applied.
			getPermissions().changeProjectRoles(null,
					new GlobalAndInstanceRoleChange(roleChanges.globalProjectRolesChange, new RoleChange()));
			for (Map.Entry<EBasicPermissionScope, RoleChange> entry : roleChanges.globalBasicRoleChangesByScope
					.entrySet()) {
				getPermissions().changeInstanceRoles(entry.getKey(), null,
						new GlobalAndInstanceRoleChange(entry.getValue(), new RoleChange()));
			}
			return SUCCESS;
		// Only GET and PUT are handled.
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Checks if the current request is a valid one.
	 * Throws a {@link BadRequestException} if subtype or target in the query is invalid
	 * or the subject does not exist.
	 * Throws a {@link UnauthorizedException} if the logged in user is not authorized to view the subject.
	 */
	private void checkRequest(String subjectTypeName, ESubjectType subjectType, String subjectId)
			throws BadRequestException, UnauthorizedException, StorageException {
		// The order matters. A null subjectType must be rejected before
		// getBasicPermissionScopeForSubjectType, because switching on a null enum throws
		// NullPointerException.
		if (StringUtils.isEmpty(subjectId)) {
			throw new BadRequestException(
					"Query target must be the user or group name.");
		}
		if (subjectType == null) {
			throw new BadRequestException("Unknown subject type "
					+ subjectTypeName + ". Must be one of "
					+ Arrays.toString(ESubjectType.values()));
		}
		// Viewing a user needs VIEW in the USERS scope, and viewing a group needs VIEW in the
		// GROUPS scope.
		getPermissions().checkBasicPermission(
				PermissionUtils
						.getBasicPermissionScopeForSubjectType(subjectType),
				subjectId, EBasicPermission.VIEW);
		// Existence is checked last. The suppliers open only the index that matches the subject
		// type.
		PermissionUtils.validateSubjectTypeAndId(subjectType, subjectId,
				() -> openGlobalIndex(UserIndex.class, null),
				() -> openGlobalIndex(UserGroupIndex.class, null));
	}

}
