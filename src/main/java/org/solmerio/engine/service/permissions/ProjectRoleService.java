/*
 * Updates, renames and removes a single project role, in the same way GlobalRoleService handles
 * global roles. PUT parses a ProjectRole from the request body and stores it under the old role
 * name handed in by RoleSchemaServiceBase, and DELETE removes the named role.
 */
package org.solmerio.engine.service.permissions;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for manipulating a project role.
 */
@ASolmeRioService(id = ProjectRoleService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for manipulating a project role")
@ASolmeRioServiceMethodDocs({
		// Only PUT and DELETE are documented, matching the two overrides below.
		@ASolmeRioServiceMethodDoc(description = "Updates/renames an existing project role", method = EHttpMethod.PUT, returnValue = "success if the operation was successful"),
		@ASolmeRioServiceMethodDoc(description = "Removes an existing project role", method = EHttpMethod.DELETE, returnValue = "success if the operation was successful") })
public class ProjectRoleService extends RoleSchemaServiceBase {

	/** The name of this service. */
	public static final String SERVICE_NAME = "project-role-schema";

	/** {@inheritDoc} */
	@Override
	protected void processPut(HttpQuery query, String oldRoleName)
			throws ServiceException, StorageException {
		// The new name and the rest of the role definition both come from the body.
		ProjectRole projectRole = parseObjectFromHttp(query, ProjectRole.class);
		// With the old name, the permissions layer can tell an in-place update from a rename.
		getPermissions().setProjectRole(projectRole, oldRoleName);
	}

	/** {@inheritDoc} */
	@Override
	protected void processDelete(String roleName) throws StorageException {
		// Only the role name is needed here, so the delete path reads no request body.
		getPermissions().removeProjectRole(roleName);
	}

}
