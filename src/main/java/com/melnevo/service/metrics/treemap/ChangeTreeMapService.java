/*
 * Serves a treemap of how often files changed between two commits, with node areas taken from a
 * chosen metric. processQuery rejects a negative area-metric index, then counts log entries per
 * uniform path for the commits selected between start and end. It also opens metric directory
 * indexes at the start and end commits. The counts, both indexes, the metric schema and the
 * area-metric index go into a ChangeTreeMapBuilder. The built root is then laid out to the
 * requested size and returned.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.service.findings.DeltaAnalysisServiceBase;
import com.melnevo.service.metrics.treemap.builder.ChangeTreeMapBuilder;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/**
 * Builds a tree map that visualizes the change frequency.
 */
@ASolmeRioService(id = "change-treemap", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service to retrieve a treemap of change frequencies. "
		+ "Different colors depict the type of change: Deletions are red, edits are blue and additions are green.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TreeMapNode", description = "Returns the treemap data.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "area-metric", description = "The index for the metric used to determine the area of the displayed nodes.", required = true),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout.") })
public class ChangeTreeMapService extends DeltaAnalysisServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption) throws ServiceException, StorageException {
		query.requireParameter("area-metric");
		// The -1 default and any other negative value go to the bad-request branch below. Zero
		// passes the check and is used as a metric index.
		int areaMetric = query.getIntParameter("area-metric", -1);
		if (areaMetric < 0) {
			throw new BadRequestException(
					"Value " + areaMetric + " for parameter " + "area-metric"
							+ " must be positive");
		}

		// Only the commit range used for counting gets the end timestamp incremented. The end
		// metric index opened below reads at the unmodified end timestamp.
		Map<String, Integer> changeCount = getChangeCount(start, end.cloneWithIncrementedTimestamp(), uniformPath);
		// Each index is read at its commit's own branch and timestamp, so the builder can compare
		// metric values before and after the range.
		MetricDirectoryIndex startMetricDirectoryIndex = openMetricDirectoryIndex(uniformPath, start);
		MetricDirectoryIndex endMetricDirectoryIndex = openMetricDirectoryIndex(uniformPath, end);

		// The builder receives the change counts keyed by uniform path alongside both indexes, and
		// gets null for its second argument.
		ChangeTreeMapBuilder changeTreeMapBuilder = new ChangeTreeMapBuilder(TreeMapServiceBase.DEFAULT_INCLUDE_PATTERN,
				null, startMetricDirectoryIndex, endMetricDirectoryIndex,
				ResourceServiceBase.getMetricDirectorySchema(uniformPath, getProjectStorageSystem()), areaMetric,
				getLogger(), changeCount);

		TreeMapNode rootNode;
		try {
			// The tree is built rooted at the requested uniform path. Any TreeMapBuilderException
			// is turned into an internal service error below.
			rootNode = changeTreeMapBuilder.buildTreeMap(uniformPath);
		} catch (TreeMapBuilderException e1) {
			throw new InternalServiceException("Exception during creation of treemap.", e1);
		}
		// The layout runs after building because it needs the finished tree, and it works on the
		// root in place. Its dimension comes from the query's width and height parameters.
		new MixedTreeMapAlgorithm().layout(rootNode, TreeMapServiceBase.getDimension(query));
		return rootNode;
	}

	/** Helper method to open a {@link MetricDirectoryIndex}. */
	private MetricDirectoryIndex openMetricDirectoryIndex(String uniformPath, CommitDescriptor commit)
			throws StorageException {
		return ResourceServiceBase.openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(),
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
	}

	/** Counts how often files changed between start and end. */
	private Map<String, Integer> getChangeCount(CommitDescriptor start, CommitDescriptor end, String uniformPath)
			throws StorageException {

		// get relevant log files
		RepositoryLogFileIndex logFileIndex = IndexUtils
				.openRepositoryLogFileIndex(getProjectStorageSystem());
		// Only commits returned for this range and path are looked up, so log entries outside the
		// range are never counted.
		List<CommitDescriptor> commits = getRelevantCommits(start, end, uniformPath);
		List<RepositoryLogFileEntry> entries = logFileIndex.getEntriesByCommitsAndPath(commits, uniformPath);

		// count changes
		CounterSet<String> result = new CounterSet<String>();
		// Each log entry adds one to its uniform path, so a file touched in several commits is
		// counted once per entry. For entries for a, b, a the result is {a=2, b=1}, and files with
		// no entry are absent from the map.
		for (RepositoryLogFileEntry entry : entries) {
			result.inc(entry.getUniformPath());
		}
		return result.toMap();
	}
}
