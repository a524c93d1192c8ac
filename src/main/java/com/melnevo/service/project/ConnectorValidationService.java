/*
 * Validates a connector configuration sent as a PUT payload. After the method and permission
 * checks, the payload is parsed, with null rejected. It is then loaded and validated in a context
 * that carries the current user's name, the global storage system and a project-creation reason. A
 * ProjectConfigurationException becomes a plain-text result with its message; otherwise SUCCESS is
 * returned.
 */
package com.melnevo.service.project;

import java.util.Optional;

import org.apache.log4j.Logger;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Service for validating connectors.
 */
@ASolmeRioService(id = "validate-connector", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for validating connector descriptors.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success' or an error message.", description = "Expects the connector validation as payload. (java type ConnectorConfiguration).")
public class ConnectorValidationService extends SolmeRioServiceBase {

	/** Logger. */
	private static final Logger LOGGER = Logger
			.getLogger(ConnectorValidationService.class);

	/** Validates the connector configuration given as payload. */
	public HttpResult process(HttpQuery query) throws ServiceException {
		// Other HTTP methods are rejected before permissions or the payload are looked at.
		query.checkMethod(EHttpMethod.PUT);
		getPermissions().checkConfigureProjects();

		ConnectorConfiguration connectorConfiguration = parseObjectFromHttpWithNullCheck(query,
				ConnectorConfiguration.class);
		try {
			ConfigurationInitializationContext context = new ConfigurationInitializationContext(
					Optional.of(getUser().getUsername()),
					getGlobalStorageSystem(),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);
			ConnectorUtils.loadAndValidateConnector(connectorConfiguration,
					context, null);
		} catch (ProjectConfigurationException e) {
			// A failed validation is logged only at debug level and returned as the response body
			// instead of being thrown. The client therefore gets the message text in place of the
			// success string.
			LOGGER.debug("Validation failed", e);
			return new HttpResult(EMimeType.PLAIN, e.getMessage());
		}
		return SUCCESS;
	}
}
