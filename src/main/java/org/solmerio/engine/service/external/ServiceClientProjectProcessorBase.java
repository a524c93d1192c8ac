package org.solmerio.engine.service.external;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;

/**
 * Base class of processors that call the services of a project on a Melnevo
 * server through the {@link ServiceClient}.
 * 
 * @param <T>
 *            The result of the processor.
 */
public abstract class ServiceClientProjectProcessorBase<T> extends SolmeRioProcessorBase {

	/** The client used to call the server. */
	protected final ServiceClient client = new ServiceClient();

	/** The name of the project on the server. */
	@ASolmeRioFieldParameter(parameter = "project", attribute = "name", description = "The name of the project on the server.")
	public String projectName;

	/** The address of the server and the credentials to call it with. */
	protected ServerDetails serverDetails;

	/** Sets the server to call. */
	@ASolmeRioParameter(name = "server", minOccurrences = 1, maxOccurrences = 1, description = "The server to call.")
	public void setServer(@ASolmeRioAttribute(name = "url", description = "The URL of the server.") String url,
			@ASolmeRioAttribute(name = "username", description = "The user name.") String username,
			@ASolmeRioAttribute(name = "password", description = "The password or access key.") String password) {
		serverDetails = new ServerDetails(url, username, password);
	}

	/** {@inheritDoc} */
	@Override
	public T process() throws SolmeRioException {
		try {
			return processWithServiceClient();
		} catch (ServiceCallException e) {
			throw new SolmeRioException("Call to server " + serverDetails.getUrl() + " failed: " + e.getMessage(), e);
		}
	}

	/** Does the work of the processor with the {@link #client}. */
	protected abstract T processWithServiceClient() throws SolmeRioException, ServiceCallException;
}
