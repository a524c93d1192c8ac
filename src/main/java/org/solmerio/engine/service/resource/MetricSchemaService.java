package org.solmerio.engine.service.resource;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns the metric schema applying to the uniform path following the slash
 * (the schema of issue metrics, process artifacts or the code). Registered
 * under {@code metric-schema} (found by the service scan).
 */
@ASolmeRioService(id = "metric-schema", scopes = { ESolmeRioServiceScope.PROJECT })
public class MetricSchemaService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkReadCurrentProject();
		String uniformPath = StringUtils.stripPrefix(query.getTarget(), "/");
		return serializeObjectToHttp(ResourceServiceBase.getMetricDirectorySchema(uniformPath,
				getProjectStorageSystem(), determineHistoryOption(query)), query);
	}
}
