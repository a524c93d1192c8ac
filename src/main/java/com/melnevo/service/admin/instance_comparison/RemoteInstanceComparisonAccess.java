/*
 * Reads the same comparison data as the local access, but from another instance over its service
 * API. The credentials are turned once into server details, which every call passes along with the
 * service client. Nothing else is kept. Callers can run testConnection first to detect bad
 * credentials before fetching any data.
 */
package com.melnevo.service.admin.instance_comparison;

import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.service.repository.RepositoryActivitySummary;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;

/** Implements comparison access to a remote Melnevo instance. */
public class RemoteInstanceComparisonAccess implements IInstanceComparisonAccess {

	/**
	 * One client per access object, reused for every request.
	 */
	private final ServiceClient client = new ServiceClient();
	private final ServerDetails serverDetails;

	public RemoteInstanceComparisonAccess(InstanceCredentials credentials) {
		this.serverDetails = new ServerDetails(credentials.getMelnevoUrl(), credentials.getUsername(),
				credentials.getApiToken());
	}

	/** Tests the connection and throws an exception if the credentials are wrong. */
	public void testConnection() throws ServiceCallException {
		// The returned API info is discarded; the call is made only so that a failed connection or
		// login throws.
		client.getServiceAPIInfo(serverDetails);
	}

	@Override
	public List<String> getProjects() throws ServiceCallException {
		// Arrays.asList gives a fixed-size list backed by the returned array.
		return Arrays.asList(client.getProjectList(serverDetails));
	}

	@Override
	public RepositoryActivitySummary getActivitySummary(String project) throws ServiceCallException {
		// Fetches the summary from the repository-activity-summary endpoint for the project,
		// passing an empty path argument.
		return ServiceClientUtils
				.uniformPathGetCall("repository-activity-summary", RepositoryActivitySummary.class, "",
						project, serverDetails);
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(String project) throws ServiceCallException {
		return client.getMetricsSchema(project, serverDetails);
	}

	@Override
	public MetricDirectoryEntry getRootMetricValues(String project) throws ServiceCallException {
		return client.getResourceMetrics("", project, serverDetails);
	}

	@Override
	public List<FindingsSummaryCategoryInfo> getFindingsSummary(String project) throws ServiceCallException {
		return client.getFindingsSummary("", project, serverDetails);
	}
}
