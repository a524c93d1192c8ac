package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns the extended resource type of the uniform path following the slash:
 * the type that analyses stored for it (e.g. for Simulink models or content
 * excluded from analysis), else its plain resource type. Registered under
 * {@code ext-resource-type/} (found by the service scan).
 */
@ASolmeRioService(id = "ext-resource-type/", scopes = { ESolmeRioServiceScope.PROJECT })
public class ExtendedResourceTypeService extends ResourceTypeService {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkReadCurrentProject();
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		String type = openIndexInProject("ext-resource-type", ExtendedResourceTypeIndex.class, historyAccessOption)
				.getValue(query.getTarget());
		if (type == null) {
			type = determineResourceType(query.getTarget(), historyAccessOption).name();
		}
		return serializeObjectToHttp(type, query);
	}
}
