package org.solmerio.engine.service.shared.client;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.service.shared.data.AnalysisProgressDescriptor;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.MetricDistributionEntry;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.engine.service.shared.data.ServiceApiInfo;
import org.solmerio.engine.service.shared.data.ShortServiceLog;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.engine.service.shared.data.TokenElementChurnInfo;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Client for the Melnevo service API.
 */
public class ServiceClient implements IIdeServiceClient {

	/** The finding blacklist service name */
	public static final String FINDING_BLACKLIST_SERVICE_NAME = "finding-blacklist";

	/** The service name for external analysis imports. */
	private static final String EXTERNAL_ANALYSIS_IMPORT_SERVICE_ID = "external-analysis";

	/** Returns true if the service URL can be reached. */
	public static boolean canConnect(ServerDetails serverDetails) throws ServiceCallException {

		CCSMAssert.isNotNull(serverDetails, "Parameter 'serverDetails' must not be null!");
		// Only a null response counts as "cannot connect". Network or server errors surface as
		// ServiceCallException rather than as false.
		return ServiceClientUtils.uniformPathGetCall("projects", String[].class, "", null, serverDetails) != null;
	}

	@Override
	public String[] getProjectList(ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("projects", String[].class, "", null, serverDetails);
	}

	/** Returns meta-data for the project with the given name. */
	public ProjectInfo getProjectDetails(String projectName, ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("projects", ProjectInfo.class, projectName, null,
				serverDetails);
	}

	/** Returns meta-data for the directory with the given uniform path. */
	public ContainerInfo getContainerInfo(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("dir", ContainerInfo.class, uniformPath, projectName,
				serverDetails);
	}

	@Override
	public ContainerInfo getContainerInfo(String uniformPath, String projectName, CommitDescriptor commitDescriptor,
			ServerDetails serverDetails) throws ServiceCallException {
		ListMap<String, String> options = ServiceClientUtils.createCommitDescriptorOption(commitDescriptor);
		return ServiceClientUtils.uniformPathGetCall("dir", ContainerInfo.class, uniformPath, projectName,
				serverDetails, options);
	}

