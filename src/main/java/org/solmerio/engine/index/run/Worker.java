package org.solmerio.engine.index.run;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.JobDescriptor.EJobState;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A worker runs the jobs that the {@link Scheduler} assigns to it through the
 * {@link WorkerIndex}: it resolves the job's trigger, runs it, records the log of
 * the run, and returns the job with its output to the scheduler. Its status is
 * published regularly; a worker that stops publishing is considered dead by the
 * scheduler.
 */
public class Worker extends IndexRunnableBase {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(Worker.class);

	/** The project name of the maintenance jobs. */
	private static final String MAINTENANCE_PROJECT = "##maintenance##";

	/** The channel on which the scheduler wakes up workers. */
	private static final String WAKEUP_CHANNEL = "waiting-worker-wakeup";

	/** The interval at which the status is published while waiting or working. */
	private static final long STATUS_INTERVAL_MILLIS = 10_000L;

	/** Counts the workers of this process. */
	private static final AtomicInteger WORKER_COUNTER = new AtomicInteger();

	/** The settings of this server instance, handed to the jobs. */
	private final InstanceConfiguration instanceConfiguration;

	/** The id of this worker. */
	private final String workerId;

	/** The status of this worker. */
	private final WorkerStatus status;

	/** Used to wait for wake-up messages. */
	private final Object wakeupMonitor = new Object();

	/** Whether a wake-up message arrived since the last check. */
	private boolean wakeupPending = false;

	/** The sequence number of the last job run and returned to the scheduler. */
	private long lastSequenceNumber = -1;

	/** Constructor. */
	public Worker(InstanceConfiguration instanceConfiguration) {
		this.instanceConfiguration = instanceConfiguration;
		this.workerId = ProcessIdManager.getProcessId() + "-worker-" + WORKER_COUNTER.incrementAndGet();
		this.status = new WorkerStatus(ProcessIdManager.getProcessId(), workerId);
	}

	/** Returns whether the project name is the one of the maintenance jobs. */
	public static boolean isMaintenance(String project) {
		return MAINTENANCE_PROJECT.equals(project);
	}

	/** {@inheritDoc} */
	@Override
	protected void startDemons() {
		messageBroker.registerListener(WAKEUP_CHANNEL, message -> {
			if (workerId.equals(message)) {
				wakeUp();
			}
		});
		Thread heartbeat = new Thread(this::publishStatusRegularly, workerId + " status");
		heartbeat.setDaemon(true);
		heartbeat.start();
		Thread thread = new Thread(this::runLoop, workerId);
		thread.setDaemon(true);
		thread.start();
	}

	/** Wakes the worker up to look for an assigned job. */
	private void wakeUp() {
		synchronized (wakeupMonitor) {
			wakeupPending = true;
			wakeupMonitor.notifyAll();
		}
	}

