package com.melnevo.service.external;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.DeleteExternalAnalysisResultTrigger;
import com.melnevo.index.utils.ExternalUploadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageUtils;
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
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Lists and deletes existing external uploads, i.e. uploads of independent analyses results for a project.
 */
@ASolmeRioService(id = "external-result-upload", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for retrieving and deleting external analysis results.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Array", description = "Array of ExternalAnalysisResultsService.ExternalAnalysisCommit Objects describing uploads to the project/branch"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "SUCCESS", description = "Deletes the external upload (identified by branch and timestamp). Returns SUCCESS if the delete was scheduled.") })
public class ExternalAnalysisResultsService extends SolmeRioServiceBase {

	/** Processes a request. */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only GET and DELETE get past this check, and it runs before any permission check. The
		// default case below is therefore reached only if this check lets another method through.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.DELETE);

		switch (query.getMethod()) {
		case DELETE:
			// Deleting needs the external-upload permission rather than read access, because it
			// schedules a job that removes stored results.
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
		IStore rawStore = openStoreInProject("external-analysis-results", ExternalAnalysisResultIndex.class);
		// we fetch the timestamp keys for all branches to get unique (branch,timestamp) tuples over all branches.
		List<byte[]> keys = BranchedStoreUtils.getCommitKeys(rawStore);
		// we want to fetch the stored commit info entry, not the ExternalAnalysisResultInfo
		keys = CollectionUtils.map(keys, key -> BranchCommitReadingStore
				.commitEntryKey(BranchedStoreUtils.extractCommitNameFromCommitKey(key),
						StringUtils.stringToBytes("#-#commit#-#")));

		// All commit entries are read in one batch. Stored values may be deduplication references,
		// so they are resolved before deserialization.
		List<byte[]> values = rawStore.get(keys);
		BranchedStoreUtils.batchResolveDeduplicationReferences(rawStore, values);
		// This is read once outside the loop and used to map each artificial branch name back to
		// the branch name shown to users.
		String defaultBranchName = getDefaultBranchName();

		// Uploads are grouped per partition, one info per distinct partition. Commits are appended
		// in the order of the store keys.
		Map<String, ExternalAnalysisPartitionInfo> partitionToInfo = new HashMap<>();
		for (byte[] value : values) {
			ExternalAnalysisCommitInfo commitInfo = (ExternalAnalysisCommitInfo) StorageUtils.deserialize(value);

			// resolve artificial branch name to 'normal' branch name
			String resolvedBranchName = ExternalUploadUtils
					.resolveArtificialToNormalBranchName(commitInfo.getCommit().getBranchName(), defaultBranchName);

			partitionToInfo
					.computeIfAbsent(commitInfo.getPartition(), ExternalAnalysisPartitionInfo::new)
					.add(resolvedBranchName, commitInfo);
		}

		// Partitions are sorted by name, while commits within a partition keep store order. A
		// store without uploads yields an empty array.
		return serializeObjectToHttp(CollectionUtils.sort(partitionToInfo.values()), query);
	}

	private HttpResult processDelete(HttpQuery query) throws StorageException, BadRequestException {
		// "t" names the commit to delete in the form parseCommit reads. Without it the request is
		// rejected before anything is scheduled.
		query.requireParameter("t");

		CommitDescriptor commit = parseCommit(query.getStringParameter("t"));

		// check if commit exists (only the HEAD commits are checked)
		checkIfCommitExists(commit);

		// Deletion runs later as a worker job, so SUCCESS only means the job was scheduled.
		JobDescriptor job = new JobDescriptor(getServiceInfo().getProjectName(),
				DeleteExternalAnalysisResultTrigger.class, commit);
		openGlobalIndex(WorkerIndex.class, null).getExternalSchedulingAccess().scheduleExternalJob(job);

		return SUCCESS;
	}

	/**
	 * Checks if commit to be deleted exists in our index. Only the HEAD commit of the artificial branch and, for the
	 * default branch, of the branch itself is checked.
	 */
	private void checkIfCommitExists(CommitDescriptor commit) throws StorageException, BadRequestException {
		String defaultBranchName = getDefaultBranchName();
		// The commit is first mapped to the artificial branch on which uploads are stored.
		CommitDescriptor artificialCommit = ExternalUploadUtils.resolveNormalToArtificialBranchName(commit, defaultBranchName);

		// This reads the index as of exactly that timestamp. Only an upload whose commit equals
		// the requested one passes commitsMatch.
		ExternalAnalysisResultIndex resultIndex = openProjectIndex(ExternalAnalysisResultIndex.class,
				HistoryAccessOption.readTimestamp(artificialCommit.getBranchName(), artificialCommit.getTimestamp()));

		ExternalAnalysisCommitInfo commitInfo = resultIndex.getCommitInfo();
		if (commitsMatch(artificialCommit, commitInfo)) {
			return;
		}

		// For the default branch the results may also sit on the branch itself, so the unmapped
		// commit is tried as a second chance.
		if (commit.getBranchName().equals(getDefaultBranchName())) {
			resultIndex = openProjectIndex(ExternalAnalysisResultIndex.class,
					HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			commitInfo = resultIndex.getCommitInfo();
			if (commitsMatch(commit, commitInfo)) {
				return;
			}
		}

		throw new BadRequestException(
				"Commit to be deleted " + commit + " not found.");
	}

	// A null commitInfo means nothing is stored at that point and counts as no match.
	private static boolean commitsMatch(CommitDescriptor commit, ExternalAnalysisCommitInfo commitInfo) {
		// only the commit descriptor is compared, no other attributes
		return commitInfo != null && Objects.equals(commit, commitInfo.getCommit());
	}

	/** Result structure for returning the response object. */
	public static class ExternalAnalysisPartitionInfo implements Comparable<ExternalAnalysisPartitionInfo> {

		/**
		 * The partition name is also the only sort key.
		 */
		private final String partition;
		/** Size of the externally uploaded data (number of file paths). */
		private int overallDeltaSize = 0;
		private final List<ExternalAnalysisCommit> commits = new ArrayList<>();

		/**
		 * Constructor.
		 */
		public ExternalAnalysisPartitionInfo(String name) {
			partition = name;
		}

		/** Adds the given commit info. */
		public void add(String resolvedBranchName, ExternalAnalysisCommitInfo commitInfo) {
			commits.add(new ExternalAnalysisCommit(resolvedBranchName, commitInfo));
			// This sums the file deltas of all commits in the partition. For example, uploads
			// touching 3 and 5 paths give 8.
			overallDeltaSize += commitInfo.getFileDelta().size();
		}

		/** @see #partition */
		public String getPartition() {
			return partition;
		}

		/** @see #commits */
		public List<ExternalAnalysisCommit> getCommits() {
			return commits;
		}

		/**
		 * Infos are ordered by partition name only, so two infos for the same partition compare as
		 * equal.
		 */
		@Override
		public int compareTo(ExternalAnalysisPartitionInfo other) {
			return partition.compareTo(other.partition);
		}

	}

	/** Result structure for returning the response object. */
	public static class ExternalAnalysisCommit {

		/** Resolved branch name of commit. */
		private String branchName;

		/** Timestamp of the commit. */
		private long timestamp;

		/** Commit Message for this commit. */
		private String message;

		/** Username associated with this commit. */
		private String username;

		/**
		 * Constructor.
		 */
		public ExternalAnalysisCommit(String branchName, ExternalAnalysisCommitInfo commitInfo) {
			this.branchName = branchName;
			timestamp = commitInfo.getCommit().getTimestamp();
			message = commitInfo.getMessage();
			username = commitInfo.getUsername();
		}

		@Override
		public String toString() {
			return timestamp + "@" + branchName + " " + username + " " + message;
		}

	}
}
