package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns the uniform paths of the project's elements ending with the path
 * following the slash, e.g. to map paths of external reports to the project.
 * Registered under {@code path-lookup} (found by the service scan).
 */
@ASolmeRioService(id = "path-lookup", scopes = { ESolmeRioServiceScope.PROJECT })
public class PathLookupService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkReadCurrentProject();
		PathLookupIndex index = openIndexInProject("path-lookup", PathLookupIndex.class,
				determineHistoryOption(query));
		return serializeObjectToHttp(index.lookupSingleSuffix(query.getTarget()), query);
	}
}
