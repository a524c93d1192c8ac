package org.solmerio.engine.service.base;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service allows to manage a set of elements, i.e. provides list, create,
 * delete, and update operations.
 * 
 */
@ASolmeRioServiceDoc(description = "This service allows to manage a set of elements, i.e. provides list, create, delete, and update operations.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String[], a list of elements or one element", description = "If this service is called without arguments, the names of all available elements are "
				+ "returned. In case the boolean parameter detail is set, all elements are returned."
				+ "If the service is followed by a slash and the element name, the named element is returned."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string 'success'.", description = "Deletes the element provided as parameter after a slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'.", description = "Updates the element provided as parameter after a slash. "
				+ "The new element must be provided in the body of the method call. If the element with the name "
				+ "did not yet exist, if will be created.") })
@ASolmeRioServiceParameterDoc(name = ElementListServiceBase.DETAIL_PARAMETER_NAME, methods = EHttpMethod.GET, description = "The service returns the full element object instead of just the name of the element "
		+ "if this is set to true.")
public abstract class ElementListServiceBase<T> extends SolmeRioServiceBase {

	/** If set to true, all elements are returned instead of the names only. */
	public static final String DETAIL_PARAMETER_NAME = "detail";

	/** Class of the element. Used for json parsing */
	protected final Class<T> elementClass;

	/**
	 * Create a new instance.
	 * 
	 * @param elementClass
	 *            class object of the element managed by this service. Used for
	 *            JSON parsing.
	 */
	protected ElementListServiceBase(Class<T> elementClass) {
		this.elementClass = elementClass;
	}

