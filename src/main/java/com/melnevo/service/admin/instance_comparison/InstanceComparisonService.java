/*
 * Handles a POST request that compares the projects of two instances, each reached either
 * in-process for the URL "local" or remotely with a username and API token. The JSON body becomes
 * an InstanceComparisonRequest, and both project lists are filtered with the same patterns.
 * Projects are then split into first-only, second-only and shared. Each shared project is compared
 * on repository activity ranges, root metric values and finding counts, each turned into a string
 * map and diffed into readable lines. Parse and remote-call failures become bad-request errors.
 */
package com.melnevo.service.admin.instance_comparison;

import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGroupInfo;
import org.solmerio.engine.index.shared.FindingsSummaryTypeIdInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.repository.RepositoryActivitySummary;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for comparing the projects of two Melnevo instances.
 */
@ASolmeRioService(
		id = "instance-comparison",
		scopes = {ESolmeRioServiceScope.GLOBAL}
)
@ASolmeRioServiceDoc(description = "Allows the comparison of projects and their metrics between two Melnevo instances. " +
		"One instance can be a local instance, however, both instances may also be external.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.POST,
		returnValue = "Comparison information",
		description = "Triggers comparison. Body must contain JSON of an InstanceComparisonRequest"
)
public class InstanceComparisonService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {

		// The method and the admin permission are both checked before the request body is read.
		query.checkMethod(EHttpMethod.POST);

		getPermissions().checkAccessAdministrativeServices();

