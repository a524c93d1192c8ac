package com.melnevo.service.admin.instance_comparison;

import java.util.List;

import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.repository.RepositoryActivitySummary;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Defines how to access data from an instance. */
public interface IInstanceComparisonAccess {

	/** Returns all projects to which the credentials have access. */
	List<String> getProjects() throws ServiceCallException;

	/** Returns details about each repository. */
	RepositoryActivitySummary getActivitySummary(String project) throws ServiceCallException, StorageException;

	/** Returns the schema of the available metrics. */
	MetricDirectorySchema getMetricDirectorySchema(String project) throws ServiceCallException, StorageException;

	/** Returns the metric values for the root of the project. */
	MetricDirectoryEntry getRootMetricValues(String project) throws ServiceCallException, StorageException;

	/** Returns the finding summary for all type IDs. */
	List<FindingsSummaryCategoryInfo> getFindingsSummary(String project) throws ServiceCallException, StorageException;

}
