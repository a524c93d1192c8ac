/*
 * Builds a treemap of a directory's files for a commit range and returns it laid out for display.
 * It counts how often each file shows up in the repository log between the start and end commits.
 * It then opens metric indices at both commits and hands them, with those counts and the chosen
 * area metric, to a change treemap builder. The builder's root node is then sized by a layout
 * algorithm to the requested width and height.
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
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/**
 * Service for a change treemap.
 */
@ASolmeRioService(id = "change-treemap", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service to retrieve a treemap of change frequencies. Different colors depict the "
		+ "type of change: Deletions are red, edits are blue and additions are green.")
@ASolmeRioServiceMethodDoc(returnValue = "TreeMapNode", method = EHttpMethod.GET, description = "Returns the treemap data.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "area-metric", required = true, description = "The index for the metric used "
				+ "to determine the area of the displayed nodes."),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the "
				+ "treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the "
				+ "treemap to layout.") })
public class ChangeTreeMapService extends DeltaAnalysisServiceBase {

	/**
	 * Builds the change treemap for the given path and commit range and lays it out.
	 */
	protected Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor start,
			CommitDescriptor end, HistoryAccessOption historyAccessOption) throws ServiceException, StorageException {
		// Presence is checked before reading the value, so a request without an area metric fails
		// before any index is opened.
		query.requireParameter("area-metric");
		int areaMetric = query.getIntParameter("area-metric", -1);

		// Only the change-count range gets the incremented end timestamp; both metric indices
		// below are still read at the unchanged end commit.
		Map<String, Integer> changeCount = getChangeCount(start, end.cloneWithIncrementedTimestamp(), uniformPath);

		// Both snapshots are read on the same path, one at the start commit and one at the end
		// commit, so the builder can compare them.
		MetricDirectoryIndex startMetricDirectoryIndex = openMetricDirectoryIndex(uniformPath, start);
		MetricDirectoryIndex endMetricDirectoryIndex = openMetricDirectoryIndex(uniformPath, end);

		// The change-count map is passed in whole, and the schema is looked up for the same
		// uniform path as the indices.
		ChangeTreeMapBuilder changeTreeMapBuilder = new ChangeTreeMapBuilder(
				TreeMapServiceBase.DEFAULT_INCLUDE_PATTERN, null, startMetricDirectoryIndex, endMetricDirectoryIndex,
				ResourceServiceBase.getMetricDirectorySchema(uniformPath, getProjectStorageSystem()), areaMetric, getLogger(),
				changeCount);

		TreeMapNode rootNode;
		try {
			rootNode = changeTreeMapBuilder.buildTreeMap(uniformPath);
		} catch (TreeMapBuilderException e) {
			// A builder failure is rethrown as an internal service error that keeps the cause, so
			// callers only ever see a service exception.
			throw new InternalServiceException("Exception during creation of treemap.", e);
		}
		// Layout must follow building because it sizes the finished node tree in place; the same
		// root is then returned.
		new MixedTreeMapAlgorithm().layout(rootNode, TreeMapServiceBase.getDimension(query));
		return rootNode;
	}

	/** Convenience method to simplify opening of metric indices. */
	private MetricDirectoryIndex openMetricDirectoryIndex(String uniformPath, CommitDescriptor commit)
			throws StorageException {
		// Each commit becomes a read at its own branch and timestamp.
		return ResourceServiceBase.openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(), HistoryAccessOption
				.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
	}

	/**
	 * Computes a change count like so: For each log file entry below the path in the commit range, add 1 to the count
	 * of its uniform path.
	 */
	private Map<String, Integer> getChangeCount(CommitDescriptor start, CommitDescriptor end, String uniformPath)
			throws StorageException {
		RepositoryLogFileIndex logFileIndex = IndexUtils.openRepositoryLogFileIndex(getProjectStorageSystem());
		List<CommitDescriptor> commits = getRelevantCommits(start, end, uniformPath);
		// Log entries are limited to the relevant commits and to files under the given path.
		List<RepositoryLogFileEntry> entries = logFileIndex.getEntriesByCommitsAndPath(commits, uniformPath);

		// Each entry adds one to its path, so a file named in three entries maps to 3, and files
		// with no entries get no key at all.
		CounterSet<String> result = new CounterSet<>();
		for (RepositoryLogFileEntry entry : entries) {
			result.inc(entry.getUniformPath());
		}
		return result.toMap();
	}

}
