/*
 * Handles a PUT request whose body is a connector configuration: it checks permission to configure
 * projects, loads the connector descriptor described by that configuration and, if it is a
 * bug-tracker descriptor, asks it for the tracker's custom fields. Both outcomes are wrapped in an
 * IssueCustomFieldResult: the fields, or a message for a wrong method, a non-bug-tracker
 * connector, or one of the caught exceptions.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueCustomFieldResult;

import java.io.IOException;
import java.net.URISyntaxException;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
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

/**
 * Service to fetch all custom fields provided by the issue tracker of the given connector configuration.
 * 
 * Returns an {@link IssueCustomFieldResult} holding the custom fields or an error message.
 */
@ASolmeRioService(id = "issue-custom-fields", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Provides access to the custom fields provided by issue trackers.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "IssueCustomFieldResult", description = "Returns the list of all available custom fields")
public class IssueCustomFieldService extends SolmeRioServiceBase {

	/** Error message when fetching custom fields from issue tracker failed */
	private static final String ERROR_MESSAGE = "Error while fetching custom fields from issue tracker";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) {
		// Any method other than PUT gets a result carrying only a message, for example "Method not
		// supported: GET" for a GET request.
		if (query.getMethod() != EHttpMethod.PUT) {
			return serializeObjectToHttp(new IssueCustomFieldResult("Method not supported: " + query.getMethod().name()),
					query);
		}
		try {
			// The permission check runs before the body is parsed, so a caller without this
			// permission never causes a connector to be loaded.
			getPermissions().checkConfigureProjects();
			ConnectorConfiguration connectorConfiguration = parseObjectFromHttpWithNullCheck(query,
					ConnectorConfiguration.class);
			// The connector is loaded with an initialization context backed by the global storage
			// system, because this service has global scope rather than project scope.
			ConnectorDescriptorBase connector = ConnectorUtils.loadConnector(connectorConfiguration,
					new ConfigurationInitializationContext(getGlobalStorageSystem()), null);
			// Only bug-tracker descriptors can fetch custom fields, so any other connector kind is
			// answered with a message naming that connector.
			if (!(connector instanceof BugTrackerConnectorDescriptorBase)) {
				return serializeObjectToHttp(
						new IssueCustomFieldResult(
								"Service called with invalid connector descriptor: " + connector.getName()),
						query);
			}
			return serializeObjectToHttp(
					new IssueCustomFieldResult(((BugTrackerConnectorDescriptorBase) connector).fetchCustomFields()),
					query);

		} catch (ProjectConfigurationException | ServiceException | IOException | URISyntaxException
				| BugTrackerException e) {
			// The failure is logged with its stack trace, and the response text is the fixed
			// prefix, a colon, a newline and the exception's own message.
			getLogger().error(ERROR_MESSAGE, e);
			return serializeObjectToHttp(
					new IssueCustomFieldResult(ERROR_MESSAGE + ":\n" + e.getMessage()),
					query);
		}
	}

}
