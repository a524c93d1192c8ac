/*
 * Shows and changes the role assignments of one project, given by id or alias in the query target.
 * GET checks EDIT_ROLES and returns all project roles with the project's assignments, and PUT
 * forwards a GlobalAndInstanceRoleChange.
 */
package org.solmerio.engine.service.permissions;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Service for loading the roles assigned to a project id or alias provided in the query target. */
@ASolmeRioService(id = "project-roles", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for loading the roles assigned to a project id or alias provided in the query target.")
public class ProjectRolesService extends RolesServiceBase {

	/** {@inheritDoc} */
	@Override
	public RolesWithAssignments processGet(String projectIdOrAlias,
			HttpQuery query) throws ServiceException, StorageException {
		// The check runs before any read, so a caller lacking EDIT_ROLES on this project gets no
		// assignment data.
		getPermissions().checkProjectPermission(projectIdOrAlias,
				EProjectPermission.EDIT_ROLES);
		// Possible roles come from the inherited role schema, and assigned ones from the inherited
		// permission index.
		return new RolesWithAssignments(roleSchema.getProjectRoles(),
				permissionIndex.getProjectRoles(projectIdOrAlias));
	}

	/** {@inheritDoc} */
	@Override
	protected void processPut(String projectIdOrAlias,
			GlobalAndInstanceRoleChange roleChange, HttpQuery query)
			throws ServiceException, StorageException {
		// GlobalRolesService calls this with a null project and an empty instance change to apply
		// only globally assigned project roles.
		getPermissions().changeProjectRoles(projectIdOrAlias, roleChange);
	}

}
