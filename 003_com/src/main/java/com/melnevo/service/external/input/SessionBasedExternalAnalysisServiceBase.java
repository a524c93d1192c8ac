package com.melnevo.service.external.input;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/** Shared utilities and constants for external analysis upload services. */
public abstract class SessionBasedExternalAnalysisServiceBase extends ExternalUploadServiceBase {

	/** Name of the message parameter. */
	public static final String MESSAGE_PARAMETER_NAME = "message";

	/** Name of the partition parameter. */
	public static final String PARTITION_PARAMETER_NAME = "partition";

	/** Description of the message parameter. */
	public static final String MESSAGE_PARAMETER_DESCRIPTION = "A message that describes the external analysis, "
			+ "similar to a commit message.";

	/** Description of the partition parameter. */
	public static final String PARTITION_PARAMETER_DESCRIPTION = "The name of the logical partition "
			+ "to store the results into. All existing data in this partition will be invalidated. "
			+ "A partition typically corresponds to one analysis run, i.e. if there are two independent builds/runs, "
			+ "they must use different partitions.";

	/** Name of the adjust timestamp parameter */
	public static final String ADJUST_TIMESTAMP_PARAMETER_NAME = "adjusttimestamp";

	/** Creates a new import session for the commit, message and partition given in the query. */
	protected ExternalAnalysisSessionInfo createSession(HttpQuery query,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, ServiceException {
		String message = getMessage(query);
		String partition = getPartition(query);
		// The partition name is checked before the session is created, so a rejected name leaves
		// no session behind.
		ExternalAnalysisPartitionIndex.validatePartitionName(partition);
		// The session is bound to the artificial commit taken from the query and to the uploading
		// user's name.
		return sessionIndex.createSessionInfoForCommit(getArtificialCommit(query), getUser().getUsername(), message,
				partition, getShouldAjust(query));
	}

	/**
	 * Returns the partition from the query. If the query does not contain a matching parameter, an error is thrown that
	 * the client sees.
	 */
	protected String getPartition(HttpQuery query) throws BadRequestException {
		// A missing partition is reported to the client as a bad request rather than stored as
		// null.
		query.requireParameter(PARTITION_PARAMETER_NAME);
		return query.getStringParameter(PARTITION_PARAMETER_NAME);
	}

	/**
	 * Returns the message from the query. If the query does not contain a matching parameter, an error is thrown that
	 * the client sees.
	 */
	protected String getMessage(HttpQuery query) throws BadRequestException {
		query.requireParameter(MESSAGE_PARAMETER_NAME);
		return query.getStringParameter(MESSAGE_PARAMETER_NAME);
	}

	/** Returns whether the query asks for the timestamp to be adjusted. */
	protected boolean getShouldAjust(HttpQuery query) {
		// Unlike message and partition, this parameter is not required.
		return query.getBooleanParameter(ADJUST_TIMESTAMP_PARAMETER_NAME); 
	}

	/** Stores the import parameters in the session */
	protected void insertImportInfos(ExternalAnalysisImportSessionIndex sessionIndex,
			ExternalAnalysisSessionInfo session, ExternalAnalysisImportInfos importInfos) throws StorageException {
		sessionIndex.insertImportInfos(session.getSessionId(), importInfos);
	}

	/** Commits the session and starts the second phase of the session. */
	protected void commitSession(ExternalAnalysisImportSessionIndex sessionIndex, ExternalAnalysisSessionInfo session)
			throws StorageException {
		// The committed flag is only in memory until the session info is written back on the next
		// line.
		session.setCommitted();
		// The session is persisted as committed before the integration job is scheduled, so the
		// job can find the committed state.
		sessionIndex.setSessionInfo(session.getSessionId(), session);

		JobDescriptor integrationJob = new JobDescriptor(getServiceInfo().getProjectName(),
				IntegrateImportedAnalysisResultsTrigger.class,
				resolveArtificialToNormalBranchName(session.getArtificialCommit()));
		WorkerIndex workerIndex = openIndexGlobal("worker", WorkerIndex.class, null);
		workerIndex.scheduleExternalJob(integrationJob);
	}

	/**
	 * Get a {@link HistoryAccessOption} for the corresponding default branch only considering the timestamp, not the
	 * revision.
	 */
	protected HistoryAccessOption getAccessOptionForDefaultBranch(CommitDescriptor commit) throws StorageException {
		// History is read on the normal branch at the artificial commit's timestamp. The revision
		// is not used for the lookup.
		CommitDescriptor defaultBranchCommit = resolveArtificialToNormalBranchName(commit);
		return HistoryAccessOption.readTimestamp(defaultBranchCommit.getBranchName(), defaultBranchCommit.getTimestamp());
	}
}
