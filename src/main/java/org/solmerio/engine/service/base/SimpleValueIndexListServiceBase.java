package org.solmerio.engine.service.base;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Base class of project services managing the elements of a value index where
 * reading needs the permission to view the project and every change the one
 * permission of {@link #checkEditPermissions()}.
 *
 * @param <T>
 *            the type of the elements
 */
public abstract class SimpleValueIndexListServiceBase<T> extends ValueIndexListServiceBase<T> {

	/** Constructor. */
	protected SimpleValueIndexListServiceBase(Class<T> elementClass) {
		super(elementClass);
	}

	/** Checks the permission to change elements. */
	protected abstract void checkEditPermissions() throws StorageException, ServiceException;

	/** {@inheritDoc} */
	@Override
	protected void checkGetAllPermissions() throws StorageException, ServiceException {
		getPermissions().checkReadCurrentProject();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetPermissions(T element) throws StorageException, ServiceException {
		getPermissions().checkReadCurrentProject();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkDeletePermissions(T element) throws StorageException, ServiceException {
		checkEditPermissions();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkEditPermissions(T element) throws StorageException, ServiceException {
		checkEditPermissions();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkCreatePermissions() throws StorageException, ServiceException {
		checkEditPermissions();
	}

	/** {@inheritDoc} The elements carry no permissions of their own. */
	@Override
	protected void createPermissions(T element) {
		// permissions are those of the project
	}
}
