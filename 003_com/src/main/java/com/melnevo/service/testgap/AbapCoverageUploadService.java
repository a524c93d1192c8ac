/*
 * Accepts SCOV coverage reports by HTTP POST for one project and sums the execution counts per
 * feature across all uploaded reports. It stores the sums in the temporary SCOV upload index for a
 * commit on the default branch. It then schedules a PersistScovUploadTrigger job for that commit
 * on the global worker index. process checks permission and method and opens the index;
 * processReports then resolves the commit, parses the reports, reads message and partition, and
 * stores the features before scheduling the job.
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
 * Service to import coverage data from the SCOV profiler.
 */
@ASolmeRioService(id = AbapCoverageUploadService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for importing coverage information from the SCOV profiler.")
@ASolmeRioServiceMethodDoc(description = "Coverage reports have to be uploaded via HTTP post.", method = EHttpMethod.POST, returnValue = "success")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", required = true),
		@ASolmeRioServiceParameterDoc(name = "report", description = "The parameter containing the reports as multipart form data.", required = true),
		@ASolmeRioServiceParameterDoc(name = "message", required = false, description =
				"A message that describes the external analysis, similar to a commit message. The default is "
						+ '"' + AbapCoverageUploadService.DEFAULT_MESSAGE_AND_PARTITION + '"'),
		@ASolmeRioServiceParameterDoc(name = "partition", required = false, description =
				"The name of the logical partition to store the results into. All existing data in this partition "
						+ "will be invalidated. A partition typically corresponds to one analysis run, i.e. if "
						+ "there are two independent builds/runs, they must use different partitions. The default is "
						+ '"' + AbapCoverageUploadService.DEFAULT_MESSAGE_AND_PARTITION + '"') })
public class AbapCoverageUploadService extends ExternalUploadServiceBase {

	/** Default commit message and partition name */
	protected static final String DEFAULT_MESSAGE_AND_PARTITION = "ABAP Coverage";

	/** Service name */
	public static final String SERVICE_NAME = "abap-scov-upload";

	// The permission and method checks run before any index is opened, so a caller without import
	// permission or using another method fails without touching storage. SUCCESS is returned even
	// when the reports held no features.
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkExternalAnalysisImport();

		query.checkMethod(EHttpMethod.POST);

		TemporaryScovUploadInfoIndex featureIndex;
		try {
			// A StorageException while opening the per-project index becomes a
			// PreconditionFailedException that names the project.
			featureIndex = openIndexInProject("scov-upload-infos",
					TemporaryScovUploadInfoIndex.class,
					null);
		} catch (StorageException e) {
			throw new PreconditionFailedException("Upload failed. Probably SCOV is not enabled in the analysis "
					+ "configuration for project " + getServiceInfo().getProjectName() + '.', e);
		}

		processReports(query, featureIndex);

		return SUCCESS;
	}

	/** Processes the reports attached to a query */
	private void processReports(HttpQuery query, TemporaryScovUploadInfoIndex featureIndex) throws ServiceException,
			StorageException {
		// The t parameter can give an artificial branch, which is mapped to a normal branch name
		// before the comparison. Any branch other than the default branch is rejected as a bad
		// request before the reports are read.
		CommitDescriptor commit = resolveArtificialToNormalBranchName(getArtificialCommit(query), getDefaultBranchName());
		if (!commit.getBranchName().equals(getDefaultBranchName())) {
			throw new BadRequestException("ABAP Coverage is currently only supported for the main branch '" +
					getDefaultBranchName() + "', but the upload requests branch name '" + commit.getBranchName() + "'.");
		}

		// Every report is parsed before anything is stored, so a single unparsable report aborts
		// the whole upload with nothing written.
		Map<ScovIdFeature, Long> features = parseFeatures(extractReports(query));
		getLogger().info("Extracted " + features.size() + " method invocations from the uploaded report.");

		if(features.isEmpty()){
			// we stop here, so we do not store empty features and do not trigger the PersistScovUploadTrigger
			return;
		}

		String user = getServiceInfo().getUser().getUsername();
		// Message and partition fall back to the same default text when they are omitted. The
		// partition name is validated before the features are written.
		String message = query.getStringParameter("message", DEFAULT_MESSAGE_AND_PARTITION);
		String partition = query.getStringParameter("partition", DEFAULT_MESSAGE_AND_PARTITION);
		ExternalAnalysisPartitionIndex.validatePartitionName(partition);

		// The commit returned by the index replaces the local one, and that returned commit is the
		// one handed to the scheduled job.
		commit = featureIndex.setFeaturesForCommit(commit, features, user, message, partition);

		// The job is scheduled only after the features are stored, and it is registered under this
		// project's name.
		WorkerIndex workerIndex = openIndexGlobal("worker", WorkerIndex.class, null);
		workerIndex.scheduleExternalJob(new JobDescriptor(getServiceInfo().getProjectName(),
				PersistScovUploadTrigger.class, commit));
	}

	/**
	 * Parses a list of SCOV reports into summed execution counts per {@link ScovIdFeature}
	 * @param reports A list of reports
	 * @return The parsed features with their execution counts
	 */
	private static Map<ScovIdFeature, Long> parseFeatures(List<String> reports)
			throws InternalServiceException {
		// Counts for a feature that appears in several reports are added with Long::sum. For
		// example, a feature counted 3 in report 0 and 2 in report 1 ends with 5, and a feature
		// seen only once keeps its count.
		Map<ScovIdFeature, Long> allFeatures = new HashMap<>();
		for (int i = 0; i < reports.size(); i++) {
			try {
				Map<ScovIdFeature, Long> counts = AbapTraceUtils.readExecutionCounts(reports.get(i));
				counts.forEach((feature, count) -> allFeatures.merge(feature, count, Long::sum));
			} catch (SolmeRioException e) {
				// The index in the message is zero-based and matches the position in the multipart
				// list. Parsing stops at the first report that fails.
				throw new InternalServiceException("Could not parse uploaded report with index " + i, e);
			}
		}
		return allFeatures;
	}

	/** Extracts the reports attached to the query */
	private static List<String> extractReports(HttpQuery query) {
		// Returns the content of each multipart part named report as a string, in upload order.
		return query.getMultiPartDataAsStrings("report");
	}
}