	/**
	 * Extract the element name / key from query.
	 * 
	 * @param query
	 *            query.
	 * @return Element name / key.
	 */
	protected final static String getElementName(HttpQuery query) {
		// The leading slash of the target is removed, e.g. a target "/alpha" yields the element
		// name "alpha".
		return StringUtils.stripPrefix(query.getTarget(), "/");
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		EHttpMethod method = query.getMethod();
		String target = query.getTarget();

		// An empty target addresses the whole collection. Only GET is allowed there; every other
		// method is rejected with a BadRequestException.
		if (StringUtils.isEmpty(target)) {
			// no target -> may only be GET -> get all
			if (method == EHttpMethod.GET) {
				// The get-all permission is checked once, before choosing between names and full
				// elements, so both variants are guarded by the same check.
				checkGetAllPermissions();
				if (query.getBooleanParameter(DETAIL_PARAMETER_NAME)) {
					return elementsGetAllQueryDetailed(query);
				}
				return elementsGetAllQuery(query);
			}
			throw new BadRequestException(method + " requires a target and no target was set in request.");
		}

		// From here on the target names a single element.
		String elementName = getElementName(query);

		switch (method) {
		case GET:
			return elementGetQuery(elementName, query);
		case DELETE:
			return handleDeleteQuery(query, elementName);
		case PUT:
			return handlePutQuery(query, elementName);
		default:
			// Methods other than GET, DELETE and PUT are rejected even when a target is given.
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Handles the logic and the access rights checks for a put request. If the
	 * given element already exists, this is an update. Otherwise this is a
	 * creation request.
	 * 
	 * @param query
	 *            query.
	 * @param elementName
	 *            Name of the element
	 * 
	 * @return http status
	 */
	private HttpResult handlePutQuery(HttpQuery query, String elementName) throws ServiceException, StorageException {
		// Reduce calls to db by fetching the element once
		T currentValue = getElement(elementName, query);

		// The new value to create or exchange the existing one.
		if (query.getContent().isEmpty()) {
			// Empty content is rejected before parsing, so a PUT never stores an empty element.
			// The current value has already been loaded by this point.
			throw new BadRequestException("PUT request with empty content.");
		}
		T newValue = parseElement(query);

		// The stored value decides the path. If it is present, this is an update, and edit
		// permission is checked against it. If it is absent, this is a create.
		if (currentValue != null) {
			return elementUpdateQuery(currentValue, newValue, query);
		}
		return elementCreateQuery(newValue, query);
	}

	/**
	 * Handles the logic and the access rights checks for a delete query.
	 * 
	 * @param query
	 *            query.
	 * @param elementName
	 *            Name of the element
	 * 
	 * @return http status code
	 */
	private HttpResult handleDeleteQuery(HttpQuery query, String elementName)
			throws ServiceException, StorageException, BadRequestException {
		T currentValue = getElement(elementName, query);
		// Deleting a missing element fails before any permission check, so checkDeletePermissions
		// always receives a non-null element.
		if (currentValue == null) {
			throw new BadRequestException("Element doesn't exist: " + elementName);
		}

		return elementDeleteQuery(currentValue, query);
	}

	/**
	 * Implementing services can check whether the logged-in user as asking for
	 * all elements.
	 */
	protected abstract void checkGetAllPermissions() throws StorageException, ServiceException;

	/**
	 * Implementing services can check whether the logged-in user can get the
	 * provided element.
	 */
	protected abstract void checkGetPermissions(T element) throws StorageException, ServiceException;

	/**
	 * Implementing services can check whether the logged-in user as deleting
	 * the provided element.
	 */
	protected abstract void checkDeletePermissions(T element) throws StorageException, ServiceException;

	/**
	 * Implementing services can check whether the logged-in user as updating
	 * the provided element.
	 */
	protected abstract void checkEditPermissions(T element) throws StorageException, ServiceException;

	/**
	 * Implementing services can check whether the logged-in user should be
	 * allowed to create an element.
	 */
	protected abstract void checkCreatePermissions() throws StorageException, ServiceException;

	/**
	 * Implementing services can create permissions involving the provided
	 * element.
	 */
	protected abstract void createPermissions(T element) throws StorageException, ServiceException;

	/**
	 * Process get query that get a single element detail.
	 * 
	 * @param elementName
	 *            The name of the element as provided by the query.
	 * @param query
	 *            query.
	 */
	protected HttpResult elementGetQuery(String elementName, HttpQuery query)
			throws ServiceException, StorageException {
		T element = getElement(elementName, query);
		// A missing element is reported before checkGetPermissions runs, so the permission hook
		// never sees null.
		if (element == null) {
			throw new BadRequestException("Resource for " + elementName + " doesn't exist.");
		}
		checkGetPermissions(element);
		return serializeElement(element, query);
	}

	/**
	 * Allows services to customize serialization (see
	 * {@link StringListServiceBase} for example).
	 */
	protected HttpResult serializeElement(T element, HttpQuery query) {
		// This is the default serialization; subclasses override it when they need another
		// response format.
		return serializeObjectToHttp(element, query);
	}

	/**
	 * Retrieves the element from the data store. Can be null, in that case,
	 * BadRequestException will be thrown.
	 */
	protected abstract T getElement(String elementName, HttpQuery query) throws ServiceException, StorageException;

	/**
	 * Process get query that gets the names of all elements.
	 * 
	 * @param query
	 *            query.
	 */
	protected HttpResult elementsGetAllQuery(HttpQuery query) throws ServiceException, StorageException {
		return serializeObjectToHttp(listElementNames(), query);
	}

	/**
	 * Process get query that get all element detail
	 * 
	 * @param query
	 *            query.
	 */
	protected HttpResult elementsGetAllQueryDetailed(HttpQuery query) throws ServiceException, StorageException {
		return serializeObjectToHttp(listElements(), query);
	}

	/**
	 * Returns an array with all valid element names.
	 */
	protected abstract String[] listElementNames() throws ServiceException, StorageException;

	/**
	 * Returns an array with all valid elements.
	 */
	protected abstract T[] listElements() throws ServiceException, StorageException;

	/**
	 * Process delete query that deletes a single element.
	 * 
	 * @param query
	 *            query.
	 * @param elementToDelete
	 *            element.
	 */
	protected HttpResult elementDeleteQuery(T elementToDelete, HttpQuery query)
			throws ServiceException, StorageException {
		// Permission is checked before removal, so a failing check leaves the store unchanged.
		checkDeletePermissions(elementToDelete);
		deleteElement(elementToDelete, query);
		return SUCCESS;
	}

	/**
	 * Actually delete the element from the storage backend.
	 */
	protected abstract void deleteElement(T element, HttpQuery query) throws ServiceException, StorageException;

	/**
	 * Process put query that updates an already present element.
	 * 
	 * @param currentValue
	 *            Current element.
	 * @param newValue
	 *            New element.
	 * @param query
	 *            query.
	 */
	protected HttpResult elementUpdateQuery(T currentValue, T newValue, HttpQuery query)
			throws ServiceException, StorageException {
		// Edit permission is judged on the current value, not on the incoming one.
		checkEditPermissions(currentValue);
		updateElement(currentValue, newValue, query);
		return SUCCESS;
	}

	/**
	 * Actually perform the update. Typically, values can simply be copied from
	 * new to current and currentValue can be serialized to the index.
	 */
	protected abstract void updateElement(T currentValue, T newValue, HttpQuery query)
			throws ServiceException, StorageException;

	/**
	 * Process query that creates a single new element.
	 * 
	 * @param newElement
	 *            element.
	 * @param query
	 *            query.
	 */
	protected HttpResult elementCreateQuery(T newElement, HttpQuery query)
			throws ServiceException, StorageException {
		checkCreatePermissions();
		// Permissions are created only after the element is persisted. If createElement throws, no
		// permissions are created.
		createElement(newElement, query);
		createPermissions(newElement);
		return SUCCESS;
	}

	/** Actually persist the element in the storage backend. */
	protected abstract void createElement(T newElement, HttpQuery query) throws ServiceException, StorageException;

	/** Convert the element from the request to the the object representation. */
	protected T parseElement(HttpQuery query) throws ServiceException {
		return parseObjectFromHttpWithNullCheck(query, elementClass);
	}
}
