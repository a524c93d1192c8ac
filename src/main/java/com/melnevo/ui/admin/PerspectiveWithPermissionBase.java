package com.melnevo.ui.admin;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EMimeType;

import com.melnevo.ui.base.MelnevoPerspectiveBase;

/** Base class of perspectives that only users with certain permissions may open. */
public abstract class PerspectiveWithPermissionBase extends MelnevoPerspectiveBase {

	/** HTTP status of a page the user may not open. */
	private static final int STATUS_FORBIDDEN = 403;

	/** {@inheritDoc} Answers with "forbidden" and {@link #getPermissionMissingMessage()} without the permissions. */
	@Override
	public HttpResult process(HttpQuery query)
			throws StorageException, ServiceNotFoundException, InternalServiceException {
		if (!hasPermissions()) {
			HttpResult result = new HttpResult(EMimeType.PLAIN, getPermissionMissingMessage());
			result.setStatusCode(STATUS_FORBIDDEN);
			return result;
		}
		return super.process(query);
	}

	/** Returns whether the current user may open the perspective. */
	protected abstract boolean hasPermissions();

	/** Returns the message shown to users who may not open the perspective. */
	protected abstract String getPermissionMissingMessage();
}
