package org.solmerio.engine.service.core;

import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ServiceApiInfo;

/**
 * Returns the {@link ServiceApiInfo} of this server; clients call it to test a
 * connection. Registered under {@code service-api-info} (found by the service scan).
 */
@ASolmeRioService(id = "service-api-info", scopes = { ESolmeRioServiceScope.GLOBAL })
public class ServiceApiInfoService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		query.checkMethod(EHttpMethod.GET);
		return serializeObjectToHttp(new ServiceApiInfo(ServiceRegistry.getInstance().getGlobalServices().extractFirstList(),
				ServiceRegistry.getInstance().getProjectServices().extractFirstList()), query);
	}
}
