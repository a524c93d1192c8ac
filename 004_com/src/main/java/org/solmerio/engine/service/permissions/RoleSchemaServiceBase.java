/*
 * Dispatches role-schema requests: each request must first pass the global EDIT_ROLES check, then
 * PUT and DELETE go to the subclass hooks with the query's target, and any other method is
 * rejected. The hooks report failure only by throwing, so reaching either return yields SUCCESS.
 */
package org.solmerio.engine.service.permissions;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Base class for role schema services.
 */
public abstract class RoleSchemaServiceBase extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// This runs before the method switch, so a caller without EDIT_ROLES gets an
		// UnauthorizedException even for an unsupported method.
		getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		switch (query.getMethod()) {
		case PUT:
			processPut(query, query.getTarget());
			return SUCCESS;

		case DELETE:
			processDelete(query.getTarget());

			return SUCCESS;

		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Handles PUT requests. */
	protected abstract void processPut(HttpQuery query, String target)
			throws ServiceException, StorageException;

	/** Handles DELETE requests. */
	protected abstract void processDelete(String target)
			throws StorageException;

}
