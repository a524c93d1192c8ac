package org.solmerio.engine.index.run;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Base class for triggers which are supposed to do computationally expensive post
 * revision analyses. In comparison to {@link PrivilegedTriggerBase}, the class
 * provides convenience methods to open project indices. Additionally, it sets a
 * very low execution priority.
 */
public abstract class PostRevisionAnalysisTriggerBase
		extends PrivilegedTriggerBase {

	/** Opens an index by type in the project the trigger is scheduled for. */
	protected <T extends IProjectIndex> T openIndexInProject(Class<T> indexClass)
			throws StorageException {
		// A null history access option is passed on unchanged.
		return openIndexInProject(indexClass, null);
	}

	/**
	 * Opens an index by type in the project the trigger is scheduled for using the
	 * given history access option.
	 */
	protected <T extends IProjectIndex> T openIndexInProject(Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException {

		// instantiate a fitting schema partitioned storage system
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystemProvider
						.openStorageSystem(jobDescriptor.getProjectName()));

		// Every call opens a new project storage system for the job's project.
		return projectStorageSystem.openProjectIndex(indexClass, historyAccessOption);
	}

	/** Opens any store by name and index in the project the trigger is scheduled for. */
	@SuppressWarnings("unchecked")
	protected <T extends IProjectIndex> IStore openRawStoreInProject(String storeName,
			Class<T> indexClass)
			throws StorageException {

		// instantiate a fitting schema partitioned storage system
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystemProvider
						.openStorageSystem(jobDescriptor.getProjectName()));

		// The store is opened in the project of the job this trigger runs for.
		return projectStorageSystem.openStoreChecked(storeName, indexClass,
				projectStorageSystem, true, null);
	}

	/**
	 * Returns a value here to ensure that any trigger that events the index will be
	 * executed before us.
	 */
	@Override
	public final int getExecutionOrderIndex() {
		// This is final, so subclasses cannot move ahead. It leaves the two higher values, so
		// triggers using those still run after this one.
		return Integer.MAX_VALUE - 2;
	}

	/*
	 * Jobs of this trigger are not preserved in case of a rollback.
	 */
	@Override
	public boolean preserveInCaseOfRollback() {
		// Because this returns false, JobQueue.discardScheduledJobs keeps these jobs only when
		// their scheduling commit is null or not newer than the branch's cut-off.
		return false;
	}
}
