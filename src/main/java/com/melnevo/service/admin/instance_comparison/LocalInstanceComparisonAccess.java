/*
 * Reads comparison data for local projects directly from their storage: repository activity, the
 * public metric schema, root metric values and a findings summary. Each public read opens a new
 * schema-aware storage system for the project through the root provider taken from the service
 * info. Metric values and findings are read at the head of the project's default branch, which
 * determineHead looks up. The schema is read at the unbranched head. No state is shared between
 * calls apart from the fixed project list.
 */
package com.melnevo.service.admin.instance_comparison;

import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.repository.RepositoryActivitySummary;
import org.solmerio.engine.service.repository.RepositoryActivitySummaryService;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/** Implements comparison access to the local Melnevo instance. */
public class LocalInstanceComparisonAccess implements IInstanceComparisonAccess {

	private final List<String> projects = new ArrayList<>();

	private final ISolmeRioServiceInfo serviceInfo;
	private final ILogger logger;

	private final IStorageSystemProvider rootStorageSystemProvider;

	public LocalInstanceComparisonAccess(List<String> localProjects, ISolmeRioServiceInfo serviceInfo, ILogger logger) {
		// Copies the given names, so later changes to the caller's list do not change the projects
		// this access reports.
		projects.addAll(localProjects);
		this.serviceInfo = serviceInfo;
		this.logger = logger;
		rootStorageSystemProvider = serviceInfo.getRootStorageSystemProvider();
	}

	@Override
	public List<String> getProjects() {
		return CollectionUtils.asUnmodifiable(projects);
	}

	@Override
	public RepositoryActivitySummary getActivitySummary(String project) throws StorageException {
		// Builds the summary from the repository log index, which is opened with a null name.
		return RepositoryActivitySummaryService
				.buildSummary(getProjectStorageSystem(project).openProjectIndex(RepositoryLogIndex.class, null));
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(String project) throws StorageException {
		// Unlike the other reads, the schema is taken at the unbranched head and not at the
		// default-branch head.
		return getProjectStorageSystem(project)
				.openProjectIndex(MetricSchemaIndex.class, "metric-schema", HistoryAccessOption.readHeadUnbranched())
				.getPublicSchema();
	}

	@Override
	public MetricDirectoryEntry getRootMetricValues(String project) throws StorageException {
		// Opens storage twice per call: once here and once inside determineHead to look up the
		// default branch.
		return getProjectStorageSystem(project)
				.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", determineHead(project)).getValue("");
	}

	@Override
	public List<FindingsSummaryCategoryInfo> getFindingsSummary(String project) throws StorageException {
		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils
				.getFindingsArchitectureAware(getProjectStorageSystem(project), determineHead(project), "", logger);
		List<TrackedFinding> findings = new ArrayList<>();
		// Flattens the per-path lists into one list, so the summary covers all findings regardless
		// of path.
		findingsByPath.forEach((path, findingsForPath) -> findings.addAll(findingsForPath));
		return FindingsSummaryCalculator.createFindingsSummary(findings, false, serviceInfo);
	}

	private HistoryAccessOption determineHead(String project) throws StorageException {
		// Reads the default branch name from the commit descriptor index on every call; nothing is
		// cached.
		CommitDescriptorIndex commitDescriptorIndex = getProjectStorageSystem(project)
				.openProjectIndex(CommitDescriptorIndex.class, null);
		return HistoryAccessOption.readHead(commitDescriptorIndex.getDefaultBranchName());
	}

	private SchemaAwareStorageSystem getProjectStorageSystem(String project) throws StorageException {
		// Wraps a newly opened storage system for the project; no storage system is reused across
		// reads.
		return new SchemaAwareStorageSystem(rootStorageSystemProvider.openStorageSystem(project));
	}

}
