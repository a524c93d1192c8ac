/*
 * Handles one user's pre-commit requests for a project, with both methods working on a per-user
 * branch named from the username. A PUT resolves the uploaded parent commit, parses the JSON
 * upload, checks the server limits, and rolls back the user's staging branch. It then sorts the
 * uploaded files into new, changed and deleted ones against the parent's stored texts, writes them
 * as one upload commit to the staging index, and schedules the trigger that picks them up. A GET
 * returns the finding churn only once the branch analysis is live for exactly that staged commit.
 */
package com.melnevo.service.precommit;

import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;
import com.melnevo.index.precommit.PreCommitUploadCommit;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStore;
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
import org.solmerio.engine.service.error.PayloadTooLargeException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * <p>
 * Service that takes a parent commit as target path for performing pre-commit
 * analysis.
 * </p>
 *
 * <p>
 * Consequently, for the pre-commit service the following cases need to be
 * handed:
 * </p>
 *
 * <ol>
 * <li><b>PUT:</b> Set the contents and deleted file paths to scan relative to
 * the parent commit.<br />
 * Create/update branch for specific user and set the parent revision in the
 * store.</li>
 * <li><b>GET:</b> Return a difference to the existing findings.</li>
 * </ol>
 */
@ASolmeRioService(id = "pre-commit", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Service that takes a parent commit as target path for performing pre-commit analysis.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "Name of the branch", description = "Uploads new change data and analyzes them on a user specific branch."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingDelta", description = "Returns a added/removed findings if the analysis is finished, otherwise returns <code>null</code>.") })
public class PreCommitService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only GET and PUT get past this check, so everything below handles just these two
		// methods.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.PUT);

		// Both methods derive the same branch name from the username, so each user has a single
		// pre-commit branch, and a new PUT replaces the data of the previous upload.
		String precommitBranchName = PreCommitUtils.createPrecommitBranchName(getUser().getUsername());

		if (query.getMethod() == EHttpMethod.PUT) {
			// The parent is resolved before the body is read, so an unknown parent commit fails
			// with a bad request even when the upload itself would have been valid.
			ParentedCommitDescriptor parentCommit = getParentCommit(query);
			return putPreCommitData(query, parentCommit, precommitBranchName);
		}

		return getPreCommitResult(query, precommitBranchName);
	}

	private HttpResult getPreCommitResult(HttpQuery query, String precommitBranchName) throws StorageException {
		// The delta stays null unless the analysis has finished, and the client gets that
		// serialized null as its signal that no result is ready yet.
		FindingDelta delta = null;
		Optional<? extends CommitDescriptor> commit = getLatestCommitIfAnalyzed(precommitBranchName);

		if (commit.isPresent()) {
			FindingChurnListIndex findingChurnListIndex = openProjectIndex(FindingChurnListIndex.class, null);
			// A finished commit without a churn entry still yields an empty delta rather than
			// null, so the client can tell it apart from an analysis that is still running.
			delta = convertToDelta(findingChurnListIndex.getEntry(commit.get()));
		}

		return serializeObjectToHttp(delta, query);
	}

	/**
	 * Returns the current commit on the given {@code precommitBranchName} if and
	 * only if the analysis for that commit is in state LIVE_ANALYSIS.
	 */
	private Optional<? extends CommitDescriptor> getLatestCommitIfAnalyzed(String precommitBranchName)
			throws StorageException {
		BranchAnalysisStateIndex analysisStateIndex = openProjectIndex(BranchAnalysisStateIndex.class, null);
		AnalysisState analysisState = analysisStateIndex.getAnalysisState(precommitBranchName);
		// An analysis state that is missing or not yet live means no result, even when the staging
		// index still holds a commit.
		if (analysisState == null || analysisState.getState() != EAnalysisState.LIVE_ANALYSIS) {
			// To prevent the front end from showing results for this
			// user from previous commits being
			// analyzed.
			return Optional.empty();
		}

		PreCommitUploadStagingIndex stagingIndex = openProjectIndex(PreCommitUploadStagingIndex.class,
				HistoryAccessOption.readHead(precommitBranchName));

		// The staged commit's timestamp must equal the analysis state's timestamp. If a newer
		// upload has been staged after the older one went live, the two differ and the result
		// stays empty.
		return Optional.ofNullable(stagingIndex.getCommitInfo()).map(CommitAssociatedObjectBase::getCommit)
				.filter(commit -> commit.getTimestamp() == analysisState.getTimestamp());
	}

	private static FindingDelta convertToDelta(FindingChurnList findingChurn) {
		if (findingChurn == null) {
			// The three lists follow the constructor order used below: added findings, findings in
			// changed code, removed findings.
			return new FindingDelta(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
		}
		return new FindingDelta(findingChurn.getAddedFindings(), findingChurn.getFindingsInChangedCode(),
				findingChurn.getRemovedFindings());
	}

	private HttpResult putPreCommitData(HttpQuery query, ParentedCommitDescriptor parentCommit,
			String precommitBranchName) throws StorageException, ServiceException {
		PreCommitUploadData uploadData = parseUploadData(query);

		// Besides counting files and checking sizes, this call records the current time for the
		// user when the time limit holds. An upload rejected for being too soon therefore does not
		// reset the user's clock.
		List<String> limitViolations = PreCommitLimitsChecker.getLimitViolations(getUser().getUsername(), uploadData,
				getServiceInfo().getGlobalStorageSystem());
		if (!limitViolations.isEmpty()) {
			// Each violation goes on its own line starting with "* ", so two violations become a
			// two-line bullet list in the error message.
			String message = StringUtils.prefixLines(
					StringUtils.concat(limitViolations, StringUtils.LINE_SEPARATOR), "* ", true);
			// A violation of the time limit is reported through this same payload-too-large error
			// as the count and size limits.
			throw new PayloadTooLargeException(message);
		}

		prepareDataAndScheduleAnalysis(parentCommit, uploadData);
		return createTextResult(precommitBranchName);
	}

	private void prepareDataAndScheduleAnalysis(ParentedCommitDescriptor parentCommit, PreCommitUploadData uploadData)
			throws StorageException {
		// The rollback runs before the new commit info is written, so the staging branch never
		// mixes files from an older upload with the new one.
		performRollback();

		PairList<String, String> newFiles = new PairList<>();
		PairList<String, String> changedFiles = new PairList<>();
		List<String> deletedFiles = new ArrayList<>();

		Set<ELanguage> supportedLanguages = getSupportedLanguages();
		// The three collections are filled in place. Files whose language is not in the supported
		// set never reach the upload commit.
		determineChangedFiles(uploadData, parentCommit, supportedLanguages, newFiles, changedFiles,
				deletedFiles);

		PreCommitUploadCommit uploadCommit = new PreCommitUploadCommit(
				getUser().getUsername(), parentCommit, newFiles, changedFiles, deletedFiles);

		// The commit info is written on the head of the upload commit's branch, at the upload
		// commit's own timestamp.
		PreCommitUploadStagingIndex stagingIndex = openProjectIndex(PreCommitUploadStagingIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(uploadCommit.getCommit().getBranchName(),
						uploadCommit.getTimestamp()));
		stagingIndex.setCommitInfo(uploadCommit);

		// The trigger is inserted only after the commit info has been stored, so the retriever
		// finds the new upload once it runs.
		schedulePreCommitUploadChangeRetriever();
	}

	/**
	 * Reverts all changes made to the given Melnevo branch to include the data
	 * from just the parent commit. Implicitly deletes all files not present in the
	 * parent commit.
	 */
	private void performRollback() throws StorageException {
		Map<String, Long> timestampByBranch = new HashMap<>();

		String preCommitBranch = PreCommitUtils.createPrecommitBranchName(getUser().getUsername());
		// The branch is mapped to timestamp 1, and the same value seeds the rollback job's commit
		// below.
		timestampByBranch.put(preCommitBranch, 1L);

		IStore rawStore = openStoreInProject("pre-commit-staging",
						PreCommitUploadStagingIndex.class);
		BranchedStoreUtils.performRollback(rawStore, timestampByBranch);

		// The store rollback is followed by a scheduled rollback job for the same branch.
		scheduleRollback(new CommitDescriptor(preCommitBranch, 1L), preCommitBranch);
	}

	private void scheduleRollback(CommitDescriptor parentCommit, String branchName) throws StorageException {
		// The job commit sits one step after the given commit, so a parent at timestamp 1 gives a
		// rollback commit at 2.
		CommitDescriptor rollbackCommit = new CommitDescriptor(branchName,
				parentCommit.getTimestamp() + 1);
		JobDescriptor rollbackJob = new JobDescriptor(getServiceInfo().getProjectName(), RollbackTrigger.class,
				rollbackCommit);
		// The job is queued in the global worker index under this project's name.
		getWorkerIndex().getExternalSchedulingAccess().scheduleExternalJob(rollbackJob);
	}

	/**
	 * Determines the new, changed and deleted files of the upload relative to the
	 * parent commit, considering only files of supported languages.
	 */
	private void determineChangedFiles(PreCommitUploadData uploadData, ParentedCommitDescriptor realParent,
			Set<ELanguage> supportedLanguages,
			PairList<String, String> newFiles, PairList<String, String> changedFiles,
			List<String> deletedFiles) throws StorageException {

		BasicTokenElementIndex basicTokenElementIndex = openProjectIndex(
				BasicTokenElementIndex.class,
				HistoryAccessOption.readTimestamp(realParent.getBranchName(), realParent.getTimestamp()));

		// Deleted and uploaded paths are merged into one set, so a path named in both is looked up
		// only once. The list keeps the order that the zip relies on to pair each path with its
		// value.
		List<String> filesInPreCommitData = new ArrayList<>(CollectionUtils.unionSet(uploadData
				.getDeletedUniformPaths(), uploadData.getUniformPathToContentMap().keySet()));
		PairList<String, BasicTokenElementInfo> existingFiles = PairList.zip(filesInPreCommitData,
				basicTokenElementIndex.getValues(filesInPreCommitData));

		Map<String, BasicTokenElementInfo> filesToElementInfo = existingFiles.toMap();

		for (String deletedFilePath : uploadData.getDeletedUniformPaths()) {
			if (!supportedLanguages.contains(ELanguage.fromPath(deletedFilePath))) {
				continue;
			}

			// A deletion counts only when the file exists at the parent commit. Deleting a path
			// the parent never had is dropped.
			if (filesToElementInfo.get(deletedFilePath) != null) {
				deletedFiles.add(deletedFilePath);
			}
		}

		for (Map.Entry<String, String> pathAndContent : uploadData.getUniformPathToContentMap().entrySet()) {
			String uniformPath = pathAndContent.getKey();
			// Line separators are normalized before the comparison, so content that differs only
			// in line endings from the stored text is not counted as changed.
			String currentContent = StringUtils.normalizeLineSeparatorsPlatformIndependent(pathAndContent
					.getValue());

			if (!supportedLanguages.contains(ELanguage.fromPath(uniformPath))) {
				continue;
			}

			BasicTokenElementInfo oldElementInfo = filesToElementInfo.get(uniformPath);
			// A path without an entry at the parent is a new file. A path whose normalized text
			// equals the stored text is in neither list.
			if (oldElementInfo == null) {
				newFiles.add(uniformPath, currentContent);
			} else if (!currentContent.equals(oldElementInfo.getText())) {
				changedFiles.add(uniformPath, currentContent);
			}
		}
	}

	private Set<ELanguage> getSupportedLanguages() throws StorageException {
		MetaIndex projectMetaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration configuration = projectMetaIndex
				.getValue(ProjectConfiguration.class);

		AnalysisProfile profile = configuration.getEmbeddedProfile();
		// Without an embedded profile the set is empty, so every uploaded file is skipped and the
		// upload commit carries three empty lists.
		if (profile == null) {
			return new HashSet<>();
		}

		return profile.getLanguages();
	}

	private ParentedCommitDescriptor getParentCommit(HttpQuery query)
			throws StorageException, BadRequestException {
		CommitDescriptorIndex commitDescriptorIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		// The request target is parsed as the parent commit, and the index supplier is used to
		// resolve it.
		CommitDescriptor uploadedParent = parseCommit(query.getTarget(), () -> commitDescriptorIndex);

		Optional<CommitDescriptor> actualParent = commitDescriptorIndex.getFirstActualCommitBefore(
				uploadedParent, 0L);

		// If no actual commit is found, the bad request names the parent as uploaded rather than
		// any resolved one.
		return commitDescriptorIndex.getCommit(actualParent
				.orElseThrow(() -> new BadRequestException(
						"Could not find commit in Melnevo for given parent : " + uploadedParent)));
	}

	/**
	 * Triggers the data retrieval for the pre-commit upload and let's the worker
	 * pick like other anyway trigger service.
	 */
	private void schedulePreCommitUploadChangeRetriever() throws StorageException {
		// The trigger is identified by the simple class name of the retriever, so it is started
		// like any other externally triggered job of the project.
		getWorkerIndex().getExternalSchedulingAccess().insertExternallyStartedTrigger(
				getServiceInfo().getProjectName(), PreCommitUploadChangeRetriever.class.getSimpleName());
	}

	/** Returns way to the worker index for scheduling triggers. */
	private WorkerIndex getWorkerIndex() throws StorageException {
		// The worker index is opened from the global partition of the root storage system, not
		// from the project storage.
		WorkerIndex workerIndex = IndexUtils.getGlobalPartition(getServiceInfo().getRootStorageSystemProvider())
				.openGlobalIndex(WorkerIndex.class, null);
		return workerIndex;
	}

	/** Parses pre-commit upload data from request. */
	private static PreCommitUploadData parseUploadData(HttpQuery query) throws BadRequestException {
		try {
			String content = query.getContent();

			// An empty body is rejected before deserializing, with a message naming the expected
			// payload type.
			if (StringUtils.isEmpty(content)) {
				throw new BadRequestException("Request content is empty. Must provide data of type "
						+ PreCommitUploadData.class.getSimpleName());
			}

			PreCommitUploadData uploadData = JsonUtils.deserializeFromJsonWithNullCheck(content,
					PreCommitUploadData.class);

			// A body that parses but fails validation is rejected and hints that some fields are
			// not set.
			if (!uploadData.isValid()) {
				throw new BadRequestException("Upload could not successfully be validated. Are all fields of "
						+ PreCommitUploadData.class.getSimpleName() + " set?");
			}

			return uploadData;
		} catch (SolmeRioException e) {
			throw new BadRequestException("Could not parse request content. Must be of type "
					+ PreCommitUploadData.class.getSimpleName(), e);
		}
	}
}
