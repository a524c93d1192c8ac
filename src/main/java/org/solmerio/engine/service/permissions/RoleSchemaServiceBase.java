package org.solmerio.engine.service.permissions;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Manages an existing role schema (global and all projects) of one existing role.
 * <p>
 * Sending a PUT with the role to change, or a DELETE for the role to remove.
 * <p>
 * Returns nothing.
 */
public abstract class RoleSchemaServiceBase extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// This is checked once for both PUT and DELETE, so subclass handlers run only after
		// EDIT_ROLES has passed.
		getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_ROLES);

		switch (query.getMethod()) {
		case PUT:
			// The target is passed as it comes from the query and may be empty; subclasses deal
			// with that.
			processPut(query, query.getTarget());
			break;

		case DELETE:
			processDelete(query.getTarget());
			break;

		default:
			throw new MethodNotSupportedException(query);
		}

		// SUCCESS is returned only if the handler finished without throwing.
		return SUCCESS;
	}

	/** Handle PUT request. */
	protected abstract void processPut(HttpQuery query, String target) throws ServiceException, StorageException;

	/** Handle DELETE request. */
	protected abstract void processDelete(String target) throws ServiceException, StorageException;

	/**
	 * Creates a permission modifier for the current user.
	 */
	protected PermissionModifier createPermissionModifier() {
		return getPermissions().createPermissionModifier();
	}
}
