package org.solmerio.engine.service.authentication;

import java.util.Optional;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.StringListServiceBase;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;

/**
 * Service for managing (i.e. CRUD) access keys for users. All operations are
 * only allowed for the logged in user. Listing is not supported.
 * 
 */
@ASolmeRioService(id = "access-keys", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for managing (i.e. CRUD) access keys for users. All operations are only allowed for the logged in user. Listing is not supported. Put requests will ignore the passed value and set a new random value.")
public class AccessKeyService extends StringListServiceBase {

	/** {@inheritDoc} */
	@Override
	protected String getElement(String username) throws StorageException {
		// A user without a stored key gets an empty string rather than null, so a GET for that
		// user returns an empty value instead of failing.
		return Optional.ofNullable(getIndex().getValue(username)).orElse("");
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws BadRequestException {
		throw new BadRequestException("Listing not supported!");
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElements() throws BadRequestException {
		throw new BadRequestException("Listing not supported!");
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(String username) throws StorageException {
		getIndex().removeValue(username);
		// The access token cache is cleared after removal so that later requests see the deleted
		// key as gone.
		AuthenticationRequestHandler.clearAccessTokenCache(getServiceInfo().getMessageBroker());
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(String username, String newValue) throws StorageException {
		// we know the user name is correct so we can create a new random access key and ignore the provided value
		createNewRandomAccessKey(username);
	}

	/** {@inheritDoc} */
	@Override
	protected ValueIndexBase<String> getIndex() throws StorageException {
		// The index is opened again on every call rather than held in a field.
		return openGlobalIndex(AccessKeyIndex.class, null);
	}

	/**
	 * Create a new random correct access key for the user.
	 */
	private void createNewRandomAccessKey(String username) throws StorageException {
		// The stored key is always replaced by SecurityUtils.getRandomString(32); the value sent
		// with the PUT is never written to the index.
		getIndex().setValue(username, SecurityUtils.getRandomString(32));
		// we just changed the access token list, we need to clear the cache
		AuthenticationRequestHandler.clearAccessTokenCache(getServiceInfo().getMessageBroker());
	}

	/** {@inheritDoc} */
	@Override
	protected void checkServiceAccess(String username) throws UnauthorizedException {
		// The same check guards GET, PUT and DELETE for a single user's key.
		ensureCurrentUser(username);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkListingServiceAccess() throws BadRequestException {
		// Listing is always rejected here, before listElements or listElementNames is reached, so
		// a GET without a target ends in this BadRequestException.
		throw new BadRequestException("Listing not supported!");
	}

	/**
	 * Checks whether the user attempts to alter his/her own access key or whether
	 * the logged in user has permissions to manage user accounts
	 */
	private void ensureCurrentUser(String username) throws UnauthorizedException {
		// The logged-in user may always manage their own key. With no logged-in user this branch
		// is skipped, and only the permission check below can grant access.
		if (getUser() != null && getUser().getUsername().equals(username)) {
			return;
		}

		// Otherwise access requires EDIT permission in the USERS scope for exactly this user name.
		if (getPermissions().hasBasicPermission(EBasicPermissionScope.USERS, username, EBasicPermission.EDIT)) {
			return;
		}

		throw new UnauthorizedException("May only edit own user or users for which you have EDIT permissions!");
	}
}
