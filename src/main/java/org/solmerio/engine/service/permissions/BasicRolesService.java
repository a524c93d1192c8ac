/*
 * Exposes the basic roles of one instance within a permission scope named by a query parameter.
 * GET lists every EBasicRole together with the instance's current assignments, and PUT hands a
 * GlobalAndInstanceRoleChange to the permissions layer for that same scope and instance.
 */
package org.solmerio.engine.service.permissions;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for the {@link EBasicRole}s assigned to an instance in a
 * {@link EBasicPermissionScope}.
 */
@ASolmeRioService(id = "basic-roles", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for the EBasicRoles assigned to an instance in a EBasicPermissionScope.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, description = "Applies the role changes sent to the sever of Java type RoleChange.", returnValue = "Success message.")
@ASolmeRioServiceParameterDoc(name = PermissionUtils.SCOPE_PARAMETER_NAME, description = PermissionUtils.SCOPE_PARAMETER_DESCRIPTION)
public class BasicRolesService extends RolesServiceBase {
	@Override
	public RolesWithAssignments processGet(String instance, HttpQuery query)
			throws ServiceException, StorageException {
		// Throws a BadRequestException when the scope parameter is missing or names no
		// EBasicPermissionScope, so the calls below always get a valid scope.
		EBasicPermissionScope permissionScope = PermissionUtils
				.getPermissionScope(query);
		// Reading the assignments requires EDIT_ROLES on this instance, and this check runs before
		// anything is loaded.
		getPermissions().checkBasicPermission(permissionScope, instance,
				EBasicPermission.EDIT_ROLES);
		// The first set is every possible basic role; the second holds the roles currently
		// assigned to the instance, read from the inherited permission index.
		return new RolesWithAssignments(
				CollectionUtils.asHashSet(EBasicRole.values()),
				permissionIndex.getInstanceRoles(permissionScope, instance));
	}

	@Override
	protected void processPut(String instance,
			GlobalAndInstanceRoleChange roleChange, HttpQuery query)
			throws ServiceException, StorageException {
		// GlobalRolesService reuses this call with a null instance and an empty instance change so
		// that only globally assigned basic roles change.
		getPermissions().changeInstanceRoles(
				PermissionUtils.getPermissionScope(query), instance,
				roleChange);
	}
}
