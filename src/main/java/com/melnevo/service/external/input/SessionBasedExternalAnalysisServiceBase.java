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
 * Services that deal with analysis results from a user-provided external analysis. These results must not be physical
 * files or sources, but are processed differently.
 */
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.PUT, name = SessionBasedExternalAnalysisServiceBase.DEFAULT_BRANCH_PARAMETER, required = false, description = "The name of the default branch that should be assumed for this upload (in case the repository is not yet in a position to provide it).")
public abstract class SessionBasedExternalAnalysisServiceBase extends ExternalUploadServiceBase {

	/** The name of the message parameter. */
	public static final String MESSAGE_PARAMETER_NAME = "message";

	/** The name of the partition parameter. */
	public static final String PARTITION_PARAMETER_NAME = "partition";

	/** The name of the default branch name parameter. */
	public static final String DEFAULT_BRANCH_PARAMETER = "default-branch";

	/** The description of the message parameter. */
	public static final String MESSAGE_PARAMETER_DESCRIPTION = "A message that describes the external analysis, similar to a commit message.";

	/** The description of the partition parameter. */
	public static final String PARTITION_PARAMETER_DESCRIPTION = "The name of the logical partition to store the results into. All existing data in this partition will be invalidated. A partition typically corresponds to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions.";

	/** The name of the adjust timestamp parameter. */
	public static final String ADJUST_TIMESTAMP_PARAMETER_NAME = "adjusttimestamp";

	/** The description of the adjust timestamp parameter. */
	public static final String ADJUST_TIMESTAMP_PARAMETER_DESCRIPTION = "If given and true, the timestamp will be increased to the next free timestamp in case there is already a commit at the given timestamp of the branch.";

	/**
	 * The name of the move to last commit query parameter. Enforces that the session is stored at the latest commit on
	 * the provided timestamp, even though there are later commits.
	 */
	public static final String MOVE_TO_LAST_COMMIT_PARAMETER_NAME = "movetolastcommit";

	/** Name of the lock that serializes session creation. */
	private static final String SESSION_LOCK_NAME = "session-adjustment-lock";

	/** Create a new session for the given commit. */
	protected ExternalAnalysisSessionInfo createSession(HttpQuery query,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, ServiceException {
		// The move-to-last-commit choice comes from the query parameter of the same name.
		return createSession(query, sessionIndex, getShouldMoveToLastCommit(query));
	}

	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		return openStoreInProject("external-analysis-results",
				ExternalAnalysisResultIndex.class);
	}

