package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for resource services. Supports the recursive and timestamp
 * parameters.
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "recursive", description = "If this parameter is set to 'true', "
				+ "the query is recursive and results for all elements in the sub-tree are returned."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp "
				+ "giving the time (in milliseconds since 1970) for which the data should be provided. "
				+ "This can optionally be prefixed by the name of the branch, followed by a colon.") })
public abstract class ResourceServiceBase extends AnalysisAwareQueryBasedCachingService {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Read permission is checked before the path is parsed or any index is touched.
		getPermissions().checkRead();

		// After cleaning, a trailing slash is stripped, so "a/b/" and "a/b" address the same
		// resource.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		boolean recursive = query.getBooleanParameter("recursive");
		// The history access option is derived from the query once here and passed to every
		// subclass.
		Object result = processQuery(query, uniformPath, determineHistoryOption(query), recursive);
		// Subclasses may return a ready HttpResult. It is passed through without serialization.
		if (result instanceof HttpResult) {
			return (HttpResult) result;
		}
		return serializeObjectToHttp(result, query);
	}

	/** 
	 * Returns {@code true} if architecture paths in the artifact are supposed to be resolved
	 * after loading from the index.
	 */
	protected boolean shouldResolveArchitecturePaths() {
		// Defaults to false. Subclasses override this to enable resolution.
		return false;
	}

	/**
	 * Process the query.
	 * 
	 * @param query
	 *            The query provided to the service.
	 * @param uniformPath
	 *            The uniform path corresponding to the query target.
	 * @param historyAccessOption
	 *            The history access option determined by the query.
	 * @param recursive
	 *            True if a resource is inspected recursively.
	 */
	protected abstract Object processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive) throws ServiceException, StorageException;

	/**
	 * Retrieve the {@link MetricDirectorySchema} to be applied to the given query
	 * target. This will return the latest available schema for the given
	 * HTTP query. Use
	 * {@link ResourceServiceBase#getMetricDirectorySchema(String, SchemaAwareStorageSystem, HistoryAccessOption)}
	 * to access the schema at a given commit and timestamp.
	 */
	protected MetricDirectorySchema getMetricDirectorySchema(String uniformPath) throws StorageException {
		// Delegates to the overload that reads the head state without a branch.
		return getMetricDirectorySchema(uniformPath, getProjectStorageSystem());
	}

	/**
	 * Retrieve the {@link MetricDirectorySchema} to be applied to the given query
	 * target at the given history access option.
	 */
	public static MetricDirectorySchema getMetricDirectorySchema(String uniformPath,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccess) throws StorageException {
		// Issue metric paths are checked first. Their schema is created in code, so historyAccess
		// has no effect for them.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			return IssueMetricIndex.createMetricSchema();
		} else if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)) {
			return projectStorageSystem
					.openIndex("process-metric-schema",
							ProcessArtifactIndexes.PROCESS_METRIC_SCHEMA_INDEX_TYPE,
							historyAccess)
					.getPublicSchema();
		} else {
			return projectStorageSystem.openIndex("metric-schema", MetricSchemaIndex.class, historyAccess)
					.getPublicSchema();
		}
	}

	/**
	 * Retrieve the {@link MetricDirectorySchema} from latest state.
	 * 
	 * {@see ResourceServiceBase#getMetricDirectorySchema(String, SchemaAwareStorageSystem, HistoryAccessOption)}
	 */
	public static MetricDirectorySchema getMetricDirectorySchema(String uniformPath,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// Reads the unbranched head state, which is the latest available schema.
		return getMetricDirectorySchema(uniformPath, projectStorageSystem, HistoryAccessOption.readHeadUnbranched());
	}

	/**
	 * Opens a content index for the given uniform path and commit. If this is a
	 * process artifact path, the content index is delegated to the corresponding
	 * process-related content index.
	 * 
	 * @throws StorageException
	 *             if an error occurs opening the index or the path is an issue
	 *             metric path
	 */
	protected TokenElementIndex openContentIndex(String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Rejects issue metric paths before any index is opened.
		preventIssueMetricPaths(uniformPath);
		if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)) {
			return openIndexInProject("process-artifacts", ProcessArtifactIndexes.PROCESS_ARTIFACT_INDEX_TYPE,
					historyAccessOption);
		} else {
			return IndexUtils.openTokenElementIndex(getProjectStorageSystem(), historyAccessOption);
		}
	}

	/**
	 * Opens a container index for the given uniform path and commit. If this is a
	 * process artifact path, the container index is delegated to the corresponding
	 * process-related directory index.
	 * 
	 * @throws StorageException
	 *             if an error occurs opening the index or the path is an issue
	 *             metric path
	 */
	protected ContainerIndex openContainerIndex(String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {

		// Uses this service's project storage system.
		return openContainerIndex(uniformPath, getProjectStorageSystem(), historyAccessOption);
	}

	/**
	 * Opens a container index for the given uniform path and commit. If this is a
	 * process artifact path, the container index is delegated to the corresponding
	 * process-related directory index.
	 * 
	 * @throws StorageException
	 *             if an error occurs opening the index or the path is an issue
	 *             metric path
	 */
	public static ContainerIndex openContainerIndex(String uniformPath,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Throws a StorageException for issue metric paths, since they have no container index
		// here.
		preventIssueMetricPaths(uniformPath);
		if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)) {
			return projectStorageSystem.openIndex("process-dir",
					ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE, historyAccessOption);
		} else {
			return projectStorageSystem.openIndex("dir", ContainerIndex.class, historyAccessOption);
		}
	}

	/**
	 * Opens a metric directory index for the given uniform path and commit. If this
	 * is a process artifact path, the directory index is delegated to the
	 * corresponding process-related metric directory index.
	 * 
	 * @throws StorageException
	 *             if an error occurs opening the index or the path is an issue
	 *             metric path
	 */
	protected MetricDirectoryIndex openMetricDirectoryIndex(String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(), historyAccessOption);
	}

	/**
	 * Opens a metric directory index for the given uniform path and commit. If this
	 * is a process artifact path, the directory index is delegated to the
	 * corresponding process-related metric directory index.
	 * 
	 * @throws StorageException
	 *             if an error occurs opening the index or the path is an issue
	 *             metric path
	 */
	public static MetricDirectoryIndex openMetricDirectoryIndex(String uniformPath,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Issue metric paths throw here, so callers must branch on them first, as
		// MetricHistoryService does.
		preventIssueMetricPaths(uniformPath);
		if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)) {
			return projectStorageSystem.openIndex("process-metrics-dir",
					ProcessArtifactIndexes.PROCESS_METRICS_DIRECTORY_INDEX_TYPE, historyAccessOption);
		} else {
			return projectStorageSystem.openIndex("metrics-dir", MetricDirectoryIndex.class, historyAccessOption);
		}
	}

	// Shared guard for the index openers above. It signals an unsupported path as a
	// StorageException, not a request error.
	private static void preventIssueMetricPaths(String uniformPath) throws StorageException {
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			throw new StorageException("Index not explicitly supported for issue metric path: " + uniformPath);
		}
	}

	/** Opens the issue metric index for this service. */
	protected IssueMetricIndex openIssueMetricIndex() throws StorageException {
		// Opened with a null history option.
		return openIndexInProject("issue-metrics", IssueMetricIndex.class, null);
	}
}
