/*
 * Accepts POST uploads of SCOV coverage reports for a project, merges their per-feature execution
 * counts, and stores them for a commit before a worker job persists them. process checks the
 * import permission and the HTTP method, then opens the temporary upload-info index and hands it
 * to processReports. processReports resolves the commit from the query and rejects any branch
 * other than the default one. It then parses the multipart "report" parts and returns early when
 * nothing was extracted. Otherwise it records the features with user, message and partition, and
 * schedules a PersistScovUploadTrigger job for the commit the index returns.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.testgap.abap.PersistScovUploadTrigger;
import com.melnevo.index.testgap.abap.TemporaryScovUploadInfoIndex;

import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;
import eu.galriro.solmerio.engine.testgap.scope.traces.abap.AbapTraceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for handling SCOV coverage uploads.
 */
@ASolmeRioService(id = "abap-scov-upload", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for importing coverage information from the SCOV profiler.")
@ASolmeRioServiceMethodDoc(description = "Coverage reports have to be uploaded via HTTP post.", method = EHttpMethod.POST, returnValue = "success")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", required = true),
		@ASolmeRioServiceParameterDoc(name = "report", description = "The parameter containing the reports as multipart form data.", required = true),
		@ASolmeRioServiceParameterDoc(name = "message", required = false, description = "A message that describes the external analysis, similar to a commit message. The default is \""
				+ AbapCoverageUploadService.DEFAULT_MESSAGE_AND_PARTITION + "\""),
		@ASolmeRioServiceParameterDoc(name = "partition", required = false, description = "The name of the logical partition to store the results into. All existing data in this partition will be invalidated. A partition typically corresponds to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions. The default is \""
				+ AbapCoverageUploadService.DEFAULT_MESSAGE_AND_PARTITION + "\"") })
public class AbapCoverageUploadService extends ExternalUploadServiceBase {

	/** Default for the message and partition parameters. */
	protected static final String DEFAULT_MESSAGE_AND_PARTITION = "ABAP Coverage";

	/** Service name. */
	public static final String SERVICE_NAME = "abap-scov-upload";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Permission and method are checked before any index is opened, so a rejected request
		// leaves storage untouched.
		getPermissions().checkExternalAnalysisImport();
		query.checkMethod(EHttpMethod.POST);

		TemporaryScovUploadInfoIndex featureIndex;
		// Failing to open the index is reported as a failed precondition whose message names the
		// project and suggests SCOV is not enabled. The storage exception is kept as the cause.
		try {
			featureIndex = openIndexInProject("scov-upload-infos",
					TemporaryScovUploadInfoIndex.class, null);
		} catch (StorageException e) {
			throw new PreconditionFailedException(
					"Upload failed. Probably SCOV is not enabled in the analysis configuration for project "
							+ getServiceInfo().getProjectName() + ".",
					e);
		}
		// Reaching this line means the request succeeded, even when processReports returned early
		// because the upload held no features.
		processReports(query, featureIndex);
		return SUCCESS;
	}

	/** Processes all reports in the given upload message. */
	private void processReports(HttpQuery query, TemporaryScovUploadInfoIndex featureIndex)
			throws ServiceException, StorageException {

		// The artificial commit from the query is mapped to a normal branch name, with the default
		// branch name passed in. The branch check below compares against this resolved name.
		CommitDescriptor commit = resolveArtificialToNormalBranchName(getArtificialCommit(query),
				getDefaultBranchName());

		// Only the default branch is accepted. Any other branch is rejected as a bad request
		// before a single report is parsed.
		if (!commit.getBranchName().equals(getDefaultBranchName())) {
			throw new BadRequestException(
					"ABAP Coverage is currently only supported for the main branch '" + getDefaultBranchName()
							+ "', but the upload requests branch name '" + commit.getBranchName() + "'.");
		}

		Map<ScovIdFeature, Long> features = parseFeatures(extractReports(query));
		getLogger().info("Extracted " + features.size() + " method invocations from the uploaded report.");

		// An upload that yields no method invocations writes nothing and schedules no job, yet
		// process still answers SUCCESS.
		if (features.isEmpty()) {
			return;
		}

		String user = getServiceInfo().getUser().getUsername();

		// Message and partition share the same default, so a bare upload lands in the "ABAP
		// Coverage" partition.
		String message = query.getStringParameter("message", DEFAULT_MESSAGE_AND_PARTITION);
		String partition = query.getStringParameter("partition", DEFAULT_MESSAGE_AND_PARTITION);

		// The partition name is validated before the write, so an invalid name aborts the request
		// with nothing stored.
		ExternalAnalysisPartitionIndex.validatePartitionName(partition);

		// commit is replaced by the value the index returns. The job scheduled below is built from
		// this returned commit, not the one taken from the request.
		commit = featureIndex.setFeaturesForCommit(commit, features, user, message, partition);

		// The job is queued in the global worker index but tagged with this project's name.
		WorkerIndex workerIndex = openIndexGlobal("worker", WorkerIndex.class, null);
		workerIndex.scheduleExternalJob(new JobDescriptor(getServiceInfo().getProjectName(),
				PersistScovUploadTrigger.class, commit));
	}

	/**
	 * Parses the given reports and returns a map that maps from {@link ScovIdFeature}s to their respective execution
	 * counts.
	 */
	private static Map<ScovIdFeature, Long> parseFeatures(List<String> reports) throws InternalServiceException {

		// Counts for the same feature from different reports are summed. For example, F:3 in the
		// first report and F:4 in the second give F:7.
		Map<ScovIdFeature, Long> allFeatures = new HashMap<>();

		// An index-based loop is used so the error can name the failing report, e.g. "index 1" for
		// the second one. A parse failure aborts the whole upload and discards counts already
		// merged.
		for (int i = 0; i < reports.size(); i++) {
			try {
				Map<ScovIdFeature, Long> counts = AbapTraceUtils.readExecutionCounts(reports.get(i));
				counts.forEach((feature, count) -> allFeatures.merge(feature, count, Long::sum));
			} catch (SolmeRioException e) {
				throw new InternalServiceException("Could not parse uploaded report with index " + i, e);
			}
		}

		return allFeatures;
	}

	/**
	 * Extract all reports from the provided query object.
	 *
	 * @param query the query from which to extract the reports.
	 */
	private static List<String> extractReports(HttpQuery query) throws InternalServiceException {
		// All parts sent under the "report" parameter are returned as strings, in the order they
		// were received.
		return query.getMultiPartDataAsStrings("report");
	}

}
