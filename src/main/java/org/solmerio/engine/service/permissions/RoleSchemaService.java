/*
 * Serves the role schema to callers that hold the global role-editing permission. Each call checks
 * that permission first, opens the global permission index, takes its RoleSchema and, once the
 * method is confirmed as GET, serializes the whole schema of global and project roles into the
 * response.
 */
package org.solmerio.engine.service.permissions;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Management of existing role schema (global and all projects).
 * <p>
 * Returns the RoleSchema.
 */
@ASolmeRioService(id = RoleSchemaService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the RoleSchema holding all existing global and project roles.")
@ASolmeRioServiceMethodDoc(description = "Returns the RoleSchema holding all existing global and project roles.", method = EHttpMethod.GET, returnValue = "RoleSchema")
public class RoleSchemaService extends SolmeRioServiceBase {

	/** Name of this service. */
	public static final String SERVICE_NAME = "role-schema";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before the index is opened, so a caller without EDIT_ROLES is turned away before
		// any storage access or method check.
		getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class, null);
		RoleSchema roleSchema = permissionIndex.getRoleSchema();

		// The HTTP method is checked only after the schema has already been loaded from the index.
		query.checkMethod(EHttpMethod.GET);

		return serializeObjectToHttp(roleSchema, query);
	}
}
