package com.melnevo.service.testgap.query;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.service.testgap.index.CrossAnnotator;
import com.melnevo.service.testgap.index.ITgaDataRetriever;
import com.melnevo.service.testgap.index.SingleIssueDataRetriever;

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
 * A specialization of a test gap request that uses the method issue index to find the methods not associated with
 * any issue, i.e. an ALM item.
 */
public class TgaNoIssueRequest extends TgaRequestBase {

	/** The baseline timestamp of the request. */
	private final long baseline;

	/** The end commit that refers the last state of all indices to use. */
	private final CommitDescriptor endCommit;

	/**
	 * The baseline and end commit bound the changes considered; the coverage options select which
	 * test results count.
	 */
	public TgaNoIssueRequest(long baseline, CommitDescriptor endCommit, CoverageSourceOptions coverageSourceOptions,
			ISolmeRioServiceInfo serviceInfo) {
		super(coverageSourceOptions, serviceInfo);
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

	/**
	 * The baseline constructor makes the retriever query the "[no-issue]" key of the method issue
	 * index. The container index, architecture mapping and logger are not passed on.
	 */
	@Override
	protected ITgaDataRetriever createDataRetriever(MethodInfoIndex methodInfoIndex,
			MethodLastTestedIndex methodLastTestedIndex, MethodIssueIndex methodIssueIndex,
			ContainerIndex containerIndex, MetricsToArchitectureMetricsMappingIndex architectureMappingIndex,
			ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex, CrossAnnotator crossAnnotator,
			ILogger logger) throws StorageException {
		// TGA request for all changes that have no issue uses the methods for which the issue cannot be found
		return new SingleIssueDataRetriever(baseline,
				coverageSourceOptions.getPartitions(methodLastTestedIndex), methodInfoIndex, methodLastTestedIndex,
				partitionLastUpdateIndex, crossAnnotator, methodIssueIndex);
	}

	/** Create a NoIssueTgaRequest for new and modified methods not associated to an item of a linked ALM. */
	public static TgaNoIssueRequest createFromHttpQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo)
			throws StorageException, ServiceException {
		// Both the baseline and the end commit are read from the query. The same commit descriptor
		// factory resolves each of them.
		return new TgaNoIssueRequest(
				TimeIntervalBasedServiceUtils.getBaselineCommit(query,
						getCommitDescriptorFactory(serviceInfo)).getTimestamp(),
				TimeIntervalBasedServiceUtils.getEndCommit(query, getCommitDescriptorFactory(serviceInfo)),
				CoverageSourceOptions.createFromHttpQuery(query), serviceInfo);
	}

}
