/*
 * Builds a test gap request for a path prefix, which may name a file, a directory or an
 * architecture. The factory methods take the prefix from the query target and the baseline
 * commit's timestamp from the query. The end commit comes either from the query or from the
 * caller. When the base class asks for a data retriever, the prefix decides the kind. An
 * architecture artifact path gets an ArchitecturePathDataRetriever, which also receives the
 * container index, the architecture mapping index and the logger. Any other prefix gets a
 * UniformPathDataRetriever.
 */
package com.melnevo.service.testgap.query;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.service.testgap.index.ArchitecturePathDataRetriever;
import com.melnevo.service.testgap.index.CrossAnnotator;
import com.melnevo.service.testgap.index.ITgaDataRetriever;
import com.melnevo.service.testgap.index.UniformPathDataRetriever;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.architecture.metrics.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Request information about test gaps for a given path.
 */
public class TgaPathRequest extends TgaRequestBase {

	/**
	 * The path prefix used to calculate the test gap. May reference either a single file, a directory, or an
	 * architecture.
	 */
	private final String pathPrefix;

	/** The baseline timestamp of the request. */
	private final long baseline;

	/** The end commit that refers the last state of all indices to use. */
	private final CommitDescriptor endCommit;

	public TgaPathRequest(String pathPrefix, long baseline, CommitDescriptor endCommit,
						  CoverageSourceOptions coverageSourceOptions, ISolmeRioServiceInfo serviceInfo) {
		super(coverageSourceOptions, serviceInfo);
		this.pathPrefix = pathPrefix;
		this.baseline = baseline;
		this.endCommit = endCommit;
	}

	public String getPathPrefix() {
		return pathPrefix;
	}

	/**
	 * Recomputed from the prefix on every call. createDataRetriever relies on it to pick the
	 * retriever type.
	 */
	public boolean isArchitecturePathRequest() {
		return ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix);
	}

	@Override
	public long getBaselineTimestamp() {
		return baseline;
	}

	@Override
	public CommitDescriptor getIndexAccessCommit() {
		return endCommit;
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(MethodInfoIndex methodInfoIndex,
													MethodLastTestedIndex methodLastTestedIndex,
													MethodIssueIndex methodIssueIndex,
													ContainerIndex containerIndex,
													MetricsToArchitectureMetricsMappingIndex architectureMappingIndex,
													ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex,
													CrossAnnotator crossAnnotator, ILogger logger)
			throws StorageException {
		// Both branches resolve partitions the same way through the coverage options: either all
		// indexed partitions, or the requested ones that are present in the index. Neither
		// retriever receives the baseline timestamp.
		if (isArchitecturePathRequest()) {
			return new ArchitecturePathDataRetriever(pathPrefix,
					coverageSourceOptions.getPartitions(methodLastTestedIndex),
					methodInfoIndex, methodLastTestedIndex,
					partitionLastUpdateIndex, containerIndex, architectureMappingIndex, crossAnnotator, logger);
		} else {
			return new UniformPathDataRetriever(pathPrefix,
					coverageSourceOptions.getPartitions(methodLastTestedIndex),
					methodInfoIndex, methodLastTestedIndex,
					partitionLastUpdateIndex, crossAnnotator);
		}
	}

	/**
	 * Resolves the end commit from the query, then delegates to the overload below, so both
	 * factories construct the request in one place.
	 */
	public static TgaPathRequest createFromHttpQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo)
			throws StorageException, ServiceException {
		return createFromHttpQuery(
				TimeIntervalBasedServiceUtils.getEndCommit(query, getCommitDescriptorFactory(serviceInfo)), query,
				serviceInfo);
	}

	/** Creates an TgaPathRequest from the provided endCommitDescriptor instead of taking it from query */
	public static TgaPathRequest createFromHttpQuery(CommitDescriptor endCommit, HttpQuery query,
													 ISolmeRioServiceInfo serviceInfo)
			throws StorageException, ServiceException {
		// The query target becomes the path prefix. The baseline commit is reduced to its
		// timestamp. The coverage options (partitions, allPartitions, executionOnly, churn and
		// cross-annotation project patterns) are parsed from the same query.
		return new TgaPathRequest(query.getTarget(),
				TimeIntervalBasedServiceUtils.getBaselineCommit(query,
						getCommitDescriptorFactory(serviceInfo)).getTimestamp(), endCommit,
				CoverageSourceOptions.createFromHttpQuery(query), serviceInfo);
	}

}
