/*
 * Builds Test Gap data for one request by opening the project's test-gap indexes at a single
 * history point and passing them to a retriever that the subclass creates. The subclass supplies
 * the baseline timestamp, the commit that fixes the read point and the retriever, and may swap the
 * cross annotator variant. Fetched data always has its ABAP BW objects aggregated, and
 * fetchAndAssessData then runs that data through a fresh assessor. Each fetch opens its indexes
 * again, so no index handles are kept between calls.
 */
package com.melnevo.service.testgap.query;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.service.testgap.TgaServiceUtils;
import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.assessment.TgaAbapBwAggregator;
import com.melnevo.service.testgap.assessment.TgaAssessor;
import com.melnevo.service.testgap.index.CrossAnnotator;
import com.melnevo.service.testgap.index.ITgaDataRetriever;
import com.melnevo.service.testgap.index.UnassessedTestGapData;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import com.melnevo.index.architecture.metrics.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class for Test Gap data requests that aggregates fetched ABAP BW objects. Uses a
 * {@link ITgaDataRetriever} from subclasses to actually fetch the underlying data.
 */
public abstract class TgaRequestBase implements ITgaRequest {

	/**
	 * One stateless-looking aggregator instance is shared by every request of every subclass,
	 * since it is static.
	 */
	private static final TgaAbapBwAggregator BW_AGGREGATOR = new TgaAbapBwAggregator();

	/** The options defining the source of coverage (test results, execution information, ...) */
	protected final CoverageSourceOptions coverageSourceOptions;

	/** Service info */
	private final ISolmeRioServiceInfo serviceInfo;

	/** Constructor */
	public TgaRequestBase(CoverageSourceOptions coverageSourceOptions, ISolmeRioServiceInfo serviceInfo) {
		this.coverageSourceOptions = coverageSourceOptions;
		this.serviceInfo = serviceInfo;
	}

	@Override
	public TgaAssessor createAssessor() {
		// A new assessor is built on each call, from the subclass's baseline timestamp and the two
		// coverage flags of the options.
		return new TgaAssessor(getBaselineTimestamp(), coverageSourceOptions.isExecutionOnly(),
				coverageSourceOptions.isChurn());
	}

	/** Create a data retriever */
	protected abstract ITgaDataRetriever createDataRetriever(MethodInfoIndex methodInfoIndex,
			MethodLastTestedIndex methodLastTestedIndex, MethodIssueIndex methodIssueIndex,
			ContainerIndex containerIndex, MetricsToArchitectureMetricsMappingIndex architectureMappingIndex,
			ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex, CrossAnnotator crossAnnotator,
			ILogger logger) throws StorageException;

	@Override
	public UnassessedTestGapData fetchUnassessedData() throws StorageException, ServiceException {
		// The retriever is built per call, so the indexes reflect the index-access commit as it
		// resolves at fetch time.
		ITgaDataRetriever retriever = createDataRetriever();
		UnassessedTestGapData unaggregatedData = retriever.fetchData();
		// Aggregation runs after retrieval and before any assessment, so both public fetch methods
		// see BW objects already aggregated.
		return BW_AGGREGATOR.aggregateBwObjects(unaggregatedData);
	}

	@Override
	public AssessedTgaData fetchAndAssessData() throws StorageException, ServiceException {
		// Assessment works on the aggregated data, never on the raw retriever output.
		return createAssessor().assess(fetchUnassessedData());
	}

	private ITgaDataRetriever createDataRetriever() throws StorageException, ServiceException {
		// All project indexes below share this one access option, so they are read at the same
		// branch and timestamp.
		HistoryAccessOption readAccess = createReadAccess();
		MethodInfoIndex methodInfoIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(MethodInfoIndex.class,
				readAccess);
		MethodLastTestedIndex methodLastTestedIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(MethodLastTestedIndex.class, readAccess);
		ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class, readAccess);
		MethodIssueIndex methodIssueIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(MethodIssueIndex.class,
				readAccess);
		ContainerIndex containerIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(ContainerIndex.class,
				"dir", readAccess);
		MetricsToArchitectureMetricsMappingIndex architectureMappingIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, readAccess);

		// Built after the indexes are opened; it reads other projects' indexes and not the ones
		// above.
		CrossAnnotator crossAnnotator = createCrossAnnotator();

		return createDataRetriever(methodInfoIndex, methodLastTestedIndex, methodIssueIndex, containerIndex,
				architectureMappingIndex, partitionLastUpdateIndex, crossAnnotator, serviceInfo.getLogger());
	}

	private HistoryAccessOption createReadAccess() {
		CommitDescriptor commit = getIndexAccessCommit();
		// The branch and timestamp of the subclass's index-access commit define the history point;
		// for example, a latest-on-branch descriptor reads that branch's newest state.
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	private CrossAnnotator createCrossAnnotator() throws StorageException, ServiceException {
		// The global project index is only used to resolve which projects take part in cross
		// annotation.
		ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);

		Collection<String> crossAnnotationProjects = coverageSourceOptions.getCrossAnnotationProjects(projectIndex);

		// The helper returns a pair of lists; only the second list, the executed-method indexes,
		// is kept.
		List<ExecutedMethodIndex> crossAnnotationIndexes = TgaServiceUtils
				.getCrossAnnotationIndexes(crossAnnotationProjects, ExecutedMethodIndex.class, serviceInfo)
				.extractSecondList();
		// Goes through the overridable overload so that a subclass can choose another annotator
		// variant; the base one builds the non-issue variant.
		return createCrossAnnotator(crossAnnotationIndexes, serviceInfo.getProjectStorageSystem());
	}

	/** Create cross annotator */
	protected CrossAnnotator createCrossAnnotator(List<ExecutedMethodIndex> crossAnnotationIndexes,
			SchemaAwareStorageSystem projectStorageSystem) {
		return CrossAnnotator.createForNonIssueRequest(crossAnnotationIndexes, projectStorageSystem);
	}

	@Override
	public boolean isExecutionOnly() {
		return coverageSourceOptions.isExecutionOnly();
	}

	@Override
	public boolean isChurn() {
		return coverageSourceOptions.isChurn();
	}

	@Override
	public List<String> getPartitions() throws StorageException {
		MethodLastTestedIndex methodLastTestedIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(MethodLastTestedIndex.class, createReadAccess());
		return coverageSourceOptions.getPartitions(methodLastTestedIndex);
	}

	/** Returns a factory for commit descriptor indexes */
	protected static IFactory<CommitDescriptorIndex, StorageException> getCommitDescriptorFactory(
			ISolmeRioServiceInfo serviceInfo) {
		// The index is opened again each time the factory's create is called, not once when the
		// factory is built.
		return () -> serviceInfo.getProjectStorageSystem().openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/** Returns the default branch name from the commit descriptor index */
	protected static String getDefaultBranchName(ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// Opens a fresh commit descriptor index on every call just to read the default branch
		// name.
		return getCommitDescriptorFactory(serviceInfo).create().getDefaultBranchName();
	}

	/** Returns the issue mapping index */
	protected static RepositoryCommitIssueMappingIndex getIssueMappingIndex(ISolmeRioServiceInfo serviceInfo)
			throws StorageException {
		// Opened with a null access option, unlike the indexes read through createReadAccess.
		return serviceInfo.getProjectStorageSystem().openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
	}
}
