/*
 * Serves a project-scoped web UI request that returns an ownership treemap as a TreeMapNode. Query
 * parameters are first read into fields: the inherited include and exclude patterns, area metric,
 * color default and base color, plus the two commit-exclusion flags. The node computation then
 * opens the metric directory index and schema for the requested path and the code-ownership index,
 * and hands them with a fresh alias lookup to a CodeOwnershipTreemapBuilder, whose tree is
 * returned. Because the flags live in instance fields, a request's parameters must be loaded
 * before its node is computed.
 */
package com.melnevo.service.dashboard.widgets;

import com.melnevo.index.code_ownership.CodeOwnershipIndex;
import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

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
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * Service delivering a {@link TreeMapNode} for project entries.
 */
@ASolmeRioService(id = CodeOwnershipTreemapService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TreeMapNode", description = "Returns an ownership treemap.")
@ASolmeRioServiceParameterDocs({
		// Only area-metric is documented as required; the two exclusion entries reuse the class
		// constants, so the documented names match the keys read in loadTreemapParameters.
		@ASolmeRioServiceParameterDoc(name = "area-metric", description = "The index for the "
				+ "metric used to determine the area of the displayed nodes.", required = true),
		@ASolmeRioServiceParameterDoc(name = CodeOwnershipTreemapService.EXCLUDE_MERGE_COMMITS_PARAMETER,
				description = CodeOwnershipTreemapService.EXCLUDE_MERGE_COMMITS_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = CodeOwnershipTreemapService.EXCLUDE_IMPORT_COMMITS_PARAMETER, description =
				CodeOwnershipTreemapService.EXCLUDE_IMPORT_COMMITS_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = "color", description = "The color used for "
				+ "numeric metrics as a 24 bit RGB int (e.g. 0x00ff00 is full green)."),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the "
				+ "treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the "
				+ "treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "included-files-regexes", description = "Regular "
				+ "expressions the file paths have to match to be displayed."),
		@ASolmeRioServiceParameterDoc(name = "excluded-files-regexes", description = "Regular "
				+ "expressions the file paths may not match to be displayed.") })
public class CodeOwnershipTreemapService extends TreeMapServiceBase<TreeMapNode> {

	/** Service name */
	public static final String SERVICE_NAME = "code-ownership-treemap";

	// These constants appear in the class annotations, and Java accepts only compile-time
	// constants there, so they must stay static final literals.
	public final static String EXCLUDE_MERGE_COMMITS_PARAMETER = "excludeMergeCommits";

	public final static String EXCLUDE_MERGE_COMMITS_DESCRIPTION = "Determines whether merge commits " +
			"should be excluded.";

	// Query key for the import-commit flag, used both in the parameter docs and when reading the
	// query.
	public final static String EXCLUDE_IMPORT_COMMITS_PARAMETER = "excludeImportCommits";

	public final static String EXCLUDE_IMPORT_COMMITS_DESCRIPTION = "Determines whether to exclude commits created by " +
			"a Melnevo Import";

	// Per-request flags. loadTreemapParameters sets them before computeTreemapNode hands them to
	// the builder.
	private boolean excludeMergeCommits;

	private boolean excludeImportCommits;

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {
		// A new alias lookup is created from global storage for every treemap request.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		// The metric index and the ownership index are opened with the same history option, and
		// the metric index and schema both come from uniformPath, so the builder combines data for
		// one path and one history state.
		CodeOwnershipTreemapBuilder ownershipTreemapBuilder = new CodeOwnershipTreemapBuilder(includePattern,
				excludePattern, openMetricDirectoryIndex(uniformPath, historyAccessOption),
				getMetricDirectorySchema(uniformPath), areaMetricIndex, colorMetricDefaultValue, baseColor,
				getLogger(), openCodeOwnershipIndex(historyAccessOption), excludeMergeCommits, excludeImportCommits,
				userAliasLookup);

		// The builder is created for this single build and then dropped, so no builder state
		// carries over from one request to the next.
		return ownershipTreemapBuilder.buildTreeMap(uniformPath);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {
		// The base parameters are loaded first: patterns, area metric, color default and base
		// color. computeTreemapNode passes them on to the builder.
		super.loadTreemapParameters(query);
		// Both flags are assigned on every load, so values from an earlier request are replaced
		// once the parameters are read again.
		excludeMergeCommits = query.getBooleanParameter(EXCLUDE_MERGE_COMMITS_PARAMETER);
		excludeImportCommits = query.getBooleanParameter(EXCLUDE_IMPORT_COMMITS_PARAMETER);
	}

	private CodeOwnershipIndex openCodeOwnershipIndex(HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Opened with the caller's history option, the same one computeTreemapNode uses for the
		// metric directory index.
		return openProjectIndex(CodeOwnershipIndex.class, historyAccessOption);
	}

}
