package org.solmerio.engine.service.core;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * A service whose results are cacheable. The service needs to store the cached
 * results and properly react to invalid cached data.
 */
public interface ICacheableService extends ISolmeRioService {

	/**
	 * A sensible, but rather long, default cache duration for services (10
	 * hours).
	 */
	final int CACHE_DURATION_SECONDS = 36000;

	/**
	 * Generates a hash for determining cache validity and returns it. If null
	 * is returned, caching has failed. The hash should be chosen depending on
	 * the use case.
	 */
	public String generateContentHash(HttpQuery request) throws ServiceException, StorageException;

	/**
	 * Returns the number of seconds the result is allowed to be cached (as
	 * maximum value for http max-age). Depending on the underlying project
	 * state, this value might be adjusted, but can be regarded as caching limit
	 * by clients.
	 */
	public int getMaxCacheSeconds(HttpQuery request);

}
