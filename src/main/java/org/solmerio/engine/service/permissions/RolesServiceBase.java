/*
 * Base for services that read or change role assignments on one instance, named by the query
 * target. It rejects an empty target, loads the global permission index and its role schema into
 * fields for the subclass hooks, then dispatches: GET serializes the subclass result, and PUT
 * parses, checks and passes on a combined global and instance role change. Any other method raises
 * MethodNotSupportedException.
 */
package org.solmerio.engine.service.permissions;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns the RoleAssignments for the resolved resources of the query.
 */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the roles assigned to users or groups on an object.", returnValue = "Set<RoleAssignment>")
public abstract class RolesServiceBase extends SolmeRioServiceBase {

	/** The permission index */
	protected PermissionIndex permissionIndex;

	/** The role schema */
	protected RoleSchema roleSchema;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		String instance = query.getTarget();
		// The commons-lang3 isEmpty is true for both null and "", so a missing target also ends in
		// a bad request.
		if (StringUtils.isEmpty(instance)) {
			throw new BadRequestException("Query target must contain the instance to load roles for.");
		}

		// Reloaded on every call and kept in fields so that processGet and processPut can use
		// them.
		permissionIndex = openGlobalIndex(PermissionIndex.class, null);
		roleSchema = permissionIndex.getRoleSchema();

		switch (query.getMethod()) {
		case GET:
			return serializeObjectToHttp(processGet(instance, query), query);

		case PUT:
			GlobalAndInstanceRoleChange roleChange = parseObjectFromHttp(query, GlobalAndInstanceRoleChange.class);
			// The extra global permission is needed only when the global part really changes, so
			// instance-only changes pass without it.
			if (roleChange.globalChange.hasChange()) {
				getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES);
			}

			// Both parts are checked before processPut, so the subclass only receives changes that
			// passed checkRoleChange.
			PermissionUtils.checkRoleChange(roleChange.globalChange);
			PermissionUtils.checkRoleChange(roleChange.instanceChange);
			processPut(instance, roleChange, query);
			break;

		default:
			throw new MethodNotSupportedException(query);
		}

		return SUCCESS;
	}

	/** Handle GET request. */
	public abstract RolesWithAssignments processGet(String instance, HttpQuery query)
			throws ServiceException, StorageException;

	/** Handle PUT request. */
	protected abstract void processPut(String instance,
			GlobalAndInstanceRoleChange roleChange, HttpQuery query) throws ServiceException, StorageException;
}
