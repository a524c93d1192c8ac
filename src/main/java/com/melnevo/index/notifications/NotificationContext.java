package com.melnevo.index.notifications;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/** What the notifiers of one notification job share: the project, the analysed commit and the storage. */
public class NotificationContext implements IStorageInfo {

	/** The id of the project. */
	private final String projectName;

	/** The alias of the project (may be null). */
	private final String projectAlias;

	/** The analysed commit the notifications are about. */
	private final CommitDescriptor commit;

	/** The storage system of the global partition. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** The storage system of the project. */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/** The logger of the job. */
	private final ILogger logger;

	/** Constructor. */
	private NotificationContext(ProjectInfo projectInfo, CommitDescriptor commit,
			SchemaAwareStorageSystem globalStorageSystem, SchemaAwareStorageSystem projectStorageSystem,
			ILogger logger) {
		this.projectName = projectInfo.getId();
		this.projectAlias = projectInfo.getAlias();
		this.commit = commit;
		this.globalStorageSystem = globalStorageSystem;
		this.projectStorageSystem = projectStorageSystem;
		this.logger = logger;
	}

	/**
	 * Creates the context of the job's project and scheduling commit; <code>null</code> if the project no longer
	 * exists, so there is nothing to notify.
	 */
	public static NotificationContext createNotificationContext(JobDescriptor jobDescriptor,
			IStorageSystemProvider rootStorageSystemProvider, ILogger logger) throws StorageException {
		ProjectInfo projectInfo = IndexUtils.openProjectIndex(rootStorageSystemProvider)
				.getValue(jobDescriptor.getProjectName());
		if (projectInfo == null) {
			return null;
		}
		return new NotificationContext(projectInfo, jobDescriptor.getSchedulingCommit(),
				IndexUtils.getGlobalPartition(rootStorageSystemProvider),
				new SchemaAwareStorageSystem(rootStorageSystemProvider.openStorageSystem(projectInfo.getId())), logger);
	}

	/** {@inheritDoc} */
	@Override
	public String getProjectName() {
		return projectName;
	}

	/** Returns the alias of the project (may be null). */
	public String getProjectAlias() {
		return projectAlias;
	}

	/** Returns the analysed commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** {@inheritDoc} */
	@Override
	public SchemaAwareStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public SchemaAwareStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	/** Returns the logger of the job. */
	public ILogger getLogger() {
		return logger;
	}
}
