package org.solmerio.engine.service.base;

import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ICacheableService;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.digest.Digester;

/**
 * Base class for services returning JavaScript code.
 * 
 */
public abstract class JavaScriptServiceBase extends SolmeRioServiceBase implements ICacheableService {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// The script is always returned with the JavaScript MIME type.
		return new HttpResult(EMimeType.JAVASCRIPT, getScript(query));
	}

	/**
	 * Return the script for this service
	 */
	protected abstract String getScript(HttpQuery query) throws BadRequestException, InternalServiceException;

	/**
	 * Gets a hash for the script, generated via MD5 hashing over its content.
	 * The hash is computed from the script returned for the given query.
	 */
	@Override
	public String generateContentHash(HttpQuery query) throws ServiceException {
		return Digester.createMD5Digest(getScript(query));
	}

	/** {@inheritDoc} */
	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// ten hours, it can be reloaded again earlier if the hash changes
		return 36000;
	}

}
