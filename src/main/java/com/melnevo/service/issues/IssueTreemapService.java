/*
 * Serves a project treemap limited to files changed within the scope of the issues an issue query
 * matches. The loadTreemapParameters override calls the base class first, then requires the
 * "query" parameter and stores it in issueQuery. It has to run before computeTreemapNode, which
 * reads that field. computeTreemapNode opens the commit-to-issue mapping index and the repository
 * log file index, runs the stored query to get issue ids, and passes these to IssueTreemapBuilder.
 * The builder also receives the inherited treemap settings (file patterns, area metric, color
 * values), and the tree it builds for the requested path is the result.
 */
package com.melnevo.service.issues;

import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.util.List;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Builds a treemap that shows which files have been changed within the scope of
 * the issues matched by an issue query.
 */
@ASolmeRioService(id = IssueTreemapService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TreeMapNode", description = "Returns an issue treemap that shows which files have been changed within the scope of the provided issues.")
@ASolmeRioServiceParameterDocs({
		// Only "query" and "area-metric" are marked required; the override below enforces "query"
		// itself, and the rest may be left out.
		@ASolmeRioServiceParameterDoc(name = "query", description = "The query", required = true),
		@ASolmeRioServiceParameterDoc(name = "area-metric", description = "The index for the metric used to determine the area of the displayed nodes.", required = true),
		@ASolmeRioServiceParameterDoc(name = "color", description = "The color used for numeric metrics as a 24 bit RGB int (e.g. 0x00ff00 is full green)."),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "included-files-regexes", description = "Regular expressions the file paths have to match to be displayed."),
		@ASolmeRioServiceParameterDoc(name = "excluded-files-regexes", description = "Regular expressions the file paths may not match to be displayed.") })
public class IssueTreemapService extends TreeMapServiceBase<TreeMapNode> {

	/** Service name. */
	public static final String SERVICE_NAME = "issue-treemap";

	/** The query param */
	private String issueQuery;

	/** {@inheritDoc} */
	@Override
	protected void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException,
			InternalServiceException {
		// The base class handles its own parameters first, including the inherited settings that
		// the builder later receives, before the issue query is added.
		super.loadTreemapParameters(query);

		// The request is checked here so that a request without "query" is refused before
		// issueQuery is read and stored.
		query.requireParameter("query");
		// The query is kept in a field because computeTreemapNode receives only the path and the
		// history option, not the HTTP query.
		issueQuery = query.getStringParameter("query");
	}

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode computeTreemapNode(String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException,
			TreeMapBuilderException {
		// The mapping index is handed to the builder so it can relate commits to the issue ids
		// found below.
		RepositoryCommitIssueMappingIndex commitMappingIndex = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class, null);
		// The builder receives the log file index together with the mapping index, as the
		// repository data it combines with the issue ids.
		RepositoryLogFileIndex logFileIndex = openProjectIndex(
				RepositoryLogFileIndex.class, null);

		List<String> issueIds;
		try {
			// The query runs at call time against both the project storage and the global storage,
			// and it yields the ids of the matching issues.
			issueIds = IssueMetricQueryUtils.runIssueQueryNow(
					issueQuery, getProjectStorageSystem(), getGlobalStorageSystem());
		} catch (BadRequestException e) {
			// The signature allows only StorageException and TreeMapBuilderException, so a
			// malformed issue query is rewrapped and reaches the caller as a builder error.
			throw new TreeMapBuilderException("Error in issue query", e);
		}

		// The metric directory index and schema are opened for the same uniformPath and history
		// option that were passed in, so metrics and the tree refer to the same path and history
		// view.
		IssueTreemapBuilder builder = new IssueTreemapBuilder(includePattern,
				excludePattern, openMetricDirectoryIndex(uniformPath,
						historyAccessOption),
				getMetricDirectorySchema(uniformPath), areaMetricIndex,
				colorMetricDefaultValue, baseColor, getLogger(),
				issueIds, commitMappingIndex, logFileIndex);
		// The returned tree is rooted at the requested uniformPath.
		return builder.buildTreeMap(uniformPath);
	}

}