		try {
			InstanceComparisonRequest request = JsonUtils.deserializeFromJsonWithNullCheck(query.getContent(),
					InstanceComparisonRequest.class);
			return serializeObjectToHttp(processRequest(request), query);
		} catch (SolmeRioException e) {
			// A parse failure and a failing remote call are both reported as bad requests, with
			// the cause's message appended.
			throw new BadRequestException("Could not parse provided data: " + e.getMessage(), e);
		} catch (ServiceCallException e) {
			throw new BadRequestException("Failed to fetch remote data: " + e.getMessage(), e);
		}
	}

	private InstanceComparisonResult processRequest(InstanceComparisonRequest request)
			throws BadRequestException, StorageException, ServiceCallException {
		// Both accesses are built before any data is fetched, so missing or rejected credentials
		// on either side fail the request early.
		IInstanceComparisonAccess access1 = createAccess(request.getCredentials1(), "first");
		IInstanceComparisonAccess access2 = createAccess(request.getCredentials2(), "second");

		InstanceComparisonResult result = new InstanceComparisonResult(request.getCredentials1().getMelnevoUrl(),
				request.getCredentials2().getMelnevoUrl());

		List<String> projects1 = request.filterProjects(access1.getProjects());
		List<String> projects2 = request.filterProjects(access2.getProjects());

		// The order in which the sets are iterated does not matter, since InstanceComparisonResult
		// sorts the project names it receives.
		result.addOnlyInstance1Projects(CollectionUtils.differenceSet(projects1, projects2));
		result.addOnlyInstance2Projects(CollectionUtils.differenceSet(projects2, projects1));

		// Only projects present on both sides after filtering are compared. Each result is
		// inserted in project-name order.
		for (String project : CollectionUtils.intersectionSet(projects1, projects2)) {
			result.addProjectComparisonResult(compareProject(project, access1, access2));
		}

		return result;
	}

	private static ProjectComparisonResult compareProject(String project, IInstanceComparisonAccess access1,
														  IInstanceComparisonAccess access2) throws ServiceCallException, StorageException {
		RepositoryActivitySummary activitySummary1 = access1.getActivitySummary(project);
		RepositoryActivitySummary activitySummary2 = access2.getActivitySummary(project);
		List<String> repositoryActivityDifferences = determineDifferences(
				activitySummary1.extractRepositoryToRangeMap(), activitySummary2.extractRepositoryToRangeMap());

		Map<String, String> metrics1 = buildMetricsMap(access1.getMetricDirectorySchema(project),
				access1.getRootMetricValues(project));
		Map<String, String> metrics2 = buildMetricsMap(access2.getMetricDirectorySchema(project),
				access2.getRootMetricValues(project));
		// Metric maps are keyed by metric name, so the two instances may list metrics in a
		// different schema order and still compare correctly.
		List<String> metricValueDifferences = determineDifferences(metrics1, metrics2);

		List<String> findingCountDifferences = determineDifferences(
				buildFindingsCountMap(access1.getFindingsSummary(project)),
				buildFindingsCountMap(access2.getFindingsSummary(project)));

		return new ProjectComparisonResult(project, repositoryActivityDifferences, metricValueDifferences,
				findingCountDifferences);
	}

	/** Determines the differences between two maps. */
	private static List<String> determineDifferences(Map<String, String> project1Values,
													 Map<String, String> project2Values) {
		List<String> result = new ArrayList<>();
		// The output has three sorted sections: first-only keys, second-only keys, then shared
		// keys with unequal values. For example, {a=1,b=2} against {b=3,c=4} gives "Only in first
		// instance: a = 1", then "Only in second instance: c = 4", then "Values differ for b: 2
		// vs. 3". Equal shared values produce no line.
		for (String key : CollectionUtils.sort(CollectionUtils.differenceSet(project1Values.keySet(), project2Values.keySet()))) {
			result.add("Only in first instance: " + key + " = " + project1Values.get(key));
		}
		for (String key : CollectionUtils.sort(CollectionUtils.differenceSet(project2Values.keySet(), project1Values.keySet()))) {
			result.add("Only in second instance: " + key + " = " + project2Values.get(key));
		}
		for (String key : CollectionUtils.sort(CollectionUtils.intersectionSet(project2Values.keySet(), project1Values.keySet()))) {
			String value1 = project1Values.get(key);
			String value2 = project2Values.get(key);
			if (!value1.equals(value2)) {
				result.add("Values differ for " + key + ": " + value1 + " vs. " + value2);
			}
		}
		return result;
	}

	private static Map<String, String> buildMetricsMap(MetricDirectorySchema schema, MetricDirectoryEntry entry) {
		Map<String, String> result = new HashMap<>();
		// The schema decides which metrics appear. If it has 3 entries but the entry holds only 2
		// values, the third metric is recorded as "n/a".
		for (int i = 0; i < schema.size(); i++) {
			String value = "n/a";
			if (i < entry.getValues().length) {
				value = String.valueOf(entry.getValue(i));
			}
			result.put(schema.getEntry(i).getName(), value);
		}
		return result;
	}

	private static Map<String, String> buildFindingsCountMap(List<FindingsSummaryCategoryInfo> findings) {
		Map<String, String> result = new HashMap<>();
		for (FindingsSummaryCategoryInfo categoryInfo : findings) {
			for (FindingsSummaryGroupInfo groupInfo : categoryInfo.getGroupInfos()) {
				for (FindingsSummaryTypeIdInfo typeIdInfo : groupInfo.getTypeIdInfos()) {
					// Keys join category, group and type ID with slashes, so the same type ID in
					// two groups gives two separate entries. Counts are turned into decimal
					// strings so they fit the string maps that determineDifferences compares.
					result.put(categoryInfo.getCategoryName() + "/" + groupInfo.getGroup() + "/"
									+ typeIdInfo.getTypeId(),
							Integer.toString(typeIdInfo.getCount()));
				}
			}
		}

		return result;
	}

	private IInstanceComparisonAccess createAccess(InstanceCredentials credentials, String name)
			throws BadRequestException, StorageException {
		// Only the exact string "local" selects in-process access, limited to the projects visible
		// to the current user.
		if (credentials.getMelnevoUrl().equals("local")) {
			return new LocalInstanceComparisonAccess(getPermissions().getVisibleProjects(true), getServiceInfo(),
					getLogger());
		}

		// A remote instance needs both a username and an API token; either one missing rejects the
		// request.
		if (credentials.getUsername() == null || credentials.getApiToken() == null) {
			throw new BadRequestException("Missing username/access token pair for " + name + " instance!");
		}

		RemoteInstanceComparisonAccess access = new RemoteInstanceComparisonAccess(credentials);
		try {
			// Testing the connection here turns bad remote credentials into an error that names
			// which instance failed, rather than a later generic fetch failure.
			access.testConnection();
		} catch (ServiceCallException e) {
			throw new BadRequestException(
					"Accessing the " + name + " instance with the provided credentials failed: " + e.getMessage(), e);
		}
		return access;
	}
}