	/**
	 * Returns all container infos for containers below the given uniform path. Call is recursive, i.e. container infos
	 * for containers in sub-folders are included as well.
	 */
	@SuppressWarnings("unchecked")
	public List<ContainerInfo> getContainerInfosRecursive(String uniformPath, String projectName,
			ServerDetails serverDetails, CommitDescriptor commitDescriptor) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// commitDescriptor is dereferenced here, so it must not be null. This differs from
		// getFindings, where a null commit is simply omitted.
		options.add("t", commitDescriptor.toServiceCallFormat());
		// "recursive" makes the server return infos for all containers below the path, not just
		// the given one.
		options.add("recursive", Boolean.TRUE.toString());
		return ServiceClientUtils.uniformPathGetCall("dir", List.class, uniformPath, projectName,
				serverDetails, options);
	}

	/** Returns the content of the element with the given uniform path. */
	public TokenElementInfo getElementContent(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("content", TokenElementInfo.class, uniformPath, projectName,
				serverDetails);
	}

	/**
	 * Returns metric information for the resource with the given uniform path.
	 */
	public MetricDirectoryEntry getResourceMetrics(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("metrics", MetricDirectoryEntry.class, uniformPath, projectName,
				serverDetails);
	}

	/** Returns metric information for the given commit. */
	public MetricDirectoryEntry getResourceMetrics(String uniformPath, String projectName, ServerDetails serverDetails,
			CommitDescriptor commitDescriptor) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// commitDescriptor must not be null; it is dereferenced to build the "t" option.
		options.add("t", commitDescriptor.toServiceCallFormat());
		return ServiceClientUtils.uniformPathGetCall("metrics", MetricDirectoryEntry.class, uniformPath, projectName,
				serverDetails, options);
	}
	
	/** Returns all architecture assessment info for the given commit. */
	public ArchitectureAssessmentInfo getArchitectureAssessment(String uniformPath, String projectName, ServerDetails serverDetails,
			CommitDescriptor commitDescriptor) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// commitDescriptor must not be null; it is dereferenced to build the "t" option.
		options.add("t", commitDescriptor.toServiceCallFormat());
		return ServiceClientUtils.uniformPathGetCall("arch-assessment", ArchitectureAssessmentInfo.class, uniformPath, projectName,
				serverDetails, options);
	}

	/**
	 * Returns metric information for directory with the given uniform path and all its sub containers.
	 */
	@SuppressWarnings("unchecked")
	public List<MetricDirectoryEntry> getResourceMetricsRecursive(String uniformPath, String projectName,
			ServerDetails serverDetails, CommitDescriptor commitDescriptor) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		options.add("t", commitDescriptor.toServiceCallFormat());
		// With "recursive", one entry per sub-container is returned in addition to the given
		// directory.
		options.add("recursive", Boolean.TRUE.toString());
		return ServiceClientUtils.uniformPathGetCall("metrics", List.class, uniformPath, projectName, serverDetails,
				options);
	}

	/**
	 * Returns historical metric information for the resource with the given uniform path.
	 */
	@SuppressWarnings("unchecked")
	public List<MetricTrendEntry> getResourceMetricsHistory(String uniformPath, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("metric-history", List.class, uniformPath, projectName,
				serverDetails);
	}

	/**
	 * Returns metric distribution information for the resource with the given uniform path.
	 */
	@SuppressWarnings("unchecked")
	public List<MetricDistributionEntry> getResourceMetricDistribution(String uniformPath, String projectName,
			ServerDetails serverDetails, int principalMetricIndex, List<Integer> metricIndexes, List<Double> boundaries)
			throws ServiceCallException {
		ListMap<String, String> options = buildMetricDistributionOptions(principalMetricIndex, metricIndexes,
				boundaries);
		return ServiceClientUtils.uniformPathGetCall("metric-distribution", List.class, uniformPath, projectName,
				serverDetails, options);
	}

	/**
	 * Returns metric distribution information for the resource with the given uniform path.
	 */
	@SuppressWarnings("unchecked")
	public List<MetricDistributionEntry> getResourceMetricDistribution(String uniformPath, String projectName,
			ServerDetails serverDetails, int principalMetricIndex, List<Integer> metricIndexes, List<Double> boundaries,
			CommitDescriptor commitDescriptor) throws ServiceCallException {
		ListMap<String, String> options = buildMetricDistributionOptions(principalMetricIndex, metricIndexes,
				boundaries);
		// The commit option is added after the shared distribution options, so both overloads send
		// the same distribution parameters.
		options.add("t", commitDescriptor.toServiceCallFormat());
		return ServiceClientUtils.uniformPathGetCall("metric-distribution", List.class, uniformPath, projectName,
				serverDetails, options);
	}

	private static ListMap<String, String> buildMetricDistributionOptions(int principalMetricIndex,
			List<Integer> metricIndexes, List<Double> boundaries) {
		ListMap<String, String> options = new ListMap<>();
		// The principal metric index is sent in decimal form, for example 3 becomes "3".
		options.add("principal-metric-index", String.valueOf(principalMetricIndex));
		// Indexes and boundaries are sent as comma-separated lists. For example, [1, 4, 7] becomes
		// "1,4,7" and [0.5, 2.0] becomes "0.5,2.0".
		options.add("metric-indexes", StringUtils.concat(metricIndexes, ","));
		options.add("boundaries", StringUtils.concat(boundaries, ","));
		return options;
	}

	/** Returns the meta-data for the metrics in the given project. */
	public MetricDirectorySchema getMetricsSchema(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("metric-schema", MetricDirectorySchema.class, "", projectName,
				serverDetails);
	}

	/**
	 * Returns the meta-data for the metrics for non-code elements in the given project.
	 */
	public MetricDirectorySchema getNonCodeMetricsSchema(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		// The marker path "-non-code-" selects the schema for non-code elements, where the empty
		// path selects the code schema.
		return ServiceClientUtils.uniformPathGetCall("metric-schema", MetricDirectorySchema.class, "-non-code-",
				projectName, serverDetails);
	}

	/**
	 * Returns a list of commit entries (commit timestamp & message).
	 *
	 * @param alreadyFetchedEntries
	 *            if a non-empty list of already fetched entries is given, fetching ends at the oldest of them and the
	 *            new entries are added to the list.
	 */

	@SuppressWarnings("unchecked")
	public List<RepositoryLogEntry> getRepositoryLogEntries(String projectName, ServerDetails serverDetails,
			int numberOfEntries, List<RepositoryLogEntry> alreadyFetchedEntries) throws ServiceCallException {
		// The empty list stands for "no branch filter". The other overload requires a non-null
		// list.
		return getRepositoryLogEntries(projectName, serverDetails, numberOfEntries, alreadyFetchedEntries,
				Collections.emptyList());
	}

	/**
	 * Returns a list of commit entries (commit timestamp & message).
	 *
	 * @param alreadyFetchedEntries
	 *            if a non-empty list of already fetched entries is given, fetching ends at the oldest of them and the
	 *            new entries are added to the list.
	 * @param numberOfEntries
	 *            Maximum number of entries
	 * @param branches
	 *            List of branches. If the list is empty, no branches are passed to the server.
	 */

	@SuppressWarnings("unchecked")
	public List<RepositoryLogEntry> getRepositoryLogEntries(String projectName, ServerDetails serverDetails,
			int numberOfEntries, List<RepositoryLogEntry> alreadyFetchedEntries, List<String> branches)
			throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// The count is sent as a decimal string, for example 50 becomes "50".
		options.add("numberOfEntries", "" + numberOfEntries);
		// When earlier entries are given, only commits newer than the oldest of them are
		// requested, and the new entries are appended to that same caller-owned list. Otherwise a
		// fresh list is used. Either way a null or empty argument is never an error.
		if (alreadyFetchedEntries != null && !alreadyFetchedEntries.isEmpty()) {
			// Collections.min relies on the natural ordering of RepositoryLogEntry, so the end
			// commit is the smallest entry by that ordering. For example, with entries at
			// timestamps 100, 200 and 300 on branch "main", the end commit is sent as "main:100".
			CommitDescriptor endCommit = Collections.min(alreadyFetchedEntries).getCommit();
			options.add("endCommit", endCommit.getBranchName() + ":" + endCommit.getTimestamp());
		} else {
			alreadyFetchedEntries = new ArrayList<>();
		}
		// branches must not be null because isEmpty is called on it directly. The shorter overload
		// passes an empty list for this reason. Branches are joined with commas, for example ["a",
		// "b"] becomes "a,b".
		if (!branches.isEmpty()) {
			options.add("branches", StringUtils.concat(branches, ","));
		}
		List<RepositoryLogEntry> logEntries = ServiceClientUtils.uniformPathGetCall(
				"repository-log-range", List.class, "", projectName, serverDetails, options);
		// Unlike most calls in this class, a null response here becomes an exception rather than
		// being returned. The merge below needs a list to add.
		if (logEntries == null) {
			throw new ServiceCallException(
					"Call to repository-log-range for project " + projectName + " returned null");
		}
		// The result is sorted after merging, so its order does not depend on the order the server
		// returns entries in. When a non-empty list was passed in, the returned list is that same
		// instance.
		alreadyFetchedEntries.addAll(logEntries);
		Collections.sort(alreadyFetchedEntries);
		return alreadyFetchedEntries;
	}

	/**
	 * Returns a list of commit entries (commit timestamp & message) for a given list of commits.
	 *
	 * @param timestamps
	 *            a list of all commits of interest.
	 */
	@SuppressWarnings("unchecked")
	public List<RepositoryLogEntry> getRepositoryLogEntries(String projectName, ServerDetails serverDetails,
			List<Long> timestamps) throws ServiceCallException {

		CCSMAssert.isNotNull(timestamps, "No timestamps specified");
		// The timestamps are joined with commas and used as the uniform path, for example [10, 20]
		// becomes "10,20". An empty list yields an empty path.
		return ServiceClientUtils.uniformPathGetCall("repository-log-list/", List.class,
				StringUtils.concat(timestamps, ","), projectName, serverDetails);
	}

	/**
	 * Returns all commits that carry the given SCM revision.
	 */
	@SuppressWarnings("unchecked")
	public List<CommitDescriptor> getCommitsForRevision(String projectName, ServerDetails serverDetails,
			String revision) throws ServiceCallException {
		List<CommitDescriptor> commits = ServiceClientUtils.uniformPathGetCall(
				"repository-timestamp-by-revision", List.class, revision, projectName, serverDetails);

		// A null response is mapped to an empty list, so callers never see null here.
		if (commits == null) {
			return Collections.emptyList();
		}

		return commits;
	}

	/**
	 * Returns a list of all Baselines.
	 *
	 * @param projectName
	 *            the name of the project the baselines are requested for.
	 */
	public String[] getBaselines(String projectName, ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.simpleGetCall("baselines", String[].class, projectName, serverDetails);
	}

	/**
	 * Returns information about the API of the targeted service
	 */
	public ServiceApiInfo getServiceAPIInfo(ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.simpleGetCall("service-api-info", ServiceApiInfo.class, null, serverDetails);
	}

	/** Returns all clone instances located at the uniform path. */
	public List<CloneInfo> getCloneInfo(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		// The shorter overload is non-recursive.
		return getCloneInfo(uniformPath, projectName, serverDetails, false);
	}

	/**
	 * Returns all clone instances found within the specified {@code uniformPath}, optionally recursively.
	 */
	@SuppressWarnings("unchecked")
	public List<CloneInfo> getCloneInfo(String uniformPath, String projectName, ServerDetails serverDetails,
			boolean recursive) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// The flag is always sent, including the false value.
		options.add("recursive", String.valueOf(recursive));
		return ServiceClientUtils.uniformPathGetCall("clones", List.class, uniformPath,
				projectName, serverDetails, options);
	}

	/** Returns all findings for an uniform path in the given commit. */
	public List<TrackedFinding> getFindings(String uniformPath, String projectName, CommitDescriptor commitDescriptor,
			ServerDetails serverDetails) throws ServiceCallException {
		// A null baseline means no baseline filter is applied.
		return getFindings(uniformPath, projectName, null, commitDescriptor, false, serverDetails);
	}

	/** Returns all findings for an uniform path in the latest analyzed commit. */
	public List<TrackedFinding> getFindings(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		// Both a null baseline and a null commit are passed, so the request carries neither
		// option.
		return getFindings(uniformPath, projectName, null, null, false, serverDetails);
	}

	/** Returns all finding summaries for an uniform path in the latest analyzed commit. */
	@SuppressWarnings("unchecked")
	public List<FindingsSummaryCategoryInfo> getFindingsSummary(String uniformPath, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("findings-summary",
				List.class, uniformPath, projectName, serverDetails, new ListMap<String, String>());

	}

	/** Returns all finding summaries for an uniform path and a commit. */
	@SuppressWarnings("unchecked")
	public List<FindingsSummaryCategoryInfo> getFindingsSummary(String uniformPath, String projectName,
			ServerDetails serverDetails, CommitDescriptor commitDescriptor) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// commitDescriptor must not be null; it is dereferenced to build the "t" option.
		options.add("t", commitDescriptor.toServiceCallFormat());
		return ServiceClientUtils.uniformPathGetCall("findings-summary",
				List.class, uniformPath, projectName, serverDetails, options);

	}

	/** Returns all findings for uniform path in one commit. */
	@SuppressWarnings("unchecked")
	@Override
	public List<TrackedFinding> getFindings(String uniformPath, String projectName, String baseline,
			CommitDescriptor commitDescriptor, boolean includeChangedCodeFindings, ServerDetails serverDetails)
			throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// Non-recursive is sent explicitly, so only findings of the given path itself are
		// returned.
		options.add("recursive", Boolean.FALSE.toString());
		if (commitDescriptor != null) {
			options.add("t", commitDescriptor.toServiceCallFormat());
		}
		// The changed-code flag is sent only together with a baseline, and is ignored when no
		// baseline is given.
		if (baseline != null) {
			options.add("baseline", baseline);
			options.add("include-changed-code-findings", String.valueOf(includeChangedCodeFindings));
		}
		return ServiceClientUtils.uniformPathGetCall("findings", List.class, uniformPath, projectName,
				serverDetails, options);
	}

	/** Returns all findings located recursively below the uniform path. */
	public List<TrackedFinding> getFindingsRecursive(String uniformPath, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		// No baseline, no commit and no "all" flag are sent.
		return getFindingsRecursive(uniformPath, projectName, null, false, serverDetails);
	}

	/**
	 * Returns all findings located recursively below the uniform path, relative to the given baseline if one is
	 * specified.
	 */
	public List<TrackedFinding> getFindingsRecursive(String uniformPath, String projectName, String baseline,
			boolean includeChangedCodeFindings, ServerDetails serverDetails) throws ServiceCallException {
		// A null commit and fetchAll false keep the request free of the "t" and "all" options.
		return getFindingsRecursive(uniformPath, projectName, baseline, includeChangedCodeFindings, serverDetails,
				null, false);
	}

	/**
	 * Returns all findings located recursively below the uniform path, relative to the given baseline if one is
	 * specified.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<TrackedFinding> getFindingsRecursive(String uniformPath, String projectName, String baseline,
			boolean includeChangedCodeFindings, ServerDetails serverDetails, CommitDescriptor commitDescriptor,
			boolean fetchAll) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		options.add("recursive", Boolean.TRUE.toString());
		// The changed-code flag is sent only together with a baseline, and is ignored when no
		// baseline is given.
		if (baseline != null) {
			options.add("baseline", baseline);
			options.add("include-changed-code-findings", String.valueOf(includeChangedCodeFindings));
		}
		if (commitDescriptor != null) {
			options.add("t", commitDescriptor.toServiceCallFormat());
		}
		// "all" is only sent when requested, and is omitted otherwise.
		if (fetchAll) {
			options.add("all", "true");
		}
		return ServiceClientUtils.uniformPathGetCall("findings", List.class, uniformPath, projectName,
				serverDetails, options);
	}

	/** Returns all review related issues. */
	@SuppressWarnings("unchecked")
	public List<MelnevoIssue> getReviewBacklog(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("review-backlog", List.class, "",
				projectName, serverDetails);
	}

	/** Returns the issue with the given ID. */
	public MelnevoIssue getIssue(String projectName, String id, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("issues", MelnevoIssue.class, id, projectName,
				serverDetails, new ListMap<String, String>());
	}

	/** Returns a list of all issue IDs that are currently available. */
	@SuppressWarnings("unchecked")
	public List<String> getIssueIds(String projectName, ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("issues", List.class, "", projectName,
				serverDetails, new ListMap<String, String>());
	}

	/** Returns the branches that are available in a project. */
	@Override
	public BranchesInfo getBranches(String projectName, ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("branches", BranchesInfo.class, "", projectName,
				serverDetails, new ListMap<String, String>());
	}

	/**
	 * Create a task on the server
	 */
	public void createTask(String project, Task task, ServerDetails serverDetails) throws ServiceCallException {
		String url = ServiceClientUtils.getServiceUrl(serverDetails, project, "tasks");
		// The task ID is appended directly after the service URL and acts as the last path
		// segment.
		url += task.getId();
		// The HTTP client is created and closed for each call. An IOException from this block is
		// wrapped as a ServiceCallException.
		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			ServiceClientUtils.executeRequest(httpClient, ServiceClientUtils.createPut(url, task), String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/** Returns all tasks matching the given filter parameters. */
	@SuppressWarnings("unchecked")
	public List<Task> getTasks(String projectName, Map<String, String> parameters, ServerDetails serverDetails)
			throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// Each map entry becomes one query option with the same name and value.
		for (String filterName : parameters.keySet()) {
			options.add(filterName, parameters.get(filterName));
		}
		return ServiceClientUtils.uniformPathGetCall("tasks", List.class, "", projectName, serverDetails,
				options);
	}

	/** Returns test execution info for a uniform path */
	public TestExecutionWithPartition getTestExecution(String uniformPath, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		// The test-executions service expects a pseudo path. For example, "src/Foo" and "/src/Foo"
		// both become "-test-executions-/src/Foo".
		uniformPath = "-test-executions-" + StringUtils.ensureStartsWith(uniformPath, "/");
		return ServiceClientUtils.uniformPathGetCall("test-executions", TestExecutionWithPartition.class,
				uniformPath, projectName, serverDetails);
	}

	/**
	 * Get all blacklisted finding IDs on the latest commit of the given branch.
	 */
	public String[] getFindingBlacklist(String projectName, String branchName, ServerDetails serverDetails)
			throws ServiceCallException {
		ListMap<String, String> options = ServiceClientUtils
				.createCommitDescriptorOption(CommitDescriptor.latestOnBranch(branchName));
		return ServiceClientUtils.uniformPathGetCall(FINDING_BLACKLIST_SERVICE_NAME, String[].class, "", projectName,
				serverDetails, options);
	}

	/**
	 * Get blacklist info for one finding.
	 */
	public FindingBlacklistInfo getFindingBlacklistInfo(String projectName, String findingId, String branchName,
			ServerDetails serverDetails) throws ServiceCallException {
		ListMap<String, String> options = ServiceClientUtils
				.createCommitDescriptorOption(CommitDescriptor.latestOnBranch(branchName));
		return ServiceClientUtils.uniformPathGetCall(FINDING_BLACKLIST_SERVICE_NAME, FindingBlacklistInfo.class,
				findingId, projectName, serverDetails, options);
	}

	/**
	 * Adds a finding to the blacklist.
	 */
	@Override
	public void addFindingBlacklistInfo(String projectName, FindingBlacklistInfo findingBlacklistInfo,
			String branchName, ServerDetails serverDetails) throws ServiceCallException {
		String url = ServiceClientUtils.getServiceUrl(serverDetails, projectName, FINDING_BLACKLIST_SERVICE_NAME);
		url += findingBlacklistInfo.getFindingId();
		// The finding ID is appended directly after the service URL, and the commit is given as a
		// hand-built query string that always targets the latest commit of the branch.
		url += "?t=" + CommitDescriptor.latestOnBranch(branchName).toServiceCallFormat();
		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			ServiceClientUtils.executeRequest(httpClient, ServiceClientUtils.createPut(url, findingBlacklistInfo),
					String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/** Removes a finding from the blacklist. */
	public void removeFindingBlacklistInfo(String projectName, String findingId, String branchName,
			ServerDetails serverDetails) throws ServiceCallException {
		// The query parameter is put into the uniform path string itself. The delete call
		// therefore receives "findingId?t=..." as its path.
		String url = findingId;
		url += "?t=" + CommitDescriptor.latestOnBranch(branchName).toServiceCallFormat();
		ServiceClientUtils.uniformPathDeleteCall(FINDING_BLACKLIST_SERVICE_NAME, String.class, url, projectName,
				serverDetails);
	}

	/** Returns an element's content at the latest commit. */
	public String getContent(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return getContent(null, uniformPath, projectName, serverDetails);
	}

	/** Returns an element's content at ${commitDescriptor}. */
	@Override
	public String getContent(CommitDescriptor commitDescriptor, String uniformPath, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		ListMap<String, String> options = ServiceClientUtils.createCommitDescriptorOption(commitDescriptor);
		TokenElementInfo tokenElementInfo = getTokenElementInfo(uniformPath, projectName, serverDetails, options);
		// A missing element yields null content instead of an exception.
		return tokenElementInfo == null ? null : tokenElementInfo.getText();
	}

	/** Returns the language of an element at ${commitDescriptor}. */
	public ELanguage getLanguage(CommitDescriptor commitDescriptor, String uniformPath, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		ListMap<String, String> options = ServiceClientUtils.createCommitDescriptorOption(commitDescriptor);
		TokenElementInfo tokenElementInfo = getTokenElementInfo(uniformPath, projectName, serverDetails, options);
		// A missing element yields a null language instead of an exception.
		return tokenElementInfo == null ? null : tokenElementInfo.getLanguage();
	}

	/**
	 * Returns a list of commits that could be related with change request Id
	 */
	@SuppressWarnings("unchecked")
	public List<Long> getRepositoryLogByCR(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("repository-timestamp-by-issue/", List.class, uniformPath,
				projectName, serverDetails);
	}

	/**
	 * Uploads an analysis profile to the server.
	 *
	 * @param analysisProfile
	 *            the file that contains the profile.
	 * @return the response of the server.
	 */
	public String uploadAnalysisProfile(File analysisProfile, ServerDetails serverDetails)
			throws ServiceCallException {
		return uploadConfigurationFile("analysis-profile-export", "analysisProfile", analysisProfile,
				serverDetails);
	}

	/**
	 * Return the languages for the given project.
	 */
	public Set<ELanguage> getLanguagesForProject(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		options.add("project", projectName);
		// The project is sent as a query option and not as the project path segment, which is why
		// null is passed as the project name.
		ELanguage[] languages = ServiceClientUtils.uniformPathGetCall("project-languages", ELanguage[].class,
				"", null, serverDetails, options);
		// Collect into a set here as languages may occur multiple times
		return CollectionUtils.asHashSet(languages);
	}

	/**
	 * Uploads a project configuration to the server.
	 *
	 * @param projectConfig
	 *            the file that contains the project configuration
	 * @return the response of the server
	 */
	public String uploadProjectConfiguration(File projectConfig, ServerDetails serverDetails)
			throws ServiceCallException {
		return uploadConfigurationFile("project-configuration-export", "projectConfiguration", projectConfig,
				serverDetails);
	}

	/** Uploads a project backup to the server and starts a backup restoration. */
	public String importProjectBackup(File backupFile, ServerDetails serverDetails) throws ServiceCallException {
		// The query string is part of the service name. The two-argument postMultiPartEntity
		// appends an empty option string, so the URL ends exactly as written here.
		return uploadConfigurationFile("import-backup?fail-on-error=true#", "backup", backupFile, serverDetails);
	}

	/** Uploads a configuration file and returns the response of the server. */
	public String uploadConfigurationFile(String targetService, String parameterName, File configFile,
			ServerDetails serverDetails) throws ServiceCallException {
		// The single file is wrapped in a one-element list under the given parameter name.
		HttpEntity multiPartEntity = ServiceClientUtils.createMultiPartEntity(parameterName,
				Collections.singletonList(configFile));

		return postMultiPartEntity(targetService, multiPartEntity, serverDetails);
	}

	/** Posts a multi-part entity. */
	public String postMultiPartEntity(String targetService, HttpEntity entity, ServerDetails serverDetails)
			throws ServiceCallException {
		return postMultiPartEntity(targetService, entity, serverDetails, null, "");
	}

	/** Posts a multi-part entity. */
	public String postMultiPartEntity(String targetService, HttpEntity entity, ServerDetails serverDetails,
			String project, String options) throws ServiceCallException {
		// options is appended verbatim after the service URL, so it must already be in URL query
		// form. The empty string used by the shorter overload adds nothing.
		String url = ServiceClientUtils.getServiceUrl(serverDetails, project, targetService) + options;
		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			HttpPost post = new HttpPost(url);
			post.setEntity(entity);
			return ServiceClientUtils.executeRequest(httpClient, post, String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * Sets a server option.
	 *
	 * @param optionName
	 *            key of the option that should be changed.
	 * @param optionValue
	 *            new server option value.
	 * @return the response of the server
	 */
	public String putServerOption(String optionName, IOption optionValue, ServerDetails serverDetails)
			throws ServiceCallException {
		// The option name is passed as the "name" query parameter of the "server" option path.
		String url = ServiceClientUtils.getServiceUrl(serverDetails, null, "options")
				+ "server?name=" + optionName;
		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient, ServiceClientUtils.createPut(url, optionValue),
					String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * Issues a scheduler command to Melnevo
	 *
	 * @return the response of the server
	 */
	public String schedulerCommand(ESchedulerCommand command, ServerDetails serverDetails)
			throws ServiceCallException {
		// The enum constant's name becomes the last path segment, and the POST is sent without a
		// body.
		String url = ServiceClientUtils.getServiceUrl(serverDetails, null, "scheduler/") + command.name();
		HttpPost post = new HttpPost(url);
		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient, post, String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/** Returns token element info for given uniform path, project and options */
	public TokenElementInfo getTokenElementInfo(String uniformPath, String projectName, ServerDetails serverDetails,
			ListMap<String, String> options) throws ServiceCallException {
		// The returned value may be null, and the callers above handle that case explicitly.
		TokenElementInfo tokenElementInfo = ServiceClientUtils.uniformPathGetCall("content/",
				TokenElementInfo.class, uniformPath, projectName, serverDetails, options);
		return tokenElementInfo;
	}

	/** Get a list of all changes on a touched element from a source to a target commit timestamp */
	@SuppressWarnings("unchecked")
	public List<TokenElementChurnInfo> getTokenElementChurn(String uniformPath, String projectName,
			ServerDetails serverDetails, long from, long to) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// t1 and t2 are the raw long values of the source and target commit timestamps.
		options.add("t1", Long.toString(from));
		options.add("t2", Long.toString(to));
		return ServiceClientUtils.uniformPathGetCall("element-churn", List.class, uniformPath, projectName,
				serverDetails, options);
	}

	/**
	 * Opens an external analysis session and returns the session ID on success.
	 */
	public String openExternalAnalysisSession(CommitDescriptor commitDescriptor, String message, String partition,
			String projectName, ServerDetails serverDetails) throws ServiceCallException {
		return openExternalAnalysisSession(commitDescriptor, message, partition, projectName, serverDetails, false,
				false);
	}

	/**
	 * Opens an external analysis session and returns the session ID on success.
	 */
	public String openExternalAnalysisSession(CommitDescriptor commitDescriptor, String message, String partition,
			String projectName, ServerDetails serverDetails, boolean adjustTimestamp, boolean moveToLastCommit)
			throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// commitDescriptor must not be null; it is dereferenced to build the "t" option.
		options.add("t", commitDescriptor.toServiceCallFormat());
		// All five options are always sent, including both boolean flags when they are false.
		options.add("message", message);
		options.add("partition", partition);
		options.add("adjusttimestamp", Boolean.toString(adjustTimestamp));
		options.add("movetolastcommit", Boolean.toString(moveToLastCommit));
		String sessionId = ServiceClientUtils.uniformPathGetCall(EXTERNAL_ANALYSIS_IMPORT_SERVICE_ID, String.class, "",
				projectName, serverDetails, options);
		// A null session ID is turned into an exception, so callers always receive a non-null ID
		// to pass to the upload and commit calls.
		if (sessionId == null) {
			throw new ServiceCallException("No session ID returned from the server!");
		}

		return sessionId;
	}

	/**
	 * Uploads new external analysis results to an open external analysis session.
	 */
	public String uploadExternalAnalysisResults(String sessionId, ExternalAnalysisImportInfos importInfos,
			String projectName, ServerDetails serverDetails) throws ServiceCallException {
		String url = ServiceClientUtils.getServiceUrl(serverDetails, projectName, EXTERNAL_ANALYSIS_IMPORT_SERVICE_ID)
				+ sessionId;
		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient, ServiceClientUtils.createPut(url, importInfos),
					String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * Commits the external analysis session with the given ID.
	 */
	public String commitExternalAnalysisSession(String sessionId, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		String url = ServiceClientUtils.getServiceUrl(serverDetails, projectName, EXTERNAL_ANALYSIS_IMPORT_SERVICE_ID)
				+ sessionId;
		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			// The session is committed by a POST with an empty body to the same URL that uploads
			// use with PUT.
			return ServiceClientUtils.executeRequest(httpClient, ServiceClientUtils.createPost(url, ""),
					String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/** Triggers the creation of the default analysis profiles on the server. */
	public void createDefaultAnalysisProfiles(ServerDetails serverDetails) throws ServiceCallException {
		ServiceClientUtils.uniformPathGetCall("create-default-analysis-profiles", String.class, "", null,
				serverDetails);
	}

	/**
	 * Sends a request to the melnevo service with given parameters
	 * 
	 * @param serverDetails
	 *            details of connection to service
	 * @param path
	 *            path to the file to be analysed
	 * @param project
	 *            optional project to restrict the mapping to
	 * @param branch
	 *            optional branch to restrict the mapping to
	 * @return an array of all the matches that were found given the parameters
	 */
	public ProjectMapping[] calculateProjectMappings(ServerDetails serverDetails, String path, String project,
			String branch) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// The file path is sent as a query option, while the uniform path stays empty.
		options.add("file", path);
		// A null or empty project or branch is left out entirely, so the mapping is not restricted
		// by it.
		if (!StringUtils.isEmpty(project)) {
			options.add("project", project);
		}
		if (!StringUtils.isEmpty(branch)) {
			options.add("branch", branch);
		}
		ProjectMapping[] projectMappings = ServiceClientUtils.uniformPathGetCall("project-mapping",
				ProjectMapping[].class, "", null, serverDetails, options);

		return projectMappings;
	}

	/** Fetches info about the current user from Melnevo. */
	public User getCurrentUser(ServerDetails serverDetails) throws ServiceCallException {
		// ":current" is the path segment that addresses the calling user.
		return ServiceClientUtils.uniformPathGetCall("users", User.class, ":current", null, serverDetails);
	}

	/** Fetches info about the user group with the given name from Melnevo. */
	public UserGroup getUserGroup(String groupName, ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("user-groups", UserGroup.class, groupName, null,
				serverDetails);
	}

	/** Returns detailed information for the given worker log entries. */
	public List<String> getWorkerLogEntryDetails(List<ShortWorkerLog> shortLogEntries, ServerDetails serverDetails) {
		// One server call is made per log entry. Failures are reported inside the returned
		// strings, which keeps the result the same length as the input.
		return CollectionUtils.map(shortLogEntries,
				shortLogEntry -> getWorkerLogErrorMessage(shortLogEntry, serverDetails));
	}

	/** Returns detailed information for the given service log entries. */
	public List<String> getServiceLogEntryDetails(List<ShortServiceLog> shortLogEntries, ServerDetails serverDetails) {
		return CollectionUtils.map(shortLogEntries,
				shortLogEntry -> getServiceLogErrorMessage(shortLogEntry, serverDetails));
	}

	/** Returns the Error Message for the given worker log entry */
	public String getWorkerLogErrorMessage(ShortWorkerLog shortLogEntry, ServerDetails serverDetails) {
		return getLogErrorMessage("worker-detailed-log", shortLogEntry, serverDetails);
	}

	/** Returns either the error message of the long log entry, or an according error message */
	private static String getLogErrorMessage(String detailedLogServiceName, ShortLogEntryBase shortLogEntry,
			ServerDetails serverDetails) {
		try {
			String errorMessage = ServiceClientUtils.simpleGetCall(
					detailedLogServiceName + "/error-messages/" + shortLogEntry.getTimestamp(),
					String.class, null, serverDetails);
			// Both a null and an empty message are replaced by a placeholder text. A
			// ServiceCallException is turned into message text, so one failing entry never aborts
			// the mapping over many entries.
			if (!StringUtils.isEmpty(errorMessage)) {
				return errorMessage;
			}
			return "(Server returned empty worker log error message.)";
		} catch (ServiceCallException e) {
			return "(Error retrieving worker log message for timestamp " + shortLogEntry.getTimestamp() + ": '"
					+ e.getMessage() + "')";
		}
	}

	/** Returns the Error Message for the given service log entry. */
	public String getServiceLogErrorMessage(ShortServiceLog shortLogEntry, ServerDetails serverDetails) {
		return getLogErrorMessage("service-detailed-log", shortLogEntry, serverDetails);
	}

	/**
	 * Uploads the given data to the pre-commit service.
	 *
	 * @param data
	 *            information to be uploaded.
	 * @param parentCommit
	 *            the commit to which the upload should be matched
	 * @return the response of the server
	 */
	public String uploadPreCommitData(ServerDetails serverDetails, String project, CommitDescriptor parentCommit,
			PreCommitUploadData data) throws ServiceCallException {

		// The whole data object is serialized to JSON and sent by PUT to the pre-commit URL for
		// the parent commit.
		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient,
					ServiceClientUtils.createPut(
							ServiceClientUtils.getServiceUrl(serverDetails, project, "pre-commit")
									+ parentCommit.toServiceCallFormat(),
							JsonUtils.serializeToJSON(data)),
					String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * Fetches the result of the pre-commit analysis for the given parent commit.
	 */
	public FindingDelta getPreCommitResult(ServerDetails serverDetails, String project, CommitDescriptor parentCommit)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("pre-commit", FindingDelta.class,
				parentCommit.toServiceCallFormat(), project, serverDetails);
	}

	/**
	 * Returns information about the analysis progress of the given project.
	 */
	@SuppressWarnings("unchecked")
	public List<AnalysisProgressDescriptor> getAnalysisProgress(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.simpleGetCall("analysis-progress", List.class, projectName, serverDetails);
	}

	/**
	 * Returns the latest commit on the given branch.
	 */
	@SuppressWarnings("unchecked")
	public RepositoryLogEntry getLatestRepositoryLogEntryOnBranch(String projectName, ServerDetails serverDetails,
																  String branch) throws ServiceCallException {
		List<RepositoryLogEntry> entries = ServiceClientUtils.uniformPathGetCall("repository-log-range", List.class, "",
				projectName, serverDetails,
				ServiceClientUtils.createOptionListMap("numberOfEntries", "1","branches", branch));
		// Only one entry is requested, so the first element is the latest commit. A null or empty
		// response is treated as an error, never as a missing result.
		if(entries != null && !entries.isEmpty()) {
			return entries.get(0);
		}
		throw new ServiceCallException("Unable to get latest commit for branch " + branch);
	}

	/**
	 * Uploads the given report(s)
	 */
	public void uploadExternalAnalysisReports(String project, EReportFormat reportFormat,
			CommitDescriptor commitDescriptor,
			String commitMessage, String partition, boolean adjustTimestamp, ServerDetails serverDetails,
			File... reportFiles) throws ServiceCallException {

		// All report files go into one multi-part entity under the parameter name "report".
		HttpEntity multiPartEntity = ServiceClientUtils.createMultiPartEntity("report", Arrays.asList(reportFiles));
		// The options are given as key/value pairs. The report format is sent as its enum constant
		// name.
		String response = postMultiPartEntity("external-report", multiPartEntity, serverDetails, project,
				ServiceClientUtils.createOptionString("t", commitDescriptor.toServiceCallFormat(), "format",
						reportFormat.name(),
						"message", commitMessage, "partition", partition, "adjusttimestamp",
						String.valueOf(adjustTimestamp)));

		// The upload counts as successful only when the response text is exactly "success"; any
		// other text fails the assertion.
		CCSMAssert.isTrue(response.equals("success"), "This service should always return success");
	}

}
