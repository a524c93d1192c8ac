package org.solmerio.engine.index.run;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.bundle.BundlesConfiguration;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.concurrent.ThreadUtils;

/**
 * Base class for runnables running in the index process
 */
public abstract class IndexRunnableBase {

	/** Sleep duration after an error. */
	private static final int ERROR_SLEEP_SECONDS = 10;

	/**
	 * {@link Logger}.
	 */
	private static final Logger LOGGER = Logger.getLogger(IndexRunnableBase.class);

	/** Access to distributed, persistent storage systems. */
	protected IStorageSystemProvider storageSystemProvider;

	/** Index storing worker and project information */
	protected WorkerIndex workerIndex;
	/** Index storing project information */
	protected ProjectIndex projectIndex;
	/** Index storing delta information */
	protected DeltaIndex deltaIndex;
	/** Index storing worker log information */
	protected WorkerLogIndex workerLogIndex;
	/** Index storing worker log information for critical events */
	protected CriticalEventWorkerLogIndex criticalEventWorkerLogIndex;
	/** Index storing per-process information. */
	private ProcessInfoIndex infoIndex;
	/** The specification loader. */
	protected SpecificationLoader specLoader;

	/** The lock provider. */
	protected ILockProvider lockProvider;

	/** The message broker. */
	protected IMessageBroker messageBroker;

	/**
	 * Run the demon using the given bundles configuration.
	 */
	public void runEmbedded(BundlesConfiguration bundleConfig, IStorageSystemProvider storageSystemProvider,
			ILockProvider lockProvider, IMessageBroker messageBroker) throws StorageException {
		// A missing configuration is replaced by an empty default, so the specification loader is
		// always built from a non-null configuration.
		if (bundleConfig == null) {
			bundleConfig = new BundlesConfiguration();
		}
		runEmbedded(new MelnevoSpecificationLoader(bundleConfig), storageSystemProvider, lockProvider, messageBroker);
	}

	/**
	 * Run the demon using the given specification loader.
	 * <p>
	 * This method is only public so that it can be used with other frameworks. For usual invocation use
	 * {@link #runEmbedded(BundlesConfiguration, IStorageSystemProvider, ILockProvider, IMessageBroker)}
	 */
	public void runEmbedded(SpecificationLoader specLoader, IStorageSystemProvider storageSystemProvider,
			ILockProvider lockProvider, IMessageBroker messageBroker) throws StorageException {
		// The providers and the loader must be assigned before startDemons runs, because the
		// threads started there may use them right away.
		this.lockProvider = lockProvider;
		this.messageBroker = messageBroker;

		// Opens all global indexes before any thread starts. A StorageException here aborts
		// start-up before startDemons is reached.
		setRootStorageSystem(storageSystemProvider);
		this.specLoader = specLoader;

		startDemons();

		LOGGER.info("Successfully started " + getClass().getSimpleName());
	}

	/** Open and check storage systems */
	void setRootStorageSystem(IStorageSystemProvider storageSystem) throws StorageException {
		storageSystemProvider = storageSystem;

		// Every global index comes from the same global partition. Each cast relies on
		// openGlobalIndex returning an instance of the class it was asked for.
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(storageSystemProvider);
		workerIndex = (WorkerIndex) globalPartition.openGlobalIndex(WorkerIndex.class, null);
		deltaIndex = (DeltaIndex) globalPartition.openGlobalIndex(DeltaIndex.class, null);
		workerLogIndex = (WorkerLogIndex) globalPartition.openGlobalIndex(WorkerLogIndex.class, null);
		projectIndex = (ProjectIndex) globalPartition.openGlobalIndex(ProjectIndex.class, null);
		criticalEventWorkerLogIndex = (CriticalEventWorkerLogIndex) globalPartition
				.openGlobalIndex(CriticalEventWorkerLogIndex.class, null);
		infoIndex = (ProcessInfoIndex) globalPartition.openGlobalIndex(ProcessInfoIndex.class, null);

		// this is done at start-up to clean up potential leftovers
		infoIndex.clear();
	}

	/** Start threads. */
	protected abstract void startDemons();

	/** Returns the {@link SchemaAwareStorageSystem} for a given project. */
	protected SchemaAwareStorageSystem getProjectStorageSystem(String projectName) throws StorageException {
		// Builds a new wrapper on every call; nothing here is cached between calls.
		return new SchemaAwareStorageSystem(storageSystemProvider.openStorageSystem(projectName));
	}

	/** Returns the {@link TriggerIndex} for a given project. */
	protected TriggerIndex openTriggerIndex(String projectName) throws StorageException {
		return getProjectStorageSystem(projectName).openProjectIndex(TriggerIndex.class, null);
	}

	/** Sleep after an error. */
	protected static void errorSleep() {
		LOGGER.error("Sleeping for " + ERROR_SLEEP_SECONDS + " seconds and retrying.");
		// The constant is in seconds and the sleep takes milliseconds, so 10 * 1000 = 10000 ms.
		ThreadUtils.sleep(ERROR_SLEEP_SECONDS * 1000);
	}
}
