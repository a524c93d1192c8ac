package org.solmerio.engine.index.core.trigger;

import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class of the triggers that are implemented in Java and have full access to the storage
 * system. A job of such a trigger is run by {@link #init} followed by {@link #execute()}. The
 * trigger's name is the name of its class.
 */
public abstract class PrivilegedTriggerBase implements ITrigger {

	/** The job this trigger runs for. */
	protected JobDescriptor jobDescriptor;

	/** Provides the storage systems of all projects and the global one. */
	protected IStorageSystemProvider rootStorageSystemProvider;

	/** The loader of block specifications. */
	protected SpecificationLoader specificationLoader;

	/** The profiling monitor. */
	protected IProfilingMonitor profilingMonitor;

	/** Provides the locks shared by all instances. */
	protected ILockProvider lockProvider;

	/** The broker for messages between the instances. */
	protected IMessageBroker messageBroker;

	/** The configuration of this instance. */
	protected InstanceConfiguration instanceConfiguration;

	/** The logger of the running job. */
	private ILogger logger;

	/** Creates the privileged trigger of the given name (the fully qualified class name). */
	public static PrivilegedTriggerBase createTrigger(String triggerName) throws TriggerCompilationException {
		try {
			return Class.forName(triggerName).asSubclass(PrivilegedTriggerBase.class).getDeclaredConstructor()
					.newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new TriggerCompilationException("Could not create privileged trigger " + triggerName, e);
		}
	}

	/** Sets up the trigger for running the given job. */
	public void init(JobDescriptor jobDescriptor, IStorageSystemProvider rootStorageSystemProvider, ILogger logger,
			SpecificationLoader specificationLoader, IProfilingMonitor profilingMonitor, ILockProvider lockProvider,
			IMessageBroker messageBroker, InstanceConfiguration instanceConfiguration) {
		this.jobDescriptor = jobDescriptor;
		this.rootStorageSystemProvider = rootStorageSystemProvider;
		this.logger = logger;
		this.specificationLoader = specificationLoader;
		this.profilingMonitor = profilingMonitor;
		this.lockProvider = lockProvider;
		this.messageBroker = messageBroker;
		this.instanceConfiguration = instanceConfiguration;
	}

	/** Runs the job given in {@link #init}. */
	public abstract void execute() throws StorageException;

	/** Returns the logger of the running job. */
	protected ILogger getLogger() {
		return logger;
	}

	/** Opens the named index in the project of the job. */
	protected <T extends IndexBase> T openIndexInProject(String indexName, Class<T> indexClass)
			throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystemProvider.openStorageSystem(jobDescriptor.getProjectName()));
		return projectStorageSystem.openIndex(indexName, indexClass, null);
	}

	/** Returns the name of the default branch of the project of the job. */
	protected String getDefaultBranchName() throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystemProvider.openStorageSystem(jobDescriptor.getProjectName()));
		return projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
	}

	/** Returns the class name. */
	@Override
	public String getName() {
		return getClass().getName();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isPeriodic() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRunToExhaustion() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isExternalDataTrigger() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isMergeInputDeltas() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean preserveInCaseOfRollback() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRescheduleOnError() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.OUTPUT_ISOLATED;
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.NONE;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.CHEAP;
	}

	/** {@inheritDoc} */
	@Override
	public int getExpectedOverallCost() {
		return getExpectedCost().getCost();
	}

	/** Privileged triggers write outside the store graph: no declared write stores. */
	@Override
	public Set<String> getWriteStores() {
		return Collections.emptySet();
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getTransitiveWriteStores() {
		return Collections.emptySet();
	}
}
