package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns the language of the element whose uniform path follows the slash.
 * Registered under {@code element-language/} (found by the service scan).
 */
@ASolmeRioService(id = "element-language/", scopes = { ESolmeRioServiceScope.PROJECT })
public class ElementLanguageService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		return serializeObjectToHttp(readElement(query).getLanguage(), query);
	}

	/** Reads the element of the query target (a file under a component: the file) at the queried commit. */
	protected TokenElementInfo readElement(HttpQuery query) throws ServiceException, StorageException {
		TokenElementInfo element = IndexUtils
				.openTokenElementIndex(getProjectStorageSystem(), determineHistoryOption(query))
				.getValue(ArchitectureMetricsUtils.removeArchitecturePathPrefix(query.getTarget()));
		if (element == null) {
			throw new ServiceNotFoundException("No element " + query.getTarget());
		}
		return element;
	}
}
