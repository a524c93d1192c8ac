package org.solmerio.engine.index.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * This trigger repeats the analysis of the project by clearing the project
 * partition, keeping only the backed up stores.
 */
public class ReanalyzeProjectTrigger extends PrivilegedTriggerBase {
	/** Prefix used for temporary partitions */
	public static final String TEMPORARY_STORAGE_PREFIX = "re_analyze_temp_partition_";

	/**
	 * Prefix for lock names used when accessing the normal project store. To get
	 * the actual lock name, append project name.
	 */
	public static final String PROJECT_STORE_LOCK_PREFIX = "re_analyze_project_store_";

	/**
	 * Prefix for lock names used when accessing the temporary store. To get the
	 * actual lock name, append project name.
	 */
	public static final String TEMPORARY_STORE_LOCK_PREFIX = "re_analyze_temp_store_";

	/** Names of the stores in a complete backup, or null while no backup exists. */
	private List<String> restorableStoreNames;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Any failure, checked or unchecked, after the backup exists leads to the restore below.
		restorableStoreNames = null;
		try {
			IStorageSystem partition = rootStorageSystemProvider
					.openStorageSystem(jobDescriptor.getProjectName());
			IndexSchema schema = IndexSchema.load(partition);

			reanalyzeUsingPartitionDelete(partition, schema);
		} catch (Throwable t) {
			// restore the backed up stores from the backup in the temporary partition
			if (restorableStoreNames != null) {
				restoreMetaIndex();
			}
			// The error is rethrown after the restore, so the failure is still reported and the
			// job is rescheduled.
			throw t;
		}
	}

	/**
	 * Overwrites the backed up stores with the contents of the temporary store backup
	 */
	private void restoreMetaIndex() {
		// A failed restore is only logged, so the original error is the one that propagates.
		try {
			IStorageSystem partition = rootStorageSystemProvider
					.openStorageSystem(jobDescriptor.getProjectName());
			IStorageSystem tmpPartition = rootStorageSystemProvider
					.openStorageSystem(getTempPartitionName());
			// The store names are the ones used for the backup in
			// reanalyzeUsingPartitionDelete.
			for (String storeName : restorableStoreNames) {
				StorageUtils.copyStore(tmpPartition.openStore(storeName),
						partition.openStore(storeName));
			}

		} catch (StorageException e) {
			getLogger().error("Could not restore meta index: " + e.getMessage(), e);
		}
	}

	/**
	 * Copies the contents to a new temporary store, then reanalyzes on the
	 * original store.
	 * <p>
	 * <b>Note:</b> The original project data is deleted from the standard
	 * project store partition.
	 */
	private void reanalyzeUsingPartitionDelete(IStorageSystem partition, IndexSchema schema)
			throws StorageException {
		IStorageSystem tmpPartition;
		List<String> backupedStoreNames = new ArrayList<>();
		// only block other re-analyze jobs for this project while creating the
		// backup
		Lock tempPartitionLock = lockProvider.obtainLock(
				TEMPORARY_STORE_LOCK_PREFIX + jobDescriptor.getProjectName());
		// This lock blocks only other re-analyze jobs of this project, and only while the backup
		// is made.
		tempPartitionLock.lock();
		try {
			tmpPartition = rootStorageSystemProvider.openStorageSystem(getTempPartitionName());
			// Only "_meta" and stores marked BACKUP survive. Every other store is dropped and
			// rebuilt by the re-analysis.
			for (String storeName : schema.getEntryNames()) {
				// always store meta index
				if (storeName.equals("_meta") || schema.getEntry(storeName)
						.getStorageOptions().contains(EStorageOption.BACKUP)) {
					// backup the meta index and all stores marked for backup
					StorageUtils.copyStore(partition.openStore(storeName),
							tmpPartition.openStore(storeName));
					backupedStoreNames.add(storeName);
				}
			}
		} finally {
			tempPartitionLock.unlock();
		}

		restorableStoreNames = backupedStoreNames;

		// lock project store during the copy
		copyFromBackFromTemporaryStorageSystem(tmpPartition, backupedStoreNames,
				tempPartitionLock);
	}

	/**
	 * Returns the name of the temporary store for this project and re-analyze
	 * job.
	 */
	private String getTempPartitionName() {
		return TEMPORARY_STORAGE_PREFIX + jobDescriptor.getProjectName();
	}

	/**
	 * Copies the backed up stores back into the partition and cleans up the
	 * temporary store
	 */
	private void copyFromBackFromTemporaryStorageSystem(IStorageSystem tmpPartition,
			List<String> backupedStoreNames, Lock tempPartitionLock) throws StorageException {
		Lock projectPartitionLock = lockProvider
				.obtainLock(PROJECT_STORE_LOCK_PREFIX + jobDescriptor.getProjectName());
		// The lock is held across delete, recreate and copy-back, so other holders of this lock
		// never see a partially restored partition.
		projectPartitionLock.lock();
		try {
			// delete old partition
			rootStorageSystemProvider.removeStorageSystem(jobDescriptor.getProjectName());

			// recreate it
			IStorageSystem partition = rootStorageSystemProvider
					.openStorageSystem(jobDescriptor.getProjectName());

			// now copy back the data
			for (String storeName : backupedStoreNames) {
				StorageUtils.copyStore(tmpPartition.openStore(storeName),
						partition.openStore(storeName));
			}

		} finally {
			projectPartitionLock.unlock();
		}
		// The partition is complete again, so a later failure must not restore from the backup.
		restorableStoreNames = null;

		// Reached only if copy-back succeeded. On failure the temporary partition is kept, and
		// restoreMetaIndex reads from it.
		tempPartitionLock.lock();
		try {
			// free the space used by the temporary storage system
			rootStorageSystemProvider.removeStorageSystem(getTempPartitionName());
		} finally {
			tempPartitionLock.unlock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.REANALYZE_PROJECT;
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		// negative order index to run early
		return -2;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		// needs to be fully isolated as content is deleted
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		// Cost is EXPENSIVE because every store without a backup is dropped and has to be rebuilt
		// by the re-analysis.
		return ETriggerCost.EXPENSIVE;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRescheduleOnError() {
		// Rescheduling is safe because, once a backup exists, the backed up stores are restored
		// from it before the error propagates.
		return true;
	}
}
