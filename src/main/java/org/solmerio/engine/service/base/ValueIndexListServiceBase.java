package org.solmerio.engine.service.base;

import java.lang.reflect.Array;
import java.util.List;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Base class of services managing (CRUD) the elements stored in a value
 * index, each under its key.
 *
 * @param <T>
 *            the type of the elements
 */
public abstract class ValueIndexListServiceBase<T> extends ElementListServiceBase<T> {

	/** Constructor. */
	protected ValueIndexListServiceBase(Class<T> elementClass) {
		super(elementClass);
	}

	/** Returns the index holding the elements. */
	protected abstract ValueIndexBase<T> getIndex() throws StorageException;

	/** Returns the key under which the element is stored. */
	protected abstract String getElementKey(T element);

	/** {@inheritDoc} */
	@Override
	protected T getElement(String elementName, HttpQuery query) throws ServiceException, StorageException {
		return getIndex().getValue(elementName);
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws ServiceException, StorageException {
		return getIndex().getAllKeys().toArray(new String[0]);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	protected T[] listElements() throws ServiceException, StorageException {
		List<T> elements = getIndex().getAllEntries().extractSecondList();
		return elements.toArray((T[]) Array.newInstance(elementClass, elements.size()));
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(T element, HttpQuery query) throws ServiceException, StorageException {
		getIndex().removeValue(getElementKey(element));
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(T currentValue, T newValue, HttpQuery query)
			throws ServiceException, StorageException {
		String currentKey = getElementKey(currentValue);
		String newKey = getElementKey(newValue);
		if (!currentKey.equals(newKey)) {
			getIndex().removeValue(currentKey);
		}
		getIndex().setValue(newKey, newValue);
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(T newElement, HttpQuery query) throws ServiceException, StorageException {
		getIndex().setValue(getElementKey(newElement), newElement);
		createPermissions(newElement);
	}
}