	/** Publishes the status at a fixed interval, so the scheduler sees this worker alive. */
	private void publishStatusRegularly() {
		while (!Thread.currentThread().isInterrupted()) {
			publishStatus();
			try {
				Thread.sleep(STATUS_INTERVAL_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Publishes the current status in the worker index. */
	private void publishStatus() {
		try {
			synchronized (status) {
				status.calculateJobRuntime();
				status.updateLastRefreshed();
				workerIndex.getWorkerStatusAccess().publishStatus(workerId, status);
			}
		} catch (StorageException e) {
			LOGGER.error("Could not publish status of " + workerId + ": " + e.getMessage(), e);
		}
	}

	/** Waits for assigned jobs and runs them until the thread is interrupted. */
	private void runLoop() {
		publishStatus();
		while (!Thread.currentThread().isInterrupted()) {
			try {
				JobDescriptor job = workerIndex.getJobAssignmentAccess().getAssignedJob(workerId);
				if (job != null && job.getSequenceNumber() != lastSequenceNumber) {
					runJob(job);
					lastSequenceNumber = job.getSequenceNumber();
				} else {
					synchronized (wakeupMonitor) {
						if (!wakeupPending) {
							wakeupMonitor.wait(STATUS_INTERVAL_MILLIS);
						}
						wakeupPending = false;
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (Throwable t) {
				LOGGER.error("Error in worker " + workerId + ": " + t.getMessage(), t);
				errorSleep();
			}
		}
	}

	/**
	 * Runs the job, stores the log of the run and returns the job to the scheduler.
	 * A failing job is returned with an error state, so that the scheduler goes on.
	 */
	/* package */ void runJob(JobDescriptor job) throws StorageException {
		synchronized (status) {
			status.setJobStarted(job);
			status.beginBusyPhase();
		}
		publishStatus();
		RecordingLogger logger = new RecordingLogger(job.getTriggerName());
		long startTime = System.currentTimeMillis();
		job.setState(EJobState.IN_PROGRESS);
		EInstanceState instanceState = EInstanceState.FINISHED;
		try {
			IProfilingMonitor profilingMonitor = new LoggingProfilingMonitor(logger);
			if (job.getTriggerType() == ETriggerType.PRIVILEGED) {
				PrivilegedTriggerBase trigger = PrivilegedTriggerBase.createTrigger(job.getTriggerName());
				trigger.init(job, storageSystemProvider, logger, specLoader, profilingMonitor, lockProvider,
						messageBroker, instanceConfiguration);
				trigger.execute();
			} else {
				BlockTrigger trigger = resolveBlockTrigger(job);
				trigger.init(job, storageSystemProvider, logger, specLoader, profilingMonitor, lockProvider,
						messageBroker, instanceConfiguration);
				trigger.execute();
			}
			job.setState(EJobState.COMPLETED_SUCCESSFULLY);
		} catch (Throwable t) {
			LOGGER.error("Job " + job + " failed: " + t.getMessage(), t);
			logger.error("Job failed: " + t.getMessage(), t);
			job.setState(EJobState.COMPLETED_WITH_ERROR);
			instanceState = EInstanceState.FAILED;
		}
		long finishTime = System.currentTimeMillis();
		writeLog(job, logger, startTime, finishTime, instanceState);

		workerIndex.getJobAssignmentAccess().returnJob(workerId, job);
		synchronized (status) {
			status.calculateJobRuntime();
			status.beginWaitingPhase();
		}
		publishStatus();
		messageBroker.sendMessage(Scheduler.WAKEUP_CHANNEL, workerId);
	}

	/** Returns the block trigger of the job, compiled from the project's trigger index. */
	private BlockTrigger resolveBlockTrigger(JobDescriptor job)
			throws StorageException, TriggerCompilationException {
		SchemaAwareStorageSystem projectStorageSystem = getProjectStorageSystem(job.getProjectName());
		TriggerIndex triggerIndex = projectStorageSystem.openProjectIndex(TriggerIndex.class, null);
		for (BlockTrigger trigger : new TriggerCompiler(projectStorageSystem.getSchema(), specLoader,
				IndexUtils.getGlobalPartition(storageSystemProvider).getSchema())
						.compile(triggerIndex.getAllEntries())) {
			if (trigger.getName().equals(job.getTriggerName())) {
				return trigger;
			}
		}
		throw new TriggerCompilationException("No trigger " + job.getTriggerName() + " in project "
				+ job.getProjectName());
	}

	/**
	 * Stores the log of the run in the project's worker log; that of maintenance jobs (and of jobs of removed
	 * projects) in the global one.
	 */
	private void writeLog(JobDescriptor job, RecordingLogger logger, long startTime, long finishTime,
			EInstanceState instanceState) {
		ShortWorkerLog shortLog = new ShortWorkerLog(workerId, job.getProjectName(), job.getTriggerName(),
				startTime, finishTime, logger.getMessageCount(ELogLevel.WARN),
				logger.getMessageCount(ELogLevel.ERROR) + logger.getMessageCount(ELogLevel.FATAL),
				job.getInputDeltaNames().size(), job.getOutputCommit(), job.getOutputDeltaNames().size());
		DetailedWorkerLog detailedLog = new DetailedWorkerLog(finishTime, logger.getMessages(),
				instanceState, null);
		try {
			if (!isMaintenance(job.getProjectName()) && projectIndex.getValue(job.getProjectName()) != null) {
				getWorkerLogIndex(job.getProjectName()).insertWorkerLog(shortLog, detailedLog);
			} else {
				getGlobalWorkerLogIndex().insertWorkerLog(shortLog, detailedLog);
			}
		} catch (StorageException e) {
			LOGGER.error("Could not store the log of job " + job + ": " + e.getMessage(), e);
		}
	}

	/** Profiling monitor that logs the duration of the profiled steps of a job at debug level. */
	private static class LoggingProfilingMonitor implements IProfilingMonitor {

		/** The logger of the job. */
		private final RecordingLogger logger;

		/** The start times of the running steps by name. */
		private final Map<String, Long> startTimes = new HashMap<>();

		/** Constructor. */
		private LoggingProfilingMonitor(RecordingLogger logger) {
			this.logger = logger;
		}

		/** {@inheritDoc} */
		@Override
		public synchronized void startProfiling(String name) {
			startTimes.put(name, System.currentTimeMillis());
		}

		/** {@inheritDoc} */
		@Override
		public synchronized void stopProfiling(String name) {
			Long start = startTimes.remove(name);
			if (start != null) {
				logger.debug(name + " took " + (System.currentTimeMillis() - start) + " ms");
			}
		}
	}
}
