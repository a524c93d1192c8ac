package com.melnevo.service.external.input;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.LateExternalUploadScheduleOption;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.utils.ExternalUploadUtils;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Session-based external analysis result upload service base class.
 */
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.PUT, name = SessionBasedExternalAnalysisServiceBase.DEFAULT_BRANCH_PARAMETER, required = false, description =
        "The name of the default branch that should be assumed for this upload (in case the "
                + "repository is not yet in a position to provide it).")
public abstract class SessionBasedExternalAnalysisServiceBase extends ExternalUploadServiceBase {

	/**
	 * The name of the mandatory message parameter.
	 */
	public static final String MESSAGE_PARAMETER_NAME = "message";

	/**
	 * The name of the mandatory partition parameter.
	 */
	public static final String PARTITION_PARAMETER_NAME = "partition";

	/**
	 * The name of the optional default branch name parameter
	 */
	public static final String DEFAULT_BRANCH_PARAMETER = "default-branch";

	/**
	 * The description of the mandatory message parameter.
	 */
	public static final String MESSAGE_PARAMETER_DESCRIPTION =
			"A message that describes the external analysis, similar to a commit message.";

	/**
	 * The description of the mandatory partition parameter.
	 */
	public static final String PARTITION_PARAMETER_DESCRIPTION =
			"The name of the logical partition to "
					+ "store the results into. All existing data in this partition will be invalidated. A partition typically corresponds "
					+ "to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions.";

	/**
	 * The name of the optional move to last commit parameter.
	 */
	public static final String MOVE_TO_LAST_COMMIT_PARAMETER_NAME = "movetolastcommit";

	/**
	 * Lock that must be locked when adjusting the session store to avoid
	 * concurrency problems.
	 */
	private static final String SESSION_LOCK_NAME = "session-adjustment-lock";

	/** Creates and initializes the session, using the move to last commit parameter from the query. */
	protected ExternalAnalysisSessionInfo createSession(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, ServiceException {
		// Reads the move-to-last-commit flag from the query so that subclasses only need to pass
		// the query and the index.
		return createSession(query, sessionIndex, getShouldMoveToLastCommit(query));
	}

	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		return openStoreInProject("external-analysis-results", ExternalAnalysisResultIndex.class);
	}

	/** Creates and initializes the session. */
	protected ExternalAnalysisSessionInfo createSession(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex, boolean moveToLastCommit)
			throws StorageException, ServiceException {

		// lock to ensure that no other client tries to create a session at
		// the same time, potentially leading to problems with duplicate or
		// conflicting commit IDs.
		Lock lock = getServiceInfo().getLockProvider().obtainLock(SESSION_LOCK_NAME);
		lock.lock();
		try {
			String message = getMessage(query);
			String partition = getPartition(query);

			// An invalid partition name is rejected before any commit is computed or the session
			// index is read.
			ExternalAnalysisPartitionIndex.validatePartitionName(partition);

			CommitDescriptor commit = getArtificialCommit(query);

			commit = getCorrectedCommit(commit);
			// Uniqueness is checked last, on exactly the commit that is stored below, so no later
			// step can turn it back into a commit another session already uses.
			commit = getUniqueSessionCommit(commit, sessionIndex);

			// The session is stored while the lock is still held. This reserves the chosen commit
			// before any other caller can run the uniqueness check.
			return sessionIndex.createSessionInfoForCommit(commit, getUser().getUsername(), message, partition, moveToLastCommit);
		} finally {
			// Unlocking in finally also covers a missing message or partition, a bad partition
			// name and storage errors. Otherwise one failed request would block every later
			// session creation.
			lock.unlock();
		}
	}