	/**
	 * Create a new session for the given commit, if moveToLastCommit is set, the session will be stored at the latest
	 * commit on the provided timestamp, even though there are later commits.
	 */
	protected ExternalAnalysisSessionInfo createSession(HttpQuery query,
			ExternalAnalysisImportSessionIndex sessionIndex, boolean moveToLastCommit) throws StorageException,
			ServiceException {
		// One global lock is shared by all sessions. Without it, two concurrent requests could
		// both find the same commit free in getUniqueSessionCommit and then create two sessions on
		// one commit.
		Lock lock = getServiceInfo().getLockProvider().obtainLock(SESSION_LOCK_NAME);
		lock.lock();
		try {
			String message = getMessage(query);
			String partition = getPartition(query);
			ExternalAnalysisPartitionIndex.validatePartitionName(partition);

			// The order matters. The commit is first taken from the query and then corrected.
			// Uniqueness is enforced last, so the correction step cannot move a commit back onto
			// an occupied timestamp.
			CommitDescriptor commit = getArtificialCommit(query);
			commit = getCorrectedCommit(commit);
			commit = getUniqueSessionCommit(commit, sessionIndex);

			return sessionIndex.createSessionInfoForCommit(commit, getUser().getUsername(), message, partition,
					moveToLastCommit);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Steps the timestamp forward until no session exists at that commit. For example, if sessions
	 * already exist at T and at the next timestamp, a request for T ends up two steps later. This
	 * check is only race-free while the session lock is held.
	 */
	private static CommitDescriptor getUniqueSessionCommit(CommitDescriptor commit,
			ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException {
		while (sessionIndex.getSessionIdByCommit(commit) != null) {
			commit = commit.cloneWithIncrementedTimestamp();
		}
		return commit;
	}

	/** Return the partition name. */
	protected String getPartition(HttpQuery query) throws BadRequestException {
		// A missing partition fails the request with a bad request before any session is created.
		query.requireParameter(PARTITION_PARAMETER_NAME);
		return query.getStringParameter(PARTITION_PARAMETER_NAME);
	}

	/** Return the message for the session. */
	protected String getMessage(HttpQuery query) throws BadRequestException {
		// A missing message fails the request the same way as a missing partition.
		query.requireParameter(MESSAGE_PARAMETER_NAME);
		return query.getStringParameter(MESSAGE_PARAMETER_NAME);
	}

	/** Return whether the timestamp should be adjusted in case there is already a commit recent. */
	protected boolean getShouldAdjust(HttpQuery query) {
		return query.getBooleanParameter(ADJUST_TIMESTAMP_PARAMETER_NAME);
	}

	/**
	 * Return whether the session should be stored at the latest commit on the provided timestamp, even though there are
	 * later commits.
	 */
	protected boolean getShouldMoveToLastCommit(HttpQuery query) {
		return query.getBooleanParameter(MOVE_TO_LAST_COMMIT_PARAMETER_NAME);
	}

	/** Returns the default branch name. */
	protected String getDefaultBranchName(HttpQuery query) throws StorageException {
		// An empty value falls back to the project's default branch rather than being used as a
		// branch name.
		String defaultBranchname = query.getStringParameter(DEFAULT_BRANCH_PARAMETER);
		if (StringUtils.isEmpty(defaultBranchname)) {
			return getDefaultBranchName();
		}

		return defaultBranchname;
	}

	/** Insert/defer the import infos into the session. */
	protected void insertImportInfos(ExternalAnalysisImportSessionIndex sessionIndex,
			ExternalAnalysisSessionInfo session, ExternalAnalysisImportInfos importInfos) throws StorageException {
		sessionIndex.insertImportInfos(session.getSessionId(), importInfos);
	}

	/** Commit the session and schedule integration job. */
	protected void commitSession(ExternalAnalysisImportSessionIndex sessionIndex, ExternalAnalysisSessionInfo session,
			HttpQuery query) throws StorageException {
		// The committed state is stored before any job is scheduled, so the integration job reads
		// the committed session.
		session.setCommitted();
		sessionIndex.setSessionInfo(session.getSessionId(), session);

		// Both conditions are required. A late upload is only held back when a late upload
		// schedule is configured; otherwise it is integrated right away like any other upload.
		if (isLateUpload(session) && isLateUploadScheduleOptionConfigured()) {
			getLogger().warn("Delaying late external upload: " + session);
		} else {
			scheduleIntegrationJob(session, query);
		}
	}

	/** Returns whether the given import session is a late upload or not. */
	private boolean isLateUpload(ExternalAnalysisSessionInfo session) throws StorageException {
		long timestamp = session.getArtificialCommit().getTimestamp();
		RepositoryLogIndex repositoryLogIndex =
				openProjectIndex(RepositoryLogIndex.class, null);
		long latestCommitTimestamp = repositoryLogIndex.getNewestTimestamp();
		ServerOptionIndex serverOptionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());
		int ageThresholdMinutes = LateExternalUploadScheduleOption.getAgeThreshold(serverOptionIndex);
		// A session counts as late when its timestamp is older than the newest repository commit
		// minus the age threshold. For example, with the newest commit at 10:00 and a threshold of
		// 60 minutes, anything before 09:00 is late, and 09:00 itself is not.
		return timestamp < (latestCommitTimestamp - DateUtils.minutesToMilliseconds(ageThresholdMinutes));
	}

	/**
	 * Returns <code>true</code> if the {@link LateExternalUploadScheduleOption} is not <code>null</code> or empty on
	 * the {@link ServerOptionIndex}.
	 */
	private boolean isLateUploadScheduleOptionConfigured() throws StorageException {
		ServerOptionIndex serverOptionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());
		String uploadSchedule = LateExternalUploadScheduleOption.getUploadSchedule(serverOptionIndex);
		// A schedule value that is empty counts as not configured.
		return !StringUtils.isEmpty(uploadSchedule);
	}

	/** Schedule the integration job. */
	private void scheduleIntegrationJob(ExternalAnalysisSessionInfo session, HttpQuery query) throws StorageException {
		// The job targets the normal branch resolved from the artificial commit. The
		// default-branch query parameter is used when the repository cannot provide one.
		JobDescriptor integrationJob = new JobDescriptor(getServiceInfo().getProjectName(),
				IntegrateImportedAnalysisResultsTrigger.class,
				ExternalUploadUtils.resolveArtificialToNormalBranchName(session.getArtificialCommit(),
						getDefaultBranchName(query)));
		openGlobalIndex(WorkerIndex.class, null).getExternalSchedulingAccess().scheduleExternalJob(integrationJob);
	}

	/**
	 * Returns the history access option for the default branch.
	 */
	protected HistoryAccessOption getAccessOptionForDefaultBranch(CommitDescriptor commit) throws StorageException {
		// Reads history on the resolved normal branch at the commit's timestamp, not on the
		// artificial branch.
		CommitDescriptor defaultBranchCommit = resolveArtificialToNormalBranchName(commit);

		return HistoryAccessOption.readTimestamp(defaultBranchCommit.getBranchName(),
				defaultBranchCommit.getTimestamp());
	}

}
