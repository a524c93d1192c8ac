/*
 * Builds a test gap request over an explicit list of uniform file paths, with the baseline
 * timestamp and end commit fixed at construction. The factory takes the paths and end commit from
 * the caller, and reads the baseline and coverage options from the query. When asked for a data
 * retriever, the request passes the paths and the resolved partitions to a FileListDataRetriever.
 * Of the indices it receives, only the method info, last-tested and partition-update indices go to
 * the retriever, along with the cross annotator.
 */
package com.melnevo.service.testgap.query;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.service.testgap.index.CrossAnnotator;
import com.melnevo.service.testgap.index.FileListDataRetriever;
import com.melnevo.service.testgap.index.ITgaDataRetriever;

import java.util.List;

import org.solmerio.engine.index.resource.ContainerIndex;
import com.melnevo.index.architecture.metrics.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * The proper implementation of a TGA request for list of uniform paths of files.
 */
public class TgaFileListRequest extends TgaRequestBase {

	/**
	 * Files whose methods are examined, handed to the retriever as given.
	 */
	private final List<String> uniformPaths;
	/**
	 * Timestamp of the baseline commit. It is reported through getBaselineTimestamp and is not
	 * passed to the retriever.
	 */
	private final long baseline;
	private final CommitDescriptor endCommit;

	public TgaFileListRequest(List<String> uniformPaths, long baseline, CommitDescriptor endCommit,
			CoverageSourceOptions coverageSourceOptions, ISolmeRioServiceInfo serviceInfo) {
		super(coverageSourceOptions, serviceInfo);
		this.uniformPaths = uniformPaths;
		this.baseline = baseline;
		this.endCommit = endCommit;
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
			MethodLastTestedIndex methodLastTestedIndex, MethodIssueIndex methodIssueIndex,
			ContainerIndex containerIndex, MetricsToArchitectureMetricsMappingIndex architectureMappingIndex,
			ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex, CrossAnnotator crossAnnotator,
			ILogger logger) throws StorageException {
		// Partitions are resolved on each call. With useAllPartitions set, the result is every
		// partition in the last-tested index, sorted. Otherwise only the requested partitions that
		// also exist there are kept: requesting [a, x] while the index holds [a, b] yields [a].
		return new FileListDataRetriever(uniformPaths, coverageSourceOptions.getPartitions(methodLastTestedIndex),
				methodInfoIndex, methodLastTestedIndex, partitionLastUpdateIndex, crossAnnotator);
	}

	/** Create a TgaFileListRequest based on given HTTP query. */
	public static TgaFileListRequest createFromHttpQuery(List<String> uniformPaths, CommitDescriptor endCommit, HttpQuery query,
			ISolmeRioServiceInfo serviceInfo) throws StorageException, ServiceException {
		// Only the baseline commit's timestamp is kept. The end commit is the caller's and is not
		// read from the query.
		long baselineTimestamp = TimeIntervalBasedServiceUtils
				.getBaselineCommit(query, getCommitDescriptorFactory(serviceInfo)).getTimestamp();
		return new TgaFileListRequest(uniformPaths, baselineTimestamp, endCommit,
				CoverageSourceOptions.createFromHttpQuery(query), serviceInfo);
	}

}