	/**
	 * Make sure that the given commit is not used by any other upload
	 * session yet!
	 */
	private static CommitDescriptor getUniqueSessionCommit(
			CommitDescriptor commit, ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException {
		// adjust timestamp as long as there's a session with the
		// same timestamp.
		while (sessionIndex.getSessionIdByCommit(commit) != null) {
			// Each clash moves the timestamp one step later. The loop stops at the first commit no
			// session owns, so if the next two steps from the requested timestamp are taken, the
			// new session lands on the third.
			commit = commit.cloneWithIncrementedTimestamp();
		}
		return commit;
	}

	/**
	 * Obtains the partition parameter from the query. If this does not exist in the parameter list, a {@link BadRequestException} is thrown.
	 */
	protected String getPartition(HttpQuery query) throws BadRequestException {
		query.requireParameter(PARTITION_PARAMETER_NAME);
		return query.getStringParameter(PARTITION_PARAMETER_NAME);
	}

	/**
	 * Obtains the message parameter from the query. If this does not exist in the parameter list, a {@link BadRequestException} is thrown.
	 */
	protected String getMessage(HttpQuery query) throws BadRequestException {
		query.requireParameter(MESSAGE_PARAMETER_NAME);
		return query.getStringParameter(MESSAGE_PARAMETER_NAME);
	}

	/**
	 * Gets the value of the move to last commit parameter.
	 */
	protected boolean getShouldMoveToLastCommit(HttpQuery query) {
		return query.getBooleanParameter(MOVE_TO_LAST_COMMIT_PARAMETER_NAME);
	}

	/**
	 * Get the default branch name from query parameters.
	 *
	 * @return default branch name or the project's default branch name if no default branch name was supplied
	 */
	protected String getDefaultBranchName(HttpQuery query) throws StorageException {
		String defaultBranchname = query.getStringParameter(DEFAULT_BRANCH_PARAMETER);

		// An empty value counts as absent and falls back to the project's default branch.
		if (StringUtils.isEmpty(defaultBranchname)) {
			return getDefaultBranchName();
		} else {
			return defaultBranchname;
		}
	}

	/**
	 * Inserts the given import infos into the index for the given session.
	 */
	protected void insertImportInfos(ExternalAnalysisImportSessionIndex sessionIndex, ExternalAnalysisSessionInfo session,
									 ExternalAnalysisImportInfos importInfos)
			throws StorageException {
		sessionIndex.insertImportInfos(session.getSessionId(), importInfos);
	}

	/**
	 * Commits and closes the given session. Schedule importing the data into the
	 * index by telling the index scheduling infrastructure to execute the
	 * {@link IntegrateImportedAnalysisResultsTrigger} job.
	 */
	protected void commitSession(ExternalAnalysisImportSessionIndex sessionIndex, ExternalAnalysisSessionInfo session,
								 HttpQuery query) throws StorageException {
		session.setCommitted();
		// The committed state is written back before the delay decision. A delayed late upload is
		// therefore stored as committed too, and getOpenSession refuses further writes to it.
		sessionIndex.setSessionInfo(session.getSessionId(), session);

		// An upload is delayed only if it is late and a schedule is configured. A late upload with
		// no schedule is integrated immediately, like any other upload.
		if (isLateUpload(session) && isLateUploadScheduleOptionConfigured()) {
			getLogger().warn("Delaying late external upload: " + session);
		} else {
			scheduleIntegrationJob(session, query);
		}
	}

	/**
	 * Check if the commit timestamp at which the upload was registered is {@code n}
	 * minutes older than the newest log entry, where {@code n} is the age threshold
	 * configured via {@link LateExternalUploadScheduleOption}.
	 */
	private boolean isLateUpload(ExternalAnalysisSessionInfo session) throws StorageException {
		long timestamp = session.getArtificialCommit().getTimestamp();

		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class,
				null);
		long latestCommitTimestamp = repositoryLogIndex.getNewestTimestamp();

		ServerOptionIndex serverOptionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());
		int ageThresholdMinutes = LateExternalUploadScheduleOption.getAgeThreshold(serverOptionIndex);

		// The comparison is strict. With the newest commit at 10,000,000 ms and a 1-minute
		// threshold (60,000 ms), the cutoff is 9,940,000: a timestamp of 9,939,999 is late, and
		// 9,940,000 is not.
		return timestamp < latestCommitTimestamp - DateUtils.minutesToMilliseconds(ageThresholdMinutes);
	}

	private boolean isLateUploadScheduleOptionConfigured() throws StorageException {
		ServerOptionIndex serverOptionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());
		String uploadSchedule = LateExternalUploadScheduleOption.getUploadSchedule(serverOptionIndex);
		// A null or empty schedule means the delay option is off.
		return !StringUtils.isEmpty(uploadSchedule);
	}

	private void scheduleIntegrationJob(ExternalAnalysisSessionInfo session, HttpQuery query) throws StorageException {
		JobDescriptor integrationJob = new JobDescriptor(
				getServiceInfo().getProjectName(), IntegrateImportedAnalysisResultsTrigger.class,
				ExternalUploadUtils.resolveArtificialToNormalBranchName(session.getArtificialCommit(),
						getDefaultBranchName(query)));
		// The job's branch comes from the session's artificial commit, resolved with the
		// default-branch parameter of this request, so that parameter decides which branch is
		// integrated.
		openGlobalIndex(WorkerIndex.class, null).getExternalSchedulingAccess()
				.scheduleExternalJob(integrationJob);
	}

	/**
	 * Get access options for a commit, converting the artificial commit id into a real one.
	 */
	protected HistoryAccessOption getAccessOptionForDefaultBranch(CommitDescriptor commit)
			throws StorageException {
		// The artificial branch is resolved first, so the read option always names a real branch.
		CommitDescriptor defaultBranchCommit = resolveArtificialToNormalBranchName(commit);
		return HistoryAccessOption.readTimestamp(defaultBranchCommit.getBranchName(), defaultBranchCommit.getTimestamp());
	}

}
