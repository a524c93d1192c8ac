package com.melnevo.index.external;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.utils.ExternalUploadUtils;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;

/**
 * Periodically searches for scheduled delayed external uploads and schedules
 * their {@link IntegrateImportedAnalysisResultsTrigger} integration jobs
 */
public class DelayedExternalUploadIntegrationTrigger extends OptionScheduledTriggerBase {

	/** The actual execution logic of this trigger */
	@Override
	public void execute() throws StorageException {
		// Every project is scanned on each run. A StorageException in one project propagates and
		// ends this run for the remaining projects.
		for (String project : getAllProjects()) {
			SchemaAwareStorageSystem projectStorageSystem = openProjectStorageSystem(project);
			ExternalAnalysisImportSessionIndex sessionIndex = openSessionIndex(projectStorageSystem);

			List<String> allSessionIds = sessionIndex.getAllSessionIds();
			// Logging only when sessions exist keeps idle runs quiet.
			if (!allSessionIds.isEmpty()) {
				getLogger().info("Processing sessions " + allSessionIds + " for project " + project);
			}
			for (String sessionId : allSessionIds) {
				// Sessions are handled one by one. A skipped session is looked at again on the
				// next run if it is still in the index.
				scheduleIntegrationJob(project, projectStorageSystem, sessionIndex, sessionId);
			}
		}
	}

	/** @return the list of all project ids available on the storage. */
	private List<String> getAllProjects() throws StorageException {
		return IndexUtils.openProjectIndex(rootStorageSystemProvider).getAllKeys();
	}

	/**
	 * Returns the external analysis import session index of the given project
	 */
	private static ExternalAnalysisImportSessionIndex openSessionIndex(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		return projectStorageSystem
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
	}

	/**
	 * @return the root storage system for the project, which contains all
	 * indexes for the project, implemented as partitions
	 */
	private SchemaAwareStorageSystem openProjectStorageSystem(String project) throws StorageException {
		return IndexUtils.openProjectStorageSystem(rootStorageSystemProvider, project);
	}

	/** Schedules an integration job for the delayed import sessions. */
	private void scheduleIntegrationJob(String project, SchemaAwareStorageSystem projectStorageSystem,
			ExternalAnalysisImportSessionIndex sessionIndex, String sessionId) throws StorageException {
		Optional<ExternalAnalysisSessionInfo> session = sessionIndex.getSessionInfo(sessionId);

		// A listed ID may have no session info; that only warns and continues with the next
		// session.
		if (!session.isPresent()) {
			getLogger().warn("Session with ID " + sessionId + " not found in session index");
			return;
		}
		// Only committed sessions are integrated. An open session is logged as an error on every
		// run until it is committed.
		if (session.get().isOpen()) {
			getLogger().error("Integration of open external upload session with ID " + sessionId
					+ " skipped. Please commit session to enable integration of uploaded data.");
			return;
		}

		getLogger().info("Scheduling integration job for delayed external upload: " + session);
		JobDescriptor integrationJob = new JobDescriptor(project, IntegrateImportedAnalysisResultsTrigger.class,
				getSchedulingCommit(projectStorageSystem, session.get()));
		// The job is scheduled through the global worker index, not the project's storage.
		openWorkerIndex().getExternalSchedulingAccess().scheduleExternalJob(integrationJob);
	}

	/**
	 * @return the {@link WorkerIndex} used to schedule worker jobs through
	 */
	private WorkerIndex openWorkerIndex() throws StorageException {
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		return globalPartition.openGlobalIndex(WorkerIndex.class, null);
	}

	/** Determines the real commit to schedule the integration job for. */
	private static CommitDescriptor getSchedulingCommit(SchemaAwareStorageSystem projectStorageSystem,
			ExternalAnalysisSessionInfo session) throws StorageException {
		// The session is stored under an artificial commit. The job must target the real branch,
		// which is resolved using the project's default branch.
		CommitDescriptor sessionCommit = session.getArtificialCommit();
		String defaultBranch = SolmeRioServiceBase.getDefaultBranchName(projectStorageSystem);
		return ExternalUploadUtils.resolveArtificialToNormalBranchName(sessionCommit, defaultBranch);
	}

}
