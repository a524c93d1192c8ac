/*
 * Reads and updates a subject's global role assignments over HTTP, behind the EDIT_GLOBAL_ROLES
 * global permission. A GET resolves the subject from the subjectType parameter and the query
 * target, validates them in checkRequest, and returns every global role in the role schema
 * together with the subject's current assignments. A PUT parses a GlobalRoleChanges body, checks
 * every contained RoleChange first, and only then applies them through one PermissionModifier.
 */
package org.solmerio.engine.service.permissions;

import java.util.Arrays;
import java.util.Map;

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
import org.solmerio.engine.service.permissions.data.GlobalRoleChanges;
import org.solmerio.engine.service.permissions.data.GlobalRolesWithAssignments;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Service with which the global role associations can be loaded */
@ASolmeRioService(id = "global-roles", scopes = {
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for loading and updating the assigend global or globally assigned roles for a subject.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns global and globally assigned roles with possible roles to assign.", returnValue = "GlobalRolesWithAssignments"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, description = "Updates the role assignments with the given changes provided as an object of Java type GlobalRoleChanges.", returnValue = "A success message.") })
@ASolmeRioServiceParameterDoc(name = GlobalRolesService.SUBJECT_TYPE_PARAMETER, description = "The ESubjectType of of for the subject.")
public class GlobalRolesService extends SolmeRioServiceBase {

	/** Parameter name for the type of the subject */
	protected static final String SUBJECT_TYPE_PARAMETER = "subjectType";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The check runs before the method switch, so a caller without EDIT_GLOBAL_ROLES is
		// rejected even for an unsupported HTTP method.
		getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES);
		switch (query.getMethod()) {
		case GET:
			// Only GET needs the subject type; PUT never reads this parameter.
			query.requireParameter(SUBJECT_TYPE_PARAMETER);
			String subjectTypeName = query.getStringParameter(SUBJECT_TYPE_PARAMETER);
			// The name is matched case-insensitively, so "USER" and "user" select the same
			// constant; checkRequest rejects a null result as an unknown type.
			ESubjectType subjectType = EnumUtils.valueOfIgnoreCase(ESubjectType.class, subjectTypeName);
			String subjectId = query.getTarget();
			// The permission index is opened before checkRequest runs, so opening it can fail
			// before a malformed request is reported.
			PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class, null);
			RoleSchema roleSchema = permissionIndex.getRoleSchema();
			checkRequest(subjectTypeName, subjectType, subjectId);
			// The response pairs the full list of assignable global roles from the schema with the
			// roles currently assigned to this one subject.
			return serializeObjectToHttp(
					new GlobalRolesWithAssignments(roleSchema.getGlobalRoles(),
							permissionIndex.getGlobalRoles(subjectType, subjectId)),
					query);
		case PUT:
			// The three groups of changes are global roles, global project roles, and one basic
			// role change per basic permission scope.
			GlobalRoleChanges roleChanges = parseObjectFromHttp(query, GlobalRoleChanges.class);
			// The changes are validated before the modifier applies them to the stored assignments.
			PermissionUtils.checkRoleChange(roleChanges.globalRolesChange);
			PermissionUtils.checkRoleChange(roleChanges.globalProjectRolesChange);
			for (RoleChange basicRoleChange : roleChanges.globalBasicRoleChangesByScope.values()) {
				PermissionUtils.checkRoleChange(basicRoleChange);
			}
			// The modifier is created only after every change has passed its check, so a change
			// that fails its check stops the request before any assignment is written.
			PermissionModifier modifier = getPermissions().createPermissionModifier();
			modifier.changeGlobalRoleAssignments(roleChanges.globalRolesChange);
			modifier.changeGlobalProjectRoleAssignments(roleChanges.globalProjectRolesChange);
			for (Map.Entry<EBasicPermissionScope, RoleChange> entry : roleChanges.globalBasicRoleChangesByScope
					.entrySet()) {
				// Each scope's change is applied with its own scope key, so changes for different
				// scopes stay separate.
				modifier.changeGlobalBasicRoleAssignments(entry.getKey(), entry.getValue());
			}
			return SUCCESS;
		default:
			// Any method other than GET or PUT is refused here.
			throw new MethodNotSupportedException(query);
		}
	}

	/** Checks if the request is correct */
	private void checkRequest(String subjectTypeName, ESubjectType subjectType, String subjectId)
			throws BadRequestException, UnauthorizedException, StorageException {
		// The query target carries the user or group name; an empty or null target is a bad
		// request.
		if (StringUtils.isEmpty(subjectId)) {
			throw new BadRequestException("Query target must be the user or group name.");
		}
		// The message lists all ESubjectType values so the caller can see the accepted names.
		if (subjectType == null) {
			throw new BadRequestException("Unknown subject type " + subjectTypeName + ". Must be one of "
					+ Arrays.toString(ESubjectType.values()));
		}
		// Besides EDIT_GLOBAL_ROLES, the caller also needs VIEW on the subject itself, in the
		// basic permission scope that matches its type.
		getPermissions().checkBasicPermission(PermissionUtils.getBasicPermissionScopeForSubjectType(subjectType),
				subjectId, EBasicPermission.VIEW);
		// The user and group indexes are passed as suppliers, so an index is opened only when
		// validation asks for it.
		PermissionUtils.validateSubjectTypeAndId(subjectType, subjectId,
				() -> openGlobalIndex(UserIndex.class, null),
				() -> openGlobalIndex(UserGroupIndex.class, null));
	}
}
