package org.solmerio.engine.service.core;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * A service answering HTTP requests. The {@link
 * org.solmerio.engine.service.handler.ServiceMainHandler} creates a new
 * instance for each request, calls {@link #init(ISolmeRioServiceInfo)} and then
 * {@link #process(HttpQuery)}.
 */
public interface ISolmeRioService {

	/** Hands the service the context of the current request. */
	void init(ISolmeRioServiceInfo serviceInfo);

	/** Processes the query and returns the result to be sent to the client. */
	HttpResult process(HttpQuery query) throws ServiceException, StorageException;
}
