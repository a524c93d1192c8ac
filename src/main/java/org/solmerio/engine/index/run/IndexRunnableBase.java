package org.solmerio.engine.index.run;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.bundle.BundlesConfiguration;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.concurrent.ThreadUtils;

/**
 * Base class for runnables that use the {@link IStorageSystemProvider} API to
 * access SolmeRio data.
 */
public abstract class IndexRunnableBase {

	/** The sleep seconds used when restarting after an exception. */
	private static final int ERROR_SLEEP_SECONDS = 10;

	/** Contextual logger */
	private static final Logger LOGGER = Logger.getLogger(IndexRunnableBase.class);

	/** The storage system provider to use. */
	protected IStorageSystemProvider storageSystemProvider;

	/** The {@link WorkerIndex} for the current cloud. */
	protected WorkerIndex workerIndex;

	/** The {@link ProjectIndex} for the current cloud. */
	protected ProjectIndex projectIndex;

	/** The {@link DeltaIndex} for the current cloud. */
	protected DeltaIndex deltaIndex;

	/** The {@link CriticalEventWorkerLogIndex} for the current cloud. */
	protected CriticalEventWorkerLogIndex globalCriticalEventWorkerLogIndex;

	/** The global {@link WorkerLogIndex} for the current cloud. */
	private WorkerLogIndex globalWorkerLogIndex;

	/** The {@link ProcessInfoIndex} for the current cloud. */
	private ProcessInfoIndex infoIndex;

	/** The spec loader. */
	protected SpecificationLoader specLoader;

	/** The {@link ILockProvider} to lock resources. */
	protected ILockProvider lockProvider;

	/** The {@link IMessageBroker} to communicate parts. */
	protected IMessageBroker messageBroker;

	/**
	 * Run SolmeRio in embedded mode
	 */
	public void runEmbedded(BundlesConfiguration bundleConfig,
			IStorageSystemProvider storageSystemProvider, ILockProvider lockProvider,
			IMessageBroker messageBroker) throws StorageException {
		if (bundleConfig == null) {
			bundleConfig = new BundlesConfiguration();
		}
		runEmbedded(new MelnevoSpecificationLoader(bundleConfig), storageSystemProvider,
				lockProvider, messageBroker);

	}

	/**
	 * Run SolmeRio in embedded mode
	 */
	public void runEmbedded(SpecificationLoader specLoader,
			IStorageSystemProvider storageSystemProvider, ILockProvider lockProvider,
			IMessageBroker messageBroker) throws StorageException {
		// Both providers are stored before startDemons() runs, because subclass daemons may use
		// them. If opening the storage system throws, no daemon is started.
		this.lockProvider = lockProvider;
		this.messageBroker = messageBroker;
		setRootStorageSystem(storageSystemProvider);

		// The spec loader is set before startDemons() so that daemons started by subclasses see
		// it.
		this.specLoader = specLoader;

		startDemons();

		// Logged only after startDemons() returns without throwing.
		LOGGER.info("Successfully started " + getClass().getSimpleName());

	}

	/**
	 * Sets and opens the root storage system to the given one.
	 */
	void setRootStorageSystem(IStorageSystemProvider storageSystem)
			throws StorageException {
		// The provider is stored first because IndexUtils.getGlobalPartition reads it from the
		// field.
		storageSystemProvider = storageSystem;

		// All cloud-wide indices come from the global partition, not from a project partition.
		SchemaAwareStorageSystem globalPartition = IndexUtils
				.getGlobalPartition(storageSystemProvider);
		workerIndex = globalPartition.openGlobalIndex(WorkerIndex.class, null);
		deltaIndex = globalPartition.openGlobalIndex(DeltaIndex.class, null);
		projectIndex = globalPartition.openGlobalIndex(ProjectIndex.class, null);
		globalCriticalEventWorkerLogIndex = globalPartition
				.openGlobalIndex(CriticalEventWorkerLogIndex.class, null);
		globalWorkerLogIndex = globalPartition.openGlobalIndex(
				WorkerLogIndex.class, null);
		// Every start removes all recorded process infos in this global index, not only the ones
		// for this process.
		infoIndex = globalPartition.openGlobalIndex(ProcessInfoIndex.class, null);
		infoIndex.clear();

	}

	/**
	 * Start daemons implemented in subclasses
	 */
	protected abstract void startDemons();

	/**
	 * Returns the project storage system for given project.
	 */
	protected SchemaAwareStorageSystem getProjectStorageSystem(String projectName)
			throws StorageException {
		// Each call wraps a newly opened storage system. Nothing is cached here, so callers that
		// open several indices open the project several times.
		return new SchemaAwareStorageSystem(
				storageSystemProvider.openStorageSystem(projectName));
	}

	/**
	 * Open a {@link TriggerIndex} for given project.
	 */
	protected TriggerIndex openTriggerIndex(String projectName)
			throws StorageException {
		return getProjectStorageSystem(projectName).openProjectIndex(TriggerIndex.class,
				null);
	}

	/**
	 * Open a {@link ProjectWorkerLogIndex} for given project.
	 */
	protected final ProjectWorkerLogIndex getWorkerLogIndex(String projectName)
			throws StorageException {
		// An empty project name is rejected before any storage system is opened.
		CCSMAssert.isNotEmpty(projectName, "Parameter 'projectName' must not be empty");
		return getProjectStorageSystem(projectName).openProjectIndex(
				ProjectWorkerLogIndex.class, null);
	}

	/**
	 * Return the cloud-wide worker log index.
	 */
	protected final WorkerLogIndex getGlobalWorkerLogIndex() {
		return globalWorkerLogIndex;
	}

	/**
	 * Sleep for 10 seconds before restarting. Do not throw any exception to avoid
	 * restarting.
	 */
	protected static void errorSleep() {
		LOGGER.error("Sleeping for " + ERROR_SLEEP_SECONDS + " seconds and retrying.");
		// The 1000L factor makes the product a long, so 10 seconds becomes 10000 ms.
		ThreadUtils.sleep(ERROR_SLEEP_SECONDS * 1000L);
	}
}
