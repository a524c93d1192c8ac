/*
 * Accepts POSTed SCOV coverage reports for a project and sums their execution counts per
 * ScovIdFeature. The counts are stored in a temporary index for a commit on the default branch,
 * and a PersistScovUploadTrigger job is scheduled for that same commit. A request passes in order
 * through the permission and method checks, the opening of the temporary index, commit resolution,
 * parsing, storage and scheduling. If the temporary index cannot be opened, the request fails as a
 * precondition failure. If the reports contain no features, nothing is stored or scheduled.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.testgap.abap.PersistScovUploadTrigger;
import com.melnevo.index.testgap.abap.TemporaryScovUploadInfoIndex;
import com.melnevo.index.utils.ExternalUploadUtils;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;

import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;
import eu.galriro.solmerio.engine.testgap.scope.traces.abap.AbapTraceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Upload service for the SAP ABAP Coverage Profiler (SCOV). The execution
 * counts of the uploaded reports are stored temporarily and persisted by a
 * scheduled job.
 */
@ASolmeRioService(id = AbapCoverageUploadService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for importing coverage information from the SCOV profiler.")
@ASolmeRioServiceMethodDoc(description = "Coverage reports have to be uploaded via HTTP post.", method = EHttpMethod.POST, returnValue = "success")
@ASolmeRioServiceParameterDocs({

		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", required = true),

		@ASolmeRioServiceParameterDoc(name = "report", description = "The parameter containing the reports as multipart form data.", required = true),

		@ASolmeRioServiceParameterDoc(name = "message", required = false, description = "A message that describes the external analysis, similar to a commit message. The default is \""
				+ AbapCoverageUploadService.DEFAULT_MESSAGE_AND_PARTITION + "\"."),

		@ASolmeRioServiceParameterDoc(name = "partition", required = false, description = "The name of the logical partition to store "
				+ "the results into. All existing data in this partition will be invalidated. A partition typically "
				+ "corresponds to one analysis run, i.e. if there are two independent builds/runs, they must use "
				+ "different partitions. The default is \"" + AbapCoverageUploadService.DEFAULT_MESSAGE_AND_PARTITION
				+ "\"."),

		@ASolmeRioServiceParameterDoc(name = AbapCoverageUploadService.ALL_DELTA_PARAMETER_NAME, required = false, description = "A boolean value expressing whether all counts are deltas (e.g. because COVRES is reset between uploads). The default is \"false\".") })
public class AbapCoverageUploadService extends ExternalUploadServiceBase {

	/** Default message and partition. */
	protected static final String DEFAULT_MESSAGE_AND_PARTITION = "ABAP Coverage";

	/** Service identifier. */
	public static final String SERVICE_NAME = "abap-scov-upload";

	/** Name of all-delta parameter */
	public static final String ALL_DELTA_PARAMETER_NAME = "all-delta";

	@Override
	protected HttpResult processSafe(HttpQuery query) throws ServiceException, StorageException {
		// Permissions are checked first, so a caller without upload rights fails before any
		// storage is touched.
		getPermissions().checkExternalUpload();

		// Any method other than POST is rejected here.
		query.checkMethod(EHttpMethod.POST);

		TemporaryScovUploadInfoIndex featureIndex;
		try {
			// A failure to open this index is reported as a failed precondition rather than a
			// storage error, because SCOV not being enabled is the expected cause.
			// Opening an index does not check the schema; the checked store does.
			openStoreInProject(TemporaryScovUploadInfoIndex.INDEX_NAME, TemporaryScovUploadInfoIndex.class);
			// The index is opened only after the checked store has opened without error. Either
			// failure takes the catch branch below.
			featureIndex = openProjectIndex(TemporaryScovUploadInfoIndex.class, null);
		} catch (StorageException e) {
			// The original StorageException is kept as the cause, so the real reason remains
			// visible behind the configuration hint.
			throw new PreconditionFailedException("Upload failed. Probably SCOV is not enabled in the analysis "
					+ "configuration for project " + getServiceInfo().getProjectName() + ".", e);
		}
		processReports(query, featureIndex);
		// SUCCESS is returned even when processReports stored nothing because the reports were
		// empty.
		return SUCCESS;
	}

	private void processReports(HttpQuery query, TemporaryScovUploadInfoIndex featureIndex) throws ServiceException,
			StorageException {
		// The commit is resolved before the reports are parsed, so a disallowed branch is rejected
		// without reading any report.
		CommitDescriptor commit = getArtificialCommit(query);
		// resolve an artificial branch name to the normal branch name
		commit = ExternalUploadUtils.resolveArtificialToNormalBranchName(commit, getDefaultBranchName());
		// Only the default branch is accepted. For example, with default branch "master", an
		// upload that resolves to "feature" ends in a BadRequestException.
		if (!commit.getBranchName().equals(getDefaultBranchName())) {
			throw new BadRequestException(
					"ABAP Coverage is currently only supported for the default branch '" + getDefaultBranchName()
							+ "', but the upload requests branch name '" + commit.getBranchName() + "'.");
		}

		// All report parts are merged into one map, so counts for the same feature in different
		// reports add up.
		Map<ScovIdFeature, Long> features = parseFeatures(extractReports(query));
		getLogger().info("Extracted " + features.size() + " method invocations from the uploaded report.");
		// An empty result returns early: no index entry is written and no job is scheduled.
		if (features.isEmpty()) {
			return;
		}

		String user = getServiceInfo().getUser().getUsername();
		// Message and partition both fall back to "ABAP Coverage" when they are not given.
		String message = query.getStringParameter("message", DEFAULT_MESSAGE_AND_PARTITION);
		String partition = query.getStringParameter("partition", DEFAULT_MESSAGE_AND_PARTITION);
		boolean isAllDelta = query.getBooleanParameter(ALL_DELTA_PARAMETER_NAME);
		// The partition name is validated before anything is written, so an invalid name leaves
		// both the index and the job queue unchanged.
		ExternalAnalysisPartitionIndex.validatePartitionName(partition);

		// The corrected commit is used both as the storage key and in the job descriptor, so the
		// job looks up exactly the features stored here.
		commit = getCorrectedCommit(commit);

		// set the features
		featureIndex.setFeaturesForCommit(commit, features, user, message, partition, isAllDelta);
		// schedule a job to persist these features

		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);
		// The job is scheduled after setFeaturesForCommit has run, so the features are already in
		// the index when the job is queued.
		workerIndex.getExternalSchedulingAccess().scheduleExternalJob(new JobDescriptor(getServiceInfo().getProjectName(),
				PersistScovUploadTrigger.class, commit));
	}

	// Sums counts across reports. For example, if report 0 gives F=3 and report 1 gives F=2, the
	// result holds F=5.
	private static Map<ScovIdFeature, Long> parseFeatures(List<String> reports) throws InternalServiceException {
		Map<ScovIdFeature, Long> allFeatures = new HashMap<>();
		// An index loop is used so the error can name the failing report. The first report that
		// cannot be parsed aborts the whole upload before anything is stored.
		for (int i = 0; i < reports.size(); i++) {
			try {
				Map<ScovIdFeature, Long> counts = AbapTraceUtils.readExecutionCounts(reports.get(i));
				counts.forEach((p, c) -> allFeatures.merge(p, c, Long::sum));
			} catch (SolmeRioException e) {
				throw new InternalServiceException("Could not parse uploaded report with index " + i, e);
			}
		}
		return allFeatures;
	}

	private static List<String> extractReports(HttpQuery query) throws InternalServiceException {
		// Each multipart part named "report" becomes one string in the list, in the order the
		// query returns them.
		return query.getMultiPartDataAsStrings("report");
	}

	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		// The raw result store is the shared external analysis results store, opened with
		// ExternalAnalysisResultIndex.
		return openStoreInProject("external-analysis-results",
				ExternalAnalysisResultIndex.class);
	}
}
