package org.solmerio.engine.service.base;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Base class for services managing string elements stored in an index.
 * 
 */
@ASolmeRioServiceParameterDoc(name = ElementListServiceBase.DETAIL_PARAMETER_NAME, methods = EHttpMethod.GET, description = "The service returns the full element object"
		+ " instead of just the name of the element if this is set to true.")
public abstract class StringListServiceBase extends SolmeRioServiceBase {

	/** Reads the string element from the request content (plain text or JSON). */
	protected String parseElement(HttpQuery query) throws ServiceException {
		// Only JSON, XML and plain text content types are accepted. Any other type fails before
		// the body is read.
		query.checkContentType(EMimeType.JSON, EMimeType.XML, EMimeType.PLAIN);

		// Plain text content is returned verbatim. Every other accepted type is decoded as a JSON
		// string, e.g. the body "\"abc\"" gives abc.
		if (query.getContentType() == EMimeType.PLAIN) {
			return query.getContent();
		}

		try {
			return JsonUtils.deserializeFromJsonWithNullCheck(query.getContent(), String.class);
		} catch (SolmeRioException e) {
			// Decoding failures are reported as an internal service error, with the cause
			// attached.
			throw new InternalServiceException("Could not decode provided JSON as string!", e);
		}
	}

	/** Serializes the string element, as plain text for plain requests. */
	protected HttpResult serializeString(String element, HttpQuery query) {
		// The request's content type selects the response format. Plain requests get the raw
		// string; all others go through the generic object serialization.
		if (query.getContentType() == EMimeType.PLAIN) {
			return new HttpResult(EMimeType.PLAIN, element);
		}
		return serializeObjectToHttp(element, query);
	}

	/** Check if the currently logged-in user is allowed to access the service. */
	protected abstract void checkServiceAccess(String elementName) throws ServiceException, StorageException;

	/** Check if currently logged-in user is allowed to list all elements. */
	protected abstract void checkListingServiceAccess()
			throws ServiceException, StorageException;

	/** Returns the index storing the elements. */
	protected abstract ValueIndexBase<String> getIndex() throws StorageException;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The target is used unchanged as the element name; no leading slash is stripped here.
		String indexElementName = query.getTarget();

		switch (query.getMethod()) {
		case GET:
			// A GET without a target lists elements and is guarded by the listing check instead of
			// the per-element check.
			if (StringUtils.isEmpty(indexElementName)) {
				checkListingServiceAccess();
				Object[] result;
				if (query.getBooleanParameter(ElementListServiceBase.DETAIL_PARAMETER_NAME)) {
					result = listElements();
				} else {
					result = listElementNames();
				}
				return serializeObjectToHttp(result, query);
			} 

			// Every single-element operation checks access for that name before touching the
			// index.
			checkServiceAccess(indexElementName);
			return serializeString(getElement(indexElementName), query);
		case PUT:
			checkServiceAccess(indexElementName);
			// The body is parsed only after the access check has passed.
			updateElement(indexElementName, parseElement(query));
			return serializeObjectToHttp(SUCCESS, query);
		case DELETE:
			checkServiceAccess(indexElementName);
			deleteElement(indexElementName);
			return serializeObjectToHttp(SUCCESS, query);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Get the element with the given name. */
	protected abstract String getElement(String elementName) throws ServiceException, StorageException;

	/** Get a list with the names of all elements. */
	protected abstract String[] listElementNames() throws ServiceException, StorageException;

	/**
	 * Get a list with all elements. The elements are returned in any order, not
	 * (necessarily) in the order objects in
	 * {@link StringListServiceBase#listElementNames()}.
	 */
	protected abstract String[] listElements() throws ServiceException, StorageException;

	/** Delete an element with the given name. */
	protected abstract void deleteElement(String elementName) throws ServiceException, StorageException;

	/** Update the element with the name and the respective new value. */
	protected abstract void updateElement(String elementName, String newValue) throws ServiceException, StorageException;
}
