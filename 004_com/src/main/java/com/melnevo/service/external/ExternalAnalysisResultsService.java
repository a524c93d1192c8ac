/*
 * Serves a project-scoped endpoint that lists external analysis uploads on GET and schedules the
 * deletion of one upload on DELETE. GET walks every commit key found in the results store, reads
 * the result index as of that branch and timestamp, maps the stored branch name back to its normal
 * name and returns one ExternalAnalysisCommit per key. DELETE parses a commit from the "t"
 * parameter and checks that an upload exists under its artificial branch name, or for the default
 * branch under its normal name. Only then does it queue a delete job on the global worker index,
 * so the data is removed later by that job rather than within the request.
 */
package com.melnevo.service.external;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.DeleteExternalAnalysisResultTrigger;
import com.melnevo.index.utils.ExternalUploadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Service for retrieving and deleting external analysis results.
 */
@ASolmeRioService(id = "external-result-upload", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Service for retrieving and deleting external analysis results.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Array", description = "Array of ExternalAnalysisResultsService.ExternalAnalysisCommit Objects describing uploads to the project/branch"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "SUCCESS", description = "Deletes the external upload (identified by branch and timestamp). Returns SUCCESS if the delete was scheduled.")
})
public class ExternalAnalysisResultsService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET, EHttpMethod.DELETE);

		// The permission check depends on the method: deleting needs the external-upload
		// permission, while listing needs only read access to the current project.
		switch (query.getMethod()) {
		case DELETE:
			getPermissions().checkExternalUpload();
			return processDelete(query);
		case GET:
			getPermissions().checkReadCurrentProject();
			return processGet(query);

		default:
			throw new MethodNotSupportedException(query);
		}
	}

	private HttpResult processGet(HttpQuery query) throws StorageException {
		String resultsIndexName = "external-analysis-results";
		// The keys are read from the store itself, so every branch and timestamp pair that holds
		// results is listed, and an empty store yields an empty JSON array.
		List<byte[]> commitKeys = BranchedStoreUtils
				.getCommitKeys(openStoreInProject(resultsIndexName, ExternalAnalysisResultIndex.class));

		ArrayList<ExternalAnalysisCommit> commits = new ArrayList<>();

		for (byte[] commitKeyBytes : commitKeys) {
			// The first element of the pair is the branch name as stored and the second is the
			// commit timestamp.
			Pair<String, Long> commitKey = BranchedStoreUtils.parseCommitKey(commitKeyBytes);

			// Reading at that exact timestamp makes getCommitInfo return the message, partition
			// and user of that upload rather than of the branch head.
			ExternalAnalysisResultIndex resultIndex = openProjectIndex(ExternalAnalysisResultIndex.class,
					HistoryAccessOption.readTimestamp(commitKey.getFirst(), commitKey.getSecond()));

			ExternalAnalysisCommitInfo commitInfo = resultIndex.getCommitInfo();
			// Keys carry the artificial upload branch name, and resolving it against the default
			// branch gives the name the client sees and later passes back to DELETE.
			String resolvedBranchName = ExternalUploadUtils.resolveArtificialToNormalBranchName(commitKey.getFirst(),
					getDefaultBranchName());

			commits.add(new ExternalAnalysisCommit(resolvedBranchName, commitKey.getSecond(), commitInfo));
		}

		return serializeObjectToHttp(commits.toArray(new ExternalAnalysisCommit[0]), query);
	}

	private HttpResult processDelete(HttpQuery query) throws StorageException, BadRequestException {
		// The request fails here when "t" is missing, and parseCommit then reads the branch and
		// timestamp from the parameter's value.
		query.requireParameter("t");
		CommitDescriptor commit = parseCommit(query.getStringParameter("t"));
		// Validating first means an unknown commit is reported as a bad request instead of being
		// queued as a job that has nothing to delete.
		checkIfCommitExists(commit);

		// The job carries the project name and the commit, and the trigger class selects the work
		// the worker runs.
		JobDescriptor deleteJob = new JobDescriptor(getServiceInfo().getProjectName(),
				DeleteExternalAnalysisResultTrigger.class, commit);

		WorkerIndex index = openGlobalIndex(WorkerIndex.class, null);
		index.getExternalSchedulingAccess().scheduleExternalJob(deleteJob);

		// SUCCESS only confirms that the job was queued, not that the results are already gone.
		return SUCCESS;
	}

	private void checkIfCommitExists(CommitDescriptor commit) throws StorageException, BadRequestException {
		// first look up the commit under its artificial branch name
		String defaultBranchName = getDefaultBranchName();
		// Uploads are looked up under their artificial branch first, because that is the name the
		// results are stored under.
		CommitDescriptor artificialCommit = ExternalUploadUtils.resolveNormalToArtificialBranchName(commit,
				defaultBranchName);
		ExternalAnalysisResultIndex resultIndex = openProjectIndex(ExternalAnalysisResultIndex.class,
				HistoryAccessOption.readTimestamp(artificialCommit.getBranchName(), artificialCommit.getTimestamp()));
		ExternalAnalysisCommitInfo commitInfo = resultIndex.getCommitInfo();
		// A match needs the stored commit info to equal the artificial descriptor, so a timestamp
		// at which no upload exists fails here.
		if (commitsMatch(artificialCommit, commitInfo)) {
			return; // artificial name was matched
		}

		// could not resolve the commit to the artificial, fallback to normal name for
		// the default branch
		if (commit.getBranchName().equals(getDefaultBranchName())) {
			// This fallback runs only for the default branch, whose uploads can also be stored
			// under its normal name.
			resultIndex = openProjectIndex(ExternalAnalysisResultIndex.class,
					HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			commitInfo = resultIndex.getCommitInfo();
			if (commitsMatch(commit, commitInfo)) {
				return; // normal name was matched
			}
		}
		// Reached when neither lookup matches, which covers every non-default branch without a
		// matching artificial commit.
		throw new BadRequestException("Commit to be deleted " + commit + " not found.");
	}

	private static boolean commitsMatch(CommitDescriptor commit, ExternalAnalysisCommitInfo commitInfo) {
		// Null commit info means no upload is recorded at that point, and this counts as no match.
		return commitInfo != null && Objects.equals(commit, commitInfo.getCommit());
	}

	/**
	 * Represents a single commit by external analysis files
	 */
	public static class ExternalAnalysisCommit {
		/**
		 * All five values are fixed when the object is built and exposed through getters for
		 * serialization.
		 */
		private String branchName;
		private Long timestamp;
		private String message;
		private String partition;
		private String username;

		/** Creates a new ExternalAnalysisCommit by joining the given arguments. */
		public ExternalAnalysisCommit(String branchName, Long timestamp, ExternalAnalysisCommitInfo commitInfo) {
			this.branchName = branchName;
			this.timestamp = timestamp;
			// The commit info must not be null, since its message, partition and username are
			// copied from it here.
			this.message = commitInfo.getMessage();
			this.partition = commitInfo.getPartition();
			this.username = commitInfo.getUsername();
		}

		/** @return name of the branch this commit belongs to */
		public String getBranchName() {
			return branchName;
		}

		/** @return timestamp of this commit */
		public Long getTimestamp() {
			return timestamp;
		}

		/** @return message of this commit */
		public String getMessage() {
			return message;
		}

		/** @return partition information associated with this commit */
		public String getPartition() {
			return partition;
		}

		/** @return username of the user who added the analysis results */
		public String getUsername() {
			return username;
		}

		@Override
		public String toString() {
			// The timestamp and username are left out of this text form.
			return partition + " " + branchName + " " + message;
		}
	}
}
